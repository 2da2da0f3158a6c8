/*
 * Shared base for full-screen canvases. It draws the white page, a header with a centred cursor
 * image, a bottom soft-key bar, an "Options" popup, a red message box, wrapped text and a loading
 * animation, and it turns key presses into numeric command codes for a BaseForm. The form's
 * parallel vectors menuLabels and menuCodes link drawing and input: a label is found with indexOf,
 * and the string at the same index in menuCodes is parsed and passed to handleCommand. Popup rows
 * start at index 1. paintHeader must run before paintSoftKeys or paintMessageBox in a frame,
 * because it sets the static headerBottom they place text by.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mobi.calrero.Navigator;

/**
 * Any concrete subclass supplies run(), which startLoading executes on a new thread each time it
 * is called.
 */
public abstract class BaseScreen extends Canvas implements Runnable {
	public boolean selecting;
	/**
	 * Set by every paintHeader call to the screen height minus one bold-font line; paintSoftKeys
	 * and paintMessageBox place text relative to it, so it holds 0 until the first header paint.
	 */
	static int headerBottom;
	public String title = null;
	String prompt;
	String pendingMessage;
	String errorText;
	String statusText;
	static int screenWidth;
	public boolean yesNoMode = false;
	/**
	 * One-based row in form.menuLabels: moveSelection wraps it within 1 to size - 1 and the popup
	 * numbers rows from 1, so index 0 is never highlighted.
	 */
	int selectedIndex = 1;
	/**
	 * 0 normally; enableConfirmMode sets 1, and only then does yesNoMode turn the soft keys into
	 * Yes and No.
	 */
	int softKeyMode = 0;
	short lineHeight;
	boolean showLeftArrow = false;
	boolean showRightArrow = false;
	public static Font itemFont;
	public static Font boldFont;
	public static Font defaultFont;
	public static Font italicFont;
	private boolean inited = false;
	public static Font underlinedFont;
	/**
	 * Reads boldFont during instance initialisation, which works because the static block has
	 * already created every font.
	 */
	int footerTop = getHeight() - boldFont.getHeight();
	/**
	 * X position of the highlighted frame in paintLoading, starting on the first of its five slots
	 * (centre minus 36).
	 */
	private int loadingX = getWidth() / 2 - 36;
	public String leftKeyLabel = "";
	public String rightKeyLabel = "";
	public static Font smallFont;
	Image background;
	Image whiteTile;
	/**
	 * One-shot flag: startLoading sets it, and paintOptionsMenu or paintLoading tiles the pause
	 * image once and clears it, so later repaints draw only the foreground.
	 */
	boolean repaintBackground = false;
	public static boolean loadingActive = false;
	/**
	 * Background image height plus 2, set in the constructor; stays 0 if the images fail to load.
	 */
	int barHeight = 0;
	byte threadState = 0;
	byte pendingAction = 0;
	byte menuMode = 1;
	boolean dirty = false;

