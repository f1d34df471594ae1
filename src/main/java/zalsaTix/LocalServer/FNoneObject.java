package zalsaTix.LocalServer;

import java.io.Serializable;

/**
 * A serializable singleton marker whose compareTo ranks it equal only to itself and below every
 * other value.
 */
public final class FNoneObject implements Serializable, Comparable<Object> {

    private static final long serialVersionUID = -5622581560129480857L;

    private FNoneObject() {
    }

    public static final FNoneObject Value = new FNoneObject();

    @Override
    public String toString() {
        return "FNone";
    }

    @Override
    public int compareTo(Object arg0) {
        if (this == arg0) {
            return 0;
        }
        return -1;
    }
}
