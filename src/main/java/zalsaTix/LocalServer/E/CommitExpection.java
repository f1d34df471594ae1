/*
 * Unchecked exception that carries only a message.
 */
package zalsaTix.LocalServer.E;

public class CommitExpection extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CommitExpection(String msg) {
		super(msg);
	}
}