	static {
		itemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_SMALL);
		italicFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC,
				Font.SIZE_SMALL);
		defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		underlinedFont = Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
		smallFont = Font.getFont(Font.FACE_MONOSPACE,
				Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public static void setScreenWidth(int width) {
		BaseScreen.screenWidth = width;
	}

	/**
	 * If either image fails to load the exception is only printed, leaving background or whiteTile
	 * null and barHeight 0; the paint methods expect both images to be present.
	 */
	protected BaseScreen() {
		super();
		setFullScreenMode(true);
		try {
			background = Image.createImage("/bg.png");
			whiteTile = Image.createImage("/white.png");
			barHeight = background.getHeight() + 2;
		} catch (IOException e) {
			e.printStackTrace();
		}
		SplashCanvas.running = false;
	}

	public final void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Leaves a top band as tall as the background image unpainted and whitens everything below it,
	 * then restores black and the default font so later text starts from a known state.
	 */
	public final void paintBackground(Graphics g) {
		g.setColor(0xffffff);
		int bgHeight = background.getHeight();
		g.fillRect(0, bgHeight, screenWidth, getHeight());
		g.setColor(0, 0, 0);
		g.setFont(defaultFont);
	}

	final void paintArrows(Graphics g) {
		int arrowY = getHeight() - (barHeight >> 1); // vertically centred in the bottom bar

		if (showLeftArrow && Navigator.buttonImage != null) {
			Image img = Navigator.buttonImage;
			// The left image ends 1 px left of centre and the right one, anchored by its right
			// edge, starts 1 px right of it: with screenWidth 176 and 10 px images they cover 77
			// to 87 and 89 to 99.
			int x = (screenWidth / 2) - img.getWidth() - 1;
			g.drawImage(img, x, arrowY, Graphics.LEFT | Graphics.VCENTER);
		}

		if (showRightArrow && Navigator.selectImage != null) {
			Image img = Navigator.selectImage;
			int x = (screenWidth / 2) + img.getWidth() + 1;
			g.drawImage(img, x, arrowY, Graphics.RIGHT | Graphics.VCENTER);
		}
	}

	final void paintSoftKeys(Graphics g, Vector softKeys) {
		// A null or empty list draws nothing and leaves both labels as they were.
		if (softKeys == null || softKeys.size() == 0) {
			return;
		}
		g.setClip(0, getHeight() - background.getHeight(), getWidth(),
				background.getHeight());
		leftKeyLabel = (String) softKeys.elementAt(0);
		// Tiles the bar image one pixel apart across the full width, bottom-aligned to the screen
		// edge, inside the clip set above.
		for (int i = 0; i < getWidth(); i++) {
			g.drawImage(background, i, getHeight(), Graphics.BOTTOM
					| Graphics.LEFT);
		}
		g.setFont(boldFont);
		g.setColor(0xffffff);
		int keyY = getHeight() - background.getHeight();

		// One entry leaves rightKeyLabel with its previous value, two take the second entry, and
		// more than two show "Options" for the popup. The two overrides below run afterwards, so
		// Yes/No beats Select/Cancel, which beats these.
		if (softKeys.size() == 2) {
			rightKeyLabel = (String) softKeys.elementAt(1);
		} else if (softKeys.size() > 2) {
			rightKeyLabel = "Options";
		}

		if (selecting) {
			leftKeyLabel = "Select";
			rightKeyLabel = "Cancel";
		}

		if (yesNoMode && softKeyMode == 1) {
			leftKeyLabel = "Yes";
			rightKeyLabel = "No";
		}

		g.drawString(rightKeyLabel, 5, headerBottom, Graphics.LEFT | Graphics.TOP);
		// Centres the bold text in the bar: with a 20 px bar image and a 14 px font it sits 3 px
		// below the bar's top.
		int fontY = keyY + (background.getHeight() - boldFont.getHeight()) / 2;
		g.drawString(leftKeyLabel, screenWidth - 5, fontY, Graphics.RIGHT | Graphics.TOP);
	}

	public final void resetSoftKeyMode() {
		softKeyMode = 0;
	}

	/**
	 * Sizes a popup to the longest label and centres it horizontally, starting at the white tile's
	 * height. It draws a red title row, then one numbered row per menu entry from index 1: the
	 * selected row bold and black, the rest grey.
	 */
	final void paintOptionsMenu(Graphics g, BaseForm form) {
		int offsetY = whiteTile.getHeight();
		int digitWidth = Navigator.digitImages[0].getWidth();
		int boxX = 0;
		String longestLabel = "";
		// Picks the label with the most characters, not the widest in pixels; on a tie the later
		// label wins.
		for (int i = 1; i < form.menuLabels.size(); i++) {
			String label = (String) form.menuLabels.elementAt(i);
			longestLabel = longestLabel.length() > label.length() ? longestLabel
					: label;
		}

		int labelWidth = boldFont.stringWidth(longestLabel);

		// Adds room for the digit image plus 15 px, then 5 more below: a 60 px label with 8 px
		// digits gives 88, which on a 176 px screen yields boxX 44.
		labelWidth += digitWidth + 5 + 10;

		if (labelWidth == 0) {
			labelWidth = getWidth() - getWidth() / 4;
		} else {
			labelWidth += 5;
		}

		// Clamped to the screen width; only a narrower box is centred, while a full-width one
		// starts at 0.
		int boxWidth = labelWidth < getWidth() ? labelWidth : getWidth();
		if (boxWidth < getWidth()) {
			boxX = (getWidth() - boxWidth) / 2;
		}
		int itemCount = form.menuLabels.size() - 1;
		int itemHeight = itemFont.getHeight();
		int menuHeight = itemCount * itemHeight;

		g.setClip(0, 0, getWidth(), getHeight());

		if (repaintBackground) {
			for (int i = 0; i < getWidth(); i += 8) {
				for (int j = 0; j < getHeight(); j += 8) {
					g.drawImage(SplashCanvas.pauseImage, i, j, Graphics.LEFT
							| Graphics.TOP);
				}
			}
			repaintBackground = false;
		}

		// The extra pixel and two rows cover the right border and the gap between title and body.
		g.setClip(boxX, offsetY, boxWidth + 1, menuHeight + itemHeight + 2);

		// Draw title bar
		g.setColor(187, 221, 239);
		g.drawRect(boxX, offsetY, boxWidth, itemHeight);
		g.setColor(170, 0, 0);
		g.fillRect(boxX + 1, offsetY + 1, boxWidth - 1, itemHeight - 1);

		g.setColor(255, 255, 255);
		g.setFont(boldFont);
		g.drawString("Options", getWidth() / 2, offsetY + 1, Graphics.TOP
				| Graphics.HCENTER);

		// Draw menu body
		g.setColor(187, 221, 239);
		g.drawRect(boxX, offsetY + itemHeight + 1, boxWidth, menuHeight);
		g.setColor(255, 255, 255);
		g.fillRect(boxX + 1, offsetY + itemHeight + 2, boxWidth - 1,
				menuHeight - 1);
		g.setFont(itemFont);

		for (int i = 1; i <= itemCount; i++) {
			if (menuHeight > itemHeight * (i - 1)) {
				g.setColor(187, 221, 239);
				g.drawLine(boxX, offsetY + itemHeight * i, boxX + boxWidth,
						offsetY + itemHeight * i);
			}
		}

		for (int i = 1; i <= itemCount; i++) {
			// The three leading spaces keep the text clear of the digit image, because labelX adds
			// only the image width to boxX while the image itself starts 5 px in.
			String labelText = "   " + form.menuLabels.elementAt(i);
			if (menuHeight >= itemHeight * i) {
				if (i == selectedIndex) {
					g.setColor(0);
					g.setFont(boldFont);
				} else {
					g.setFont(itemFont);
					g.setColor(150, 150, 150);
				}
				// Row i draws digitImages[i - 1], so Navigator.digitImages needs at least as many
				// images as there are rows.
				g.drawImage(Navigator.digitImages[i - 1], boxX + 5, offsetY
						+ itemHeight * i + itemHeight / 2 + 1,
						Graphics.LEFT | Graphics.VCENTER);

				int labelX = boxX
						+ Navigator.digitImages[i - 1].getWidth();

				g.drawString(labelText, labelX,
						offsetY + itemHeight * i + 2, Graphics.LEFT
								| Graphics.TOP);
			}
		}
	}

	/**
	 * Returns the y just below the title (lineHeight plus 4, e.g. 18 for a 14 px line) when a
	 * title exists, otherwise the caller's offsetY unchanged; font and colour are reset either
	 * way.
	 */
	final int paintTitle(Graphics g, int offsetY) {
		g.setFont(boldFont);
		if (title != null) {
			int labelX = screenWidth / 2;
			g.drawString(title, labelX, 2, Graphics.TOP | Graphics.HCENTER);
			offsetY = 2 + lineHeight + 2;
		}
		g.setFont(defaultFont);
		g.setColor(0);
		return offsetY;
	}

	/**
	 * In select mode the highlighted row's label is looked up again with indexOf, so duplicate
	 * labels resolve to the code of their first occurrence. Otherwise the code comes from
	 * leftKeyLabel, which must be present in menuLabels or elementAt fails. The loading screen is
	 * started before the command runs.
	 */
	final void selectItem(BaseForm form) {
		if (selecting) {
			Vector labels = form.menuLabels;
			int labelIndex = labels.indexOf(labels.elementAt(selectedIndex));
			Vector codes = form.menuCodes;
			String code = (String) codes.elementAt(labelIndex);
			startLoading(Integer.parseInt(code));
			form.handleCommand(Integer.parseInt(code));
			Navigator.collectGarbage();
		} else {
			int leftIndex = form.menuLabels.indexOf(leftKeyLabel);
			Vector leftCodes = form.menuCodes;
			String leftEvent = (String) leftCodes.elementAt(leftIndex);
			startLoading(Integer.parseInt(leftEvent));
			form.handleCommand(Integer.parseInt(leftEvent));
		}
	}

	public final void startLoading(int event) {
		// Codes 13 and 16 run without the loading overlay; every other call sets the loading flags
		// and starts a new thread on this screen's run().
		if (event == 13 || event == 16) {
			return;
		}
		loadingActive = true;
		repaintBackground = true;

		Thread thread = new Thread(this);

		threadState = 1;
		pendingAction = 0;

		// Start a background thread
		thread.start();
	}

	final void activateRightKey(BaseForm form) {
		// Does nothing without a right label. Otherwise it runs the code paired with that label,
		// which must appear in menuLabels, and unlike selectItem it starts no loading screen.
		if ((rightKeyLabel == null) || (rightKeyLabel.length() == 0)) {
			return;
		}
		int eventIndex = form.menuLabels.indexOf(rightKeyLabel);
		String event = (String) form.menuCodes.elementAt(eventIndex);
		form.handleCommand(Integer.parseInt(event));
	}

	final void toggleSelectMode() {
		// Ignored while there is no right label. Leaving select mode also drops yesNoMode, and the
		// synchronous repaint shows the new soft-key labels before returning.
		if ((rightKeyLabel == null) || (rightKeyLabel.length() == 0)) {
			return;
		}
		if (!selecting) {
			selecting = true;
		} else {
			selecting = false;
			yesNoMode = false;
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Jumps straight to a popup row. Keys other than 1 to 9 are ignored, as are digits beyond the
	 * last row or a selectedIndex already out of range: with four labels (three rows), key 3 runs
	 * row 3's code while key 4 does nothing.
	 */
	final void handleDigitKey(int key, BaseForm form) {
		int digit = keyToDigit(key);
		if ((digit == -1) || (digit == 0)) {
			return;
		}
		if ((selectedIndex > form.menuLabels.size() - 1)
				|| (digit > form.menuLabels.size() - 1)) {
			return;
		}
		digit = digit == -1 ? selectedIndex : digit;
		selectedIndex = digit;
		String selectedLabel = (String) form.menuLabels
				.elementAt(selectedIndex);
		int labelIndex = form.menuLabels.indexOf(selectedLabel);
		String eventType = (String) form.menuCodes.elementAt(labelIndex);
		// Codes 13 and 16 skip the loading call.
		if ((Integer.parseInt(eventType) != 13)
				&& (Integer.parseInt(eventType) != 16)) {
			startLoading(selectedIndex);
		}
		form.handleCommand(Integer.parseInt(eventType));
	}

	/**
	 * Sends command 21 from every form except the three named ones, where the star key does
	 * nothing.
	 */
	static void handleStarKey(BaseForm form) {
		if (!form.getFormName().equals("menu.mobi")
				&& !form.getFormName().equals("searchData.mobi")
				&& !form.getFormName().equals("searchTitles.mobi")) {
			form.handleCommand(21);
		}
	}

	/**
	 * Maps KEY_NUM0 to KEY_NUM9 onto 0 to 9; any other key code gives -1.
	 */
	static int keyToDigit(int key) {
		int digit = -1;
		switch (key) {
			case Canvas.KEY_NUM0:
				digit = 0;
				break;
			case Canvas.KEY_NUM1:
				digit = 1;
				break;
			case Canvas.KEY_NUM2:
				digit = 2;
				break;
			case Canvas.KEY_NUM3:
				digit = 3;
				break;
			case Canvas.KEY_NUM4:
				digit = 4;
				break;
			case Canvas.KEY_NUM5:
				digit = 5;
				break;
			case Canvas.KEY_NUM6:
				digit = 6;
				break;
			case Canvas.KEY_NUM7:
				digit = 7;
				break;
			case Canvas.KEY_NUM8:
				digit = 8;
				break;
			case Canvas.KEY_NUM9:
				digit = 9;
				break;
		}
		return digit;
	}

	/**
	 * Direction 0 moves down and 1 up, wrapping within rows 1 to itemCount - 1, where itemCount
	 * counts entry 0 too: with itemCount 4, down from 3 gives 1 and up from 1 gives 3. Any other
	 * direction only repaints.
	 */
	final void moveSelection(int direction, int itemCount) {
		if (direction == 0) {
			selectedIndex += 1;
			selectedIndex = selectedIndex > itemCount - 1 ? 1 : selectedIndex;
		} else if (direction == 1) {
			selectedIndex -= 1;
			selectedIndex = selectedIndex <= 0 ? itemCount - 1 : selectedIndex;
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Combined with yesNoMode, makes paintSoftKeys show Yes and No until resetSoftKeyMode restores
	 * 0.
	 */
	public final void enableConfirmMode() {
		softKeyMode = 1;
	}

	final void paintHeader(Graphics g) {
		// Refreshes headerBottom on each paint, whitens SplashCanvas.screenHeight rows from the
		// top, and centres the cursor image on the top edge when one is loaded.
		headerBottom = getHeight() - boldFont.getHeight();
        // Fill top area (header) with white
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, SplashCanvas.screenHeight);
        g.setColor(0, 0, 0);
        if (Navigator.cursorImage != null) {
            int cx = screenWidth / 2;
            g.drawImage(Navigator.cursorImage, cx, 0, Graphics.HCENTER | Graphics.TOP);
        }
	}

	/**
	 * The box rises with the number of wrapped lines: for 2 lines of 12 px it starts 36 px above
	 * headerBottom and is 27 px tall. The clip stays set to the box on return.
	 */
	final void paintMessageBox(Graphics g, String message) {
		int messageWidth = defaultFont.stringWidth(message);
		int maxWidth = screenWidth - 4;

		int lastSpace = -1;
		int lineStart = 0;

		int textLength = message.length();
		int currentPos = 0;
		int lineCount = 0;

		// Count the lines the message wraps into
		for (;;) {
			// Counts lines with whatever font g held on entry, breaking at the last space or, when
			// there is none since the line start, at the overflowing character; an empty message
			// counts as one line.
			if (currentPos < textLength
					&& g.getFont().stringWidth(
							message.substring(lineStart, currentPos)) <= maxWidth) {
				if (message.charAt(currentPos) == ' ') {
					lastSpace = currentPos;
				}
				currentPos++;
				continue;
			}
			if (currentPos == textLength) {
				lineStart = currentPos;
			} else if (lastSpace <= lineStart) {
				lineStart = currentPos;
			} else {
				lineStart = lastSpace;
			}
			++lineCount;
			if (lineStart == textLength) {
				break;
			}
		}
		g.setFont(defaultFont);

		int charWidth = defaultFont.stringWidth("W");

		int boxWidth;
		int boxX;
		// A message wider than the screen gets a box spanning it with 5 px margins; a shorter one
		// is centred and widened by one 'W' width.
		if (defaultFont.stringWidth(message) > screenWidth) {
			boxX = 5;
			boxWidth = screenWidth - 10;
		} else {
			boxX = screenWidth / 2 - messageWidth / 2;
			boxWidth = messageWidth + charWidth;
		}
		g.setColor(223, 223, 223);
		g.setClip(boxX, headerBottom - lineHeight * lineCount - lineHeight,
				boxWidth, lineHeight * lineCount + (lineHeight >> 2));
		g.fillRoundRect(boxX,
				headerBottom - lineHeight * lineCount - lineHeight, boxWidth,
				lineHeight * lineCount + (lineHeight >> 2), 10, 10);
		g.setColor(255, 0, 0);
		g.setFont(itemFont);
		drawWrappedText(g, Graphics.LEFT | Graphics.TOP, message, boxWidth - 4, boxX + 5, headerBottom - lineHeight
				* lineCount - lineHeight);
		g.setFont(defaultFont);
	}

	/**
	 * Draws text in lines narrower than availableWidth, each 2 px below its y, stepping lineHeight
	 * + 2, and returns the y of the last line drawn with the font left at defaultFont.
	 */
	public final int drawWrappedText(Graphics graphics, int anchor, String text, int availableWidth, int x, int y) {
		String hyphen;
		int currentPos;
		int lastWhitespace = 0;
		currentPos = 0;
		int lineStart = 0;
		int textLength = text.length();
		int lastIndex = 0;
		for (;;) {
			if (lastIndex < textLength
					&& graphics.getFont().stringWidth(
							text.substring(currentPos, lastIndex)) < availableWidth) {
				// Space, hyphen, underscore, slash and colon are break points, and the break
				// character itself starts the next line, so "hello world" splits as "hello" and "
				// world".
				if (text.charAt(lastIndex) != ' '
						&& text.charAt(lastIndex) != '-'
						&& text.charAt(lastIndex) != '_'
						&& text.charAt(lastIndex) != '/'
						&& text.charAt(lastIndex) != ':') {
				} else {
					lastWhitespace = lastIndex;
				}
				lastIndex++;
			} else {
				// No break point on this line: split the word with a hyphen
				if (lastWhitespace == currentPos && lastIndex != textLength) {
					// The character that overflowed moves down to the next line and a hyphen is
					// appended to this one.
					lastIndex--;
					lastWhitespace = lastIndex;
					hyphen = "-";
				} else {
					hyphen = "";
				}
				if (lastIndex == textLength) {
					currentPos = lastIndex;
				} else if (lastWhitespace < currentPos) {
					currentPos = lastIndex;
				} else {
					currentPos = lastWhitespace;
				}

				graphics.drawString(text.substring(lineStart, currentPos)
						+ hyphen, x, y + 2, Graphics.TOP | Graphics.LEFT);

				if (currentPos == textLength) {
					graphics.setFont(defaultFont);
					return y;
				}
				lineStart = currentPos;
				y += lineHeight + 2;
			}
		}
	}

	final boolean isBusy() {
		return false;
	}

	final void clearError(BaseForm form) {
		// Drops both the pending message and the viewer's errorMessage parameter before the
		// synchronous repaint, so that repaint sees neither.
		pendingMessage = null;
		form.viewer.getParams().remove("errorMessage");
		refresh();
	}

	public final void refresh() {
		repaint();
		// serviceRepaints blocks until the queued paint has finished.
		serviceRepaints();
	}

	public static void drawImageAtLeft(Graphics g, Image image, int x, int y) {
		g.drawImage(image, 5, y, Graphics.LEFT | Graphics.VCENTER);
	}

	/**
	 * Draws a large "L O A D I N G" above centre, five frame-2 images at 18 px steps from centre -
	 * 36 to centre + 36, and one frame-1 image at loadingX that advances one slot per paint.
	 */
	public final void paintLoading(Graphics graphics) {
		int x;
		int frame;
		if (repaintBackground) {
			for (int i = 0; i < getWidth(); i += 8) {
				for (int j = 0; j < getHeight(); j += 8) {
					graphics.drawImage(SplashCanvas.pauseImage, i, j, Graphics.LEFT
							| Graphics.TOP);
				}
			}
			repaintBackground = false;
		}
		graphics.setColor(170, 0, 0);
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_LARGE));
		String loadingText = "L O A D I N G";
		int textX = getWidth() / 2;
		int textY = getHeight() / 2;

		graphics.drawString(loadingText, textX, textY, Graphics.HCENTER
				| Graphics.BOTTOM);
		x = getWidth() / 2 - 36;
		frame = 0;
		for (int y = getHeight() / 2 + 10; frame < 5; x += 18) {
			graphics.drawImage(SplashCanvas.frames[2], x, y, Graphics.HCENTER
					| Graphics.VCENTER);
			frame++;
		}
		graphics.drawImage(SplashCanvas.frames[1], loadingX, getHeight() / 2 + 10,
				Graphics.HCENTER | Graphics.VCENTER);
		// Past the last slot (centre + 36 is at least centre + 24) it resets to centre - 54, which
		// the += 18 turns into centre - 36, so the highlight cycles through the five slots.
		if (loadingX >= getWidth() / 2 + 24) {
			loadingX = getWidth() / 2 - 54;
		}
		loadingX += 18;
	}

	/**
	 * Adds characters until the running width reaches maxWidth, then swaps the last three kept
	 * characters (as many as were kept, when fewer) for "..."; a text that fits comes back whole.
	 */
	static String truncateText(int maxWidth, String text) {
		int width = 0;
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			Character ch = Character.valueOf(text.charAt(i));
			width += defaultFont.stringWidth(ch.toString());
			if (width >= maxWidth) {
				break;
			}
			result.append(ch.charValue());
		}
		if (result.length() == text.length()) {
			return text;
		}
		return result.delete(Math.max(0, result.length() - 3), result.length()).append(
				"...").toString();
	}
}
