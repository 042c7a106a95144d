/*
 * Holds a segment ring's head and a byte count; ByteString.write appends to the ring and adds to
 * size.
 */
package bytes;

/** A byte queue kept as a circular list of segments; only the fields SegmentedByteString uses. */
final class Buffer {
  Segment head;
  long size;
}
