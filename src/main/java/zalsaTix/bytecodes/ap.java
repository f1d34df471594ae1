package zalsaTix.bytecodes;

/**
 * Name of the swap file beside a database file.
 */
public final class ap {
	public static String a(String name) {
		// "db1" gives "db1.swp". The name is used as given, path included.
		return name + ".swp";
	}
}
