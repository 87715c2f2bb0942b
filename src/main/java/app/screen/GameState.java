package app.screen;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import game.Records;

/**
 * The saved sound setting and records, kept as one record in an RMS record store.
 */
public final class GameState {
	private static final String STORE = "ScreenMidlet";

	public static boolean soundEnabled = true;
	/** The best length reached in a round. */
	public static int bestScore;
	/** The best place reached in a round, 1 to 20; 0 while there is none. */
	public static int bestPlace;

	public static void load() {
		try {
			DataInputStream in = Records.read(STORE);
			// No record keeps the defaults, with bestPlace 0 meaning none.
			if (in != null) {
				soundEnabled = in.readBoolean();
				bestScore = in.readInt();
				// A failure partway keeps the fields read before it.
				bestPlace = in.readInt();
			}
		} catch (Exception e) {
		}
	}

	public static void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Same order as load(): flag, best score, best place.
			out.writeBoolean(soundEnabled);
			out.writeInt(bestScore);
			out.writeInt(bestPlace);
			Records.write(STORE, bytes.toByteArray());
		} catch (Exception e) {
		}
	}
}
