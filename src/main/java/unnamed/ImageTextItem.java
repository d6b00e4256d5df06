package unnamed;

import evdelia.ujc.ui.UJC;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

// This class is responsible for rendering and handling image widget
public class ImageTextItem extends Widget2 {

    public int preferredWidth;
    public int imageIndex;
    public byte imageType = -1;
    private int iconWidth, iconHeight;
    public byte labelAlign;
    public boolean iconOnLeft, iconOnRight; //whether scroll arrows are shown on left/right side
    public Sprite sprite;
    public boolean sizeToContent;

    /**
     * A labelAlign of 0 becomes 2. align is stored in alignment, and a non-null container sets
     * inContainer.
     */
    public ImageTextItem(String label, String text, Object image, int imageIndex,
            byte imageType, boolean scrollable, int align, byte labelAlign,
            int[] fontSpec, ItemContainer container, String[] style) {
        content = label;
        hintText = text;
        if (labelAlign == 0) {
            labelAlign = 2;
        }
        this.labelAlign = labelAlign;
        this.scrollable = scrollable;
        this.alignment = align;
        if (container != null) {
            inContainer = true;
        }
        applyStyle(style);
        setFontSpec(fontSpec, false);
        lineStep = font.getHeight();

        setImage(image, imageIndex, imageType);
    }

    // set image cache, imageIndex, imageType and call onShow.
    public void setImage(Object image, int imageIndex, byte imageType) {
        // onShow is re-run so the size reflects the new image.
        this.rawImage = image;
        this.imageIndex = imageIndex;
        this.imageType = imageType;
        onShow();
    }

    /**
     * Icon size comes from fixedWidth less 6 px padding and insets, else from the size spec, else
     * from the image, else 16. E.g. fixedWidth 100 with inset 4 gives 90.
     */
    public void onShow() {
        if (alignment == -1) {
            alignment = 4;
        }
        sprite = null;
        lineStep = font.getHeight();
        resolveWidth();

        int nominalWidth = 0;
        if (fixedWidth > 0) {
            nominalWidth = fixedWidth - 6 - getInsetWidth();
        }
        // sizeToContent passes -1, so the image is not scaled to the nominal width.
        if (sizeToContent) {
            scaleImage(-1);
        } else {
            scaleImage(nominalWidth);
        }
        if (nominalWidth <= 0) {
            nominalWidth = BrowserCanvas.parseDimension(imageWidthSpec, availWidth);
        }
        
        int nominalHeight = 0;
        if (fixedHeight > 0) {
            nominalHeight = fixedHeight - 6 - getInsetHeight();
        }
        if (nominalHeight <= 0) {
            nominalHeight = BrowserCanvas.parseDimension(imageHeightSpec, BrowserCanvas.screenHeight);
        }

        iconWidth = (nominalWidth<=0) ? ((cachedImage !=null) ? cachedImage.getWidth() : 16) : nominalWidth;
        iconHeight = (nominalHeight<=0) ? ((cachedImage !=null) ? cachedImage.getHeight() : 16) : nominalHeight;

        // 3 px padding on each side adds 6 to each dimension.
        height = iconHeight +6;
        width = iconWidth + 6;
        height += getInsetHeight();
        width += getInsetWidth();
        // columnWidth sets a minimum width.
        if(width<columnWidth) width=columnWidth;

        shortText = content;
        if (hintText != null) {
            shortText = hintText;
        }
        if (!inContainer) {
            // An icon wider than the screen scrolls horizontally, with arrows drawn by the sprite.
            if (iconWidth > BrowserCanvas.screenWidth) { //scroll horizontally
                sprite = new Sprite(UJC.resources.arrowDownImage);
                //set iconOnLeft and iconOnRight from the alignment setting
                updateIconFlags();
            } else if (width > availWidth) {
                //force icon to be left aligned
                originX = 0;
            }
        }

        if (shortText != null) {
            int contentWidth = font.stringWidth(shortText) + 3;
            if (fixedWidth <= 0) {
                int ellipsisWidth = font.stringWidth(BrowserCanvas.placeholderText);
                // Keeps the width at least wide enough for the ellipsis text.
                if (width - 3 < ellipsisWidth) {
                    //ensure width is at least to accomodate the ellipsis character
                    width = ellipsisWidth + 3;
                }
            }
            if (contentWidth > width) {
                contentWidth = width - 3;
                if (sprite != null) { //exclude width for arrows
                    // Text room shrinks when scroll arrows are shown.
                    contentWidth -= (2 * UJC.resources.arrowImageHeight - 6);
                }
            }
            shortText = truncateText(shortText, contentWidth, font);
            height += lineStep;
        }
    }

