/*
 * Base class for a database bound to a local address, with default overloads that use destination
 * address 0 to get a Box or a new AutoBox.
 */
package zalsaTix.LocalServer;

import java.io.Closeable;

public abstract class Database implements Closeable {

    private final long localAddress;

    public Database(long localAddress) {
        this.localAddress = localAddress;
    }

    public long localAddress() {
        return this.localAddress;
    }

    public abstract Box cube(long destAddress);

    public Box cube() {
        return cube(0);
    }

    public AutoBox get() {
        return get(0);
    }

    public AutoBox get(long destAddress) {
        return new AutoBox(this, destAddress);
    }

}
