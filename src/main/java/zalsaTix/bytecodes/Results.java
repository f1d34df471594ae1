package zalsaTix.bytecodes;

public final class Results {
	/**
	 * The cursor's rows.
	 */
	public static Iterable<Object> first(Cursor cursor) {
		return cursor.rows;
	}
}
