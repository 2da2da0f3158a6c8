/*
 * Enumerates the lines of a text that fit a pixel width, measuring each character in the font of
 * its styled span and breaking after spaces, punctuation or newlines. Each nextElement cuts the
 * returned line off the front of the text and adds its length to consumed, so span and footnote
 * offsets, which are absolute in the original text, stay comparable. For each line it records
 * markers of the form "type|offset" where the style changes or a footnote target starts.
 * getMarkers returns those of the latest line, and the static lastOffset publishes how far the
 * text has been consumed.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public final class LineBreaker implements Enumeration {
    private String text;
    private short width;
    private short lineEnd;
    private short lineStart = 0;
    /**
     * Parallel vectors of decimal strings give each span's start offset, end offset and style code
     * (1 default, 2 italic, 3 bold, 4 underlined, 5 small). Left empty, they make every character
     * use the default font.
     */
    private Vector tagPositions = new Vector();
    private Vector tagEnds = new Vector();
    private Vector tagFonts = new Vector();
    private boolean pendingMarker = false;
    private Vector markers;
    /**
     * Static, so every instance writes the same value.
     */
    public static short lastOffset = 0;
    private javax.microedition.lcdui.Font currentFont = null;
    private javax.microedition.lcdui.Font previousFont = null;
    private boolean inTag = false;
    private short currentTagIndex = 0;
    private short foundIndex = 0;
    private short consumed = 0;

    public LineBreaker(String html, int width) {
      text = html;
      this.width = (short)width;
    }

    public LineBreaker(String html, int width, Vector tagPositions, Vector tagEnds, Vector tagFonts) {
      text = html;
      this.width = (short)width;
      this.tagPositions = tagPositions;
      this.tagEnds = tagEnds;
      this.tagFonts = tagFonts;
    }

    public final boolean hasMoreElements() {
      // lineEnd is reset to 0 after each line, so this holds while any text remains.
      if (lineEnd < text.length())
        return true;
      return false;
    }

    public final Object nextElement() {
      try {
	    	
    	short i = 0;
        short lastWhitespace = -1;
        int lineWidth = 0;
        markers = new Vector();
        boolean emptyTag = true;

        short tagEnd = 0;

        for (; i < text.length(); i++) {
	        // Tag positions and footnote targets are kept as strings of absolute offsets, so i plus
	        // the consumed count is compared as text.
	        if ((tagPositions.indexOf((i + consumed)+"") == -1) && 
	        		(inTag != true)) {
	          currentFont = BaseScreen.defaultFont;
	          if (RecordForm.footnoteTargets.indexOf((i + consumed)+"") != -1) {
	            pendingMarker = true;
	            tagEnd = (short)i;
	          }
	          lineWidth += currentFont.stringWidth(text.substring(i, i + 1));
	        } else {
	          // Entering a span switches the font by its code. A code outside 1 to 5 leaves the
	          // font null, the width call then throws, and the caller gets NoSuchElementException.
	          foundIndex = (short)tagPositions.indexOf((i + consumed)+"");
	          if (foundIndex != -1) {

	            inTag = true;
	            currentTagIndex = foundIndex;
	            byte tagType = Byte.parseByte((String)tagFonts.elementAt(currentTagIndex));
	            
	            javax.microedition.lcdui.Font newFont = null;
	            
	            switch (tagType) {
	            case 1: 
	              newFont = BaseScreen.defaultFont;
	              break;
	            case 2: 
	            	newFont = BaseScreen.italicFont;
	            	break;
	            case 3: 
	            	newFont = BaseScreen.boldFont;
	            	break;
	            case 4: 
	            	newFont = BaseScreen.underlinedFont;
	            	break;
	            case 5:
	            	newFont = BaseScreen.smallFont;
	            	break;
	            }
	            	currentFont = newFont;
	            	tagEnd = (short)i;
	          } else {
		          // Inside a span, the style ends once the absolute offset reaches its end entry;
		          // the next character outside any span falls back to the default font.
		          if ((i+consumed) >= Integer.parseInt((String)tagEnds.elementAt(currentTagIndex))) {
		            inTag = false;
		            tagEnd = (short)i;
		          }
	          }
	          lineWidth += currentFont.stringWidth(text.substring(i, i + 1));
	        }
	        
	        // previousFont is kept across lines, so a line gets a marker at its start only if the
	        // style differs from the end of the last line.
	        if ((!currentFont.equals(previousFont)) || (pendingMarker)) {
	        	addMarker(currentFont, tagEnd);
	        	emptyTag = false;
	        }
	        previousFont = currentFont;
	        
	        // A break is allowed after any of these characters, and the last one seen is where the
	        // line may end.
	        if ((text.charAt(i) == ' ') || (text.charAt(i) == '-') || (text.charAt(i) == '_') || (text.charAt(i) == '/') || (text.charAt(i) == ':') || (text.charAt(i) == '.') || (text.charAt(i) == '@')) {
	          lastWhitespace = (short)i;
	        }
	  
	        if (text.charAt(i) == '\n') {
	          lastWhitespace = (short)i;
	          break;
	        }
	        // Ten pixels are kept spare; the loop stops at the first character that reaches width
	        // minus 10.
	        if (lineWidth < this.width - 10) {
	          continue;
	        }
	        
	        // A style change after the last break point becomes the break point.
	        if(tagEnd > lastWhitespace) {
	        	lastWhitespace = tagEnd;
	        }
	  
	        break;
	      }
        if (i >= text.length()-1) {
        	this.lineEnd = (short)i;
        } else if (lastWhitespace < lineEnd) {
	        this.lineEnd = (short)i;
	      } else if (lastWhitespace < i) {
	        // With a break before the stopping character, the line ends at it if the piece up to
	        // the next space fits the width, and just after it otherwise.
	        int nextSpace;
	        if ((nextSpace = text.indexOf(" ", lastWhitespace)) != -1) {
	          if (currentFont.stringWidth(text.substring(lastWhitespace, nextSpace)) <= this.width - 10) {
	            this.lineEnd = (short)lastWhitespace;
	          } else {
	            this.lineEnd = (short)(lastWhitespace + 1);
	          }
	        } else {
	          this.lineEnd = (short)(lastWhitespace + 1);
	        }
	      } else {
	        this.lineEnd = (short)lastWhitespace;
	      }

	      // A line with no style change still gets one null marker, so every line has a marker
	      // list.
	      if (emptyTag) {
	         addMarker(null, 0);
	      }
	
	      String result = text.substring(lineStart, lineEnd);
	
	      lineStart = lineEnd;
	      // A single space or newline after the break is dropped so the next line does not begin
	      // with it. lineEnd grows too, so consumed still counts that character.
	      if ((text.length() > lineStart) && 
	    		  ((text.charAt(lineStart) == ' ') || (text.charAt(lineStart) == '\n'))) {
	        ++this.lineEnd;
	        ++lineStart;
	      }
	      
	      text = text.substring(lineStart);
	      // Returning 12 characters and skipping a space makes consumed 13, so index 0 of the
	      // shortened text is absolute offset 13.
	      consumed += this.lineEnd;
	      lastOffset = consumed;
	      lineStart = 0;
	      this.lineEnd = 0;
	      return result;
      } catch (java.lang.IndexOutOfBoundsException eob) {
        // Any failure, including index errors, is reported as NoSuchElementException.
        throw new NoSuchElementException(eob.getMessage());
      } catch (Exception e) {
        throw new NoSuchElementException(e.getMessage());
      }
    }

    public final String getLineStart() {
      return java.lang.Integer.toString(lineStart);
    }  
  
  private void addMarker(javax.microedition.lcdui.Font font, int mark) {
	  // Encodes the type code, a bar and the character index. A pending footnote takes type 7 and
	  // clears the flag ahead of any font; a null or unlisted font gives a null entry.
	  String marker = null;
	  if (font == null) {
		  marker = null;
	  } else if (pendingMarker) {
	    marker = "7|"+mark;
	    pendingMarker = false;
	  }  else if (font.equals(BaseScreen.boldFont)) {
      	marker = "3|"+mark;
      } else if (font.equals(BaseScreen.defaultFont)) {
      	marker = "1|"+mark;
      } else if (font.equals(BaseScreen.italicFont)) {
      	marker = "2|"+mark;
      } else if (font.equals(BaseScreen.underlinedFont)) {
      	marker = "4|"+mark;
      } else if (font.equals(BaseScreen.smallFont)) {
      	marker = "5|"+mark;
      } 
  	
  	markers.addElement(marker);
  }
  
  /**
   * Holds the markers of the most recent line; each nextElement starts a new vector.
   */
  public final Vector getMarkers() {
	  return markers;
  }


}
