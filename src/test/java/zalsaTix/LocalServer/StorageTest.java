/*
 * These tests drive the local database through two front ends: DB with its AutoBox, which reads
 * and writes rows at once by key, and a TestServer Database whose Boxes stage changes until
 * commit. Each test works in its own JUnit temporary folder, and tests that use TestServer or the
 * stream config point the static BoxFileStreamConfig.BaseDirectory at that folder first. The tests
 * check that data survives a close and reopen, which result each commit returns, how pages are
 * stored, what the schema report holds, the echo from execute, file deletion and stream probing.
 */
package zalsaTix.LocalServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zalsaTix.LocalServer.E.CommitExpection;
import zalsaTix.LocalServer.FileChannel.AddressBlock;
import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.LocalServer.IO.FileAccess;
import zalsaTix.LocalServer.IO.Stream;
import zalsaTix.LocalServer.TestServer.Row;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class StorageTest {
	/**
	 * JUnit gives each test a new folder here, so files from one test cannot leak into another.
	 */
	@TempDir
	Path dir;

	/**
	 * Row type for table Member, keyed by ID with a unique index on Name, as set up in memberDb.
	 */
	public static class Member {
		public long ID;
		public String Name;

		public Member() {
		}

		Member(long id, String name) {
			ID = id;
			Name = name;
		}
	}

	/**
	 * Builds a DB at address 1 in the temp folder; calling it a second time opens the same files
	 * again. Table Map is declared by a sample map whose values 0 and "" give the column types,
	 * keyed by K with a non-unique index on V.
	 */
	private DB memberDb() {
		return new DB(1, dir.toString()).ensureTable(Member.class, "Member", "ID")
				.ensureIndex(Member.class, "Member", true, "Name")
				.ensureTable("Map", DB.map("K", 0, "V", ""), "K").ensureIndex("Map", DB.map("V", ""), false);
	}

	@Test
	void dbKeepsWhatWasWrittenAcrossCloseAndOpen() throws Exception {
		DB db = memberDb();
		DB.AutoBox auto = db.open();
		assertFalse(db.isClosed());
		assertTrue(auto.insert("Member", new Member(1, "Andy")));
		assertTrue(auto.insert("Map", DB.map("K", 1, "V", "one")));
		// Closing and then building a new DB over the same folder shows the rows were kept in the
		// files.
		db.close();
		assertTrue(db.isClosed());

		DB again = memberDb();
		DB.AutoBox reopened = again.open();
		// 1L matches the long ID of Member, while Map is looked up with int 1 to match K's int
		// sample.
		assertEquals("Andy", reopened.selectKey(Member.class, "Member", 1L).Name);
		assertEquals("one", reopened.selectKey("Map", 1).get("V"));
		again.close();
	}

	@Test
	void autoBoxRowsByKeyCompositeKeyAndRecord() throws Exception {
		// Pair has a composite key of ID and Name taken from Row.
		DB db = memberDb().ensureTable(Row.class, "Pair", "ID", "Name");
		DB.AutoBox auto = db.open();
		assertTrue(auto.insert("Member", new Member(1, "Andy")));
		// Key 1 is taken, so the insert returns false and "Andy" stays.
		assertFalse(auto.insert("Member", new Member(1, "Other")));
		assertEquals("Andy", auto.selectKey("Member", 1).get("Name"));

		// Update finds the row by an explicit key, by a key array, or by the key inside the
		// object; with key 2 missing, update returns false.
		assertTrue(auto.update("Member", 1L, new Member(1, "B")));
		assertTrue(auto.update("Member", new Object[] { 1L }, new Member(1, "C")));
		assertTrue(auto.update("Member", new Member(1, "D")));
		assertFalse(auto.update("Member", new Member(2, "E")));
		assertTrue(auto.updateNoIndex("Member", new Member(1, "F")));
		assertEquals("F", auto.selectKey(Member.class, "Member", 1).Name);

		// Replace inserts key 2 when it is missing and overwrites it when present, so both calls
		// return true.
		assertTrue(auto.replace("Member", new Member(2, "G")));
		assertTrue(auto.replace("Member", new Member(2, "H")));
		assertTrue(auto.replaceNoIndex("Member", new Member(3, "I")));
		assertEquals("H", auto.selectKey("Member", 2).get("Name"));
		assertEquals("I", auto.selectKey("Member", 3).get("Name"));

		assertTrue(auto.insert("Pair", new Row(1, "x", 5)));
		assertEquals(5, auto.selectKey(Row.class, "Pair", 1, "x").Score);
		// Both key parts must match; (1, "y") finds no row.
		assertNull(auto.selectKey(Row.class, "Pair", 1, "y"));
		assertTrue(auto.delete("Pair", 1, "x"));
		assertTrue(auto.delete("Member", 3));
		// The row is already gone, so the second delete returns false.
		assertFalse(auto.delete("Member", 3));
		assertNull(auto.selectKey("Member", 3));
		db.close();
	}

	@Test
	void autoIdsRecordLengthAndFileGrowth() throws Exception {
		DB db = new DB(1, dir.toString());
		Object[] zeros = { 0, 0L, 0.0, "" };
		for (int i = 0; i < zeros.length; i++) {
			// T0 to T3 use int, long, double and String IDs; ensureParameters sets the record
			// length to 100, as the byte[] read checks.
			db.ensureTable("T" + i, DB.map("ID", zeros[i], "V", ""), "ID").ensureParameters("T" + i, 1, 100);
		}
		db.minConfig();
		DB.AutoBox auto = db.open();
		for (int i = 0; i < zeros.length; i++) {
			// No ID is given, so one is assigned: T0 gets 1, T1 2L, T2 3.0 and T3 "4", one shared
			// sequence across the tables.
			assertTrue(auto.insert("T" + i, DB.map("V", "v" + i)));
		}
		assertEquals("v0", auto.selectKey("T0", 1).get("V"));
		assertEquals(2L, auto.selectKey("T1", 2L).get("ID"));
		assertEquals(3.0, auto.selectKey("T2", 3.0).get("ID"));
		assertEquals("v3", auto.selectKey("T3", "4").get("V"));
		assertEquals(100, auto.selectKey(byte[].class, "T0", 1).length);

		// After four inserts the counter stands at 4: adding 10 gives 14, adding 1 gives 15, and
		// adding 0 returns 15 unchanged.
		assertEquals(14, auto.newId(1, 10));
		assertEquals(15, auto.newIntId(1, 1));
		assertEquals(15, auto.newId(1, 0));

		File file = new File(dir.toFile(), "db1.ibx");
		// A 30000-char value makes the file grow from 20480 bytes to exactly twice that.
		assertEquals(20480, file.length());
		auto.insert("T3", DB.map("V", new String(new char[30000])));
		assertEquals(2 * 20480, file.length());
		db.close();
	}

	@Test
	void boxesCommitOrReportWhatStoppedThem() throws Exception {
		try (TestServer server = new TestServer(dir)) {
			Database db = server.getInstance(1);
			// Instances are cached by address, and address 0 throws.
			assertSame(db, server.getInstance(1));
			assertThrows(RuntimeException.class, () -> server.getInstance(0));

			try (Box box = db.cube()) {
				assertTrue(box.bind("T").insert(new Row(1, "a", 1)));
				assertTrue(box.bind("T").insert(new Row(2, "b", 2)));
				assertEquals("a", box.bind("T", 1).select(Row.class).Name);
				assertEquals(CommitResult.OK, box.commit());
			}
			try (Box box = db.cube()) {
				assertFalse(box.bind("T", 3).update(new Row(3, "c", 3)));
				box.bind("T").insert(new Row(3, "c", 3));
			}
			try (Box box = db.cube()) {
				assertNull(box.bind("T", 3).select());
				assertNull(box.bind("T", 3).get("Name"));
				Binder binder = box.bind("T", 2);
				assertEquals("b", binder.get("Name"));
				// toString shows the bound row's fields as name=value.
				assertTrue(binder.toString().contains("Name=b"));
			}

			// Both boxes change row 1; the first commit gets OK and the later one Conflict.
			Box first = db.cube(), second = db.cube();
			first.bind("T", 1).update(new Row(1, "x", 1));
			second.bind("T", 1).update(new Row(1, "y", 1));
			assertEquals(CommitResult.OK, first.commit());
			assertEquals(CommitResult.Conflict, second.commit());
			first.close();
			second.close();

			// Both boxes insert key 5; the second commit gets Duplicate.
			first = db.cube();
			second = db.cube();
			first.bind("T").insert(new Row(5, "e", 5));
			second.bind("T").insert(new Row(5, "f", 5));
			assertEquals(CommitResult.OK, first.commit());
			assertEquals(CommitResult.Duplicate, second.commit());
			first.close();
			second.close();

			try (Box box = db.cube()) {
				box.bind("T", 2).update(new Row(2, "x", 2));
				CommitResult result = box.commit();
				assertEquals(CommitResult.IndexConstraint, result);
				assertThrows(CommitExpection.class, result::Assert);
			}
			try (Box box = db.cube()) {
				// In this box row 1, whose Name is also "x", is deleted and re-added as "new"
				// before commit, and the commit returns OK.
				assertTrue(box.bind("T", 2).updateNoIndex(new Row(2, "x", 2)));
				assertTrue(box.bind("T", 5).delete());
				assertFalse(box.bind("T", 5).delete());
				assertTrue(box.bind("T", 1).delete());
				assertTrue(box.bind("T").insert(new Row(1, "new", 1)));
				assertEquals(CommitResult.OK, box.commit());
			}
		}
	}

	@Test
	void pagesAreWrittenPartlyUpdatedAndDeleted() throws Exception {
		try (TestServer server = new TestServer(dir)) {
			Database db = server.getInstance(1);
			UUID text, bytes;
			try (Box box = db.cube()) {
				FileChannel pages = box.fileChannel();
				text = pages.insert("hello");
				// Pages are named by UUID. Writing 1 at index 9 grows this three-byte page to ten
				// bytes: 1, 9, 3, six zeros, then 7.
				bytes = pages.insert(new byte[] { 1, 2, 3 }, 8);
				assertEquals(text, pages.update(text, "world"));
				assertEquals(bytes, pages.updatePart(bytes, new AddressBlock(1, new byte[] { 9 }),
						new AddressBlock(9, new byte[] { 7 })));
				// With no blocks, updatePart still returns the page id.
				assertEquals(bytes, pages.updatePart(bytes));
				box.commit().Assert();
			}
			try (Box box = db.cube()) {
				FileChannel pages = box.fileChannel();
				assertEquals("world", pages.select(text, String.class));
				assertArrayEquals(new byte[] { 1, 9, 3, 0, 0, 0, 0, 0, 0, 7 }, pages.select(bytes, byte[].class));
				assertEquals(text, pages.delete(text));
				// Once a page is deleted, delete and update on its id return null.
				assertNull(pages.delete(text));
				assertNull(pages.update(text, "again"));
				box.commit().Assert();
			}
			assertNull(db.cube().fileChannel().select(text, String.class));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void schemasListTablesIndexesAndColumns() throws Exception {
		try (TestServer server = new TestServer(dir)) {
			// The cast to LocalBox gives access to GetSchemas, which lists the two tables T and
			// Pair. Indexes come as key T(ID), then unique Name, then non-unique Score; int ID is
			// reported as java.lang.Integer with length 4.
			LocalDatabaseServer.LocalBox box = (LocalDatabaseServer.LocalBox) server.getInstance(1).cube();
			HashMap<String, Object> schemas = box.GetSchemas();
			assertEquals(2, schemas.size());
			List<Map<String, Object>> indexes = (List<Map<String, Object>>) ((Map<String, Object>) schemas.get("T"))
					.get("Indexes");
			assertEquals("T(ID)", indexes.get(0).get("IndexName"));
			assertEquals(true, indexes.get(0).get("IsKey"));
			assertEquals(true, indexes.get(1).get("IsUnique"));
			assertEquals(false, indexes.get(2).get("IsUnique"));
			Map<String, Object> column = ((List<Map<String, Object>>) indexes.get(0).get("Columns")).get(0);
			assertEquals("ID", column.get("Name"));
			assertEquals("java.lang.Integer", column.get("Type"));
			assertEquals(4, column.get("Length"));
			box.close();
		}
	}

	@Test
	void executeEchoesThroughAutoBoxAndBox() throws Exception {
		try (TestServer server = new TestServer(dir)) {
			Database db = server.getInstance(1);
			// The reply is "echo" followed by the input bytes; with null input, Box.execute
			// returns "echo" alone.
			assertArrayEquals(new byte[] { 'e', 'c', 'h', 'o', 5 }, db.get().execute(new byte[] { 5 }));
			try (Box box = db.cube()) {
				assertArrayEquals("echo".getBytes(), box.execute(null));
			}
		}
	}

	@Test
	void deleteDbFilesEmptiesTheDatabase() throws Exception {
		DB db = memberDb();
		db.open().insert("Member", new Member(1, "Andy"));
		db.close();
		// Removing the files of address 1 leaves the reopened DB with zero Members.
		BoxSystem.DBDebug.DeleteDBFiles(1);
		DB again = memberDb();
		assertEquals(0, again.open().selectCount("from Member"));
		again.close();
	}

	@Test
	void streamSupportIsProbedOnEmptyItemsOnly() throws Exception {
		// IsStreamSupported is true for a missing name and for db1.ibx, which no DB has created
		// yet in this folder, but false for a name that already holds one byte.
		BoxFileStreamConfig.BaseDirectory = dir + "/";
		BoxFileStreamConfig config = new BoxFileStreamConfig();
		assertTrue(config.IsStreamSupported("probe"));
		Stream full = config.CreateStream("full", FileAccess.Write);
		full.Write(new byte[] { 1 }, 0, 1);
		full.Dispose();
		assertFalse(config.IsStreamSupported("full"));
		assertTrue(config.IsStreamSupported("db1.ibx"));
		DB db = memberDb();
		assertTrue(db.open().insert("Member", new Member(1, "Andy")));
		db.close();
	}
}
