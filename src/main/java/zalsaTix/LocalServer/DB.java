/*
 * Gives an embedded database a simple entry point. The constructor sets the shared base directory
 * and builds a fresh configuration. open creates the backing Database once under a lock through
 * FDS.getInstance(address) and hands out a new AutoBox over it on each call. close releases it, so
 * a later open builds a new one. ensureTable and ensureIndex record the schema in the
 * configuration and keep per-table settings that AutoBox reads for record length and automatic
 * IDs. For a table, ensureTable must run before ensureParameters, which uses the table's setting
 * without a null check.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.IO.BoxFileStreamConfig;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.bytecodes.cl;
import zalsaTix.bytecodes.dg;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DB implements Closeable {

    /**
     * Overrides close with an empty body, so closing this configuration does nothing.
     */
    private static class FConfig extends BoxFileStreamConfig {
        @Override
        public void close() {
        }
    }

    /**
     * Ignores the address and always returns the configuration and recycler given at construction;
     * open passes null as the recycler.
     */
    private static class FDS extends LocalDatabaseServer {
        final DatabaseConfig cfg;
        final IBoxRecycler recycler;

        public FDS(DatabaseConfig cfg, IBoxRecycler recycler) {
            this.cfg = cfg;
            this.recycler = recycler;
        }

        @Override
        protected DatabaseConfig BuildDataBaseConfig(long address) {
            return cfg;
        }

        @Override
        protected IBoxRecycler BuildBoxRecycler(long address, DatabaseConfig config) {
            return recycler;
        }
    }

    public class AutoBox extends zalsaTix.LocalServer.AutoBox {

        @Override
        protected int GetTableLength(String table) {
            int len = -1;
            TableSetting o = tableSettings.a(table);
            if (o != null) {
                len = o.Length;
            }
            return len;
        }

        @Override
        protected <V> void SetTableID(Box box, String table, V entity) {
            TableSetting state = tableSettings.a(table);
            // Auto IDs are made only when AutoIDMap is positive, which happens only after
            // ensureParameters is called with a positive key, since ensureTable stores -1; only
            // the first key name and type are used.
            if (state != null && state.AutoIDMap > 0) {
                Object id = newId(box, state.AutoIDMap, 1L, state.AutoIDTypes[0]);
                cl.a(entity.getClass()).a(entity, state.AutoIDNames[0], id);
            }
        }

        protected Object newId(AbstractBox box, int key, long addValue, Class<?> type) {
            // Converts the long from box.newId to the key's declared type, so if it yields 5 the
            // result is 5, 5L, 5.0 or "5"; the Integer case keeps only the low 32 bits, and any
            // other type gives null without assigning.
            if (type == Integer.class) {
                return (int) box.newId(key, addValue);
            } else if (type == Long.class) {
                return box.newId(key, addValue);
            } else if (type == Double.class) {
                return (double) box.newId(key, addValue);
            } else if (type == String.class) {
                return Long.toString(box.newId(key, addValue));
            }
            return null;
        }

        @SuppressWarnings("unchecked")
        public Iterable<LocalHashMap> select(String QL, Object args) {
            // An Object[] goes to the varargs overload so that each element becomes its own query
            // argument; any other value is passed as a single argument.
            if (args instanceof Object[]) {
                return super.select(QL, (Object[]) args);
            }
            return super.select(QL, args);
        }

        public Iterable<LocalHashMap> select(String QL) {
            return super.select(QL);
        }

        @SuppressWarnings("unchecked")
        public long selectCount(String QL, Object args) {
            // Routes arguments the same way as select.
            if (args instanceof Object[]) {
                return super.selectCount(QL, (Object[]) args);
            }
            return super.selectCount(QL, args);
        }

        public long selectCount(String QL) {
            return super.selectCount(QL);
        }

        public int newIntId(int key, int addValue) {
            return (int) super.newId(key, addValue);
        }
    }

    /**
     * Static, so it changes the base directory for every DB in the process; null or empty input
     * leaves it unchanged.
     */
    public static void root(String root) {
        if (root != null && root.length() > 0) {
            boolean contains = root.contains("\\");
            if (!root.endsWith("\\") && !root.endsWith("/")) {
                // Adds a separator only when one is missing, matching the path's style: "C:\data"
                // becomes "C:\data\", "/var/db" becomes "/var/db/".
                root = contains ? root + "\\" : root + "/";
            }
            BoxFileStreamConfig.BaseDirectory = root;
        }
    }

    private long address;
    private dg<String, TableSetting> tableSettings;
    private DatabaseConfig config;

    public DB(long address, String root) {
        this.address = address;
        root(root);
        this.config = new FConfig();
        this.tableSettings = new dg<String, TableSetting>(256);
    }

    public DB() {
        // Uses address 1 and a null root, so the base directory is left as it was.
        this(1L);
    }

    public DB(String root) {
        this(1L, root);
    }

    public DB(long address) {
        this(address, null);
    }

    /**
     * Volatile so that isClosed, which reads it without the lock, sees what open and close last
     * wrote.
     */
    private volatile Database ldb;

    public AutoBox open() {
        synchronized (this) {
            if (this.ldb == null) {
                // Built only on the first open after construction or close; later calls share this
                // instance.
                this.ldb = new FDS(this.config, null).getInstance(this.address);
            }
            AutoBox data = new AutoBox();
            data.Open(this.ldb, 0);
            return data;
        }
    }

    public void close() throws IOException {
        synchronized (this) {
            if (this.ldb != null) {
                this.ldb.close();
                // Cleared so that isClosed reports true and the next open makes a new instance.
                this.ldb = null;
            }
        }
    }

    public boolean isClosed() {
        if (this.ldb == null) {
            return true;
        }
        return false;
    }

    public DatabaseConfig getConfig() {
        return this.config;
    }

    public DatabaseConfig minConfig() {
        // Lowers the defaults from 1024 pages and 131072 bytes to 128 pages and 20480 bytes; it
        // changes the shared config in place and returns it.
        this.config.CachePageCount = 64 * 2;
        this.config.FileIncSize = 1024 * 20;
        return this.config;
    }

    public DB ensureTable(Class<?> c, String table, String... keys) {
        this.config.EnsureTable(c, table, keys);
        TableSetting ts = new TableSetting();
        ts.Length = -1;
        ts.AutoIDMap = -1;
        // Cloned so that later changes to the caller's key array don't alter the stored names.
        ts.AutoIDNames = keys.clone();
        ts.AutoIDTypes = new Class<?>[keys.length];
        this.tableSettings.a(table, ts);
        cl ecl = cl.a(c);
        for (int i = 0; i < keys.length; i++) {
            // Fills one type per key, index for index with AutoIDNames; newId relies on index 0.
            ts.AutoIDTypes[i] = ecl.b(null, keys[i]);
        }
        return this;
    }

    /**
     * Static because cl.b.b is reached through the class and is shared by all DB instances; this
     * lock stops concurrent map-based calls from overwriting each other's value.
     */
    private static final Object Sync = new Object();

    public DB ensureTable(String table, Map<String, Object> hmap) {
        return this.ensureTable(table, hmap, null);
    }

    public DB ensureTable(final String table, Map<String, Object> hmap, String... keys) {
        synchronized (Sync) {
            cl.b.b = new dg<String, Object>(ToHashMap(hmap));
            try {
                // With no usable keys, all map keys are used, in the map's iteration order.
                if (keys == null || keys.length < 1 || keys[0] == null) {
                    keys = hmap.keySet().toArray(new String[hmap.size()]);
                }
                return ensureTable(LocalHashMap.class, table, keys);
            } finally {
                // Reset in finally so the value is cleared even if registration throws.
                cl.b.b = null;
            }
        }
    }

    protected static class TableSetting {

        public int Length = -1;
        public String[] AutoIDNames;
        public Class<?>[] AutoIDTypes;
        public int AutoIDMap;
    }

    public DB ensureParameters(String table, int autoIdKey, int recordLen) {
        // Any key or length at or below zero is stored as -1, which disables auto IDs or the fixed
        // length.
        this.tableSettings.a(table).AutoIDMap = autoIdKey <= 0 ? -1 : autoIdKey;
        this.tableSettings.a(table).Length = recordLen <= 0 ? -1 : recordLen;
        return this;
    }

    public DB ensureIndex(Class<?> type, String mapName, boolean unique, String... paths) {
        this.config.EnsureIndex(type, mapName, unique, paths);
        return this;
    }

    public DB ensureIndex(String table, Map<String, Object> dict, boolean unique) {
        return this.ensureIndex(table, dict, unique, null);
    }

    public DB ensureIndex(final String table, Map<String, Object> dict, final boolean unique, String... ks) {
        synchronized (Sync) {
            cl.b.b = new dg<String, Object>(ToHashMap(dict));
            try {
                if (ks == null || ks.length < 1 || ks[0] == null) {
                    ks = dict.keySet().toArray(new String[dict.size()]);
                }
                return ensureIndex(LocalHashMap.class, table, unique, ks);
            } finally {
                cl.b.b = null;
            }
        }
    }

    /**
     * Returns the same object when it is already a HashMap, including a LinkedHashMap, and
     * otherwise copies it.
     */
    private static HashMap<String, Object> ToHashMap(Map<String, Object> dict) {
        if (dict instanceof HashMap) {
            return (HashMap<String, Object>) dict;
        } else {
            return new HashMap<String, Object>(dict);
        }
    }

    private static Map<String, Object> amap(Map<String, Object> rs, Object... key_values) {
        // Reads keys and values in pairs, with each key cast to String: ("id", 1, "name", "x")
        // gives id→1 and name→x.
        for (int i = 0; i < key_values.length; i += 2) {
            rs.put((String) key_values[i], key_values[i + 1]);
        }
        return rs;
    }

    public static HashMap<String, Object> map(Object... key_values) {
        // A single argument is treated as a Map and copied rather than read as a key.
        if (key_values.length == 1) {
            return new HashMap<String, Object>((Map<String, Object>) key_values[0]);
        }
        return (HashMap<String, Object>) amap(new HashMap<String, Object>(), key_values);
    }

    /**
     * Same pairing as map, but keeps insertion order.
     */
    public static LinkedHashMap<String, Object> omap(Object... key_values) {
        return (LinkedHashMap<String, Object>) amap(new LinkedHashMap<String, Object>(), key_values);
    }

    public static Object[] array() {
        return new Object[0];
    }

    public static Object[] array(Object singleObject) {
        // An Iterable is expanded into its elements instead of becoming one element.
        if (singleObject instanceof Iterable) {
            return array((Iterable<?>) singleObject);
        }
        return new Object[]{singleObject};
    }

    /**
     * Copies a into an array one slot longer and appends the value: ({1,2}, 3) gives {1,2,3}.
     */
    public static Object[] array(Object[] a, Object singleObject) {
        Object[] rs = new Object[a.length + 1];
        System.arraycopy(a, 0, rs, 0, a.length);
        rs[rs.length - 1] = singleObject;
        return rs;
    }

    public static Object[] array(Iterable<?> arrayObj) {
        ArrayList<Object> res = new ArrayList<Object>();
        for (Object obj : arrayObj) {
            res.add(obj);
        }
        return res.toArray();
    }

}
