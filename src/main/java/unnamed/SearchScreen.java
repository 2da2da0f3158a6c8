/*
 * Asks for a search query in a TextBox and, on submit, puts the query and the subclass's
 * getNextTarget() into the viewer's parameters, then runs the viewer on a new thread. Command
 * priorities serve as event codes: 110 submits, 108 goes back, 12 returns to the main menu and 25
 * returns to returnScreen. The static searchMode, searchBoxScreen and lastQuery outlive instances.
 * When loadContent finds a noResults parameter, it sets searchMode to 1 and shows a notice over
 * the saved search box, and the next command restores the saved parameters and skips the busy
 * check.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public abstract class SearchScreen extends BaseForm implements CommandListener {
	private static Displayable searchBoxScreen = null;
	private static byte searchMode = 0;
	private static String lastQuery;
	private Hashtable savedState = new Hashtable();
	private TextBox searchBox = null;

	public SearchScreen(String formName, boolean autoRun) {
		name = formName;
		autoRun = autoRun;
	}

	public void commandAction(Command command, Displayable screenInstance) {
		handleCommand(command.getPriority());
	}

	public final void handleCommand(int priority) {
		if (priority == 25) {
			viewer.getDisplay().setCurrent(returnScreen);
			return;
		}
		if (savedState != null && searchMode == 1) {
			viewer.setParams(savedState);
		}
		if (busy && searchMode == 0) {
			return;
		}
		busy = true;
		searchMode = 0;
		if (priority == 110) {
			// Queries shorter than 2 characters after trimming, or longer than 20, are refused
			// with a message, and busy is cleared so the box stays usable.
			if (searchBox.getString().trim().length() < 2) {
				showConfirm(Messages.getString("min_search"), Messages
						.getString("error"), viewer.getDisplay().getCurrent());
				busy = false;
				return;
			}
			if (searchBox.getString().length() > 20) {
				String errorText = Messages.format("max_message", Integer
						.toString(20));
				showConfirm(errorText, Messages.getString("error"), viewer
						.getDisplay().getCurrent());
				busy = false;
				return;
			}
			// The parameters from before the search are kept so a no-results pass can restore
			// them.
			savedState = viewer.getParams();
			lastQuery = searchBox.getString();
			viewer.getParams().put("search", lastQuery);
			viewer.getParams().put("next", getNextTarget());
			searchBoxScreen = viewer.getDisplay().getCurrent();
			viewer.startLoadingScreen();
			new Thread(viewer).start();
			return;
		} else if (priority == 109) {
			RecordForm.history = null;
		} else {
			if (priority == 108) {
				priority = 5;
			}
			viewer.startLoadingScreen();
			// When RecordForm history has entries, a new RecordForm handles code 5 instead of this
			// form's superclass.
			if (RecordForm.history != null && RecordForm.history.size() > 0) {
				RecordForm previousForm;
				previousForm = new RecordForm("record.mobi", true);
				previousForm.setViewer(viewer);
				previousForm.handleCommand(5);
				return;
			}
		}
		super.handleCommand(priority);
	}

	abstract String getNextTarget();

	public final void loadContent() {
		if (viewer.getParams().remove("noResults") != null) {
			searchMode = 1;
			busy = false;
			showConfirm(Messages.getString("no_search_items_found"), Messages
					.getString("confirm"), searchBoxScreen);
			return;
		}
		searchBox = new TextBox(Messages.getString("enter_text"), "",
				20, TextField.ANY);
		Command submitCommand = new Command(submitLabel,
				Command.OK, 110);
		Command backCommand = new Command(backLabel, Command.BACK,
				108);
		Command mainMenuCommand = null;
		if (mode == 1) {
			mainMenuCommand = new Command(mainMenuLabel, Command.BACK,
					12);
		}
		searchBox.addCommand(backCommand);
		if (mode == 1) {
			searchBox.addCommand(mainMenuCommand);
		}
		addSearchCommand();
		searchBox.addCommand(submitCommand);
		searchBox.setCommandListener(this);
		viewer.getDisplay().setCurrent(searchBox);
	}
}
