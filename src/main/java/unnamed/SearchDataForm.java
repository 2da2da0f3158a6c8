/*
 * Search screen whose form name is searchData.mobi, sending results to searchDataResults.mobi;
 * selecting does nothing.
 */
package unnamed;

public final class SearchDataForm extends SearchScreen {

	public final String getFormName() {
		return "searchData.mobi";
	}

	public final void onResult(int select) {
	}
	
	final String getNextTarget() {
		return "searchDataResults.mobi";
	}

	public SearchDataForm(String formName, boolean autoRun) {
		super(formName, autoRun);
	}
}
