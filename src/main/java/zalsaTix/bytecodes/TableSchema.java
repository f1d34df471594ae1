/*
 * Describes a table as a name and a list of indexes, each with its columns. Every column carries a
 * type handler and a fixed byte width taken from its class.
 */
package zalsaTix.bytecodes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A table: its name and its indexes, the key index first.
 */
public class TableSchema {
	public final String name;
	public final List<IndexSchema> indexes = new ArrayList<IndexSchema>();

	public TableSchema(String name) {
		this.name = name;
	}

	public static class IndexSchema {
		public String tableName;
		/**
		 * Table(ColA,ColB)
		 */
		public String indexName;
		public boolean isKey;
		public boolean isUnique;
		public List<ColumnSchema> columns = new ArrayList<ColumnSchema>();
	}

	public static class ColumnSchema {
		public final String name;
		public final TypeHandler type;
		/**
		 * Fixed byte size of the column's type, -1 when it has none.
		 */
		public final int length;

		public ColumnSchema(String name, Class<?> type) {
			this.name = name;
			// A column with no known type is treated as Object, so it still gets a handler and a
			// length of -1.
			this.type = TypeRegistry.getHandler(type == null ? Object.class : type);
			this.length = lengthOf(this.type.type);
		}

		/**
		 * Only boxed classes match here. For example, Long gives 8, while String, BigDecimal or a
		 * primitive class gives -1.
		 */
		private static int lengthOf(Class<?> type) {
			if (type == Integer.class || type == Float.class) {
				return 4;
			} else if (type == Long.class || type == Double.class || type == Date.class) {
				return 8;
			} else if (type == UUID.class) {
				return 16;
			} else if (type == Short.class) {
				return 2;
			} else if (type == Byte.class || type == Boolean.class) {
				return 1;
			}
			return -1;
		}
	}
}
