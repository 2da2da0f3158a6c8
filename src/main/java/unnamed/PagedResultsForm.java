/*
 * Shows search results as a paged list and opens the record chosen from it. When autoRun is off,
 * run resets paging and fetches parallel ids and names vectors from the search page. loadContent
 * runs it under a timeout and then lists one page of names with select, back, home and search
 * entries. The state lives in static fields shared by every subclass: the result vectors, the page
 * index, a history stack of earlier names vectors, and the more-requested flag. Selecting (code 0)
 * or code 21 pushes the current names onto history. loadContent pops them back when it runs in
 * autoRun mode on page 0.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import mobi.calrero.Navigator;

public abstract class PagedResultsForm extends BaseForm implements Runnable {

	private static Vector ids;

	private static Vector names;

	static int page = 0;

	static Vector history = new Vector();

	/**
	 * Set to 1 when the tenth list entry is chosen; run clears it.
	 */
	private static byte moreRequested = 0;

	public PagedResultsForm(String name, boolean autoRun) {
		this.name = name;
		this.autoRun = autoRun;
	}

	abstract String getResultsPage();

	abstract String getSearchPage();

	public final void previousPage() {
		page--;
	}

	public final int getPageIndex() {
		return page;
	}

	public final void handleCommand(int code) {
		if (busy) {
			return;
		}
		busy = true;
		// Code 0 is the submit entry from loadContent's menu; the current names are saved so a
		// later return can restore them.
		if (code == 0) {
			history.addElement(names);
			onResult(controller.getSelectedIndex());
		} else if (code == 10) {
			RecordForm.history.removeAllElements();
			viewer.getParams().put("next", "record.mobi");
			super.handleCommand(code);
		} else if (code == 5 && page != 0) {
			page = page - 1;
			viewer.nextForm(getResultsPage());
		} else if (code == 21) {
			history.addElement(names);
			super.handleCommand(code);
		} else if ("searchDataResults.mobi".equals(viewer.getParams().get("next"))) {
			if (RecordForm.history != null && RecordForm.history.size() > 0) {
				RecordForm previousRecord = new RecordForm("record.mobi", true);
				previousRecord.setViewer(viewer);
				previousRecord.restorePrevious();
				viewer.removeLastForm();
				previousRecord.loadContent();
				busy = false;
				return;
			} else {
				viewer.getParams().put("next", "record.mobi");
				super.handleCommand(code);
			}
		} else {
			viewer.getParams().put("next", "record.mobi");
			super.handleCommand(code);
		}
	}

	public final void onResult(int result) {
		// nine results per page; the tenth entry requests more
		if (controller.getItemCount() >= 10 && result == 9) {
			// With the flag set, loadContent keeps the current names instead of popping history.
			moreRequested = 1;
			refresh();
		} else if (result >= controller.getItemCount()) {
			busy = false;
			controller.reset();
		} else {
			viewer.getParams().clear();
			// Maps the on-screen index to the full ids vector; for example, entry 3 on page 2
			// gives 3 + 2*9 = 21.
			int i = result + (page * 9);
			String id = (String) ids.elementAt(i);
			viewer.getParams().put("recordId", id);
			viewer.getParams().put("next", "record.mobi");
			new Thread(viewer).start();
		}
	}

	public final void loadContent() {
		// A timeout is shown as error 10.
		if (!runWithTimeout(this)) {
			showError(new TimeOutException(10));
		}
		if (errorShown) {
			return;
		} else if (!autoRun || page != 0 || moreRequested != 0 || history == null || history.size() <= 0) {
			if (ids == null) {
				viewer.getParams().put("next", getSearchPage());
				viewer.getParams().put("noResults", "true");
				viewer.setJumpedFlag();
				new Thread(viewer).start();
				return;
			}
		} else {
			// Returning in autoRun mode on page 0 restores the names saved by the last select or
			// code 21 and pops them off the stack.
			names = (Vector) history.lastElement();
			page = 0;
			history.removeElementAt(history.size() - 1);
		}
		String[] data = pageOf(names, page);
		controller = new ListScreen(data, this);
		// These menu codes are the ones handleCommand tests: 0 select, 5 back, 10 home.
		menuLabels.addElement(submitLabel);
		menuCodes.addElement(Integer.toString(0));
		menuLabels.addElement(backLabel);
		menuCodes.addElement(Integer.toString(5));
		menuLabels.addElement(titleHomeLabel);
		menuCodes.addElement(Integer.toString(10));
		addSearchCommand();
		viewer.getDisplay().setCurrent(controller);
	}

	public void run() {
		// In autoRun mode nothing is fetched; the static vectors from an earlier run stay in use.
		if (autoRun) {
			return;
		}
		page = 0;
		moreRequested = 0;
		Hashtable itemMap;
		String url = Navigator.buildUrlWithTitle(getSearchPage(), viewer);
		DocumentLoader loader = new DocumentLoader();
		try {
			itemMap = loader.parseDocument(url, new String[] { "ids", "names" });
		} catch (Exception ex) {
			showError(ex);
			return;
		}
		// ids and names are parallel: position i in each belongs to the same result.
		ids = (Vector) itemMap.remove("ids");
		names = (Vector) itemMap.remove("names");

	}

}
