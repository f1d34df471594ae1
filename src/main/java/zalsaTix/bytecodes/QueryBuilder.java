package zalsaTix.bytecodes;

import zalsaTix.LocalServer.GlobalDatabaseConfig;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Parsed queries, their conditions, and the order in which the database compares values.
 */
public final class QueryBuilder {

	/**
	 * null is lowest; numbers compare by value, strings by String.compareTo or by a Collator of
	 * GlobalDatabaseConfig.DefaultCultureInfo when that is set, lists element by element, other
	 * values of one class by their natural order, anything else by its text.
	 */
	static final Comparator<Object> ORDER = QueryBuilder::compare;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object a, Object b) {
		// Nulls sort first, so "Score < ?" matches a row whose Score is null, and "Score > ?" does
		// not.
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			// Goes through BigDecimal so that 20, 20L, 20.0 and (short) 20 compare equal across
			// classes. compareTo ignores scale, so 20 and 20.0 give 0.
			try {
				return decimal((Number) a).compareTo(decimal((Number) b));
			} catch (NumberFormatException e) {
				// Reached when toString is not a decimal, as for a NaN or infinite double.
				return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
			}
		}
		if (a instanceof String && b instanceof String) {
			// The locale is read on every comparison, so setting it takes effect at once. With
			// Locale.FRENCH, "é" sorts between "e" and "f", while compareTo puts it after "f".
			Locale locale = GlobalDatabaseConfig.DefaultCultureInfo;
			return locale == null ? ((String) a).compareTo((String) b)
					: Collator.getInstance(locale).compare(a, b);
		}
		if (a instanceof List && b instanceof List) {
			List<?> x = (List<?>) a, y = (List<?>) b;
			// A list that is a prefix of the other sorts first: [1] < [1, 2].
			for (int i = 0; i < x.size() && i < y.size(); i++) {
				int c = compare(x.get(i), y.get(i));
				if (c != 0) {
					return c;
				}
			}
			return Integer.compare(x.size(), y.size());
		}
		// Only values of the same class are compared this way, since compareTo across classes can
		// throw ClassCastException.
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		// Mixed types fall back to text: Integer 5 against "5" gives 0.
		return a.toString().compareTo(b.toString());
	}

	private static BigDecimal decimal(Number n) {
		// toString gives the short decimal of a double, so 0.1 becomes exactly 0.1 rather than its
		// binary expansion.
		return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
	}

	/**
	 * A condition: "&" or "|" joining left and right, or "field op ?" testing parameter param.
	 */
	static final class Node {
		/**
		 * "&" or "|" when field is null, otherwise one of the six comparison operators.
		 */
		final String op;
		final Node left, right;
		final String field;
		/**
		 * Index into the bound params. It is -1 for an "&" or "|" node.
		 */
		final int param;

		Node(String op, Node left, Node right) {
			this(op, left, right, null, -1);
		}

		Node(String field, String op, int param) {
			this(op, null, null, field, param);
		}

		private Node(String op, Node left, Node right, String field, int param) {
			this.op = op;
			this.left = left;
			this.right = right;
			this.field = field;
			this.param = param;
		}
	}

	/**
	 * A parsed query. parse leaves resultClass and params null, and bind fills them; matches needs
	 * the bound params.
	 */
	public static final class Query {
		public final TableSchema schema;
		private final Node where;
		private final List<String> orderFields;
		private final List<Boolean> descending;
		private final int paramCount;
		final Class<?> resultClass;
		private final Object[] params;

		Query(TableSchema schema, Node where, List<String> orderFields, List<Boolean> descending, int paramCount,
				Class<?> resultClass, Object[] params) {
			this.schema = schema;
			this.where = where;
			this.orderFields = orderFields;
			this.descending = descending;
			this.paramCount = paramCount;
			this.resultClass = resultClass;
			this.params = params;
		}

		/**
		 * A copy that decodes rows as cls and takes its values from params, in order.
		 */
		Query bind(Class<?> cls, Object[] params) {
			int given = params == null ? 0 : params.length;
			// Extra values beyond paramCount are allowed and never read. With one value for two
			// "?", the message says "Missing parameter 2".
			if (given < paramCount) {
				Errors.fail("Missing parameter " + (given + 1) + " of: " + this);
			}
			return new Query(schema, where, orderFields, descending, paramCount, cls, params);
		}

		boolean matches(Map<String, Object> row) {
			// Without a where clause, every row matches.
			return where == null || test(where, row);
		}

		private boolean test(Node node, Map<String, Object> row) {
			// Both "&" and "|" short-circuit, so the right side may not be tested.
			if (node.field == null) {
				return node.op.equals("&") ? test(node.left, row) && test(node.right, row)
						: test(node.left, row) || test(node.right, row);
			}
			// A row without the field yields null, which is lowest.
			int c = QueryBuilder.compare(row.get(node.field), params[node.param]);
			switch (node.op) {
			case "==":
				return c == 0;
			case "!=":
				return c != 0;
			case "<":
				return c < 0;
			case "<=":
				return c <= 0;
			case ">":
				return c > 0;
			// The parser admits only six operators, so this is ">=".
			default:
				return c >= 0;
			}
		}

		/**
		 * Compares two rows by the order-by fields.
		 */
		int compare(Map<String, Object> a, Map<String, Object> b) {
			for (int i = 0; i < orderFields.size(); i++) {
				int c = QueryBuilder.compare(a.get(orderFields.get(i)), b.get(orderFields.get(i)));
				if (c != 0) {
					// The direction applies per field, and ties fall through to the next field.
					// With "Score desc", 30, 20, 10 come first and the null Score comes last.
					return descending.get(i) ? -c : c;
				}
			}
			return 0;
		}

		/**
		 * The fields that the condition tests.
		 */
		Set<String> testedFields() {
			Set<String> fields = new HashSet<String>();
			// Collects the fields under both sides of every "|" and "&".
			collectFields(where, fields);
			return fields;
		}

		private static void collectFields(Node node, Set<String> fields) {
			if (node == null) {
				return;
			}
			if (node.field != null) {
				fields.add(node.field);
			}
			collectFields(node.left, fields);
			collectFields(node.right, fields);
		}

		/**
		 * The normalized text, e.g. "from T where (A == ? & B > ?) | C != ? order by A desc".
		 */
		@Override
		public String toString() {
			StringBuilder text = new StringBuilder("from ").append(schema.name);
			if (where != null) {
				text.append(" where ").append(text(where, null));
			}
			for (int i = 0; i < orderFields.size(); i++) {
				text.append(i == 0 ? " order by " : ", ").append(orderFields.get(i));
				text.append(descending.get(i) ? " desc" : "");
			}
			return text.toString();
		}

		private static String text(Node node, String parentOp) {
			if (node.field != null) {
				return node.field + " " + node.op + " ?";
			}
			String text = text(node.left, node.op) + " " + node.op + " " + text(node.right, node.op);
			// Parentheses are added only where the operator differs from the parent's, so a chain
			// of one operator stays flat: "(A == ? & B > ?) | C != ?".
			return parentOp == null || parentOp.equals(node.op) ? text : "(" + text + ")";
		}
	}
}
