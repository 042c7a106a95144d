/*
 * Presents the bytes held in a buffer's chain of segments as one byte string without copying them.
 * The constructor keeps each segment's data array, plus a directory of each segment's cumulative
 * end position and its start offset in the array. Random access, range comparison, hashing and
 * writing back to a buffer all use that directory to map a logical position to a segment. Text,
 * digest, case-conversion and substring operations first copy every byte into a flat ByteString
 * and delegate to it.
 */
package bytes;

import java.util.Arrays;

final class SegmentedByteString extends ByteString {
  /** The segmented bytes. */
  final transient byte[][] segments;

  /**
   * The first half holds the end position of each segment, the second half holds the start
   * offset of each segment within its byte array. The length is always
   * {@code segments.length * 2}. For example, consider a ByteString that is composed
   * of three segments of length 6, 11, and 4, concatenated into a single byte array. The
   * first half would be {@code 6, 17, 21}. Use {@link #segmentIndex(int)} to find the segment
   * that holds a position.
   */
  final transient int[] directory;

  SegmentedByteString(Buffer buffer, int byteCount) {
    super(null);
    Util.checkOffsetAndCount(buffer.size, 0, byteCount);

    // Walk through the buffer to count how many segments we'll need.
    int offset = 0;
    int segmentCount = 0;
    // The first pass only counts, and stops as soon as the segments seen cover byteCount, so any
    // segments after that point are never included.
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      if (s.limit == s.pos) {
        throw new AssertionError("s.limit == s.pos");
      }
      offset += (s.limit - s.pos);
      segmentCount++;
    }

