/*
 * Shows one image on a full-screen canvas, centred when it fits and otherwise drawn at a scroll
 * offset that arrow keys move four pixels per press. A scroll bar, made of a track with a
 * half-length thumb between arrow images, appears only on an axis where the image exceeds its
 * visible area. While the image is shown, the owner form's soft keys become next and back. The
 * constructor keeps copies of the owner's menus so the back key can restore them before returning
 * to the record screen; the other keys hand control to the owner's handleCommand.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageViewer extends BaseScreen {
 private int visibleWidth;
 private int canvasWidth;
 private int scrollHeight;
 private int areaHeight;
 private int imageWidth;
 private int imageHeight;
 private int offsetX;
 private int offsetY;
 private int thumbY = 0;
 private int thumbX = 0;
 private int stepsX = 0;
 private int stepsY = 0;
 private Image image;
 private Image leftArrow;
 private Image rightArrow;
 private Image upArrow; 
 private Image downArrow;
 private BaseForm owner = null;
 private String[] savedLabels;
 private String[] savedCodes;
 private RecordScreen returnScreen;
 private short redrawFlag = 1;

 public ImageViewer(Image i, BaseForm owner, RecordScreen returnScreen) {
  redrawFlag = 1;
  this.returnScreen = returnScreen;
  stepsX = 0;
  stepsY = 0;
  this.owner = owner;
  // Copies are needed because paint replaces the owner's menu vectors with next and back.
  savedLabels = new String[this.owner.menuLabels.size()];
  this.owner.menuLabels.copyInto(savedLabels);
  savedCodes = new String[this.owner.menuCodes.size()];
  this.owner.menuCodes.copyInto(savedCodes);
  this.setFullScreenMode(true);
  
   canvasWidth = getWidth();
   // The soft-key bar at the bottom is excluded from the image area.
   areaHeight = getHeight()-barHeight;

  image = i;
  loadingActive = false;
  try {
   leftArrow = Image.createImage("/left.png");
   rightArrow = Image.createImage("/right.png");
   upArrow = Image.createImage("/up.png");
   downArrow = Image.createImage("/down.png");
  } catch (Exception e) {
   // If any arrow image fails to load, the image is dropped. Paint then shows the missing-image
   // text, and with the sizes left at 0 it draws no scroll bars.
   image = null;
  }
  if (image != null) {
   // Each bar takes space from the other axis: a wider image reserves the arrow row plus one pixel
   // of height, and a taller one reserves the arrow column plus one pixel of width.
   if (image.getWidth() <= canvasWidth)
    scrollHeight = areaHeight;
   else
    scrollHeight = areaHeight - leftArrow.getHeight() - 1;
   if (image.getHeight() <= areaHeight)
    visibleWidth = canvasWidth;
   else
    visibleWidth = canvasWidth - upArrow.getWidth() - 1;
   imageWidth = image.getWidth();
   imageHeight = image.getHeight();
  }
  offsetX = 0;
  offsetY = 0;
 }
  
 protected final void paint(Graphics g) {
  // While a load is in progress, the loading screen replaces the image.
  if (threadState == 1) {
   paintLoading(g);
   return;
  }
  
  if (loadingActive)
   return;
  
  g.setColor(200, 200, 200);
  g.fillRect(0,0,getWidth(),getHeight());
  if (image != null) {
   // The fit test uses the full area without scroll bars; an image that fits is centred and its
   // offsets are ignored.
   if (image.getWidth() <= getWidth() && image.getHeight() <= (getHeight() - barHeight))
    g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
   else
    g.drawImage(image, offsetX, offsetY, Graphics.LEFT|Graphics.TOP);
  } else {
   g.setColor(200, 0, 0);
   String noImage = Messages.getString("missing_image");
   g.drawString(noImage, getWidth()/2-g.getFont().stringWidth(noImage)/2,
    getHeight()/2, 0);
  }
  
  if (imageWidth > visibleWidth) {
  g.setColor(200, 200, 200);
  g.fillRect(0, getHeight()-leftArrow.getHeight()-barHeight, 
    getWidth(), leftArrow.getHeight()+barHeight);
  g.drawImage(leftArrow, 0, areaHeight-leftArrow.getHeight(), Graphics.LEFT|Graphics.TOP);
  // The right arrow sits three arrow widths from the right edge. With a 176-pixel canvas and
  // 8-pixel arrows it is at x=152, the track starts at x=8 and is 144 wide, and the thumb is 72
  // wide.
  g.drawImage(rightArrow, canvasWidth-(rightArrow.getWidth()<<1)-(rightArrow.getWidth()), 
   areaHeight-rightArrow.getHeight(), Graphics.LEFT|Graphics.TOP);
  g.setColor(100, 100, 100);
  g.drawRect(leftArrow.getWidth(), areaHeight-leftArrow.getHeight()+2, 
   canvasWidth-(rightArrow.getWidth()<<2), leftArrow.getHeight()-4);
  g.setColor(100, 100, 150);
  g.fillRect(leftArrow.getWidth()+thumbX, 
   areaHeight-leftArrow.getHeight()+2, (canvasWidth-(rightArrow.getWidth()<<2)) / 2, 
   leftArrow.getHeight()-4);
  }
  
  if (imageHeight > scrollHeight) {
   g.setColor(200, 200, 200);
   g.fillRect(getWidth()-leftArrow.getHeight(), 0,
                leftArrow.getHeight(), getHeight());
   g.drawImage(upArrow, canvasWidth - upArrow.getWidth(), 0, Graphics.LEFT|Graphics.TOP);
   // The down arrow sits three arrow heights above the bottom of the image area. The track is four
   // arrow heights shorter than that area, and the thumb is half the track.
   g.drawImage(downArrow, canvasWidth - downArrow.getWidth(), areaHeight-downArrow.getHeight()*3, 
    Graphics.LEFT|Graphics.TOP);
   g.setColor(100, 100, 100);
   g.drawRect(canvasWidth-upArrow.getWidth()+2, upArrow.getHeight(), upArrow.getWidth()-4, 
    areaHeight-(downArrow.getHeight()<<2));
   g.setColor(100, 100, 150);
   g.fillRect(canvasWidth-upArrow.getWidth()+2, upArrow.getHeight()+thumbY, upArrow.getWidth()-4,
    (areaHeight-(downArrow.getHeight()<<2)) / 2);
  }
 
  // Soft keys are rebuilt only once after a scroll, and drawn on every paint over the fill.
  if (redrawFlag == 1) {
   redrawFlag = 0;
  owner.menuLabels.removeAllElements();
  owner.menuCodes.removeAllElements();
  owner.menuLabels.addElement(Messages.getString("next"));
  owner.menuCodes.addElement(java.lang.Integer.toString(1));
  owner.menuLabels.addElement(BaseForm.backLabel);
  owner.menuCodes.addElement(java.lang.Integer.toString(5));
  }
  paintSoftKeys(g, owner.menuLabels);
 }
 
 public final void run() {
  // Repaints every two seconds for as long as a load is marked active.
  while (loadingActive && threadState == 1) {
   refresh();
   try {
    Thread.sleep(2*1000);
   } catch (InterruptedException e) {
    e.printStackTrace();
   }
  }
 }
 
 protected final void keyRepeated(int keyCode) {
  // Holding a key scrolls continuously only on devices that report repeat events.
  if (!hasRepeatEvents())
		  return;
  int gameAction = getGameAction(keyCode);
  scroll(gameAction);
 }
 
 protected final void keyPressed(int keyCode) {
  switch (keyCode) {
  // These soft keys show the loading screen and ask the owner for the next item with command 1.
  case -22:
  case -20:
   startLoading(0);
   owner.handleCommand(1);
   break;
  case -21:
   // With a return screen, the owner's menus are restored from the copies before that screen is
   // shown and reloaded. Otherwise the owner is unblocked and sent back with command 5.
   if (returnScreen != null) {
    owner.menuLabels.removeAllElements();
    owner.menuCodes.removeAllElements();
   for (int i = 0; i < savedLabels.length; i++) {
    owner.menuLabels.addElement(savedLabels[i]);
    owner.menuCodes.addElement(savedCodes[i]);
   }
   owner.viewer.getDisplay().setCurrent(returnScreen);
   returnScreen.reload();
   break;
   }
   startLoading(0);
   owner.busy = false;
   owner.handleCommand(5);
   break;
  }
  // Every key, soft keys included, is also mapped to a game action, so the arrows and their keypad
  // equivalents scroll.
  int gameAction = getGameAction(keyCode);
  scroll(gameAction);
 }
 
 private void scroll(int gameAction) {
  boolean modified = false;
  switch (gameAction) {
  case Canvas.RIGHT:
   // The offset runs from 0 down to visibleWidth-imageWidth. A 300-pixel image in a 168-pixel view
   // stops at -132 after 33 presses, the last one clamped.
   if (offsetX > (visibleWidth-imageWidth)) {
    offsetX -= 4;
    if (offsetX < (visibleWidth-imageWidth)) {
     offsetX = (visibleWidth-imageWidth);
    }
    ++stepsX;
    thumbX += horizontalStep();
    if (offsetX == (visibleWidth-imageWidth)) {
     // At the far end the thumb is pinned to track length minus thumb length, which absorbs
     // rounding in the per-step moves. Reaching 0 on the way back likewise pins it to the start.
     thumbX = (canvasWidth - (leftArrow.getWidth()<<2)) - 
      (canvasWidth - (rightArrow.getWidth()<<2)) / 2;
    }
    modified = true;
   }
   break;
  case Canvas.LEFT:
   if (offsetX < 0) {
    offsetX += 4;
    if (offsetX > 0)
    offsetX = 0;
    --stepsX;
    thumbX -= horizontalStep();
    if (offsetX == 0)
     thumbX = 0;
    modified = true;
   }
   break;
  case Canvas.UP:
   if (offsetY < 0) {
    offsetY += 4;
    if (offsetY > 0)
    offsetY = 0;
    --stepsY;
    thumbY -= verticalStep();
    if (offsetY == 0)
     thumbY = 0;
    modified = true;
   }
   break;
  case Canvas.DOWN:
   // Vertically the offset stops at scrollHeight-imageHeight, the image height hidden above the
   // view.
   if (offsetY > (scrollHeight - imageHeight)) {
    offsetY -= 4;
    if (offsetY < (scrollHeight - imageHeight)) {
     offsetY = (scrollHeight - imageHeight);
    }
    ++stepsY;
    thumbY += verticalStep();
    if (offsetY == (scrollHeight - imageHeight)) {
     thumbY = (areaHeight-(downArrow.getHeight()<<2)) - 
      (areaHeight - (downArrow.getHeight()<<2)) / 2;
    }
    modified = true;
   }
   break;
  default:
   break;
  }
  if (modified) {
   redrawFlag = 1;
   repaint();
  }
 }
 
 private int verticalStep() {
  // The step count is the hidden extent divided by the four-pixel move, rounded up. Remaining is
  // the thumb's travel less one arrow height, and dividing it by the step count gives whole pixels
  // per press.
  int rows = imageHeight-scrollHeight;
  int step = rows/4;
  int remaining = areaHeight-(upArrow.getHeight()*5) - 
   (areaHeight - (downArrow.getHeight()<<2)) / 2;
  
  if ((rows % 4) > 0)
   ++step;
  
  int result = remaining / step;
  if ((remaining % step) > 3)
   result += stepFraction(step, remaining, stepsY);
  return result;
 }
 
 private int horizontalStep() {
  // Same as verticalStep, but across. With canvas 176, 8-pixel arrows and 132 hidden columns, step
  // is 33 and remaining is 176-40-72=64. Each press then moves the thumb 1 pixel, and the leftover
  // 31 goes to stepFraction.
  int columns = imageWidth-visibleWidth;
  int step = columns/4;
  int remaining = canvasWidth-(leftArrow.getWidth()*5) - 
   (canvasWidth - (leftArrow.getWidth()<<2)) / 2;
  
  if ((columns % 4) > 0)
   ++step;
  
  int result = remaining / step;
  if ((remaining % step) > 3)
   result += stepFraction(step, remaining, stepsX);
  return result;
 }
 
 // Spreads the leftover of the thumb division over the steps, halving the divisor each round
 private static int stepFraction(int step, int remaining, int numSteps) {
  int f = 0;
  int base = step;
  int rem = remaining;
  
  // Continuing that example (33, 64), remainders 31, 15, 7 and 3 each give r=1 at divisors 16, 8,
  // 4 and 2. So step 2 adds 1, step 16 adds 4, and an odd step adds nothing. At most four halvings
  // are tried, stopping once the remainder is 1 or less.
  for (int i = 0; i <= 3; i++) {
   int mod = rem % base;
   if (mod <= 1)
    break;
   else {
    int s = base/2;
    int r = mod / s;
    if (r > 0) {
     if ((i == 0) && (numSteps % 2 == 0)) {
      f += r;
     }
     if ((i == 1) && (numSteps % 4 == 0)) {
      f += r;
     }
     if ((i == 2) && (numSteps % 8 == 0)) {
      f += r;
     }
     if ((i == 3) && (numSteps % 16 == 0)) {
      f += r;
     }
    }
    rem = mod % (base/2);
    base /= 2;
   }
  }
  return f;
 }
 
}
