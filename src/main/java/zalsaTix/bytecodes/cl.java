package zalsaTix.bytecodes;

import zalsaTix.LocalServer.BoxSystem;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflection over one class: its non-static, non-transient fields, those of its superclasses
 * included, or the entries of a Map class.
 */
public final class cl {
	/**
	 * Template of a map table while it is registered: gives the column types of a Map class.
	 */
	public static class b {
		public static dg<String, Object> b;
	}

	/**
	 * Racing callers may each scan a class. Either copy holds the same fields, and the later put
	 * wins.
	 */
	private static final Map<Class<?>, cl> cache = new ConcurrentHashMap<Class<?>, cl>();

	private final boolean isMap;
	private final LinkedHashMap<String, Field> fields = new LinkedHashMap<String, Field>();

	private cl(Class<?> type) {
		isMap = Map.class.isAssignableFrom(type);
		// Stops at the first java.* superclass, so JDK base fields are never read. A Map class
		// keeps no fields.
		for (Class<?> c = type; !isMap && c != null && !c.getName().startsWith("java."); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
						&& !fields.containsKey(field.getName())) {
					// Lets private and protected fields be read and set.
					field.setAccessible(true);
					fields.put(field.getName(), field);
				}
			}
		}
	}

	public static cl a(Class<?> type) {
		cl reflection = cache.get(type);
		if (reflection == null) {
			reflection = new cl(type);
			cache.put(type, reflection);
		}
		return reflection;
	}

	/**
	 * Sets a field, or puts into a Map, converting the value to the field's type; unknown field
	 * names are ignored.
	 */
	@SuppressWarnings("unchecked")
	public void a(Object entity, String name, Object value) {
		Class<?> type = b(entity, name);
		if (type != null) {
			// A Long 5 for an int field becomes Integer 5. For a Map, the type comes from the
			// value already stored under that name.
			value = BoxSystem.performance.ChangeType(value, type);
		}
		if (isMap) {
			((Map<String, Object>) entity).put(name, value);
			return;
		}
		Field field = fields.get(name);
		// A name with no matching field is dropped silently.
		if (field != null) {
			try {
				field.set(entity, value);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * A field's type, boxed for primitives; for a Map class the class of the value in entity, or in
	 * the template b.b when entity is null; null when unknown.
	 */
	public Class<?> b(Object entity, String name) {
		if (isMap) {
			Map<?, ?> map = entity != null ? (Map<?, ?>) entity : b.b;
			Object value = map == null ? null : map.get(name);
			return value == null ? null : value.getClass();
		}
		Field field = fields.get(name);
		// wrap boxes primitives (int gives Integer). Other types pass through.
		return field == null ? null : MethodType.methodType(field.getType()).wrap().returnType();
	}

	/**
	 * The entity's field values by name.
	 */
	public Map<String, Object> values(Object entity) {
		LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
		try {
			// Values come in field order, subclass fields first.
			for (Field field : fields.values()) {
				values.put(field.getName(), field.get(entity));
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return values;
	}
}
