package unnamed;

/**
 * Atomic unit stored inside a record store.
 */
public final class RecordItem implements Storable {

    /**
     * Label of the item.
     */
    private String label;

    /**
     * Count stored with the label.
     */
    private int count;

    /**
     * Creates a RecordItem from a byte array.
     * 
     * @param bytes the byte-array to be converted to a RecordItem
     */
    public RecordItem(final byte[] bytes) {
        // The bytes are decoded as "label,count", as written by toBytes(), using the platform
        // default charset on both sides.
        final CommaList list = new CommaList(new String(bytes));
        this.label = list.getString(0);
        // Index 1 must parse as an int; a label holding a comma would shift the fields.
        this.count = list.getInt(1);
    }

    /**
     * Creates a record item with the specified label and count.
     * 
     * @param label label of the item
     * @param count count stored with the label
     */
    public RecordItem(final String label, final int count) {
        this.label = label;
        this.count = count;
    }

    /** @return Label */
    public final String getLabel() {
        return label;
    }

    /** @return Count */
    public final int getCount() {
        return count;
    }

    /**
     * Save a RecordItem as "label,count".
     * 
     * @return new byte array of the RecordItem
     */
    public final byte[] toBytes() {
        // For label "abc" and count 5 the record is "abc,5". A comma inside the label would break
        // reading it back.
        StringBuffer buf = new StringBuffer(this.label);
        buf.append(',');
        buf.append(this.count);
        return buf.toString().getBytes();
    }
}
