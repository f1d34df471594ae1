/*
 * Runs queries against a table T whose four rows are rebuilt in a temporary directory before each
 * test. It covers the condition operators and their precedence, ordering with and without a
 * culture, the DB facade, and uncommitted writes seen inside a box. It also covers the error
 * messages, the normalized expression and the chosen index name. close resets the global culture
 * and the default locale, so one test's setting does not carry into the next.
 */
package zalsaTix.LocalServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zalsaTix.LocalServer.TestServer.Row;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;

class QueryTest {
	@TempDir
	Path dir;
	private TestServer server;
	private Database db;
	private final Locale locale = Locale.getDefault();

	@BeforeEach
	void rows() {
		server = new TestServer(dir);
		db = server.getInstance(1);
		// Row 3 has a null Score and the name "é". Under plain String.compareTo, "é" sorts after
		// "f", so by name the order is 4, 1, 2, 3.
		TestServer.insert(db, new Row(1, "e", 30), new Row(2, "f", 10), new Row(3, "é", null), new Row(4, "d", 20));
	}

	@AfterEach
	void close() throws Exception {
		GlobalDatabaseConfig.DefaultCultureInfo = null;
		Locale.setDefault(locale);
		server.close();
	}

	private static List<Integer> ids(Iterable<Row> rows) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Row row : rows) {
			ids.add(row.ID);
		}
		return ids;
	}

	private List<Integer> ids(String QL, Object... params) {
		return ids(db.get().select(Row.class, QL, params));
	}

	@Test
	void conditionsPrecedenceParenthesesAndOrder() {
		assertEquals(Arrays.asList(1, 2, 3, 4), ids("from T"));
		// The parameters are of different number classes (int, long, double, short), and each
		// compares by value with the stored scores.
		assertEquals(Arrays.asList(4), ids("from T where Score == ?", 20));
		assertEquals(Arrays.asList(1, 2, 3), ids("FROM T WHERE Score != ?", 20));
		// Null is the lowest value, so row 3's null Score counts as below 20. It shows up under <
		// and <= and under !=, but never under ==, > or >=.
		assertEquals(Arrays.asList(2, 3), ids("from T where Score < ?", 20L));
		assertEquals(Arrays.asList(2, 3, 4), ids("from T where Score <= ?", 20.0));
		assertEquals(Arrays.asList(1), ids("from T where Score > ?", 20.5));
		assertEquals(Arrays.asList(1, 4), ids("from T where Score >= ?", (short) 20));
		// & binds first: Score > 15 & Score < 40 matches rows 1 and 4, and | Name == "f" adds row
		// 2.
		assertEquals(Arrays.asList(1, 2, 4), ids("from T where Score > ? & Score < ? | Name == ?", 15, 40, "f"));
		// The parentheses regroup the condition. Score > 15 leaves rows 1 and 4, and of those only
		// row 4 has a Score below 25 or the name "f".
		assertEquals(Arrays.asList(4), ids("from T where Score > ? & (Score < ? | Name == ?)", 15, 25, "f"));
		// Descending order by Score gives 30, 20, 10 and then null last, because null is lowest
		// and desc reverses the comparison.
		assertEquals(Arrays.asList(1, 4, 2, 3), ids("from T order by Score desc, Name"));
		assertEquals(Arrays.asList(4, 1, 2, 3), ids("from T where ID > ? order by Name", 0));
	}

	@Test
	void stringsOrderByTheCultureWhenOneIsSet() {
		GlobalDatabaseConfig.DefaultCultureInfo = Locale.FRENCH;
		// Under French collation "é" sorts between "e" and "f", giving d, e, é, f.
		assertEquals(Arrays.asList(4, 1, 3, 2), ids("from T order by Name"));
	}

	@Test
	void selectsThroughTheFacadeAndCountsTheSameRows() throws Exception {
		DB facade = new DB(2, dir.toString()).ensureTable(Row.class, "T", "ID");
		DB.AutoBox auto = facade.open();
		auto.insert("T", new Row(1, "a", 5));
		auto.insert("T", new Row(2, "b", 6));
		// select without a class gives maps, which are read here by field name.
		assertEquals("b", auto.select("from T where Score > ?", 5).iterator().next().get("Name"));
		// The parameters may also be passed as one Object array.
		assertEquals(2, ((List<?>) auto.select("from T where Score > ? & ID < ?", new Object[] { 4, 3 })).size());
		assertEquals(1, auto.selectCount("from T where Score > ?", 5));
		assertEquals(2, auto.selectCount("from T"));
		facade.close();
	}

	@Test
	void aBoxSeesItsOwnUncommittedWrites() {
		try (Box box = db.cube()) {
			box.bind("T").insert(new Row(9, "z", 99));
			box.bind("T", 2).delete();
			// Inside the box, its own new row 9 is visible before any commit.
			assertEquals(Arrays.asList(9), ids(box.select(Row.class, "from T where Score > ?", 50)));
			// Counts rows 1, 4 and 9. Row 2 was deleted in this box, and row 3's null Score is not
			// above 0.
			assertEquals(3, box.selectCount("from T where Score > ?", 0));
		}
		// The box closed without a commit, so its insert of row 9 is not seen.
		assertEquals(0, db.get().selectCount("from T where Score > ?", 50));
	}

	@Test
	void errorsNameTheUnknownTableOperatorAndMissingParameter() {
		AutoBox auto = db.get();
		assertTrue(assertThrows(RuntimeException.class, () -> auto.select("from Nope")).getMessage().contains("Nope"));
		// A single = is read as an operator token and rejected by name.
		assertTrue(assertThrows(RuntimeException.class, () -> auto.select("from T where ID = ?", 1)).getMessage()
				.contains("operator ="));
		// The text has two placeholders but only one parameter is given, so binding names
		// parameter 2.
		assertTrue(assertThrows(RuntimeException.class, () -> auto.select("from T where ID > ? & Name == ?", 1))
				.getMessage().contains("parameter 2"));
		// "order" without "by" is expected to throw.
		assertThrows(RuntimeException.class, () -> auto.select("from T where ID > ? order", 1));
	}

	@Test
	void expressionAndIndexName() {
		try (LocalDatabaseServer.LocalBox box = (LocalDatabaseServer.LocalBox) db.cube()) {
			// The expected text has spaces around operators and lowercase keywords. A group is
			// bracketed whenever its operator differs from its parent's, so the & group under |
			// gets parentheses and the redundant ones around Score are dropped.
			assertEquals("from T where (ID == ? & Name > ?) | Score != ? order by ID desc, Name",
					box.GetExpression("from T where ID==? & Name>? | (Score != ?) ORDER BY ID DESC, Name"));
			assertEquals("from T where ID == ? & (Name > ? | Score != ?)",
					box.GetExpression("from T where ID == ? & (Name > ? | Score != ?)"));
			// Expected results: a tested Score gives T(Score), Score or Name gives T(Name), and an
			// unindexed field gives the key index T(ID).
			assertEquals("T(Score)", box.GetIndexName("from T where Score > ?"));
			assertEquals("T(Name)", box.GetIndexName("from T where Score > ? | Name == ?"));
			assertEquals("T(ID)", box.GetIndexName("from T where Other == ?"));
		}
	}
}
