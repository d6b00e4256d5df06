package unnamed;

import evdelia.ujc.ui.UJC;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Visual settings for one widget: colours, font slots with their colours, image data and the
 * heights derived from them. It is filled by applyAttribute and applyBinaryAttribute, and
 * duplicated by copy.
 */
public class WidgetStyle{
    public ElementInfo parentStyle=null; 
    public int focusTextColor;
    public int labelFontColor;
    public int titleFontColor;
    public int bodyFontColor;
    public int detailFontColor;
    public int defaultFontColor;
    public int buttonFontColor=-1;
    public int accentColor=-1;
    public int highlightColor=-1;
    public int backgroundColor;
    public int borderColor;
    public int footerBackColor;
    public int headerBackColor;
    public int textColor;
    public int disabledColor;
    public int itemBackColor;
    public int inactiveColor;
    public int errorColor;
    public int dividerColor;
    public int statusBackColor;
    public int focusBarColor;
    public int thumbColor;
    public int canvasBackColor=-1;

    public Font currentFont;
    public Font labelFont;
    public Font titleFont;
    public Font bodyFont;
    public Font detailFont;
    public Font defaultFont;
    public Font buttonFont;


    public Image image;
    // Key 7: the decoded logo image of this style. pendingImage is one waiting to be applied.
    public Image logo;
    public Image pendingImage;
    public byte [] imageData;
    public byte [] footerImageData; 
    
    public int headerHeight;
    public int footerHeight;
    public int imageHeight = -1;

    public boolean focused;
    public boolean selectable;
    public String caption;
    
