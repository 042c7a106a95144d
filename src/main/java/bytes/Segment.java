/*
 * One node of a doubly linked circular list of byte ranges; the readable bytes lie in data from
 * pos up to, not including, limit.
 */
package bytes;

/** A run of bytes in a Buffer's circular segment list; only the members SegmentedByteString uses. */
final class Segment {
  final byte[] data;
  /** Next byte to read. */
  int pos;
  /** First byte free for writing. */
  int limit;
  /** Whether other segments or byte strings use the same array. */
  boolean shared;
  /** Whether this segment owns the array and may append to it. */
  boolean owner;
  Segment next;
  Segment prev;

  Segment(byte[] data, int pos, int limit, boolean shared, boolean owner) {
    this.data = data;
    this.pos = pos;
    this.limit = limit;
    this.shared = shared;
    this.owner = owner;
  }

  /** Inserts segment after this one and returns it. */
  Segment push(Segment segment) {
    segment.prev = this;
    // The new segment's links are set first, and next.prev must change before next is overwritten,
    // or the old neighbour would be lost.
    segment.next = next;
    next.prev = segment;
    next = segment;
    return segment;
  }
}
