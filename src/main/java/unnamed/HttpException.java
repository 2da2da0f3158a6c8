package unnamed;

/**
 * The server answered with an HTTP status other than 200; always uses code 5, and the reason
 * argument is not stored.
 */
public final class HttpException extends AppException {
    public final int responseCode;

    public HttpException(String message, int responseCode, int reason) {
        super(message, 5);
        // Keeps the status the server sent, e.g. 404.
        this.responseCode = responseCode;
    }
}
