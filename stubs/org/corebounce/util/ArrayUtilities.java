/* Stand-in for the host's array helpers: new arrays with the input array's component type. */
package org.corebounce.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

public class ArrayUtilities {
	public static <T> T[] append(T[] array, T element) {
		final T[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = element;
		return result;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] prepend(T element, T[] array) {
		final T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length + 1);
		result[0] = element;
		System.arraycopy(array, 0, result, 1, array.length);
		return result;
	}

	/** A copy without every element equal to element (null removes all nulls). */
	@SuppressWarnings("unchecked")
	public static <T> T[] remove(T[] array, T element) {
		return Arrays.stream(array).filter(e -> !Objects.equals(e, element))
				.toArray(n -> (T[]) Array.newInstance(array.getClass().getComponentType(), n));
	}

	public static <T> T[] dropLast(int count, T[] array) {
		return Arrays.copyOf(array, array.length - count);
	}

	public static int firstIndexOf(Object[] array, Object element) {
		for (int i = 0; i < array.length; i++)
			if (Objects.equals(array[i], element))
				return i;
		return -1;
	}

	public static int[] countUp(int n) {
		return IntStream.range(0, n).toArray();
	}

	public static boolean equals(int[] a, int[] b) {
		return Arrays.equals(a, b);
	}

	/** Element index of an array (primitives boxed) or of a List. */
	public static Object get(Object arrayOrList, int index) {
		return arrayOrList instanceof List ? ((List<?>) arrayOrList).get(index) : Array.get(arrayOrList, index);
	}
}
