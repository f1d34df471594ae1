package zalsaTix.bytecodes;

import zalsaTix.LocalServer.LocalHashMap;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Encodes and decodes objects of one class. A Map or a plain object is written as a record (a map
 * of its fields), so a record written from one class reads back as any other or as a map; a value
 * type is written as one ArrayCodec value; byte[] is written and read raw.
 */
public class TypeHandler {
	public final String name;
	public final Class<?> type;
	/**
	 * Kept per instance, which is why TypeRegistry makes a new handler per call.
	 */
	private int length;

	TypeHandler(Class<?> type) {
		this.type = type;
		this.name = type.getName();
	}

	/**
	 * Maps and classes outside the JDK's own packages, arrays and enums are records.
	 */
	static boolean isRecord(Class<?> cls) {
		// The check goes by class name. java.util.Date and UUID are values, while a user class or
		// a Map class is a record.
		return Map.class.isAssignableFrom(cls) || !(cls.isPrimitive() || cls.isArray() || cls.isEnum()
				|| cls.getName().startsWith("java."));
	}

	public void DBObjectWriter(DataStream stream, Object value) {
		// The recorded length covers only this write, even when the stream already holds earlier
		// bytes.
		int start = stream.size();
		if (value instanceof byte[]) {
			byte[] bytes = (byte[]) value;
			// No length prefix is written. The reader takes everything left in the stream.
			stream.write(bytes, 0, bytes.length);
		} else if (value != null && isRecord(value.getClass())) {
			// A plain object is written as its field map, so the bytes carry field names, not the
			// class.
			ArrayCodec.write(stream, value instanceof Map ? value : cl.a(value.getClass()).values(value));
		} else {
			ArrayCodec.write(stream, value);
		}
		length = stream.size() - start;
	}

	@SuppressWarnings("unchecked")
	public Object DBObjectReader(DataStream stream) {
		// The decision rests on the target type, not on the bytes.
		if (type == byte[].class) {
			try {
				DataInputStream in = stream.input();
				byte[] bytes = new byte[in.available()];
				in.readFully(bytes);
				return bytes;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		Object value = ArrayCodec.read(stream);
		// Non-map values, and targets that are Object, LocalHashMap or a value type, get the
		// decoded value as it is.
		if (!(value instanceof Map) || type == Object.class || type == LocalHashMap.class
				|| !isRecord(type)) {
			return value;
		}
		Map<String, Object> fields = (Map<String, Object>) value;
		// An interface such as Map cannot be instantiated, so a HashMap copy is returned instead.
		if (type.isInterface()) {
			return new HashMap<String, Object>(fields);
		}
		// Needs a no-argument constructor of any access.
		Object entity = newInstance();
		if (entity instanceof Map) {
			((Map<String, Object>) entity).putAll(fields);
			return entity;
		}
		cl reflection = cl.a(type);
		// cl.a skips unknown names, so bytes written from another class fill only the names the
		// two classes share.
		for (Map.Entry<String, Object> field : fields.entrySet()) {
			reflection.a(entity, field.getKey(), field.getValue());
		}
		return entity;
	}

	private Object newInstance() {
		try {
			Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Cannot create " + name, e);
		}
	}

	/**
	 * Bytes that the last write produced.
	 */
	public int getLength() {
		return length;
	}
}
