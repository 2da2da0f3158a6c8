/*
 * Shows a record's text as pages of wrapped lines with inline images, links and footnotes, and
 * lets the keys move focus among them. The constructor either splits the record's tag lists and
 * wraps the text with LineBreaker into lines plus per-line "code|offset" format strings, handing
 * both to the controller, or reuses lines and formats passed in. layoutPage draws one page of
 * linesPerPage lines into an off-screen buffer, and paint copies that buffer at drawY under a
 * scrolling header. keyPressed either moves focus to the next image marker or link/footnote tag on
 * the page, or turns the page; run then slides drawY one line per step on its own thread until the
 * buffer sits under the header. firstLine, loadedLines, focusLine, selectedImage and selectedLink
 * must change together when paging, because drawPage, drawLine and highlight read them to paint
 * the focused item.
 */
package unnamed;

import java.util.NoSuchElementException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mobi.calrero.Navigator;

public final class RecordScreen extends BaseScreen {
    /**
     * Raw record text. When it is blank after trim, the constructor does no layout and paint draws
     * nothing. parseMarks may prefix it with two spaces.
     */
    public java.lang.String recordText = null;
    private java.lang.String headerText = null;
    
    /**
     * One entry per wrapped display line. An entry equal to "-ImageLineMarker" stands for an image
     * and is drawn by drawTitle instead of as text.
     */
    private java.lang.String[] lines = null;
    /**
     * lineCount equals lines.length, firstLine is the index of the page's top line, and textX is
     * the left margin for untagged lines. linesPerPage is how many smallFont lines fit between the
     * two bars after a 4 px allowance.
     */
    private int lineCount = 0, textX = 5, drawY = 0, width = 0, firstLine = 0, linesPerPage = 0;
    
    /**
     * lineFormats[i] is null for an untagged line, and for image markers too. Otherwise it holds
     * "code|offset" strings read by parseLineFormat: fontFor(code) is used for the text from
     * offset on, and codes 4 and 5 mark links and footnotes for focus.
     */
    private java.lang.String[][] lineFormats = null;
    public int selectedImage = -1;// index of the selected image
    /**
     * Raised by layoutPage for each image marker it draws, so markers are matched to
     * document.images by order of appearance.
     */
    private int lastImage = -1;// index of the last image drawn
    
    /**
     * Position of the focused item in document.linkOrder. -1 means none, and linkOrder.size()
     * means past the last one.
     */
    public int selectedLink = -1;
    /**
     * loadedLines stays equal to firstLine + linesPerPage, the line count up to the end of the
     * current page. keyPressed compares it with lineCount to learn whether another page follows.
     */
    private int loadedLines = 0, indentPx = 0;
    private RecordForm document = null;
    private RecordForm controller = null;
    private java.lang.Thread worker = null;
    /**
     * X position of the header text, shared by every RecordScreen because it is static, and moved
     * one pixel left on each full paint.
     */
    private static int scrollOffset = 0;
    private boolean scrollingUp = false, scrollingDown = false;
    /**
     * Holds the laid-out page. paint copies it at drawY, so changing drawY slides the page during
     * a page turn.
     */
    private javax.microedition.lcdui.Image buffer = null;
        
    private byte mode = 0;// 1 image, 4 link, 5 footnote
    private boolean keysEnabled = false, refreshPending = false;
    /**
     * Set to 1 by startScroll; run's two scroll loops only repeat while it is 1.
     */
    private byte running = 0;
    
    /**
     * numbers, values and types run in parallel: one start-tag entry, its end-tag entry, and a
     * font code as a string (3 bold, 2 italic, 4 link, 5 footnote). They are handed to LineBreaker
     * and then dropped. anchorNumbers and anchorValues hold the link pairs alone. pageMarks holds
     * the image offsets that loadDocument compares with LineBreaker.lastOffset.
     */
    private java.util.Vector numbers = new java.util.Vector(),
            values = new java.util.Vector(),
            types = new java.util.Vector(),
            anchorNumbers = new java.util.Vector(),
            anchorValues = new java.util.Vector(),
            pageMarks = new java.util.Vector();
    /**
     * 2 for forward and 1 for backward. layoutPage only recounts image and link indexes when it is
     * 1, and drawPage uses it to step selectedImage.
     */
    private int direction = 0;
    /**
     * ready is 1 from construction until the first paint finishes, and keyPressed ignores keys
     * meanwhile. pendingBack is set by layoutPage when paging back.
     */
    private byte ready = 0, pendingBack = 0;
    
    /**
     * Set after paging back, so the first backward focus move keeps the selectedLink that
     * layoutPage computed instead of lowering it.
     */
    private byte linkAtStart = 0;
    /**
     * Set by drawLine when a highlighted link runs onto later lines, so the next highlight call
     * also repaints those lines white.
     */
    private boolean wrapped = false;
    /**
     * Set by startScroll so the next body paint tiles pauseImage once before copying the buffer.
     */
    private byte needBackground = 0;
    /**
     * focusLine indexes lines for the focused item, or is -1 for none. focusItem indexes the tag
     * within lineFormats[focusLine].
     */
    private int focusLine = -1, focusItem = -1;
    /**
     * True after focus moves within a page. drawPage paints the highlight and then clears it.
     */
    private boolean selectionChanged = false;
    
    /**
     * focusY is the screen y of the focused line, set by setFocusLine. highlightX, highlightY and
     * highlightText remember the last highlighted segment so highlight can paint it back in white;
     * highlightY 0 means there is nothing to clear. wrapLine is the line where that segment began.
     */
    private int focusY = 0, focusLineIndex = 0, highlightX = 0, highlightY = 0, wrapLine = 0;
    
    private java.lang.String highlightText = "";
    
    /**
     * Position among footnoteTargets. It is moved by footnote focus steps and matched by
     * findFootnoteLine.
     */
    private int footnoteIndex = -1;
    /**
     * The same Vector object as the static RecordForm.footnoteTargets, so changes there are seen
     * here.
     */
    private java.util.Vector footnoteTargets = RecordForm.footnoteTargets;
    
