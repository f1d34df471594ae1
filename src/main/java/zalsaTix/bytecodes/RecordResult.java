package zalsaTix.bytecodes;

/**
 * What a write stored: its key and bytes (for a delete, the bytes it removed).
 */
public final class RecordResult {
	private final Object key;
	private final byte[] data;

	RecordResult(Object key, byte[] data) {
		this.key = key;
		this.data = data;
	}

	/**
	 * Null when object is null, that is when the page was absent.
	 */
	public static RecordResult of(RecordRef ref, Object object) {
		// ref must not be null when object is. The key is the page's UUID.
		return object == null ? null : new RecordResult(ref.getValue(), ref.data);
	}

	public Object getKey() {
		return key;
	}

	public byte[] getData() {
		return data;
	}
}
