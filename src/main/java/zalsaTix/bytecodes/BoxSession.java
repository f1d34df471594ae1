package zalsaTix.bytecodes;

import zalsaTix.LocalServer.ActionType;
import zalsaTix.LocalServer.BoxSystem;
import zalsaTix.LocalServer.CommitResult;
import zalsaTix.LocalServer.FileChannel.AddressBlock;
import zalsaTix.LocalServer.LocalHashMap;
import zalsaTix.LocalServer.OPEntity;
import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.bytecodes.TableSchema.ColumnSchema;
import zalsaTix.bytecodes.TableSchema.IndexSchema;

import java.io.Closeable;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One box: reads see the committed rows, overlaid with this session's own writes; writes stay in
 * the session until commit.
 */
public class BoxSession implements Closeable {

	/**
	 * A row the session wrote; null data removes it.
	 */
	private static final class Write {
		/**
		 * A write with inserted set requires that the row is not committed yet. checkIndex asks
		 * for unique indexes to be checked at commit.
		 */
		final byte[] data;
		final boolean inserted;
		final boolean checkIndex;

		Write(byte[] data, boolean inserted, boolean checkIndex) {
			this.data = data;
			this.inserted = inserted;
			this.checkIndex = checkIndex;
		}
	}

	private final DatabaseImpl db;
	/**
	 * The commit count this session has seen. A row or page that another session commits later
	 * makes this session's commit a Conflict. It moves up to each of this session's own commits.
	 */
	private long begin;
	/**
	 * Table name to row key to write, kept in the order the writes were made.
	 */
	private final LinkedHashMap<String, LinkedHashMap<Object, Write>> rows = new LinkedHashMap<String, LinkedHashMap<Object, Write>>();
	/**
	 * Pages the session wrote; a null value removes the page.
	 */
	private final LinkedHashMap<UUID, byte[]> pages = new LinkedHashMap<UUID, byte[]>();

	BoxSession(DatabaseImpl db, Socket socket) {
		this.db = db;
		synchronized (db) {
			// Read under the database lock, the same lock under which commit raises the count.
			this.begin = db.commits;
		}
	}

	public DatabaseImpl getDatabase() {
		return db;
	}

	public SchemaSet getSchemas() {
		return db.schemas;
	}

	public boolean isReplicated() {
		return db.getBoxRecycler() != null;
	}

	private SchemaEntry entry(String table) {
		SchemaEntry entry = db.schemas.get(table);
		return entry != null ? entry : Errors.<SchemaEntry>fail("Unknown table: " + table);
	}

	private static byte[] encode(Object value, int length) {
		byte[] data = (byte[]) OPEntity.ObjectConvert(value).Value;
		// Pads with zero bytes up to length, so 10 encoded bytes with length 16 gain 6 zeros. A
		// smaller length, such as -1, keeps the bytes as encoded.
		return length > data.length ? Arrays.copyOf(data, length) : data;
	}

	private static LocalHashMap decode(byte[] data) {
		return OPEntity.ObjectConvert(LocalHashMap.class, data);
	}

	/**
	 * The row key of a caller's key: the value itself, an Object[] of the key columns, or a record
	 * (Map or plain object) holding them. One key column gives its value, more give a List.
	 */
	private static Object keyOf(SchemaEntry entry, Object key) {
		// The first index holds the key columns.
		List<ColumnSchema> columns = entry.schema.indexes.get(0).columns;
		Map<?, ?> record = null;
		Object[] values = null;
		if (key instanceof Map) {
			record = (Map<?, ?>) key;
		} else if (key != null && TypeHandler.isRecord(key.getClass())) {
			record = cl.a(key.getClass()).values(key);
		} else {
			values = key instanceof Object[] ? (Object[]) key : new Object[] { key };
		}
		List<Object> keyValues = new ArrayList<Object>();
		for (int i = 0; i < columns.size(); i++) {
			ColumnSchema column = columns.get(i);
			// Positions missing from a shorter Object[] read as null and fail below.
			Object value = record != null ? record.get(column.name) : i < values.length ? values[i] : null;
			if (value == null) {
				return Errors.fail("Missing key " + column.name + " of " + entry.schema.name);
			}
			// Rows are found by equals, so each value is brought to its column type first.
			// Otherwise an Integer 1 and a Long 1 would name different rows.
			keyValues.add(BoxSystem.performance.ChangeType(value, column.type.type));
		}
		// Example: key columns A and B with the values 3 and "x" give the list [3, x].
		return keyValues.size() == 1 ? keyValues.get(0) : keyValues;
	}

