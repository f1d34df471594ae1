/*
 * Checks OPEntity's object and array converters and select, CommitResult's mapping from bytes and
 * its Assert, the version string, message formatting and ChangeType. The tests build their input
 * directly and open no database.
 */
package zalsaTix.LocalServer;

import org.junit.jupiter.api.Test;
import zalsaTix.LocalServer.E.CommitExpection;
import zalsaTix.zalsaTixVersion;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class CodecTest {

	/**
	 * The fields mix primitives, text, a date, a UUID, a decimal, an array holding null and raw
	 * bytes, so one round trip exercises each kind.
	 */
	public static class Item {
		public int Count;
		public long Total;
		public String Name;
		public Date When;
		public UUID Id;
		public BigDecimal Price;
		public Object[] Tags;
		public byte[] Raw;
	}

	/**
	 * Inner holds a bare Object, which the converter must refuse; the test expects that class name
	 * in the error.
	 */
	public static class Holder {
		public Object Inner = new Object();
	}

	private static Item item() {
		Item item = new Item();
		item.Count = 3;
		// 1L << 40 is 1099511627776, beyond the int range, so cutting the value to 32 bits would
		// show.
		item.Total = 1L << 40;
		// A non-ASCII character checks that text survives encoding.
		item.Name = "name ü";
		item.When = new Date(1234567890L);
		item.Id = UUID.randomUUID();
		item.Price = new BigDecimal("12.50");
		item.Tags = new Object[] { "a", 1, null };
		item.Raw = new byte[] { 1, 2, 3 };
		return item;
	}

	@Test
	void objectConvertRoundTripsARecordAndReadsItAsAMap() {
		Item item = item();
		byte[] bytes = (byte[]) OPEntity.ObjectConvert(item).Value;

		Item back = OPEntity.ObjectConvert(Item.class, bytes);
		assertEquals(item.Count, back.Count);
		assertEquals(item.Total, back.Total);
		assertEquals(item.Name, back.Name);
		assertEquals(item.When, back.When);
		assertEquals(item.Id, back.Id);
		assertEquals(item.Price, back.Price);
		assertArrayEquals(item.Tags, back.Tags);
		assertArrayEquals(item.Raw, back.Raw);

		// The same bytes read as a HashMap give the record's fields by name. Count comes back as
		// the Integer 3.
		HashMap<?, ?> map = OPEntity.ObjectConvert(HashMap.class, bytes);
		assertEquals(HashMap.class, map.getClass());
		assertEquals(3, map.get("Count"));
		assertEquals(item.Id, map.get("Id"));
	}

	@Test
	void objectConvertPassesBytesAndNamesWhatItCannotEncode() {
		byte[] raw = { 7, 8 };
		// byte[] is passed through as the very same array.
		assertSame(raw, OPEntity.ObjectConvert(raw).Value);
		RuntimeException e = assertThrows(RuntimeException.class, () -> OPEntity.ObjectConvert(new Holder()));
		assertTrue(e.getMessage().contains("java.lang.Object"), e.getMessage());
	}

	@Test
	void arrayConvertRoundTripsNullsAndNestedArrays() {
		Object[] values = { 1, 2L, 3.5, "s", null, true, 'c', (short) 4, (byte) 5, 1.5f, new Object[] { "x", null } };
		// The values must come back as their exact boxed types, because assertArrayEquals uses
		// equals and the Integer 1 is not equal to 1L.
		assertArrayEquals(values, OPEntity.ArrayConvert(OPEntity.ArrayConvert(values)));
	}

	@Test
	void selectDecodesTheValueAndGivesNullWithoutOne() {
		OPEntity entity = new OPEntity("T", ActionType.Insert, 1, OPEntity.ObjectConvert(item()).Value, -1);
		assertEquals("name ü", entity.select(Item.class).Name);
		assertEquals(3, entity.select().get("Count"));
		// Without a value, select gives null instead of failing.
		entity.Value = null;
		assertNull(entity.select(Item.class));
	}

	@Test
	void commitResultsMapOrdinalsAndAssert() {
		// Byte 3 maps to Duplicate. Byte 9 is expected to throw.
		assertSame(CommitResult.Duplicate, CommitResult.From((byte) 3));
		assertSame(CommitResult.OK, CommitResult.ToEBool(true));
		assertSame(CommitResult.Conflict, CommitResult.ToEBool(false));
		CommitResult.OK.Assert();
		CommitExpection e = assertThrows(CommitExpection.class, () -> CommitResult.IndexConstraint.Assert());
		assertTrue(e.getMessage().contains("IndexConstraint"));
		// Conflict passes false and a message here, and the test expects no exception.
		CommitResult.Conflict.Assert(false, "logged only");
		assertThrows(RuntimeException.class, () -> CommitResult.From((byte) 9));
	}

	@Test
	void versionAndMessageFormat() {
		assertEquals("1  -600 -13", zalsaTixVersion.CompiledVersion());
		assertEquals("3 of 5, null", BoxSystem.performance.MessageFormat("{0} of {1}, {2}", 3, 5, null));
	}

	@Test
	void changeTypeConvertsNumbersAndText() {
		BoxSystem.CPerformance p = BoxSystem.performance;
		assertNull(p.ChangeType(null, Integer.class));
		// A long narrowed to int comes back as the Integer 5; a primitive class such as int.class
		// is accepted as the target.
		assertEquals(5, p.ChangeType(5L, int.class));
		assertEquals(2.0, p.ChangeType(2, Double.class));
		assertEquals(new BigDecimal("1.5"), p.ChangeType(1.5f, BigDecimal.class));
		assertEquals("7", p.ChangeType(7, String.class));
		// Text that cannot become a number is returned unchanged, not reported as an error.
		assertEquals("x", p.ChangeType("x", Integer.class));
	}
}
