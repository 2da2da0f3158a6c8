package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStoreException;

import mobi.calrero.Navigator;

/**
 * Title catalog browser screen.
 */

public final class TitleCatalog extends BaseForm implements Runnable
{		
	/**
	 * Shared by every instance: nextPage moves to the next page, previousPage moves back one, and
	 * resetPageIndex returns to the first page.
	 */
	private static  int pageIndex = 0;
	private static String mainPageName = "mainPage1.mobi";
	
	public static void resetPageIndex() {
		pageIndex = 0;
	}
	
	public final int getPageIndex()
	{		
		return pageIndex;
	}

	/**
	 * Runs under runWithTimeout from loadContent and loads titles only when none are held yet. A
	 * failure to open the DRM store, or a refused registration, is shown and leaves the titles as
	 * they were.
	 */
	public final void run() {
		TitleCatalog tc = this;
		
		/*titles = previously stored titles*/
		if (titles == null || titles.size() == 0) {
			
			String key = Messages.lookup("auto_drm");
			String c;

			if ((c = Messages.lookup("carrier")) != null) 
			{
				// A key that begins with the carrier value is loaded directly, without the DRM
				// store.
				if (key.startsWith(c)) {
					try {
						loadTitlesKey(key);
					
						return;
					}  catch (Exception e) {
						showError(e);
						return; 
					}
				}
			}

			AutoDrmStore store1;
			try {
				store1 = new AutoDrmStore();
			} catch (RecordStoreException e) {
				showError(e);
				return;
			}
			boolean isNew = store1.isDrmNew();
			// a new DRM key has to be registered before the titles are loaded
			if (!isNew || tc.registerDrm(store1.getDrmKey())) {
				try {
					tc.loadTitlesDrm();
					return;
				} catch (Exception e) {
					showError(e);
					return; 
				}
			}
		}
	}
	
	public final void commandAction(Command c, Displayable d) {}
	

	/**
	 * Code 0 opens the highlighted row, code 13 exits, and every other code goes to the base form.
	 */
	public final void handleCommand(int command) 
	{		
		// select
		if (command == 0) 
		{			
		
			onResult(controller.getSelectedIndex());
			return;
		}	
		// exit: ask for confirmation first
		else if(command == 13)
		{
			// The first exit request only turns on the yes/no prompt and clears busy so the answer
			// is accepted; a second request while that prompt is up closes the application.
			if(!(controller.yesNoMode))
			{
				controller.selecting=false;
				controller.yesNoMode=true;
				controller.enableConfirmMode();
				busy=false;
				return;
			}
			else viewer.exitApp();
		}
		else
		{
			super.handleCommand(command);
			return;
		}
	}

	/**
	 * Opens the title at the given row of the current page.
	 */
	public final void onResult(int itemIndex){		
		
		// last row of a full page
		if(controller.getItemCount()==10&&itemIndex==9){
			refresh();
			return;
		}
		
		// Rows past the end of the list, for example from a digit key, just unlock the list.
		if(itemIndex>=controller.getItemCount()){
			busy=false;
			controller.reset();
			return;
		}
		else{
		
			// Each page holds 9 titles, and its tenth row leads to the next page, so row 3 on page
			// 2 is title 2 * 9 + 3 = 21.
			itemIndex = pageIndex * 9 + itemIndex;			

			BookTitle selectedTitle = (BookTitle) titles.elementAt(itemIndex);
		
			setTitle(selectedTitle);
			viewer.getParams().put("next",mainPageName);
			(new Thread(viewer)).start();
		}
		
	}

	public final void loadContent(){
		String error = null;
		
		/* Titles are loaded in run(). */
		if (!runWithTimeout(this)) 		
		{
			// The timeout is reported with code 8, and the errorShown check below then stops
			// loading.
			showError(new TimeOutException(8));			
		}
		if (errorShown)
		{			
			return;
		}
		name = getFormName();
		
		Vector home=new Vector();
		// Expired titles take precedence over invalid ones; either case shows only the error, with
		// an empty list and no menu.
		if(expiredTitles!=null&&expiredTitles.size()!=0)
		{			
			error=Messages.getString("drm_expired");
		}
		
		else if(invalidTitles!=null&&invalidTitles.size()!=0)
		{			
			error=Messages.getString("drm_invalid");
		}
		else{
			for(int i=0;i<titles.size();i++){			
				home.addElement(((BookTitle)titles.elementAt(i)).getName());			
			}			
			// Precondition: titles holds at least one entry here.
			viewer.setTitle(((BookTitle)titles.elementAt(0)));
			
			Navigator.collectGarbage();
			// A single title skips the list and opens its main page directly.
			if(home.size()==1){//if only one title 
				viewer.getParams().put("next",mainPageName);
				(new Thread(viewer)).start();
				return;
			}
			else{			
					// Mode 1 makes ListScreen use the chosen title's name as the heading of later
					// lists.
					mode = 1;
			}
		}
		
		String[] pageItems = pageOf(home, pageIndex);
		controller = new ListScreen(pageItems,this);
		
		if (error != null){
			controller.setPrompt(Messages.getString("error"));
			controller.setNotice(error);
		 		
		}
		else{
			controller.setStatusText(Messages.getString("exit_confirm"));
			menuLabels.addElement(submitLabel);
			menuCodes.addElement(Integer.toString(0));
			
			// Only the first page gets bookmarks, about, help and exit; later pages get back
			// instead.
			if(pageIndex==0){
				menuLabels.addElement(bookmarksLabel);
				menuCodes.addElement(Integer.toString(14));	
				menuLabels.addElement(aboutLabel);
				menuCodes.addElement(Integer.toString(4));	
				menuLabels.addElement(helpLabel);
				menuCodes.addElement(Integer.toString(3));	
				addSearchCommand();
				menuLabels.addElement(Messages.getString("exit"));
				menuCodes.addElement(Integer.toString(13));
			}else{
				addSearchCommand();
				menuLabels.addElement(backLabel);
				menuCodes.addElement(Integer.toString(5));
			}
		}
		viewer.getDisplay().setCurrent(controller);
	}


	public final void previousPage()
	{
		pageIndex--;
	}


	public final String getFormName() {
		return "titles.mobi";
	}	


	public final void nextPage()
	{
		pageIndex++;
	}
}
