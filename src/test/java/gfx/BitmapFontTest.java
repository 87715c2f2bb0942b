/*
 * Draws text with a font whose glyph cells are all lit, then reads back one pixel row to check
 * anchoring and that spaces stay blank.
 */
package gfx;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.Headless;

public class BitmapFontTest {
	@Test
	public void textIsPlacedByItsAnchorAndSpacesAreLeftBlank() {
		System.setProperty("java.awt.headless", "true");
		// Starts MicroEmulator headless so that lcdui images can be created.
		Headless.main(new String[0]);
		// White 6 x 8 cells, drawn on black.
		BitmapFont font = new BitmapFont(Image.createImage(16 * 6, 14 * 8));
		Image target = Image.createImage(60, 8);
		Graphics g = target.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 60, 8);
		// "A A" is 18 px wide, so centring it on 30 starts it at 21. The first A lights 21 to 26,
		// and the space leaves 27 to 32 black.
		font.drawText(g, "A A".toCharArray(), 30, 0, Graphics.TOP | Graphics.HCENTER);
		assertEquals("...######......#####", row(target, 18, 20));
		g.fillRect(0, 0, 60, 8);
		// "AB" is 12 px wide and ends at 60, so it starts at 48.
		font.drawText(g, "AB".toCharArray(), 60, 0, Graphics.TOP | Graphics.RIGHT);
		assertEquals("..############", row(target, 46, 14));
	}

	/** The pixels of the image's first row from x on, '#' for lit and '.' for black. */
	static String row(Image image, int x, int width) {
		int[] rgb = new int[width];
		image.getRGB(rgb, 0, width, x, 0, width, 1);
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < width; i++) {
			// Alpha is masked off, so only the colour decides.
			s.append((rgb[i] & 0xffffff) == 0 ? '.' : '#');
		}
		return s.toString();
	}
}
