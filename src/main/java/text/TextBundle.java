/*
 * Splits a UTF-8 resource into lines, dropping each '\r' so CRLF and LF files read alike;
 * getText(i) returns line i, counting from 0.
 */
package text;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * The texts of one language, read from a UTF-8 resource that holds one entry a line.
 */
public class TextBundle {
	private final Vector entries = new Vector();

	public TextBundle(String resource) throws IOException {
		InputStream in = TextBundle.class.getResourceAsStream(resource);
		if (in == null) {
			throw new IOException(resource);
		}
		Reader reader = new InputStreamReader(in, "UTF-8");
		StringBuffer entry = new StringBuffer();
		for (int c = reader.read(); c >= 0; c = reader.read()) {
			if (c == '\n') {
				entries.addElement(entry.toString());
				entry.setLength(0);
			} else if (c != '\r') {
				entry.append((char) c);
			}
		}
		// Adds the text after the last '\n'; a file ending in a newline thus gets one trailing
		// empty entry.
		entries.addElement(entry.toString());
		reader.close();
	}

	public String getText(int index) {
		return (String) entries.elementAt(index);
	}
}
