/*
 * Names a buffer item by appending ".buf" to the database name.
 */
package zalsaTix.LocalServer.Replication;

public final class QBuffer {
	public static String GetBufferName(String dbName) {
		return dbName + ".buf";
	}
}