	private byte[] visible(SchemaEntry entry, Object key) {
		Map<Object, Write> writes = rows.get(entry.schema.name);
		// Uses containsKey, not a null check on get, because a session delete holds null and must
		// hide the committed row.
		if (writes != null && writes.containsKey(key)) {
			return writes.get(key).data;
		}
		synchronized (db) {
			// The shared rows map is only read under the database lock.
			return entry.rows.get(key);
		}
	}

	private RecordResult write(String table, Object key, byte[] data, boolean inserted, boolean checkIndex) {
		LinkedHashMap<Object, Write> writes = rows.get(table);
		if (writes == null) {
			writes = new LinkedHashMap<Object, Write>();
			rows.put(table, writes);
		}
		Write previous = writes.get(key);
		if (previous != null) {
			// an insert over this session's own delete of a committed row replaces that row
			inserted = previous.inserted || (inserted && previous.data != null);
			// Once any write of the row asks for the index check, the row stays checked.
			checkIndex |= previous.checkIndex;
		}
		writes.put(key, new Write(data, inserted, checkIndex));
		return new RecordResult(key, data);
	}

	/**
	 * Adds a row; null when its key is already visible.
	 */
	public RecordResult insert(String table, Object value, int length) {
		SchemaEntry entry = entry(table);
		byte[] data = encode(value, length);
		// The key is decoded from the encoded bytes, so it reflects what will be stored.
		Object key = keyOf(entry, decode(data));
		// Sees only this session's view. A row that another session commits meanwhile is caught as
		// Duplicate at commit.
		if (visible(entry, key) != null) {
			return null;
		}
		return write(table, key, data, true, true);
	}

	/**
	 * Replaces the row of key; null when absent.
	 */
	public RecordResult updateByKey(String table, Object key, Object value, int length) {
		return replace(table, key, encode(value, length), true);
	}

	/**
	 * Replaces the row of key without the unique-index check at commit; null when absent.
	 */
	public RecordResult updateNoIndexByKey(String table, Object key, Object value) {
		return replace(table, key, encode(value, -1), false);
	}

	private RecordResult replace(String table, Object key, byte[] data, boolean checkIndex) {
		SchemaEntry entry = entry(table);
		key = keyOf(entry, key);
		if (visible(entry, key) == null) {
			return null;
		}
		return write(table, key, data, false, checkIndex);
	}

	/**
	 * Removes the row of key; null when absent. The result holds the removed bytes.
	 */
	public RecordResult deleteByKey(String table, Object key) {
		SchemaEntry entry = entry(table);
		key = keyOf(entry, key);
		byte[] old = visible(entry, key);
		if (old == null) {
			return null;
		}
		// Null data records the delete. A delete is not an insert and skips the index check.
		write(table, key, null, false, false);
		// Returns the bytes this session saw, which may be its own uncommitted write.
		return new RecordResult(key, old);
	}

	public Object selectByKey(Class<?> cls, String table, Object key) {
		SchemaEntry entry = entry(table);
		byte[] data = visible(entry, keyOf(entry, key));
		return data == null ? null : OPEntity.ObjectConvert(cls, data);
	}

	/**
	 * Adds add to a database-wide sequence at once and returns its new value; add 0 reads it.
	 */
	public long getSequence(short id, long add) {
		// Not part of the session: the change is immediate, survives close, and is written with
		// the next image save. Example: a stored 5 with add 3 stores and returns 8. A missing
		// sequence starts at 0.
		synchronized (db) {
			Long value = db.image.sequences.get(id);
			long next = (value == null ? 0 : value) + add;
			db.image.sequences.put(id, next);
			return next;
		}
	}

	private byte[] page(UUID id) {
		// Uses containsKey so that a page deleted in this session reads as null.
		if (pages.containsKey(id)) {
			return pages.get(id);
		}
		synchronized (db) {
			return db.image.pages.get(id);
		}
	}

	private RecordRef putPage(UUID id, byte[] data) {
		pages.put(id, data);
		return new RecordRef(id, data);
	}

	public RecordRef insertRecord(Object value, int length) {
		// Each record gets a fresh random UUID. Its page is visible only to this session until
		// commit.
		return putPage(UUID.randomUUID(), encode(value, length));
	}

	public RecordRef update(RecordRef ref, Object value) {
		if (page(ref.getValue()) == null) {
			return RecordRef.of(null);
		}
		return putPage(ref.getValue(), encode(value, -1));
	}

