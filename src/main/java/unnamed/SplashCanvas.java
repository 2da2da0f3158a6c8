/*
 * Draws the startup screens and a loading animation, stepping through its states on threads it
 * starts itself. State 1 shows a centered image and the version string. It then switches to state
 * 4 and starts a thread that sleeps two seconds and repaints once. State 4 draws the title screen,
 * sets running and switches to state 2, so the new thread repaints every two seconds until another
 * class clears running. State 2 paints the loading screen and sets the static ready flag that
 * SplashForm waits on.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import mobi.calrero.MobiViewer;
import mobi.calrero.Navigator;

public final class SplashCanvas extends GameCanvas implements Runnable {
	public static int screenHeight = 0;
	private static int screenWidth = 0;
	public static boolean ready = false;
	private static Font font = null;
	private int state = 0;
	private byte fontHeight = 0;
	public static Image pauseImage;
	public static Image[] frames = new Image[5];
	/**
	 * The x of the highlighted slot; it starts at the first of five slots, 36 px left of center.
	 */
	private int barX = (getWidth() / 2) - 36;
	private boolean firstDraw = true;
	public static boolean running;
	private boolean finished;
	private static byte phase = 0;
	private Image titleImage = null;
	private Image titleBg = null;

	static {
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public SplashCanvas(MobiViewer viewer, int state) {
		super(false);
		setFullScreenMode(true);
		this.state = state;
		// The screen width is also handed to BaseScreen.
		BaseScreen.setScreenWidth(screenWidth = getWidth());
		if (fontHeight == 0) {
			fontHeight = (byte) font.getHeight();
		}
		try {
			pauseImage = Image.createImage("/pause_scrn.png");
			frames[0] = Image.createImage("/j.png");
			// Frames 1 and 2 are the 12x12 tiles at the top of j.png and just below it; frame 0 is
			// the whole sheet.
			frames[1] = Image.createImage(frames[0], 0, 0, 12, 12, Sprite.TRANS_NONE);
			frames[2] = Image.createImage(frames[0], 0, 12, 12, 12, Sprite.TRANS_NONE);
			titleBg = Image.createImage("/titlebg.png");
			titleImage = Image.createImage("/title.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Starting directly in state 2 sets running, so a run loop started later keeps repainting.
		if (state == 2) {
			running = true;
		}
	}

	public final void run() {
		// Repaints every two seconds while running; an interrupt just skips to the next check.
		while (running) {
			try {
				Thread.sleep(2000);
				repaint();
			} catch (InterruptedException ie) {
			}
		}
		// With finished set in state 1, the thread waits two seconds, repaints once and leaves; if
		// interrupted it waits again.
		while (finished) {
			try {
				Thread.sleep(2000);
				repaint();
				break;
			} catch (InterruptedException ie) {
			}
		}
	}

	public final void paint(Graphics g) {
		try {
			g.setFont(font);
			if (state == 1) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.drawImage(Navigator.scrollImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
				g.setColor(0x000000);
				g.drawString(Messages.getString("version"), getWidth() / 2, getHeight() / 2 + 20, Graphics.TOP
						| Graphics.HCENTER);
				// The single delayed repaint from the new thread is what moves the screen on to
				// state 4.
				finished = true;
				state = 4;
				new Thread(this).start();
				return;
			} else if (state == 4) {
				screenHeight = getHeight();
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, getWidth(), getHeight());
				
				g.setColor(0x000000);
				g.setClip(0, 0, getWidth(), getHeight());
				// Draws titleBg at every x from 0 to width-1, one pixel apart, to fill the top
				// band.
				for(int i=0;i<getWidth();i++) {
					g.drawImage(titleBg, i, 0, Graphics.TOP | Graphics.LEFT);
				}
				g.drawImage(titleImage, (getWidth() / 2), (getHeight() / 2), Graphics.HCENTER | Graphics.VCENTER);
				g.setColor(0xFFFF50);
				// Title text is drawn only on screens taller than 128 px: width 176 gets a medium
				// font, 240 or more gets large, any other width gets small.
				if (getHeight() > 128) {
					if (getWidth() == 176) {
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
					} else if (getWidth() >= 240) {
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));
					} else {
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					}
					g.drawString(Messages.getString("capps_title"), getWidth() / 2, (getHeight()) - 5,
							Graphics.BOTTOM | Graphics.HCENTER);
				}
				// finished is cleared, so once running is cleared the thread ends without the
				// extra one-time repaint.
				finished = false;
				running = true;
				state = 2;
				new Thread(this).start();
				return;
			} else if (state == 2) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, getWidth(), getHeight());
				// ready ends SplashForm's wait loop.
				ready = true;
				g.setColor(0x000000);
				running = true;
				drawLoading(g);
			}
		} catch (Exception ex) {
		}
	}

	private void drawLoading(Graphics g) {
		if (firstDraw) {
			// tile the background once
			for (int x = 0; x < getWidth(); x += 8) {
				for (int y = 0; y < getHeight(); y += 8) {
					g.drawImage(pauseImage, x, y, Graphics.LEFT | Graphics.TOP);
				}
			}
			firstDraw = false;
		}
		g.setColor(0xAA0000);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));

		g.drawString("L O A D I N G", getWidth() / 2, getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
		// Five empty slots 18 px apart around the center, at offsets -36, -18, 0, 18 and 36.
		int x = getWidth() / 2 - 36;
		for (int frame = 0; frame < 5; frame++) {
			g.drawImage(frames[2], x, (getHeight() / 2) + 10, Graphics.HCENTER | Graphics.VCENTER);
			x += 18;
		}
		g.drawImage(frames[1], barX, (getHeight() / 2) + 10, Graphics.HCENTER | Graphics.VCENTER);
		// After the last slot (+36 is at least +24), barX resets to -54 so the increment brings it
		// back to -36. The highlight therefore cycles through the five slots, one per repaint.
		if (barX >= (getWidth() / 2) + 24) {
			barX = ((getWidth() / 2) - 54);
		}
		barX += 18;
	}
}
