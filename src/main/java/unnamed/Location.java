package unnamed;

/**
 * Line and column of the reply where parsing failed.
 */
public final class Location {

	private final int line;
	private final int column;

	public Location(int line, int column) {
		this.line = line;
		this.column = column;
	}

	public final String getPosition() {
		return line + ":" + column;
	}
}
