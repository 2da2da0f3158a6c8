/*
 * Draws a scrolling list of strings under a header whose title slides sideways, and reports the
 * chosen row to its owning form through onResult. keyPressed filters keys through a fixed order of
 * states (loading, error, pending message, yes/no prompt, empty list) before it handles softkeys,
 * up/down scrolling and digit selection. A row is reported once, and further keys are ignored
 * until reset. paint draws an error screen, a loading screen, the owner's options menu or the
 * list; the first list paint starts a thread whose run loop keeps repainting to animate the title.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import mobi.calrero.Navigator;

/**
 * Screen displayed a list of strings. From this screen user can choose one
 * of many selections ie. titles, chapters, search results etc.
 */
public final class ListScreen extends BaseScreen
{

	/**
	 * Highlighted row within items; digit selection overwrites it with the 0-based row that is
	 * reported.
	 */
	private int selectedRow;
    /**
     * Set when a row is reported to the owner; keyPressed then ignores keys until reset clears it.
     */
    private boolean selectionLocked;
    /**
     * Index of the first item drawn; the up and down keys and the scroll check in paint move it.
     */
    private int scrollOffset;
    /**
     * Rows that fit below the header; estimated in the constructor, then recomputed on each list
     * paint from the actual start position.
     */
    private int visibleRows;
    /**
     * Index of the highlighted item as last drawn by paint, used by the up and down keys to decide
     * when to scroll.
     */
    private int lastSelected;
    private String[] items;
    private BaseForm owner;
    private boolean firstPaint = true;
	/**
	 * Vertical shift of the list; when at the top, the up key raises it back towards 0 one line at
	 * a time.
	 */
	private int yOffset = 0;
	
	private Thread animThread = null;
	/**
	 * Static, so the sliding title's position is shared by every list screen; each constructor
	 * restarts it at three widths of W.
	 */
	private static int labelX = 10;
	
    public ListScreen(String strings[], BaseForm listener)
	{	
		// A null array is kept as an empty list, so paint and getItemCount always have one.
		items = strings != null ? strings : new String[0];
		owner = listener;		
		lineHeight = (short)boldFont.getHeight();
		
		visibleRows = (headerBottom - background.getHeight() - whiteTile.getHeight() - Navigator.cursorImage.getHeight()) / lineHeight; 

		labelX = boldFont.stringWidth("W") * 3 ;
		
		// The title follows the owning form: the bookmarks and titles forms get their own labels,
		// otherwise mode 1 shows the current book title's name.
		if("bookmarks.mobi".equals(owner.getFormName()))
			title = Messages.getString("bookmarks");
		else if("titles.mobi".equals(owner.getFormName()))
			title = Messages.getString("choose_title");
		else if(BaseForm.mode == 1)
			title = owner.viewer.title.getName();
		else title = Messages.getString("app_title");
		
		// The thread is only created here; the first list paint that finds dirty set starts it,
		// and pendingAction 1 keeps its run loop repainting.
		animThread = new Thread(this);
		pendingAction = 1;
		dirty = true;
		loadingActive =false;

    }    
   
