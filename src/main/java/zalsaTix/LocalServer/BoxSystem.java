/*
 * Holds process-wide helpers. A shared CPerformance instance handles timestamped tracing,
 * exception printing, {n} message formatting and value conversion. DBDebug removes a database's
 * files and its replication buffer files under BoxFileStreamConfig.BaseDirectory.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.LocalServer.Replication.QBuffer;
import zalsaTix.bytecodes.ac;
import zalsaTix.bytecodes.ap;

import java.io.File;
import java.lang.invoke.MethodType;
import java.math.BigDecimal;
import java.util.Date;

public final class BoxSystem {
	public static class CPerformance {

		public CPerformance() {
			PrintEnable = false;
		}

		public void Print(String msg) {
			if (PrintEnable) {
				System.out.println(msg + " - " + new Date().toString());
			}
		}

		public boolean PrintEnable;

		/**
		 * The lock keeps stack traces printed from different threads from interleaving.
		 */
		private Object unhandledlocked = new Object();

		public void CallUnhandledException(Object sender, Throwable ex) {
			synchronized (unhandledlocked) {
				ex.printStackTrace();
			}
		}

		public String MessageFormat(String frm, Object... args) {
			if (frm == null) {
				return "";
			}
			if (args == null || args.length < 1) {
				return frm;
			}
			// For example, "{0} of {1}" with (3, "x") gives "3 of x". Placeholders without a
			// matching argument stay as they are, and a null argument prints as "null".
			for (int i = 0; i < args.length; i++) {
				frm = frm.replace("{" + i + "}", "" + args[i]);
			}
			return frm;
		}

		/**
		 * Converts a value to a type: null stays null, a value of the type (boxed for primitives)
		 * is returned, a Number becomes the requested number type, anything becomes a String for
		 * String; otherwise the value comes back unchanged.
		 */
		public Object ChangeType(Object value, Class<?> type) {
			// wrap maps primitives to their boxed classes, so an Integer 5 asked for as int.class
			// comes back unchanged, while a Double 2.9 asked for as int becomes 2, because
			// intValue truncates.
			Class<?> boxed = MethodType.methodType(type).wrap().returnType();
			if (value == null || boxed.isInstance(value)) {
				return value;
			}
			if (value instanceof Number) {
				Number number = (Number) value;
				if (boxed == Integer.class) {
					return number.intValue();
				} else if (boxed == Long.class) {
					return number.longValue();
				} else if (boxed == Short.class) {
					return number.shortValue();
				} else if (boxed == Byte.class) {
					return number.byteValue();
				} else if (boxed == Double.class) {
					return number.doubleValue();
				} else if (boxed == Float.class) {
					return number.floatValue();
				} else if (boxed == BigDecimal.class) {
					// Going through toString keeps the decimal text, so Double 0.1 becomes 0.1
					// rather than its binary expansion.
					return new BigDecimal(number.toString());
				}
			}
			if (type == String.class) {
				return value.toString();
			}
			return value;
		}
	}

	public static CPerformance performance = new CPerformance();

	public static final class DBDebug {

		public static void DeleteDBFiles(long addr) {
			DeleteDBFiles(DatabaseConfig.GetNameByAddrDefault(addr));
		}

		/**
		 * The result of each File.delete is ignored, so this returns true even when a file is
		 * absent.
		 */
		public static boolean DeleteDBFiles(String DBName) {
			Delete(ap.a(DBName));
			Delete(ac.a(DBName));
			Delete(DBName);
			String BufferName = QBuffer.GetBufferName(DBName);
			Delete(ac.a(BufferName));
			Delete(BufferName);
			return true;
		}

		private static boolean Delete(String s) {
			// The name is appended to BaseDirectory as is, with no separator added.
			s = BoxFileStreamConfig.BaseDirectory + s;
			return new File(s).delete();
		}
	}

}
