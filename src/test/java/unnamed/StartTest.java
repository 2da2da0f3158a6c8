/*
 * JUnit tests of the start-up path and the application-wide screens, each driven through the
 * screen helpers inherited from Phone. They cover the licence check and its failures, the titles
 * list and its paging, about and help, network errors and time-outs, the exit question, and pause
 * and resume. Most tests call start or startWithTitles, then wait for or list the screen they
 * expect. Three tests instead call Messages, DocumentLoader or BaseForm.pageOf directly, without
 * starting anything. Some tests set static state before or during the run, such as the record
 * store manager, Navigator.timeOut, BaseForm.mode and the url setting.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;

import mobi.calrero.Navigator;

/**
 * Start, the licence check, the titles list, about and help, errors, exit, pause and resume.
 */
public class StartTest extends Phone {

	@Test
	public void startShowsTheRefusalOfTheLicenceServerOnAScreenWhoseRightKeyExits() throws Exception {
		start();
		waitFor("the error screen", () -> Navigator.currentForm instanceof ErrorScreen && current() instanceof ListScreen);
		// The error text names the key that was sent. isDrmNew staying true afterwards shows that
		// a refused key is not kept in the store.
		assertEquals("Licence registration refused for key 0000-0000-0000", ((ListScreen) current()).errorText);
		assertTrue("the refused key is not stored", new AutoDrmStore().isDrmNew());
		assertNull(BaseForm.titles);
		press(-20);
		// Key -20 leaves the application running, and -22 then exits it.
		assertFalse(exited);
		press(-22);
		assertTrue(exited);
	}

