package unnamed;

/**
 * The server answered with an error message instead of the page.
 */
public final class ParseException extends AppException {

	public ParseException(String text, int code) {
		// The code is passed on to AppException unchanged.
		super(text, code);
	}
}
