/*
 * Defines a fixed set of operation codes, each a singleton that registers itself by byte ordinal
 * in the Values and Names tables as the class initialises. toString, equals and hashCode all go
 * through that ordinal. An instance rebuilt through the public no-argument constructor with the
 * same Ord therefore compares equal to the constant. The tables are sized one past the largest
 * ordinal, 17, so ordinals index them directly, and slot 0 is never filled.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.b;

import java.io.Serializable;

public final class ActionType implements Serializable {
	private static final long serialVersionUID = 3613317981881977406L;
	
	public final static byte Ord_SelectByKey = 1;
	public final static byte Ord_Select = 2;
	public final static byte Ord_SelectCount = 3;
	public final static byte Ord_NewId = 4;
	public final static byte Ord_Commit = 5;
	public final static byte Ord_Delete = 6;
	public final static byte Ord_Update = 7;
	public final static byte Ord_UpdateNoIndex = 8;
	public final static byte Ord_Insert = 9;
	public final static byte Ord_Execute = 10;
	public final static byte Ord_Page_Delete = 11;
	public final static byte Ord_Page_Update = 12;
	public final static byte Ord_Page_Select = 13;
	public final static byte Ord_Page_Insert = 14;
	public final static byte Ord_Page_Update_Part = 15;
	public final static byte Ord_Cube = 16;
	public final static byte Ord_Dispose = 17;

	/**
	 * These arrays must stay declared above the constants. Static initialisers run in textual
	 * order, and the constructor writes into both arrays.
	 */
	public final static ActionType[] Values = new ActionType[Ord_Dispose + 1];
	public final static String[] Names = new String[Ord_Dispose + 1];

	/**
	 * Ord is public and not final, so an instance made by the no-argument constructor can have it
	 * set afterwards; until then it is 0.
	 */
	public byte Ord;

	public ActionType() {

	}

	private ActionType(byte ord, String name) {
		this.Ord = ord;
		// When a slot is already taken, b.a() is called before the slot is overwritten.
		if (Values[ord] != null) {
			b.a();
		}
		Values[ord] = this;
		Names[ord] = name;
	}

	@Override
	public String toString() {
		// An instance still at Ord 0 returns Names[0], which no constant fills.
		return Names[Ord];
	}

	@Override
	public boolean equals(Object obj) {
		// Equality rests on the ordinal alone, so two instances with the same Ord are equal
		// whatever their names.
		if (this.Ord == ((ActionType) obj).Ord) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.Ord;
	}

	public static final ActionType Insert = new ActionType(Ord_Insert, "insert");
	public static final ActionType Delete = new ActionType(Ord_Delete, "delete");
	public static final ActionType Update = new ActionType(Ord_Update, "update");
	public static final ActionType UpdateNoIndex = new ActionType(Ord_UpdateNoIndex,
			"updateNoIndex");

	public static final ActionType PageInsert = new ActionType(Ord_Page_Insert, "PageInsert");
	public static final ActionType PageDelete = new ActionType(Ord_Page_Delete, "PageDelete");
	public static final ActionType PageUpdate = new ActionType(Ord_Page_Update, "PageUpdate");
	public static final ActionType PageUpdatePart = new ActionType(Ord_Page_Update_Part,
			"PageUpdatePart");

	public static final ActionType PageSelect = new ActionType(Ord_Page_Select, "PageSelect");
	public static final ActionType SelectByKey = new ActionType(Ord_SelectByKey, "selectByKey");
	public static final ActionType SelectCount = new ActionType(Ord_SelectCount, "selectCount");
	public static final ActionType Select = new ActionType(Ord_Select, "select");

	public static final ActionType NewId = new ActionType(Ord_NewId, "newId");
	public static final ActionType Commit = new ActionType(Ord_Commit, "commit");

	public static final ActionType Execute = new ActionType(Ord_Execute, "execute");
	public static final ActionType Cube = new ActionType(Ord_Cube, "cube");
	public static final ActionType Dispose = new ActionType(Ord_Dispose, "dispose");

}
