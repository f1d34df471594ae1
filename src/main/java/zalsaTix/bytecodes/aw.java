package zalsaTix.bytecodes;

import zalsaTix.LocalServer.GlobalDatabaseConfig;

/**
 * A table of the configuration, built from a class (or a map template) and its column names.
 */
public class aw extends TableSchema {

	private aw(String name) {
		super(name);
	}

	/**
	 * A table with its key index.
	 */
	public static <T> aw a(Class<T> type, String name, String... keys) {
		// The length limit is checked only when the table and its key index are created.
		if (name.length() > GlobalDatabaseConfig.C.MaxTableNameLength) {
			Errors.fail("Table name longer than " + GlobalDatabaseConfig.C.MaxTableNameLength + ": " + name);
		}
		aw table = new aw(name);
		// The key index goes first, so indexes.get(0) is the key.
		table.addIndex(type, true, true, keys);
		return table;
	}

	/**
	 * Adds a secondary index.
	 */
	public <T> void a(Class<T> type, boolean unique, String... paths) {
		// A secondary index, never the key.
		addIndex(type, false, unique, paths);
	}

	private void addIndex(Class<?> type, boolean isKey, boolean unique, String[] columns) {
		IndexSchema index = new IndexSchema();
		index.tableName = name;
		index.isKey = isKey;
		index.isUnique = unique;
		// The index name takes the form Table(Col1,Col2), such as T(ID) or T(Score).
		StringBuilder indexName = new StringBuilder(name).append('(');
		cl reflection = cl.a(type);
		for (int i = 0; i < columns.length; i++) {
			// The column type comes from the class's field, or for a Map class from the template
			// cl.b.b. It is null when neither knows the name.
			index.columns.add(new ColumnSchema(columns[i], reflection.b(null, columns[i])));
			indexName.append(i > 0 ? "," : "").append(columns[i]);
		}
		index.indexName = indexName.append(')').toString();
		indexes.add(index);
	}
}
