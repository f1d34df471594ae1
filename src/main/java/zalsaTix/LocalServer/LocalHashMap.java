package zalsaTix.LocalServer;

import java.util.HashMap;

/**
 * The default record type of queries and key reads.
 */
public class LocalHashMap extends HashMap<String, Object> {
	/**
	 * HashMap is Serializable, so this subclass fixes its own stream version.
	 */
	private static final long serialVersionUID = 1L;
}
