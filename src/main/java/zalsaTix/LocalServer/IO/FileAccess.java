/*
 * Chooses how Stream opens a file: Read is read-only, Write is read-write.
 */
package zalsaTix.LocalServer.IO;

public enum FileAccess {
	Read, Write
}
