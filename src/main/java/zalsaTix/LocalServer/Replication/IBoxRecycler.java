package zalsaTix.LocalServer.Replication;

/**
 * The caller's receiver of replicated writes: each outBox is one serialized OPEntity.
 */
public interface IBoxRecycler {
	/**
	 * Called once for each replicated write, with the database's socket.
	 */
	void Recycle(Socket socket, byte[] outBox);
}
