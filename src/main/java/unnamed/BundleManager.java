package unnamed;

/**
 * Gives the name of the JAD attribute to read for a key. The keys are read as they are written.
 */
public class BundleManager {
	/**
	 * Returns the key unchanged; rewriteJadParam2 gives the same name.
	 */
	public static String rewriteJadParam1(String jadKey) {
		return jadKey;
	}

	public static String rewriteJadParam2(String jadKey) {
		return rewriteJadParam1(jadKey);
	}
}