	/**
	 * Overwrites the bytes at each block's offset, growing the page as needed.
	 */
	public RecordRef updateList(RecordRef ref, Iterable<Object> blocks) {
		byte[] data = page(ref.getValue());
		if (data == null) {
			return RecordRef.of(null);
		}
		for (Object item : blocks) {
			AddressBlock block = (AddressBlock) item;
			// Always works on a copy, so an array shared with the committed image or a RecordRef
			// is never changed in place. Example: a 10-byte page with 4 bytes at offset 8 grows to
			// 12.
			if (data.length < block.offset + block.value.length) {
				data = Arrays.copyOf(data, block.offset + block.value.length);
			} else {
				data = data.clone();
			}
			ArrayUtil.copy(block.value, 0, data, block.offset, block.value.length);
		}
		return putPage(ref.getValue(), data);
	}

	/**
	 * Removes a page; the result holds the removed bytes.
	 */
	public RecordRef delete(RecordRef ref) {
		byte[] old = page(ref.getValue());
		if (old == null) {
			return RecordRef.of(null);
		}
		// Null marks the delete. Commit then removes the page.
		pages.put(ref.getValue(), null);
		return new RecordRef(ref.getValue(), old);
	}

	public Object selectByUUID(Class<?> cls, RecordRef ref) {
		byte[] data = page(ref.getValue());
		return data == null ? null : OPEntity.ObjectConvert(cls, data);
	}

	/**
	 * The rows of the query's table in key order, filtered, sorted by its order and decoded as its
	 * result class.
	 */
	public Cursor query(final QueryBuilder.Query query) {
		SchemaEntry entry = entry(query.schema.name);
		HashMap<Object, byte[]> all;
		synchronized (db) {
			// Copied under the lock, then filtered outside it.
			all = new HashMap<Object, byte[]>(entry.rows);
		}
		Map<Object, Write> writes = rows.get(entry.schema.name);
		if (writes != null) {
			for (Map.Entry<Object, Write> write : writes.entrySet()) {
				// Session writes override committed rows. A delete puts null, which is skipped
				// below.
				all.put(write.getKey(), write.getValue().data);
			}
		}
		List<Object> keys = new ArrayList<Object>(all.keySet());
		// Sorted by key first. Collections.sort is stable, so rows that tie in the query's order
		// stay in key order.
		Collections.sort(keys, QueryBuilder.ORDER);
		List<Map.Entry<LocalHashMap, byte[]>> found = new ArrayList<Map.Entry<LocalHashMap, byte[]>>();
		for (Object key : keys) {
			byte[] data = all.get(key);
			if (data != null) {
				LocalHashMap row = decode(data);
				if (query.matches(row)) {
					found.add(new SimpleEntry<LocalHashMap, byte[]>(row, data));
				}
			}
		}
		Collections.sort(found, (a, b) -> query.compare(a.getKey(), b.getKey()));
		List<Object> result = new ArrayList<Object>();
		for (Map.Entry<LocalHashMap, byte[]> row : found) {
			result.add(OPEntity.ObjectConvert(query.resultClass, row.getValue()));
		}
		return new Cursor(result);
	}

	/**
	 * Takes replicated writes into this box, then commits.
	 */
	public CommitResult commit(KeyQuery query) {
		// Staged as neither inserts nor index-checked, so these writes never cause Duplicate or
		// IndexConstraint. Conflict still can.
		for (OPEntity op : query.entities) {
			byte[] data = (byte[]) op.Value;
			switch (op.ActionType_2.Ord) {
			case ActionType.Ord_Delete:
				data = null;
				// falls through: a delete writes no bytes
			case ActionType.Ord_Insert:
			case ActionType.Ord_Update:
			case ActionType.Ord_UpdateNoIndex:
				// op.Key is used as given, without going through keyOf.
				write(entry(op.TableName).schema.name, op.Key, data, false, false);
				break;
			case ActionType.Ord_Page_Delete:
				data = null;
				// falls through: the other page writes carry the page's bytes
			default:
				// Every other action is taken as a page write. Its key must be a UUID, or the cast
				// throws ClassCastException.
				pages.put((UUID) op.Key, data);
			}
		}
		return commit();
	}

