package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Paging state is static and shared by all instances.
 */
public final class MainPage1 extends PageListing {
	
	final void setHasNext(boolean next) {
		flag = next;
	}
	
	private static boolean flag;
	
	final boolean hasNextPage() {
		return flag;
	}
	
	private static Vector list = null;
	
	final Vector getFixedItems() {
		return list;
	}
	
	final void setPageItems(Vector items) {
		list = items;
	}
	
	private static Vector savedList = null;
	
	final Vector getItemIds() {
		return savedList;
	}
	
	final void setItemIds(Vector ids) {
		savedList = ids;
	}
	
	public final void commandAction(Command c, Displayable d) {
	}

	public final String getFormName() {
		return "mainPage1.mobi";
	}
	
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

	public MainPage1(String nam, boolean isSubform) {
		super(nam, isSubform);
		// Each new main page empties the shared image cache.
		ImageCache.clear();
	}

	/**
	 * Page numbers here start at 1.
	 */
	final int getStartPage() {
		return 1;
	}

}
