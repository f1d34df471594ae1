package zalsaTix.LocalServer;

import java.util.Locale;

/**
 * Global Database Config 全局部署
 *
 */
public final class GlobalDatabaseConfig {

    /**
     * Fixed limits are final. DiscardPageTrace and MaxBoxCount are mutable statics shared by the
     * whole process.
     */
    public static final class C {

        public static final String zalsaTix = "zalsaTix";
        public static final int MaxTableNameLength = 32;
        public static final int MinBlockSize = 32;
        public static int DiscardPageTrace = 512;
        /**
         * 4 * 32 = 128 boxes.
         */
        public static int MaxBoxCount = 4 * 32;

    }

    /**
     * Size of Buffer from Swap File
     */
    public static int Cache_SwapFileBuffer = 1024 * 256;

    /**
     * Size of Longer Object from Cache
     */
    public static int Cache_DynamicObjectLength = 1024 * 16;

    /**
     * Number of Query Level Node
     */
    public static int Cache_QL_Count = 1024;

    /**
     * The Sorting Level of the DB.
     */
    public static Locale DefaultCultureInfo = null;
}
