package zalsaTix.bytecodes;

import zalsaTix.LocalServer.DatabaseConfig;
import zalsaTix.LocalServer.OPEntity;
import zalsaTix.LocalServer.IO.FileAccess;
import zalsaTix.LocalServer.IO.Stream;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.Replication.Socket;

import java.io.Closeable;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.UUID;

/**
 * One open database: an image of all its data, kept in memory and rewritten to the stream named
 * after the database at every commit. Sessions lock on this object.
 */
public class DatabaseImpl implements Closeable {

	/**
	 * All data of a database, as it is written to its stream.
	 */
	static final class Image implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Table name to key to record bytes, tables the configuration no longer names included.
		 */
		final HashMap<String, HashMap<Object, byte[]>> tables = new HashMap<String, HashMap<Object, byte[]>>();
		final HashMap<Short, Long> sequences = new HashMap<Short, Long>();
		final HashMap<UUID, byte[]> pages = new HashMap<UUID, byte[]>();
		/**
		 * Stored as a UUID string, which setCreator parses.
		 */
		String creator;
	}

	public boolean needsInit;
	public Socket socket;

	private final long address;
	final DatabaseConfig config;
	private final IBoxRecycler recycler;
	private final Stream stream;
	Image image = new Image();
	final SchemaSet schemas = new SchemaSet();
	/**
	 * The number of the last commit that wrote each row (a list of table and key) or page (its
	 * UUID), and the number of the last commit.
	 */
	final HashMap<Object, Long> versions = new HashMap<Object, Long>();
	/**
	 * Neither this count nor versions is in the image. Both restart at 0 on every open, so
	 * conflicts are tracked within one run only.
	 */
	long commits;

	public DatabaseImpl(long address, String name, DatabaseConfig config, IBoxRecycler recycler) {
		this.address = address;
		this.config = config;
		this.recycler = recycler;
		boolean exists = config.ExistsStream(name);
		this.stream = config.CreateStream(name, FileAccess.Write);
		// An empty file counts as new and is marked for initialization.
		if (exists && stream.Length() > 0) {
			byte[] length = new byte[4];
			stream.Position(0);
			stream.Read(length, 0, 4);
			// The first 4 bytes hold a big-endian length. Bytes past the image are padding and are
			// ignored.
			byte[] data = new byte[ByteBuffer.wrap(length).getInt()];
			stream.Read(data, 0, data.length);
			image = (Image) ArrayCodec.deserialize(data);
			// Rebuilds the socket from the stored creator.
			setCreator(image.creator);
		} else {
			needsInit = true;
		}
		// Each configured table shares its rows map with the image, so commits change what save
		// writes.
		for (aw table : ((av) config.Metadata()).values()) {
			HashMap<Object, byte[]> rows = image.tables.get(table.name);
			if (rows == null) {
				rows = new HashMap<Object, byte[]>();
				image.tables.put(table.name, rows);
			}
			schemas.add(new SchemaEntry(table, rows));
		}
	}

	void setCreator(String creator) {
		image.creator = creator;
		// UUID.fromString throws when the creator is not a UUID string.
		socket = Socket.Create(UUID.fromString(creator), address, 0);
	}

	/**
	 * Writes the image at position 0 behind its 4-byte length, growing the stream by whole
	 * FileIncSize steps.
	 */
	void save() {
		byte[] data = ArrayCodec.serialize(image);
		byte[] all = ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array();
		if (stream.Length() < all.length) {
			long step = config.FileIncSize;
			// Rounds up to a multiple of FileIncSize: a step of 4096 with 5000 bytes gives 8192.
			// The file never shrinks, so a smaller image leaves older bytes after it.
			stream.SetLength((all.length + step - 1) / step * step);
		}
		stream.Position(0);
		stream.Write(all, 0, all.length);
		// Without FlushToDisk the write may still sit in operating system buffers.
		if (config.FlushToDisk) {
			stream.Flush();
		}
	}

	public long getAddress() {
		return address;
	}

	public IBoxRecycler getBoxRecycler() {
		return recycler;
	}

	public BoxSession createSession(Socket socket) {
		return new BoxSession(this, socket);
	}

	/**
	 * Hands the recycler the Java serialization of a write that a box made.
	 */
	public void replicate(OPEntity op) {
		if (recycler != null) {
			recycler.Recycle(socket, ArrayCodec.serialize(op));
		}
	}

	@Override
	public void close() {
		// Holds the lock so that no commit saves while the stream closes.
		synchronized (this) {
			stream.Dispose();
			config.close();
		}
	}
}