    /**
     * s is the record text and record supplies the tag lists and images. pageContent is the
     * controller that receives the lines. A non-null lines array reuses an earlier layout and
     * skips parsing.
     */
    public RecordScreen(String s,
            RecordForm record,
            RecordForm pageContent,
            String recordHeader,
            String[] lines) {
        recordText = s;
        this.document = record;
        this.controller = pageContent;
        this.headerText = recordHeader;
        width = getWidth();
        // A blank text with no lines leaves the screen without a buffer, lines or worker.
        if (s != null && s.trim().length() == 0 && lines == null) {
        } else {
            lineHeight = (short) smallFont.getHeight();
            // For example, a screen height of 320, a background height of 20 and a lineHeight of
            // 15 give (320 - 40 - 4) / 15 = 18 lines per page.
            linesPerPage = ((SplashCanvas.screenHeight - (background.getHeight() << 1)) - 4) / lineHeight;
            
            loadedLines = linesPerPage;
            if (lines == null) {
                // Marks and tags must be collected and sorted before loadDocument, because
                // LineBreaker is given these vectors when it is built.
                parseMarks(record.startImageTag);
                addItems(record.startBoldTag.trim(), record.endBoldTag.trim(), 'B');
                addItems(record.startItalicTag.trim(), record.endItalicTag.trim(), 'I');
                addItems(record.startLinkTag.trim(), record.endLinkTag.trim(), 'A');
                addItems(record.startFootnoteTag.trim(), record.endFootnoteTag.trim(), 'F');
                sortByNumber();
                sortAnchors();
                // NoSuchElementException and IndexOutOfBoundsException are only logged and
                // construction goes on. Any other Throwable, such as running out of memory, stores
                // an error message, opens an error screen and ends the constructor early.
                try {
                    if (s.trim().length() != 0) {
                        loadDocument(s);
                    }
                } catch (NoSuchElementException nsee) {
                    nsee.printStackTrace();
                } catch (IndexOutOfBoundsException ibe) {
                    ibe.printStackTrace();
                } catch (Throwable t) {
                    t.printStackTrace();
                    pageContent.viewer.getParams().put("errorMessage", Messages.getString("outofmemory"));
                    new ErrorScreen("error.mobi").loadContent();
                    return;
                }
                lineCount = this.lines.length;
                // Stored on the controller; the branch below reads the formats back with
                // getLineFormats when lines are passed in.
                pageContent.setLines(this.lines);
                pageContent.setLineFormats(lineFormats);
            } else {
                this.lines = lines;
                lineFormats = pageContent.getLineFormats();
                lineCount = this.lines.length;
            }
            
            // Forward, so the first layoutPage does not recount image or link indexes.
            direction = 2;
            // The buffer covers only the area between the header bar and the footer bar.
            buffer = Image.createImage(width, ((SplashCanvas.screenHeight - (background.getHeight() << 1))));
            layoutPage();
            // The header text starts three "W" widths in from the left edge.
            scrollOffset = boldFont.stringWidth("W") * 3;
            // The worker is not started here. drawStatus starts it on the first paint while dirty
            // is true, and pendingAction 1 keeps run's last loop refreshing.
            worker = new Thread(this);
            pendingAction = 1;
            dirty = true;
            if (lineCount > linesPerPage) {
                showRightArrow = true;
            }
            selectedImage = -1;
            ready = 1;
            loadingActive = false;
            // layoutPage left drawY at the buffer's bottom text row, so it is reset to put the
            // buffer right under the header.
            drawY = background.getHeight();
        }
    }

    /**
     * Paints the focused item on top of the page already on screen. In image mode it first steps
     * selectedImage one place in the current direction, unless reload asked for a plain redraw or
     * the step was already taken by paging back. It then clamps the index; for example, with 3
     * images, selectedImage 2 and direction 2, it stays 2.
     */
    private void drawPage(javax.microedition.lcdui.Graphics g) {
        g.setClip(0, background.getHeight(), width, SplashCanvas.screenHeight - (barHeight << 1));
        switch (mode) {
            case 1://image
                if (!refreshPending && direction == 2 && selectedImage < document.images.length - 1) {
                    selectedImage++;
                }
                if (pendingBack == 0 && !refreshPending && direction == 1 && selectedImage > 0) {
                    selectedImage--;
                }
                selectedImage = (selectedImage < 0) ? 0 : selectedImage;
                selectedImage = selectedImage > document.images.length - 1 ? document.images.length - 1 : selectedImage;
                drawTitle(g, selectedImage);
                pendingBack = 0;
                break;
            case 4://link
            case 5://footnote
                drawLine(g, focusLineIndex);
        }
        
        // Clearing selectionChanged stops highlight and drawLine's highlight branch on later full
        // paints. keysEnabled lets the select key act on the item.
        selectionChanged = false;
        keysEnabled = true;
    }

