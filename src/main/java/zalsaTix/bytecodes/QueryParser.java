/*
 * Turns query text into a QueryBuilder.Query by splitting it into tokens once and walking them
 * with one cursor through recursive-descent methods. or calls and, and calls primary, so & binds
 * tighter than |, and primary goes back into or for a parenthesized group. Each condition takes
 * the next index from a shared counter, so placeholders are numbered left to right in the text.
 * The parsed query has no result class or parameter values; bind attaches them later.
 */
package zalsaTix.bytecodes;

import zalsaTix.bytecodes.QueryBuilder.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses "from Table [where cond] [order by Field [desc] {, Field [desc]}]"; cond is "Field op ?"
 * with op one of == != < <= > >=, joined by & (binding tighter) and |, grouped with ( ).
 * Keywords are read in any case.
 */
public final class QueryParser {
	/**
	 * A token is an identifier, a run of comparison characters, or any other single non-space
	 * character. A run such as "=" or "<==" stays whole and is then rejected as an unknown
	 * operator. Whitespace only separates tokens.
	 */
	private static final Pattern TOKEN = Pattern
			.compile("\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*|[=!<>]+|\\S");
	private static final List<String> OPERATORS = Arrays.asList("==", "!=", "<", "<=", ">", ">=");

	private final String text;
	private final List<String> tokens = new ArrayList<String>();
	private int next;
	/**
	 * Count of ? placeholders read so far, which is also the index the next condition will take.
	 */
	private int params;

	private QueryParser(String text) {
		this.text = text;
		Matcher matcher = TOKEN.matcher(text);
		while (matcher.find()) {
			tokens.add(matcher.group());
		}
	}

	public static QueryBuilder.Query parse(String QL, BoxSession session) {
		QueryParser parser = new QueryParser(QL);
		parser.expect("from");
		String table = parser.identifier();
		SchemaEntry entry = session.getSchemas().get(table);
		if (entry == null) {
			Errors.fail("Unknown table " + table + " in: " + QL);
		}
		// where is optional; without it the condition is null and the query matches every row.
		Node where = parser.accept("where") ? parser.or() : null;
		List<String> orderFields = new ArrayList<String>();
		List<Boolean> descending = new ArrayList<Boolean>();
		if (parser.accept("order")) {
			parser.expect("by");
			do {
				orderFields.add(parser.identifier());
				descending.add(parser.accept("desc"));
			} while (parser.accept(","));
		}
		// Leftover tokens, such as a stray ")", mean the text did not fit the grammar.
		if (parser.next < parser.tokens.size()) {
			parser.syntaxError();
		}
		return new QueryBuilder.Query(entry.schema, where, orderFields, descending, parser.params, null, null);
	}

	/**
	 * A copy of the query bound to a result class and its parameters.
	 */
	public static QueryBuilder.Query parse(Class<?> cls, QueryBuilder.Query query, Object[] params) {
		return query.bind(cls, params);
	}

	private Node or() {
		Node node = and();
		while (accept("|")) {
			// Left-associative, so "A | B | C" builds ((A | B) | C).
			node = new Node("|", node, and());
		}
		return node;
	}

	private Node and() {
		Node node = primary();
		while (accept("&")) {
			node = new Node("&", node, primary());
		}
		return node;
	}

	private Node primary() {
		if (accept("(")) {
			Node node = or();
			expect(")");
			return node;
		}
		String field = identifier();
		// At the end of the tokens there is no operator to read, so a syntax error is reported
		// instead.
		String op = next < tokens.size() ? tokens.get(next++) : syntaxError();
		if (!OPERATORS.contains(op)) {
			Errors.fail("Unknown operator " + op + " in: " + text);
		}
		expect("?");
		// params++ gives this condition the current index, e.g. 0 for the first ?, and then
		// advances the counter.
		return new Node(field, op, params++);
	}

	private String identifier() {
		// Only the first character is checked, since the tokenizer already keeps the rest of an
		// identifier token to identifier characters.
		if (next < tokens.size() && Character.isJavaIdentifierStart(tokens.get(next).charAt(0))) {
			return tokens.get(next++);
		}
		return syntaxError();
	}

	private boolean accept(String word) {
		// Matching ignores case, so keywords such as FROM and ORDER BY may be capitals. Table and
		// field names are read by identifier, not here, so they keep their case.
		if (next < tokens.size() && tokens.get(next).equalsIgnoreCase(word)) {
			next++;
			return true;
		}
		return false;
	}

	private void expect(String word) {
		if (!accept(word)) {
			syntaxError();
		}
	}

	private <T> T syntaxError() {
		return Errors.fail(next < tokens.size() ? "Syntax error at " + tokens.get(next) + " in: " + text
				: "Syntax error at the end of: " + text);
	}
}
