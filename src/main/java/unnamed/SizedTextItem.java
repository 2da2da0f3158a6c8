package unnamed;

/**
 * Passes text and size straight to the base item.
 */
public final class SizedTextItem extends TextItem {
 public SizedTextItem(String text, int size) {
  super(text, size);
 }
}
