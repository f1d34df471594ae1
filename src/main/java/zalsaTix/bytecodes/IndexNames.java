package zalsaTix.bytecodes;

import zalsaTix.bytecodes.TableSchema.IndexSchema;

import java.util.Set;

public final class IndexNames {
	/**
	 * The first index (key first) whose first column the condition tests, else the key index.
	 */
	public static String nameOf(QueryBuilder.Query query) {
		Set<String> tested = query.testedFields();
		for (IndexSchema index : query.schema.indexes) {
			// Only the first column counts: an index on (A, B) is picked for a test on A, never
			// for a test on B alone.
			if (!index.columns.isEmpty() && tested.contains(index.columns.get(0).name)) {
				return index.indexName;
			}
		}
		return query.schema.indexes.get(0).indexName;
	}
}
