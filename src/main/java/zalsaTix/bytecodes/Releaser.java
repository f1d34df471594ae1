package zalsaTix.bytecodes;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;

public final class Releaser {
	/**
	 * Closes the object when it is not null and returns null, for "x = release(x)".
	 */
	public static <T extends Closeable> T release(T closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// Unchecked, so callers need not declare IOException. If close fails, "x =
				// release(x)" leaves x unchanged.
				throw new UncheckedIOException(e);
			}
		}
		return null;
	}
}
