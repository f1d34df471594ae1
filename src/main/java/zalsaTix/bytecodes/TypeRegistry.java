package zalsaTix.bytecodes;

public final class TypeRegistry {
	/**
	 * A new handler each call, since a handler keeps the length of its last write.
	 */
	public static TypeHandler getHandler(Class<?> type) {
		return new TypeHandler(type);
	}
}
