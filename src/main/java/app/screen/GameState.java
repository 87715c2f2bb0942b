package app.screen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The saved sound setting and records, kept as one record in an RMS record store.
 */
public final class GameState {
	private static final String STORE = "ScreenMidlet";

	public static boolean soundEnabled = true;
	/** The best length reached in a round. */
	public static int bestScore;
	/** The best place reached in a round, 1 to 20; 0 while there is none. */
	public static int bestTime;

	public static void load() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				soundEnabled = in.readBoolean();
				bestScore = in.readInt();
				bestTime = in.readInt();
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(soundEnabled);
			out.writeInt(bestScore);
			out.writeInt(bestTime);
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, record, 0, record.length);
			} else {
				store.addRecord(record, 0, record.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
