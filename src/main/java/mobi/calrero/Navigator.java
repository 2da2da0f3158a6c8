/*
 * Navigator keeps the viewer's shared static state: the current form, a pending form that
 * MobiViewer.run picks up, the interface images and a timeout value. showForm turns a form name
 * into a new form object, gives it the viewer and loads its content. Request URLs are built from
 * the viewer's parameter table, which buildUrlWithTitle first fills with xml, locale and, when a
 * title is set, titleId. Images come from a cache backed by network loads, from jar resources, or
 * from the image store that initImages reads when MobiViewer.startApp first runs.
 */
package mobi.calrero;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

import unnamed.BaseForm;
import unnamed.CategoryListForm;
import unnamed.CustomCategoryForm;
import unnamed.EmailForm;
import unnamed.ErrorScreen;
import unnamed.ImageCache;
import unnamed.ImageStore;
import unnamed.MainPage1;
import unnamed.MainPage2;
import unnamed.MainPage3;
import unnamed.Messages;
import unnamed.NamesPage;
import unnamed.RecordForm;
import unnamed.SearchDataForm;
import unnamed.SearchDataResultsForm;
import unnamed.BookmarkForm;
import unnamed.SearchTitlesResultsForm;
import unnamed.SearchTitlesForm;
import unnamed.SmsForm;
import unnamed.SmsScreen;
import unnamed.SubjectsForm;
import unnamed.TitleCatalog;
import unnamed.BookmarkScreen;

public final class Navigator {

    /**
     * Default kept when the time_out message does not parse as an integer; otherwise the static
     * block below replaces it.
     */
    public static int timeOut = 90;
    public static Image cursorImage;
    public static Image logoImage;
    public static Image buttonImage;
    public static Image selectImage;
    public static Image titleImage;
    public static Image scrollImage;
    public static String midletName;
    public static boolean skipSplash = false;
    public static BaseForm currentForm;
    /**
     * MobiViewer.back sets this flag and pendingForm when going back to record.mobi;
     * MobiViewer.run then shows pendingForm and resets both.
     */
    public static boolean recordPending = false;
    public static String pendingForm = "";
    /**
     * Eleven slots: initImages puts the images for digits 1 to 9 in slots 0 to 8 and digit 0 in
     * slot 9, and nothing in the shown code fills slot 10.
     */
    public static Image[] digitImages = new Image[11];

    static {
        try {
            // A null or non-numeric value throws NumberFormatException, which is ignored, so the
            // default of 90 remains.
            timeOut = Integer.parseInt(Messages.getString("time_out"));
        } catch (NumberFormatException e) {
        }
    }

