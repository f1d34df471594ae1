package zalsaTix.bytecodes;

/**
 * Name of the temporary file beside a database or buffer file.
 */
public final class ac {
	public static String a(String name) {
		// "db1" gives "db1.tmp". The name is used as given, path included.
		return name + ".tmp";
	}
}
