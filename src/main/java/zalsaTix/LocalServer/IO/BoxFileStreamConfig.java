/*
 * Maps each item name to a file by plain concatenation with the static BaseDirectory, which every
 * instance shares. No separator is added, so a directory prefix needs its own trailing one.
 */
package zalsaTix.LocalServer.IO;

import zalsaTix.LocalServer.DatabaseConfig;

import java.io.File;

/**
 * Keeps each item as a file under BaseDirectory.
 */
public class BoxFileStreamConfig extends DatabaseConfig {

	public static String BaseDirectory = "";

	public BoxFileStreamConfig() {
	}

	@Override
	public Stream CreateStream(String itemName, FileAccess access) {
		return new Stream(BaseDirectory + itemName, access);
	}

	@Override
	public boolean ExistsStream(String itemName) {
		return new File(BaseDirectory + itemName).exists();
	}
}
