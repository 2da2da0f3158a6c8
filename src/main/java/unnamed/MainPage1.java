/*
 * Fixed first page of the main listing for PageListing. It supplies the items, item ids, next-page
 * flag and page index through getters and setters, with mainPage2.mobi as the next page. All of
 * this state is static, so it survives across instances and is shared by them. Creating an
 * instance clears the image cache.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class MainPage1 extends PageListing {
	
	final void setHasNext(boolean next) {
		hasNext = next;
	}
	
	private static boolean hasNext;
	
	final boolean hasNextPage() {
		return hasNext;
	}
	
	private static Vector items = null;
	
	final Vector getFixedItems() {
		return items;
	}
	
	final void setPageItems(Vector items) {
		MainPage1.items = items;
	}
	
	private static Vector itemIds = null;
	
	final Vector getItemIds() {
		return itemIds;
	}
	
	final void setItemIds(Vector ids) {
		itemIds = ids;
	}
	
	public final void commandAction(Command c, Displayable d) {
	}

	public final String getFormName() {
		return "mainPage1.mobi";
	}
	
	/**
	 * The index starts at 0 even though getStartPage reports 1.
	 */
	private static int page = 0;

	public final int getPageIndex() {
		return page;
	}

	public final void nextPage() {
		// nextPage and previousPage move page in opposite directions, so each nextPage is meant to
		// pair with one previousPage.
		page++;
	}

	public final void previousPage() {
		page--;
	}

	final String getNextPageUrl() {
		return "mainPage2.mobi";
	}
	
	final String getPageUrl() {
		return "mainPage1.mobi";
	}

	public MainPage1(String name, boolean autoRun) {
		super(name, autoRun);
		ImageCache.clear();
	}

	final int getStartPage() {
		return 1;
	}

}
