package app.screen;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.Resources;
import gfx.BitmapFont;
import text.TextBundle;

/**
 * The game's fonts, images, sprites and texts, each kept in the slot of its resource id. The files
 * are under /screen/ in the jar. Image 0 is the backdrop ScreenCanvas shows while the screen is
 * turned the wrong way.
 */
public final class BackdropImages {
	/**
	 * Frame width and height of each sprite sheet, by sprite id: 0 the language tiles (6 frames), 1
	 * the button and soft-key icons (15 frames), 2 the box border and 4 the Play-button border (3x3
	 * frames each), 3 the scroll arrows (2 frames: down, up), 5 food type 4 and the grow pickup, 6-8
	 * food types 3, 2 and 1 (9 colour frames each), 9 the highlight border (3x3 frames).
	 */
	private static final int[] SPRITE_WIDTHS = {40, 16, 8, 16, 8, 12, 10, 8, 6, 5};
	/**
	 * Both tables need an entry for every sprite id, since sprites is sized from SPRITE_WIDTHS.
	 */
	private static final int[] SPRITE_HEIGHTS = {28, 16, 8, 8, 8, 12, 10, 8, 6, 5};

	public static BitmapFont[] fonts = new BitmapFont[2];
	/**
	 * Six slots, so image ids run 0 to 5.
	 */
	public static Image[] images = new Image[6];
	public static Sprite[] sprites = new Sprite[SPRITE_WIDTHS.length];
	public static TextBundle[] texts = new TextBundle[1];
	/** The language code whose texts loadTexts reads, one of Gfx.languages. */
	public static String language;

	/**
	 * Loads only this image id, from /screen/imgID.png.
	 */
	public static void load(int id) {
		loadImages(new int[] {id});
	}

	public static void loadImages(int[] ids) {
		Resources.loadImages(images, "/screen/", ids);
	}

	public static void loadFonts(int[] ids) {
		Resources.loadFonts(fonts, "/screen/", ids);
	}

	public static void loadSprites(int[] ids) {
		Resources.loadSprites(sprites, "/screen/", ids, SPRITE_WIDTHS, SPRITE_HEIGHTS);
	}

	public static void setLanguage(String code) {
		language = code;
	}

	/**
	 * Reads text bundle n of the current language.
	 */
	public static void loadTexts(int bundle) {
		// Call setLanguage first: a null language gives a name ending in _null.txt, and the load
		// throws. texts has one slot, so bundle must be 0.
		texts[bundle] = Resources.texts("/screen/", bundle, language);
	}
}
