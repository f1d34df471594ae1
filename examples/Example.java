/*
 * Declares a Member table keyed on ID with a unique index on Name, opens a box, then inserts two
 * members, queries those scoring over 80, replaces Andy's row, reads it back by key, deletes Kelly
 * and counts what remains. The table and index are declared before open(), and the box is used
 * only after that; close() ends the run.
 */
import zalsaTix.LocalServer.DB;
import zalsaTix.LocalServer.LocalHashMap;

import java.nio.file.Files;

/**
 * Runs the DB facade once against a new data folder:
 * mvn -B -q compile && java -cp target/classes examples/Example.java
 */
public class Example {

	public static class Member {
		public long ID;
		public String Name;
		public int Score;

		public Member() {
		}

		Member(long id, String name, int score) {
			ID = id;
			Name = name;
			Score = score;
		}
	}

	public static void main(String[] args) throws Exception {
		String root = Files.createTempDirectory("example").toString();
		DB db = new DB(1, root);
		db.ensureTable(Member.class, "Member", "ID");
		db.ensureIndex(Member.class, "Member", true, "Name");
		DB.AutoBox auto = db.open();

		auto.insert("Member", new Member(1, "Andy", 70));
		auto.insert("Member", new Member(2, "Kelly", 90));
		// The ? takes 80, so only Kelly (90) prints.
		for (LocalHashMap row : auto.select("from Member where Score > ?", 80)) {
			System.out.println("score over 80: " + row.get("Name"));
		}

		auto.update("Member", new Member(1, "Andy", 95));
		Member andy = auto.selectKey(Member.class, "Member", 1L);
		System.out.println("after update: " + andy.Name + " " + andy.Score);

		System.out.println("deleted: " + auto.delete("Member", 2L));
		System.out.println("members left: " + auto.selectCount("from Member"));
		db.close();
	}
}
