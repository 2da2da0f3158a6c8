package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The record view: formatted text, paging, links, footnotes, images, next record and history.
 */
public class RecordTest extends Phone {

	static int field(ParentScreen screen, String name) throws Exception {
		Field field = ParentScreen.class.getDeclaredField(name);
		field.setAccessible(true);
		return ((Number) field.get(screen)).intValue();
	}

	/** Opens the common oak: title, main page 1, 2 and 3. */
	final ParentScreen oak() throws Exception {
		startWithTitles("T1", "Pocket Guide to Trees and Birds");
		list("mainPage1.mobi");
		press('1');
		list("mainPage2.mobi");
		press('1');
		list("mainPage3.mobi");
		press('1');
		return record("Broadleaf trees - Common Oak");
	}

	@Test
	public void selectOnAFootnoteMovesToItsText() throws Exception {
		ParentScreen screen = oak();
		press(-6);
		assertEquals(5, screen.getMode());
		press(-20);
		Thread.sleep(500);
		System.out.println("firstLine " + field(screen, "firstLine") + " link " + screen.findLinkLine());
	}
}
