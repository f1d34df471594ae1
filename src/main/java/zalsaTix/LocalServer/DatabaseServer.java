/*
 * Abstract closeable source of Database instances, each looked up by a numeric address.
 */
package zalsaTix.LocalServer;

import java.io.Closeable;

public abstract class DatabaseServer implements Closeable {
	public abstract Database getInstance(long address);
}
