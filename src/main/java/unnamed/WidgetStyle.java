package unnamed;

import evdelia.ujc.ui.UJC;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Visual settings for one widget: colours, font slots with their size codes, image data and the
 * heights derived from them. It is filled by applyAttribute and applyBinaryAttribute, and
 * duplicated by copy.
 */
public class WidgetStyle{
    public ElementInfo parentStyle=null; 
    public int anchorIndex;
    public int labelFontSize;
    public int titleFontSize;
    public int bodyFontSize;
    public int detailFontSize;
    public int baseFontCode;
    public int buttonFontCode=-1;
    public int accentColor=-1;
    public int highlightColor=-1;
    public int backgroundColor;
    public int borderColor;
    public int foregroundColor;
    public int shadowColor;
    public int textColor;
    public int disabledColor;
    public int marginX;
    public int inactiveColor;
    public int errorColor;
    public int dividerColor;
    public int borderShade;
    public int paddingY;
    public int opacity;
    public int iconIndex=-1;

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
    public byte [] iconData; 
    
    public int itemHeight;
    public int lineHeight;
    public int imageHeight = -1;

    public boolean focused;
    public boolean selectable;
    public String caption;
    
    public WidgetStyle()
    {
        // Colours are packed 0x00RRGGBB ints, the form Graphics.setColor takes. Opacity starts at
        // full 0xFF.
        borderColor = 0x00FFFFFF;
        opacity = 0xFF;
        textColor = 0x00FFFFFF;
        disabledColor = 0x00AAAAAA; 
        dividerColor = 0x00AAAAAA;
        borderShade = 0x00AAAAAA; 
        shadowColor = 0x0019A7E9;
        backgroundColor = 0x00FFFFFF;
        foregroundColor = 0x00FFFFFF; 
        inactiveColor = 0x00AAAAAA; 
        errorColor = 0x00FF0000; 
        // Item background white and focus bar blue, so the default item text (baseFontCode 0)
        // stays readable on both.
        marginX = 0x00FFFFFF;
        paddingY = 0x0019A7E9;

        try
        {
        	//Returns a Font object with specified style and size,that is an appropriate match to the requested font.
        	 titleFont=Font.getFont(0,1,0);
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
            titleFont = bodyFont = detailFont = Font.getFont(0,0,0);
        }
        // Plain style, SIZE_SMALL (8), system face.
        labelFont    = defaultFont = Font.getFont(0,0,8);

        // Both heights start at the body font height. A decoded image can later raise itemHeight.
        itemHeight = lineHeight =  bodyFont.getHeight();
        currentFont = defaultFont; 
        // baseFontCode is still 0 here, so anchorIndex starts at 0.
        anchorIndex = baseFontCode;
        highlightColor = 0x00AAAAAA; 
    }

