package mobi.calrero;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BaseForm;
import unnamed.BookTitle;
import unnamed.Messages;
import unnamed.SplashCanvas;
import unnamed.SplashForm;
import unnamed.TitleCatalog;

/**
 *
 * This is main midlet class and is launched on application start
 *
 */

public class MobiViewer extends MIDlet implements Runnable {

    public static boolean appInterrupted = false;
    private Hashtable params;
    private Display display;
    private Displayable savedDisplayable;
    public BookTitle title;
    private Vector formStack;
    private boolean jumped = false;
    private boolean initialized = false;

    /**
     * This is display object used to show application interface
     */
    public Display getDisplay() {
        return display;
    }

    public Hashtable getParams() {
        return params;
    }

    public void setParams(Hashtable hashtable) {
        params = hashtable;
    }

    public BookTitle getTitle() {
        return title;
    }

    public void setTitle(BookTitle title) {
        this.title = title;
    }

    /**
     * This method start the current form to load it's content
     */
    public void run() {
        // A back press to "record.mobi" runs on a new thread that reaches here with the pending
        // flag set; the flag is cleared before showing, so a later run goes through doNextForm.
        if (Navigator.recordPending) {
            Navigator.recordPending = false;
            Navigator.showForm(Navigator.pendingForm, true, this);
            // Reset to the empty string rather than null so later reads of pendingForm need no
            // null check.
            Navigator.pendingForm = "";
        } else {
            doNextForm();
        }
        // Runs after every navigation because each showForm replaces currentForm and leaves the
        // old form to be collected.
        Navigator.collectGarbage();
    }

    /**
     * This Method
     * When user press back command
     */
    public void back() {
        String formName = null;
        // A positive page index means the current form handles back itself: it goes to its previous
        // page and reloads under its own name, and the stack is left untouched.
        if (Navigator.currentForm.getPageIndex() > 0) {
            Navigator.currentForm.previousPage();
            formName = Navigator.currentForm.getFormName();
        } else {
            // Throws if the stack is empty, so back must only be offered after at least one form
            // was pushed.
            formName = (String) formStack.lastElement();
            formStack.removeElementAt(formStack.size() - 1);
        }
        // The record form is loaded on a background thread through run() instead of on the
        // caller's thread.
        if (formName.equals("record.mobi")) {
            Navigator.recordPending = true;
            Navigator.pendingForm = formName;
            (new Thread(this)).start();
        } else {
            Navigator.showForm(formName, true, this);
        }

    }

    public boolean isMultiple(String next) {
        // True only if the text after the first comma holds another comma: "a,b,c" gives true,
        // "a,b" and "abc" give false.
        String suffix = next.substring(next.indexOf(",") + 1);
        return suffix.indexOf(",") >= 0;
    }

    /* For BackForm */
    public void clearBackForms() {
        if (formStack != null) {
            formStack.removeAllElements();
        }
    }

    /**
     * Over here is the content from the this midlet starts to be loaded
     * We are used it for  following things:
     * Upadte the stack
     * Read what is the current form name
     * Take the next form name and set it to current form
     * Start showForm(String, boolean, MobiViewer) method from Naviagator class
     */
    public void doNextForm() {
        // A null "next" key makes this a no-op, so callers must put the target form name before
        // starting the thread.
        String next = (String) params.get("next");
        if (next == null) {
            return;
        }

        String currentForm = Navigator.currentForm.getName();

        // Unless the flag "jumped" is set, the current form is added to the stack
        if (!jumped) {
            // Record-to-record reloads, mail and SMS sends, and the search and bookmark screens
            // are never pushed, so back skips over them.
            if (!(next.equals("record.mobi") && currentForm.equals("record.mobi"))
                    && params.get("sendmail") == null
                    && params.get("smsmail") == null
                    && !("searchData.mobi".equals(currentForm))
                    && !("bookmark.mobi".equals(currentForm))) {

                // This runs after currentForm.equals was already called in the condition above, so
                // a null name never reaches here without an exception.
                if (currentForm == null) {
                    currentForm = "mainPage1.mobi";
                }

                // Consecutive duplicates are not pushed, so repeated loads of one form leave a
                // single back entry.
                if (formStack.isEmpty()) {
                    formStack.addElement(currentForm);
                } else if (!formStack.lastElement().equals(currentForm) && formStack.lastElement() != currentForm) {
                    formStack.addElement(currentForm);
                }
            }
        }

        // The jump flag suppresses only one push and is cleared on every call.
        jumped = false;
        // The name is set before showForm so the next doNextForm records it as the form to return
        // to.
        Navigator.currentForm.setName(next);
        Navigator.showForm(next, false, this);

    }

