/*
 * Static byte range helpers; the private constructor keeps the class from being instantiated.
 */
package bytes;

final class Util {
  private Util() {
  }

  static void checkOffsetAndCount(long size, long offset, long byteCount) {
    // offset | byteCount is negative if either is; size - offset < byteCount avoids an overflowing
    // sum. Example: size 10, offset 8, count 3 gives 2 < 3 and throws.
    if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
      throw new ArrayIndexOutOfBoundsException(
          String.format("size=%s offset=%s byteCount=%s", size, offset, byteCount));
    }
  }

  /**
   * Indexes without checks, so callers validate bounds first; stops at the first differing byte.
   */
  static boolean arrayRangeEquals(byte[] a, int aOffset, byte[] b, int bOffset, int byteCount) {
    for (int n = 0; n < byteCount; n++) {
      if (a[n + aOffset] != b[n + bOffset]) return false;
    }
    return true;
  }
}
