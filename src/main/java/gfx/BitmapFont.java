package gfx;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fixed-width font drawn from an image of glyph cells: 16 cells a row for the characters 32 to
 * 255 (14 rows), so a cell is a sixteenth of the image's width and a fourteenth of its height.
 * Characters outside that range are drawn as '?'.
 */
public class BitmapFont {
	private static final int FIRST = 32;
	private static final int COLUMNS = 16;
	private static final int ROWS = 14;

	private final Image glyphs;
	private final int cellWidth;
	private final int cellHeight;

	public BitmapFont(Image glyphs) {
		this.glyphs = glyphs;
		// Integer division: pixels past a multiple of 16 wide or 14 high are ignored.
		cellWidth = glyphs.getWidth() / COLUMNS;
		cellHeight = glyphs.getHeight() / ROWS;
	}

	public int lineHeight() {
		return cellHeight;
	}

	public int spaceWidth() {
		return cellWidth;
	}

	public int textWidth(char[] text) {
		return text.length * cellWidth;
	}

	/**
	 * @param anchor Graphics.TOP with LEFT, HCENTER or RIGHT: where x stands on the text
	 */
	public void drawText(Graphics g, char[] text, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= textWidth(text) / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= textWidth(text);
		}
		for (int i = 0; i < text.length; i++, x += cellWidth) {
			int c = text[i];
			if (c == ' ') {
				// A space still advances x, but nothing is drawn for it.
				continue;
			}
			// 16 * 14 = 224 cells cover codes 32 to 255.
			if (c < FIRST || c >= FIRST + COLUMNS * ROWS) {
				c = '?';
			}
			c -= FIRST;
			// E.g. 'A' (65) is cell 33, which is column 1, row 2.
			g.drawRegion(glyphs, c % COLUMNS * cellWidth, c / COLUMNS * cellHeight, cellWidth, cellHeight,
					0, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
