/*
 * Carries one box action: an action type plus Key, Value, TableName and Length, whose meanings
 * depend on the action, as LocalBox.Action reads them. The static factories fill these fields in
 * the patterns Action expects, using null for TableName on page actions and -1 for Length when
 * none is given. The conversion helpers turn objects into bytes and back through the TypeRegistry
 * handler for their class, and turn Object[] query parameters into bytes and back through
 * ArrayCodec.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.ArrayCodec;
import zalsaTix.bytecodes.ArrayUtil;
import zalsaTix.bytecodes.DataStream;
import zalsaTix.bytecodes.DataStreams;
import zalsaTix.bytecodes.TypeHandler;
import zalsaTix.bytecodes.TypeRegistry;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

public final class OPEntity implements Serializable {

    /**
     * Fixed so that serialized instances stay readable while the class layout is unchanged.
     */
    private static final long serialVersionUID = 6158140506709651770L;
    public ActionType ActionType_2;
    public Object Key;
    public Object Value;
    public String TableName;
    /**
     * -1 means no length was given; replication sets it to the stored data's byte count.
     */
    public int Length;

    protected static <V> OPEntity makeInsert(String table, V obj) {
        return makeInsert(table, obj, -1);
    }

    protected static <V> OPEntity makeInsert(String table, V obj, int Length) {
        return CreateAction(table, ActionType.Insert, null, obj, Length);
    }

    protected static <K, V> OPEntity makeUpdate(String table, K key, V obj) {
        return makeUpdate(table, key, obj, -1);
    }

    protected static <K, V> OPEntity makeUpdate(String table, K key, V obj,
                                                int Length) {
        return CreateAction(table, ActionType.Update, key, obj, Length);
    }

    /**
     * There is no overload with a length, so Length is always -1; Action ignores Length for this
     * action anyway.
     */
    protected static <K, V> OPEntity makeUpdateNoIndex(String table, K key, V obj) {
        return CreateAction(table, ActionType.UpdateNoIndex, key, obj);
    }

    protected static <K> OPEntity makeDelete(String table, K key) {
        return CreateAction(table, ActionType.Delete, key, null);
    }

    protected static <K, V> OPEntity makeSelectByKey(String table, K key,
                                                     Class<V> c) {
        // The result Class travels in Value, which Action casts back to Class.
        return CreateAction(table, ActionType.SelectByKey, key, c);
    }



    protected static <V> OPEntity makePageInsert(V obj) {
        return makePageInsert(obj, -1);
    }

    protected static <V> OPEntity makePageInsert(V obj, int Length) {
        return CreateAction(null, ActionType.PageInsert, null, obj, Length);
    }

    protected static <V> OPEntity makePageUpdate(UUID key, V obj) {
        return CreateAction(null, ActionType.PageUpdate, key, obj);
    }

    protected static <V> OPEntity makePageUpdatePart(UUID key, FileChannel.AddressBlock[] op) {
        return CreateAction(null, ActionType.PageUpdatePart, key, op);
    }

    protected static <V> OPEntity makePageSelect(UUID key,
                                                 Class<V> c) {
        return CreateAction(null, ActionType.PageSelect, key, c);
    }

    protected static OPEntity makePageDelete(UUID key) {
        return CreateAction(null, ActionType.PageDelete, key, null);
    }

    /**
     * Every factory ends here, so this is the single place where the field layout is set.
     */
    protected static <K, V> OPEntity CreateAction(String table,
                                                  ActionType type, K key, V obj, int Length) {
        return new OPEntity(table, type, key, obj, Length);
    }

    protected static <K, V> OPEntity CreateAction(String table,
                                                  ActionType type, K key, V obj) {
        return CreateAction(table, type, key, obj, -1);
    }

    /**
     * Leaves Length at 0, unlike the factories; ObjectConvert(T) sets Length itself after using
     * this constructor.
     */
    public OPEntity() {
    }

    public OPEntity(String table, ActionType type, Object key, Object obj,
                    int Length) {
        this.TableName = table;
        this.ActionType_2 = type;
        this.Key = key;
        this.Value = obj;
        this.Length = Length;
    }

    public HashMap<String, Object> select() {
        return this.select(HashMap.class);
    }

    @SuppressWarnings("unchecked")
    public <T> T select(Class<T> returnType) {
        if (this.Value == null) {
            return null;
        }
        if (returnType == Object.class) {
            return (T) this.Key;
        }
        return ObjectConvert(returnType, (byte[]) this.Value);
    }

    /**
     * Decodes with the handler registered for the requested class, reading from a stream over the
     * given bytes.
     */
    public static <T> T ObjectConvert(Class<T> returnType, byte[] o) {
        DataStream readStream = new DataStream(o);
        TypeHandler th = TypeRegistry.getHandler(returnType);
        return (T) th.DBObjectReader(readStream);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> OPEntity ObjectConvert(T obj) {
        OPEntity o = new OPEntity();
        if (obj instanceof byte[]) {
            o.Value = obj;
            o.Length = -1;
            return o;
        }
        DataStream writeStream = DataStreams.newWriter();
        TypeHandler th = TypeRegistry.getHandler(obj.getClass());
        th.DBObjectWriter(writeStream, obj);
        byte[] ro = new byte[writeStream.size()];
        ArrayUtil.copy(writeStream.buffer(), 0, ro, 0, ro.length);
        o.Value = ro;
        o.Length = th.getLength();
        return o;
    }

    /**
     * Inverse of ArrayConvert(byte[]): both go through ArrayCodec, so the bytes written here
     * decode back to an Object[] there.
     */
    public static byte[] ArrayConvert(Object[] queryParams) {
        DataStream ds = DataStreams.newWriter();
        ArrayCodec.write(ds, queryParams);
        byte[] ro = new byte[ds.size()];
        ArrayUtil.copy(ds.buffer(), 0, ro, 0, ro.length);
        return ro;
    }

    public static Object[] ArrayConvert(byte[] v) {
        DataStream ds = new DataStream(v);
        return (Object[]) ArrayCodec.read(ds);
    }
}
