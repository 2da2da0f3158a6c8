package unnamed;

/**
 * A page could not be fetched or read; the code tells where it failed.
 */
public final class LoadException extends AppException {
 public LoadException(String text, int code) {
  // The code is passed on to AppException unchanged.
  super(text, code);
 }
}
