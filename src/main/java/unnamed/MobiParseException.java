package unnamed;

/**
 * Mobi parse exception class.
 */
public final class MobiParseException extends Exception {

    /**
     * Root cause.
     */
    private Throwable cause;

    /**
     * Constructor.
     * 
     * @param message Exception message
     * 
     * @param location Optional location info
     * 
     * @param cause Exception cause
     */
    public MobiParseException(final String message, final Location location,
            final Throwable cause) {
        // Null parts are left out; with all three null the message is the empty string.
        super(
                ((message == null) ? "" : (message + " "))
                        + ((location == null) ? "" : ("(position:" + location
                                .getPosition() + ") "))
                        + ((cause == null) ? "" : ("caused by: " + cause)));

        // Kept in its own field so printStackTrace can show the cause's own trace.
        this.cause = cause;
    }

    /**
     * Print stack trace.
     */
    public final void printStackTrace() {
        if (cause == null) {
            // No root cause, print current stack trace.
            super.printStackTrace();
        } else {
            // Print root cause preceded with short message.
            synchronized (System.err) {
                System.err.println(super.getMessage()
                        + "; nested exception is:");
                cause.printStackTrace();
            }
        }
    }
}
