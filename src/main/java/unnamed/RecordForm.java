package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import mobi.calrero.Navigator;

/**
 * A formatted page from the server: a record, or the help, about and licence pages. The reply
 * holds the text ("data"), its heading ("pageTitle") and comma lists of text offsets where bold,
 * italic, link and footnote spans start and end and where images go; a RecordScreen lays it out.
 */
public final class RecordForm extends BaseForm implements Runnable {

	/**
	 * Records left for another one, the last left on top: the viewer's table of each, with its
	 * laid-out lines and their formats. A record left for the bookmark, mail or search form while
	 * there is a history is marked with its name: that form's back, or the record shown again,
	 * takes it back.
	 */
	static Vector history = new Vector();
	/**
	 * Text offsets of the footnote texts of the record shown; each gets a code-7 line marker.
	 */
	public static Vector footnoteTargets = new Vector();

	/**
	 * Starts empty, so hasImages is false before a reply is read.
	 */
	String[] images = new String[0];
	/**
	 * One entry per image, link and footnote, in text order: for a link, the linked record.
	 */
	Vector linkOrder = new Vector();
	String startImageTag, startBoldTag, endBoldTag, startItalicTag, endItalicTag;
	String startLinkTag, endLinkTag, startFootnoteTag, endFootnoteTag;
	/**
	 * Null until the record is laid out; loadContent fetches only while it is null.
	 */
	private String[] lines;
	private String[][] lineFormats;
	private RecordScreen screen;

	public RecordForm(String name, boolean autoRun) {
		this.name = name;
		this.autoRun = autoRun;
	}

	public final void commandAction(Command c, Displayable d) {
	}

	final boolean hasImages() {
		return images.length > 0;
	}

	/**
	 * The laid-out lines, kept for coming back to this record.
	 */
	final void setLines(String[] lines) {
		this.lines = lines;
	}

	final void setLineFormats(String[][] formats) {
		lineFormats = formats;
	}

	final String[][] getLineFormats() {
		return lineFormats;
	}

	/**
	 * Fetches the page; a record shown again (back, or after adding a bookmark) reuses the data
	 * the viewer holds, or takes back the record left on the history for another form.
	 */
	public final void run() {
		Hashtable table = viewer.getParams();
		// The flag is removed here, so it acts only once.
		boolean bookmarked = table.remove("backToRecord") != null;
		if (bookmarked) {
			// the saved bookmark returns here, so the back entry pushed on leaving for it goes
			viewer.removeLastForm();
		}
		boolean shownAgain = autoRun | bookmarked;
		// The top entry is marked as left for another form, so this record comes back from the
		// history without a fetch.
		if (shownAgain && leftForForm()) {
			restorePrevious();
			return;
		}
		// Data already held for a record shown again is reused.
		if (shownAgain && table.get("data") != null && "record.mobi".equals(name)) {
			return;
		}
		try {
			Hashtable reply = new DocumentLoader().parseDocument(Navigator.buildUrlWithTitle(name, viewer),
					new String[] { "footnote" });
			reply.put("next", name);
			viewer.setParams(reply);
		} catch (Exception e) {
			showError(e);
		}
	}

	public final void loadContent() {
		// Set first, because ErrorScreen takes its viewer from the current form.
		Navigator.currentForm = this;
		if (lines == null) {
			if (!runWithTimeout(this)) {
				// On timeout, error code 7 is shown and the load thread keeps running.
				showError(new TimeOutException(7));
			}
			if (errorShown) {
				// A record that fails goes back to the one left for it, or to the page before.
				if ("record.mobi".equals(viewer.getParams().get("next"))) {
					// restorePrevious replaces the params, so the message is saved here and put
					// back afterwards.
					Object message = viewer.getParams().get("errorMessage");
					if (history != null && history.size() > 0) {
						restorePrevious();
						viewer.getParams().put("errorMessage", message);
						// This shows the restored record with its saved lines, together with the
						// error message.
						loadContent();
					} else {
						viewer.back();
					}
				}
				return;
			}
		}
		Hashtable table = viewer.getParams();
		Vector imageNames = list(table.get("images"));
		images = new String[imageNames.size()];
		imageNames.copyInto(images);
		linkOrder = list(table.get("linkOrder"));
		startImageTag = text(table, "startImageTag");
		startBoldTag = text(table, "startBoldTag");
		endBoldTag = text(table, "endBoldTag");
		startItalicTag = text(table, "startItalicTag");
		endItalicTag = text(table, "endItalicTag");
		startLinkTag = text(table, "startLinkTag");
		endLinkTag = text(table, "endLinkTag");
		startFootnoteTag = text(table, "startFootnoteTag");
		endFootnoteTag = text(table, "endFootnoteTag");
		// A missing or non-list footnote value gives no footnote targets.
		footnoteTargets = table.get("footnote") instanceof Vector ? (Vector) table.get("footnote") : new Vector();
		setMenu();
		screen = new RecordScreen(text(table, "data"), this, this, text(table, "pageTitle"), lines);
		viewer.getDisplay().setCurrent(screen);
	}

