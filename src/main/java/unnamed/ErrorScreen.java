package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import mobi.calrero.Navigator;

/**
 * Full-screen error page for a failure with nothing to go back to; its -22 key exits.
 */
public final class ErrorScreen extends BaseForm {

	/**
	 * Takes the viewer of the form that fails, which may show this page without setting one.
	 */
	public ErrorScreen(String formName) {
		name = formName;
		// When no form is current, viewer is left as set through setViewer.
		if (Navigator.currentForm != null) {
			viewer = Navigator.currentForm.viewer;
		}
	}

	public final void commandAction(Command c, Displayable d) {
	}

	public final void loadContent() {
		controller = new ListScreen(null, this);
		controller.setError((String) viewer.getParams().get("errorMessage"));
		menuLabels.addElement(Messages.getString("exit"));
		// Because controller is set, exit (13) first turns the list into a Yes/No prompt, and Yes
		// exits.
		menuCodes.addElement(Integer.toString(13));
		viewer.getDisplay().setCurrent(controller);
	}
}
