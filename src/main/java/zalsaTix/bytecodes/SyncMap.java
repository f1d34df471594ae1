package zalsaTix.bytecodes;

import java.util.HashMap;

/**
 * A map that its callers lock on while they use it.
 */
public class SyncMap<K, V> extends HashMap<K, V> {
	/**
	 * HashMap is Serializable, hence the serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;
}
