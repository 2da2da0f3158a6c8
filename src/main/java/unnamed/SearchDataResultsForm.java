/*
 * Sets the names a paged results list uses for a data search. The search page is searchData.mobi,
 * and the form and results page are both searchDataResults.mobi.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Results of a data search, or of a custom category.
 */
public final class SearchDataResultsForm extends PagedResultsForm {

	public SearchDataResultsForm(String name, boolean autoRun) {
		super(name, autoRun);
	}

	/**
	 * Stepping on adds one to the inherited page counter.
	 */
	public final void nextPage() {
		page++;
	}

	public final String getFormName() {
		return "searchDataResults.mobi";
	}

	final String getSearchPage() {
		return "searchData.mobi";
	}

	final String getResultsPage() {
		return "searchDataResults.mobi";
	}

	public final void commandAction(Command c, Displayable d) {
	}
}