    /**
     * Clip X, Y and width are saved and restored at the end; the clip height is always taken from
     * the current clip.
     */
    public void paint(Graphics g) {
        int oldClipWidth = g.getClipWidth();
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        render(g);
        curX += scrollX;
        // The clip top is never set above topOffset.
        if (originY > BrowserCanvas.topOffset) { //enforce vertical clipping
            g.setClip(curX, originY, availWidth, g.getClipHeight());
        } else {
            g.setClip(curX, BrowserCanvas.topOffset, availWidth, g.getClipHeight());
        }
        g.setFont(font);
        curY += 3 + iconHeight / 2;
        // When labelAlign is not 2 the label sits above the icon, so the icon moves down one line;
        // when it is 2 the label goes below.
        curY += ((shortText != null && labelAlign != 2) ? lineStep : 0);
        drawIcon(g, curX + curWidth / 2, curY, Graphics.VCENTER | Graphics.HCENTER);
        if (shortText != null) {
            String paintText = (hintText != null) ? hintText : content;
            if (paintText != null) {
                if (labelAlign != 2) {
                    curY -= lineStep + iconHeight / 2;
                } else {
                    curY += 3 + iconHeight / 2;
                }
                drawLabel(g, curY, curWidth, curX, paintText, true);
            }
        }
        g.setClip(oldClipX, oldClipY, oldClipWidth, g.getClipHeight());
    }

    // Draws the icon, or its cell from the icon sheet; when the sprite is set,
    // left/right arrows indicate the horizontal scroll capability
    private void drawIcon(Graphics g, int cx, int cy, int flags) {
        if (cachedImage != null) {

            // The clip ends up between the arrows so the image never paints under them.
            if (sprite != null && (iconOnLeft || iconOnRight)) { //draw scroller indicators             
                int clipY = g.getClipY();
                int clipWidth = 0, clipX = 0;
                int lineY = clipY + 3 + UJC.resources.arrowImageHeight;
                if (originY > clipY) {
                    lineY = cy + BrowserCanvas.topOffset - iconHeight / 2;
                }
                clipWidth = BrowserCanvas.screenWidth;
                g.setClip(0, clipY, BrowserCanvas.screenWidth, g.getClipHeight());
                if (iconOnLeft) {
                    sprite.setRefPixelPosition(UJC.resources.arrowImageHeight, lineY);
                    sprite.setTransform(Sprite.TRANS_MIRROR_ROT90);
                    sprite.paint(g);
                    clipX = UJC.resources.arrowImageHeight;
                }
                if (iconOnRight) {
                    clipWidth -= UJC.resources.arrowImageHeight + 3 + 3;
                    sprite.setTransform(Sprite.TRANS_ROT270);
                    sprite.setRefPixelPosition(clipWidth, lineY);
                    sprite.paint(g);
                }
                g.setClip(clipX, clipY, clipWidth - clipX, g.getClipHeight());
            }
            g.drawImage(cachedImage, cx, cy, flags);
        } else if (imageType == 0 && UJC.resources.iconImage != null) {
            if (imageIndex > -1) {
                // Icon sheet cells lie in one row, at x = imageIndex * cellWidth. An index of -1
                // draws nothing.
                g.drawRegion(UJC.resources.iconImage, imageIndex * UJC.resources.iconWidth,
                        0, UJC.resources.iconWidth, UJC.resources.iconHeight, 0, cx, cy, flags);
            }
        }
    }

    /**
     * Alignment 1 or 2 shows both arrows, 8 or 10 the left one, 4 or 6 the right one, and any
     * other value none. Nothing changes without a sprite.
     */
    public void updateIconFlags() {
        if (sprite == null) return;
        switch(alignment){
            case 1:
            case 2:
                iconOnRight = iconOnLeft = true;
                break;
            default: iconOnLeft = (alignment==8 || alignment==10);
                iconOnRight = (alignment==4 || alignment==6);
        }
    }
}
