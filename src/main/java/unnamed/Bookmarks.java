package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

/**
 * Bookmarks kept in the record store, one Record each: key title id, value record id, and the
 * user's note.
 */
public final class Bookmarks extends RecordStoreBase {

	/**
	 * A store that cannot be opened reads as no bookmarks.
	 */
	public Bookmarks() {
		try {
			open();
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * @return the stored bookmarks as Records, in the order they were added
	 */
	public final Vector getBookmarks() {
		Vector bookmarks = new Vector();
		try {
			// RMS record ids start at 1 and are not reused, so ids below getNextRecordID cover
			// every record; deleted ids read as null and are skipped. Any other failure returns
			// what was read so far.
			for (int id = 1; id < store.getNextRecordID(); id++) {
				byte[] bytes = recordAt(id);
				if (bytes != null) {
					bookmarks.addElement(new Record(bytes));
				}
			}
		} catch (Exception e) {
		}
		return bookmarks;
	}

	public final void addBookmark(String titleId, String recordId, String note) throws RecordStoreException {
		byte[] bytes = new Record(titleId, recordId, note, 0).toBytes();
		store.addRecord(bytes, 0, bytes.length);
	}

	/**
	 * Deletes the stored record whose bytes equal the bookmark's.
	 */
	public final void delete(Record bookmark) throws RecordStoreException {
		// Only the first stored record with the same bytes is deleted; a second identical bookmark
		// stays.
		String bytes = new String(bookmark.toBytes());
		RecordEnumeration enumeration = enumerateRecords();
		while (enumeration.hasNextElement()) {
			int id = enumeration.nextRecordId();
			if (bytes.equals(new String(store.getRecord(id)))) {
				store.deleteRecord(id);
				return;
			}
		}
	}

	private byte[] recordAt(int id) throws RecordStoreException {
		try {
			return store.getRecord(id);
		} catch (javax.microedition.rms.InvalidRecordIDException deleted) {
			return null;
		}
	}

	final String getStoreName() {
		return "bookmarks";
	}
}