	@Test
	public void aKeyStoreThatCannotBeOpenedIsShownOnTheErrorScreen() throws Exception {
		// Before start, reflection replaces the private static records field of Phone with a
		// manager that fails only for the auto_drm store and opens every other store as usual.
		Field records = Phone.class.getDeclaredField("records");
		records.setAccessible(true);
		records.set(null, new MemoryRecordStoreManager() {
			public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
				if (name.equals("auto_drm")) {
					throw new RecordStoreNotFoundException("The record store cannot be opened.");
				}
				return super.openRecordStore(name, create);
			}
		});
		start();
		waitFor("the error screen", () -> Navigator.currentForm instanceof ErrorScreen && current() instanceof ListScreen);
		// The exception's own message is shown unchanged, and no titles are loaded.
		assertEquals("The record store cannot be opened.", ((ListScreen) current()).errorText);
		assertNull(BaseForm.titles);
	}

	@Test
	public void aLocaleWithoutItsOwnMessagesKeepsTheDefaultOnes() throws Exception {
		Messages.setLocale("de");
		assertEquals("Exit", Messages.getString("exit"));
	}

	@Test
	public void aStoredKeyThatTheServerReportsInvalidShowsTheLicenceError() throws Exception {
		// With a key already stored, start goes on to titles.mobi instead of ending on the
		// registration refusal seen in the first test.
		new AutoDrmStore().storeDrmKey(Messages.lookup("auto_drm"));
		start();
		list("titles.mobi");
		ListScreen screen = (ListScreen) current();
		assertEquals(Messages.getString("error"), screen.prompt);
		// The stored key comes back as invalid: it is kept in invalidTitles, no titles remain and
		// the current form offers no menu entries.
		assertEquals("0000-0000-0000", BaseForm.invalidTitles.elementAt(0));
		assertEquals(0, BaseForm.titles.size());
		assertEquals(0, Navigator.currentForm.menuLabels.size());
	}

	@Test
	public void theTitlesListPagesByItsTenthRowAndOpensTheChosenTitle() throws Exception {
		// Eleven titles as id and name pairs give 22 strings; every id is T1 and only the names
		// differ.
		String[] titles = new String[22];
		for (int i = 0; i < 11; i++) {
			titles[2 * i] = "T1";
			titles[2 * i + 1] = "Title " + (i + 1);
		}
		startWithTitles(titles);
		String[] rows = list("titles.mobi");
		assertEquals(10, rows.length);
		// Worked example: 11 titles give page 1 as Title 1 to Title 9 plus a tenth row reading
		// more, and page 2 as Title 10 and Title 11.
		assertEquals(Messages.getString("more"), rows[9]);
		assertEquals(1, BaseForm.mode);
		press('0');
		assertArrayEquals(new String[] { "Title 10", "Title 11" }, rows(2));
		menu(BaseForm.backLabel);
		rows(10);
		press('0');
		rows(2);
		// Key 2 picks the second row of page 2, Title 11, whose main page then opens.
		press('2');
		list("mainPage1.mobi");
		assertEquals("Title 11", viewer.getTitle().getName());
	}

	@Test
	public void aSingleTitleOpensItsMainPage() throws Exception {
		startWithTitles("T1", "Pocket Guide to Trees and Birds");
		assertEquals("Broadleaf trees", list("mainPage1.mobi")[0]);
		assertEquals("T1", viewer.getTitle().getId());
		assertEquals(0, BaseForm.mode);
	}

	@Test
	public void aSingleTitleWhoseMainPageFailsShowsTheErrorScreenWhoseRightKeyExits() throws Exception {
		startWithTitles("T2", "A title the server does not hold");
		waitFor("the error screen", () -> Navigator.currentForm instanceof ErrorScreen && current() instanceof ListScreen);
		// A single title goes straight to its main page, so a failure there lands on the error
		// screen rather than on a list.
		assertEquals("Unknown title T2", ((ListScreen) current()).errorText);
		press(-22);
		assertTrue(exited);
	}

	@Test
	public void aboutAndHelpAreRecordPagesFromTheServer() throws Exception {
		startWithTitles("T1", "Pocket Guide to Trees and Birds", "T2", "Second");
		list("titles.mobi");
		menu(Messages.getString("about"));
		assertTrue(record("About this guide").recordText.startsWith("Pocket Guide to Trees and Birds"));
		press(-20);
		list("titles.mobi");
		menu(Messages.getString("help"));
		record("Help");
	}

	@Test
	public void anUnreachableServerGoesBackWithItsMessageUntilAKeyIsPressed() throws Exception {
		startWithTitles("T1", "Pocket Guide to Trees and Birds", "T2", "Second");
		list("titles.mobi");
		press(-20);
		list("mainPage1.mobi");
		// Opening and then closing a server socket yields a local port with nothing listening, so
		// the next request is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		setting("url", "http://127.0.0.1:" + closed.getLocalPort());
		press(-20);
		// The failed request leaves errorMessage in the viewer's params while mainPage1.mobi stays
		// listed. Key -6 clears it.
		waitFor("the message", () -> viewer.getParams().get("errorMessage") != null);
		list("mainPage1.mobi");
		assertTrue(((String) viewer.getParams().get("errorMessage")).contains("refused"));
		press(-6);
		assertNull(viewer.getParams().get("errorMessage"));
	}

	@Test
	public void aServerThatDoesNotAnswerInTimeShowsTheTimeOut() throws Exception {
		// left open, so the request stays unanswered after the test
		silent = new ServerSocket(0);
		setting("url", "http://127.0.0.1:" + silent.getLocalPort());
		// A time-out of 1 makes the request to the silent socket fail without waiting on a reply
		// that never comes.
		Navigator.timeOut = 1;
		start();
		waitFor("the error screen", () -> current() instanceof ListScreen && ((ListScreen) current()).errorText != null);
		assertEquals(Messages.getString("time_out_error"), ((ListScreen) current()).errorText);
	}

	private static ServerSocket silent;

	@Test
	public void anHttpErrorAndAReplyThatIsNoXmlAreReportedWithTheirCodes() throws Exception {
		try {
			new DocumentLoader().parseDocument(URL + "/nothing.mobi", new String[0]);
			fail("no error");
		} catch (Exception thrown) {
			// The cast fails with ClassCastException for any other exception type, which also
			// fails the test. errorCode 5 is expected alongside the HTTP 404.
			HttpException notFound = (HttpException) thrown;
			assertEquals(5, notFound.errorCode);
			assertEquals(404, notFound.responseCode);
		}
		try {
			// An image is not XML, so parsing it throws MobiParseException, whose message gives
			// the position where parsing stopped.
			new DocumentLoader().parseDocument(URL + "/images/leaf.png", new String[0]);
			fail("no error");
		} catch (MobiParseException notXml) {
			assertTrue(notXml.getMessage().contains("(position:"));
		}
	}

	@Test
	public void exitAsksYesOrNo() throws Exception {
		startWithTitles("T1", "Pocket Guide to Trees and Birds", "T2", "Second");
		list("titles.mobi");
		menu(Messages.getString("exit"));
		assertTrue(((ListScreen) current()).yesNoMode);
		// -21 answers no: yes/no mode ends and the application keeps running.
		press(-21);
		assertFalse(((ListScreen) current()).yesNoMode);
		assertFalse(exited);
		BaseForm.mode = 0;
		press(-20);
		list("mainPage1.mobi");
		menu(Messages.getString("exit"));
		// On the main page the same question, answered with -20, exits.
		press(-20);
		assertTrue(exited);
	}

	@Test
	public void resumeShowsTheScreenThatWasShowing() throws Exception {
		startWithTitles("T1", "Pocket Guide to Trees and Birds");
		list("mainPage1.mobi");
		Displayable shown = current();
		// The test pauses, shows another screen, then starts again. The application must put back
		// the very Displayable it showed before the pause, not a new one.
		MIDletBridge.getMIDletAccess(viewer).pauseApp();
		viewer.getDisplay().setCurrent(new Form("another application"));
		waitFor("the other screen", () -> current() instanceof Form);
		MIDletBridge.getMIDletAccess(viewer).startApp();
		waitFor("the screen again", () -> current() == shown);
		assertSame(shown, current());
	}

	@Test
	public void pagesHoldNineRowsAndAMoreRowWhenMoreRemain() throws Exception {
		Vector items = new Vector();
		for (int i = 0; i < 19; i++) {
			items.addElement("item " + i);
		}
		// ErrorScreen serves only as a BaseForm instance on which to call pageOf.
		BaseForm form = new ErrorScreen("error.mobi");
		// Worked example with 19 items: page 0 is items 0 to 8 plus more (10 rows), page 1 is
		// items 9 to 17 plus more (10 rows), and page 2 is item 18 alone.
		String[] first = form.pageOf(items, 0);
		assertEquals(10, first.length);
		assertEquals("item 8", first[8]);
		assertEquals(Messages.getString("more"), first[9]);
		assertEquals(10, form.pageOf(items, 1).length);
		assertArrayEquals(new String[] { "item 18" }, form.pageOf(items, 2));
		items.setSize(9);
		// Exactly 9 items fit one page with no more row, and a null list gives an empty page.
		assertEquals(9, form.pageOf(items, 0).length);
		assertEquals(0, form.pageOf(null, 0).length);
	}
}
