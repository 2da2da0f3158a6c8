package unnamed;

/**
 * Passes text and size straight to the base item.
 */
public final class SizedTextItem extends AppException {
 public SizedTextItem(String text, int size) {
  super(text, size);
 }
}
