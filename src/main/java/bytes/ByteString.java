/*
 * Wraps a byte array as an immutable value and offers text and hash views of it. utf8, base64 and
 * hex read data directly; the digests, toAsciiLowercase and substring return new instances over
 * new arrays. write() links the same array into a Buffer as a shared segment, with no copy.
 * Equality compares size and then content through rangeEquals, and hashCode caches Arrays.hashCode
 * in a transient field.
 */
package bytes;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Immutable bytes: the base that SegmentedByteString extends, with only the members it uses.
 */
class ByteString {
  /**
   * The constructor keeps the caller's array without copying, so the caller must not change it
   * afterwards.
   */
  final byte[] data;
  /** Cached hash; zero means not computed yet. */
  transient int hashCode;

  ByteString(byte[] data) {
    this.data = data;
  }

  /** The bytes as UTF-8 text. */
  public String utf8() {
    // Malformed UTF-8 sequences become the replacement character instead of throwing.
    return new String(data, Charset.forName("UTF-8"));
  }

  /** The bytes as Base64. */
  public String base64() {
    // NO_WRAP leaves out line breaks, so long data gives one unbroken line.
    return Base64.encodeToString(data, Base64.NO_WRAP);
  }

  /** The bytes as lowercase hex. */
  public String hex() {
    StringBuilder hex = new StringBuilder(data.length * 2);
    // & 0xff makes the byte unsigned, so -1 prints as "ff"; the result is always twice as long as
    // the data.
    for (byte b : data) hex.append(String.format("%02x", b & 0xff));
    return hex.toString();
  }

  /** MD5 of the bytes. */
  public ByteString md5() {
    return digest("MD5");
  }

  /** SHA-1 of the bytes. */
  public ByteString sha1() {
    return digest("SHA-1");
  }

  /** SHA-256 of the bytes. */
  public ByteString sha256() {
    return digest("SHA-256");
  }

  /** The bytes with ASCII A-Z lowered. */
  public ByteString toAsciiLowercase() {
    byte[] lower = data.clone();
    for (int n = 0; n < lower.length; n++) {
      // Only bytes 65 to 90 change, by +32, so 'Q' (81) becomes 'q' (113); bytes of multi-byte
      // UTF-8 characters are negative here and stay as they are.
      if (lower[n] >= 'A' && lower[n] <= 'Z') lower[n] += 'a' - 'A';
    }
    return new ByteString(lower);
  }

  private ByteString digest(String algorithm) {
    try {
      return new ByteString(MessageDigest.getInstance(algorithm).digest(data));
    } catch (NoSuchAlgorithmException e) {
      // MD5, SHA-1 and SHA-256 are required on every Java platform, so this marks a state that
      // cannot occur.
      throw new AssertionError(e);
    }
  }

  public ByteString substring(int beginIndex, int endIndex) {
    // endIndex is exclusive, so substring(1, 3) gives bytes 1 and 2; beginIndex greater than
    // endIndex throws IllegalArgumentException.
    return new ByteString(Arrays.copyOfRange(data, beginIndex, endIndex));
  }

  public byte getByte(int pos) {
    return data[pos];
  }

  public int size() {
    return data.length;
  }

  public byte[] toByteArray() {
    // Returns a copy, so a caller changing it cannot alter this value.
    return data.clone();
  }

  /** Appends the bytes to buffer as one shared segment, without copying them. */
  void write(Buffer buffer) {
    // shared = true and owner = false: the segment points at this value's own array and may not be
    // written into, which would change the immutable bytes.
    Segment segment = new Segment(data, 0, data.length, true, false);
    if (buffer.head == null) {
      // An empty buffer gets a one-segment ring whose prev and next both point to itself.
      segment.prev = segment.next = segment;
      buffer.head = segment;
    } else {
      // head.prev is the tail of the ring, so pushing after it appends at the end.
      buffer.head.prev.push(segment);
    }
    // size grows by the full length; an empty ByteString still adds a segment, with pos equal to
    // limit.
    buffer.size += data.length;
  }

  public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
    // Swaps the roles so the bounds are checked against both arrays by the byte[] overload alone.
    return other.rangeEquals(otherOffset, data, offset, byteCount);
  }

  public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
    // Bounds are written as offset <= length - byteCount so no sum can overflow; out-of-range
    // requests return false rather than throw, e.g. size 5, offset 3, count 3 gives 3 <= 2, false.
    return offset >= 0 && offset <= data.length - byteCount
        && otherOffset >= 0 && otherOffset <= other.length - byteCount
        && Util.arrayRangeEquals(data, offset, other, otherOffset, byteCount);
  }

  @Override public boolean equals(Object o) {
    if (o == this) return true;
    // Sizes are compared first, so values of different length are unequal without a byte loop.
    return o instanceof ByteString && ((ByteString) o).size() == size()
        && ((ByteString) o).rangeEquals(0, data, 0, size());
  }

  @Override public int hashCode() {
    int result = hashCode;
    // Content whose Arrays.hashCode is 0 is recomputed on every call, since 0 also means not
    // cached; the answer is the same either way.
    return result != 0 ? result : (hashCode = Arrays.hashCode(data));
  }
}
