package unnamed;

/**
 * A title the user may read, as the titles reply describes it.
 */
public final class BookTitle {

    /**
     * These fields have no setters, so only code in this package fills them.
     */
    String id;
    String name;
    String locale;
    String drm;

    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final String getLocale() {
        return locale;
    }
}
