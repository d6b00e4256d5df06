/*
 * Sizes a button in onShow and draws it in paint. The button is either a rounded, filled box
 * around its label, or just the label with a rectangle outline when focused and renderedImage is
 * set. onShow sets width and height from the label or the decoded image, the width spec and the
 * insets; paint grows the area given by render to draw the box, then restores it to place the
 * label.
 */
package unnamed;

import evdelia.ujc.ui.UJC;

import javax.microedition.lcdui.Graphics;

// This class is responsible for rendering a button
public class MenuButton extends Widget2 {

    /**
     * Computed once when the class loads: the default font's width of "wwwww..." plus 6.
     */
    public static final int ellipsisWidth = ((UJC.currentStyle.defaultFont != null) ?  UJC.currentStyle.defaultFont.stringWidth("wwwww...")
    : UJC.currentStyle.defaultFont.stringWidth("wwwww...")) + 6;
    public boolean highlighted;

    public MenuButton(Object background, String label, boolean scrollable, byte alignment,int[] fontSpec, String[] style) {
        this.alignment = alignment;
        this.content = label;
        this.scrollable = scrollable;
        this.imageData = background;
        textColor = UJC.currentStyle.textColor;
        // Scrollable buttons start on the highlight color, and the others on the item background.
        backColor = (this.scrollable) ? UJC.currentStyle.highlightColor: UJC.currentStyle.itemBackColor;
        font = UJC.currentStyle.defaultFont;
        //process the style attribute
        applyStyle(style);
        // When a top border is given, element 0 of all four border arrays is set to 0, so all four
        // must exist by then.
        if (topBorder != null) {
            bottomBorder[0] = rightBorder[0] = leftBorder[0] = topBorder[0] = 0;
        }
        setFontSpec(fontSpec, true);
    }

    /**
     * E.g. availWidth 200 with an inset width of 10 leaves 190. A label 60 px wide needs 66, so
     * with no width spec the width becomes 66 + 10 = 76, and the height becomes lineStep plus the
     * inset height.
     */
    public void onShow() {
        int availableWidth = availWidth;
        if (widthSpec != null) {
            resolveWidth();
            availableWidth = fixedWidth;
        }
        availableWidth -= getInsetWidth();
        int internalWidth = 0;
        height = lineStep;
        if (content != null) {
            internalWidth = font.stringWidth(content) + 6;
        } else if (widthSpec == null && imageData instanceof byte[]) {
            // The image is decoded only to read its size and is dropped right away, so paint takes
            // the rounded-box branch.
            renderedImage = BrowserCanvas.createImage((byte[]) imageData, -1, -1);
            if(renderedImage != null) {
                internalWidth = renderedImage.getWidth();
                height = renderedImage.getHeight();
                renderedImage = null;
            }
        }
        shortText = content;

        // A label that is too wide is truncated to fit. Otherwise, with no width spec, the button
        // shrinks to its content.
        if (internalWidth > availableWidth) {
            shortText = truncateText(shortText, availableWidth, font);
        } else if (widthSpec == null) {
            availableWidth = internalWidth;
        }
        //include all paddings so that width and height denotes the area occupied by the button
        width = availableWidth;
        height += getInsetHeight();
        width += getInsetWidth();
    }

    public void paint(Graphics g) {
        int orientation=3;
        if(BrowserCanvas.rtlMode) {
            orientation=1;
        }
        render(g);

        int borderColor = UJC.currentStyle.borderColor;
        // The box is grown by padding and the style paddings before drawing, and shrunk back by
        // the same amounts afterwards, so the label is placed inside the area that render set.
        curX -= (padding/2);
        curWidth +=padding;
        curHeight += getPaddings(5);
        curWidth += getPaddings(4);
        curY -= getPaddings(0);
        // In right-to-left mode a different padding index shifts X.
        curX -= getPaddings(orientation);

        //figure out the border color
        if (topBorder != null && topBorder[2] > -1) {
            borderColor = topBorder[2];
        } else if (rightBorder != null && rightBorder[2] > -1) {
            borderColor = rightBorder[2];
        } else if (bottomBorder != null && bottomBorder[2] > -1) {
            borderColor = bottomBorder[2];
        } else if (leftBorder != null && leftBorder[2] > -1) {
            borderColor = leftBorder[2];
        }
        // The border color is element 2 of the first border, in top, right, bottom, left order,
        // that has a non-negative value there, or else the style's color. Focus overrides it with
        // the focus text color.
        g.setColor((focused) ? UJC.currentStyle.focusTextColor : borderColor);
        if (renderedImage == null) {
            g.fillRoundRect(curX, curY, curWidth, curHeight, 10, 10); //draw button border
            //draw back color of the button
            g.setColor(backColor);
            // Filling 2 px inside the outer shape leaves a 2 px rounded outline in the border
            // color.
            g.fillRoundRect(curX + 2, curY + 2, curWidth - 4, curHeight - 4, 10, 10);
        } else {  //focused border color for image button
            if (focused) {
                g.drawRect(curX, curY, curWidth, curHeight); //draw button border
                g.drawRect(curX + 1, curY + 1, curWidth - 2, curHeight - 2);
            }
        }
        curHeight-=getPaddings(5);
        curWidth-=getPaddings(4);
        curY+=getPaddings(0);
        curX+=getPaddings(orientation);
        //adjust to print text properly vertically centered
        curY += curHeight/2 - font.getHeight()/2;
        curX+=(padding/2);
        curWidth-=padding;
        // Passing curX+1 places the label one pixel right of the padded edge.
        drawLabel(g, curY, curWidth, curX+1, content, true);
    }
}
