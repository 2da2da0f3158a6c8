package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

import mobi.calrero.MobiViewer;
import mobi.calrero.Navigator;

/**
 * Base of every page of the application. A form loads its content, shows it on a screen and
 * handles the menu codes of that screen; the codes shared by all forms are handled here.
 */
public abstract class BaseForm implements CommandListener {

	/**
	 * Titles the licence check leaves the user, and the ones it reports expired or invalid.
	 */
	public static Vector titles, expiredTitles, invalidTitles;
	/**
	 * 0 when the user has one title, 1 with several.
	 */
	public static int mode = 0;

	public static final String backLabel = Messages.getString("back");
	final String submitLabel = Messages.getString("submit");
	final String titleHomeLabel = Messages.getString("title_home");
	final String mainMenuLabel = Messages.getString("main_menu");
	final String sendLabel = Messages.getString("send");
	final String helpLabel = Messages.getString("help");
	final String aboutLabel = Messages.getString("about");
	final String bookmarksLabel = Messages.getString("bookmarks");
	final String deleteLabel = Messages.getString("delete");
	final String searchLabel = Messages.getString("search");
	final String selectTextLabel = Messages.getString("select_text");
	final String copyTextLabel = Messages.getString("copy_text");
	final String clearTextLabel = Messages.getString("clear_text");

	MobiViewer viewer;
	/**
	 * The list screen of list forms.
	 */
	ListScreen controller;
	/**
	 * Set while a command is handled so further keys are ignored; paths that leave the form on
	 * screen clear it again.
	 */
	boolean busy = false;
	/**
	 * Menu labels and their command codes, index for index; the first is the select key's.
	 */
	Vector menuLabels = new Vector();
	Vector menuCodes = new Vector();
	String name;
	/**
	 * Set when the form is shown again (back, next page): it reuses what it loaded before.
	 */
	boolean autoRun = false;
	/**
	 * Set by showError; loadContent checks it after loading and stops building the screen.
	 */
	boolean errorShown = false;
	/**
	 * Where the dismiss command of a confirmation returns.
	 */
	Displayable returnScreen;