    /**
     * Takes one of three paths: a highlight-only paint after a focus move, a header-only paint, or
     * a full paint of header, page body and overlays. The body is drawn only while menuMode is
     * non-zero.
     */
    public final void paint(javax.microedition.lcdui.Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        // keyPressed sets menuMode to 1, so a focus move within a page draws only the new
        // highlight over the existing screen.
        if (selectionChanged && menuMode == 1) {
            drawPage(g);
            menuMode = 0;
            return;
        }
        boolean drawBody = false;
        // threadState 1 means loading, so only the loading view is drawn.
        if (threadState == 1) {
            paintLoading(g);
        } else if (recordText != null && recordText.trim().length() == 0) {
        } else if (loadingActive) {
        } else if (selecting) {
            drawStatus(g);
        } else {
            // footerTop is reset on each full paint; drawStatus then lifts it 2 px per paint while
            // the options menu is open.
            footerTop = getHeight() - background.getHeight();
            int xOffset = (boldFont.stringWidth("W") << 1);
            
            g.setClip(0, 0, width, background.getHeight());
            g.setFont(boldFont);
            g.setColor(0xffffff);
            // Tiles the header image at every x pixel across the screen width.
            for (int i = 0; i < getWidth(); i++) {
                g.drawImage(background, i, 0, Graphics.LEFT | Graphics.TOP);
            }
            g.setClip(xOffset, 0, width - (xOffset << 1), background.getHeight());
            // The text is drawn at scrollOffset, which then drops by one pixel per paint. With "W"
            // 8 px wide, xOffset is 16, and a 100 px header jumps back to width - 16 when
            // scrollOffset reaches -84.
            g.drawString(headerText, scrollOffset, 3, Graphics.LEFT | Graphics.TOP);
            // scrolling header: restart from the right once the text has passed the left edge
            scrollOffset = (scrollOffset + boldFont.stringWidth(headerText) - xOffset) == 0 ? width - xOffset : --scrollOffset;
            g.setColor(0);
            
            // menuMode stays 1 while a scroll runs, so every refresh from run redraws the body.
            // Once no scroll is active it is cleared, and this paint is the last full one.
            if (menuMode != 0){
                if (!scrollingDown && !scrollingUp) {
                    menuMode = 0;
                }
                drawBody = true;
            }
            
        }
        // Without a key press or scroll, only the header is repainted.
        if (!drawBody) {
            return;
        }
        // A new body paint drops any remembered highlight, so highlight will not repaint text left
        // over from an earlier page.
        wrapped = false;
        highlightY = 0;
        g.setClip(0, background.getHeight(), width, getHeight() - (background.getHeight() << 1));
        if (needBackground == 1) {
            for (int i = 0; i < getWidth(); i += 8) {
                for (int j = 0; j < getHeight(); j += 8) {
                    g.drawImage(SplashCanvas.pauseImage, i, j, Graphics.LEFT | Graphics.TOP);
                }
            }
            needBackground = 0;
        }
        // During a page turn drawY moves step by step toward the header height, which makes the
        // buffer slide into place.
        g.drawImage(buffer, 0, drawY, 0);
        g.setClip(0, background.getHeight(), width, getHeight() - barHeight);
        drawStatus(g);
        // reload sets refreshPending so the focused item is painted again after the body.
        if (refreshPending) {
            drawPage(g);
            refreshPending = false;
        }
        // Cleared after the first full paint, so keyPressed starts accepting keys.
        ready = 0;
    }

    /**
     * Redraws the page that starts at firstLine into the buffer. drawY serves as the row cursor
     * inside the buffer, starting at 4, so callers must set drawY again afterwards for copying to
     * the screen.
     */
    private void layoutPage() {
        drawY = 4;
        javax.microedition.lcdui.Graphics g = buffer.getGraphics();
        g.setColor(0xffffff);
        // Fills the buffer white so no text from the previous page is left behind.
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.setFont(defaultFont);
        
        // Image and link numbers are positional, so when paging back they are recounted from the
        // start of the document. With markers on lines 2, 10 and 25 and a page of lines 20 to 38,
        // selectedImage becomes 2 and the page holds one image. lastImage is then 1, and the draw
        // loop raises it to 2 for line 25.
        if (direction == 1) {
            int lineCounter = -1;
            for (int i = 0; i < linesPerPage + firstLine && i < lineCount; i++) {
                if (lines[i].equals("-ImageLineMarker")) {
                    lineCounter++;
                }
            }
            selectedImage = lineCounter;
            int imageCount = 0;
            for (int i = firstLine; i < linesPerPage + firstLine && i < lineCount; i++) {
                if (lines[i].equals("-ImageLineMarker")) {
                    imageCount++;
                }
            }
            lastImage = selectedImage - imageCount;
            
            // Makes drawPage skip its one backward step, since selectedImage already points at the
            // page's last image.
            pendingBack = 1;
            // This second count takes image markers together with code 4 and 5 tags from the
            // document start through the page end. selectedLink then points at the last focusable
            // item on or before the page's last line.
            lineCounter = -1;
            for (int i = 0; i < linesPerPage + firstLine && i < lineCount; i++) {
                if (lines[i].equals("-ImageLineMarker")) {
                    lineCounter++;
                }
                if (lineFormats[i] != null) {
                    for (int j = 0; j < lineFormats[i].length; j++) {
                        int[] format = parseLineFormat(i, j);
                        switch (format[0]) {
                            case 4:
                            case 5:
                                lineCounter++;
                        }
                    }
                }
            }
            selectedLink = lineCounter;
            linkAtStart = 1;
        }
        
        // When paging forward lastImage is not recomputed, so images keep counting on from the
        // previous page.
        for (int i = firstLine; i < linesPerPage + firstLine && i < lineCount; i++) {
            if (lines[i].equals("-ImageLineMarker")) {
                // The cap keeps drawTitle's index inside document.images even if there are more
                // markers than images.
                if (lastImage < document.images.length - 1) {
                    lastImage++;
                }
                drawTitle(g, lastImage);
            } else if (lineFormats[i] == null) {
                drawText(g, lines[i], textX);
            } else {
                drawLine(g, i);
            }
            // The row advance uses the current font's height, which drawLine or drawTitle may have
            // changed.
            drawY += g.getFont().getHeight();
        }
    }

    /**
     * Paints the overlays over the page: the options menu sliding up, soft keys, any error
     * message, yes/no prompts and arrows. On the first call with dirty set, it also starts the
     * worker thread.
     */
    private void drawStatus(javax.microedition.lcdui.Graphics g) {
        if (selecting) {
            // The menu top rises 2 px per paint until it clears room for the bold title and all
            // menu labels.
            if (footerTop >= getHeight() - boldFont.getHeight() - (((controller.menuLabels.size() - 1) * itemFont.getHeight()) + 1)) {
                footerTop -= 2;
            }
            paintOptionsMenu(g, controller);
        }
        if (!isBusy()) {
            paintSoftKeys(g, controller.menuLabels);
        }
        
        // The message is read from the viewer's params on every paint. keyPressed calls clearError
        // for the first key pressed while it is shown.
        pendingMessage = (String) controller.viewer.getParams().get("errorMessage");
        if (pendingMessage != null) {
            if (!Navigator.skipSplash) {
                pendingMessage = pendingMessage + " " + Messages.getString("press_any_key_to_continue");
            }
            paintMessageBox(g, pendingMessage);
        }
        if (softKeyMode == 1 && yesNoMode) {
            paintMessageBox(g, statusText);
        }
        if (yesNoMode && softKeyMode == 0) {
            paintMessageBox(g, Messages.getString("last_record") + " " + Messages.getString("press_any_key_to_continue"));
        }
        paintArrows(g);
        // A Thread can only be started once, so dirty is cleared here. reload creates a new Thread
        // before it sets dirty again.
        if (worker != null && dirty) {
            threadState = 0;
            dirty = false;
            worker.start();
        }
    }

