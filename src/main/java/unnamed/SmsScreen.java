/*
 * Opens a TextEditorForm on the data parameter and registers four menu entries whose codes drive
 * handleCommand: 20 sends the selected text to sms.mobi on the viewer thread, 22 and 24 begin and
 * end selection, and 23 clears the selected text. The busy flag blocks re-entry; the three editing
 * actions clear it again.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class SmsScreen extends BaseForm {
	private TextEditorForm textEditor = null;

	public SmsScreen(String formName) {
		name = formName;
	}

	public final void loadContent() {
		textEditor = new TextEditorForm(
				(String) viewer.getParams().get("data"), this);
		// Labels and codes are appended in pairs, so the same index links them for the indexOf
		// lookups in BaseScreen.
		menuLabels.addElement(sendLabel);
		menuCodes
				.addElement(Integer.toString(20));
		menuLabels.addElement(selectTextLabel);
		menuCodes
				.addElement(Integer.toString(22));
		menuLabels.addElement(copyTextLabel);
		menuCodes
				.addElement(Integer.toString(24));
		menuLabels.addElement(clearTextLabel);
		menuCodes
				.addElement(Integer.toString(23));
		viewer.getDisplay().setCurrent(textEditor);
	}

	public final void commandAction(Command command, Displayable displayable) {

	}

	public final void handleCommand(int eventType) {
		if (busy) {
			return;
		}
		busy = true;
		if (eventType == 20) {
			viewer.getParams().put("next", "sms.mobi");
			viewer.getParams().remove("data");
			viewer.getParams().put("smstext",
					textEditor.selectedText.toString());
			new Thread(viewer).start();
		} else if (eventType != 22) {
			if (eventType == 24) {
				textEditor.endSelection();
				busy = false;
				textEditor.selecting = false;
				textEditor.refresh();
			} else if (eventType == 23) {
				textEditor.selectedText.delete(0,
						textEditor.selectedText.length());
				busy = false;
				textEditor.selecting = false;
				textEditor.refresh();
			} else {
				super.handleCommand(eventType);
			}
		} else {
			textEditor.beginSelection();
			busy = false;
			textEditor.selecting = false;
			textEditor.refresh();
		}
	}

	public final String getFormName() {
		return name;
	}
}
