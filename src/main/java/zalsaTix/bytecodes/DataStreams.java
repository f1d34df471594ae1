/*
 * Creates an empty DataStream for writing; its input side has nothing to read.
 */
package zalsaTix.bytecodes;

public final class DataStreams {
	public static DataStream newWriter() {
		return new DataStream(new byte[0]);
	}
}
