package zalsaTix.bytecodes;

import java.util.LinkedHashMap;

/**
 * The configuration's tables, by name, in the order they were added.
 */
public class av extends LinkedHashMap<String, aw> {
	private static final long serialVersionUID = 1L;

	public void a(aw table) {
		// Keyed by table name. Re-adding a name replaces the table in its first position.
		put(table.name, table);
	}

	public aw c(String name) {
		return get(name);
	}
}
