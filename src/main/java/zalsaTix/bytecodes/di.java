package zalsaTix.bytecodes;

import java.util.ArrayList;
import java.util.List;

public final class di {
	/**
	 * Copies the elements into a list; null gives an empty list.
	 */
	public static <T> List<T> b(Iterable<T> it) {
		// Always a new ArrayList that the caller may change.
		List<T> list = new ArrayList<T>();
		if (it != null) {
			for (T t : it) {
				list.add(t);
			}
		}
		return list;
	}
}
