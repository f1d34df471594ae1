package zalsaTix.bytecodes;

import zalsaTix.LocalServer.BoxSystem;

/**
 * Diagnostic output: hands the message to BoxSystem.performance.Print.
 */
public final class a {
	public static void a(String msg) {
		// The message is passed on unchanged.
		BoxSystem.performance.Print(msg);
	}
}
