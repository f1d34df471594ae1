/*
 * Holds a database's tables keyed by schema name. Re-adding a name replaces the entry but keeps
 * its first position.
 */
package zalsaTix.bytecodes;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * The tables of an open database, in the configuration's order.
 */
public class SchemaSet {
	private final LinkedHashMap<String, SchemaEntry> entries = new LinkedHashMap<String, SchemaEntry>();

	void add(SchemaEntry entry) {
		entries.put(entry.schema.name, entry);
	}

	public Collection<SchemaEntry> entries() {
		return entries.values();
	}

	public int count() {
		return entries.size();
	}

	public SchemaEntry get(String name) {
		return entries.get(name);
	}
}
