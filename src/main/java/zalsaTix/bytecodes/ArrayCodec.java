/*
 * Encodes one value as a tag byte followed by its content, recursing into Object[] arrays and
 * maps, and decodes that layout back. Numbers use DataOutputStream's big-endian forms, while
 * strings, decimals and byte arrays carry a 4-byte length first. The public pair works on a
 * DataStream, appending writes and reading from its starting array. serialize and deserialize
 * supply the Java serialization used for the fallback tag. Every IOException leaves as
 * UncheckedIOException.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.LocalHashMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Writes one value as a tag byte followed by its content, and reads it back.
 */
public final class ArrayCodec {
	/**
	 * These numbers go into stored bytes, so changing one makes existing data decode as a
	 * different type.
	 */
	private static final byte NULL = 0, BOOLEAN = 1, BYTE = 2, SHORT = 3, INT = 4, LONG = 5, FLOAT = 6,
			DOUBLE = 7, CHAR = 8, STRING = 9, DATE = 10, UUID_ = 11, DECIMAL = 12, BYTES = 13, ARRAY = 14,
			MAP = 15, SERIALIZED = 16;

	public static void write(DataStream stream, Object value) {
		try {
			// A new DataOutputStream per call is enough because it keeps no buffer of its own;
			// bytes go straight onto the DataStream.
			write(new DataOutputStream(stream), value);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static Object read(DataStream stream) {
		try {
			// Reads from the DataStream's own input, which covers only the array it was made with,
			// so values written to it later are not seen.
			return read(stream.input());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Checks run in order: the exact boxed and library types first, then Object[], Map, and
	 * Serializable last. A serializable Map is therefore still written as MAP.
	 */
	private static void write(DataOutputStream out, Object value) throws IOException {
		if (value == null) {
			out.writeByte(NULL);
		} else if (value instanceof Boolean) {
			out.writeByte(BOOLEAN);
			out.writeBoolean((Boolean) value);
		} else if (value instanceof Byte) {
			out.writeByte(BYTE);
			out.writeByte((Byte) value);
		} else if (value instanceof Short) {
			out.writeByte(SHORT);
			out.writeShort((Short) value);
		} else if (value instanceof Integer) {
			out.writeByte(INT);
			// Example: Integer 5 becomes tag 4 then 00 00 00 05, five bytes in all.
			out.writeInt((Integer) value);
		} else if (value instanceof Long) {
			out.writeByte(LONG);
			out.writeLong((Long) value);
		} else if (value instanceof Float) {
			out.writeByte(FLOAT);
			out.writeFloat((Float) value);
		} else if (value instanceof Double) {
			out.writeByte(DOUBLE);
			out.writeDouble((Double) value);
		} else if (value instanceof Character) {
			out.writeByte(CHAR);
			out.writeChar((Character) value);
		} else if (value instanceof String) {
			out.writeByte(STRING);
			writeString(out, (String) value);
		} else if (value instanceof Date) {
			out.writeByte(DATE);
			out.writeLong(((Date) value).getTime());
		} else if (value instanceof UUID) {
			out.writeByte(UUID_);
			out.writeLong(((UUID) value).getMostSignificantBits());
			out.writeLong(((UUID) value).getLeastSignificantBits());
		} else if (value instanceof BigDecimal) {
			out.writeByte(DECIMAL);
			writeString(out, value.toString());
		} else if (value instanceof byte[]) {
			out.writeByte(BYTES);
			writeBytes(out, (byte[]) value);
		} else if (value.getClass() == Object[].class) {
			Object[] array = (Object[]) value;
			out.writeByte(ARRAY);
			out.writeInt(array.length);
			for (Object element : array) {
				write(out, element);
			}
		} else if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			out.writeByte(MAP);
			out.writeInt(map.size());
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				// Keys go out through String.valueOf, so an Integer key 7 reads back as "7" and a
				// null key as "null". Keys with the same text collide on read, and the later one
				// wins.
				writeString(out, String.valueOf(entry.getKey()));
				write(out, entry.getValue());
			}
		} else if (value instanceof Serializable) {
			out.writeByte(SERIALIZED);
			writeBytes(out, serialize(value));
		} else {
			// Reached only for values that are not Serializable; Errors.fail throws a
			// RuntimeException.
			Errors.fail("Cannot encode " + value.getClass().getName());
		}
	}

	private static Object read(DataInputStream in) throws IOException {
		byte tag = in.readByte();
		switch (tag) {
		case NULL:
			return null;
		case BOOLEAN:
			return in.readBoolean();
		case BYTE:
			return in.readByte();
		case SHORT:
			return in.readShort();
		case INT:
			return in.readInt();
		case LONG:
			return in.readLong();
		case FLOAT:
			return in.readFloat();
		case DOUBLE:
			return in.readDouble();
		case CHAR:
			return in.readChar();
		case STRING:
			return readString(in);
		case DATE:
			return new Date(in.readLong());
		case UUID_:
			return new UUID(in.readLong(), in.readLong());
		case DECIMAL:
			return new BigDecimal(readString(in));
		case BYTES:
			return readBytes(in);
		case ARRAY:
			// The element count comes from the stream; a negative count throws
			// NegativeArraySizeException.
			Object[] array = new Object[in.readInt()];
			for (int i = 0; i < array.length; i++) {
				array[i] = read(in);
			}
			return array;
		case MAP:
			// Any written Map comes back as a LocalHashMap with String keys, whatever its original
			// class.
			LocalHashMap map = new LocalHashMap();
			for (int i = in.readInt(); i > 0; i--) {
				String name = readString(in);
				map.put(name, read(in));
			}
			return map;
		case SERIALIZED:
			return deserialize(readBytes(in));
		default:
			// fail always throws; the return only satisfies the compiler.
			return Errors.fail("Unknown value tag " + tag);
		}
	}

	private static void writeString(DataOutputStream out, String value) throws IOException {
		// The length is the UTF-8 byte count, not the char count: "é" writes length 2.
		writeBytes(out, value.getBytes(StandardCharsets.UTF_8));
	}

	private static String readString(DataInputStream in) throws IOException {
		return new String(readBytes(in), StandardCharsets.UTF_8);
	}

	private static void writeBytes(DataOutputStream out, byte[] value) throws IOException {
		out.writeInt(value.length);
		out.write(value);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] value = new byte[in.readInt()];
		in.readFully(value);
		return value;
	}

	/**
	 * Java serialization, for values outside the tagged types, the database image and replicated
	 * operations.
	 */
	static byte[] serialize(Object value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the ObjectOutputStream flushes its buffered block data, which is why toByteArray
		// runs after the try block.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	static Object deserialize(byte[] data) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return in.readObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ClassNotFoundException e) {
			// A class that cannot be found when reading becomes an unchecked RuntimeException
			// wrapping the cause.
			throw new RuntimeException(e);
		}
	}
}