    /**
     * Shows "View - name" for image imageIndex. The name is the path without directories and cut at
     * the first dot, so "pics/map.png" gives "View - map". imageIndex must be a valid index into
     * document.images.
     */
    private void drawTitle(javax.microedition.lcdui.Graphics g, int imageIndex) {
        
        String title = document.images[imageIndex];
        int dIndex = title.indexOf(".");
        dIndex = dIndex == -1 ? title.length() : dIndex;
        title = title.substring(0, dIndex);
        int sIndex = 0;
        sIndex = title.lastIndexOf('/') + 1;
        title = title.substring(sIndex);
        int availableWidth = width - 10;
        String footerText = "View - " + title.trim();
        // Titles wider than the width minus 10 px are shortened by truncateText.
        if (defaultFont.stringWidth(footerText) > availableWidth) {
            footerText = truncateText(availableWidth, footerText);
        }
        // The title is centred using underlinedFont, the font that fontFor(4) sets just below.
        int x = ((width / 2) - (underlinedFont.stringWidth(footerText) / 2));
        g.setColor(25, 25, 112);
        g.setFont(fontFor((byte) 4));
        // highlight paints only while selectionChanged or refreshPending is set, so during
        // layoutPage this just draws the title.
        highlight(g, footerText, x);
        drawText(g, footerText, x);
        g.setColor(0);
        g.setFont(fontFor((byte) 1));

    }

    /**
     * Paints a pink box behind str at focusY. It then paints the previously highlighted text back
     * on white, plus its continuation lines if it wrapped, and stores str as the new previous
     * highlight. drawY is left at focusY so the caller's drawText lands on the focused line.
     */
    private void highlight(javax.microedition.lcdui.Graphics g, String str, int x) {
        if (selectionChanged || refreshPending) {
            g.setColor(255, 192, 192);
            g.fillRect(x, focusY,
                    g.getFont().stringWidth(str),
                    g.getFont().getHeight());
            g.setColor(25, 25, 112);
            
            // previousColor is the navy set just above, restored after the white fill.
            int previousColor = g.getColor();
            if (highlightY > 0) {
                // clear the previous highlight
                g.setColor(255, 255, 255);
                g.fillRect(highlightX, highlightY,
                        g.getFont().stringWidth(highlightText),
                        g.getFont().getHeight());
                g.setColor(previousColor);
                drawY = highlightY;
                drawText(g, highlightText, highlightX);
                
                // If the previous highlight was a wrapped link, its continuation is cleared too.
                // Untagged lines are cleared whole; on the first tagged line, only the text before
                // its first tag is cleared, and the loop stops there.
                if (wrapped) {
                    drawY += lineHeight;
                    wrapLine++;
                    wrapped = false;
                    for (int i = wrapLine; i < lineCount; i++) {
                        if (lineFormats[i] == null) {
                            g.setColor(255, 255, 255);
                            g.fillRect(textX, drawY,
                                    g.getFont().stringWidth(lines[i]),
                                    g.getFont().getHeight());
                            g.setColor(25, 25, 112);
                            drawText(g, lines[i], textX);
                            drawY += lineHeight;
                        } else {
                            int format[] = parseLineFormat(i, 0);
                            int tagOffset = format[1];
                            String beforeTag = lines[i].substring(0, tagOffset);
                            g.setColor(255, 255, 255);
                            g.fillRect(textX, drawY,
                                    g.getFont().stringWidth(beforeTag.trim()),
                                    g.getFont().getHeight());
                            g.setColor(25, 25, 112);
                            
                            drawText(g, beforeTag.trim(), textX);
                            break;
                        }
                    }
                }
            }
            
            // Stores the current segment as the previous one for the next call.
            drawY = focusY;
            highlightText = str;
            highlightX = x;
            highlightY = focusY;
            wrapLine = focusLineIndex;
            
        }
    }

    /**
     * Splits the line at each tag offset. Text before the first tag uses the font left open by the
     * nearest tagged line above, and text after each tag uses that tag's font. For example, "see
     * here now" with "4|4" and "1|8" draws "see " in the carried font, "here" underlined and "
     * now" in the default font.
     */
    private void drawLine(javax.microedition.lcdui.Graphics g, int line) {
        int segmentStart = 0, segmentEnd = 0, xPos = 5;
        int tagGroupCount = lineFormats[line].length;
        int endIndex = lines[line].length();
        // start with the font left open by the last formatted line above
        for (int i = line - 1; i >= 0 && lineFormats != null; i--) {
            if (lineFormats[i] != null) {
                int[] format = parseLineFormat(i, lineFormats[i].length - 1);
                g.setFont(fontFor((byte) (format[0])));
                break;
            }
        }
        boolean linkFound = false;
        for (int tagGroup = 0; tagGroup < tagGroupCount; tagGroup++) {
            int[] tagInfo = parseLineFormat(line, tagGroup);
            segmentStart = segmentEnd;
            segmentEnd = tagInfo[1];
            String lineText = lines[line].substring(segmentStart, segmentEnd);
            // In highlight mode, only segments in the underlined or small font, which are link and
            // footnote text, are painted again; the rest of the line is left as it was.
            if (selectionChanged) {
                if (g.getFont().equals(underlinedFont) || g.getFont().equals(smallFont)) {
                    highlight(g, lineText, xPos);
                    drawText(g, lineText, xPos);
                }
            }
            if (!selectionChanged) {
                drawText(g, lineText.trim(), xPos);
            }
            // x advances by the width of the untrimmed segment, so the spaces between segments are
            // kept even though plain drawing trims them.
            xPos += g.getFont().stringWidth(lineText);
            g.setFont(fontFor((byte) (tagInfo[0])));
        }
        String rest = lines[line].substring(segmentEnd, endIndex);
        if (segmentEnd > endIndex) {
        } else {
            // Highlighting the trailing segment means the link runs to the end of the line, so
            // linkFound triggers painting of the lines that follow.
            if (selectionChanged) {
                if (g.getFont().equals(underlinedFont) || g.getFont().equals(smallFont)) {
                    linkFound = true;
                    highlight(g, rest, xPos);
                }
            }
            drawText(g, rest, xPos);
        }
        if (linkFound) {
            // the link continues on the following lines
            line++;
            wrapped = true;
            drawY += lineHeight;
            // Following untagged lines get a pink box. The first tagged line gets one only over
            // its text before the first tag, and the loop stops there.
            for (int i = line; i < lineCount; i++) {
                if (lineFormats[i] == null) {
                    g.setColor(255, 192, 192);
                    g.fillRect(textX, drawY,
                            g.getFont().stringWidth(lines[i]),
                            g.getFont().getHeight());
                    g.setColor(25, 25, 112);
                    drawText(g, lines[i], textX);
                    drawY += lineHeight;
                } else {
                    int format[] = parseLineFormat(i, 0);
                    int tagOffset = format[1];
                    String beforeTag = lines[i].substring(0, tagOffset);
                    g.setColor(255, 192, 192);
                    g.fillRect(textX, drawY,
                            g.getFont().stringWidth(beforeTag.trim()),
                            g.getFont().getHeight());
                    g.setColor(25, 25, 112);
                    drawText(g, beforeTag.trim(), textX);
                    break;
                }
            }
        }
    }

