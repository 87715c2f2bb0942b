package app.main;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import game.Records;

/**
 * The saved settings and best score, kept as one record in an RMS record store.
 */
public final class SaveData {
	private static final String STORE = "GameMidlet";

	public static boolean soundEnabled = true;
	public static int bestScore;
	/** The medal of the best score, 0 to 3. */
	public static int rank;

	/**
	 * Fields are read in save()'s order. With no record the defaults stay; a failure partway keeps
	 * what was read before it.
	 */
	public static void load() {
		try {
			DataInputStream in = Records.read(STORE);
			if (in != null) {
				soundEnabled = in.readBoolean();
				bestScore = in.readInt();
				rank = in.readInt();
			}
		} catch (Exception e) {
		}
	}

	public static void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// This write order must match load().
			out.writeBoolean(soundEnabled);
			out.writeInt(bestScore);
			out.writeInt(rank);
			Records.write(STORE, bytes.toByteArray());
		} catch (Exception e) {
		}
	}
}
