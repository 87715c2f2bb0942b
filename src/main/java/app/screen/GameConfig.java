package app.screen;

/**
 * The sound table handed to the loader, by sound id: SoundId.MENU, SoundId.GAME and
 * SoundId.RESULT.
 */
public final class GameConfig {
	public static final String[] resourceFiles = {"/screen/music0.mid", "/screen/music1.mid", "/screen/music2.mid"};
	public static final String[] resourceTypes = {"audio/midi", "audio/midi", "audio/midi"};
	/**
	 * Each entry is the exact byte count the loader reads from that file.
	 */
	public static final int[] resourceSizes = {45, 45, 45};
}
