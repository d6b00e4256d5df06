/*
 * Holds shared UI resources (fonts, colours, the arrow and calendar images, an icon strip, and
 * splash and banner data) and decodes images from bytes. The constructor loads the bundled images.
 * applyFontChoice and applyResource write through UJC.resources rather than this instance's
 * fields, storing fonts, decoded images and a cached copy of the font settings there. decodeImage
 * creates an image and, when a requested size differs, hands it to scaleImage, a nearest-neighbour
 * resampler.
 */
package unnamed;

import evdelia.ujc.ui.UJC;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class ImageDecoder 
{
     public ElementInfo property;
     public Vector extras;
     public Image backgroundImage;
     public byte[] focusImageData;
     public byte[] iconData;
     public String bannerWidth;
     public String label;
     public Vector entries;

     public Image arrowDownImage, iconImage, calendarImage;
     /**
      * -1 means not measured; these stay -1 when an image fails to load.
      */
     public int arrowWidth = -1, iconWidth = -1, iconHeight = -1;
     public int arrowImageWidth = -1;
     public int arrowImageHeight = -1;
           
            
     public int backColor = -1, 
                    focusColor = -1, 
                    textColor = -1, 
                    borderColor = -1;
         
     public Font primaryFont, secondaryFont, smallFont;      
     public int fontSize;
     public int bannerFrames, paddingY;
     public byte[] splashData;
    
     public ImageDecoder()
     {
         textColor = 0xffffff;
         borderColor = 0x000000;
         backColor = 0xffffff;         
         primaryFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         
         try 
         {
             // A leading slash loads from the application's resources; any failure leaves the
             // image null and its sizes at -1.
             arrowDownImage = Image.createImage("/Arrow_down.png");
             // arrowImageWidth holds the image width and arrowImageHeight its height; EditItem reads them
             // that way.
             arrowImageWidth = arrowDownImage.getWidth();
             arrowImageHeight = arrowDownImage.getHeight();
         } catch (Exception e) 
         {            
         }
         try {
                calendarImage = Image.createImage("/cal.png");
         }catch (Exception e) 
         {            
         }
     }
     
     public void applyFontChoice(ElementInfo value, byte flagsBits)
	{		
		switch (flagsBits)
		{			
				// Only flag value 2 is handled; any other value does nothing.
				case 2:
					// A minHeight above -1 is taken as the font size.
					if(value.minHeight > -1)
                        UJC.resources.fontSize = value.minHeight;
					UJC.resources.primaryFont = UJC.currentStyle.resolveFont(value, UJC.resources.primaryFont);
					boolean fontDirty = false;                    
                                        //compare the cached font settings with the current ones
                                        byte[][] cachedValues = (byte[][])UJC.controller.loadBanner(true, true);
                                        // Row 1 of the cache holds the style and size bytes, row 2
                                        // the back colour and row 3 the font size, both as decimal
                                        // text, matching the order saveBanner writes below. A
                                        // missing row or any differing value marks the cache
                                        // dirty.
                                        if(cachedValues != null)
                                        {
                                            byte[] fontData = cachedValues[1];
                                            if((fontData == null) ||
                                               (((byte)UJC.resources.primaryFont.getStyle()) != fontData[0]
                                                                                   || ((byte)UJC.resources.primaryFont.getSize()) != fontData[1]))
                                            {
                                                 fontDirty = true;                                                 
                                            }else
                                            {
                                                 byte[] bodyBackColor = (cachedValues.length >= 3)?cachedValues[2] : null;            
                                                 if((bodyBackColor == null) ||
                                                  (UJC.resources.backColor != Integer.parseInt(new String(bodyBackColor))))
                                                    fontDirty = true;
                                                 else
                                                 {
                                                     bodyBackColor = (cachedValues.length == 4)?cachedValues[3] : null;
                                                     if((bodyBackColor == null) ||
                                                          (UJC.resources.fontSize != Integer.parseInt(new String(bodyBackColor))))
                                                        fontDirty = true;
                                                 }
                                            }
                                        }
                                            
					// The cache is rewritten only when there is none or it differs; unchanged
					// settings skip the write.
					if(cachedValues == null || fontDirty)
                        {
                                            UJC.controller.saveBanner(null, null,
                                            new byte[] {(byte)UJC.resources.primaryFont.getStyle(),
                                                    (byte)UJC.resources.primaryFont.getSize()}, 
                                            (Integer.toString(UJC.resources.backColor)).getBytes(),
                                            (Integer.toString(UJC.resources.fontSize)).getBytes(),
                                           true, null); //cache font settings
                                        }
					break;
		}
	}	
     
     public void setFontFromStyle(int style, int size) 
     {
        try {
         // Font.getFont throws IllegalArgumentException for an invalid style or size, and the
         // current style's default font is used then.
         UJC.resources.primaryFont = Font.getFont(Font.FACE_SYSTEM,
                 style, size);
        } catch (Exception ex) {
         UJC.resources.primaryFont = UJC.currentStyle.defaultFont;
        }
    }
            /**
             * resType 2 stores the splash image data, 4 decodes the background, 6 an icon strip and 16
             * builds the progress carousel. Other types are ignored.
             */
            public void applyResource(byte[] imageBytes, byte resType) 
            {                        
                switch(resType) 
                {
                    case 2:
                            UJC.resources.splashData = imageBytes;
                            break;
                     case 4:
                         UJC.resources.backgroundImage = ImageDecoder.decodeImage(imageBytes, -1, -1);                                                                                                                                  
                         break;
                    case 6:
                         UJC.resources.iconImage = ImageDecoder.decodeImage(imageBytes, -1, -1);
                         if(UJC.resources.iconImage != null) 
                         {
                                // The strip holds ten icons side by side, so a 200 pixel strip
                                // gives icons 20 wide.
                                UJC.resources.iconWidth = UJC.resources.iconImage.getWidth() / 10;
                                UJC.resources.iconHeight = UJC.resources.iconImage.getHeight();
                         }	             
                     break;
                     case 16:
                                 // The previous carousel is released before it is replaced; the
                                 // third argument is true when extras has entries or bannerFrames
                                 // is not 1.
                                 if(UJC.controller.canvas.carousel != null)
                                     UJC.controller.canvas.carousel.release();
                                 UJC.controller.canvas.carousel = new ImageCarousel(imageBytes, UJC.resources.bannerFrames, ((UJC.resources.extras != null && UJC.resources.extras.size() != 0) || (UJC.resources.bannerFrames != 1)), UJC.resources.bannerWidth);
                             break;
                     }
                    // When the icon strip arrives while progress is shown, the progress lines are
                    // laid out again.
                    if(UJC.progressShown && resType == 6)
                         UJC.messageHandler.progressView.layoutLines();
                    imageBytes = null;
                    System.gc();
            }
    
            public static Image decodeImage(byte[] data, int width, int height) 
            {  
                                 
                Image image = null;
                		
		try
		{
			image = Image.createImage(data, 0, data.length);
			int orgWidth = image.getWidth(); 
                        int orgHeight = image.getHeight();
			// A width or height of 0 or less means "keep"; scaling happens only when a given size
			// differs from the original.
			if(!(width <= 0 || orgWidth == width) || !(height <= 0 || orgHeight == height)) //doesn't match, scale needed
			{
				// If the width is unset or matches, the original width is kept with the requested
				// height. Otherwise an unset height follows the aspect ratio, so 100x50 scaled to
				// width 40 becomes 20 high.
				if(width <= 0 || orgWidth == width) //width is ok, give org w 
			          width = orgWidth;
				else
					if(height <= 0)
						height = width * orgHeight / orgWidth; //scale height, keep ratio
				image = ImageDecoder.scaleImage(image, width, height);
			}			
		} catch(Exception e)
                {
                  // Any failure, including running out of memory, returns null; after an
                  // out-of-memory error, a collection is requested first.
                  image = null;
                }
                catch(OutOfMemoryError oome) 
                { 
                  System.gc();
                  image = null;
                }

		return image;  
           }
        
	public static Image scaleImage(Image image, int width, int height) 
	  {
		int oldWidth = image.getWidth(), oldHeight = image.getHeight();
		int[] orgImg = new int[oldWidth * oldHeight];

		image.getRGB(orgImg, 0, oldWidth, 0, 0, oldWidth, oldHeight);

		int[] newImg = new int[width * height];
                 // Each target row y takes source row y * oldHeight / height, and each column is
                 // picked the same way.
                 for(int y = 0, x = 0; y < height; y++) 
		{
			x = y * oldHeight / height;
                           
			//take the bottom source row for the last row
			if((y + 1 == height) && oldHeight % height > 0 && x + 1 < oldHeight)
				x++;

			for(int j = 0; j < width; j++) {
				// Scaling 10 columns to 4 gives j 0 to 3 source columns 0, 2, 5 and 7, and the
				// last is moved to 8 because 10 % 4 > 0.
				int i = j * oldWidth / width;

				//take the rightmost source column for the last column
				if((j + 1 == width) && oldWidth % width > 0 && i + 1 < oldWidth)
					i++;

				newImg[(y * width) + j] = orgImg[(x * oldWidth) + i];
			}
		}
		  // Passing true keeps the source pixels' alpha.
		  return Image.createRGBImage(newImg, width, height, true);   		
	}

    /**
     * Returns the splash data, font and colors to unset; -1 marks unset numbers.
     */
    public void reset() 
    {
        // Other fonts, colours and images keep their values.
        splashData = null;
        primaryFont = null;
        fontSize = -1;
        backColor = -1;
    }

}
