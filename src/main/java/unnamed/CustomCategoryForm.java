/*
 * Shows a paged list of custom categories fetched from the server and, on selection, hands the
 * chosen category's id to the search results form. Unless autoRun is set, loadContent fetches the
 * category names and their ids, keeps them in static lists and starts at page 0; with autoRun it
 * reuses the lists already held, at the current pageIndex. handleCommand either moves to the next
 * page by loading this form again or puts the chosen id into the viewer params and starts the
 * viewer thread.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import mobi.calrero.Navigator;

/**
 * Custom Category Page
 */
public final class CustomCategoryForm extends BaseForm
{
	/**
	 * Static, so the page number is kept across instances of this form; nextPage and previousPage
	 * move it by one.
	 */
	private static int pageIndex = 0;
	private static Vector categories;
	private static Vector customIds;
	
	public final int getPageIndex()
	{		
		return pageIndex;
	}
	
	public CustomCategoryForm(String name,boolean autoRun)
	{
		this.name=name;
		this.autoRun = autoRun;
	}

	public final void loadContent()
	{
		try
		{
			if(!autoRun)
			{
			        pageIndex = 0;
					String locale=Messages.getString("locale");
					viewer.getParams().put("locale", locale);
					viewer.getParams().put("titleId", viewer.getTitle().getId());
					String url=Navigator.buildUrlWithTitle("customCategory.mobi",viewer);						
					DocumentLoader loader = new DocumentLoader();
					Hashtable h = loader.parseDocument(url, new String[]{"list","ids"});					
					// Both lists are removed from the parsed table, so only the remaining entries
					// are handed to the viewer as params.
					customIds = (Vector)h.remove("ids");
					categories = (Vector)h.remove("list");
					
					if(h!=null && h.size()!= 0)					
					viewer.setParams(h);
						
					if(viewer.getParams().get("type").equals("browse.mobi"))
					{
						
					}						
			}
		}
		catch(Exception e)
		{
			showError(e);			
			return;
		}
		
		// Only the current page of names is shown; the ids stay whole and are indexed by page
		// below.
		String[] pageItems = pageOf(categories, pageIndex);		
		controller = new ListScreen(pageItems,this);
		menuLabels.addElement(submitLabel);
		menuCodes.addElement(Integer.toString(0));
		menuLabels.addElement(backLabel);
		menuCodes.addElement(Integer.toString(5));
		menuLabels.addElement(titleHomeLabel);
		menuCodes.addElement(Integer.toString(10));
		addSearchCommand();
		viewer.getDisplay().setCurrent(controller);
	}
	
	public final void commandAction(Command c, Displayable d) {}
	public final void previousPage()
	{
		pageIndex--;
	}
 
	 public final void onResult(int itemIndex)
     {
		 handleCommand(0);  
     }
		
	 public final void handleCommand(int command) 
	 {			
		if(busy)
		    return;
		else
		    busy=true;
		 
		// select
		if (command == 0) 
		{
			int itemIndex = controller.getSelectedIndex(); 
			// last row of a full page opens the next page
			if(controller.getItemCount()==10&&itemIndex==9)
			{
				// A full page has ten rows, and its last row advances the page instead of choosing
				// a category.
				pageIndex++;		
				this.viewer.nextForm("customCategory.mobi");
			}			
			else
			{				
			
				// A row past the end of the list releases busy and the list lock instead of
				// selecting anything.
				if(itemIndex>=controller.getItemCount()){
					busy=false;
					controller.reset();
					return;
				}
		    	else                   
				{
		    		
		    		this.viewer.getParams().remove("type");
					// The chosen id is the parameter for the search results form; type is removed
					// first. Rows are page-relative, nine a page.
					this.viewer.getParams().put("customRecordId", customIds.elementAt(itemIndex + pageIndex * 9));
					this.viewer.getParams().put("next","searchDataResults.mobi");
					new Thread(viewer).start();
				}				
			}			
		}
		else
			super.handleCommand(command);

	}


	public final String getFormName() 
	{
		return "customCategory.mobi";
	}


	public final void nextPage()
	{
	        pageIndex++;
	}	 
	 
}
