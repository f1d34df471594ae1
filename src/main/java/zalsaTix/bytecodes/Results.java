/*
 * Gives callers the cursor's own rows field.
 */
package zalsaTix.bytecodes;

public final class Results {
	/**
	 * The cursor's rows.
	 */
	public static Iterable<Object> rows(Cursor cursor) {
		return cursor.rows;
	}
}
