package zalsaTix.bytecodes;

import java.util.List;

/**
 * The rows a query found, decoded as its result class.
 */
public final class Cursor {
	final List<Object> rows;

	Cursor(List<Object> rows) {
		this.rows = rows;
	}

	public CursorReader getReader() {
		// The reader is given only the row count, not the rows.
		return new CursorReader(rows.size());
	}
}
