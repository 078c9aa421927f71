package unnamed;

/** A node of a singly linked list whose next link is updated atomically through nextOffset. */
public class ListNode {
  public static final long nextOffset;

  static {
    try {
      nextOffset = UnsafeAccess.unsafe.objectFieldOffset(ListNode.class.getDeclaredField("next"));
    } catch (NoSuchFieldException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /** The next node, or a marker such as AppUtils.STATE_CLOSED once the list is closed. */
  public volatile Object next;
}
