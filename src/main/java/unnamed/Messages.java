/*
 * Loads key=value text resources from the classpath into one shared table and answers lookups from
 * it. The first lookup calls load, which reads system.properties and then calls setLocale with its
 * locale entry. setLocale reads message_<locale>.properties into the same table; for "en", or when
 * that file is missing, it reads message.properties instead. Later files overwrite earlier keys.
 * getString and format return ???key??? when a key is absent or loading failed, and format puts
 * its one argument in place of each {0}.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Messages {
	
	private static Hashtable properties;
	
	private static boolean loaded;
	
	private static String locale;
	
	static {
		properties = new Hashtable();
		loaded = false;
		locale = null;
	}

	public static void load() throws IOException {
		if (!loaded) {
			loadResource("system.properties");
			// loaded is set before the locale lookup, because getString calls load again and would
			// otherwise read system.properties a second time.
			loaded = true;
			setLocale(getString("locale"));
		}
	}
	
	/**
	 * Reads the whole resource byte by byte, one byte per char, so only single-byte text survives;
	 * a final line without a trailing newline is dropped, and a missing resource throws an
	 * IOException.
	 */
	private static void loadResource(String fileName) throws IOException {
		// getClass on the table is used only to reach getResourceAsStream; the leading slash makes
		// the name absolute.
		InputStream inputStream = properties.getClass().getResourceAsStream("/" + fileName);
		if (inputStream == null) {
			throw new IOException(fileName);
		}
		StringBuffer line = new StringBuffer();
		Vector lines = new Vector();
		try {
			int c = inputStream.read();
			while (c != -1) {
				char ch = (char) c;
				if (ch == '\n') {
					lines.addElement(line.toString());
					line = new StringBuffer();
				} else {
					line.append(ch);
				}
				c = inputStream.read();
			}
		} finally {
			inputStream.close();
		}
		parseLines(lines);
	}

	private static void parseLines(Vector lines) {
		Enumeration enu = lines.elements();
		while (enu.hasMoreElements()) {
			String s = (String) enu.nextElement();
			// Only the first '=' splits the line, so a value may contain '='. Lines with no '='
			// are skipped. Trimming also removes a trailing carriage return.
			int delim = s.indexOf('=');
			if (delim != -1) {
				String key = s.substring(0, delim);
				String val = s.substring(delim + 1, s.length());
				properties.put(key.trim(), val.trim());
			}
		}
	}

	public static void setLocale(String loc) {
		loc = loc.trim();

		// already set?
		if (locale != null && loc.equals(locale)) {
			return;
		}
		// load new properties
		String messageFile = "message";
		if (!loc.equals("en")) {
			// For example, "de" gives message_de.properties.
			messageFile += '_' + loc;
		}
		try {
			loadResource(messageFile + ".properties");
			// locale is recorded only when the specific file loaded, so a failed locale is tried
			// again on the next call.
			locale = loc;
		} catch (IOException e) {
			try {
				// If even the default file is missing, the table keeps only the system entries.
				loadResource("message.properties");
			} catch (IOException e1) {
			}
		}
	}

	public static String getString(String key) {
		String s = lookup(key);
		if (s == null) {
			return "???" + key + "???";
		} else {
			return s;
		}
	}

	public static String lookup(String key) {
		try {
			load();
		} catch (Exception e) {
			// If system.properties is missing, the lookup gives null and loaded stays false, so
			// the next lookup tries again.
			return null;
		}
		return (String) properties.get(key);
	}

	public static String format(String key, String arg1) {
		String[] args = { arg1 };
		String result = lookup(key);
		if (result == null) {
			return "???" + key + "???";
		}
		for (int i = 0; i < args.length; i++) {
			result = replaceAll(result, "{" + i + "}", args[i]);
		}
		return result;
	}
	
	private static String replaceAll(String input, String search, String replace) {
		String r = input;
		StringBuffer s = new StringBuffer();
		// Appends the text before each match and then the replacement, and keeps searching after
		// the match, so inserted text is never rescanned; "Hi {0}!" with "Ann" gives "Hi Ann!".
		int index = r.indexOf(search);
		while (index != -1) {
			s.append(r.substring(0, index)).append(replace);
			r = r.substring(index + search.length());
			index = r.indexOf(search);
		}
		s.append(r);
		return s.toString();
	}

}
