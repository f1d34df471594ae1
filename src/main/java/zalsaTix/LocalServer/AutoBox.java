/*
 * Runs each operation in its own short-lived Box taken from Database.cube(destAddress). The box is
 * opened, the action runs, writes are committed, and the box is closed in a finally. A write whose
 * action returns false skips the commit but still closes the box. A non-OK commit result makes
 * Assert throw. GetTableLength and SetTableID are hooks for subclasses; here they return -1 and do
 * nothing. Open must run before any operation, since the protected constructor leaves ldb null.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.di;

import java.util.HashMap;

public class AutoBox {
	private long destAddress;
	private Database ldb;

	protected AutoBox() {

	}

	public AutoBox(Database ldb, long destAddress) {
		Open(ldb, destAddress);
	}

	protected void Open(Database ldb, long destAddress) {
		this.ldb = ldb;
		this.destAddress = destAddress;
	}

	protected int GetTableLength(final String table) {
		return -1;
	}

	protected <V> void SetTableID(final Box box, final String table, V obj) {

	}

	private Box Cube() {
		return ldb.cube(destAddress);
	}

	public byte[] execute(byte[] sql) {
		return execute(sql, true);
	}

	/**
	 * With isCommit false, the result is returned uncommitted; the box is closed either way.
	 */
	public byte[] execute(byte[] sql, boolean isCommit) {
		Box box = Cube();
		try {
			byte[] ret = box.execute(sql);
			if (isCommit) {
				box.commit().Assert();
			}
			return ret;
		} finally {
			box.close();
		}
	}

	public <V> boolean insert(final String table, V obj) {
		Box box = Cube();
		try {

			// The length hook runs first, then SetTableID can adjust the object before it is
			// inserted.
			int reLen = GetTableLength(table);
			SetTableID(box, table, obj);
			if (!box.bind(table).insert(obj, reLen)) {
				return false;
			}
			box.commit().Assert();
		} finally {
			box.close();
		}
		return true;
	}

	public <V> boolean update(final String table, Object key, V obj) {
		Box box = Cube();
		try {
			int reLen = GetTableLength(table);
			if (!box.bind(table, key).update(obj, reLen)) {
				return false;
			}
			box.commit().Assert();
		} finally {
			box.close();
		}
		return true;
	}

	public <V> boolean update(final String table, Object[] key, V obj) {
		// Casting to Object makes the whole array one composite key instead of letting it spread
		// as varargs.
		return update(table, (Object) key, obj);
	}

	public <V> boolean update(final String table, V obj) {
		// The object serves as both the key and the value.
		return update(table, obj, obj);
	}

	public <V> boolean updateNoIndex(final String table, Object key, V obj) {
		Box box = Cube();
		try {
			if (!box.bind(table, key).updateNoIndex(obj)) {
				return false;
			}
			box.commit().Assert();
		} finally {
			box.close();
		}
		return true;
	}

	public <V> boolean updateNoIndex(final String table, V obj) {
		return updateNoIndex(table, obj, obj);
	}

	public <V> boolean updateNoIndex(final String table, Object[] key, V obj) {
		return updateNoIndex(table, (Object) key, obj);
	}

	public boolean delete(final String table, Object key) {
		Box box = Cube();
		try {
			if (!box.bind(table, key).delete()) {
				return false;
			}
			box.commit().Assert();
		} finally {
			box.close();
		}
		return true;
	}

	public boolean delete(final String table, Object... key) {
		return delete(table, (Object) key);
	}

	public <V> boolean replace(final String table, V obj) {
		Box box = Cube();
		try {
			int reLen = GetTableLength(table);
			// When the update reports false, the object is inserted instead. The insert's own
			// result is not checked, so this returns true unless something throws.
			if (!box.bind(table, obj).update(obj, reLen)) {
				box.bind(table).insert(obj, reLen);
			}
			box.commit().Assert();
		} finally {
			box.close();
		}
		return true;
	}

	public <V> boolean replaceNoIndex(final String table, V obj) {
		Box box = Cube();
		try {
			if (!box.bind(table, obj).updateNoIndex(obj)) {
				int reLen = GetTableLength(table);
				box.bind(table).insert(obj, reLen);
			}
			box.commit().Assert();
		} finally {
			box.close();
		}
		return true;
	}

	public <V> Iterable<V> select(Class<V> cls, String QL, Object... params) {
		Box box = Cube();
		try {
			// The result passes through di.b while the box is still open; the finally closes the
			// box once that call returns.
			return di.b(box.select(cls, QL, params));
		} finally {
			box.close();
		}
	}

	public Iterable<LocalHashMap> select(String QL, Object... params) {

		Box box = Cube();
		try {
			return di.b(box.select(QL, params));
		} finally {
			box.close();
		}
	}

	public long selectCount(String QL, Object... params) {
		Box box = Cube();
		try {
			return box.selectCount(QL, params);
		} finally {
			box.close();
		}

	}

	public long newId(int id, long buffCount) {
		Box box = Cube();
		try {
			long ret = box.newId(id, buffCount);
			// A buffCount of 0 skips the commit.
			if (buffCount != 0) {
				box.commit().Assert();
			}
			return ret;
		} finally {
			box.close();
		}
	}

	public <V> V selectKey(Class<V> cls, final String table, Object key) {
		Box box = Cube();
		try {
			return box.bind(table, key).select(cls);
		} finally {
			box.close();
		}
	}

	public HashMap<String, Object> selectKey(final String table, Object key) {
		// The raw HashMap.class fixes V as HashMap.
		return this.selectKey(HashMap.class, table, key);
	}

	public HashMap<String, Object> selectKey(final String table, Object... key) {
		return this.selectKey(table, (Object) key);
	}

	public <V> V selectKey(Class<V> cls, final String table, Object... key) {
		return this.selectKey(cls, table, (Object) key);
	}
}
