/*
 * Both methods throw RuntimeException; the generic return type lets a call stand where a value is
 * expected.
 */
package zalsaTix.bytecodes;

public final class Errors {
	public static <T> T fail() {
		return fail("Invalid operation");
	}

	public static <T> T fail(String msg) {
		throw new RuntimeException(msg);
	}
}
