/*
 * Opens a record store named imageStore when constructed. Loads the five fixed icon images from
 * application resources, in the order of imageNames, so callers index the returned array by those
 * positions.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

import mobi.calrero.Navigator;

/**
 * Image store holding the arrow icons and logos.
 */

public final class ImageStore extends RecordStoreBase
{
	
	private static final String[] imageNames = new String[] {
		 	"up.png","down.png","right.png"	,"mobiViewer.png","logo.png"					
		};


	public ImageStore() throws RecordStoreException
	{
		open();
	}
	
	public final Image[] loadImages() throws RecordStoreException, IOException
	{
		Image[] im = new Image[imageNames.length];
		// A byte counter is enough for the five names.
		for(byte x = 0; x < im.length; x++)
			im[x] = Navigator.loadResourceImage(imageNames[x]);
		return im;
	}
	
	final String getStoreName() 
	{
		 return "imageStore";	
	}
}
