/*
 * Exposes UUID-keyed page operations by building the matching OPEntity for each call and running
 * it through the given AbstractBox's Action, which returns the result. AddressBlock pairs a byte
 * array with an offset and sorts by that offset.
 */
package zalsaTix.LocalServer;

import java.io.Serializable;
import java.util.UUID;

public class FileChannel {

    public static class AddressBlock implements Serializable, Comparable<AddressBlock> {

        private static final long serialVersionUID = 1577298234350322492L;
        public int offset;
        public byte[] value;

        @Override
        public int compareTo(AddressBlock other) {
            // Orders blocks by ascending offset only; the byte content plays no part.
            return Integer.valueOf(this.offset).compareTo(other.offset);
        }

        public AddressBlock() {
        }

        public AddressBlock(int offset, byte[] value) {
            this.offset = offset;
            this.value = value;
        }
    }

    public final AbstractBox Box;

    public FileChannel(AbstractBox box) {
        this.Box = box;
    }

    public <V> V select(UUID key, Class<V> vClass) throws RuntimeException {
        return this.Box.<V>Action(OPEntity.makePageSelect(key, vClass));
    }

    public <V> UUID insert(V entry, int space) throws RuntimeException {
        return this.Box.<UUID>Action(OPEntity.makePageInsert(entry, space));
    }

    public <V> UUID insert(V entry) throws RuntimeException {
        return this.Box.<UUID>Action(OPEntity.makePageInsert(entry));
    }

    public <V> UUID update(UUID key, V entry) throws RuntimeException {
        return this.Box.<UUID>Action(OPEntity.makePageUpdate(key, entry));
    }

    public <V> UUID updatePart(UUID key, AddressBlock... blocks) throws RuntimeException {
        // A null or empty block list returns the key unchanged without calling the box.
        if (blocks == null || blocks.length < 1) {
            return key;
        }
        return this.Box.<UUID>Action(OPEntity.makePageUpdatePart(key, blocks));
    }

    public UUID delete(UUID key) throws RuntimeException {
        return this.Box.<UUID>Action(OPEntity.makePageDelete(key));
    }
}
