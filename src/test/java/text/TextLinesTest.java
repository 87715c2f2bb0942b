/*
 * Checks how TextLines wraps text with a 6 x 8 pixel font, and how texts are read by number from a
 * UTF-8 bundle resource.
 */
package text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

import gfx.BitmapFont;

public class TextLinesTest {
	static BitmapFont font;

	@BeforeClass
	public static void device() {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[0]);
		// 6 x 8 pixel cells
		font = new BitmapFont(Image.createImage(16 * 6, 14 * 8));
	}

	@Test
	public void wrapsBetweenWordsKeepsEmptyLinesAndCutsAWordWiderThanTheLine() {
		TextLines lines = new TextLines(font);
		// 48 px holds 8 cells. "one two" uses 7, adding " three" would need 13, and the 12-letter
		// word is cut after 8.
		lines.wrap("one two three\n\nabcdefghijkl", 48);
		String[] expected = {"one two", "three", "", "abcdefgh", "ijkl"};
		// Five lines at 8 px each give 40.
		assertEquals(expected.length * 8, lines.totalHeight());
		for (int k = 0; k < expected.length; k++) {
			assertEquals(expected[k], lines.line(k));
		}
	}

	@Test
	public void aBundleReadsUtf8EntriesByLineAndAMissingOneFails() throws Exception {
		TextBundle bundle = new TextBundle("/main/text0_de.txt");
		assertEquals("Spielen", bundle.getText(7));
		// The umlaut only matches if the file is decoded as UTF-8.
		assertTrue(bundle.getText(25).indexOf("Röhren") > 0);
		try {
			// A missing resource makes the constructor throw IOException.
			new TextBundle("/main/text0_xx.txt");
			throw new AssertionError("no bundle, no texts");
		} catch (IOException expected) {
		}
	}
}
