/*
 * Lists the title's subjects, nine per page, fetched from subjectsMain.mobi. loadContent runs run
 * on a worker thread through runWithTimeout, so the static subjects, ids and next form are set
 * before pageOf builds the page. Select then reaches onResult, which stores the chosen id and
 * opens the next form. The busy flag drops any key pressed while another is being handled.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import mobi.calrero.Navigator;

/**
 * Lists the subjects of the title; a subject opens its categories. Paging state is static, so
 * it is shared by all instances.
 */
public final class SubjectsForm extends BaseForm implements Runnable {

	private static int pageIndex = 0;
	private static Vector subjects, subjectIds;
	private static String nextForm;

	public SubjectsForm(String formName, boolean autoRun) {
		this.name = formName;
		this.autoRun = autoRun;
	}

	public final int getPageIndex() {
		return pageIndex;
	}

	public final void commandAction(Command c, Displayable d) {
	}

	public final String getFormName() {
		return "subjectsMain.mobi";
	}

	public final void previousPage() {
		pageIndex--;
	}

	public final void nextPage() {
		pageIndex++;
	}

	public final void handleCommand(int code) {
		if (busy) {
			return;
		}
		busy = true;
		if (code == 0) {
			onResult(controller.getSelectedIndex());
		} else {
			super.handleCommand(code);
		}
	}

	public final void onResult(int row) {
		if (pageRow(row)) {
			return;
		}
		// pageRow has already taken the more row and any row past the end, so row is 0 to 8. For
		// example, row 3 on page 2 picks id 3 + 18 = 21.
		viewer.getParams().put("subjectId", subjectIds.elementAt(row + 9 * pageIndex));
		viewer.getParams().put("next", nextForm);
		new Thread(viewer).start();
	}

	public final void run() {
		// When the form is shown again, it keeps the static lists and the page it loaded before.
		if (autoRun) {
			return;
		}
		pageIndex = 0;
		Hashtable reply;
		try {
			reply = new DocumentLoader().parseDocument(Navigator.buildUrlWithTitle(getFormName(), viewer),
					new String[] { "subjects", "ids" });
		} catch (Exception e) {
			showError(e);
			return;
		}
		subjects = (Vector) reply.remove("subjects");
		subjectIds = (Vector) reply.remove("ids");
		// A reply that names no next form opens categories.
		nextForm = reply.get("next") == null ? "categories.mobi" : (String) reply.get("next");
		if (reply.size() != 0) {
			viewer.setParams(reply);
		}
	}

	public final void loadContent() {
		if (!runWithTimeout(this)) {
			showError(new TimeOutException(14));
		}
		// Either a failed fetch or the timeout has called showError, which has already left this
		// page.
		if (errorShown) {
			return;
		}
		controller = new ListScreen(pageOf(subjects, pageIndex), this);
		menuLabels.addElement(submitLabel);
		menuCodes.addElement(Integer.toString(0));
		menuLabels.addElement(backLabel);
		menuCodes.addElement(Integer.toString(5));
		menuLabels.addElement(titleHomeLabel);
		menuCodes.addElement(Integer.toString(10));
		if (mode == 1) {
			menuLabels.addElement(mainMenuLabel);
			menuCodes.addElement(Integer.toString(12));
		}
		addSearchCommand();
		viewer.getDisplay().setCurrent(controller);
	}
}
