/*
 * Holds the storage settings and table and index metadata for a database, and checks whether a
 * stream backend keeps separate read and write streams coherent.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.IO.FileAccess;
import zalsaTix.LocalServer.IO.Stream;
import zalsaTix.bytecodes.av;
import zalsaTix.bytecodes.aw;

import java.io.Closeable;
import java.util.UUID;

public abstract class DatabaseConfig implements Closeable {

    public boolean FlushToDisk;
    public int FileIncSize;
    public int CachePageCount;

    public abstract Stream CreateStream(String itemName, FileAccess access);

    public abstract boolean ExistsStream(String itemName);

    protected DatabaseConfig() {
        // Defaults: files grow by 131072 bytes, 1024 cache pages, and flush to disk on.
        this.FileIncSize = 1024 * 128;
        this.CachePageCount = 1024;
        this.FlushToDisk = true;
    }

    public SwapType GetSwapType() {
        return SwapType.Last;
    }

    public String GetDataBaseCreater() {
        // Returns a new random UUID on every call.
        return UUID.randomUUID().toString();
    }

    private av _metadatas = new av();

    public Object Metadata() {
        return this._metadatas;
    }
    
    public void Metadata(Object dict) {
        // Anything that is not an av throws ClassCastException.
        this._metadatas = (av) dict;
    }

    public <T> void EnsureTable(Class<T> type, String name, String... keys) {
        this._metadatas.a(aw.a(type, name, keys));
    }

    public <T> void EnsureIndex(Class<T> type, String mapName, boolean unique, String... paths) {
        this._metadatas.c(mapName).a(type, unique, paths);
    }

    public boolean IsStreamSupported(String item) {
        // Probes only an empty item. It writes 3 through the write stream and expects to read it
        // through a distinct read stream, then overwrites position 0 with 4 and rereads it, and
        // finally truncates the item to zero length.
        Stream s1 = this.CreateStream(item, FileAccess.Write);
        Stream s2 = null;
        try {
            if (s1.Length() > 0) {
                return false;
            }
            s2 = this.CreateStream(item, FileAccess.Read);
            if (s2 == s1) {
                return false;
            }
            s1.Write(new byte[]{3}, 0, 1);
            s1.Flush();
            byte[] v = new byte[1];
            s2.Read(v, 0, 1);
            if (v[0] != 3) {
                return false;
            }
            s1.Position(0);
            s1.Write(new byte[]{4}, 0, 1);
            s1.Flush();

            s2.Position(0);
            s2.Read(v, 0, 1);
            if (v[0] != 4) {
                return false;
            }
            s1.SetLength(0);
            s1.Flush();
        } finally {
            // Disposes s2 only when it is a separate object, so a shared stream is not disposed
            // twice.
            if (s2 != null && s2 != s1) {
                s2.Dispose();
            }
            s1.Dispose();
        }
        return true;
    }

    public void close() {
    }

    public static String GetNameByAddrDefault(long addr) {
        // Minus signs become underscores: 1 gives "db1.ibx" and -5 gives "db_5.ibx".
        return "db" + Long.toString(addr).replace('-', '_') + ".ibx";
    }

}
