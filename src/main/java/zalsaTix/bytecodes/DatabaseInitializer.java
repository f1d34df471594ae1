package zalsaTix.bytecodes;

public final class DatabaseInitializer {
	/**
	 * Gives a new database its creator and writes its first image.
	 */
	public static void initialize(DatabaseImpl db) {
		// The creator is set before save, so the first image stores it.
		db.setCreator(db.config.GetDataBaseCreater());
		db.save();
		db.needsInit = false;
	}
}