	/**
	 * @return the selected row
	 */
	public final int getSelectedIndex()
    {
        return selectedRow;
    }

    
    /**
	 * @see unnamed.BaseScreen#run()
	 */
	public final void run() 
	{
		// While loading in threadState 1 it repaints every two seconds, then every 100 ms as long
		// as pendingAction stays 1, which drives the title slide.
		while(loadingActive && threadState == 1)
		{
			refresh();
			try
			{
				Thread.sleep(2000);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			
		}
		
		while (pendingAction == 1) 
		{
			try 
			{
				refresh();
				Thread.sleep(100);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}		
	}

	
	/**
	 * Releases the lock set when a row was reported and highlights the first row again, so the
	 * owner can turn down a row past the end.
	 */
	public final void reset()
    {
        selectionLocked = false;
        selectedRow = 0;
    }
	
	protected final void keyRepeated(int keyCode)
	{
		// Only keys mapped to the UP or DOWN game actions repeat, by re-entering keyPressed.
		switch(getGameAction(keyCode))
		{
			case UP:
			case DOWN:
				 keyPressed(keyCode);
				break;
			default:			
				break;
		}
	} 
	
	

    protected final void keyPressed(int keyCode)
    {

    				
        // Checks run in this order: loading swallows every key, an error exits on -22, and a
        // pending message is dismissed by any key.
        if(loadingActive)
			return;
        
        
      	        if(errorText != null && keyCode == -22)
        {
        	
        	owner.viewer.exitApp();
        	return;
        }
        
        if(pendingMessage != null)
        {
        	// With skipSplash set, dismissing the message clears the flag and exits the app;
        	// otherwise clearError on the base screen handles it.
        	if(Navigator.skipSplash)
        	{
        		Navigator.skipSplash=false;
        		owner.viewer.exitApp();
        		return;
        	}
        	else
        	{
				super.clearError(owner);
				return;
			}
        }
       
        // In yes/no mode, or on the error form, only keys -20, -21 and -22 get through.
        if ( (yesNoMode && keyCode!=-22 &&keyCode!=-20 && keyCode!=-21)
			|| (owner.getFormName().equals("error.mobi") && keyCode != -22 && keyCode != -20 && keyCode != -21)  ) 
        	return;     
        
        
        
		if(keyCode == -2 || keyCode == -5)
			return;

		// An empty list likewise accepts only those three keys.
		if((items == null || items.length == 0) && keyCode != -21 && keyCode != -22 && keyCode != -20)
			return;

		// With an error shown, keys other than -22 stop here.
		if( pendingMessage != null || errorText != null) 
        	return;
		
        // Synchronized, so the lock check and the handling of one key happen as a single step.
        synchronized(this)
        {
			if (selectionLocked) 
				return;
			
			boolean actionTaken = true;        	
        	  	
			//user pressed on Back/first SoftKey key
			if((keyCode == -22 || keyCode == -20)
					&& !rightKeyLabel.equals("No") && prompt == null)
			{	 
				// selectItem runs the softkey's action; an index of 5, or a menu entry labelled
				// Delete, needs a repaint afterwards.
				selectItem(owner);			
				if((selectedIndex == 5) || ((owner.menuLabels != null) && ((owner.menuLabels.size()) > selectedIndex) &&  
					(((String)owner.menuLabels.elementAt(selectedIndex)).equals("Delete"))))
				{
					refresh();
				}
				return;
			}
			
			else if((keyCode == -22 || keyCode == -20)&& rightKeyLabel.equals("No")){
				 // Here the left softkey answers the yes/no prompt: the titles form, or the main
				 // page in mode 0, gets command 13, and the bookmarks form gets 16.
				 yesNoMode = true;				  				
				
				if((BaseForm.mode == 0 && owner.getFormName().equals("mainPage1.mobi")) || owner.getFormName().equals("titles.mobi"))
					owner.handleCommand(13);
				else if(owner.getFormName().equals("bookmarks.mobi"))
					owner.handleCommand(16);
				return;
			}

			
			//user press Right SoftKey key  // options
			else if(keyCode == -21 && !rightKeyLabel.equals("Options") && !rightKeyLabel.equals("Cancel")&& !rightKeyLabel.equals("No"))
			{
				
				  //handle digit keys and arrow keys, also common softkey labels coz these screens do not 
				 //have options
				activateRightKey(owner);
				refresh();
				return;				
			}
			else if(keyCode == -21 && (rightKeyLabel.equals("Options")|| rightKeyLabel.equals("Cancel"))) 
			{
				// Opens or closes the owner's options menu with index 1 highlighted; closing
				// collects garbage first.
				selectedIndex = 1;
				if(!selecting)
				{
					repaintBackground = true;
					toggleSelectMode();
				}
				else
				{
					Navigator.collectGarbage();
					toggleSelectMode();
				}
				return;
			}
			
			else if(keyCode == -21 && rightKeyLabel.equals("No")){
				 // Leaving yes/no mode restores the softkeys.
				 yesNoMode = false;				  
				 resetSoftKeyMode();
				 refresh();
				 return;
			}
			
			
			
			
			// up
			else if(keyCode == -1)
			{
				if(selecting)
					moveSelection(1, owner.menuLabels.size());
				else
				{
					// Scrolls up only when the highlighted row is at or above the top visible
					// item; at the top the left arrow is hidden.
					if(lastSelected<=scrollOffset && scrollOffset>0){
						scrollOffset--;
						showRightArrow=true;							 
					}
					else if(showLeftArrow && scrollOffset<=0){
						showLeftArrow=false;
						refresh();
					}
					
					if(scrollOffset == 0 && yOffset<0)
					{
						yOffset+=lineHeight;
					}

					boolean moved = false;
					if(selectedRow > 0)
					{
						moved=true;
						selectedRow--;					
					}
									
	       			if(moved)
	       			{
	       				refresh();
	       			}	
				}
				return;
			}
			// down
			else if(keyCode == -6)
			{
				if(selecting)
					moveSelection(0, owner.menuLabels.size());
				else
				{
					boolean moved = false;
					int itemCount=items.length;
						
					// Scrolls down once the highlighted row reaches visibleRows and more items
					// remain; with 5 visible rows and 12 items, scrolling continues while
					// scrollOffset is at most 7.
					if(lastSelected>=visibleRows && lastSelected<itemCount && scrollOffset<=(itemCount - visibleRows))
					{
						showLeftArrow=true;
						scrollOffset++;
						moved=true;
					}
					
					else if(showRightArrow && scrollOffset>0){
						showRightArrow=false;
						refresh();
					}
					
					// The highlight stops on the last item.
					if((selectedRow+1) < items.length)
					{
						moved=true;
						selectedRow++;
					}
					if(moved)
					{
						refresh();
					}
				}
				return;
			}
			else
			{
				//user selected with digit key codes  
				if(selecting)
				{
					// In options mode a digit picks a menu entry, so no row is reported.
					handleDigitKey(keyCode,owner);
					actionTaken=false;
					refresh();  
				}
				else
				{
					int n = keyToDigit(keyCode); 
					
					// A value above the item count is ignored, and a result of -1 also ends
					// handling.
					if(items.length<n)
	    				return;
					// '*' key
					if(keyCode == KEY_STAR)
					{
						handleStarKey(owner);
						return;
					}
					if(n == -1) return;
					selectedRow = n;
					
					if(selectedRow == -1 || items.length<selectedRow)
						actionTaken=false;
				}
			}

	
			// Repaints and pauses 75 ms so the highlight shows, then locks the list and reports
			// the row.
			if(actionTaken)
            {
                repaint();
                try
                {
                	Thread.sleep(75);
				}					
								
                catch (InterruptedException e){}

                selectionLocked = true;
                // digit keys are 1-based, key 0 selects the tenth row
                if (selectedRow == 0){
                	selectedRow = 9;
                }else{
                	selectedRow = selectedRow - 1;	
                }
              	
                // The owner is told of every row and handles rows past the end.
                owner.onResult(selectedRow);
            }
		}
    }
    
    
    /**
     * Returns count of elements in item stored.
     * @return the number of items
     */
    public final int getItemCount()
    {
    	return items.length;
    }

    protected final void paint(Graphics g)
    {
   	    			
    	// The first paint always starts on row 0.
    	if(firstPaint){
    		selectedRow=0;
    		firstPaint = false;
    	}

    	// errorText replaces the list with a full error screen.
    	if(errorText != null)
        {
			 paintBackground(g);
			 String errorTitle = "Error";			 

			 // draw errorTitle
			 g.setFont(boldFont);
			 g.setColor(255,255,255);

			 for (int i = 0; i < getWidth(); i++){
			 	g.drawImage(background, i, 0, Graphics.TOP | Graphics.LEFT);								
			 }

			 g.drawString(errorTitle, (screenWidth / 2) - (boldFont.stringWidth(errorTitle) / 2), 3, Graphics.TOP | Graphics.LEFT);

			 // draw error message
			 g.setColor(0);


			 int yPos = background.getHeight() + 10;

			 drawWrappedText(g, Graphics.TOP | Graphics.LEFT, errorText,screenWidth - 20, 10, yPos );

			// draw screen soft keys
			paintSoftKeys(g, owner.menuLabels);
        	return;
        }
        else if(threadState == 1 && loadingActive)
        {
        	paintLoading(g);
        	return;
        }
    	else if(loadingActive)
		{
			return;     		
		}
    
    	// In options mode the owner's menu replaces the list; the softkeys are drawn only when not
    	// busy.
    	if(selecting)
		{
			paintOptionsMenu(g, owner);
            if (!isBusy())
                paintSoftKeys(g, owner.menuLabels);
            return;
		}
    	
		paintHeader(g);
    	
    	// With no pending action, the list area is cleared to white first.
    	if(pendingAction == 0)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(0, Navigator.cursorImage.getHeight()+whiteTile.getHeight(),
					screenWidth, getHeight());
    		
			g.setColor(0, 0, 0);
			g.setFont(defaultFont);
		}
    	
		g.setClip(0, 0, getWidth(), getHeight());
		
		int headerY;		
		
		int xStart = boldFont.stringWidth("W");
		
		// The header strip starts below the cursor image, is one whiteTile high and is tiled
		// across the width.
		headerY = Navigator.cursorImage.getHeight();
		
		g.setClip(0, headerY, screenWidth, whiteTile.getHeight());
		
		g.setColor(0xFFFFFF);
		g.fillRect(0, headerY, screenWidth, whiteTile.getHeight());
				
		// draw screen header
		g.setFont(boldFont);
		g.setColor(0);
		
		for (int i = 0; i < getWidth(); i++){
			 g.drawImage(whiteTile, i, headerY, Graphics.TOP | Graphics.LEFT);								
		}


		// scrolling title
		g.setClip(xStart, headerY, screenWidth -(xStart<<1), whiteTile.getHeight());
		g.drawString(title, labelX, headerY, Graphics.TOP | Graphics.LEFT);
		// The title slides one pixel left per paint and wraps to the right edge once its right end
		// reaches xStart, or has passed it (labelX is shared by all list screens); with xStart 10
		// and a title 80 wide, that happens at labelX -70.
		labelX = ((labelX+boldFont.stringWidth(title)) - xStart <= 0) ? (screenWidth - xStart) : (labelX-1);
		

		// The list starts two pixels under the header, shifted by yOffset.
		int yPos = headerY + whiteTile.getHeight() + 2 + yOffset;
		
		 // A prompt replaces the list: it is centred, with any pending message one line below it,
		 // and that message is cleared so it shows once.
		 if (prompt != null)		 
		 {
			g.setClip(0, Navigator.cursorImage.getHeight()+whiteTile.getHeight()-2,
    				screenWidth, headerBottom-background.getHeight());
			
			g.drawString(prompt, screenWidth/2, yPos, Graphics.TOP | Graphics.HCENTER);
			
			if (pendingMessage != null)
			{
				g.drawString(pendingMessage, screenWidth/2, yPos + lineHeight + 5, Graphics.TOP | Graphics.HCENTER);
				pendingMessage = null;
			}
			// draw screen soft keys
			paintSoftKeys(g, owner.menuLabels);
            
			return;
		 }
		 
		 // Whole lines between yPos and headerBottom, less one; with yPos 40, headerBottom 300 and
		 // lineHeight 20 this gives (300-40-20)/20 = 12.
		 visibleRows = (headerBottom - yPos - lineHeight)/lineHeight;
		 
		 g.setClip(0, Navigator.cursorImage.getHeight()+whiteTile.getHeight()-2,
    				screenWidth, headerBottom-background.getHeight());
		
		 int itemY = yPos;
		 String item;
		 int selectedY = 0;
		 
		 
		 // The selected row is bold and wrapped over as many lines as it needs, pushing itemY
		 // below it; other rows are grey, one line, and truncated to fit beside their digit image.
		 for (int index = scrollOffset; index < items.length; index++)
		 {
			item = items[index];
			int startX=0;
			
			//selected item
			 if(selectedRow == index)
			 {
				 g.setFont(boldFont);
	             if(Navigator.digitImages[index] != null) {
	            	 drawImageAtLeft(g, Navigator.digitImages[index], 5, itemY + boldFont.getHeight()/2 + 1);
	            	 startX=startX+(Navigator.digitImages[index]).getWidth();
	            } 
					 
				   g.setColor(0xbbddef);
				   g.drawLine(0, itemY, screenWidth, itemY);				   
				   
				   g.setColor(0);
				   g.setFont(boldFont);
				   
				   // selectedY records where the selected row's text ended, for the scroll check
				   // after the loop.
				   selectedY = itemY = drawWrappedText(g, Graphics.TOP | Graphics.LEFT, item, screenWidth - startX - 20, 10 +startX, itemY);
				   
				   lastSelected = index;
				   
				   g.setFont(defaultFont);				   
			 }
			 
			 //non selected items
			 else
			 {
                g.setColor(0xbbddef);
                g.drawLine(0, itemY, screenWidth, itemY);
                g.setColor(0);               
                
				if (Navigator.digitImages[index] != null)
				{					
					int digitYPosition = itemY + (itemFont.getHeight() / 2 + 2);
	
					drawImageAtLeft(g, Navigator.digitImages[index], 5, digitYPosition);
					startX=startX+(Navigator.digitImages[index]).getWidth();
				}			 
				
			    g.setFont(defaultFont);
			    			    
				if(defaultFont.stringWidth(item)>(screenWidth-startX))
					 item = truncateText(screenWidth-startX, item);
				g.setColor(0x969696);				 				
				g.drawString(item,10+startX, itemY+2, Graphics.TOP | Graphics.LEFT);
			}
			
			// Each row advances by lineHeight plus 2 pixels of spacing.
			itemY += (lineHeight + 2);
			
			
		}

		// selected item below the visible area: scroll down
		if((selectedY + lineHeight + 2) > (getHeight() - background.getHeight()) && scrollOffset<items.length && scrollOffset!=selectedRow){
			scrollOffset++;
			refresh();
			return;

		}
		
		//draw bottom line
    		g.setColor(0xbbddef);
    		g.drawLine(0, itemY, screenWidth, itemY);
		
		// A list running past headerBottom turns the right arrow on.
		if((itemY) > (headerBottom)) showRightArrow = true;
		// draw screen soft keys
		paintSoftKeys(g, owner.menuLabels);
		
		paintArrows(g);
		 
		//gets error from owner base form; without one, a text from setNotice stays
		if(owner.viewer.getParams().get("errorMessage") != null)
			pendingMessage=(String)owner.viewer.getParams().get("errorMessage");
		//pop up messages pops up on bottom
		if(pendingMessage != null)
		{			
			// The key prompt is drawn after the message unless skipSplash is set.
			paintMessageBox(g,Navigator.skipSplash ? pendingMessage : pendingMessage + " " +Messages.getString("press_any_key_to_continue"));
		}		
		
		
		if(yesNoMode)
		{
			paintMessageBox(g,statusText);
		}
		
		 
		 
		 // dirty is cleared before the start, so later paints never start the thread again.
		 if (animThread != null && dirty)
		 {
			 dirty = false;
			 threadState = 0;
			 animThread.start();
		 }
		 
		 if (menuMode != 0)
		 {
			 menuMode = 0;
		 }
    }
    /**
     * The string is shown as a pop-up on the next list paint, and a key press dismisses it.
     */
    public final void setNotice(String string)
    {
        pendingMessage = string;
    }

    /**
     * A non-null error replaces the list with a full error screen, where key -22 exits the app.
     */
    public final void setError(String string)
    {
        errorText = string; 
    }
    
    /**
     * A non-null prompt replaces the list with a centred line of text.
     */
    public final void setPrompt(String string)
    {
        prompt = string;
    }
}
