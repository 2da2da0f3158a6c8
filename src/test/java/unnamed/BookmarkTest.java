/*
 * Drives the bookmark feature end to end on the emulated phone of Phone, reaching the bookmarks
 * list from main page 1 through the options menu. It also reads and seeds the Bookmarks store
 * directly, without any screen. cleanPhone gives each test a new in-memory record store, so
 * bookmarks written here exist only for that test. The tests rely on entries written through a
 * Bookmarks of their own showing up in the app's list.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import mobi.calrero.Navigator;

/**
 * Bookmarks: add with a note, list, open, delete.
 */
public class BookmarkTest extends Phone {

	/**
	 * Opens a fresh Bookmarks, collects every stored note in store order, and closes it.
	 * Assertions therefore check what is stored, not what the list screen shows.
	 */
	static Vector notes() {
		Vector notes = new Vector();
		Bookmarks store = new Bookmarks();
		for (int i = 0; i < store.getBookmarks().size(); i++) {
			notes.addElement(((Record) store.getBookmarks().elementAt(i)).getNote());
		}
		store.close();
		return notes;
	}

	/**
	 * Seeds one bookmark of title T1, the only title bookmarksList starts with, so these bookmarks
	 * can open their record.
	 */
	static void bookmark(String recordId, String note) throws Exception {
		Bookmarks store = new Bookmarks();
		store.addBookmark("T1", recordId, note);
		store.close();
	}

	/**
	 * Starts with title T1 alone, goes from main page 1 to the bookmarks entry of the menu, and
	 * gives the first page of rows once bookmarks.mobi is current.
	 */
	final String[] bookmarksList() throws Exception {
		startWithTitles("T1", "Pocket Guide to Trees and Birds");
		list("mainPage1.mobi");
		menu(Messages.getString("bookmarks"));
		return list("bookmarks.mobi");
	}

	@Test
	public void aBookmarkIsAddedWithANoteOfTwoCharactersOrMoreThatNoOtherHas() throws Exception {
		oak();
		menu(Messages.getString("bookmark"));
		assertEquals("Common Oak", textBox().getString());
		// A note of " x " is refused with the min_search message. Priority 25 on that confirmation
		// returns to the text box for a second try.
		textBox().setString(" x ");
		command(110);
		assertEquals(Messages.getString("min_search"), confirmation());
		command(25);
		textBox().setString("Common Oak");
		command(110);
		// After saving, the record is shown again, and the store holds the title id as key, the
		// record id as value, and the note.
		record("Broadleaf trees - Common Oak");
		Record stored = (Record) new Bookmarks().getBookmarks().elementAt(0);
		assertEquals("T1", stored.getKey());
		assertEquals("R01", stored.getValue());
		assertEquals("Common Oak", stored.getNote());
		// one back leaves the record the bookmark was saved from
		menu(BaseForm.backLabel);
		list("mainPage3.mobi");
		press('1');
		record("Broadleaf trees - Common Oak");
		// Bookmarking the same record again with the proposed note "Common Oak" is refused as not
		// unique, and nothing is added.
		menu(Messages.getString("bookmark"));
		command(110);
		assertEquals(Messages.getString("bookmark_not_unique"), confirmation());
		assertEquals(1, notes().size());
	}

	@Test
	public void theListShowsTheNotesAfterARestartAndOpensTheRecord() throws Exception {
		// With no bookmarks the list has no rows, and its prompt is the no_bookmarks message.
		assertTrue(bookmarksList().length == 0);
		assertEquals(Messages.getString("no_bookmarks"), ((ListScreen) current()).prompt);
		bookmark("R09", "Robin");
		bookmark("R11", "Wren");
		// This bookmark belongs to T9, a title the app was not started with, yet its note still
		// appears third, after the two T1 notes.
		Bookmarks store = new Bookmarks();
		store.addBookmark("T9", "R01", "Of a title no longer held");
		store.close();
		assertArrayEquals(new String[] { "Robin", "Wren", "Of a title no longer held" }, bookmarksList());
		// a bookmark of a title the user does not hold opens nothing, and the list takes keys again
		ListScreen screen = (ListScreen) current();
		// Row 3 is the T9 bookmark: the same screen object stays current, and the next key, 2,
		// still opens Wren.
		press('3');
		assertSame(screen, current());
		press('2');
		record("Woodland birds - Wren");
	}

	@Test
	public void nineBookmarksAPage() throws Exception {
		// Eleven bookmarks give a first page of nine notes plus a tenth row, the more entry. Key 0
		// shows the remaining two, notes 10 and 11.
		for (int i = 1; i <= 11; i++) {
			bookmark("R01", "note " + i);
		}
		String[] first = bookmarksList();
		assertEquals(10, first.length);
		assertEquals(Messages.getString("more"), first[9]);
		press('0');
		assertArrayEquals(new String[] { "note 10", "note 11" }, rows(2));
	}

	@Test
	public void deleteAsksAndRemovesExactlyThatBookmark() throws Exception {
		// The first page shows notes 1 to 9. The one down key that follows moves the focus to note
		// 2, which the later asserts show is the one removed.
		for (int i = 1; i <= 11; i++) {
			bookmark("R01", "note " + i);
		}
		bookmarksList();
		press(-6);
		menu(Messages.getString("delete"));
		assertTrue(((ListScreen) current()).yesNoMode);
		// Key -21 on the yes/no prompt leaves all eleven notes. Key -20 on the second prompt
		// removes one, and the test waits for the store to reach ten.
		press(-21);
		assertEquals(11, notes().size());
		menu(Messages.getString("delete"));
		press(-20);
		waitFor("the list again", () -> notes().size() == 10);
		// Ten notes remain (1 and 3 to 11), so the first page is notes 1, 3 to 10 and the more
		// row: ten rows, with note 3 second.
		assertEquals("note 3", rows(10)[1]);
		assertTrue(!notes().contains("note 2"));
		// deleting the only bookmark of the last page shows the page before
		press('0');
		assertEquals("note 11", rows(1)[0]);
		menu(Messages.getString("delete"));
		press(-20);
		// Nine notes now fit one page with no more row, so the ninth row is note 10 and the page
		// index is back at 0.
		assertEquals("note 10", rows(9)[8]);
		assertEquals(0, Navigator.currentForm.getPageIndex());
	}

	@Test
	public void aBookmarkOfARecordTheServerNoLongerHasGoesBackWithItsMessage() throws Exception {
		// Opening R99 comes back to the bookmarks list, with the server's text in the viewer's
		// errorMessage parameter.
		bookmark("R99", "gone");
		bookmarksList();
		press('1');
		waitFor("the message", () -> viewer.getParams().get("errorMessage") != null);
		list("bookmarks.mobi");
		assertEquals("Unknown record R99", viewer.getParams().get("errorMessage"));
	}

	@Test
	public void aRecordKeepsItsFieldsInItsBytesAndDropsCommasFromTheNote() throws Exception {
		// Round-trips a Record through toBytes and the byte constructor. Key, value and count come
		// back unchanged, while the comma of "oak, old" is dropped, giving "oak old".
		Record record = new Record(new Record("T1", "R01", "oak, old", 3).toBytes());
		assertEquals("T1", record.getKey());
		assertEquals("R01", record.getValue());
		assertEquals("oak old", record.getNote());
		assertEquals(3, record.getCount());
	}
}
