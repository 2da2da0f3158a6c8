/*
 * Collects an email address in a text box and sends it in a background request, then shows a
 * confirmation or an error. The form has two phases. On a plain loadContent it builds the TextBox
 * with send (111) and back (108) commands. The send command stores the address and a sendmail flag
 * in the viewer's parameters and starts the viewer thread. When loadContent next runs with that
 * flag set, it removes the flag and runs this form's run under a timeout. The busy flag drops
 * commands that arrive while one is being handled.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import mobi.calrero.Navigator;

public final class EmailForm extends BaseForm implements Runnable, CommandListener {
	private TextBox emailField;
	/**
	 * The screen that was showing when send was pressed; both result dialogs return to it.
	 */
	private static Displayable addressScreen = null;
	public EmailForm(String name) {
		this.name = name;
	}

	public final void commandAction(Command command, Displayable arg1) {
		// The command priority carries the codes given in loadContent, so it selects the branch in
		// handleCommand.
		handleCommand(command.getPriority());
	}

	public final void run() {
		// The page title becomes the mail subject in the request parameters.
		viewer.getParams().put("subject", viewer.getParams().get("pageTitle"));
		String url = Navigator.buildUrlWithTitle("mail.mobi", viewer);
		DocumentLoader loader = new DocumentLoader();
		try {
			// A ParseException is ignored so the result check below still runs; any other
			// exception shows an error and ends the method here.
			loader.readValues(url, null);
		} catch (ParseException expected) {
		} catch (Exception ex) {
			showError(ex);
			return;
		}
		// An errorMessage entry in the results means the send was refused, and its text is shown
		// as the error.
		if (loader.getResults().get("errorMessage") != null) {
			showConfirm((String) loader.getResults().get("errorMessage"), Messages.getString("error"), addressScreen);
		} else {
			showConfirm(Messages.getString("email_sent"), Messages.getString("confirm"), addressScreen);
		}
		// Clearing running ends SplashCanvas's repaint loop.
		SplashCanvas.running = false;
		busy = false;
	}

	public final void handleCommand(int code) {
		if (busy) {
			return;
		}
		busy = true;
		// Code 25 only goes back to returnScreen, with no request.
		if (code == 25) {
			viewer.getDisplay().setCurrent(returnScreen);
			busy = false;
		} else if (code == 111) {
			if (emailField.getString().trim().length() < 6) {
				showConfirm(Messages.getString("email_min_search"), Messages.getString("error"), viewer.getDisplay()
						.getCurrent());
				busy = false;
				return;
			}
			viewer.getParams().put("sendmail", "true");
			viewer.getParams().put("address", emailField.getString());
			busy = false;
			addressScreen = viewer.getDisplay().getCurrent();
			viewer.startLoadingScreen();
			new Thread(viewer).start();
		} else {
			if (code == 108) {
				// Back (108) is mapped to the generic back code 5 before it reaches the base
				// class.
				code = 5;
			}
			viewer.startLoadingScreen();
			// If earlier records are in RecordForm's history, going back reopens the previous
			// record instead of using the base handling.
			if (RecordForm.history != null && RecordForm.history.size() > 0) {
				RecordForm previousRecord = new RecordForm("record.mobi", true);
				previousRecord.setViewer(viewer);
				previousRecord.handleCommand(5);
			} else {
				super.handleCommand(code);
			}
		}
	}

	public final void loadContent() {
		// This is the send phase; removing the flag makes the next load show the text box again.
		if (viewer.getParams().get("sendmail") != null) {
			viewer.getParams().remove("sendmail");
			if (!runWithTimeout(this)) {
				showError(new TimeOutException(1));
			}
			return;
		}
		emailField = new TextBox(Messages.getString("enter_email"), "", 100, TextField.EMAILADDR);
		Command ok = new Command(sendLabel, Command.OK, 111);
		Command cmdBack = new Command(backLabel, Command.BACK, 108);
		emailField.addCommand(cmdBack);
		emailField.addCommand(ok);
		emailField.setCommandListener(this);
		viewer.getDisplay().setCurrent(emailField);
	}
}
