/*
 * Shows a SplashCanvas in state 1 and blocks the calling thread until the canvas sets its ready
 * flag, polling every 100 ms. It then calls viewer.showApp; an interrupt returns without calling
 * it.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class SplashForm extends BaseForm {

	private SplashCanvas splash;
	private int mode2 = 1;

	public final void commandAction(Command c, Displayable d) {
	}

	public final String getFormName() {
		return null;
	}

	public final void loadContent() {
		splash = new SplashCanvas(this.viewer, this.mode2);
		viewer.getDisplay().setCurrent(splash);
		while(!SplashCanvas.ready) {
			try {
				Thread.sleep(100);
			} catch(InterruptedException ie) {
				return;
			}
		}
		viewer.showApp();
	}

}
