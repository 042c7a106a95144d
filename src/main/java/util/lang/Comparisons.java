/*
 * Compares two Comparable values that may be null, placing null before every value by default or
 * after every value when nullsLast is true.
 */
package util.lang;

import java.io.Serializable;

public class Comparisons {
	
	static {
		new SerialMarker();
	}
	
	public static <T extends Comparable<? super T>> int compareNullable(final T left, final T right) {
		return compareNullable(left, right, false);
	}
	
	public static <T extends Comparable<? super T>> int compareNullable(final T left, final T right, final boolean nullsLast) {
		// The same reference, including two nulls, compares as equal.
		if (left == right) {
			return 0;
		} else if (left == null) {
			return nullsLast ? 1 : -1;
		} else if (right == null) {
			return nullsLast ? -1 : 1;		
		}
		
		// Both values are non-null here, so their natural ordering decides.
		return left.compareTo(right);
	}
	
	public static class SerialMarker implements Serializable {
		SerialMarker() {
		}
	}
}
