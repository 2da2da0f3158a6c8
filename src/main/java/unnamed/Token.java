package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reader of the server's XML reply. parse() reads the whole reply into a list of tokens, one per
 * start and end of each element below the root; next() then steps through them: 1 is the end of
 * the document, 2 an element, whose name() and text content() can be read, and 3 an element's
 * end.
 */
public final class Token {

	private InputStream input;
	private String encoding;
	private Vector kinds = new Vector();
	private Vector names = new Vector();
	private Vector texts = new Vector();
	private int current = -1;

	public final void setInput(InputStream input, String encoding) {
		this.input = input;
		this.encoding = encoding;
	}

	/**
	 * The text of an element is the text directly inside it, so an element holding others, like a
	 * title, has the empty string.
	 */
	public final void parse() throws IOException, MobiParseException {
		KXmlParser parser = new KXmlParser();
		Vector open = new Vector();
		try {
			parser.setInput(input, encoding);
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Depth 1 is the root, so its start, its end and the text directly in it make no
				// tokens.
				if (parser.getDepth() < 2) {
					continue;
				}
				if (event == XmlPullParser.START_TAG) {
					// The stack keeps the token index of each open element, so text goes to the
					// innermost one's buffer.
					open.addElement(new Integer(kinds.size()));
					add(2, parser.getName(), new StringBuffer());
				} else if (event == XmlPullParser.END_TAG) {
					open.removeElementAt(open.size() - 1);
					add(3, parser.getName(), new StringBuffer());
				} else if (event == XmlPullParser.TEXT) {
					// Text this deep always lies inside an element below the root, so the stack is
					// not empty.
					int element = ((Integer) open.lastElement()).intValue();
					((StringBuffer) texts.elementAt(element)).append(parser.getText());
				}
			}
		} catch (XmlPullParserException e) {
			throw new MobiParseException(e.getMessage(), new Location(parser.getLineNumber(),
					parser.getColumnNumber()), e);
		}
		// The end token comes only after a whole parse; a parse error throws before it.
		add(1, null, new StringBuffer());
	}

	private void add(int kind, String name, StringBuffer text) {
		kinds.addElement(new Integer(kind));
		names.addElement(name);
		texts.addElement(text);
	}

	/**
	 * @return the kind of the next token; 1 again once the document has ended
	 */
	public final int next() throws IOException {
		// Once on the last token, next() stays there.
		if (current < kinds.size() - 1) {
			current++;
		}
		return ((Integer) kinds.elementAt(current)).intValue();
	}

	public final String name() {
		return (String) names.elementAt(current);
	}

	public final String content() {
		// End tokens and the document end give the empty string.
		return texts.elementAt(current).toString();
	}

	public final void close() {
		try {
			input.close();
		} catch (Exception e) {
		}
	}
}
