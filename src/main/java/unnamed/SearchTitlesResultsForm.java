/*
 * Title-search variant of the paged results form. It names searchTitles.mobi as its search page
 * and itself as the results page, and nextPage advances the shared static page index.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class SearchTitlesResultsForm extends PagedResultsForm {
	
	public final void nextPage() {
		page++;
	}

	public final String getFormName() {
		return "searchTitlesResults.mobi";
	}

	public SearchTitlesResultsForm(String name, boolean autoRun) {
		super(name, autoRun);
	}

	final String getSearchPage() {
		return "searchTitles.mobi";
	}

	final String getResultsPage() {
		return "searchTitlesResults.mobi";
	}

	public final void commandAction(Command c, Displayable d) {}

}
