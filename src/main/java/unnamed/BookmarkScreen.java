/*
 * Lists saved bookmarks a page at a time, opens the chosen one in the record viewer, and deletes
 * one after a yes/no confirmation. loadContent reads every bookmark, builds a ListScreen for the
 * current page and fills the soft-key menu. handleCommand and onResult map a selected row back to
 * the full bookmark vector by adding pageIndex*9. Navigation works by putting a target form name
 * into the viewer's parameters and starting the viewer on a new thread.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class BookmarkScreen extends BaseForm {
 /**
  * Static, so the page survives rebuilding this screen; resetPageIndex puts it back to the first
  * page.
  */
 private static int pageIndex = 0;
 private Vector bookmarks;
 private String[] labels;
 
 public static void resetPageIndex() {
  pageIndex = 0;
 }

 public BookmarkScreen(String formName, boolean autoRun) {
  name = formName;
  this.autoRun = autoRun;
 }

 public final int getPageIndex() {
  // Reports the current page number as the page index.
  return pageIndex;
 }


public final void commandAction(Command c, Displayable d) {
 }

public final void handleCommand(final int choice) {
 int index;
 Bookmarks bookmarksStore;
 Record bookmark;
 
 // A row past the labels only clears busy and does nothing else.
 if (controller.getSelectedIndex() > labels.length) {
  busy = false;
  return;
 }
 
 if (choice == 0) {

  onResult(controller.getSelectedIndex());
 } else if (choice == 16) {

  // The first delete press only switches the list into yes/no mode and returns; the record is
  // removed once the right soft key reads No.
  if (!controller.rightKeyLabel.equals("No")) {
   controller.selecting = false;
   controller.yesNoMode = true;
   controller.enableConfirmMode();
   busy = false;
   return;
  }
  // Converts the page-relative row to a position in the whole bookmark vector, nine per page: row
  // 3 on page 2 gives 3+2*9=21.
  index = controller.getSelectedIndex()+pageIndex*9;
  
  bookmark = (Record)bookmarks.elementAt(index);
  // Kept null until the store opens, so finally closes it only if construction succeeded.
  bookmarksStore = null;
  
  try {
   bookmarksStore = new Bookmarks();
   bookmarksStore.delete(bookmark);
  } catch (javax.microedition.rms.RecordStoreException rse) {
   showError(rse);
   return;
  } finally {
   if(bookmarksStore != null)
    bookmarksStore.close();
  }
  // Sends the viewer back to the bookmark form on a new thread.
  viewer.getParams().put("next", "bookmarks.mobi");
  new Thread(viewer).start();
  return;
 } else {
  super.handleCommand(choice);
 }
}

 /**
  * Opens the bookmark at a row of the current page, but only once its parent title is found in the
  * loaded catalogue.
  */
 public final void onResult(int index) {
  
  // On a full page of ten rows, row 9 refreshes instead of opening a bookmark.
  if (controller.getItemCount() == 10 && index == 9) {
   refresh();
  } else {
  if (index >= labels.length) {
   this.busy = false;
   controller.reset();
   return;
  }
  
  index += pageIndex*9;
  Record bookmark = (Record)bookmarks.elementAt(index);
  
  BookTitle parentTitle = null;
  // Titles are needed to find the parent. When the carrier is missing or the auto_drm message does
  // not start with it, a new DRM key is registered first and titles load by DRM. Otherwise they
  // load by the auto_drm value itself.
  if (titles == null || titles.size() == 0) {
   String defaultDrm = Messages.lookup("auto_drm");
   String carrier = Messages.lookup("carrier");
   if (carrier == null || !defaultDrm.startsWith(carrier)) {
   
   AutoDrmStore autoDrmStore = null;
   try {
    autoDrmStore = new AutoDrmStore();
   } catch (javax.microedition.rms.RecordStoreException rse) {

    // If the DRM store cannot be opened, the bookmark is not opened.
    return;
   } 
   if (autoDrmStore.isDrmNew()) {
   if (!this.registerDrm(autoDrmStore.getDrmKey()))
    return;
   }
   try {
   this.loadTitlesDrm();
   } catch (Exception e) {
    this.showError(e);
   }
   } else {
    try {
     this.loadTitlesKey(defaultDrm);
    } catch (Exception e) {
     this.showError(e);
    }
   }

  }
  Vector t = TitleCatalog.titles;

  // The last title whose id equals the bookmark key wins; with no match the parent title stays
  // null, and the bookmark is not opened: the list takes keys again.
  for (int i = 0; t != null && i < t.size(); i++) {
   BookTitle title = ((BookTitle)t.elementAt(i));

   if (title.getId().equals(bookmark.getKey())) {
    parentTitle = title;
   }
  }
  if (parentTitle == null) {
   this.busy = false;
   controller.reset();
   return;
  }
  this.setTitle(parentTitle);
  
  // Cleared first so parameters left by earlier navigation are not carried into the record
  // request.
  viewer.getParams().clear();
  viewer.getParams().put("recordId", bookmark.getValue());
  viewer.getParams().put("titleId", parentTitle.getId());
  viewer.getParams().put("next", "record.mobi");
  new Thread(viewer).start();
  }
 }
 
 

 public final void loadContent() {
  while (true) {

   // Each pass rereads every bookmark; only the notes become list labels.
   bookmarks = (new Bookmarks()).getBookmarks();
   
   if (titles == null || titles.size() == 0) {
    loadTitlesDrm();
   }
    
   Vector v = new Vector();
   for (int i = 0; i < bookmarks.size(); ++i) {
    v.addElement(((Record)bookmarks.elementAt(i)).getNote());
   }
   labels = pageOf(v, pageIndex);
   
   controller = new ListScreen(labels, this);
   // An empty page beyond the first steps back one page and rebuilds, so deleting the last entry
   // on a page shows the page before. An empty first page shows the no-bookmarks prompt instead.
   if (labels == null || labels.length == 0) {
    if (pageIndex != 0) {
     previousPage();
     continue;
    } else {
     controller.setPrompt(Messages.getString("no_bookmarks"));
     menuLabels.addElement("");
     menuCodes.addElement("-51");
    }
   } else {
   // Codes 0 and 16 are the open and delete choices that handleCommand reacts to.
   menuLabels.addElement(submitLabel);
   menuCodes.addElement(java.lang.Integer.toString(0));
   menuLabels.addElement(deleteLabel);
   menuCodes.addElement(java.lang.Integer.toString(16));
   controller.setStatusText(Messages.getString("delete_confirm"));
   }
   break;
  }
 
  // The first page offers main menu (12) in mode 1 or title home (10) otherwise; later pages offer
  // back (5).
  if (pageIndex == 0) {
  if (mode == 1) {
  menuLabels.addElement(mainMenuLabel);
  menuCodes.addElement(java.lang.Integer.toString(12));
  } else {
   menuLabels.addElement(titleHomeLabel);
   menuCodes.addElement(java.lang.Integer.toString(10));
  }
 } else {
  menuLabels.addElement(backLabel);
  menuCodes.addElement(java.lang.Integer.toString(5));
 }
 
  viewer.getDisplay().setCurrent(controller);
}
 
 public final void previousPage() {
  --pageIndex;
 }

public final String getFormName() {
 return "bookmarks.mobi";
}

public final void nextPage() {
 ++pageIndex;
}
}
