package app.screen;

/**
 * The sound ids of the three tracks, indices into GameConfig's sound table.
 */
public final class SoundId {
	/** The menu track. */
	public static final int MENU = 0;
	/** The track of a running round. */
	public static final int GAME = 1;
	/** The track of the result screen. */
	public static final int RESULT = 2;
}