    public WidgetStyle()
    {
        // Colours are packed 0x00RRGGBB ints, the form Graphics.setColor takes. The scroll thumb
        // starts blue, 0xFF.
        borderColor = 0x00FFFFFF;
        thumbColor = 0xFF;
        textColor = 0x00FFFFFF;
        disabledColor = 0x00AAAAAA; 
        dividerColor = 0x00AAAAAA;
        statusBackColor = 0x00AAAAAA; 
        headerBackColor = 0x0019A7E9;
        backgroundColor = 0x00FFFFFF;
        footerBackColor = 0x00FFFFFF; 
        inactiveColor = 0x00AAAAAA; 
        errorColor = 0x00FF0000; 
        // Item background white and focus bar blue, so the default item text (defaultFontColor 0)
        // stays readable on both.
        itemBackColor = 0x00FFFFFF;
        focusBarColor = 0x0019A7E9;

        try
        {
        	//Returns a Font object with specified style and size,that is an appropriate match to the requested font.
        	 titleFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
          /*
        	 * FACE_SYSTEM: System font
           STYLE_BOLD : Bold attribute
           SIZE_MEDIUM: Medium system-dependent font
        	 */
            titleFont = bodyFont = detailFont = titleFont;
        }
        catch(Exception e)
        {
            // Font.getFont throws IllegalArgumentException on an unsupported combination, so fall
            // back to the plain medium system font.
            titleFont = bodyFont = detailFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        // Plain style, SIZE_SMALL (8), system face.
        labelFont    = defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Both heights start at the body font height. A decoded image can later raise headerHeight.
        headerHeight = footerHeight =  bodyFont.getHeight();
        currentFont = defaultFont; 
        // defaultFontColor is still 0 here, so focusTextColor starts at 0.
        focusTextColor = defaultFontColor;
        highlightColor = 0x00AAAAAA; 
    }

    /**
     * slot picks the font slot to update. In ElementInfo, a value of -1 means "not set": minHeight >
     * -1 is the slot's colour, stored as given, and fontStyle/fontSize feed resolveFont. Unknown slot
     * values are ignored.
     */
    public void applyAttribute(ElementInfo p, byte slot){
        switch(slot) {
            case 0:
                    if (p.minHeight > -1) {
                        defaultFontColor = p.minHeight;
                    }
                    defaultFont = resolveFont(p,defaultFont);
                    break;

            case 1:
                if(p.minHeight > -1){
                    titleFontColor = p.minHeight;
                }
                titleFont = resolveFont(p, titleFont);
                break;

            case 5:
                if(p.minHeight > -1){
                    // Body and detail change together. Heights are only re-derived when no
                    // imageData is set, so an image-backed style keeps its heights.
                    detailFontColor = bodyFontColor = p.minHeight;
                }
                detailFont = bodyFont = resolveFont(p, bodyFont);
                if(imageData == null){
                    headerHeight = footerHeight = bodyFont.getHeight();
                }
                break;

            case 7:
                    if(p.minHeight > -1){
                        labelFontColor = p.minHeight;
                    }
                    labelFont = resolveFont(p, labelFont);
                    break;

            case 15:
                    if(p.minHeight > -1){
                        buttonFontColor = p.minHeight;
                    }
                    // This derives from the shared UJC.resources.smallFont, not from this
                    // object's buttonFont. Applying case 17 after case 15 does not change
                    // buttonFont.
                    buttonFont = resolveFont(p, UJC.resources.smallFont);
                    break;

            case 17:
                    if(p.minHeight > -1){
                        // Cases 17 and 22 write to the shared UJC.resources, not to this style.
                        UJC.resources.borderColor = p.minHeight;
                    }
                    UJC.resources.smallFont = resolveFont(p, UJC.resources.smallFont);
                    break;

            case 18:
                    if(p.minHeight > -1){
                        detailFontColor = p.minHeight;
                    }
                    detailFont = resolveFont(p, detailFont);
                    // Only footerHeight follows the detail font; headerHeight is left as it was.
                    footerHeight = detailFont.getHeight();
                    break;

            case 19:
                    if(p.minHeight > -1){
                        focusTextColor = p.minHeight;
                    }
                    currentFont = resolveFont(p, currentFont);
                    break;

            case 22:
                    if(p.minHeight > -1){
                        UJC.resources.textColor = p.minHeight;
                    }
                    UJC.resources.secondaryFont = resolveFont(p, UJC.resources.secondaryFont);
                    break;

            default:
                    break; 
        }    		
    }

    /**
     * fontStyle is the font style and fontSize the size; -1 keeps the value from f, and the face is
     * always system (0). With neither set, f is returned unchanged, even if null. If f is null and
     * only one value is set, the NullPointerException is caught and defaultFont is returned. An
     * invalid combination also yields defaultFont.
     */
    public Font resolveFont(ElementInfo p, Font f){
        if(p.fontStyle > -1 && p.fontSize > -1){
            try {
                f = Font.getFont(Font.FACE_SYSTEM, p.fontStyle, p.fontSize);
            } catch (Exception ex) {
                f = defaultFont;
            }
        }else if(p.fontStyle > -1 && p.fontSize <= -1){
            try {
                f = Font.getFont(Font.FACE_SYSTEM, p.fontStyle, f.getSize());
            } catch (Exception ex) {
                f = defaultFont;
            }
        }else if(p.fontStyle <= -1 && p.fontSize > -1){
            try {
                f = Font.getFont(Font.FACE_SYSTEM, f.getStyle(), p.fontSize);
            } catch (Exception ex) {
                f = defaultFont;
            }
        }
        return f;
    }

    /**
     * Keys 3 and 20 go to the shared UJC.resources. Keys 5 and 18 keep the bytes on this style,
     * and key 8 decodes them into an Image. Other keys are ignored.
     */
    public void applyBinaryAttribute(byte[] data, byte key){
        switch(key){
            case 3:
                UJC.resources.iconData = data;
                break;

            case 5:
                imageData = data;
                break;

            case 8:
                image = ImageDecoder.decodeImage(data, -1, -1);
                if(image != null){
                    imageHeight = image.getHeight();
                    // headerHeight only grows to fit the image, never shrinks: headerHeight 14 with a
                    // 20 px image gives 20, and with a 10 px image it stays 14.
                    headerHeight = (headerHeight < imageHeight ? imageHeight : headerHeight);
                }
                break;

            case 18:
                footerImageData = data;
                break;

            case 20:
                UJC.resources.focusImageData = data;
                break;

            default:
                break;
        }
        // This drops only the parameter reference. The array stays reachable through any field
        // assigned above.
        data = null;
        System.gc();
    }

    /**
     * Takes an already decoded image. Only key 7, the logo, is stored; other keys are ignored.
     */
    public void setImage(Image img, byte key){
        switch(key){
            case 7:
                logo = img;
                break;

            default:
                break;
        }
    }

    /**
     * Returns a field-by-field duplicate. Fonts, the image and the byte arrays are shared with
     * this object, not duplicated.
     */
    public WidgetStyle copy()
    {
        WidgetStyle c = new WidgetStyle();

        // Before UJC.currentStyle exists, the result carries only the constructor defaults, not
        // this object's values.
        if(UJC.currentStyle == null)
        {
            return c;
        }

        c.parentStyle = parentStyle;
        c.labelFont = labelFont;
        c.labelFontColor = labelFontColor;
        c.backgroundColor = backgroundColor;
        c.borderColor = borderColor;
        c.dividerColor = dividerColor;
        c.bodyFont = bodyFont;
        c.bodyFontColor = bodyFontColor;
        c.headerHeight = headerHeight;
        c.imageData = imageData;
        c.image = image;
        c.imageHeight = imageHeight;
        c.logo = logo;
        c.pendingImage = pendingImage;
        c.itemBackColor = itemBackColor;
        c.detailFont = detailFont;
        c.footerHeight = footerHeight;
        c.statusBackColor = statusBackColor;
        c.detailFontColor = detailFontColor;
        c.footerImageData = footerImageData;
        c.highlightColor = highlightColor;
        c.currentFont = currentFont;
        c.focusTextColor = focusTextColor;
        c.inactiveColor = inactiveColor;
        c.errorColor = errorColor;
        
        c.defaultFont = defaultFont;
        c.defaultFontColor = defaultFontColor;
        c.buttonFontColor = buttonFontColor;
        c.accentColor = accentColor;
        c.buttonFont = buttonFont;

        c.footerBackColor = footerBackColor;
        c.textColor = textColor;
        c.disabledColor = disabledColor;
        c.headerBackColor = headerBackColor;
        c.focusBarColor = focusBarColor;
        c.thumbColor = thumbColor;
        
        
        c.titleFont = titleFont;
        c.titleFontColor = titleFontColor;
        c.focused = focused;
        c.selectable = selectable;
        c.caption = caption;
        
        c.inheritedStyle = inheritedStyle;
        c.canvasBackColor = canvasBackColor;

        return c;
    }

    public ElementInfo inheritedStyle;
}
