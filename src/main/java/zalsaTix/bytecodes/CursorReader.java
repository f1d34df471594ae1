package zalsaTix.bytecodes;

/**
 * Steps through the rows of a cursor.
 */
public final class CursorReader {
	private final int count;
	private int position = -1;

	CursorReader(int count) {
		this.count = count;
	}

	public boolean moveNext() {
		// Starts before the first row. Past the end, moveNext keeps returning false.
		return ++position < count;
	}
}