    /**
     * this method shows a screen specified by formName on midlet screen
     */
    public static void showForm(String formName, boolean clonable, MobiViewer viewer) {
        // Names are matched exactly; a null formName throws NullPointerException here.
        if (formName.equals("titles.mobi")) {
            currentForm = new TitleCatalog();
        } else if (formName.equals("mainPage1.mobi")) {
            currentForm = new MainPage1(formName, clonable);
        } else if (formName.equals("mainPage2.mobi")) {
            currentForm = new MainPage2(formName, clonable);
        } else if (formName.equals("mainPage3.mobi")) {
            currentForm = new MainPage3(formName, clonable);
        } else if (formName.equals("subjectsMain.mobi")) {
            currentForm = new SubjectsForm(formName, clonable);
        } else if (formName.equals("categories.mobi")) {
            currentForm = new CategoryListForm(formName, clonable);
        } else if (formName.equals("names.mobi")) {
            currentForm = new NamesPage(formName, clonable);
        } else if (formName.equals("searchData.mobi")) {
            currentForm = new SearchDataForm(formName, clonable);
        } else if (formName.equals("searchTitles.mobi")) {
            currentForm = new SearchTitlesForm(formName, clonable);
        } else if (formName.equals("record.mobi") || formName.equals("about.mobi")
                || formName.equals("help.mobi") || formName.equals("titlesDrmFormatted.mobi")) {
            // These four names share one form class, which receives the name and so can tell them
            // apart.
            currentForm = new RecordForm(formName, clonable);
        } else if (formName.equals("searchDataResults.mobi")) {
            currentForm = new SearchDataResultsForm(formName, clonable);
        } else if (formName.equals("searchTitlesResults.mobi")) {
            currentForm = new SearchTitlesResultsForm(formName, clonable);
        } else if (formName.equals("customCategory.mobi")) {
            currentForm = new CustomCategoryForm(formName, clonable);
        } else if (formName.equals("bookmark.mobi")) {
            // The bookmark, mail, sms, editor and error forms are built without the clonable flag.
            currentForm = new BookmarkForm(formName);
        } else if (formName.equals("bookmarks.mobi")) {
            currentForm = new BookmarkScreen(formName, clonable);
        } else if (formName.equals("mail.mobi")) {
            currentForm = new EmailForm(formName);
        } else if (formName.equals("sms.mobi")) {
            currentForm = new SmsForm(formName);
        } else if (formName.equals("editor.mobi")) {
            currentForm = new SmsScreen(formName);
        } else if (formName.equals("error.mobi")) {
            currentForm = new ErrorScreen("error.mobi");
        } else {
            // For an unknown name nothing is created or loaded, and the previous form stays in
            // currentForm.
            return;
        }
        // The viewer is attached before loadContent, in the same order MobiViewer.loadImages uses
        // for the splash form.
        currentForm.setViewer(viewer);
        currentForm.loadContent();

    }

    /**
     * Builds base + '/' + page + '?' followed by key=value pairs joined by '&'; with base U, page
     * p.mobi and params {next=x, a=b c} the result is U/p.mobi?a=b%20c. Pair order follows
     * Hashtable enumeration, and keys are appended unescaped.
     */
    private static String buildUrl(String page, Hashtable hashtable) {
        String url = Messages.getString("url");

        url = url + '/' + page;

        url += '?';

        boolean first = true;

        for (Enumeration enumeration = hashtable.keys(); enumeration.hasMoreElements();) {

            String key = (String) enumeration.nextElement();

            // The next entry names the form to show locally and is never sent in the URL.
            if (key.equals("next")) {
                continue;
            }

            if (!first) {
                url += '&';
            } else {
                first = false;
            }

            StringBuffer value;
            try {
                // A value that is not a String throws ClassCastException, and that entry is
                // removed from the caller's table itself.
                value = new StringBuffer((String) hashtable.get(key));
            } catch (ClassCastException ignoredException) {
                hashtable.remove(key);
                continue;
            }

            StringBuffer encoded = new StringBuffer();

            // Only space, '#', '&' and ':' are percent-escaped; every other character, including
            // '=', '?' and '%', is copied unchanged.
            for (int i = 0; i < value.length(); i++) {
                if (value.charAt(i) == ' ') {
                    encoded.append("%20");
                } else if (value.charAt(i) == '#') {
                    encoded.append("%23");
                } else if (value.charAt(i) == '&') {
                    encoded.append("%26");
                } else if (value.charAt(i) == ':') {
                    encoded.append("%3a");
                } else {
                    encoded.append(value.charAt(i));
                }
            }

            url += key;
            url += '=';
            url += encoded;

        }

        return url;
    }

    /**
     * Writes into the viewer's shared parameter table, so these entries stay in it for later
     * requests; a titleId put there by an earlier call is not removed when the title is null.
     */
    public static String buildUrlWithTitle(String page, MobiViewer viewer) {

        viewer.getParams().put("xml", "true");

        if (viewer.getTitle() == null) {
            String locale = Messages.getString("locale");
            viewer.getParams().put("locale", locale);
        } else {
            viewer.getParams().put("titleId", viewer.getTitle().getId());
            viewer.getParams().put("locale", viewer.getTitle().getLocale());
        }

        return buildUrl(page, viewer.getParams());
    }

