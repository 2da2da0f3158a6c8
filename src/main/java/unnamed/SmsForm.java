package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import mobi.calrero.Navigator;

/**
 * Takes the phone number and sends the text chosen in the editor ("smstext") through the
 * server, as EmailForm does for mail.
 */
public final class SmsForm extends BaseForm implements Runnable, CommandListener {
	/**
	 * Created in loadContent(). The send command reads the number from it.
	 */
	private TextBox numberField;
	/**
	 * Static so the number box is still there when run shows the result.
	 */
	private static Displayable numberScreen = null;

	public SmsForm(String name) {
		this.name = name;
	}

	public final void commandAction(Command command, Displayable d) {
		// The command priority is the action code: 108 is back, 111 is send.
		handleCommand(command.getPriority());
	}

	public final void run() {
		String url = Navigator.buildUrlWithTitle("sms.mobi", viewer);
		DocumentLoader loader = new DocumentLoader();
		try {
			// A ParseException is expected and ignored, and whatever results were read are still
			// used.
			loader.readValues(url, null);
		} catch (ParseException expected) {
		} catch (Exception ex) {
			showError(ex);
			return;
		}
		String error = (String) loader.getResults().get("errorMessage");
		if (error != null) {
			showConfirm(error, Messages.getString("error"), numberScreen);
		} else {
			showConfirm(Messages.getString("sms_sent"), Messages.getString("confirm"), numberScreen);
		}
		// Stops the splash and lets commands in again.
		SplashCanvas.running = false;
		busy = false;
	}

	public final void handleCommand(int code) {
		// Drops commands while one is being handled. Each branch, or run(), clears busy again.
		if (busy) {
			return;
		}
		busy = true;
		if (code == 25) {
			viewer.getDisplay().setCurrent(returnScreen);
			busy = false;
		} else if (code == 111) {
			viewer.getParams().put("smsmail", "true");
			viewer.getParams().put("number", numberField.getString());
			busy = false;
			// Saved before the loading screen replaces it, so the result dialog can return here.
			numberScreen = viewer.getDisplay().getCurrent();
			viewer.startLoadingScreen();
			// The viewer loads this form again, and the smsmail flag makes loadContent() send.
			new Thread(viewer).start();
		} else {
			// The editor gave its text away, so back leaves it out and returns to the record.
			viewer.removeLastForm();
			viewer.startLoadingScreen();
			super.handleCommand(5);
		}
	}

	public final void loadContent() {
		// A second pass after the send request.
		if (viewer.getParams().remove("smsmail") != null) {
			// A false result shows a timeout error with code 2.
			if (!runWithTimeout(this)) {
				showError(new TimeOutException(2));
			}
			return;
		}
		// Accepts up to 20 characters, phone-number input only.
		numberField = new TextBox(Messages.getString("enter_number"), "", 20, TextField.PHONENUMBER);
		numberField.addCommand(new Command(backLabel, Command.BACK, 108));
		numberField.addCommand(new Command(sendLabel, Command.OK, 111));
		numberField.setCommandListener(this);
		viewer.getDisplay().setCurrent(numberField);
	}
}
