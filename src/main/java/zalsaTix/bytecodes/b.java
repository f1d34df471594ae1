package zalsaTix.bytecodes;

/**
 * Fails unconditionally; the return type lets callers use it as an expression.
 */
public final class b {
	public static Object a() {
		return Errors.fail();
	}
}
