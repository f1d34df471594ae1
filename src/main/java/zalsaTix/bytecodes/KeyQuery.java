/*
 * Turns each package, which must be one Java-serialized OPEntity, back into an entity, keeping
 * package order. A package of any other type fails with ClassCastException.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.OPEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Replicated writes, read back from their serialized packages.
 */
public final class KeyQuery {
	final List<OPEntity> entities = new ArrayList<OPEntity>();

	public static KeyQuery of(byte[][] packages) {
		KeyQuery query = new KeyQuery();
		for (byte[] bytes : packages) {
			query.entities.add((OPEntity) ArrayCodec.deserialize(bytes));
		}
		return query;
	}
}
