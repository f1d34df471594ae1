/*
 * Binds a table name and an optional key, either a single value or an Object[], to a box. Each
 * operation builds an OPEntity and runs it through the box's Action, taking the result as a
 * boolean or a row. get and toString share a lazily loaded LocalHashMap copy of the keyed row.
 */
package zalsaTix.LocalServer;

import java.util.HashMap;

public final class Binder {
	public final String TableName;
	public final Object Key;
	public final AbstractBox Box;

	protected Binder(AbstractBox box, String table, Object key) {
		Box = box;
		Key = key;
		TableName = table;
		ro = null;

	}

	public Object get(String key) {
		LocalHashMap obj = this.Readonly();
		return obj == null ? null : obj.get(key);
	}

	@Override
	public String toString() {
		HashMap<String, Object> obj = this.Readonly();
		if (obj == null) {
			return null;
		}
		return obj.toString();
	}

	/**
	 * Only a non-null row is cached. While the key matches nothing, every call queries again, and
	 * once a row is cached later changes to it are not seen.
	 */
	LocalHashMap Readonly() {
		if (ro == null) {
			ro = this.select(LocalHashMap.class);
		}
		return ro;
	}

	public HashMap<String, Object> select() {
		return this.select(HashMap.class);
	}

	public <V> V select(Class<V> cls) throws RuntimeException {
		return Box.Action(OPEntity.makeSelectByKey(TableName, Key, cls));
	}

	public <V> boolean insert(V value) throws RuntimeException {
		return Box.Action(OPEntity.makeInsert(TableName, value));
	}

	public <V> boolean update(V value) throws RuntimeException {
		return Box.Action(OPEntity.makeUpdate(TableName, Key, value));
	}

	/**
	 * reLength comes from AutoBox.GetTableLength, which is -1 unless a subclass overrides it.
	 */
	protected <V> boolean insert(V value, int reLength) throws RuntimeException {
		return Box.Action(OPEntity.makeInsert(TableName, value, reLength));
	}

	protected <V> boolean update(V value, int reLength) throws RuntimeException {
		return Box.Action(OPEntity.makeUpdate(TableName, Key, value, reLength));
	}

	public <V> boolean updateNoIndex(V value) throws RuntimeException {
		return Box.Action(OPEntity.makeUpdateNoIndex(TableName, Key, value));
	}

	public boolean delete() throws RuntimeException {
		return Box.Action(OPEntity.makeDelete(TableName, Key));
	}

	private LocalHashMap ro;
}
