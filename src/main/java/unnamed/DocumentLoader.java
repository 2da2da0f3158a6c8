/*
 * Fetches a server document through a ServerConnection and walks its Token stream, storing each
 * element's content in the results table by name. The three entry points differ in what they pull
 * out: readValues returns the values of one selected name, collectTitles parses elements of one
 * name into product objects, and parseDocument only fills the table. Each loop stops when next()
 * returns 1 and handles a token only when it returns 2. No call clears results, so values from
 * earlier documents remain unless overwritten, and after closing the stream each method throws
 * ParseException if an errorMessage entry is present.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import mobi.calrero.Navigator;

public final class DocumentLoader {
	private ServerConnection connection;
	private Hashtable results = new Hashtable();

	public final Hashtable getResults() {
		return results;
	}

	private void closeStream(Token token) {
		// Closes the connection and token, then asks for garbage collection.
		connection.close();
		if (token != null) {
			token.close();
		}
		Navigator.collectGarbage();
	}

	public final Vector readValues(String url, String selector) throws ParseException,
			LoadException, MobiParseException {
		Vector matchingValues = new Vector();
		Token currentToken;
		try {
			// Open failures become LoadException code 16 and read failures code 17.
			currentToken = openDocument(url);
		} catch (IOException e) {
			throw new LoadException(e.getMessage(), 16);
		}
		if (currentToken == null) {
			return matchingValues;
		}
		int eventType = 2;
		try {
			do {
				if (eventType == 1) {
					break;
				}
				eventType = currentToken.next();
				if (eventType != 2) {
					continue;
				}
				// With a null selector every element goes into results; matches are kept in
				// document order, while other names overwrite earlier values.
				if (selector == null
						|| !currentToken.name().equals(selector)) {
					results.put(currentToken.name(), currentToken
							.content());
				} else {
					matchingValues.addElement(currentToken.content());
				}
			} while (true);
		} catch (IOException e) {
			throw new LoadException(e.getMessage(), 17);
		}
		closeStream(currentToken);
		if (hasErrorMessage()) {
			String errorText = (String) results.get("errorMessage");
			if (errorText == null) {
				errorText = "server threw error";
			}
			throw new ParseException(errorText, 2);
		}
		return matchingValues;
	}

	private Token openDocument(String resourceName) throws IOException {
		connection = new ServerConnection(resourceName);
		Token token;
		try {
			token = connection.fetch();
		} catch (Exception e) {
			// Non-I/O exceptions from fetch leave unchanged through rethrowUnchecked.
			throw rethrowUnchecked(e);
		}
		return token;
	}

	private boolean hasErrorMessage() {
		return results.containsKey("errorMessage");
	}

	public final Hashtable collectTitles(String resourceName,
			ProductInfoParser parser, String key, String[] responseKeys) {
		try {
			Vector productValues = new Vector();
			Token token = openDocument(resourceName);
			int eventType = 2;

			while (eventType != 1) {
				eventType = token.next();
				String name = token.name();
				if (eventType == 2) {
					if (name.equals(key)) {
						productValues.addElement(parser.parseProduct(token));
					} else {
						storeGrouped(token, name, responseKeys);
					}
				}
			}
			closeStream(token);
			if (hasErrorMessage()) {
				String errorMessage = (String) results.get("errorMessage");
				if (errorMessage == null) {
					errorMessage = "server threw error";
				}
				throw new ParseException(errorMessage, 3);
			}
			results.put("titles", productValues);
			return results;
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	private void storeGrouped(Token token, String key, String[] responseKeys)
			throws IOException, MobiParseException {
		int groupSize = 0;
		for (int i = 0; i < responseKeys.length; i++) {
			String grouping = responseKeys[i];
			if (grouping != null) {
				if (grouping.equals(key)) {
					Vector group = (Vector) results.get(grouping);
					if (group == null) {
						group = new Vector();
						results.put(grouping, group);
					}
					group.addElement(token.content());
					groupSize = 1;
				}
			}
		}
		// Names listed in responseKeys gather every occurrence into a Vector; any other name keeps
		// only its latest content.
		if (groupSize == 0) {
			results.put(key, token.content());
		}
	}

	public final Hashtable parseDocument(String resourceName, String[] groupKeys)
			throws IOException, ParseException, MobiParseException {
		Token currentToken = openDocument(resourceName);
		int eventType = 2;
		while (eventType != 1) {
			eventType = currentToken.next();
			String key = currentToken.name();
			if (eventType == 2) {
				storeGrouped(currentToken, key, groupKeys);
			}
		}
		closeStream(currentToken);
		if (hasErrorMessage()) {
			String errorText = (String) results.get("errorMessage");
			if (errorText == null) {
				errorText = "server threw error";
			}
			throw new ParseException(errorText, 4);
		}
		return results;
	}

	// Lets checked exceptions pass through a method that does not declare them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// Callers write throw rethrowUnchecked(...), so the compiler treats the call site as
		// ending; the generic cast is unchecked and the original object is what gets thrown.
		throw (T) thrown;
	}
}
