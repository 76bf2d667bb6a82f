package weldalio.tk.util;

import java.util.Arrays;

/**
 * Sorts arrays of Strings.
 */
public final class StringArraySort {

	private StringArraySort() {}

	/** Sorts the array in place in the order of String.compareTo; null is left alone. */
	public static void inPlace(String[] a) {
		// A null element makes Arrays.sort throw NullPointerException.
		if (a != null) Arrays.sort(a);
	}
}
