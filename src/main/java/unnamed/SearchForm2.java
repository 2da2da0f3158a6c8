package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class SearchForm2 extends PagedResultsForm {
	
	public final void onPrepare() {
		page++;
	}

	public final String getFormName() {
		return "searchTitlesResults.mobi";
	}

	public SearchForm2(String nam, boolean isSubform) {
		super(nam, isSubform);
	}

	final String getSearchPage() {
		return "searchTitles.mobi";
	}

	final String getResultsPage() {
		return "searchTitlesResults.mobi";
	}

	public final void commandAction(Command c, Displayable d) {}

}
