/*
 * Wraps one RandomAccessFile, opened in "r" or "rw" mode according to FileAccess, and rethrows
 * each IOException as UncheckedIOException so callers handle no checked exceptions. Reads and
 * writes act at the current file position, which Position moves. After Dispose closes the file,
 * the other calls fail.
 */
package zalsaTix.LocalServer.IO;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/**
 * A file stream over RandomAccessFile; I/O errors go out unchecked.
 */
public class Stream {
	private final RandomAccessFile file;

	public Stream(String path, FileAccess access) {
		try {
			// In "rw" mode a missing file is created; in "r" mode it throws FileNotFoundException,
			// which is rethrown unchecked.
			this.file = new RandomAccessFile(path, access == FileAccess.Read ? "r" : "rw");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public long Length() {
		try {
			return file.length();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void Position(long position) {
		try {
			file.seek(position);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Reads exactly len bytes, or fails at the end of the file.
	 */
	public int Read(byte[] buffer, int offset, int len) {
		try {
			file.readFully(buffer, offset, len);
			// readFully either fills all len bytes or throws EOFException, so len is the only
			// count this can return.
			return len;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void Write(byte[] buffer, int offset, int len) {
		try {
			file.write(buffer, offset, len);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Syncs what was written to the disk.
	 */
	public void Flush() {
		try {
			file.getFD().sync();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void SetLength(long length) {
		try {
			// Shrinking cuts off the tail, and the position moves back to the new end if it was
			// past it; bytes added by growing have unspecified content.
			file.setLength(length);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void Dispose() {
		try {
			file.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