    /**
     *
     * Runs the garbage collector and pauses briefly
     */
    public static void collectGarbage() {
        // MobiViewer.run calls this after every form change; it asks for collection twice and then
        // sleeps 100 ms, ignoring interruption.
        System.gc();
        Runtime.getRuntime().gc();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
    }

    /**
     * loadUrlImage() is used to load the images from the respective urls.
     * It also returns image corresponding to the url
     *
     * @param url String
     * @return Image
     */
    private static Image loadUrlImage(final String url) throws IOException {
        Image image = null;
        InputConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = (InputConnection) Connector.open(url);
            inputStream = connection.openInputStream();
            // available() only sizes the first buffer; the extra byte keeps it non-empty, so read
            // always has room even when available() returns 0.
            int bufferLength = inputStream.available();
            byte data[] = new byte[bufferLength + 1];
            int size = 0;
            int received = 0;
            while ((received = inputStream.read(data, size, data.length - size)) != -1) {
                size += received;
                // When the buffer fills it grows by 1024 bytes: with available() at 0, the first
                // byte fills the 1-byte buffer, which becomes 1025 bytes.
                if (size == data.length) {
                    byte[] newData = new byte[data.length + 1024];
                    System.arraycopy(data, 0, newData, 0, size);
                    data = newData;
                }
            }
            // Copied to an array of exactly the bytes read, since createImage receives the whole
            // array.
            byte[] resultBuf = new byte[size];
            System.arraycopy(data, 0, resultBuf, 0, size);
            // Any failure, including a connection or decode error, is swallowed here, and the
            // method returns null.
            image = Image.createImage(resultBuf, 0, resultBuf.length);
        } catch (Exception e) {
        } finally {
            // The stream and the connection are closed on every path.
            try {
                if (inputStream != null) inputStream.close();
                if (connection != null) connection.close();
            } catch (IOException e) {
            }
        }
        return image;
    }

    /**
     * getImage() method is used to get the image from https or http Urls.
     * And also check whether image is present in the cache or not.
     *
     * @param name String
     * @return Image
     */
    public static Image getImage(final String name) {
        Image image;
        // Cached images are returned without opening any connection.
        if ((image = ImageCache.getImage(name)) != null) {
            return image;
        }
        try {
            // The requested name is appended to the image_url message; network failures reach this
            // point as a null image rather than as an IOException.
            image = loadUrlImage(Messages.getString("image_url") + name);
            ImageCache.putImage(name, image);
        } catch (IOException ie) {
            return null;
        }
        return image;
    }

    /**
     * loadResourceImage() is used to get the images from application resources.
     *
     * @param name String
     * @return Image
     */
    public static Image loadResourceImage(final String name) throws IOException {
        // name.getClass() is String's class, so the leading "/" makes the path resolve from the
        // root of the application jar.
        return Image.createImage(name.getClass().getResourceAsStream("/" + name));
    }

    /**
     * initImages loads the messages, takes the images from the image store
     * and loads the digit images from the application resources.
     *
     */
    public static void initImages() {
        try {
            // A failure while loading messages, or an interrupted pause, is ignored and startup
            // continues.
            Messages.load();
            Thread.sleep(50);
        } catch (Exception e) {
        }
        ImageStore imageStore = null;
        try {
            imageStore = new ImageStore();
        } catch (RecordStoreException e1) {
        }
        Image[] currentImages = null;
        try {
            currentImages = imageStore.loadImages();
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
        // Only entries 0, 1, 3 and 4 of the stored array are read; entry 2 is not used here.
        buttonImage = currentImages[0];
        selectImage = currentImages[1];
        cursorImage = currentImages[3];
        scrollImage = currentImages[4];

        try {
            // The loop reads 1.png to 9.png; the first IOException ends every remaining load,
            // leaving those slots null.
            for (int i = 0; i < 9; i++) {
                digitImages[i] = loadResourceImage((i + 1) + ".png");
            }
            digitImages[9] = loadResourceImage("0.png");
        } catch (IOException ignored) {
        }
    }
}
