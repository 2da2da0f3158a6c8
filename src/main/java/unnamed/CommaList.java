/*
 * Splits a string at every comma into string elements, with no trimming; adjacent commas give
 * empty elements.
 */
package unnamed;

import java.util.Vector;

public final class CommaList extends Vector {
	  public CommaList(String data)
	  {
	    int i = 0;
	    char c;
	    java.lang.StringBuffer encoded = new java.lang.StringBuffer(3);

	
	    while(i<data.length())
	    {
	      c = data.charAt(i);

	      if (c != ',')
	      {
	        encoded.append(c);
	      } else
	      {
	        addElement(encoded.toString());
	        encoded = new java.lang.StringBuffer(3);
	      }
	      i++;
	    }

	    // The text after the last comma is always added, so "a,b," yields three elements and ""
	    // yields one empty one.
	    addElement(encoded.toString());
	  }

	  /**
	   * Returns 0 when the element is not an integer or the index is out of range.
	   */
	  public final int getInt(int index) {
		try
		{
		  return java.lang.Integer.parseInt(getString(index));
		} catch (Exception e)
		{
		  return 0;
		}
	  }

	  public final String getString(int index)
	  {
	    return (java.lang.String)elementAt(index);
	  }

}
