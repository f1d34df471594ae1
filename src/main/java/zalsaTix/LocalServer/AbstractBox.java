/*
 * Gives database handles one common front. Each query, count, execute or id request is packed by
 * OPEntity.CreateAction into an operation and handed to the subclass's Action. Keyed reads and
 * writes go through Binder objects made by bind, which also call back into Action. Both addresses
 * are fixed when the box is constructed.
 */
package zalsaTix.LocalServer;

public abstract class AbstractBox {
	/**
	 * The result type R is taken from what the caller assigns the value to, so the object Action
	 * returns is handed back under that type without a check here.
	 */
	protected <K, V, R> R CallAction(String table, ActionType type, K key,
			V value) {
		return Action(OPEntity.CreateAction(table, type, key, value));
	}

	final long localAddress;
	final long destAddress;

	public AbstractBox(long localAddress, long destAddress) {
		this.localAddress = localAddress;
		this.destAddress = destAddress;
	}

	public long localAddress() {
		return localAddress;
	}

	public long destAddress() {
		return destAddress;
	}

	public abstract <R> R Action(OPEntity entity) throws RuntimeException;

	public Iterable<LocalHashMap> select(String QL, Object... params)
			throws RuntimeException {
		return select(LocalHashMap.class, QL, params);
	}

	public <V> Iterable<V> select(Class<V> cls, String QL, Object... params)
			throws RuntimeException {
		// The parameter array travels as the key and the row class as the value of the operation.
		return CallAction(QL, ActionType.Select, params, cls);
	}

	public long selectCount(String QL, Object... params)
			throws RuntimeException {
		return CallAction(QL, ActionType.SelectCount, params, null);
	}

	public byte[] execute(byte[] sql) throws RuntimeException {
		return CallAction(null, ActionType.Execute, sql, null);
	}

	public long newId(int id, long buffCount) throws RuntimeException {
		// The id is narrowed to a short before it is sent, so 70000 arrives as 4464 (70000 -
		// 65536).
		return CallAction(null, ActionType.NewId, (short) id, buffCount);
	}

	public <V> boolean insert(String table, V value) throws RuntimeException {
		return this.bind(table).insert(value);
	}

	public Binder bind(String table) {
		return new Binder(this, table, null);
	}

	public Binder bind(String table, Object key) {
		return new Binder(this, table, key);
	}

	/**
	 * A single-element array is unwrapped so that its lone value becomes the key. Two or more
	 * elements stay together as one Object[] composite key.
	 */
	public Binder bind(String table, Object... key) {
		if (key.length == 1) {
			return new Binder(this, table, key[0]);
		}
		return new Binder(this, table, key);
	}

	public FileChannel fileChannel() {
		return new FileChannel(this);
	}
}
