package unnamed;

/** A list node with an id; remove() unlinks a removed segment, but a tail (next == null) stays linked. */
public abstract class Segment extends ListNode {
  public final long id;

  protected Segment(long id) {
    this.id = id;
  }

  public abstract boolean isRemoved();

  public abstract void remove();
}
