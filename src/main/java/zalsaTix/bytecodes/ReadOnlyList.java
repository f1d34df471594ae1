package zalsaTix.bytecodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A snapshot of a collection or array; later changes to the source are not seen.
 */
public final class ReadOnlyList<T> implements Iterable<T> {
	private final List<T> items;

	public ReadOnlyList(Collection<? extends T> items) {
		// The items are copied before being wrapped. The iterator's remove throws
		// UnsupportedOperationException.
		this.items = Collections.unmodifiableList(new ArrayList<T>(items));
	}

	public ReadOnlyList(T[] items) {
		// The array's elements are copied through the other constructor.
		this(Arrays.asList(items));
	}

	@Override
	public Iterator<T> iterator() {
		return items.iterator();
	}
}
