package game;

import javax.microedition.lcdui.game.Sprite;

public class SpriteSlots {
	/**
	 * Drops every sprite reference so its memory can be reclaimed.
	 */
	public static void clear(Sprite[] sprites) {
		// The whole array is emptied, but the array itself is kept for reloading.
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = null;
		}
	}
}
