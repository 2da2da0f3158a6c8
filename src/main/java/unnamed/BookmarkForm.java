/*
 * Collects a note for bookmarking the record open in the viewer, prefilled from the title
 * parameter, and saves it through Bookmarks. loadContent builds the TextBox and its two commands.
 * commandAction forwards each command's priority to handleCommand, which treats that number as an
 * action code. Code 110 validates the note, rejects duplicates, stores it and starts the viewer
 * thread toward record.mobi. Code 108 becomes 5 and goes back through RecordForm history when it
 * has entries, otherwise through the base handler, while the inherited busy flag blocks a second
 * action during one already running.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreException;

public final class BookmarkForm extends BaseForm implements CommandListener {

	private TextBox noteBox;

	public final void commandAction(Command cmd, Displayable disp) {
		this.handleCommand(cmd.getPriority());
	}

	public final void handleCommand(int where) {
	    // Code 25 is tested before the busy guard, so it returns to returnScreen even while
	    // another action is running.
	    if (where == 25) 
        {
	    	this.viewer.getDisplay().setCurrent(returnScreen);
	    	return;
	    }
		if (busy) return;
		busy = true;
		if (where == 110) 
        {
			// The minimum is checked on the trimmed text and the maximum on the raw text: " a "
			// trims to length 1 and is rejected.
			if (noteBox.getString().trim().length() < 2) 
            {
				this.showConfirm(Messages.getString("min_search"), Messages.getString("error"), this.viewer.getDisplay().getCurrent());
				busy = false;
			}
			else if (noteBox.getString().length() > 100) 
            {
				this.showConfirm(Messages.format("max_message", Integer.toString(100)), Messages.getString("error"), this.viewer.getDisplay().getCurrent());
				busy = false;
			} 
			else {
				String remoteID = this.viewer.getParams().get("recordId").toString(), title = this.viewer.getTitle().getId();
				Bookmarks bm = null;
				try {
					bm = new Bookmarks();
					Vector notes = bm.getBookmarks();
					// Notes are compared exactly, with no trimming or case folding; a match shows
					// an error and returns before addBookmark, so a duplicate note is never
					// stored.
					for (int i = 0; i < notes.size(); i++) {
						Record rec = (Record) notes.elementAt(i);
						if (rec.getNote().equals(this.noteBox.getString())) {
							// The bookmark entry is pushed only for the error dialog and is popped
							// again right after, when it was pushed.
							boolean pushed = this.viewer.getFormStack().elementAt(this.viewer.getFormStack().size()-1).equals("record.mobi");
							if (pushed)
								this.viewer.getFormStack().insertElementAt("bookmark.mobi", this.viewer.getFormStack().size());
							this.showConfirm(Messages.getString("bookmark_not_unique"), Messages.getString("error"), this.viewer.getDisplay().getCurrent());
							if (pushed)
								this.viewer.getFormStack().removeElement(this.viewer.getFormStack().lastElement());
							this.busy = false;
							return;
						}
					}
					bm.addBookmark(title, remoteID, this.noteBox.getString());
				}
				catch (RecordStoreException e) {
				} finally { if (bm != null) bm.close(); }
					// Runs after the finally block has closed the store; busy is left set on this
					// path while the form is replaced.
					this.viewer.getParams().put("next", "record.mobi");
				this.viewer.getParams().put("backToRecord", "backToRecord");
				this.viewer.startLoadingScreen();
				this.viewer.getParams().put("backToRecord", "true");
				// The viewer runs as a Runnable on its own thread to load record.mobi, so the
				// command callback returns at once.
				new Thread(this.viewer).start();
			}
			return;
		}
		else if (where == 108) where = 5;
		// Back from here reuses RecordForm's static history when it has entries, by handing code 5
		// to a fresh RecordForm.
		if (RecordForm.history != null && RecordForm.history.size() > 0) 
        {
            RecordForm previousRecord = new RecordForm("record.mobi", true);
			previousRecord.setViewer(this.viewer);
			previousRecord.handleCommand(5);
		}
        else 
        {
			this.viewer.startLoadingScreen();
			super.handleCommand(where);
		}
	}

	public final void loadContent() {
		noteBox = new TextBox(Messages.getString("enter_text"), "", 100, TextField.ANY);
		String text = this.viewer.getParams().get("title").toString();
		// Longer titles are cut to 99 characters, so a 150-character title keeps its first 99,
		// inside the box's 100-character limit.
		if (text.length()> 100) text = text.substring(0, 99);
		noteBox.setString(text);
		// the priorities 110 (submit) and 108 (back) are the codes handled in handleCommand
		Command submit = new Command(submitLabel, Command.OK, 110), back = new Command(backLabel, Command.BACK, 108);
		noteBox.addCommand(back);
		noteBox.addCommand(submit);
		noteBox.setCommandListener(this);
		this.viewer.getDisplay().setCurrent(noteBox);
	}

	public final String getFormName() {
		return null;
	}

	public BookmarkForm(String formName) {
		this.name = formName;
	}
}
