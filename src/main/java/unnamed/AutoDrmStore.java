package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

final public class AutoDrmStore extends RecordStoreBase {

    /** DRM key read from the "auto_drm" entry */
    private String drmKey;

    public AutoDrmStore() throws RecordStoreException {
        open();
    }

    /**
     * @return the DRM key read by the last call to isDrmNew()
     */
    public final String getDrmKey() {
        return drmKey;
    }

    /**
     * Reads the current DRM key and checks it against the stored records.
     * @return true if the DRM key exists and is not stored yet
     */
    public final boolean isDrmNew() {
        // get the DRM key
        this.drmKey = Messages.lookup("auto_drm");

        // Without a key there is nothing to compare, so a missing entry counts as not new and
        // drmKey stays null for getDrmKey().
        if (drmKey == null) return false;

        try {
            // Scans every record, so the cost grows with the number of keys already stored.
            boolean alreadyStored = isStored(drmKey);

            return !alreadyStored;

        } catch (RecordStoreException e) {
            // treat store errors as "not new"
            return false;
        }
    }

    /**
     * Adds the supplied DRM key as a new record.
     * @param key the DRM key to store
     */
    public final void storeDrmKey(String key) throws RecordStoreException {
        byte[] bytes = key.getBytes();
        // Duplicates are not checked here; callers rely on isDrmNew() returning false for a key
        // already present.
        store.addRecord(bytes, 0, bytes.length);
    }

    /**
     * @param key the DRM key to look for
     * @return true if a record equal to the key exists
     * @throws RecordStoreException if a record store–related exception occurred
     */
    private boolean isStored(String key) throws RecordStoreException {
        RecordEnumeration enumeration = enumerateRecords();
        while (enumeration.hasNextElement()) {
            // Compares whole records as strings, so a stored key matches only if its bytes decode
            // to exactly the same text.
            if (new String(enumeration.nextRecord()).equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** @return the name of the record store holding the DRM keys */
    final String getStoreName() {
        return "auto_drm";
    }
}
