/*
 * Tests mailing the Common Oak record and sending text from it by SMS, checking the outbox file
 * the test server was started with. The SMS tests work TextEditorForm by key codes: -5 right, -2
 * left, -1 up, -6 down, with '*' starting a selection and '#' ending it. The copied text is read
 * back through private fields. copied() waits for copyRequested to drop to 0, since the copy
 * happens on a paint.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Mail a record, and SMS through the text editor.
 */
public class MailSmsTest extends Phone {

	/**
	 * Opens Common Oak and picks the sms entry. The wait covers the editor becoming current after
	 * menu() has returned.
	 */
	final TextEditorForm editor() throws Exception {
		oak();
		menu(Messages.getString("sms"));
		waitFor("the editor", () -> current() instanceof TextEditorForm);
		return (TextEditorForm) current();
	}

	/**
	 * Reads a laid-out line from the editor's private lines array, so expected copies come from
	 * the same text the editor shows.
	 */
	static String line(TextEditorForm editor, int index) throws Exception {
		return ((String[]) field(editor, "lines"))[index];
	}

	/** Gives the selected text once the paint that copies it has run. */
	static String copied(TextEditorForm editor) throws Exception {
		waitFor("the copy", () -> number(editor, "copyRequested") == 0);
		return editor.selectedText.toString();
	}

	/** Picks an entry of the editor's options menu with the arrow and select keys. */
	final void editorMenu(TextEditorForm editor, String label) throws Exception {
		press(-21);
		Object labels = ((SmsScreen) field(editor, "parent")).menuLabels;
		// Each -6 moves selectedIndex along the parent's menuLabels. At most four moves are tried,
		// and the select key is pressed on whatever entry is then selected.
		for (int i = 0; i < 4 && !label.equals(((java.util.Vector) labels).elementAt(editor.selectedIndex)); i++) {
			press(-6);
		}
		press(-20);
	}

	@Test
	public void mailNeedsSixCharactersAndSendsTheRecordThroughTheServer() throws Exception {
		oak();
		menu(Messages.getString("mail"));
		textBox().setString("a@b.c");
		command(111);
		assertEquals(Messages.getString("email_min_search"), confirmation());
		command(25);
		textBox().setString("reader@example.org");
		command(111);
		assertEquals(Messages.getString("email_sent"), confirmation());
		assertTrue(outbox().contains("reader@example.org"));
		assertTrue(outbox().contains("Broadleaf trees - Common Oak"));
		command(25);
		// This address passes the length rule yet is answered with "Invalid e-mail address".
		textBox().setString("nobody@nowhere");
		command(111);
		assertEquals("Invalid e-mail address", confirmation());
		command(25);
		textBox();
		// Priority 108 on the text box leaves the mail form and shows the record again.
		command(108);
		record("Broadleaf trees - Common Oak");
	}

	@Test
	public void theEditorCopiesTheSelectionInBothDirectionsAndClearsIt() throws Exception {
		TextEditorForm editor = editor();
		press(-5, -5, -5, '*', -5, -5, -5, -5, '#');
		assertEquals(line(editor, 0).substring(3, 7), copied(editor));
		editorMenu(editor, Messages.getString("clear_text"));
		assertEquals("", editor.selectedText.toString());
		press(-6, '*', -2, -2, -1, '#');
		assertEquals(line(editor, 0).substring(5) + line(editor, 1).substring(0, 7), copied(editor));
		editorMenu(editor, Messages.getString("clear_text"));
		editorMenu(editor, Messages.getString("select_text"));
		press(-5, -5);
		editorMenu(editor, Messages.getString("copy_text"));
		assertEquals(line(editor, 0).substring(5, 7), copied(editor));
	}

	@Test
	public void theEditorCopiesAfterMixedMovesAndFromPastTheEndOfAShorterLine() throws Exception {
		TextEditorForm editor = editor();
		// right twice, then left once: the caret ends one after the anchor
		press(-5, -5, -5, '*', -5, -5, -2, '#');
		assertEquals(line(editor, 0).substring(3, 4), copied(editor));
		editorMenu(editor, Messages.getString("clear_text"));
		// from the start of the first line to the end of the longer second line, up to the shorter
		// first one, and select down
		press(-2, -2, -2, -2, -6);
		for (int i = 1; i < line(editor, 1).length(); i++) {
			press(-5);
		}
		press(-1, '*', -6, '#');
		assertEquals(line(editor, 1).substring(0, line(editor, 0).length()), copied(editor));
	}

	@Test
	public void sendPostsTheSelectedTextWithTheNumberAndBackReturnsToTheRecord() throws Exception {
		TextEditorForm editor = editor();
		press('*', -5, -5, -5, '#');
		String text = copied(editor);
		press(-20);
		// "12ab" is refused as an invalid phone number. "+441234567" is accepted, and both the
		// number and the selected text reach the outbox.
		textBox().setString("12ab");
		command(111);
		assertEquals("Invalid phone number", confirmation());
		command(25);
		textBox().setString("+441234567");
		command(111);
		assertEquals(Messages.getString("sms_sent"), confirmation());
		assertTrue(outbox().contains("+441234567"));
		assertTrue(outbox().contains(text));
		command(25);
		textBox();
		// Priority 108 on the number text box goes back to the record, not to the editor.
		command(108);
		record("Broadleaf trees - Common Oak");
	}
}
