/*
 * Represents commit outcomes as singleton codes. From maps a received byte to its constant. Assert
 * throws CommitExpection for any non-OK result, or passes the message to a.a when exp is false.
 * The names live in a static array indexed by ordinal and filled by the constructor.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.E.CommitExpection;
import zalsaTix.bytecodes.a;
import zalsaTix.bytecodes.b;

import java.io.Serializable;

public final class CommitResult implements Serializable {
	private static final long serialVersionUID = 5555067933862568545L;
	public byte Ord;
	/**
	 * The array covers ordinals 0 to 4, and slot 0 is unused. It must be declared above the
	 * constants so it exists when they are constructed.
	 */
	private static String[] results = new String[5];

	public CommitResult() {

	}

	protected CommitResult(String s, int i) {
		Ord = (byte) i;
		results[Ord] = s;
	}

	public static CommitResult From(byte ord) {
		switch (ord) {
		case CommitError_Conflict:
			return Conflict;
		case CommitError_Duplicate:
			return Duplicate;
		case CommitError_IndexConstraint:
			return IndexConstraint;
		case CommitError_OK:
			return OK;
		}
		// An unknown ordinal returns whatever b.a() yields, cast to CommitResult.
		return (CommitResult) b.a();

	}

	protected static final byte CommitError_OK = 1;
	protected static final byte CommitError_Conflict = 2;
	protected static final byte CommitError_Duplicate = 3;
	protected static final byte CommitError_IndexConstraint = 4;

	public static final CommitResult OK = new CommitResult("OK", CommitError_OK);
	public static final CommitResult Conflict = new CommitResult("Conflict", CommitError_Conflict);
	public static final CommitResult Duplicate = new CommitResult("Duplicate",
			CommitError_Duplicate);
	public static final CommitResult IndexConstraint = new CommitResult("IndexConstraint",
			CommitError_IndexConstraint);

	public void Assert() throws RuntimeException {
		Assert(true, "");
	}

	public void Assert(boolean exp, String msg) throws RuntimeException {
		// For example, Duplicate.Assert() throws CommitExpection with the message " Duplicate": an
		// empty msg, a space and the name.
		if (!this.equals(OK)) {
			msg = msg + " " + this.toString();
			if (exp) {
				throw new CommitExpection(msg);
			} else {
				a.a(CommitResult.class.getName() + " " + msg);
			}
		}
	}

	public static CommitResult ToEBool(boolean value) {
		// false maps to Conflict.
		return value ? OK : Conflict;
	}

	@Override
	public String toString() {
		return results[Ord];
	}

	@Override
	public boolean equals(Object obj) {

		if (this.Ord == ((CommitResult) obj).Ord) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.Ord;
	}

}
