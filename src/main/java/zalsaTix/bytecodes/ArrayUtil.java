/*
 * Thin wrapper over System.arraycopy; overlapping ranges within one array still copy correctly.
 */
package zalsaTix.bytecodes;

public final class ArrayUtil {
	public static void copy(byte[] src, int srcPos, byte[] dst, int dstPos, int len) {
		System.arraycopy(src, srcPos, dst, dstPos, len);
	}
}
