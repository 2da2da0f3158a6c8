package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Images fetched from the server, by name.
 */
public final class ImageCache {

	/**
	 * This cache is static, so every form shares it until clear() runs; each new MainPage1 clears
	 * it.
	 */
	private static Hashtable images = new Hashtable();

	public static Image getImage(String name) {
		return (Image) images.get(name);
	}

	/**
	 * A failed load (null) leaves nothing in the cache, so the next request fetches it again.
	 */
	public static void putImage(String name, Image image) {
		if (image != null) {
			images.put(name, image);
		}
	}

	public static void clear() {
		images.clear();
	}
}
