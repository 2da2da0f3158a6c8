/*
 * Supplies SearchScreen with this form's name and the form its results go to.
 */
package unnamed;

public final class SearchTitlesForm extends SearchScreen
{

	public final String getFormName()
    {
        return "searchTitles.mobi";
    }

    public SearchTitlesForm(String formName, boolean autoRun)
    {
        super(formName, autoRun);
    }

	final String getNextTarget() 
	{
		return "searchTitlesResults.mobi";
	}
	

}
