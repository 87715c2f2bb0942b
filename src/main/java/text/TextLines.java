package text;

import java.util.Vector;

import gfx.BitmapFont;

/**
 * Text word-wrapped to a width for one font. '\n' is a hard break, so "\n\n" leaves an empty line.
 */
public class TextLines {
	private final BitmapFont font;
	private final Vector lines = new Vector();

	public TextLines(BitmapFont font) {
		this.font = font;
	}

	/**
	 * Breaks the text into lines no wider than maxWidth, between words where it can; a word wider
	 * than a line is cut.
	 */
	public void wrap(String text, int maxWidth) {
		lines.removeAllElements();
		int start = 0;
		// <= lets an empty text, or one ending in '\n', still produce an empty line.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			wrapParagraph(text.substring(start, end), maxWidth);
			start = end + 1;
		}
	}

	private void wrapParagraph(String text, int maxWidth) {
		String line = "";
		int i = 0;
		while (i < text.length()) {
			int end = text.indexOf(' ', i);
			if (end < 0) {
				end = text.length();
			}
			String word = text.substring(i, end);
			String joined = line.length() == 0 ? word : line + " " + word;
			if (font.textWidth(joined.toCharArray()) <= maxWidth) {
				line = joined;
				i = end + 1;
			} else if (line.length() > 0) {
				lines.addElement(line);
				line = "";
			} else {
				// The word alone is too wide: cut it where it stops fitting.
				int fit = 1;
				while (fit < word.length() && font.textWidth(word.substring(0, fit + 1).toCharArray()) <= maxWidth) {
					fit++;
				}
				lines.addElement(word.substring(0, fit));
				// The rest of the cut word starts the next pass.
				i += fit;
			}
		}
		// Always added, even when empty, so every paragraph gives at least one line.
		lines.addElement(line);
	}

	/**
	 * @return the number of lines times the font's line height
	 */
	public int totalHeight() {
		return lines.size() * font.lineHeight();
	}

	public String line(int k) {
		return (String) lines.elementAt(k);
	}
}
