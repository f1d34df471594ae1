/*
 * Adds close and commit to AbstractBox. A commit runs through the same Action path with the Commit
 * type, optionally carrying byte arrays as its key, and its result is taken as a CommitResult.
 */
package zalsaTix.LocalServer;

import java.io.Closeable;

public abstract class Box extends AbstractBox implements Closeable {
	public Box(long localAddress, long destAddress) {
		super(localAddress, destAddress);
	}

	@Override
	public abstract void close();

	public CommitResult commit() {
		return CallAction(null, ActionType.Commit, null, null);
	}

	public CommitResult commit(byte[]... bytes) {
		return CallAction(null, ActionType.Commit, bytes, null);
	}
}
