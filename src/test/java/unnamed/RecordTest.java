/*
 * Tests the record screen opened through oak() or the conifer pages, reading its layout and focus
 * through private fields such as lines, lineFormats, firstLine and linesPerPage. In these tests
 * getMode() 1 goes with selectedImage, 4 with selectedLink, and 5 is the item whose select moves
 * to a footnote. Focus and scrolling change on the paint after a key, so loops press one key and
 * then wait for selectionChanged, scrollingDown or scrollingUp to clear. RecordForm.history,
 * emptied in cleanPhone, holds the records that Back returns to.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import mobi.calrero.Navigator;

/**
 * The record view: formatted text, paging, links, footnotes, images, next record and history.
 */
public class RecordTest extends Phone {

	/** Presses down until an item of the mode has the focus. */
	final void focus(RecordScreen screen, int mode) throws Exception {
		// Tries at most forty down keys, waiting after each for the paint that clears
		// selectionChanged. The assert fails if the mode was never reached.
		for (int i = 0; i < 40 && screen.getMode() != mode; i++) {
			press(-6);
			waitFor("the paint", () -> !(Boolean) field(screen, "selectionChanged"));
		}
		assertEquals(mode, screen.getMode());
	}

	@Test
	public void theTextIsLaidOutWithItsSpansImagePlacesAndFootnoteMarkers() throws Exception {
		RecordScreen screen = oak();
		// Each line may carry format strings whose first character is a code. The loop gathers the
		// codes of all lines and counts the lines that are image markers.
		String[] lines = (String[]) field(screen, "lines");
		String[][] formats = (String[][]) field(screen, "lineFormats");
		StringBuffer codes = new StringBuffer();
		int images = 0;
		for (int i = 0; i < lines.length; i++) {
			images += lines[i].equals("-ImageLineMarker") ? 1 : 0;
			for (int j = 0; formats[i] != null && j < formats[i].length; j++) {
				codes.append(formats[i][j].charAt(0));
			}
		}
		// The oak text holds two images, uses each of codes 1 to 5 somewhere, and has exactly two
		// format strings whose code is 7.
		assertEquals(2, images);
		for (char code : "12345".toCharArray()) {
			assertTrue("font code " + code, codes.toString().indexOf(code) >= 0);
		}
		assertEquals(2, codes.toString().replaceAll("[^7]", "").length());
		assertTrue(lines[0].startsWith("The common oak"));
	}

	@Test
	public void downAndUpStepThroughTheItemsAndPageForwardAndBack() throws Exception {
		RecordScreen screen = oak();
		// From the top, down focuses a footnote marker (5), then image 0 (1), then link 2 (4).
		press(-6);
		assertEquals(5, screen.getMode());
		press(-6);
		assertEquals(1, screen.getMode());
		assertEquals(0, screen.selectedImage);
		press(-6);
		assertEquals(4, screen.getMode());
		assertEquals(2, screen.selectedLink);
		// Further downs scroll a whole page at once: firstLine jumps from 0 straight to
		// linesPerPage, and the left arrow shows.
		int perPage = number(screen, "linesPerPage");
		for (int i = 0; i < 40 && number(screen, "firstLine") == 0; i++) {
			press(-6);
		}
		assertEquals(perPage, number(screen, "firstLine"));
		assertTrue(screen.showLeftArrow);
		waitFor("the scroll", () -> !(Boolean) field(screen, "scrollingDown"));
		// Key -1 goes back until firstLine is 0 again, waiting after each press for scrollingUp to
		// clear.
		for (int i = 0; i < 40 && number(screen, "firstLine") > 0; i++) {
			press(-1);
			waitFor("the scroll", () -> !(Boolean) field(screen, "scrollingUp"));
		}
		assertEquals(0, number(screen, "firstLine"));
		// Eighty downs reach the end. The last page starts at (pages - 1) times linesPerPage: 25
		// lines at 10 per page give (25 + 9) / 10 = 3 pages and firstLine 20. No right arrow is
		// shown there.
		for (int i = 0; i < 80; i++) {
			press(-6);
			waitFor("the scroll", () -> !(Boolean) field(screen, "scrollingDown"));
		}
		int pages = (((String[]) field(screen, "lines")).length + perPage - 1) / perPage;
		assertEquals((pages - 1) * perPage, number(screen, "firstLine"));
		assertFalse(screen.showRightArrow);
	}

