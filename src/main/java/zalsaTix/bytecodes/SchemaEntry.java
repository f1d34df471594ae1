package zalsaTix.bytecodes;

import java.util.HashMap;

/**
 * A table of an open database: its schema and its committed rows (key to record bytes).
 */
public class SchemaEntry {
	public final TableSchema schema;
	/**
	 * Keyed by the table's key value. As a HashMap it has no order.
	 */
	final HashMap<Object, byte[]> rows;

	SchemaEntry(TableSchema schema, HashMap<Object, byte[]> rows) {
		this.schema = schema;
		this.rows = rows;
	}
}
