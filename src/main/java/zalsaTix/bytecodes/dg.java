/*
 * A HashMap with short get and put aliases. cl.b.b holds one as the template for a map table's
 * column types.
 */
package zalsaTix.bytecodes;

import java.util.HashMap;
import java.util.Map;

public class dg<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = 1L;

	public dg(int capacity) {
		super(capacity);
	}

	public dg(Map<K, V> map) {
		super(map);
	}

	public V a(K key) {
		return get(key);
	}

	public void a(K key, V value) {
		put(key, value);
	}
}
