/*
 * Shows a paged list of categories loaded from the categories.mobi document and turns the chosen
 * row into parameters for the next form. loadContent calls run under a timeout; run downloads and
 * parses the document into static fields, so an instance created with autoRun reuses the last load
 * and page. loadContent then builds a ListScreen for the current page plus its menu, and
 * handleCommand routes the select code to onResult. When the document already carries data, run
 * sets dataLoaded and loadContent starts the viewer toward record.mobi instead of showing the
 * list.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import mobi.calrero.Navigator;

public final class CategoryListForm extends BaseForm implements Runnable {

	/**
	 * Static so the page survives the form being rebuilt when onResult reopens categories.mobi.
	 */
	private static int pageIndex = 0;
	/**
	 * Parallel vectors: the id at overall position k belongs to the name shown at position k
	 * across all pages.
	 */
	private static Vector categoryIds = null, categoryNames;
	private static String nextForm, subjectId;
	/**
	 * Chooses whether the selected id is sent as nameId or as categoryId.
	 */
	private static boolean useNameIds = false;
	private boolean dataLoaded = false;

	public CategoryListForm(String formName, boolean autoRun) {
		this.name = formName;
		this.autoRun = autoRun;
	}

	public final int getPageIndex() {
		return pageIndex;
	}

	public final void commandAction(Command cmd, Displayable disp) {
	}

	public final void handleCommand(int where) {
		if (busy) {
			return;
		}
		busy = true;
		// Code 0 is the submit entry added in loadContent; it acts on the list's highlighted row.
		if (where == 0) onResult(controller.getSelectedIndex());
		else super.handleCommand(where);
	}

	public final void onResult(int select) {
		// the last entry of a full page opens the next page
		if (controller.getItemCount() == 10 && select == 9) {
			pageIndex++;
			this.viewer.nextForm("categories.mobi");
			return;
		}
		// A row index past the shown items clears busy and resets the list instead of navigating.
		if (select >= controller.getItemCount()) {
			busy = false;
			controller.reset();
			return;
		}
        // Row 9 of a full page is the next-page entry, so each page maps 9 categories: row 3 on
        // page 2 gives 3 + 18 = 21.
        int index = select + 9 * pageIndex;
        if (subjectId != null) viewer.getParams().put("subjectId", subjectId);
        if (useNameIds) {
        	// Removing categoryId keeps a stale id from an earlier selection out of the request.
        	viewer.getParams().remove("categoryId");
        	viewer.getParams().put("nameId", categoryIds.elementAt(index));
        } else viewer.getParams().put("categoryId", categoryIds.elementAt(index));
        viewer.getParams().put("next", nextForm);
        // Clears list and navigation keys left by earlier forms before the viewer loads nextForm.
        viewer.getParams().remove("iteration");
        viewer.getParams().remove("listSize");
        viewer.getParams().remove("recordsLeft");
        viewer.getParams().remove("breadCrumb");
        new Thread(this.viewer).start();
        
	}

	public final String getFormName() {
		return "categories.mobi";
	}

	public final void loadContent() {
		// A timed-out run shows error code 11; any error shown stops the list from being built.
		if (!runWithTimeout(this)) {
			showError(new TimeOutException(11));
		}
		if (errorShown) return;
		// run found a direct record, so the viewer thread loads record.mobi in place of the list.
		if (dataLoaded) {
			new Thread(viewer).start();
			return;
		}
		String[] parsedCategories = pageOf(categoryNames, pageIndex);
		controller = new ListScreen(parsedCategories, this);
		// Labels and codes are appended in pairs so their indexes match; code 0 is handled here
		// and the others fall to the base handler.
		menuLabels.addElement(submitLabel);
		menuCodes.addElement(Integer.toString(0));	
		menuLabels.addElement(backLabel);
		menuCodes.addElement(Integer.toString(5));
		menuLabels.addElement(titleHomeLabel);
		menuCodes.addElement(Integer.toString(10));
		if (mode == 1) {
			menuLabels.addElement(mainMenuLabel);
			menuCodes.addElement(Integer.toString(12));
		}
		addSearchCommand();
		this.viewer.getDisplay().setCurrent(controller);
	}

	public final void run() {
		// With autoRun the download is skipped and the static ids, names, next form and page from
		// the last load are used.
		if (!autoRun) {
			// A fresh load always starts on the first page; a form shown again keeps the current
			// page.
			pageIndex = 0;
			String newUrl = Navigator.buildUrlWithTitle("categories.mobi", this.viewer);
			Hashtable parsedValues = null;
			String[] acceptedParameters = { "categories", "ids",
	    									"names", "footnote" };
			DocumentLoader loader = new DocumentLoader();
			try {
				parsedValues = loader.parseDocument(newUrl, acceptedParameters);
			} catch(Exception ex) {
				this.showError(ex);
				return;
			}
			// An empty parse leaves the viewer's current parameters in place.
			if (parsedValues != null && parsedValues.size() != 0) this.viewer.setParams(parsedValues);
			if (this.viewer.getParams().get("data") != null) {
				this.viewer.getParams().put("next", "record.mobi");
				this.viewer.setJumpedFlag();
				dataLoaded = true;
				return;
			}
			categoryIds = (Vector) parsedValues.remove("ids");
			// If neither names nor categories is present, categoryNames and useNameIds keep their
			// values from the previous load.
			if (parsedValues.containsKey("names")) {
				categoryNames = (Vector) parsedValues.remove("names");
				useNameIds = true;
			} else if (parsedValues.containsKey("categories")) {
	    		categoryNames = (Vector) parsedValues.remove("categories");
	    		useNameIds = false;
	    	}
	    	nextForm = parsedValues.get("next").toString();
	    	// A missing subjectId clears the previous one so onResult does not send it again.
	    	if (parsedValues.get("subjectId") != null) subjectId = parsedValues.get("subjectId").toString();
	    	else subjectId = null;
		}
	}

	public final void previousPage() {
		pageIndex--;
	}

	public final void nextPage() {
		pageIndex++;
	}
}