    // Walk through the buffer again to assign segments and build the directory.
    this.segments = new byte[segmentCount][];
    this.directory = new int[segmentCount * 2];
    offset = 0;
    segmentCount = 0;
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      segments[segmentCount] = s.data;
      offset += (s.limit - s.pos);
      // The last segment may hold more bytes than were requested. Clamping makes the final
      // directory entry equal byteCount, which size(), toByteArray() and the bounds checks all
      // read.
      if (offset > byteCount) {
        offset = byteCount;
      }
      directory[segmentCount] = offset;
      directory[segments.length + segmentCount] = s.pos;
      // The segment's data array is now also referenced from here, so the segment is flagged
      // shared.
      s.shared = true;
      segmentCount++;
    }
  }

  /** Returns the index of the segment that contains the byte at {@code pos}. */
  private int segmentIndex(int pos) {
    // Searching for pos + 1 places a position equal to a segment's end in the next segment. With
    // ends 6, 17, 21, pos 5 finds 6 at index 0. For pos 6 the search for 7 misses with insertion
    // point 1, and ~i gives segment 1.
    int i = Arrays.binarySearch(directory, 0, segments.length, pos + 1);
    return i >= 0 ? i : ~i;
  }

  private ByteString toByteString() {
    return new ByteString(toByteArray());
  }

  @Override public String utf8() {
    return toByteString().utf8();
  }

  @Override public String base64() {
    return toByteString().base64();
  }

  @Override public String hex() {
    return toByteString().hex();
  }

  @Override public ByteString md5() {
    return toByteString().md5();
  }

  @Override public ByteString sha1() {
    return toByteString().sha1();
  }

  @Override public ByteString sha256() {
    return toByteString().sha256();
  }

  @Override public ByteString toAsciiLowercase() {
    return toByteString().toAsciiLowercase();
  }

  @Override public String toString() {
    return toByteString().toString();
  }

  @Override public ByteString substring(int beginIndex, int endIndex) {
    return toByteString().substring(beginIndex, endIndex);
  }

  @Override public byte getByte(int pos) {
    Util.checkOffsetAndCount(directory[segments.length - 1], pos, 1);
    int segment = segmentIndex(pos);
    // A segment's first logical position is the previous segment's end, or 0 for the first. The
    // stored start offset then turns the position within the segment into an array index. With
    // ends 6, 17, pos 8 becomes start + 2 in segment 1.
    int segmentOffset = (segment == 0) ? 0 : directory[segment - 1];
    int segmentPos = pos - segmentOffset;
    int segmentStart = directory[segments.length + segment];
    return segments[segment][segmentStart + segmentPos];
  }

  @Override public int size() {
    return directory[segments.length - 1];
  }

  @Override public byte[] toByteArray() {
    int length = directory[segments.length - 1];
    byte[] result = new byte[length];
    int pos = 0;
    // Each segment contributes its end minus the previous end, copied from its own start offset,
    // so the copies fill result back to back.
    for (int s = 0, segmentCount = segments.length; s < segmentCount; s++) {
      int segmentPos = directory[segmentCount + s];
      int nextSegmentOffset = directory[s];
      int segmentSize = nextSegmentOffset - pos;
      System.arraycopy(segments[s], segmentPos, result, pos, segmentSize);
      pos = nextSegmentOffset;
    }
    return result;
  }

  @Override void write(Buffer buffer) {
    int pos = 0;
    for (int s = 0, segmentCount = segments.length; s < segmentCount; s++) {
      int segmentPos = directory[segmentCount + s];
      int nextSegmentOffset = directory[s];
      // The new segments reuse the existing arrays rather than copying them. Each limit is the
      // start offset plus this segment's byte count.
      Segment segment = new Segment(
          segments[s], segmentPos, segmentPos + nextSegmentOffset - pos,
          true, false);
      // The buffer keeps its segments in a circular list. An empty buffer gets a segment linked to
      // itself; otherwise the new segment is pushed after the tail, head.prev.
      if (buffer.head == null) {
        segment.prev = segment.next = segment;
        buffer.head = segment.prev;
      } else {
        buffer.head.prev.push(segment);
      }
      pos = nextSegmentOffset;
    }
    buffer.size += pos;
  }

  @Override public boolean rangeEquals(
      int offset, byte[] other, int otherOffset, int byteCount) {
    // Out-of-range arguments make this return false instead of throwing.
    if (offset < 0
        || offset > size() - byteCount
        || otherOffset < 0
        || otherOffset > other.length - byteCount) {
      return false;
    }
    for (int s = segmentIndex(offset); byteCount > 0; s++) {
      int s_offset = (s == 0) ? 0 : directory[s - 1];
      // This is the smaller of the bytes still to compare and directory[s] - offset, the bytes
      // left in this segment. With ends 6, 17, offset 4 and byteCount 5, segment 0 compares 2
      // bytes and segment 1 compares the remaining 3.
      int segmentSize = Math.min(byteCount, (directory[s] - s_offset) + s_offset - offset);
      int segmentOffset = offset - s_offset + directory[segments.length + s];
      if (!Util.arrayRangeEquals(segments[s], segmentOffset, other, otherOffset, segmentSize)) {
        return false;
      }
      offset += segmentSize;
      otherOffset += segmentSize;
      byteCount -= segmentSize;
    }
    return true;
  }

  @Override public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
    if (offset < 0 || offset > size() - byteCount) return false;
    for (int s = segmentIndex(offset); byteCount > 0; s++) {
      int s_offset = (s == 0) ? 0 : directory[s - 1];
      int segmentSize = Math.min(byteCount, (directory[s] - s_offset) + s_offset - offset);
      int segmentOffset = offset - s_offset + directory[segments.length + s];
      // Each chunk is compared through other's byte-array rangeEquals, so otherOffset is checked
      // there and not here.
      if (!other.rangeEquals(otherOffset, segments[s], segmentOffset, segmentSize)) {
        return false;
      }
      offset += segmentSize;
      otherOffset += segmentSize;
      byteCount -= segmentSize;
    }
    return true;
  }

  @Override public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else if (o instanceof ByteString) {
      ByteString that = (ByteString) o;
      // The sizes are compared first, so the byte-by-byte range check runs only when the lengths
      // are equal.
      return that.size() == size() && rangeEquals(0, that, 0, size());
    }
    return false;
  }

  @Override public int hashCode() {
    // The hash is cached in the inherited field, where 0 means not yet computed, so a content hash
    // of exactly 0 is recomputed on every call.
    int result = hashCode;
    if (result != 0) return result;

    result = 1;
    int pos = 0;
    for (int s = 0, segmentCount = segments.length; s < segmentCount; s++) {
      byte[] segment = segments[s];
      int segmentOffset = directory[segmentCount + s];
      int nextSegmentOffset = directory[s];
      for (int i = segmentOffset, limit = nextSegmentOffset - pos + segmentOffset;
          i < limit; i++) {
        // Bytes are folded in with the 31 * result rule in logical order, one segment after
        // another.
        result = 31 * result + segment[i];
      }
      pos = nextSegmentOffset;
    }
    hashCode = result;
    return result;
  }
}
