/*
 * Checks that database 10 hands each committed write to the server's recycler as serialized
 * OPEntity bytes. The database at -10 has no recycler but can replay those bytes through commit.
 * The socket ID must survive reopening the same directory.
 */
package zalsaTix.LocalServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.LocalServer.TestServer.Row;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class ReplicationTest {
	@TempDir
	Path dir;

	/**
	 * Each recycled entry is read back as one Java-serialized OPEntity.
	 */
	private static OPEntity read(byte[] outBox) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(outBox))) {
			return (OPEntity) in.readObject();
		}
	}

	@Test
	void writesReachTheRecyclerAndAnotherDatabaseTakesThem() throws Exception {
		UUID page;
		Socket socket;
		try (TestServer server = new TestServer(dir)) {
			LocalDatabaseServer.LocalDatabase source = (LocalDatabaseServer.LocalDatabase) server.getInstance(10);
			assertSame(server.recycler, source.getBoxRecycler());
			assertNull(((LocalDatabaseServer.LocalDatabase) server.getInstance(-10)).getBoxRecycler());
			try (LocalDatabaseServer.LocalBox box = (LocalDatabaseServer.LocalBox) source.cube()) {
				box.bind("T").insert(new Row(1, "a", 1));
				box.bind("T").insert(new Row(2, "b", 2));
				box.bind("T", 1).update(new Row(1, "c", 3));
				box.bind("T", 2).delete();
				page = box.fileChannel().insert("page");
				box.fileChannel().update(page, "page 2");
				socket = box.GetSocket();
				box.commit().Assert();
			}
			assertEquals(10, socket.LocalAddress);
			assertNotNull(socket.ID);

			// Six entries are expected, one per write: two inserts, the update, the delete, and
			// the page insert and update. Entry 2 is the update and entry 3 the delete.
			assertEquals(6, server.received.size());
			OPEntity update = read(server.received.get(2));
			assertEquals(ActionType.Update, update.ActionType_2);
			assertEquals("c", update.select(Row.class).Name);
			assertEquals(ActionType.Delete, read(server.received.get(3)).ActionType_2);

			Database copy = server.getInstance(-10);
			try (Box box = copy.cube()) {
				// Replaying all six entries in one commit must rebuild the rows and the page in
				// the copy.
				assertEquals(CommitResult.OK, box.commit(server.received.toArray(new byte[0][])));
			}
			AutoBox auto = copy.get();
			assertEquals("c", auto.selectKey(Row.class, "T", 1).Name);
			assertNull(auto.selectKey(Row.class, "T", 2));
			try (Box box = copy.cube()) {
				assertEquals("page 2", box.fileChannel().select(page, String.class));
			}
		}
		try (TestServer server = new TestServer(dir)) {
			LocalDatabaseServer.LocalBox box = (LocalDatabaseServer.LocalBox) server.getInstance(10).cube();
			// A new server on the same directory must give database 10 the same socket ID as
			// before.
			assertEquals(socket.ID, box.GetSocket().ID);
			box.close();
		}
	}
}
