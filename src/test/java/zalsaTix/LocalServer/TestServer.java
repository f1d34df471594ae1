package zalsaTix.LocalServer;

import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.LocalServer.Replication.IBoxRecycler;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A server over a test's temporary folder: table T keyed by ID with a unique index on Name and
 * another on Score, table Pair keyed by A and B. Address 10 replicates into received.
 */
class TestServer extends LocalDatabaseServer {

	public static class Row {
		public int ID;
		public String Name;
		public Integer Score;

		public Row() {
		}

		Row(int id, String name, Integer score) {
			ID = id;
			Name = name;
			Score = score;
		}
	}

	/**
	 * Collects every outbox replicated from address 10; other addresses get no recycler.
	 */
	final List<byte[]> received = new ArrayList<byte[]>();
	final IBoxRecycler recycler = (socket, outBox) -> received.add(outBox);

	TestServer(Path root) {
		// BaseDirectory is static, so the server built last decides where every config writes.
		BoxFileStreamConfig.BaseDirectory = root + "/";
	}

	@Override
	protected DatabaseConfig BuildDataBaseConfig(long address) {
		BoxFileStreamConfig config = new BoxFileStreamConfig();
		config.EnsureTable(Row.class, "T", "ID");
		config.EnsureIndex(Row.class, "T", true, "Name");
		config.EnsureIndex(Row.class, "T", false, "Score");
		// Composite key: ID first, then Name, the order selectKey and delete expect.
		config.EnsureTable(Row.class, "Pair", "ID", "Name");
		return config;
	}

	@Override
	protected IBoxRecycler BuildBoxRecycler(long address, DatabaseConfig dbConfig) {
		return address == 10 ? recycler : null;
	}

	/**
	 * All rows share one box, so a failed commit throws and none of them are stored.
	 */
	static void insert(Database db, Row... rows) {
		try (Box box = db.cube()) {
			for (Row row : rows) {
				box.bind("T").insert(row);
			}
			box.commit().Assert();
		}
	}
}