	@Test
	public void aLinkOpensTheLinkedRecordAndBackRestoresThisOne() throws Exception {
		RecordScreen screen = oak();
		// The array is kept so that the record shown after Back can be checked to use the very
		// same lines.
		Object lines = field(screen, "lines");
		focus(screen, 4);
		press(-20);
		record("Broadleaf trees - Field Maple");
		// Following a link leaves one entry in the history. Back brings it to 0, and a second Back
		// leaves records for main page 3.
		assertEquals(1, RecordForm.history.size());
		menu(BaseForm.backLabel);
		RecordScreen back = record("Broadleaf trees - Common Oak");
		assertSame(lines, field(back, "lines"));
		assertEquals(0, RecordForm.history.size());
		menu(BaseForm.backLabel);
		list("mainPage3.mobi");
	}

	@Test
	public void mailBookmarkAndSearchGoBackToTheLinkedRecordTheyWereOpenedFrom() throws Exception {
		focus(oak(), 4);
		press(-20);
		record("Broadleaf trees - Field Maple");
		// Mail, bookmark and search each open a text box. Priority 108 then returns to Field
		// Maple, the record they were opened from, not to the oak.
		for (String form : new String[] { "mail", "bookmark", "search" }) {
			menu(Messages.getString(form));
			textBox();
			command(108);
			record("Broadleaf trees - Field Maple");
		}
		menu(Messages.getString("search"));
		textBox().setString("oak");
		command(110);
		// Each Back unwinds one step: the results, then Field Maple, then the oak, ending with an
		// empty history.
		list("searchDataResults.mobi");
		press('2');
		record("Field skills - Reading Bark");
		menu(BaseForm.backLabel);
		list("searchDataResults.mobi");
		menu(BaseForm.backLabel);
		record("Broadleaf trees - Field Maple");
		menu(BaseForm.backLabel);
		record("Broadleaf trees - Common Oak");
		assertEquals(0, RecordForm.history.size());
	}

	@Test
	public void theTitleHomeLeavesTheRecordHistoryBehind() throws Exception {
		focus(oak(), 4);
		press(-20);
		record("Broadleaf trees - Field Maple");
		// After title_home, cancelling a search returns to main page 1 rather than to Field Maple.
		menu(Messages.getString("title_home"));
		list("mainPage1.mobi");
		menu(Messages.getString("search"));
		textBox();
		command(108);
		list("mainPage1.mobi");
	}

	@Test
	public void selectOnAFootnoteMovesToItsText() throws Exception {
		RecordScreen screen = oak();
		focus(screen, 5);
		// Select on the footnote marker scrolls until the footnote's line lies in the page shown,
		// between firstLine and firstLine + linesPerPage - 1.
		press(-20);
		waitFor("the scroll", () -> number(screen, "firstLine") > 0);
		int line = screen.findFootnoteLine();
		assertTrue(((String[]) field(screen, "lines"))[line].startsWith("[1] Insect counts"));
		int first = number(screen, "firstLine");
		assertTrue(first <= line && line < first + number(screen, "linesPerPage"));
	}

