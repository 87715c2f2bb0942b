package app.main;

/**
 * The sound ids of the two in-game tracks, one for each background variant. The menu track is 0.
 */
public final class KeyCodes {
	/**
	 * Indices into Constants' sound table, which has the menu track at 0.
	 */
	public static final int keyMain = 1;
	public static final int keyAlt = 2;
}
