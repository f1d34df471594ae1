/*
 * Serves databases from this process and runs box actions against them. A synchronized map caches
 * one LocalDatabase per address: getInstance builds each entry on first use from the subclass
 * hooks (config, box recycler, name), and each entry's close() removes it from the map again.
 * LocalDatabase.cube opens a BoxSession over a new Socket and wraps it in a LocalBox.
 * LocalBox.Action dispatches an OPEntity by its action ordinal: reads, commit, Execute and page
 * select are handled there, and every other action falls to ActionWithKey. ActionWithKey then
 * sends the stored result to replication when the session is replicated.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.bytecodes.ArrayUtil;
import zalsaTix.bytecodes.BoxSession;
import zalsaTix.bytecodes.Cursor;
import zalsaTix.bytecodes.CursorReader;
import zalsaTix.bytecodes.DatabaseImpl;
import zalsaTix.bytecodes.DatabaseInitializer;
import zalsaTix.bytecodes.Errors;
import zalsaTix.bytecodes.IndexNames;
import zalsaTix.bytecodes.KeyQuery;
import zalsaTix.bytecodes.QueryBuilder;
import zalsaTix.bytecodes.QueryParser;
import zalsaTix.bytecodes.RecordRef;
import zalsaTix.bytecodes.RecordResult;
import zalsaTix.bytecodes.ReadOnlyList;
import zalsaTix.bytecodes.Releaser;
import zalsaTix.bytecodes.Results;
import zalsaTix.bytecodes.SchemaEntry;
import zalsaTix.bytecodes.SchemaSet;
import zalsaTix.bytecodes.SyncMap;
import zalsaTix.bytecodes.TableSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public abstract class LocalDatabaseServer extends DatabaseServer
{

    @Override
    public void close() throws IOException {
        // Once the map has been set to null a second close() does nothing; each db.close() below
        // calls RemoveFromDataBases on this same map, which re-enters the monitor already held
        // here because Java monitors are reentrant.
        if (databases != null) {
            synchronized (databases) {
                for (LocalDatabase db : new ReadOnlyList<LocalDatabase>(
                        databases.values())) {
                    db.close();
                }
                databases = null;
            }
        }
    }

    /**
     * Handles ActionType.Execute. Any input gets the four bytes "echo" prepended, e.g. a 3-byte
     * command gives a 7-byte reply; a null or empty command gives just "echo".
     */
    protected byte[] Execute(Box box, byte[] cmd) {
        // sample implementation: returns "echo" followed by the command bytes
        if (cmd == null || cmd.length < 1) {
            return new byte[] { 'e', 'c', 'h', 'o' };
        }
        byte[] returnBuffer = new byte[4 + cmd.length];
        ArrayUtil.copy(new byte[] { 'e', 'c', 'h', 'o' }, 0, returnBuffer, 0,
                4);
        ArrayUtil.copy(cmd, 0, returnBuffer, 4, cmd.length);
        return returnBuffer;
    }

    /**
     * Binds one DatabaseImpl to the server that cached it, so that closing the database also
     * removes it from the server's map.
     */
    public static class LocalDatabase extends Database {
        /**
         * Protected so that the ztempDataBase subclass can hand the implementation out through
         * getdb().
         */
        protected DatabaseImpl db;
        private LocalDatabaseServer server;

        LocalDatabase(LocalDatabaseServer server, DatabaseImpl db) {
            super(db.getAddress());
            this.db = db;
            this.server = server;
        }

        public IBoxRecycler getBoxRecycler() {
            return this.db.getBoxRecycler();
        }

        @Override
        public LocalBox cube(long address) {
            // When a default culture is configured, opening a box sets the JVM-wide default
            // Locale, which affects every thread in the process and not only this box.
            if (GlobalDatabaseConfig.DefaultCultureInfo != null) {
                Locale.setDefault(GlobalDatabaseConfig.DefaultCultureInfo);
            }

            // Each box gets its own session over a new Socket keyed by a random UUID, with 0 as
            // the second argument and the requested address as the third.
            BoxSession boxImpl = db.createSession(Socket.Create(UUID.randomUUID(),
                    0, address));
            return new LocalBox(this.localAddress(), address, this.server,
                    boxImpl);
        }

        @Override
        public void close() throws IOException {
            // The server reference is cleared at the end, so only the first close() removes the
            // map entry and releases the implementation; the entry is removed before the release.
            if (server != null) {
                server.RemoveFromDataBases(this.db.getAddress());
                db = Releaser.release(db);
                server = null;
            }
        }

    }

    /**
     * Subclass hook, called only when getInstance has no cached database for the address; its
     * result is also passed to BuildBoxRecycler.
     */
    protected abstract DatabaseConfig BuildDataBaseConfig(long address);

    protected String GetNameByAddr(long address) {
        return DatabaseConfig.GetNameByAddrDefault(address);
    }

    /**
     * Returns null unless overridden, and that null is what DatabaseImpl receives as its recycler.
     */
    protected IBoxRecycler BuildBoxRecycler(long address, DatabaseConfig dbConfig) {
        return null;
    }

    /**
     * Called only from LocalDatabase.close; it takes the same lock as getInstance.
     */
    private void RemoveFromDataBases(long address) {
        synchronized (databases) {
            databases.remove(address);
        }
    }

    /**
     * Lookup and creation happen under one lock, so concurrent callers asking for the same address
     * share one instance. The build order is config, then recycler (which receives the config),
     * then name, then the implementation, then initialization when needsInit is set, and only then
     * insertion into the map.
     */
    @Override
    public Database getInstance(long address) {
        LocalDatabase database;
        synchronized (databases) {
            database = databases.get(address);
            if (database == null) {
                if (address == 0) {
                    // Address 0 is sent to Errors.fail, and only when no entry for it is cached
                    // yet.
                    Errors.fail("Address==0");
                }
                DatabaseConfig dbConfig = this.BuildDataBaseConfig(address);
                IBoxRecycler boxRecycler = this.BuildBoxRecycler(address,
                        dbConfig);
                String name = this.GetNameByAddr(address);

                DatabaseImpl db = new DatabaseImpl(address, name, dbConfig, boxRecycler);
                if (db.needsInit) {
                    DatabaseInitializer.initialize(db);
                }

                // The cache stores a strong reference; an entry leaves the map only through
                // close().
                database = new ztempDataBase(this, db);
                databases.put(address, database);
            }
        }
        return database;
    }

    /**
     * The concrete type that getInstance stores; it adds only getdb() on top of LocalDatabase.
     */
    public static class ztempDataBase extends LocalDatabase {
        ztempDataBase(LocalDatabaseServer server, DatabaseImpl db) {
            super(server, db);
        }

        public DatabaseImpl getdb() {
            return db;
        }
    }

    /**
     * Keyed by database address; the same object is also the lock for getInstance,
     * RemoveFromDataBases and close.
     */
    private SyncMap<Long, LocalDatabase> databases = new SyncMap<Long, LocalDatabase>();

    /**
     * Box backed by one BoxSession; the server reference lets the Execute action reach the
     * server's Execute hook.
     */
    public static class LocalBox extends Box {
        private BoxSession boxSessionImpl;
        private LocalDatabaseServer server;

        public LocalBox(long localAddress, long address,
                        LocalDatabaseServer server, BoxSession boxSessionImpl) {
            super(localAddress, address);
            this.boxSessionImpl = boxSessionImpl;
            this.server = server;
        }

        public Socket GetSocket() {
            return this.boxSessionImpl.getDatabase().socket;
        }

        /**
         * Builds nested maps: table name maps to {TableName, Indexes}, and each index is
         * {TableName, IndexName, IsKey, IsUnique, Columns}, with columns as {Name, Type, Length}.
         * For example, a table T with one key index on column id gives {T: {TableName: T, Indexes:
         * [{..., IsKey: true, Columns: [{Name: id, ...}]}]}}. Two entries with the same table name
         * leave only the later one.
         */
        public HashMap<String, Object> GetSchemas()
        {
            SchemaSet schemas = this.boxSessionImpl.getSchemas();
            HashMap<String, Object> ret = new HashMap<String, Object>();
            for (SchemaEntry sc : schemas.entries())
            {
                TableSchema schema = sc.schema;
                HashMap<String, Object> smap = new HashMap<String, Object>();
                // The inner map is stored before it is filled; it is filled afterwards through the
                // same reference.
                ret.put(schema.name, smap);
                smap.put("TableName", schema.name);
                ArrayList<HashMap<String, Object>> indexes = new ArrayList<HashMap<String, Object>>();
                smap.put("Indexes", indexes);
                for (TableSchema.IndexSchema index : schema.indexes)
                {
                    HashMap<String, Object> idx = new HashMap<String, Object>();
                    indexes.add(idx);
                    idx.put("TableName", index.tableName);
                    idx.put("IndexName", index.indexName);
                    idx.put("IsKey", index.isKey);
                    idx.put("IsUnique", index.isUnique);
                    ArrayList<HashMap<String, Object>> columns = new ArrayList<HashMap<String, Object>>();
                    idx.put("Columns", columns);
                    for (TableSchema.ColumnSchema column : index.columns)
                    {
                        HashMap<String, Object> col = new HashMap<String, Object>();
                        columns.add(col);
                        col.put("Name", column.name);
                        // Stores the type's name string, not the type object.
                        col.put("Type", column.type.name);
                        col.put("Length", column.length);
                    }
                }

            }


            return ret;
        }

        /**
         * QL is parsed against this box's session, so the index name reflects that session's
         * schemas.
         */
        public String GetIndexName(String QL)
        {
            QueryBuilder.Query query = QueryParser.parse(QL, this.boxSessionImpl);
            return IndexNames.nameOf(query);
        }


        public String GetExpression(String QL)
        {
            QueryBuilder.Query query = QueryParser.parse(QL, this.boxSessionImpl);
            return query.toString();
        }

        @Override
        public void close() {
            boxSessionImpl = Releaser.release(boxSessionImpl);
        }

        /**
         * A null schema set and an empty one both count as empty.
         */
        private boolean GetTableRelatedIsEmpty() {
            SchemaSet schema = boxSessionImpl.getSchemas();
            return schema == null || schema.count() == 0;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <R> R Action(OPEntity input) {
            // The meaning of the OPEntity fields depends on the action. For SelectByKey, Value is
            // the result Class and Key is the key; for Select and SelectCount, TableName holds the
            // query text and Key holds the Object[] parameters.
            switch (input.ActionType_2.Ord) {
                case ActionType.Ord_SelectByKey:
                    // With no schemas the session is never queried, and the result is null.
                    if (this.GetTableRelatedIsEmpty()) {
                        return null;
                    }
                    return (R) boxSessionImpl.selectByKey(
                            (Class<?>) input.Value, input.TableName,
                            input.Key);

                case ActionType.Ord_Select:
                    QueryBuilder.Query q1 = QueryParser.parse(input.TableName, boxSessionImpl);
                    // A query text that parses to null gives a null result rather than an empty
                    // row set.
                    if (q1 == null) {
                        return null;
                    }
                    QueryBuilder.Query q2 = QueryParser.parse((Class<?>) input.Value, q1,
                            (Object[]) input.Key);
                    return (R) Results.rows(boxSessionImpl.query(q2));

                // The count is found by walking the cursor's reader to its end, so it costs as
                // much as reading every row; parsing with Object.class skips any target type.
                case ActionType.Ord_SelectCount:
                    QueryBuilder.Query q3 = QueryParser.parse(input.TableName, boxSessionImpl);
                    QueryBuilder.Query q4 = QueryParser.parse(Object.class, q3,
                            (Object[]) input.Key);
                    Cursor csr = boxSessionImpl.query(q4);

                    long count = 0;
                    CursorReader csrReader = csr.getReader();
                    while (csrReader.moveNext()) {
                        count++;
                    }
                    // Boxed as Long so that the unchecked cast to R works for callers expecting a
                    // Long.
                    return (R) (Long) count;

                // Key must be a Short and Value a Long; both are unboxed into getSequence.
                case ActionType.Ord_NewId:
                    return (R) (Long) boxSessionImpl.getSequence((Short) input.Key,
                            (Long) input.Value);

                case ActionType.Ord_Commit: {
                    // A null Key means a plain commit; otherwise Key must be a byte[][] of
                    // replicated packages, taken into the box before it commits.
                    if (input.Key != null) {
                        KeyQuery keyQuery = KeyQuery.of((byte[][]) input.Key);
                        return (R) boxSessionImpl.commit(keyQuery);
                    }
                    return (R) boxSessionImpl.commit();
                }

                case ActionType.Ord_Execute:
                    // Passes this box and Key as raw bytes to the server's Execute hook, which
                    // subclasses can override.
                    return (R) this.server.Execute(this, (byte[]) input.Key);

                // Key must be a UUID and Value the result Class.
                case ActionType.Ord_Page_Select:
                    return (R) boxSessionImpl
                            .selectByUUID((Class<?>) input.Value,
                                    RecordRef.of((UUID) input.Key));

            }

            // All write actions fall through to here, as does any ordinal not listed above.
            return ActionWithKey(input);
        }

        @SuppressWarnings("unchecked")
        private <R> R ActionWithKey(OPEntity input) {
            RecordResult result;
            Object object = null;

            switch (input.ActionType_2.Ord) {
                case ActionType.Ord_Delete:
                    result = boxSessionImpl.deleteByKey(input.TableName, input.Key);
                    // A delete produces a result too, and that result is replicated when
                    // replication is on.
                    object = result != null;
                    break;
                case ActionType.Ord_Update:
                    // A null Value returns FALSE at once, so neither the session nor replication
                    // is touched; the page cases below return null instead.
                    if (input.Value == null) {
                        return (R) Boolean.FALSE;
                    }
                    result = boxSessionImpl.updateByKey(input.TableName, input.Key,
                            input.Value, input.Length);
                    object = result != null;
                    break;
                case ActionType.Ord_UpdateNoIndex:
                    if (input.Value == null) {
                        return (R) Boolean.FALSE;
                    }
                    // Unlike Update, input.Length is not passed here.
                    result = boxSessionImpl.updateNoIndexByKey(input.TableName, input.Key,
                            input.Value);
                    object = result != null;
                    break;


                case ActionType.Ord_Insert:
                    if (input.Value == null) {
                        return (R) Boolean.FALSE;
                    }
                    result = boxSessionImpl.insert(input.TableName, input.Value,input.Length);
                    object = result != null;
                    break;


                case ActionType.Ord_Page_Delete:
                    RecordRef recordRef = boxSessionImpl.delete(RecordRef.of((UUID) input.Key));
                    object = recordRef.getValue();
                    result = RecordResult.of(recordRef, object);
                    break;

                case ActionType.Ord_Page_Update:
                    if (input.Value == null) {
                        return null;
                    }
                    recordRef = boxSessionImpl.update(RecordRef.of((UUID) input.Key),
                            input.Value);
                    object = recordRef.getValue();
                    result = RecordResult.of(recordRef, object);
                    break;

                case ActionType.Ord_Page_Insert:
                    if (input.Value == null) {
                        return null;
                    }
                    recordRef = boxSessionImpl.insertRecord(input.Value,input.Length);
                    object = recordRef.getValue();
                    result = RecordResult.of(recordRef, object);
                    break;
                case ActionType.Ord_Page_Update_Part:
                    if (input.Value == null) {
                        return null;
                    }
                    // Value must be an Object[]; the makePageUpdatePart factory supplies an
                    // AddressBlock array, which is one.
                    ReadOnlyList<Object>
                            op = new ReadOnlyList<Object>((Object[]) input.Value);
                    recordRef = boxSessionImpl.updateList(RecordRef.of((UUID) input.Key),op);
                    object = recordRef.getValue();
                    result = RecordResult.of(recordRef, object);
                    break;

                default:

                    // Unknown ordinals end here, and whatever Errors.fail returns is returned as
                    // R.
                    return Errors.fail();
            }

            // For keyed writes a null result means the returned object is FALSE and nothing is
            // replicated.
            if (result != null) {
                this.replicate(result, object, input);
            }

            return (R) object;
        }

        /**
         * Runs only when the session is replicated. It overwrites the caller's OPEntity with the
         * stored key and data bytes, with Length set to the byte count, so that the database's
         * replicate receives the record as stored rather than as sent.
         */
        private void replicate(RecordResult result, Object object, OPEntity input) {
            if (this.boxSessionImpl.isReplicated()) {
                // transfer the existed object
                input.Value = result.getData();
                input.Key = result.getKey();
                input.Length = result.getData().length;
                this.boxSessionImpl.getDatabase().replicate(input);
            }
        }


    }
}
