package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import mobi.calrero.Navigator;

/** Page listing names to pick from */
final public class NamesPage extends BaseForm implements Runnable {

    /** Static cache of names */
    private static Vector nameList;

    /** page of results */
    private static int pageOffset = 0;

    /** Static cache of ids */
    private static Vector idList = null;

    /** Subject id */
    private static String subjectId;

    /** Category id */
    private static String categoryId;

    /** Sub category id */
    private static String subCategoryId;

    /** whether the selected id is stored as "subCategoryId" instead of "nameId" */
    private static boolean useSubCategory = false;

    /**
     * Set by run() when the viewer already holds data; loadContent() then
     * starts the viewer directly instead of showing the list.
     */
    private boolean hasData = false;

    /**
     * Page constructor.
     * @param name is the form name, or program name (minus ".mobi")
     * @param autoRun if true, run() does not load the list
     */
    public NamesPage(String name, boolean autoRun) {
        this.name = name;
        this.autoRun = autoRun;
    }

    /**
     * @return the current page offset
     */
    public final int getPageIndex() {
        return pageOffset;
    }

    public final void commandAction(Command c, Displayable d) {
    }

    /**
     * Handle user commands when controller is current.
     * 
     * @param cmd is the command action code, as defined in menu codes.
     */
    public final void handleCommand(int cmd) {
        if (busy) {
            return;
        }
        busy = true;
        if (cmd == 0) {
            onResult(controller.getSelectedIndex());
        } else {
            super.handleCommand(cmd);
        }
    }

    /**
     * Handles the item picked from the list. The last item of a full page of
     * 10 opens the next page, an index past the list cancels, any other item
     * puts its id into the viewer's Hashtable and starts the viewer.
     * 
     * @param choice is the menu Id selected by the user
     */
    public final void onResult(int choice) {
        // Only a full page of 10 has a "more" entry, at index 9; a shorter page never pages
        // forward.
        if (controller.getItemCount() == 10 && choice == 9) {
            pageOffset = pageOffset + 1;
            viewer.nextForm("names.mobi");
            return;
        }

        // An index past the list means no name was picked, so the busy lock set in handleCommand
        // is released here.
        if (choice >= controller.getItemCount()) {
            busy = false;
            controller.reset();
            return;
        }

        // adjust for pageOffset
        choice = choice + pageOffset * 9;

        String idName = useSubCategory ? "subCategoryId" : "nameId";

        // idList must hold at least as many entries as nameList or this index goes out of range.
        viewer.getParams().put(idName, idList.elementAt(choice));

        if (subjectId != null) {
            viewer.getParams().put("subjectId", subjectId);
        }

        if (categoryId != null) {
            viewer.getParams().put("categoryId", categoryId);
        }

        if (subCategoryId != null) {
            viewer.getParams().put("subCategoryId", subCategoryId);
        }

        // continue to the record page instead of the search data page, or when the reply named
        // no next page
        if (viewer.getParams().get("next") == null || viewer.getParams().get("next").equals("searchData.mobi")) {
            viewer.getParams().put("next", "record.mobi");
        }

        // Clears the paging state of the previous listing so the viewer starts fresh.
        viewer.getParams().remove("iteration");
        viewer.getParams().remove("listSize");
        viewer.getParams().remove("recordsLeft");

        viewer.getParams().remove("breadCrumb");

        new Thread(viewer).start();
    }

    /** @return formName */
    public final String getFormName() {
        return "names.mobi";
    }

    /**
     * Shows the current page of names in a ListScreen controller for the user
     * to pick one. Starts the viewer directly if data is already present, and
     * goes back if no names were loaded.
     */
    public final void loadContent() {
        // The load in run() is bounded by the timeout; on expiry the error is shown and errorShown
        // stops the page below.
        if (!this.runWithTimeout(this)) {
            this.showError(new TimeOutException(15));
        }
        if (errorShown) {
            return;
        }
        if (hasData) {
            new Thread(viewer).start();
            return;
        }
        // An empty result leaves the user nowhere to pick, so the page steps back.
        if (nameList == null || nameList.size() == 0) {
            viewer.back();
            return;
        }
        // pageOffset selects which slice of the static cache is shown.
        String[] names = pageOf(nameList, pageOffset);

        controller = new ListScreen(names, this);

        // Labels and codes are added in pairs; code 0 is the one handleCommand turns into
        // onResult.
        menuLabels.addElement(submitLabel);
        menuCodes.addElement(Integer.toString(0));

        menuLabels.addElement(backLabel);
        menuCodes.addElement(Integer.toString(5));

        menuLabels.addElement(titleHomeLabel);
        menuCodes.addElement(Integer.toString(10));

        addSearchCommand();

        viewer.getDisplay().setCurrent(controller);
    }

    /** {@inheritDoc} */
    public final void run() {
        if (autoRun) {
            return;
        }

        // A fresh load always restarts at the first page of results.
        pageOffset = 0;
        String url = Navigator.buildUrlWithTitle(getFormName(), viewer);
        DocumentLoader loader = new DocumentLoader();
        Hashtable table;
        try {
            table = loader.parseDocument(url, new String[] {
                "subs", "ids", "names", "footnote",
            });
        } catch (Exception e) {
            showError(e);
            return;
        }

        if (table.containsKey("names")) {
            // "names" wins over "subs" when both are present; with neither, the previous static
            // list is kept.
            nameList = (Vector) table.remove("names");
        } else if (table.containsKey("subs")) {
            nameList = (Vector) table.remove("subs");
        }

        idList = (Vector) table.remove("ids");
        // table is already dereferenced above, so only the size check matters; an empty table
        // keeps the viewer's existing Hashtable.
        if (table != null && table.size() != 0) {
            viewer.setParams(table);
        }

        // Read after the possible replacement, so "next" comes from the newly loaded table when
        // one was set.
        String next = (String) viewer.getParams().get("next");

        if (table.get("categoryId") != null) {
            categoryId = table.get("categoryId").toString();
        } else {
            categoryId = null;
        }

        if (table.get("subCategoryId") != null) {
            subCategoryId = table.get("subCategoryId").toString();
        } else {
            subCategoryId = null;
        }

        if (table.get("subjectId") != null) {
            subjectId = table.get("subjectId").toString();
        } else {
            subjectId = null;
        }

        // data is already present, go on to the record page
        if (viewer.getParams().get("data") != null) {
            // Skips the useSubCategory update, leaving it as the previous load set it.
            hasData = true;
            viewer.getParams().put("next", "record.mobi");
            return;
        }

        // Without "next" the useSubCategory choice from an earlier load stays in effect.
        if (next == null) {
            return;
        }

        // a following names page means the list offers sub categories
        if (next.equals("names.mobi")) {
            useSubCategory = true; // Prompting for sub category
        } else {
            useSubCategory = false; // Prompting for category
        }
    }

    /** {@inheritDoc} */
    public final void previousPage() {
        // previousPage and nextPage shift the page by one in opposite directions; a matched pair
        // leaves pageOffset unchanged.
        pageOffset = pageOffset - 1;
    }

    /** {@inheritDoc} */
    public final void nextPage() {
        pageOffset = pageOffset + 1;
    }
}
