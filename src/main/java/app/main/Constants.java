package app.main;

/**
 * The sound table handed to the loader, by sound id: 0 the menu track, then KeyCodes.keyMain and
 * KeyCodes.keyAlt.
 */
public final class Constants {
	public static final String[] resourceFiles = {"/main/music0.mid", "/main/music1.mid", "/main/music2.mid"};
	public static final String[] resourceTypes = {"audio/midi", "audio/midi", "audio/midi"};
	/**
	 * Each entry is the exact byte count the loader reads from that file.
	 */
	public static final int[] resourceSizes = {45, 45, 45};
}
