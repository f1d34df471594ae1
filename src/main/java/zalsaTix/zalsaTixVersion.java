/*
 * Builds a version string from Version and cVer, currently "1  -600 -13".
 */
package zalsaTix;

public final class zalsaTixVersion {
	private static final int cVer = 13;
	public final static int Version = 1;

	public final static String CompiledVersion() {
		return Version + "  -600 -" + cVer;
	}

}