	public final void setViewer(MobiViewer viewer) {
		this.viewer = viewer;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public String getFormName() {
		return name;
	}

	public abstract void loadContent();

	/**
	 * A positive index is the page a list form shows; back then goes to its previous page.
	 */
	public int getPageIndex() {
		return 0;
	}

	/**
	 * Steps back one page.
	 */
	public void previousPage() {
	}

	/**
	 * Steps on one page.
	 */
	public void nextPage() {
	}

	/**
	 * The row chosen on the list screen.
	 */
	public void onResult(int index) {
	}

	/**
	 * Codes come from menuCodes or from command priorities; a code not listed here does nothing.
	 */
	public void handleCommand(int code) {
		switch (code) {
			case 3:
				open("help.mobi");
				break;
			case 4:
				open("about.mobi");
				break;
			case 5:
				viewer.back();
				break;
			case 10:
				viewer.titlesHome();
				break;
			case 12:
				viewer.titles();
				break;
			case 13:
				// The first exit request asks Yes/No; Yes sends it again.
				if (controller != null && !controller.yesNoMode) {
					controller.selecting = false;
					controller.yesNoMode = true;
					controller.enableConfirmMode();
					busy = false;
				} else {
					viewer.exitApp();
				}
				break;
			case 14:
				BookmarkScreen.resetPageIndex();
				open("bookmarks.mobi");
				break;
			case 21:
			case 109:
				// The titles list searches the titles, any other page the data of the title.
				open("titles.mobi".equals(getFormName()) ? "searchTitles.mobi" : "searchData.mobi");
				break;
		}
	}

	/**
	 * The target goes into the params as "next" and the viewer runs on its own thread, so the key
	 * handler returns at once.
	 */
	final void open(String form) {
		viewer.getParams().put("next", form);
		new Thread(viewer).start();
	}

	/**
	 * Shows the next page of the list.
	 */
	final void refresh() {
		nextPage();
		viewer.nextForm(getFormName());
	}

	/**
	 * Handles the rows of a list that are no item: the tenth row of a full page opens the next
	 * page, a row past the end unlocks the list.
	 *
	 * @return whether the row was one of those
	 */
	final boolean pageRow(int row) {
		// A page holds at most 9 items plus a "more" row, so with 10 rows, row 9 is always the
		// "more" row.
		if (controller.getItemCount() == 10 && row == 9) {
			refresh();
			return true;
		}
		// A row at or past the item count clears busy and resets the list, so keys work again.
		if (row >= controller.getItemCount()) {
			busy = false;
			controller.reset();
			return true;
		}
		return false;
	}

	/**
	 * The rows of a list page: 9 items, and a tenth row leading to the next page when more
	 * remain.
	 */
	final String[] pageOf(Vector items, int page) {
		Vector rows = new Vector();
		// Page 2 covers items 18 to 26. A null vector gives an empty page.
		for (int i = page * 9; items != null && i < items.size() && rows.size() < 9; i++) {
			rows.addElement(items.elementAt(i));
		}
		// With 20 items, page 1 gets "more" (20 > 18) and page 2 does not (20 > 27 is false).
		if (items != null && items.size() > page * 9 + 9) {
			rows.addElement(Messages.getString("more"));
		}
		String[] result = new String[rows.size()];
		rows.copyInto(result);
		return result;
	}

	final void addSearchCommand() {
		menuLabels.addElement(searchLabel);
		menuCodes.addElement(Integer.toString(109));
	}

	final void setTitle(BookTitle title) {
		viewer.setTitle(title);
	}

	/**
	 * Runs the task and waits for it at most Navigator.timeOut seconds.
	 *
	 * @return false when the task was still running at the end
	 */
	final boolean runWithTimeout(Runnable task) {
		Thread worker = new Thread(task);
		worker.start();
		// Seconds become milliseconds; the long literal keeps a large timeOut from overflowing
		// int.
		long end = System.currentTimeMillis() + Navigator.timeOut * 1000L;
		while (worker.isAlive() && System.currentTimeMillis() < end) {
			try {
				// The wait polls every 50 ms. A timeout does not stop the worker; it keeps running
				// after false is returned.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		return !worker.isAlive();
	}

	/**
	 * Puts the message of the error where the screens show it ("errorMessage") and goes back to
	 * the previous page, or to the error screen when there is none.
	 */
	public final void showError(Exception e) {
		errorShown = true;
		// A SecurityException gets a fixed text, and a null message becomes the generic error
		// text.
		String message = e instanceof SecurityException ? Messages.getString("security_error") : e.getMessage();
		viewer.getParams().put("errorMessage", message == null ? Messages.getString("error") : message);
		// The loading flag is cleared before going back, so the loading screen does not stay
		// active.
		BaseScreen.loadingActive = false;
		viewer.goBackIfError();
	}

	/**
	 * Shows the text with one command, of priority 25, that returns to next.
	 */
	final void showConfirm(String text, String title, Displayable next) {
		returnScreen = next;
		Form confirm = new Form(title);
		confirm.append(text);
		// The priority is the code commandAction passes on; BookmarkForm treats 25 as the return
		// to returnScreen, even while busy.
		confirm.addCommand(new Command(backLabel, Command.OK, 25));
		confirm.setCommandListener(this);
		viewer.getDisplay().setCurrent(confirm);
	}

	/**
	 * Registers the licence key with the server and stores it; a refusal is shown.
	 */
	final boolean registerDrm(String key) {
		// The key is in the params only for this request; finally removes it whether registration
		// succeeds or fails.
		viewer.getParams().put("drmKey", key);
		try {
			new DocumentLoader().readValues(Navigator.buildUrlWithTitle("registerDrm.mobi", viewer), null);
			// The key is stored only after the server request returned without an exception.
			AutoDrmStore drmStore = new AutoDrmStore();
			drmStore.storeDrmKey(key);
			drmStore.close();
			return true;
		} catch (Exception e) {
			showError(e);
			return false;
		} finally {
			viewer.getParams().remove("drmKey");
		}
	}

	/**
	 * Loads the titles of the licence keys stored on the phone.
	 */
	final void loadTitlesDrm() {
		StringBuffer keys = new StringBuffer();
		try {
			AutoDrmStore drmStore = new AutoDrmStore();
			for (RecordEnumeration e = drmStore.enumerateRecords(); e.hasNextElement();) {
				// Keys are joined with commas, e.g. "a,b". A store failure sends only the keys
				// read so far, or an empty list.
				keys.append(keys.length() == 0 ? "" : ",").append(new String(e.nextRecord()));
			}
			drmStore.close();
		} catch (RecordStoreException e) {
		}
		loadTitlesKey(keys.toString());
	}

	/**
	 * Asks the server for the titles of the keys (a comma list); it also names the keys that
	 * have expired or are invalid.
	 */
	final void loadTitlesKey(String key) {
		viewer.getParams().put("drmKeys", key);
		try {
			Hashtable reply = new DocumentLoader().collectTitles(Navigator.buildUrlWithTitle("titles.mobi", viewer),
					new ProductInfoParser(), "title", new String[] { "expired", "invalid" });
			// Hashtable.get gives null for a key missing from the reply, which leaves that list
			// null.
			titles = (Vector) reply.get("titles");
			expiredTitles = (Vector) reply.get("expired");
			invalidTitles = (Vector) reply.get("invalid");
		} finally {
			viewer.getParams().remove("drmKeys");
		}
	}
}
