/*
 * Enum with a single constant, Last.
 */
package zalsaTix.LocalServer;

public enum SwapType {
	Last
}
