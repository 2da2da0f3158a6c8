/*
 * Displays text wrapped to the screen width with a caret that keys move, and copies a marked range
 * into selectedText. The star key anchors a selection at the caret and the pound key ends it,
 * setting copyRequested so the next paint both draws the lines and appends the selected pieces.
 * paint highlights each line through drawSelection when the caret is before the anchor and
 * drawSelectionReverse when it is after, choosing by moveDirection and the caret's position. Soft
 * keys and the options menu come from the parent form's menuLabels, and while that menu is open
 * keys go to moveSelection and selectItem.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import mobi.calrero.MobiViewer;

public final class TextEditorForm extends BaseScreen {

	/**
	 * Wrapped lines from wrapText; stays null when the constructor receives null text.
	 */
	private String[] lines = null;
	/**
	 * Start offset of each wrapped line; only the array's length is read, as a bound when
	 * scrolling down.
	 */
	private short[] lineOffsets = null;
	/**
	 * Index of the top line drawn; paint starts here, so lines above it are neither drawn nor
	 * copied.
	 */
	private int firstLine;
	/**
	 * Lines that fit between the title and headerBottom, set once in the constructor.
	 */
	private byte visibleLineCount;
	/**
	 * Scratch buffer reused for every drawn line and emptied after each drawString.
	 */
	private StringBuffer lineBuffer = new StringBuffer();
    /**
     * Receives each copied range; this class only appends to it, so successive copies accumulate.
     */
    public StringBuffer selectedText = new StringBuffer();
	private int caretColumn = 0;
	private int caretLine = 0;
	private char caretChar = '|';
	// 0 = no selection, 1 = selecting
	private byte selectionState = 0;
	/**
	 * Set to 1 by endSelection and reset at the end of the next paint, so each selection is copied
	 * once.
	 */
	private byte copyRequested = 0;
	// 1 = moving up/left, 2 = moving down/right
	private byte moveDirection = 0;
	/**
	 * Only row 0 is read: selection[0][0] is the anchor column and selection[0][1] the anchor
	 * line.
	 */
	private int[][] selection = new int[2][2];
	/**
	 * Supplies the menu labels for the soft keys and options menu, and is passed to selectItem.
	 */
	private BaseForm parent;

	public TextEditorForm(String text, BaseForm parent) {
		this.parent = parent;
		if (text != null) wrapText(text);
		this.setTitle(Messages.getString("text_editor"));
		// Height above headerBottom less one item row, in whole rows: headerBottom 200 with font
		// height 20 gives (200 - 20) / 20 = 9 lines.
		visibleLineCount = (byte) ((headerBottom-this.itemFont.getHeight()) / this.itemFont.getHeight()) ;
		MobiViewer.appInterrupted = true;
	}

	/**
	 * Highlights line i when the caret is at or before the anchor: the anchor line from its start
	 * to the anchor column, or caret to anchor on a shared line; the caret line from the caret to
	 * its end; whole lines in between. Blank lines get a one-space box, and x starts at 5 to match
	 * the text margin.
	 */
	private void drawSelection(Graphics g, int currentTop, int y, int i) {
		if (i == selection[0][1] && caretLine < selection[0][1]) {
			String text = (lines[i].trim().length()==0 ? " " : lines[i].substring(0, selection[0][0]));
			g.drawRect(5, currentTop+y, g.getFont().stringWidth(text), g.getFont().getHeight());
			g.fillRect(5, currentTop+y, g.getFont().stringWidth(text), g.getFont().getHeight());
		} else if (i == selection[0][1] && caretLine == selection[0][1]) {
			String text = (lines[i].trim().length()==0 ? " " : lines[i].substring(caretColumn, selection[0][0]));
			String position = (lines[i].trim().length()==0 ? " " : lines[i].substring(0, caretColumn));
			g.drawRect(5+g.getFont().stringWidth(position), currentTop+y, g.getFont().stringWidth(text), g.getFont().getHeight());
			g.fillRect(5+g.getFont().stringWidth(position), currentTop+y, g.getFont().stringWidth(text), g.getFont().getHeight());
		} else if (i == caretLine) {
			String text = "";
            // A caret past the last character is clamped to it: a line of length 8 with
            // caretColumn 8 starts the highlight at index 7.
            int index = (caretColumn >= lines[i].length() ? lines[i].length()-1 : caretColumn);
            if (lines[i].trim().length() != 0) text = lines[i].substring(index, lines[i].length());
            else text = " ";
			String position = (lines[i].trim().length()==0 ? " " : lines[i].substring(0, index));
			g.drawRect(5+g.getFont().stringWidth(position), currentTop+y, g.getFont().stringWidth(text), g.getFont().getHeight());
			g.fillRect(5+g.getFont().stringWidth(position), currentTop+y, g.getFont().stringWidth(text), g.getFont().getHeight());
		} else if (i < caretLine && i > selection[0][1]) {
			g.drawRect(5, currentTop+y, g.getFont().stringWidth(lines[i]), g.getFont().getHeight());
			g.fillRect(5, currentTop+y, g.getFont().stringWidth(lines[i]), g.getFont().getHeight());
		} else if (i > caretLine && i < selection[0][1]) {
			g.drawRect(5, currentTop+y, g.getFont().stringWidth(lines[i]), g.getFont().getHeight());
			g.fillRect(5, currentTop+y, g.getFont().stringWidth(lines[i]), g.getFont().getHeight());
        }
    }

	/**
	 * Mirror of drawSelection for a caret after the anchor: the anchor line from the anchor column
	 * onward, or anchor to caret on a shared line, and the caret line from its start up to the
	 * caret.
	 */
	private void drawSelectionReverse(Graphics g, int currentTop, int y, int i) {
		if (i == selection[0][1] && caretLine > selection[0][1]) {
			String text = (lines[i].trim().length()==0 ? " " : lines[i].substring(selection[0][0], lines[i].length()));
			String position = (lines[i].trim().length()==0 ? " " : lines[i].substring(0, selection[0][0]));
			g.drawRect(5+g.getFont().stringWidth(position), currentTop+y, g.getFont().stringWidth(text), g.getFont().getHeight());
			g.fillRect(5+g.getFont().stringWidth(position), currentTop+y, g.getFont().stringWidth(text), g.getFont().getHeight());
		} else if (i == selection[0][1] && caretLine == selection[0][1]) {
			String text = (lines[i].trim().length()==0 ? " " : lines[i].substring(selection[0][0], caretColumn));
			String position = (lines[i].trim().length()==0 ? " " : lines[i].substring(0, selection[0][0]));
			g.drawRect(5+g.getFont().stringWidth(position), currentTop+y, g.getFont().stringWidth(text), g.getFont().getHeight());
			g.fillRect(5+g.getFont().stringWidth(position), currentTop+y, g.getFont().stringWidth(text), g.getFont().getHeight());
		} else if (i == caretLine) {
			String position = "";
			// Same clamp as drawSelection: length 8 with caretColumn 8 highlights the first 7
			// characters.
			int index = (caretColumn >= lines[i].length() ? lines[i].length()-1 : caretColumn);
			if (lines[i].trim().length()!=0) position = lines[i].substring(0, index);
			else position = " ";
			g.drawRect(5, currentTop+y, g.getFont().stringWidth(position), g.getFont().getHeight());
			g.fillRect(5, currentTop+y, g.getFont().stringWidth(position), g.getFont().getHeight());
		} else if (i < caretLine && i > selection[0][1]) {
			g.drawRect(5, currentTop+y, g.getFont().stringWidth(lines[i]), g.getFont().getHeight());
			g.fillRect(5, currentTop+y, g.getFont().stringWidth(lines[i]), g.getFont().getHeight());
		} else if (i > caretLine && i < selection[0][1]) {
			g.drawRect(5, currentTop+y, g.getFont().stringWidth(lines[i]), g.getFont().getHeight());
			g.fillRect(5, currentTop+y, g.getFont().stringWidth(lines[i]), g.getFont().getHeight());
        }
    }

	public final void paint(Graphics g) {
		paintBackground(g);
		// currentTop starts at y and each line is drawn at currentTop + y, with currentTop growing
		// by one default-font height per line.
		int y = paintTitle(g, 2) + 4, currentTop = y;
		for (int currentLine = firstLine; currentLine < lines.length; currentLine++) {
			if (selectionState == 1) {
				// The highlight is filled first and the colour reset to black before the line text
				// is drawn over it.
				g.setColor(199, 215, 244);
				// While moveDirection is still 0 no case matches, so nothing is highlighted before
				// the first movement key.
				switch (moveDirection) {
					case 1: 
						if (caretLine < selection[0][1] || (currentLine==selection[0][1] && caretColumn<=selection[0][0] && caretLine==selection[0][1]))
							drawSelection(g, currentTop, y, currentLine);
						else drawSelectionReverse(g, currentTop, y, currentLine);
						break;
					case 2: 
						if (caretLine > selection[0][1] || (currentLine==selection[0][1] && caretColumn>=selection[0][0] && caretLine==selection[0][1]))
							drawSelectionReverse(g, currentTop, y, currentLine);
						else drawSelection(g, currentTop, y, currentLine);
						break;
				}
				g.setColor(0, 0, 0);
			} 
			if (caretLine == currentLine) {
				// The caret char goes before a blank line's content, into the text at caretColumn,
				// or after the end: "abc" with caretColumn 1 draws "a|bc".
				if (lines[currentLine].trim().length()==0) lineBuffer.append(this.caretChar).append(lines[currentLine]);
				else if (caretColumn <= lines[currentLine].length())
					lineBuffer.append(lines[currentLine]).insert(caretColumn, this.caretChar);
				else if (caretColumn > lines[currentLine].length())
					lineBuffer.append(lines[currentLine]).append(this.caretChar);
			}
			else lineBuffer.append(lines[currentLine]);			
			g.drawString(lineBuffer.toString(), 5, currentTop + y, Graphics.TOP | Graphics.LEFT);
 			lineBuffer.delete(0, lineBuffer.length());
            // After a selection ends, one paint pass walks the same ranges as the highlight and
            // appends the selected text: the caret-before-anchor ranges, or the reverse ones.
            if (copyRequested==1) {
                if (caretLine < selection[0][1] || (caretLine == selection[0][1] && caretColumn <= selection[0][0])) {
                    if (currentLine == selection[0][1] && caretLine < selection[0][1]) {
                        String text = (lines[currentLine].trim().length()==0 ? " " : lines[currentLine].substring(0, selection[0][0]));
                        selectedText.append(text);
                    } else if (currentLine == selection[0][1] && caretLine == selection[0][1]) {
                    	String text = (lines[currentLine].trim().length()==0 ? " " : lines[currentLine].substring(caretColumn, selection[0][0]));
                        selectedText.append(text);
                    } else if (currentLine == caretLine) {
                    	// Same column clamp as the highlight, so the copied text matches what was
                    	// shaded.
                    	int index = (caretColumn >= lines[currentLine].length() ? lines[currentLine].length()-1 : caretColumn);
                    	String text = (lines[currentLine].trim().length()==0 ? " " : lines[currentLine].substring(index, lines[currentLine].length()));
                        selectedText.append(text);
                    } else if (currentLine < caretLine && currentLine > selection[0][1]) {
                    	selectedText.append(lines[currentLine]);
                    } else if (currentLine > caretLine && currentLine < selection[0][1]) {
                    	selectedText.append(lines[currentLine]);
                    }
                } else {
                    if (currentLine == selection[0][1] && caretLine > selection[0][1]) {
                    	String text = (lines[currentLine].trim().length()==0 ? " " : lines[currentLine].substring(selection[0][0], lines[currentLine].length()));
                    	selectedText.append(text);
                    } else if (currentLine == selection[0][1] && caretLine == selection[0][1]) {
                    	String text = (lines[currentLine].trim().length()==0 ? " " : lines[currentLine].substring(selection[0][0], caretColumn));
                        selectedText.append(text);
                    } else if (currentLine == caretLine) {
                    	int index = (caretColumn >= lines[currentLine].length() ? lines[currentLine].length()-1 : caretColumn);
                    	String text = (lines[currentLine].trim().length()==0 ? " " : lines[currentLine].substring(0, index));
                        selectedText.append(text);
                    } else if (currentLine < caretLine && currentLine > selection[0][1]) {
                    	selectedText.append(lines[currentLine]);
                    } else if (currentLine > caretLine && currentLine < selection[0][1]) {
                    	selectedText.append(lines[currentLine]);
                    }
                }
            }
            currentTop += this.defaultFont.getHeight();
		}
        // Reset after the whole loop so the copy pass runs during one paint only.
        copyRequested = 0;
		this.paintSoftKeys(g, parent.menuLabels);
		if (selecting) {
			// One item row per label except one, plus 1: 4 labels at height 20 give a 61-pixel
			// menu above the bold soft-key bar.
			int optionMenuHeight = ((parent.menuLabels.size() - 1) * itemFont.getHeight()) + 1;
			int optionMenuTop = this.getHeight() - boldFont.getHeight() - optionMenuHeight;
			// footerTop moves up one pixel per paint while it reaches into the menu.
			if (this.footerTop >= optionMenuTop) this.footerTop--;
			this.paintOptionsMenu(g, parent);
		}
	}

	public final void run() 
	{

	}

	private void wrapText(String text) 
    {
		Vector wrappedLines = new Vector(), lineStarts = new Vector();
		// Wrap width leaves the 5-pixel left margin used when drawing.
		LineBreaker breaker = new LineBreaker(text, (screenWidth - 5));
		while (breaker.hasMoreElements()) 
        {
			wrappedLines.addElement(breaker.nextElement().toString());
			lineStarts.addElement(breaker.getLineStart());
		}
		lines = new String[wrappedLines.size()];
		lineOffsets = new short[lineStarts.size()];
		wrappedLines.copyInto(lines);
		// Each getLineStart result must be a String that parses as a short; a value over 32767
		// throws NumberFormatException.
		for (int i = 0; i < lineStarts.size(); i++) lineOffsets[i] = Short.parseShort((String) lineStarts.elementAt(i));			
	}

	public final void keyPressed(int keyCode) {
		switch (keyCode) {
			case Canvas.KEY_POUND: 
		        endSelection();
		        break;
			case Canvas.KEY_STAR: 
		        beginSelection();
		        break;
			case -6: 
                moveDirection = 2;
                // While the options menu is open this key moves the menu highlight instead of the
                // caret.
                if (selecting) moveSelection(0, parent.menuLabels.size());
                else 
                {
                	// Scrolls down once the caret reaches the visible line count below the first
                	// visible line and text remains below the window.
                	if (caretLine-firstLine >= visibleLineCount && lines.length-firstLine>visibleLineCount) firstLine = (firstLine<lineOffsets.length ? firstLine+1 : firstLine);
                	// The caret stops at the last line.
                	caretLine = (caretLine < lines.length-1 ? caretLine+1 : caretLine);
                	// The caret keeps its column only as far as the new line is long.
                	if (caretLine < lines.length && caretColumn > lines[caretLine].length()) caretColumn = lines[caretLine].length();
                }
		        break;
			case -1: 
                moveDirection = 1;
                if (selecting) moveSelection(1, parent.menuLabels.size());
                else 
                {
                	// Scrolls up when the caret is on or above the top visible line.
                	if (caretLine <= firstLine && firstLine > 0) firstLine--;
                	caretLine = (caretLine > 0 ? caretLine-1 : caretLine);
                	if (caretLine < lines.length && caretColumn > lines[caretLine].length()) caretColumn = lines[caretLine].length();
                }
		        break;
		    case -21:
		    	// Toggles the options menu only when the right soft key reads Options or Cancel.
		    	if (rightKeyLabel.equals("Options") || rightKeyLabel.equals("Cancel")) toggleSelectMode();
		    	break;
		    case -22:
		    case -20:
		        selectItem(parent);
		        break;
		    case -2:
                moveDirection = 1;
                // Moving left from column 0 goes to the last character index of the previous line:
                // a 6-character line gives column 5.
                if (caretColumn > 0) caretColumn--;
                else if (caretLine > 0) caretColumn = lines[--caretLine].length()-1;
		        break;
		    case -5:
                moveDirection = 2;
                // Past the last character the caret moves to the start of the next line, if any.
                if (caretLine < lines.length && caretColumn < lines[caretLine].length()-1) caretColumn++;
                else if (caretLine < lines.length-1) {
                	caretLine++;
                	caretColumn = 0;
                }
		        break;
		}
		// Repaints after every key, handled or not.
		refresh();
	}

	public final void endSelection() {
		// Only an active selection can end; the anchor is kept for the copy pass.
		if (selectionState == 1) {
			selectionState = 0;
            copyRequested = 1;
		}
	}

	public final void beginSelection() {
		// A second star while selecting keeps the first anchor.
		if (selectionState == 0) 
        {
			selectionState = 1;
			selection[0][0] = caretColumn;
			selection[0][1] = caretLine;
		}
	}

	protected final void keyRepeated(int keyCode) {
		// Held keys repeat the press action, so holding a movement key keeps moving the caret.
		this.keyPressed(keyCode);
	}
}
