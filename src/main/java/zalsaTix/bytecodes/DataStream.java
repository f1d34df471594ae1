package zalsaTix.bytecodes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

/**
 * A byte buffer that reads from the array it was made with and appends what is written.
 */
public class DataStream extends ByteArrayOutputStream {
	private final DataInputStream input;

	public DataStream(byte[] data) {
		super(0);
		// Takes the array without copying. The reader sees only these bytes, and writes append
		// after them.
		this.buf = data;
		this.count = data.length;
		this.input = new DataInputStream(new ByteArrayInputStream(data));
	}

	/**
	 * The internal array; only the first size() bytes hold data.
	 */
	public byte[] buffer() {
		return buf;
	}

	DataInputStream input() {
		return input;
	}
}
