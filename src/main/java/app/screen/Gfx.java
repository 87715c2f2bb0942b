package app.screen;

import javax.microedition.lcdui.Graphics;

import game.Rect;

/**
 * The language choice, the snake colour tables and the drawing and angle helpers of the game.
 */
public final class Gfx {
	/** The language codes, in the order of the language tiles. */
	public static final String[] languages = {"en", "de", "fr", "es", "it", "pt"};
	/** The selected entry of languages. */
	public static int languageIndex;
	/** The rectangles of the six language tiles, set by the layout. */
	public static Rect[] languageButtons = new Rect[6];

	/*
	 * The snake colours, by colour kind 0 to 8: red, orange, yellow, white, green, cyan, blue,
	 * purple, pink. Each runs from light (index 0) to dark (index 8); a body walks the index up and
	 * down along its segments.
	 */
	public static int[] palette0 = {0xeb7878, 0xe86666, 0xe55454, 0xe34242, 0xe03030, 0xc72b2b, 0xae2525, 0x942020, 0x7b1a1a};
	public static int[] palette1 = {0xf5ac6e, 0xf4a15b, 0xf39647, 0xf18b34, 0xf08020, 0xd5721c, 0xba6319, 0x9f5515, 0x844612};
	public static int[] palette2 = {0xf0e06e, 0xeedc5b, 0xecd847, 0xead434, 0xe8d020, 0xceb91c, 0xb4a119, 0x9a8a15, 0x807212};
	public static int[] palette3 = {0xf0f0f0, 0xe7e7e7, 0xdedede, 0xd5d5d5, 0xcccccc, 0xc3c3c3, 0xbababa, 0xb1b1b1, 0xa8a8a8};
	public static int[] palette4 = {0x78d683, 0x66d172, 0x54cb61, 0x42c651, 0x30c040, 0x2baa39, 0x259532, 0x207f2a, 0x1a6a23};
	public static int[] palette5 = {0x6ed6e0, 0x5bd1dc, 0x47cbd8, 0x34c6d4, 0x20c0d0, 0x1caab9, 0x1995a1, 0x157f8a, 0x126a72};
	public static int[] palette6 = {0x788deb, 0x667ee8, 0x546fe5, 0x425fe3, 0x3050e0, 0x2b47c7, 0x253eae, 0x203594, 0x1a2c7b};
	public static int[] palette7 = {0xb783e0, 0xad72dc, 0xa361d8, 0x9a51d4, 0x9040d0, 0x8039b9, 0x7032a1, 0x5f2a8a, 0x4f2372};
	public static int[] palette8 = {0xf58dc1, 0xf47eb9, 0xf36fb1, 0xf15fa8, 0xf050a0, 0xd5478e, 0xba3e7c, 0x9f356a, 0x842c58};

	public static void fillRect(Graphics g, int rgb, int x, int y, int w, int h) {
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
	}

	/**
	 * The angle of the vector (dx, dy) in radians, from -PI to PI, as atan2(dy, dx). CLDC has no
	 * Math.atan, so the arc tangent is worked out here.
	 */
	public static double angle(int dy, int dx) {
		// Dividing by a zero dx is avoided: straight up or down is returned directly, and (0, 0)
		// gives 0.
		if (dx == 0) {
			if (dy > 0) {
				return Math.PI / 2;
			}
			if (dy < 0) {
				return -Math.PI / 2;
			}
			return 0;
		}
		// The division is done in double, so 1 / 3 is not cut to 0.
		double a = atan((double) dy / dx);
		if (dx < 0) {
			// atan covers only -PI/2 to PI/2, so dx < 0 is shifted by PI. E.g. dy 1, dx -1:
			// atan(-1) = -PI/4, plus PI gives 3PI/4. With dy 0 and dx < 0 the result is PI.
			a += dy < 0 ? -Math.PI : Math.PI;
		}
		return a;
	}

	/**
	 * @return the cosine times 1000, rounded
	 */
	public static int cos(double angle) {
		// Adding 0.5 and flooring rounds half up: angle 0 gives 1000, and PI gives -1000.
		return (int) Math.floor(Math.cos(angle) * 1000 + 0.5);
	}

	/**
	 * @return the sine times 1000, rounded
	 */
	public static int sin(double angle) {
		return (int) Math.floor(Math.sin(angle) * 1000 + 0.5);
	}

	/**
	 * Arc tangent: above 1 it uses atan(z) = PI/2 - atan(1/z), then halves the angle once, so the
	 * series runs on |z| <= tan(PI/8) and is good to about 1e-6.
	 */
	private static double atan(double z) {
		if (z < 0) {
			// atan is odd, so a negative z reuses the positive branch.
			return -atan(-z);
		}
		if (z > 1) {
			return Math.PI / 2 - atan(1 / z);
		}
		// Half-angle step: t = tan(atan(z) / 2), so z = 1 gives t of about 0.4142. The series
		// result is doubled at the end.
		double t = z / (1 + Math.sqrt(1 + z * z));
		double t2 = t * t;
		double sum = 0;
		double power = t;
		for (int k = 1; k <= 11; k += 2) {
			// Series t - t^3/3 + t^5/5 - ... up to t^11. (k >> 1) & 1 flips the sign for every
			// other odd k.
			sum += (((k >> 1) & 1) == 0 ? power : -power) / k;
			power *= t2;
		}
		return 2 * sum;
	}
}
