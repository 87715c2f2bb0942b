package game;

public class Random {
	private static final java.util.Random random = new java.util.Random();

	/**
	 * @return a value in [0, n)
	 */
	public static int nextInt(int n) {
		return random.nextInt(n);
	}

	/**
	 * @return a signed offset in [-range, range]; 0 when range is not positive
	 */
	public static int nextOffset(int range) {
		// E.g. range 2: nextInt(5) gives 0 to 4, and subtracting 2 gives -2 to 2.
		return range <= 0 ? 0 : random.nextInt(2 * range + 1) - range;
	}
}
