package app.screen;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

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
	private static final int[] SPRITE_HEIGHTS = {28, 16, 8, 8, 8, 12, 10, 8, 6, 5};

	public static BitmapFont[] fonts = new BitmapFont[2];
	public static Image[] images = new Image[6];
	public static Sprite[] sprites = new Sprite[SPRITE_WIDTHS.length];
	public static TextBundle[] texts = new TextBundle[1];
	/** The language code whose texts loadTexts reads, one of Gfx.languages. */
	public static String language;

	public static void load(int id) {
		images[id] = image("/screen/img" + id + ".png");
	}

	public static void loadImages(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			load(ids[i]);
		}
	}

	public static void loadFonts(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			fonts[ids[i]] = new BitmapFont(image("/screen/font" + ids[i] + ".png"));
		}
	}

	public static void loadSprites(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			sprites[id] = new Sprite(image("/screen/sprite" + id + ".png"), SPRITE_WIDTHS[id], SPRITE_HEIGHTS[id]);
		}
	}

	public static void loadLanguage(String code) {
		language = code;
	}

	/**
	 * Reads text bundle n of the current language.
	 */
	public static void loadTexts(int bundle) {
		try {
			texts[bundle] = new TextBundle("/screen/text" + bundle + "_" + language + ".txt");
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	private static Image image(String resource) {
		try {
			return Image.createImage(resource);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}
}
