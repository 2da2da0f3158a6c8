package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A record store of the MIDlet, named by the subclass.
 */
abstract class RecordStoreBase {

	/**
	 * Null until open() runs, so enumerateRecords() and close() need open() first.
	 */
	RecordStore store;

	abstract String getStoreName();

	/**
	 * Opens the store, creating it on first use.
	 */
	final void open() throws RecordStoreException {
		store = RecordStore.openRecordStore(getStoreName(), true);
	}

	final RecordEnumeration enumerateRecords() throws RecordStoreException {
		// No filter and no comparator, and later changes are not tracked.
		return store.enumerateRecords(null, null, false);
	}

	public final void close() {
		try {
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}
}
