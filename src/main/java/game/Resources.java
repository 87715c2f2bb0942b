package game;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import gfx.BitmapFont;
import text.TextBundle;

/**
 * Loads a game's resources from its folder in the jar into the slots of their ids: imgN.png,
 * fontN.png, spriteN.png and textN_LANGUAGE.txt.
 */
public final class Resources {
	public static void loadImages(Image[] images, String folder, int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			// The id chooses both the file and the slot, so the array must be longer than every
			// id.
			images[ids[i]] = image(folder + "img" + ids[i] + ".png");
		}
	}

	public static void loadFonts(BitmapFont[] fonts, String folder, int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			fonts[ids[i]] = new BitmapFont(image(folder + "font" + ids[i] + ".png"));
		}
	}

	/**
	 * @param frameWidths the frame width of each sprite sheet, by id; frameHeights likewise
	 */
	public static void loadSprites(Sprite[] sprites, String folder, int[] ids, int[] frameWidths, int[] frameHeights) {
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			// The frame size is looked up by the same id, so both tables need an entry for it.
			sprites[id] = new Sprite(image(folder + "sprite" + id + ".png"), frameWidths[id], frameHeights[id]);
		}
	}

	public static TextBundle texts(String folder, int bundle, String language) {
		try {
			return new TextBundle(folder + "text" + bundle + "_" + language + ".txt");
		} catch (IOException e) {
			// A missing or unreadable file becomes an unchecked exception that keeps the original
			// message.
			throw new RuntimeException(e.toString());
		}
	}

	private static Image image(String resource) {
		try {
			return Image.createImage(resource);
		} catch (IOException e) {
			// A missing image becomes an unchecked exception, so callers need no try.
			throw new RuntimeException(e.toString());
		}
	}
}
