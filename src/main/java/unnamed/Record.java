/*
 * Value object made of key, value, note and count that converts to and from a comma-separated byte
 * form. The byte constructor reads fields 0 to 3 through CommaList, and toBytes writes them in the
 * same order. Only the note has its commas stripped, so it cannot add fields; key and value are
 * written as given.
 */
package unnamed;

public final class Record implements Storable {
	
	private String key;
	
	private String value;
	
	private String note;
	
	private int count;
	
	public final int getCount() {
		return this.count;
	}

	public Record(byte[] bytes) {
		// new String(bytes) here and getBytes in toBytes both use the platform default encoding.
		CommaList commaList = new CommaList(new String(bytes));
		this.key = commaList.getString(0);
		this.value = commaList.getString(1);
		this.note = commaList.getString(2);
		this.count = commaList.getInt(3);
	}
	
	/**
	 * For example, "a,b" becomes "ab".
	 */
	private static String stripCommas(String in) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < in.length(); i++) {
			if (in.charAt(i) != ',') {
				buf.append(in.charAt(i));
			}
		}
		return buf.toString();
	}

	public Record(String key, String value, String note, int count) {
		this.key = key;
		this.value = value;
		this.note = stripCommas(note);
		this.count = count;
	}

	public final String getNote() {
		return this.note;
	}

	public final String getValue() {
		return this.value;
	}

	public final String getKey() {
		return this.key;
	}

	public final byte[] toBytes() {
		StringBuffer line = new StringBuffer(key);
		line.append(',');
		line.append(value);
		line.append(',');
		line.append(note);
		line.append(',');
		line.append(count);
		return line.toString().getBytes();
	}

}
