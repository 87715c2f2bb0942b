package app.main;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.Resources;
import gfx.BitmapFont;
import text.TextBundle;

/**
 * The game's fonts, images, sprites and texts, each kept in the slot of its resource id. The files
 * are under /main/ in the jar.
 */
public final class Assets {
	/**
	 * Frame width and height of each sprite sheet, by sprite id: 0 the language flags (6 frames in
	 * a row), 1 the large nine-slice frame (3x3 frames), 2-7 the six player characters (3 frames in
	 * a row each), 9 the panel and button nine-slice (3x3), 10 the select marker (2 frames: off,
	 * on), 11 the scroll arrows (2 frames: down, up). Sprite 8 is not used.
	 */
	private static final int[] SPRITE_WIDTHS = {48, 8, 14, 14, 14, 14, 14, 14, 0, 6, 8, 12};
	private static final int[] SPRITE_HEIGHTS = {32, 8, 10, 10, 10, 10, 10, 10, 0, 6, 8, 6};

	public static BitmapFont[] fonts = new BitmapFont[4];
	public static Image[] images = new Image[20];
	/**
	 * Sized from the frame table, so every new sprite id needs both a width and a height entry.
	 */
	public static Sprite[] sprites = new Sprite[SPRITE_WIDTHS.length];
	public static TextBundle[] texts = new TextBundle[1];
	/** The language code whose texts loadTexts reads, such as "en". */
	public static String language;

	/**
	 * Loads only this image id, from /main/imgID.png, into images[id].
	 */
	public static void load(int id) {
		loadImages(new int[] {id});
	}

	public static void loadImages(int[] ids) {
		Resources.loadImages(images, "/main/", ids);
	}

	public static void loadFonts(int[] ids) {
		Resources.loadFonts(fonts, "/main/", ids);
	}

	public static void loadSprites(int[] ids) {
		Resources.loadSprites(sprites, "/main/", ids, SPRITE_WIDTHS, SPRITE_HEIGHTS);
	}

	/**
	 * Drops the sprites so their memory can be reclaimed.
	 */
	public static void releaseSprites(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			// Only the slots are cleared; a sprite still referenced elsewhere stays in memory.
			sprites[ids[i]] = null;
		}
	}

	public static void setLanguage(String code) {
		language = code;
	}

	/**
	 * Reads text bundle n of the current language.
	 */
	public static void loadTexts(int bundle) {
		// Call setLanguage first: a null language makes the resource name end in _null.txt, and
		// the load throws. texts has one slot, so bundle must be 0.
		texts[bundle] = Resources.texts("/main/", bundle, language);
	}
}