    /**
     * s_num picks the font slot to update. In ElementInfo, a value of -1 means "not set": minHeight >
     * -1 is a size code stored as given, and fontStyle/fontSize feed resolveFont. Unknown s_num
     * values are ignored.
     */
    public void applyAttribute(ElementInfo p, byte s_num){
        switch(s_num) {
            case 0:
                    if (p.minHeight > -1) {
                        baseFontCode = p.minHeight;
                    }
                    defaultFont = resolveFont(p,defaultFont);
                    break;

            case 1:
                if(p.minHeight > -1){
                    titleFontSize = p.minHeight;
                }
                titleFont = resolveFont(p, titleFont);
                break;

            case 5:
                if(p.minHeight > -1){
                    // Body and detail change together. Heights are only re-derived when no
                    // imageData is set, so an image-backed style keeps its heights.
                    detailFontSize = bodyFontSize = p.minHeight;
                }
                detailFont = bodyFont = resolveFont(p, bodyFont);
                if(imageData == null){
                    itemHeight = lineHeight = bodyFont.getHeight();
                }
                break;

            case 7:
                    if(p.minHeight > -1){
                        labelFontSize = p.minHeight;
                    }
                    labelFont = resolveFont(p, labelFont);
                    break;

            case 15:
                    if(p.minHeight > -1){
                        buttonFontCode = p.minHeight;
                    }
                    // This derives from the shared UJC.imageScaler.smallFont, not from this
                    // object's buttonFont. Applying case 17 after case 15 does not change
                    // buttonFont.
                    buttonFont = resolveFont(p, UJC.imageScaler.smallFont);
                    break;

            case 17:
                    if(p.minHeight > -1){
                        // Cases 17 and 22 write to the shared UJC.imageScaler, not to this style.
                        UJC.imageScaler.borderColor = p.minHeight;
                    }
                    UJC.imageScaler.smallFont = resolveFont(p, UJC.imageScaler.smallFont);
                    break;

            case 18:
                    if(p.minHeight > -1){
                        detailFontSize = p.minHeight;
                    }
                    detailFont = resolveFont(p, detailFont);
                    // Only lineHeight follows the detail font; itemHeight is left as it was.
                    lineHeight = detailFont.getHeight();
                    break;

            case 19:
                    if(p.minHeight > -1){
                        anchorIndex = p.minHeight;
                    }
                    currentFont = resolveFont(p, currentFont);
                    break;

            case 22:
                    if(p.minHeight > -1){
                        UJC.imageScaler.textColor = p.minHeight;
                    }
                    UJC.imageScaler.secondaryFont = resolveFont(p, UJC.imageScaler.secondaryFont);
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
                f = Font.getFont(0, p.fontStyle, p.fontSize);
            } catch (Exception ex) {
                f = defaultFont;
            }
        }else if(p.fontStyle > -1 && p.fontSize <= -1){
            try {
                f = Font.getFont(0, p.fontStyle, f.getSize());
            } catch (Exception ex) {
                f = defaultFont;
            }
        }else if(p.fontStyle <= -1 && p.fontSize > -1){
            try {
                f = Font.getFont(0, f.getStyle(), p.fontSize);
            } catch (Exception ex) {
                f = defaultFont;
            }
        }
        return f;
    }

    /**
     * Keys 3 and 20 go to the shared UJC.imageScaler. Keys 5 and 18 keep the bytes on this style,
     * and key 8 decodes them into an Image. Other keys are ignored.
     */
    public void applyBinaryAttribute(byte[] data, byte key){
        switch(key){
            case 3:
                UJC.imageScaler.iconData = data;
                break;

            case 5:
                imageData = data;
                break;

            case 8:
                image = ImageDecoder.decodeImage(data, -1, -1);
                if(image != null){
                    imageHeight = image.getHeight();
                    // itemHeight only grows to fit the image, never shrinks: itemHeight 14 with a
                    // 20 px image gives 20, and with a 10 px image it stays 14.
                    itemHeight = (itemHeight < imageHeight ? imageHeight : itemHeight);
                }
                break;

            case 18:
                iconData = data;
                break;

            case 20:
                UJC.imageScaler.fontData = data;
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

        // Before UJC.screenOffsets exists, the result carries only the constructor defaults, not
        // this object's values.
        if(UJC.screenOffsets == null)
        {
            return c;
        }

        c.parentStyle = parentStyle;
        c.labelFont = labelFont;
        c.labelFontSize = labelFontSize;
        c.backgroundColor = backgroundColor;
        c.borderColor = borderColor;
        c.dividerColor = dividerColor;
        c.bodyFont = bodyFont;
        c.bodyFontSize = bodyFontSize;
        c.itemHeight = itemHeight;
        c.imageData = imageData;
        c.image = image;
        c.imageHeight = imageHeight;
        c.logo = logo;
        c.pendingImage = pendingImage;
        c.marginX = marginX;
        c.detailFont = detailFont;
        c.lineHeight = lineHeight;
        c.borderShade = borderShade;
        c.detailFontSize = detailFontSize;
        c.iconData = iconData;
        c.highlightColor = highlightColor;
        c.currentFont = currentFont;
        c.anchorIndex = anchorIndex;
        c.inactiveColor = inactiveColor;
        c.errorColor = errorColor;
        
        c.defaultFont = defaultFont;
        c.baseFontCode = baseFontCode;
        c.buttonFontCode = buttonFontCode;
        c.accentColor = accentColor;
        c.buttonFont = buttonFont;

        c.foregroundColor = foregroundColor;
        c.textColor = textColor;
        c.disabledColor = disabledColor;
        c.shadowColor = shadowColor;
        c.paddingY = paddingY;
        c.opacity = opacity;
        
        
        c.titleFont = titleFont;
        c.titleFontSize = titleFontSize;
        c.focused = focused;
        c.selectable = selectable;
        c.caption = caption;
        
        c.inheritedStyle = inheritedStyle;
        c.iconIndex = iconIndex;

        return c;
    }

    public ElementInfo inheritedStyle;
}
