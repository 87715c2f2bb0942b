package app.main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The saved settings and best score, kept as one record in an RMS record store.
 */
public final class SaveData {
	private static final String STORE = "GameMidlet";

	public static boolean soundEnabled = true;
	public static int bestScore;
	/** The medal of the best score, 0 to 3. */
	public static int rank;

	public static void load() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				soundEnabled = in.readBoolean();
				bestScore = in.readInt();
				rank = in.readInt();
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
			out.writeInt(rank);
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
