package unnamed;

public interface SegmentFactory {
  /** A new segment with the given id, to follow prev. */
  Segment create(long id, Segment prev);
}
