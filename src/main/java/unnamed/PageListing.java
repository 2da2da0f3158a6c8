package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import mobi.calrero.Navigator;

/**
 * A main page of a title: a list of items fetched from getPageUrl(). Picking an item opens
 * getNextPageUrl() for it when the page has a next level, otherwise the item's record. A reply
 * that carries a record's data, or names another form as "next", is opened straight away.
 */
public abstract class PageListing extends BaseForm implements Runnable {

	/**
	 * Set by run() when the reply names another form as "next"; loadContent then hands over to the
	 * viewer instead of showing the list.
	 */
	private boolean jumped = false;

	public PageListing(String name, boolean autoRun) {
		this.name = name;
		this.autoRun = autoRun;
	}

	abstract void setHasNext(boolean next);

	abstract boolean hasNextPage();

	abstract Vector getFixedItems();

	abstract void setPageItems(Vector items);

	abstract Vector getItemIds();

	abstract void setItemIds(Vector ids);

	abstract String getNextPageUrl();

	abstract String getPageUrl();

	abstract int getStartPage();

	/**
	 * A fresh load starts on the first page; a page shown again loads only when it has nothing
	 * yet, like the title home reached from a search.
	 */
	public void run() {
		if (autoRun && getFixedItems() != null) {
			return;
		}
		// Rewinds through previousPage so the subclass's static page counter ends at 0.
		while (getPageIndex() > 0) {
			previousPage();
		}
		Hashtable reply;
		try {
			reply = new DocumentLoader().parseDocument(Navigator.buildUrlWithTitle(getPageUrl(), viewer),
					new String[] { "names", "ids" });
		} catch (Exception e) {
			showError(e);
			return;
		}
		// names and ids are removed first, so only the rest of the reply, when there is any,
		// replaces the viewer params.
		setPageItems((Vector) reply.remove("names"));
		setItemIds((Vector) reply.remove("ids"));
		// A missing hasNext counts as true; only the exact string "false" turns it off.
		setHasNext(!"false".equals(reply.get("hasNext")));
		if (reply.size() != 0) {
			viewer.setParams(reply);
		}
		if (reply.get("data") != null) {
			// A reply that carries record data is sent on to the record form.
			reply.put("next", "record.mobi");
		}
		String next = (String) viewer.getParams().get("next");
		// A "next" that is absent or equal to this form's name builds the list here.
		jumped = next != null && !next.equals(getFormName());
	}

	public void loadContent() {
		// On timeout, error code 12 is shown and the load thread keeps running.
		if (!runWithTimeout(this)) {
			showError(new TimeOutException(12));
		}
		if (errorShown) {
			return;
		}
		if (jumped) {
			viewer.setJumpedFlag();
			new Thread(viewer).start();
			return;
		}
		// A negative index, such as MainPage3's -1, counts as page 0.
		int page = getPageIndex() > 0 ? getPageIndex() : 0;
		controller = new ListScreen(pageOf(getFixedItems(), page), this);
		menuLabels.addElement(submitLabel);
		// Code 0 is the select key; handleCommand sends it to onResult.
		menuCodes.addElement(Integer.toString(0));
		// Back is offered on later pages and on every level below the first.
		if (page > 0 || getStartPage() > 1) {
			menuLabels.addElement(backLabel);
			menuCodes.addElement(Integer.toString(5));
		}
		if (getStartPage() > 1) {
			menuLabels.addElement(titleHomeLabel);
			menuCodes.addElement(Integer.toString(10));
		}
		if (mode == 1) {
			menuLabels.addElement(mainMenuLabel);
			menuCodes.addElement(Integer.toString(12));
		}
		addSearchCommand();
		// The first page of the first level is the home page of the title.
		if (page == 0 && getStartPage() == 1) {
			menuLabels.addElement(bookmarksLabel);
			menuCodes.addElement(Integer.toString(14));
			menuLabels.addElement(aboutLabel);
			menuCodes.addElement(Integer.toString(4));
			menuLabels.addElement(helpLabel);
			menuCodes.addElement(Integer.toString(3));
			if (mode == 0) {
				controller.setStatusText(Messages.getString("exit_confirm"));
				menuLabels.addElement(Messages.getString("exit"));
				menuCodes.addElement(Integer.toString(13));
			}
		}
		viewer.getDisplay().setCurrent(controller);
	}

	public final void handleCommand(int code) {
		// Keys pressed while a command is still running are dropped.
		if (busy) {
			return;
		}
		busy = true;
		if (code == 0) {
			onResult(controller.getSelectedIndex());
		} else {
			super.handleCommand(code);
		}
	}

	public final void onResult(int row) {
		if (pageRow(row)) {
			return;
		}
		int page = getPageIndex() > 0 ? getPageIndex() : 0;
		// Page 2, row 4 gives id index 22; the ids must be in step with the names.
		String id = (String) getItemIds().elementAt(page * 9 + row);
		// A page with a next level opens that level for the item; otherwise the item's record
		// opens.
		if (hasNextPage()) {
			viewer.getParams().put("pageId", id);
			viewer.getParams().put("next", getNextPageUrl());
		} else {
			viewer.getParams().put("recordId", id);
			viewer.getParams().put("next", "record.mobi");
		}
		new Thread(viewer).start();
	}
}