    private void drawText(javax.microedition.lcdui.Graphics g, java.lang.String textStr, int x) {
        g.drawString(textStr, x, drawY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Splits "code|offset" into {code, offset}; for example, "4|12" gives {4, 12}. A string
     * without "|" makes substring throw, and a non-numeric part makes parseInt throw.
     */
    private int[] parseLineFormat(int line, int tagGroup) {
        int[] ret = new int[2];
        String tagStr = lineFormats[line][tagGroup];
        int startIndex = tagStr.indexOf("|");
        ret[0] = Integer.parseInt(tagStr.substring(0, startIndex).trim());
        ret[1] = Integer.parseInt(tagStr.substring(startIndex + 1).trim());
        return ret;
    }

    /**
     * Maps format codes to fonts: 1 default, 2 italic, 3 bold, 4 underlined, 5 small.
     */
    private static javax.microedition.lcdui.Font fontFor(byte fontStyle) {
        javax.microedition.lcdui.Font font = null;
        switch (fontStyle) {
            // Any other code, like the footnote target marker 7, keeps the default font: setFont
            // takes no null on every host.
            default:
            case 1:
                font = defaultFont;
                break;
            case 2:
                font = italicFont;
                break;
            case 3:
                font = boldFont;
                break;
            case 4:
                font = underlinedFont;
                break;
            case 5:
                font = smallFont;
                break;
        }
        return font;
    }

    /**
     * A held key acts like repeated presses, so focus or pages keep stepping.
     */
    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Keys -20 and -22 act as select, -21 as the right soft key, -6 moves forward and -1 moves
     * back; any other key goes to digit handling, and only while the menu is open. Forward and
     * back either move focus within the page or turn the page.
     */
    public final void keyPressed(int keyCode) {
        // menuMode 1 makes the next paint draw the body, or only the highlight after a focus move.
        menuMode = 1;
        boolean accepted = true;
        // Keys are dropped during a scroll, a load or before the first paint. A pending message or
        // the last-record prompt uses up the key to close itself.
        if (scrollingUp || scrollingDown || loadingActive || ready == 1) {
            accepted = false;
        } else if (pendingMessage != null) {
            clearError(controller);
            accepted = false;
        } else if (yesNoMode && softKeyMode == 0) {
            yesNoMode = false;
            refresh();
            accepted = false;
        }
        if (!accepted) {
            return;
        }
        switch (keyCode) {
            case -22:
            case -20:
                // With a focused item and keysEnabled, code -20 outside the menu passes the action
                // to the controller; -22 always goes on to the soft key handling.
                if (keysEnabled && (mode == 1 || mode == 5 || mode == 4) && keyCode != -22 && !selecting) {
                    controller.handleRecordAction();
                    return;
                }
                if (leftKeyLabel == null || leftKeyLabel.length() == 0) {
                    return;
                }
                if (rightKeyLabel.equals("No")) {
                    controller.handleCommand(13);
                    return;
                }
                selectItem(controller);
                break;
            case -21:
                // What the right soft key does depends on its current label text.
                if (rightKeyLabel.equals("Options")) {
                    repaintBackground = true;
                    selectedIndex = 1;
                    toggleSelectMode();
                    return;
                }
                if (rightKeyLabel.equals("Cancel")) {
                    drawY = background.getHeight();
                    toggleSelectMode();
                    Navigator.collectGarbage();
                    return;
                }
                if (rightKeyLabel.equals("No")) {
                    yesNoMode = false;
                    resetSoftKeyMode();
                    drawY = background.getHeight();
                    refresh();
                    return;
                }
                activateRightKey(controller);
                break;
            case -6: // move forward
                if (selecting) {
                    moveSelection(0, controller.menuLabels.size());
                    return;
                }
                if (softKeyMode == 0) {
                    direction = 2;
                    boolean moved = false;
                    int startLine = firstLine;
                    // The scan starts after the current focus, or at the page top when nothing is
                    // focused. The first image marker or link/footnote tag found takes focus;
                    // footnotes also advance footnoteIndex, capped at the last entry of
                    // footnoteTargets.
                    if (focusLine != -1) {
                        startLine = focusLine + 1;
                    }
                    // The scan stays within the current page; items on the next page are reached
                    // only by paging.
                    for (int i = startLine; i < firstLine + linesPerPage && i < lineCount; i++) {
                        if (lines[i].equals("-ImageLineMarker")) {
                            mode = 1;
                            focusLineIndex = i;
                            focusLine = i;
                            setFocusLine(i - firstLine);
                            moved = true;
                            break;
                        } else if (lineFormats[i] == null) {
                        } else {
                            for (int j = 0; j < lineFormats[i].length; j++) {
                                int[] tagInfo = parseLineFormat(i, j);
                                int tag = tagInfo[0];
                                switch (tag) {
                                    case 4:
                                        mode = 4;
                                        moved = true;
                                        focusLine = i;
                                        focusItem = j;
                                        setFocusLine(i - firstLine);
                                        focusLineIndex = i;
                                        break;
                                    case 5:
                                        if (footnoteIndex < footnoteTargets.size() - 1) {
                                            footnoteIndex++;
                                        }
                                        mode = 5;
                                        moved = true;
                                        focusLine = i;
                                        focusItem = j;
                                        setFocusLine(i - firstLine);
                                        focusLineIndex = i;
                                        break;
                                }
                                if (moved) {
                                    break;
                                }
                            }
                            if (moved) {
                                break;
                            }
                        }
                    }
                    // The page turns when nothing focusable is left on the page, or when
                    // selectedLink is already past linkOrder. Otherwise selectedLink moves up by
                    // one, capped at the last entry.
                    if (!moved || (document.linkOrder == null || selectedLink >= document.linkOrder.size())) {
                        if (loadedLines < lineCount) {
                            scrollingDown = true;
                            keysEnabled = false;
                            highlightX = 0;
                            highlightY = 0;
                            loadedLines += linesPerPage;
                            firstLine += linesPerPage;
                            // One line before the new page top, so the next forward scan starts at
                            // that top line.
                            focusLine = firstLine - 1;
                            focusItem = 0;
                            showLeftArrow = true;
                            layoutPage();
                            // The buffer starts one screen lower, and run lifts it by lineHeight
                            // per step until it reaches the header height.
                            drawY = getHeight() - (background.getHeight());
                            startScroll();
                        } else {
                            // On the last page, focus moves past the end. selectedImage and
                            // selectedLink are pushed one past their last index, but only when no
                            // focus move is pending.
                            if (focusLine < lineCount) {
                                focusLine++;
                            }
                            if (showRightArrow) {
                                showRightArrow = false;
                            }
                            keysEnabled = false;
                            drawY = (background.getHeight());
                            if (!selectionChanged && (document.images != null && (selectedImage == document.images.length - 1))) {
                                selectedImage = document.images.length;
                            }
                            if (!selectionChanged && (document.linkOrder != null && (selectedLink == document.linkOrder.size() - 1))) {
                                selectedLink = document.linkOrder.size();
                            }
                        }
                        refresh();
                        
                    } else {
                        if (selectedLink < document.linkOrder.size() - 1) {
                            selectedLink++;
                        }
                        selectionChanged = true;
                        refresh();
                    }
                    return;
                }
                break;
            case -1: // move back
                if (selecting) {
                    moveSelection(1, controller.menuLabels.size());
                    return;
                }
                if (softKeyMode == 0) {
                    direction = 1;
                    boolean needsRefresh = false;
                    boolean moved = false;
                    // The backward scan runs only when something has focus; with focusLine -1,
                    // moved stays false and the key pages back or clears focus.
                    int startLine = linesPerPage + firstLine;
                    if (focusLine != -1) {
                        if (focusLine != -1) {
                            startLine = focusLine - 1;
                        }
                        if (selectedLink == 0 && focusLine == -1) {
                            startLine = -1;
                            focusLine = 0;
                        }
                        // Scans from the line before the focus down to the page top, taking each
                        // line's tags from last to first.
                        for (int i = startLine; i >= firstLine && i < lines.length; i--) {
                            if (lines[i].equals("-ImageLineMarker")) {
                                mode = 1;
                                focusLineIndex = i;
                                focusLine = i;
                                setFocusLine(i - firstLine);
                                moved = true;
                                break;
                            } else if (lineFormats[i] == null) {
                            } else {
                                for (int j = lineFormats[i].length - 1; j >= 0; j--) {
                                    int[] tagInfo = parseLineFormat(i, j);
                                    int tag = tagInfo[0];
                                    switch (tag) {
                                        case 4:
                                            mode = 4;
                                            moved = true;
                                            focusItem = j;
                                            focusLine = i;
                                            setFocusLine(i - firstLine);
                                            focusLineIndex = i;
                                            break;
                                        case 5:
                                            if (footnoteIndex > 0) {
                                                footnoteIndex--;
                                            }
                                            mode = 5;
                                            moved = true;
                                            focusItem = j;
                                            focusLine = i;
                                            setFocusLine(i - firstLine);
                                            focusLineIndex = i;
                                            break;
                                    }
                                    if (moved) {
                                        break;
                                    }
                                }
                                if (moved) {
                                    break;
                                }
                            }
                        }
                    }
                    // The page turns back when nothing earlier on the page can take focus, or when
                    // selectedLink is negative.
                    if (!moved || selectedLink < 0) {
                        
                        // loadedLines greater than linesPerPage means the current page is not the
                        // first.
                        if (loadedLines > linesPerPage) {
                            scrollingUp = true;
                            keysEnabled = false;
                            highlightX = 0;
                            highlightY = 0;
                            drawY = (barHeight + 2);
                            loadedLines -= linesPerPage;
                            firstLine -= linesPerPage;
                            // Just past the new page's last line, so the next backward scan starts
                            // on that line.
                            focusLine = firstLine + linesPerPage;
                            focusItem = 0;
                            showRightArrow = true;
                            needsRefresh = true;
                            layoutPage();
                            // The buffer starts one page above its resting place, and run lowers
                            // it by lineHeight per step until it reaches the header height.
                            drawY = background.getHeight() - (linesPerPage * lineHeight);
                            startScroll();
                        } else {
                            // On the first page, focus steps back toward -1, and both indexes are
                            // reset to "none".
                            if (focusLine >= 0) {
                                focusLine--;
                            }
                            if (showLeftArrow) {
                                showLeftArrow = false;
                                needsRefresh = true;
                            }
                            if (selectedLink >= 0 || firstLine != 0) {
                                needsRefresh = true;
                            }
                            drawY = (background.getHeight());
                            keysEnabled = false;
                            selectedImage = -1;
                            selectedLink = -1;
                        }
                    } else {
                        // Right after paging back, layoutPage has already set selectedLink to the
                        // page's last item, so that first move does not lower it.
                        if (linkAtStart == 0 && selectedLink > 0) {
                            selectedLink--;
                        }
                        linkAtStart = 0;
                        selectionChanged = true;
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        refresh();
                    }
                    return;
                }
                break;
            default:
                if (selecting) {
                    handleDigitKey(keyCode, controller);
                }
                break;
        }
    }

    /**
     * Uses a new Thread each time, because a started thread cannot be started again. run picks its
     * loop from scrollingDown or scrollingUp.
     */
    private void startScroll() {
        Thread thread = new Thread(this);
        running = 1;
        needBackground = 1;
        thread.start();
    }

    /**
     * Runs on the worker thread and on each scroll thread. A scroll thread returns once its slide
     * ends rather than going on to the later loops. For example, with a background height of 20
     * and a lineHeight of 15, a forward slide from 300 goes 285, 270, down to 30, then is clamped
     * to 20 and stops.
     */
    public final void run() {
        while (scrollingDown && running == 1) {
            try {
                if (drawY <= background.getHeight()) {
                    scrollingDown = false;
                    return;
                }
                drawY -= lineHeight;
                if (drawY < background.getHeight()) {
                    drawY = background.getHeight();
                }
                refresh();
            } catch (Exception en) {
                en.printStackTrace();
            }
        }
        while (scrollingUp && running == 1) {
            try {
                if (drawY >= background.getHeight()) {
                    scrollingUp = false;
                    return;
                }
                drawY += lineHeight;
                if (drawY > background.getHeight()) {
                    drawY = background.getHeight();
                }
                refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // While loading, refresh is called every 2 seconds.
        while (loadingActive && threadState == 1) {
            refresh();
            try {
                java.lang.Thread.sleep(2000);
            } catch (java.lang.InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        // pendingAction is set to 1 by the constructor and by reload; while it stays 1, this loop
        // calls refresh every 100 ms.
        while (pendingAction == 1) {
            try {
                refresh();
                java.lang.Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * pos is the line's offset within the page. For example, pos 3 with a 15 px smallFont and a 20
     * px bar gives 3 * 15 + 20 + 2 = 67.
     */
    private void setFocusLine(int pos) {
        focusY = (pos * smallFont.getHeight()) + (barHeight) + (2);
    }

    /**
     * Splits the comma lists tags and values in step. For example, "3,9" and "5,12" add the pairs
     * 3/5 and 9/12, each with one type code; link pairs are also copied to the anchor vectors.
     * values needs one entry per tag, or substring(0, -1) throws.
     */
    private void addItems(java.lang.String tags, java.lang.String values, char type) {
        
        if (!tags.equals("")) {
            int index = 0;
            while (true) {
                if (tags.indexOf(",") != -1) {
                    index = tags.indexOf(",");
                    numbers.addElement(tags.substring(0, index));
                    if (type == 'A') {
                        anchorNumbers.addElement(tags.substring(0, index));
                    }
                    tags = tags.substring(index + 1);
                    index = values.indexOf(",");
                    String value = values.substring(0, index);
                    this.values.addElement(value);
                    if (type == 'A') {
                        anchorValues.addElement(value);
                    }
                    values = values.substring(index + 1);
                } else if (tags.equals("")) {
                    break;
                } else {
                    numbers.addElement(tags);
                    if (type == 'A') {
                        anchorNumbers.addElement(tags);
                    }
                    // The last entry has no trailing comma; clearing both strings makes the next
                    // pass hit the break.
                    this.values.addElement(String.valueOf(values));
                    if (type == 'A') {
                        anchorValues.addElement(values);
                    }
                    tags = values = "";
                }
                // One type entry is added per pair, so types stays as long as numbers and values.
                if (type == 'B') {
                    types.addElement(Integer.toString(3));
                } else if (type == 'I') {
                    types.addElement(Integer.toString(2));
                } else if (type == 'A') {
                    types.addElement(Integer.toString(4));
                } else if (type == 'F') {
                    types.addElement(Integer.toString(5));
                }
            }
        }
    }

    /**
     * Exchange sort by the integer value of numbers, swapping values and types too, so each triple
     * stays together. Errors are swallowed and leave the order partly sorted; a non-numeric entry
     * throws NumberFormatException out of the method.
     */
    private void sortByNumber() {
        try {
            java.lang.Object temp = null, temp2 = null, temp3 = null;
            
            for (int i = 0; i < numbers.size(); i++) {
                for (int j = i + 1; j < numbers.size(); j++) {
                    temp = numbers.elementAt(i);
                    temp2 = numbers.elementAt(j);
                    if (Integer.parseInt(temp.toString()) > Integer.parseInt(temp2.toString())) {
                        temp = numbers.elementAt(j);
                        numbers.setElementAt(numbers.elementAt(i), j);
                        numbers.setElementAt(temp, i);
                        
                        temp3 = values.elementAt(j);
                        values.setElementAt(values.elementAt(i), j);
                        values.setElementAt(temp3, i);
                        
                        temp3 = types.elementAt(j);
                        types.setElementAt(types.elementAt(i), j);
                        types.setElementAt(temp3, i);
                        
                    }
                }
            }
        } catch (Error e) {
        }
    }

    /**
     * The same exchange sort on the link pairs. value is set to value2 after a swap, so later
     * comparisons use the new element at i.
     */
    private void sortAnchors() {
        java.lang.Object temp = null, temp3 = null;
        for (int i = 0; i < anchorNumbers.size(); i++) {
            int value = Integer.parseInt((java.lang.String) (anchorNumbers.elementAt(i)));
            for (int j = i + 1; j < anchorNumbers.size(); j++) {
                int value2 = Integer.parseInt((java.lang.String) (anchorNumbers.elementAt(j)));
                if (value > value2) {
                    temp = anchorNumbers.elementAt(j);
                    anchorNumbers.setElementAt(anchorNumbers.elementAt(i), j);
                    anchorNumbers.setElementAt(temp, i);
                    
                    temp3 = anchorValues.elementAt(j);
                    anchorValues.setElementAt(anchorValues.elementAt(i), j);
                    anchorValues.setElementAt(temp3, i);
                    value = value2;
                }
            }
        }
    }

    /**
     * Pulls wrapped lines from LineBreaker. Before each line, it checks whether the current text
     * offset is an image mark and, if so, adds a marker line instead. The loop condition keeps
     * going after the text ends while the last mark equals lastOffset, so an image at the very end
     * still gets its marker. After this call numbers, values and types are null.
     */
    private void loadDocument(java.lang.String textDoc) {
        java.util.Vector linesVec = new java.util.Vector(),
                v = null,
                lineFormats = new java.util.Vector(),
                emptyLineFormat = new java.util.Vector();
        
        // lastOffset is a static field of LineBreaker, so it is reset before a new breaker starts.
        LineBreaker.lastOffset = 0;
        // A format vector holding a single null makes buildLineFormats store null for marker
        // lines.
        emptyLineFormat.addElement(null);
        LineBreaker lb = new LineBreaker(textDoc, width, numbers, values, types);
        numbers = null;
        values = null;
        types = null;
        Navigator.collectGarbage();
        while (lb.hasMoreElements() || (pageMarks.size() > 0 && Integer.parseInt((java.lang.String) pageMarks.lastElement()) == lb.lastOffset)) {
            java.lang.System.gc();
            java.lang.Runtime.getRuntime().gc();
            int x = pageMarks.indexOf(lb.lastOffset + "");
            if (x != -1) {
                // an image goes at this position
                linesVec.addElement("-ImageLineMarker");
                lineFormats.addElement(emptyLineFormat);
                // Moving lastOffset on by one stops the same mark from matching again on the next
                // pass.
                lb.lastOffset++;
                continue;
            }
            String line = lb.nextElement().toString();
            v = lb.getMarkers();
            lineFormats.addElement(v);
            linesVec.addElement(line);
        }
        
        // Trailing empty lines are dropped from lines; lineFormats keeps its entries for them.
        while (!linesVec.isEmpty() && linesVec.lastElement().equals("")) {
            linesVec.removeElementAt(linesVec.size() - 1);
        }
        this.lines = new java.lang.String[linesVec.size()];
        buildLineFormats(lineFormats);
        linesVec.copyInto(lines);
        Navigator.collectGarbage();
    }

    /**
     * Turns the vector of per-line marker vectors into String arrays using each marker's toString.
     * A line whose vector holds a null element ends up with a null format.
     */
    private void buildLineFormats(java.util.Vector lf) {
        
        lineFormats = new java.lang.String[lf.size()][];
        
        if (lf != null) {
            for (int i = 0; i < lf.size(); i++) {
                if (null != ((java.util.Vector) (lf.elementAt(i)))) {
                    lineFormats[i] = new java.lang.String[((java.util.Vector) (lf.elementAt(i))).size()];
                }
                for (int j = 0; j < ((java.util.Vector) (lf.elementAt(i))).size(); j++) {
                    if (null != ((java.util.Vector) (lf.elementAt(i)))) {
                        if (null != ((java.util.Vector) (lf.elementAt(i))).elementAt(j)) {
                            lineFormats[i][j] = ((java.util.Vector) (lf.elementAt(i))).elementAt(j).toString();
                        } else {
                            lineFormats[i] = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Splits the comma list of image offsets into pageMarks strings. It does nothing when the
     * document has no images or the list is empty. A first mark of "1" prefixes the record text
     * with two spaces and adds 2 to indentPx.
     */
    private void parseMarks(java.lang.String marks) {
        if (!document.hasImages() || marks.equals("")) {
            return;
        }
        int index = 0;
        while (true) {
            if (marks.indexOf(",") != -1) {
                index = marks.indexOf(",");
                pageMarks.addElement(marks.substring(0, index));
                marks = marks.substring(index + 1);
            } else if (marks.equals("")) {
                break;
            } else {
                pageMarks.addElement(marks);
                marks = "";
            }
        }
        if (pageMarks.elementAt(0).equals("1")) {
            recordText = "  " + recordText;
            indentPx += 2;
        }
    }

    public final int getMode() {
        return mode;
    }

    /**
     * Walks the tags from the last line backward, counting code-7 tags down from
     * footnoteTargets.size() - 1. Returns the line of the one whose count equals footnoteIndex, or
     * 0 when none matches.
     */
    public final int findFootnoteLine() {
        int count = footnoteTargets.size() - 1;
        boolean found = false, goOn = false;
        int footnoteLine = 0;
        for (int i = lineFormats.length - 1; i >= 0; i--) {
            if (lineFormats[i] != null) {
                for (int j = lineFormats[i].length - 1; j >= 0; j--) {
                    String tag = lineFormats[i][j];
                    // Only the code before "|" is compared; code 7 tags are the footnote targets.
                    tag = tag.substring(0, tag.indexOf("|"));
                    if (tag.equals(String.valueOf(7))) {
                        if (footnoteIndex != count) {
                            goOn = true;
                            count--;
                        } else {
                            footnoteLine = i;
                            found = true;
                            goOn = false;
                        }
                    } else {
                        // Other tags keep the inner scan going toward the start of the line.
                        goOn = true;
                    }
                    if (!goOn) {
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }
        return footnoteLine;
    }

    /**
     * Turns forward to the page that holds lineNumber. For example, with 18 lines per page and
     * lineNumber 40, scroll becomes 3; at loadedLines 18 that leaves 2 pages, so firstLine becomes
     * 36. It does nothing when the target is on the current or an earlier page, or when no page
     * follows.
     */
    public final void scrollToLine(int lineNumber) {
        int scroll = 1;
        while (lineNumber >= scroll * linesPerPage) {
            scroll++;
        }
        scroll = scroll - (loadedLines / linesPerPage);
        if (loadedLines < lineCount && scroll > 0) {
            scrollingDown = true;
            
            highlightX = 0;
            highlightY = 0;
            
            loadedLines += (linesPerPage * scroll);
            firstLine += (linesPerPage * scroll);
            focusLine = firstLine - 1;
            focusItem = 0;
            showLeftArrow = true;
            layoutPage();
            drawY = getHeight() - (background.getHeight());
            startScroll();
        }
    }

    /**
     * While the options menu is open, this only closes it. Otherwise it asks for a full repaint
     * with the focused item redrawn, and sets up a new worker that drawStatus starts on the next
     * paint.
     */
    public final void reload() {
        if (rightKeyLabel.equals("Cancel")) {
            toggleSelectMode();
            Navigator.collectGarbage();
            return;
        }
        refreshPending = true;
        drawY = background.getHeight();
        worker = new Thread(this);
        
        threadState = 0;
        dirty = true;
        pendingAction = 1;
        refresh();
    }
}
