package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A game's saved state: one record in an RMS record store of its own.
 */
public final class Records {
	/**
	 * @return the saved record, or null while nothing is saved
	 */
	public static DataInputStream read(String storeName) throws RecordStoreException {
		// true creates the store on first use, so a fresh device reads null instead of failing.
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		try {
			return store.getNumRecords() > 0 ? new DataInputStream(new ByteArrayInputStream(store.getRecord(1))) : null;
		} finally {
			// The store closes even if reading fails. The stream reads from getRecord's array, so
			// it stays usable afterwards.
			store.closeRecordStore();
		}
	}

	public static void write(String storeName, byte[] record) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		try {
			// The first save adds the record, which RMS gives id 1; later saves overwrite it.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, record, 0, record.length);
			} else {
				store.addRecord(record, 0, record.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}
}