    public void exitApp() {
        try {
            // notifyDestroyed is called before destroyApp, so the cleanup runs after the manager
            // has been told the MIDlet is done.
            notifyDestroyed();    //this tells appmgr that the MIDlet wants to exit.
            destroyApp(true);
        } catch (MIDletStateChangeException ex) {
            System.out.println("exception...." + ex);
            ex.printStackTrace();
        }
    }

    public void destroyApp(boolean arg0) throws MIDletStateChangeException {
    }

    public Image getLogoImage() {
        return Navigator.logoImage;
    }

    public Image getTitleImage() {
        return Navigator.titleImage;
    }

    public void goBackIfError() {

        if (!"record.mobi".equals(params.get("next"))) {

            // Throws if the stack is empty; any failing form must have been reached through
            // doNextForm.
            String page = (String) formStack.lastElement();

            // From a menu or main page in mode 0, or on a security error, there is nothing to go
            // back to, so the top stack entry is replaced by the error screen.
            if (("titles.mobi".equals(page) || "mainPage1.mobi".equals(page)) && BaseForm.mode == 0 ||
                    Messages.getString("security_error").equals(params.get("errorMessage"))) {
                page = "error.mobi";
                formStack.removeElementAt(formStack.size() - 1);
                formStack.addElement(page);
            }
            // Clearing the name makes the next doNextForm push the default "mainPage1.mobi"
            // instead of the failed page.
            Navigator.currentForm.setName(null);
            Navigator.showForm(page, true, this);
        }
    }

    public void removeLastForm() {
        formStack.removeElementAt(formStack.size() - 1);
    }

    public Vector getFormStack() {
        return formStack;
    }

    public void nextForm(String n) {
        Navigator.showForm(n, true, this);
    }

    public void nextFormFromIteration(String nxt) {
        Navigator.showForm(nxt, true, this);
    }

    protected void pauseApp() {
        // The current screen is kept so startApp can tell a resume from a first start.
        savedDisplayable = display.getCurrent();
        appInterrupted = true;
    }

    public boolean setIgnoreSplash() {
        return false;
    }

    public void setJumpedFlag() {
        jumped = true;
    }

    public void setLogoImage(Image img) {
        Navigator.logoImage = img;
    }

    public void setTitleImage(Image img) {
        Navigator.titleImage = img;
    }

    public void showApp() {
        getParams().put("next", "titles.mobi");
        (new Thread(this)).start();
    }

    /**
     * This method initializes the application on first start
     * and restores the saved screen when resumed after a pause.
     *
     */
    protected void startApp() {
        // On the first start savedDisplayable is null; pauseApp sets it, and it is cleared here
        // after restoring so the next pause records afresh.
        if (savedDisplayable == null) {
            Navigator.initImages();
            Navigator.midletName = getAppProperty("MIDlet-Name");
            // params and formStack are only created here, so every method that uses them must run
            // after the first startApp.
            params = new Hashtable();
            formStack = new Vector();
            display = Display.getDisplay(this);
            loadImages();
        } else {
            display.setCurrent(savedDisplayable);
            savedDisplayable = null;
            appInterrupted = false;
        }
    }

    /**
     * Creates and loads the splash form at the time of start application
     */
    public void loadImages() {
        Navigator.currentForm = new SplashForm();
        Navigator.currentForm.setViewer(this);
        Navigator.currentForm.loadContent();
    }

    public void startLoadingScreen() {
        SplashCanvas canvas = new SplashCanvas(this, 2);
        display.setCurrent(canvas);
        (new Thread(canvas)).start();
    }

    public void titles() {
        // The catalog is reset before reloading, so the titles form starts from a fresh state.
        TitleCatalog.resetPageIndex();
        params.put("next", "titles.mobi");
        (new Thread(this)).start();
    }

    public void titlesHome() {
        Navigator.showForm("mainPage1.mobi", true, this);
    }

    public Vector getBackForm() {
        return formStack;
    }
}
