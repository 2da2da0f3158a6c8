/*
 * Walks the title's browsing screens on the emulated phone, checking each list's rows as the test
 * server returns them and checking that Back returns to the screen before. Moves are digit keys
 * that pick a row, key 0 for the next page when the tenth row is the more entry, and menu entries.
 * list() waits for a form by its name, and rows() waits for a row count. Each step therefore waits
 * for the screen the previous key asked for before pressing the next.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import mobi.calrero.Navigator;

/**
 * Browsing: main pages 1-3, subjects, categories, names and custom categories.
 */
public class BrowseTest extends Phone {

	/**
	 * Starts with the single title T1 and waits for its first main page, where most tests here
	 * begin.
	 */
	final void home() throws Exception {
		startWithTitles("T1", "Pocket Guide to Trees and Birds");
		list("mainPage1.mobi");
	}

	@Test
	public void mainPagesPageAndLeadDownToTheRecordAndBack() throws Exception {
		home();
		// Main page 1 has more than nine entries, so its tenth row is the more entry and key 0
		// shows the last three.
		assertEquals(Messages.getString("more"), rows(10)[9]);
		press('0');
		assertArrayEquals(new String[] { "Birdsong", "Rare finds", "Evergreens" }, rows(3));
		// Back from the second page shows the first page again, with its ten rows, before row 1 is
		// opened.
		menu(BaseForm.backLabel);
		rows(10);
		press('1');
		assertEquals("Oaks and beeches", list("mainPage2.mobi")[0]);
		press('1');
		assertArrayEquals(new String[] { "Common Oak", "Beech" }, list("mainPage3.mobi"));
		// Key 2 on main page 3 opens its second row, Beech. Each Back then climbs one level:
		// mainPage3, then mainPage2, then the ten rows of mainPage1.
		press('2');
		record("Broadleaf trees - Beech");
		menu(BaseForm.backLabel);
		list("mainPage3.mobi");
		menu(BaseForm.backLabel);
		list("mainPage2.mobi");
		menu(BaseForm.backLabel);
		rows(10);
	}

	@Test
	public void aReplyCarryingTheDataOpensTheRecordStraightAway() throws Exception {
		home();
		// Row 7 of main page 1 leads straight to a record page with no list in between, and Back
		// returns to main page 1.
		press('7');
		record("Field skills - Reading Bark");
		menu(BaseForm.backLabel);
		list("mainPage1.mobi");
	}

	@Test
	public void subjectsCategoriesAndNamesPageDownToTheRecordAndBack() throws Exception {
		home();
		press('5');
		assertEquals("Browse the guide", list("subjectsMain.mobi")[0]);
		press('1');
		// categories.mobi has ten rows on its first page and two more after key 0. Back returns to
		// the first page before row 1 is opened.
		assertEquals(10, list("categories.mobi").length);
		press('0');
		assertArrayEquals(new String[] { "Seeds and fruit", "Songs and calls" }, rows(2));
		menu(BaseForm.backLabel);
		rows(10);
		press('1');
		assertEquals(10, list("names.mobi").length);
		// Key 0 on names shows three more names. Going back from the first of them shows
		// names.mobi again with Silver Birch first, the page the record was opened from.
		press('0');
		assertEquals("Silver Birch", rows(3)[0]);
		press('1');
		record("Broadleaf trees - Silver Birch");
		menu(BaseForm.backLabel);
		assertEquals("Silver Birch", list("names.mobi")[0]);
		menu(BaseForm.backLabel);
		rows(10);
		menu(BaseForm.backLabel);
		list("categories.mobi");
	}

	@Test
	public void aCategoryWithSubCategoriesListsThemAndThenTheirNames() throws Exception {
		home();
		press('5');
		list("subjectsMain.mobi");
		press('1');
		list("categories.mobi");
		// Category 2 first lists three sub-categories on the names form. Picking the first one
		// lists its entries, and the second entry opens Wren.
		press('2');
		assertArrayEquals(new String[] { "Woodland", "Parks and gardens", "Hedgerows" }, list("names.mobi"));
		press('1');
		assertArrayEquals(new String[] { "Common Oak", "Wren", "Great Spotted Woodpecker" }, rows(3));
		press('2');
		record("Woodland birds - Wren");
	}

	@Test
	public void anEmptyCategoryGoesBackWithTheServersMessage() throws Exception {
		home();
		press('5');
		list("subjectsMain.mobi");
		press('1');
		list("categories.mobi");
		// Category 3 gives no list. The test waits for the server's text in errorMessage, then
		// finds the ten-row categories list shown again.
		press('3');
		waitFor("the message", () -> viewer.getParams().get("errorMessage") != null);
		assertEquals(10, list("categories.mobi").length);
		assertEquals("There are no entries here yet.", viewer.getParams().get("errorMessage"));
	}

	@Test
	public void aCustomCategoryListsItsRecords() throws Exception {
		home();
		// Row 6 opens a custom category of more than nine entries. Each entry leads to a
		// searchDataResults list, and Back goes to the page of entries it came from.
		press('6');
		assertEquals(10, list("customCategory.mobi").length);
		press('0');
		assertArrayEquals(new String[] { "Bark rubbing", "Berries for birds" }, rows(2));
		press('1');
		assertArrayEquals(new String[] { "Reading Bark" }, list("searchDataResults.mobi"));
		menu(BaseForm.backLabel);
		rows(2);
		menu(BaseForm.backLabel);
		rows(10);
		press('1');
		assertArrayEquals(new String[] { "Silver Birch", "Robin", "Song Thrush" }, list("searchDataResults.mobi"));
		press('2');
		record("Garden birds - Robin");
	}

	@Test
	public void theStarKeySearchesAndTheMenuGoesToTheTitleHomeAndTheMainMenu() throws Exception {
		// With two titles the app first shows titles.mobi. The '*' key on a main page opens the
		// search form, and priority 108 on its text box returns to that page. title_home then goes
		// to main page 1, and main_menu to the two-row title list.
		startWithTitles("T1", "Pocket Guide to Trees and Birds", "T1", "Second title");
		list("titles.mobi");
		press('1');
		list("mainPage1.mobi");
		press('1');
		list("mainPage2.mobi");
		press('*');
		textBox();
		assertTrue(Navigator.currentForm instanceof SearchDataForm);
		command(108);
		list("mainPage2.mobi");
		menu(Messages.getString("title_home"));
		list("mainPage1.mobi");
		menu(Messages.getString("main_menu"));
		assertEquals(2, list("titles.mobi").length);
	}

	@Test
	public void aRowPastTheEndUnlocksTheList() throws Exception {
		home();
		// On main page 2, key 0 names no row: the same screen stays current and no pageId
		// parameter is set. The list must still take key 3, which opens the third row.
		press('1');
		list("mainPage2.mobi");
		ListScreen screen = (ListScreen) current();
		press('0');
		assertSame(screen, current());
		assertNull(viewer.getParams().get("pageId"));
		press('3');
		assertArrayEquals(new String[] { "Ash", "Rowan" }, list("mainPage3.mobi"));
	}
}
