/*
 * JUnit tests of the titles search and the data search, driven through the screen helpers
 * inherited from Phone. Each test opens a search box, types a query and checks the confirmation,
 * results list, record or request that follows. The two local helpers carry the shared steps in
 * order: dataSearch starts with a single title, lists its home page and picks the search menu
 * entry, and after that search can fill the shown text box and send command 110. Where a screen
 * change is not immediate, the tests call waitFor with a condition on the current screen before
 * reading it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import mobi.calrero.Navigator;

/**
 * Search: titles search and data search.
 */
public class SearchTest extends Phone {

	/** Types the query into the search box shown and submits it. */
	final void search(String query) throws Exception {
		textBox().setString(query);
		command(110);
	}

	/** Opens the data search from the title's home page. */
	final void dataSearch() throws Exception {
		// With one title, start goes straight to that title's mainPage1.mobi, so the search entry
		// picked next is the one on the title home page.
		startWithTitles("T1", "Pocket Guide to Trees and Birds");
		list("mainPage1.mobi");
		menu(Messages.getString("search"));
	}

	@Test
	public void theTitlesSearchNeedsTwoCharactersAndListsTheMatchingRecords() throws Exception {
		startWithTitles("T1", "Pocket Guide to Trees and Birds", "T1", "Second title");
		list("titles.mobi");
		menu(Messages.getString("search"));
		assertTrue(Navigator.currentForm instanceof SearchTitlesForm);
		TextBox box = textBox();
		// The query is three characters but only one of them is not a space, so the expected
		// refusal shows that spaces do not count toward the minimum.
		search(" a ");
		assertEquals(Messages.getString("min_search"), confirmation());
		command(25);
		// The test waits for this same TextBox instance, not just any box, which checks that a
		// refused query returns to the box already shown.
		waitFor("the box again", () -> current() == box);
		// Upper case on purpose: the match on Common Oak shows the titles search ignores case.
		search("OAK");
		assertArrayEquals(new String[] { "Common Oak" }, list("searchTitlesResults.mobi"));
		press('1');
		record("Broadleaf trees - Common Oak");
		menu(BaseForm.backLabel);
		assertArrayEquals(new String[] { "Common Oak" }, list("searchTitlesResults.mobi"));
		// the title home, never shown before, is loaded
		menu(Messages.getString("title_home"));
		assertEquals(10, list("mainPage1.mobi").length);
	}

	@Test
	public void theDataSearchPagesItsResultsNineAPage() throws Exception {
		dataSearch();
		assertTrue(Navigator.currentForm instanceof SearchDataForm);
		search("the");
		String[] first = list("searchDataResults.mobi");
		// A common word overflows one page, so row 9, the tenth row, is the more row rather than a
		// result.
		assertEquals(10, first.length);
		assertEquals(Messages.getString("more"), first[9]);
		press('0');
		// Page 2 is recognised by having fewer than ten rows. The cast comes only after the
		// instanceof check, so any other screen just keeps the wait going.
		waitFor("page 2", () -> current() instanceof ListScreen && rows((ListScreen) current()).length < 10);
		String[] second = rows((ListScreen) current());
		menu(BaseForm.backLabel);
		rows(10);
		press('0');
		rows(second.length);
		press('1');
		waitFor("the record", () -> current() instanceof RecordScreen);
		// Key 1 picks the first row of page 2, so the record's title parameter must equal that
		// row's text.
		assertEquals(second[0], viewer.getParams().get("title"));
	}

	@Test
	public void theDataSearchSendsItsSearchTypeAsAParameterOfItsOwn() throws Exception {
		// Port 0 lets the system pick a free port, which the test reads back from getAddress when
		// it sets the url.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A one-element array lets the handler lambda hand the request body out to the test.
		String[] body = new String[1];
		server.createContext("/", exchange -> {
			body[0] = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")).readLine();
			byte[] reply = "<reply><ids>R11</ids><names>Wren</names></reply>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		try {
			dataSearch();
			setting("url", "http://127.0.0.1:" + server.getAddress().getPort());
			search("wren");
			assertEquals("Wren", list("searchDataResults.mobi")[0]);
		} finally {
			// The server is stopped in finally, so a failed assertion does not leave the port
			// bound.
			server.stop(0);
		}
		// The body is also the assertion message, so a failure shows what was sent. searchType
		// must come as its own parameter after xml=true, at the very end.
		assertTrue(body[0], body[0].endsWith("&xml=true&searchType=name"));
	}

	@Test
	public void noMatchBringsBackTheSearchBoxWithItsMessage() throws Exception {
		dataSearch();
		TextBox box = textBox();
		search("zebra");
		assertEquals(Messages.getString("no_search_items_found"), confirmation());
		command(25);
		waitFor("the box again", () -> current() == box);
		// The same box comes back still holding zebra, and a second search from it succeeds.
		assertEquals("zebra", box.getString());
		search("wren");
		assertEquals("Wren", list("searchDataResults.mobi")[0]);
	}

	@Test
	public void aNewSearchDropsTheRecordHistory() throws Exception {
		dataSearch();
		TextBox box = textBox();
		RecordForm.history.addElement(new Object[3]);
		Navigator.currentForm.handleCommand(109);
		assertNull(RecordForm.history);
		waitFor("a new box", () -> current() instanceof TextBox && current() != box);
		// This puts back an empty Vector for the shared static history, since the test leaves it
		// null and tests like this one add to it.
		RecordForm.history = new Vector();
		assertSame(SearchDataForm.class, Navigator.currentForm.getClass());
	}
}