	@Test
	public void anImageOpensInTheViewerWhichScrollsALargeOneAndGoesBack() throws Exception {
		RecordScreen screen = oak();
		focus(screen, 1);
		press(-20);
		waitFor("the leaf", () -> current() instanceof ImageViewer);
		assertNotNull(field(current(), "image"));
		// Key -21 in the viewer returns to the same record screen object.
		press(-21);
		waitFor("the record", () -> current() == screen);
		for (int i = 0; i < 40 && screen.selectedImage < 1; i++) {
			press(-6);
			// the focus moves on the paint that follows the key
			waitFor("the paint", () -> !(Boolean) field(screen, "scrollingDown") && !(Boolean) field(screen, "selectionChanged"));
		}
		assertEquals(1, screen.getMode());
		press(-20);
		waitFor("the map", () -> current() instanceof ImageViewer);
		ImageViewer map = (ImageViewer) current();
		// Two rights and one down give offsets -8 and -4, so each move shifts the map by 4. Three
		// lefts would reach +4, but offsetX stops at 0.
		press(-5, -5, -6);
		assertEquals(-8, number(map, "offsetX"));
		assertEquals(-4, number(map, "offsetY"));
		press(-2, -2, -2);
		assertEquals(0, number(map, "offsetX"));
	}

	@Test
	public void aMissingImageShowsTheMissingImageText() throws Exception {
		startWithTitles("T1", "Pocket Guide to Trees and Birds");
		list("mainPage1.mobi");
		press('2');
		list("mainPage2.mobi");
		press('1');
		RecordScreen screen = record("Conifers - Scots Pine");
		focus(screen, 1);
		press(-20);
		waitFor("the viewer", () -> current() instanceof ImageViewer);
		// For Scots Pine the viewer opens with its image field null.
		assertNull(field(current(), "image"));
	}

	@Test
	public void nextGoesThroughTheSequenceUpToTheLastRecordPrompt() throws Exception {
		startWithTitles("T1", "Pocket Guide to Trees and Birds");
		list("mainPage1.mobi");
		press('2');
		list("mainPage2.mobi");
		press('1');
		record("Conifers - Scots Pine");
		// Select on Scots Pine opens Yew and adds one history entry. Select on Yew keeps the same
		// screen and raises a yes/no prompt, which a down key clears.
		press(-20);
		RecordScreen last = record("Conifers - Yew");
		assertEquals(1, RecordForm.history.size());
		press(-20);
		waitFor("the prompt", () -> last.yesNoMode);
		assertSame(last, current());
		press(-6);
		assertFalse(last.yesNoMode);
	}

	@Test
	public void theOptionsMenuReachesEachForm() throws Exception {
		oak();
		// Each options entry makes its own form current: BookmarkForm with the record's name as
		// the proposed note, then EmailForm, SearchDataForm, and a TextEditorForm screen for sms.
		menu(Messages.getString("bookmark"));
		assertEquals("Common Oak", textBox().getString());
		assertTrue(Navigator.currentForm instanceof BookmarkForm);
		command(108);
		record("Broadleaf trees - Common Oak");
		menu(Messages.getString("mail"));
		TextBox mail = textBox();
		assertTrue(Navigator.currentForm instanceof EmailForm);
		command(108);
		record("Broadleaf trees - Common Oak");
		menu(Messages.getString("search"));
		textBox();
		assertTrue(Navigator.currentForm instanceof SearchDataForm);
		command(108);
		record("Broadleaf trees - Common Oak");
		menu(Messages.getString("sms"));
		waitFor("the editor", () -> current() instanceof TextEditorForm);
		assertNotNull(mail);
	}

	@Test
	public void theLicencePageIsARecordPageFromTheServer() throws Exception {
		startWithTitles("T1", "Pocket Guide to Trees and Birds");
		list("mainPage1.mobi");
		// Sets the viewer's next parameter to the licence page and runs the viewer on a new
		// thread. The reply is shown as a record page headed Licence keys.
		viewer.getParams().put("next", "titlesDrmFormatted.mobi");
		new Thread(viewer).start();
		assertTrue(record("Licence keys").recordText.startsWith("No valid licence key"));
	}
}
