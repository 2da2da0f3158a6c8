package unnamed;

/**
 * Error carrying an indent depth; always uses code 5, and the reason argument is not stored.
 */
public final class IndentedEntry extends AppException {
    public final int depth;

    public IndentedEntry(String message, int depth, int reason) {
        super(message, 5);
        this.depth = depth;
    }
}
