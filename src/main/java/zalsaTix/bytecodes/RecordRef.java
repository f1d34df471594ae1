package zalsaTix.bytecodes;

import java.util.UUID;

/**
 * A page reference: its UUID, null when the page is absent, and the bytes the operation stored or
 * removed.
 */
public final class RecordRef {
	private final UUID value;
	/**
	 * Null when made by of(UUID). RecordResult.of reads it.
	 */
	final byte[] data;

	RecordRef(UUID value, byte[] data) {
		this.value = value;
		this.data = data;
	}

	public static RecordRef of(UUID value) {
		return new RecordRef(value, null);
	}

	public UUID getValue() {
		return value;
	}
}
