package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * A second-level listing that opens itself for its items. All paging state is static and shared by
 * every instance.
 */
final public class MainPage3 extends PageListing {

    /** whether next page exists */
    private static boolean hasNextPage;

    /**
     * Sets whether the next page is available.
     */
    final void setHasNext(boolean hasNextPage) {
        // The field is static, so every MainPage3 instance shares one next-page flag.
        this.hasNextPage = hasNextPage;
    }

    /** @return hasNextPage */
    final boolean hasNextPage() {
        return hasNextPage;
    }

    /**
     * Static, so the items set by one instance are what getFixedItems() returns on every other
     * instance.
     */
    private static Vector pageItems = null;

    final Vector getFixedItems() {
        return pageItems;
    }

    final void setPageItems(Vector pageItems) {
        this.pageItems = pageItems;
    }

    /**
     * Shared the same way as pageItems; ids and items are set separately, so keep their sizes in
     * step.
     */
    private static Vector pageIds = null;

    final Vector getItemIds() {
        return pageIds;
    }

    final void setItemIds(Vector pageIds) {
        this.pageIds = pageIds;
    }

    /** {@inheritDoc} **/
    final String getNextPageUrl() {
        // Item selection and the next page both lead to the same form.
        return "mainPage3.mobi";
    }

    /** {@inheritDoc} **/
    final int getStartPage() {
        // The paging starts at 3 for this listing.
        return 3;
    }

    /**
     * Returns the page URL that this page will navigate to upon selecting an
     * item
     */
    final String getPageUrl() {
        return "mainPage3.mobi";
    }

    /** {@inheritDoc} */
    public final int getPageIndex() {
        // -1 skips the rewind loop in run() and counts as page 0 in loadContent; previousPage and
        // nextPage do nothing, so this list stays on one page.
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    public MainPage3(String name, boolean autoRun) {
        // A start page of 3 gives this list the back and title home entries in loadContent.
        super(name, autoRun);
    }

    /** {@inheritDoc} */
    public final void previousPage() {
    }

    /** {@inheritDoc} */
    public final void nextPage() {
    }

    /** @return the form name */
    public final String getFormName() {
        return "mainPage3.mobi";
    }

    /**
     * {@inheritDoc}
     */
    public final void commandAction(Command c, Displayable d) {
    }
}