	private void setMenu() {
		// Cleared first because setMenu runs again on the "next" prompt; without this the entries
		// would be doubled.
		menuLabels.removeAllElements();
		menuCodes.removeAllElements();
		if ("record.mobi".equals(name)) {
			addMenu(Messages.getString("next"), 1);
			addMenu(Messages.getString("bookmark"), 6);
			addMenu(Messages.getString("mail"), 7);
			addMenu(Messages.getString("sms"), 8);
			addSearchCommand();
			addMenu(titleHomeLabel, 10);
		}
		addMenu(backLabel, 5);
	}

	private void addMenu(String label, int code) {
		menuLabels.addElement(label);
		menuCodes.addElement(Integer.toString(code));
	}

	private static String text(Hashtable table, String key) {
		Object value = table.get(key);
		// A missing or non-string value reads as "".
		return value instanceof String ? (String) value : "";
	}

	private static Vector list(Object commaList) {
		// A missing or empty value gives an empty list without parsing.
		return commaList instanceof String && ((String) commaList).length() > 0 ? new CommaList((String) commaList)
				: new Vector();
	}

	public final void handleCommand(int code) {
		Hashtable table = viewer.getParams();
		// The entry is pushed before the form opens and is marked with this record's name.
		if ((code == 6 || code == 7 || code == 21 || code == 109) && history != null && history.size() > 0) {
			// left for the bookmark, mail or search form, which then go back through the history
			leave(name);
		}
		if (code == 1) {
			// Without a next record id, this is the last record, and the prompt is shown instead.
			if (table.get("nextRecordId") != null) {
				openRecord((String) table.get("nextRecordId"));
				return;
			}
			// the last record: the prompt stays until a key is pressed
			setMenu();
			BaseScreen.loadingActive = false;
			screen.threadState = 0;
			screen.yesNoMode = true;
			viewer.getDisplay().setCurrent(screen);
			screen.refresh();
		} else if (code == 5 && history != null && history.size() > 0 && !leftForForm()) {
			restorePrevious();
			loadContent();
		} else if (code == 6) {
			open("bookmark.mobi");
		} else if (code == 7) {
			open("mail.mobi");
		} else if (code == 8) {
			open("editor.mobi");
		} else {
			if (code == 10) {
				// the title home leaves the records behind, as from search results
				history = new Vector();
			}
			super.handleCommand(code);
		}
	}

	/**
	 * Select on the focused image shows it, on a link opens the linked record and on a footnote
	 * moves to the footnote's text.
	 */
	final void handleRecordAction() {
		switch (screen.getMode()) {
			case 1:
				viewer.getDisplay().setCurrent(
						new ImageViewer(Navigator.getImage(images[screen.selectedImage]), this, screen));
				break;
			case 4:
				openRecord((String) linkOrder.elementAt(screen.selectedLink));
				break;
			case 5:
				screen.scrollToLine(screen.findFootnoteLine());
				break;
		}
	}

	/**
	 * Leaves this record on the history and opens the other one.
	 */
	private void openRecord(String recordId) {
		Hashtable table = viewer.getParams();
		// Unmarked, so back from the new record restores this one.
		leave(null);
		// Without the data, run() fetches the new record instead of reusing this one.
		table.remove("data");
		table.put("recordId", recordId);
		open("record.mobi");
	}

	/**
	 * Puts this record on the history, marked with the name when it is left for another form.
	 */
	private void leave(String marker) {
		Hashtable table = viewer.getParams();
		Hashtable saved = new Hashtable();
		// A separate table is used so later changes to the viewer params do not alter the saved
		// entry; the values themselves are shared.
		for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			saved.put(key, table.get(key));
		}
		if (history == null) {
			history = new Vector();
		}
		// Entry layout: params, lines, formats, marker. leftForForm and restorePrevious read these
		// same indexes.
		history.addElement(new Object[] { saved, lines, lineFormats, marker });
	}

	private static boolean leftForForm() {
		return history != null && history.size() > 0 && ((Object[]) history.lastElement())[3] != null;
	}

	/**
	 * Takes the last record off the history and makes it this form's, lines included.
	 */
	final void restorePrevious() {
		// The history must not be empty: Vector.lastElement throws otherwise, and callers check
		// the size first.
		Object[] previous = (Object[]) history.lastElement();
		history.removeElementAt(history.size() - 1);
		viewer.setParams((Hashtable) previous[0]);
		lines = (String[]) previous[1];
		lineFormats = (String[][]) previous[2];
	}
}