	/**
	 * Commits: Duplicate when a row this session inserted now exists, Conflict when another
	 * session committed one of the same rows or pages after this one began, IndexConstraint when
	 * a unique index would hold two rows with equal values; else the writes apply and the image
	 * is written.
	 */
	public CommitResult commit() {
		// All checks and the apply run under the database lock, so no other commit can interleave.
		synchronized (db) {
			for (Map.Entry<String, LinkedHashMap<Object, Write>> table : rows.entrySet()) {
				// Checks the committed rows, not the session view, so a row inserted by another
				// session after this one began counts.
				HashMap<Object, byte[]> committed = db.schemas.get(table.getKey()).rows;
				for (Map.Entry<Object, Write> write : table.getValue().entrySet()) {
					if (write.getValue().inserted && write.getValue().data != null
							&& committed.containsKey(write.getKey())) {
						return CommitResult.Duplicate;
					}
				}
			}
			for (Map.Entry<String, LinkedHashMap<Object, Write>> table : rows.entrySet()) {
				for (Object key : table.getValue().keySet()) {
					// Rows are versioned by a [table, key] list, the same form used when versions
					// are set below. Lists with equal elements are equal.
					if (changedSinceBegin(Arrays.asList(table.getKey(), key))) {
						return CommitResult.Conflict;
					}
				}
			}
			for (UUID id : pages.keySet()) {
				if (changedSinceBegin(id)) {
					return CommitResult.Conflict;
				}
			}
			for (Map.Entry<String, LinkedHashMap<Object, Write>> table : rows.entrySet()) {
				// Every check runs before anything changes. A failed commit leaves the database
				// untouched and keeps the session's writes for another try or close.
				if (breaksUniqueIndex(db.schemas.get(table.getKey()), table.getValue())) {
					return CommitResult.IndexConstraint;
				}
			}
			// Each commit gets the next number. begin then equals it, so the session does not
			// conflict with its own writes.
			long commit = ++db.commits;
			for (Map.Entry<String, LinkedHashMap<Object, Write>> table : rows.entrySet()) {
				apply(db.schemas.get(table.getKey()).rows, table.getValue());
				for (Object key : table.getValue().keySet()) {
					db.versions.put(Arrays.asList(table.getKey(), key), commit);
				}
			}
			for (Map.Entry<UUID, byte[]> page : pages.entrySet()) {
				putOrRemove(db.image.pages, page.getKey(), page.getValue());
				db.versions.put(page.getKey(), commit);
			}
			// If save throws, the writes are already applied in memory and the session still holds
			// them.
			db.save();
			rows.clear();
			pages.clear();
			begin = commit;
			return CommitResult.OK;
		}
	}

	private boolean changedSinceBegin(Object id) {
		Long version = db.versions.get(id);
		// Example: with begin 4, a row last written by commit 5 is a conflict, but one written by
		// commit 4 is not.
		return version != null && version > begin;
	}

	private static <K> void putOrRemove(Map<K, byte[]> map, K key, byte[] data) {
		if (data == null) {
			map.remove(key);
		} else {
			map.put(key, data);
		}
	}

	/**
	 * Whether a row this session wrote with the index check shares the values of a unique
	 * secondary index with another row of the table as it would be after the commit.
	 */
	private static boolean breaksUniqueIndex(SchemaEntry entry, Map<Object, Write> writes) {
		List<LocalHashMap> after = null;
		for (IndexSchema index : entry.schema.indexes) {
			// The key index is already unique through the map key. Non-unique indexes need no
			// check.
			if (index.isKey || !index.isUnique) {
				continue;
			}
			if (after == null) {
				// Built for the first unique index only, then reused for the others.
				HashMap<Object, byte[]> rows = new HashMap<Object, byte[]>(entry.rows);
				apply(rows, writes);
				after = new ArrayList<LocalHashMap>();
				for (byte[] data : rows.values()) {
					after.add(decode(data));
				}
			}
			HashMap<List<Object>, Integer> counts = new HashMap<List<Object>, Integer>();
			for (LocalHashMap row : after) {
				List<Object> values = indexValues(index, row);
				Integer count = counts.get(values);
				counts.put(values, count == null ? 1 : count + 1);
			}
			for (Write write : writes.values()) {
				// Each non-null write is in the after set, so its count is at least 1. Example:
				// two rows named "Andy" give a count of 2. Rows written without the check are
				// counted but never reported.
				if (write.checkIndex && write.data != null && counts.get(indexValues(index, decode(write.data))) > 1) {
					return true;
				}
			}
		}
		return false;
	}

	private static void apply(HashMap<Object, byte[]> rows, Map<Object, Write> writes) {
		for (Map.Entry<Object, Write> write : writes.entrySet()) {
			putOrRemove(rows, write.getKey(), write.getValue().data);
		}
	}

	private static List<Object> indexValues(IndexSchema index, Map<String, Object> row) {
		List<Object> values = new ArrayList<Object>();
		for (ColumnSchema column : index.columns) {
			values.add(BoxSystem.performance.ChangeType(row.get(column.name), column.type.type));
		}
		return values;
	}

	/**
	 * Drops the writes that were not committed.
	 */
	@Override
	public void close() {
		// Does not undo changes already made by getSequence.
		rows.clear();
		pages.clear();
	}
}
