package zalsaTix.LocalServer.Replication;

import java.io.Serializable;
import java.util.UUID;

/**
 * Names the two ends of a replication: the database's creator id and the addresses.
 */
public class Socket implements Serializable {
	private static final long serialVersionUID = 1L;

	public UUID ID;
	public long LocalAddress;
	public long DestAddress;

	/**
	 * A database builds its own socket with its address as the local address and 0 as the
	 * destination.
	 */
	public static Socket Create(UUID id, long localAddress, long destAddress) {
		Socket socket = new Socket();
		socket.ID = id;
		socket.LocalAddress = localAddress;
		socket.DestAddress = destAddress;
		return socket;
	}
}
