/*
 * Base class for the items a browser canvas lays out and paints, holding each item's text, font,
 * colours, insets, image and scroll state. layout() wraps content into lines and sets width,
 * height and a fresh viewport. render() then places the item, steps the cur* box inward through
 * margins, borders and paddings while painting borders, background and focus, and fixes the
 * visible line window; drawText() and drawLabel() paint inside that box. applyStyle and
 * setFontSpec change the insets and lineStep that layout reads, so they come first. Style, ticker
 * and screen state are shared through UJC and BrowserCanvas statics.
 */
package unnamed;

import evdelia.ujc.ui.UJC;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Widget2 {

    /**
     * Width of a full-row item, three pixels less than the screen; render uses it to right-align
     * and to decide whether an item spans the whole row.
     */
    public static int defaultWidth = BrowserCanvas.screenWidth - 3;
    /**
     * Number of lineSteps an image covers, rounded up; layout keeps lineCount at least this, and
     * render uses it as the page size when wrapping is off.
     */
    public int rowCount;

    /**
     * Starts as the default font height plus 3, and the constructor derives lineStep from it, so a
     * 16-pixel font gives height 19 and lineStep 22. layout later replaces height with the full
     * measured height.
     */
    public int height = UJC.currentStyle.defaultFont.getHeight() + 3;

    public int width = defaultWidth;
    /**
     * Vertical distance between text lines, set to height plus 3 by the constructor and by
     * setFontSpec.
     */
    public int lineStep;

    /**
     * Width the item may take; layout starts width from it, and image and width specs are resolved
     * against it.
     */
    public int availWidth = defaultWidth;

    public int maxHeight = BrowserCanvas.screenHeight;
    public int columnWidth = -1;
    public String widthSpec;

    public int fixedWidth;
    public int fixedHeight;

    /**
     * focused is switched by onFocus and onBlur and selects the focus colours and fills;
     * scrollable lets a long item page its lines behind a scroll bar.
     */
    public boolean focused;
    public boolean scrollable;

    public int originX = 0;
    public int originY;

    public int fixedY;
    public int scrollX;
    public int padding;
    /**
     * curX, curY, curWidth and curHeight are the working box: render sets them to the content
     * area, and drawText moves them per line and restores them afterwards.
     */
    public int curX;

    public int curY;

    public int curWidth;
    public int curHeight;
    public int lineCount;
    public String content;
    public String shortText;
    public String hintText;
    public Vector lines;
    public int alignment = -1;
    public int verticalAlign = -1;

    public ScrollBar scrollBar;
    /**
     * Visible-line window; layout replaces it with a fresh one whose count is lineCount, render
     * sets pageSize and windowEnd, and drawText reads windowStart and windowEnd.
     */
    public ScrollState viewport;
    public boolean selected;
    public boolean wrapText = true;

    public String id;
    /**
     * Insets per side; getMargins and getPaddings count only positive values, and applyStyle
     * overwrites them with non-negative ones.
     */
    private int marginTop = 2;
    private int marginRight = 0;
    private int marginBottom = 0;
    private int marginLeft = 2;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private int paddingLeft;

    /**
     * Each border array holds width, stroke and colour in slots 0 to 2. applyStyle creates all
     * four together, so topBorder alone shows whether border styles were applied.
     */
    public int[] topBorder;
    public int[] rightBorder;
    public int[] bottomBorder;
    public int[] leftBorder;

    /**
     * cachedImage is rawImage scaled by scaleImage to the image specs and sizes the item in
     * layout; renderedImage is imageData scaled to the content box by render and drawn as the
     * background.
     */
    public Image cachedImage;
    public Image renderedImage;
    public Object imageData;
    public Object rawImage;
    public String imageWidthSpec;
    public String imageHeightSpec;

    public Font font = UJC.currentStyle.defaultFont;
    public int textColor = -1;
    public int backColor = -1;
    public boolean continuesRow;
    public boolean inContainer;
    public boolean aligned;
    public int offsetY;
    public int offsetX;
    public Object handlers;

    public Widget2() {
        this.lineStep = this.height + 3;
    }


    public abstract void paint(Graphics g);
    /**
     * Measures the widget before render. It sets width, lines, lineCount, rowCount, a fresh
     * viewport and height, and it must run again whenever content, font or insets change.
     * indent is added to the text width and the wrap offset.
     */
    public void layout(int indent) {
        // Refresh cachedImage to the current specs first, since its size is the fallback for the
        // image dimensions below.
        this.scaleImage(-1);
        this.width = this.availWidth;
        int imageHeight = BrowserCanvas.parseDimension(this.imageHeightSpec, BrowserCanvas.screenHeight);
        // A spec that parses to zero or less gives way to the cached image's own height.
        if (imageHeight <= 0 && this.cachedImage != null) {
            imageHeight = this.cachedImage.getHeight();
        }

        int imageWidth = BrowserCanvas.parseDimension(this.imageWidthSpec, this.availWidth);
        if (imageWidth <= 0 && this.cachedImage != null) {
            imageWidth = this.cachedImage.getWidth();
        }

        // Rows the image covers, rounded up: an image 50 high with lineStep 22 gives 50 / 22 = 2,
        // remainder 6, so 3 rows. Without both dimensions rowCount keeps its earlier value.
        if (imageWidth > 0 && imageHeight > 0) {
            this.rowCount = imageHeight / this.lineStep;
            if (imageHeight % this.lineStep != 0) {
                ++this.rowCount;
            }
        }

        // Inside a container the item shrinks to its content: text width, indent, image width and
        // gaps of 3, plus insets. Text 40 wide, indent 0 and image width 0 with the default
        // margins give 40 + 3 + 0 + 0 + 3 + 2 = 48.
        if (this.inContainer) {
            this.width = this.font.stringWidth(this.content) + 3 + indent + imageWidth + 3;
            if (imageWidth > 0) {
                this.width += 3;
            }

            this.width += this.getInsetWidth();
        }

        // From here on imageWidth holds the width available for wrapping.
        imageWidth = this.width - this.getInsetWidth();
        if (this.inContainer) {
            imageWidth += 5;
        }

        // Lines are wrapped from indent + 3 within the room plus 3; a null result counts as one
        // line.
        this.lines = BrowserCanvas.wrapText(this.content, indent + 3, 0, this.scrollable, this.font, this.wrapText, imageWidth + 3);
        this.lineCount = this.lines != null ? this.lines.size() : 1;
        // When a scrollable item's lines are taller than the space between the top offset, header
        // and footer, wrapping is switched off, which makes render page it by rowCount (at least 2
        // lines) and give it a scroll bar.
        if (this.scrollable && this.lineCount * this.lineStep > BrowserCanvas.screenHeight - BrowserCanvas.topOffset - UJC.currentStyle.footerHeight - UJC.currentStyle.headerHeight) {
            this.wrapText = false;
        }

        // An image taller than the text keeps the item tall enough for the image.
        if (this.rowCount > this.lineCount) {
            this.lineCount = this.rowCount;
        }

        this.viewport = new ScrollState();
        this.viewport.count = this.lineCount;
        // Height covers every line plus the vertical insets: 3 lines at lineStep 22 with the
        // default top margin of 2 give 68.
        this.height = this.lineCount * this.lineStep;
        this.height += this.getInsetHeight();
    }

    public void onShow() {
    }

    /**
     * Final measure of a top-level item once the builder has applied every setter. A container
     * lays out its children (its layout() is not an override of onShow); any other item measures
     * itself, as BrowserCanvas.layoutItems does.
     */
    public void prepare() {
        if (this instanceof ItemContainer) {
            ((ItemContainer)this).layout();
        } else {
            this.onShow();
        }
    }

    /**
     * Keeps the field's event handlers as the builder hands them over. Nothing in the widget
     * reads them.
     */
    public void setHandlers(Object handlers) {
        this.handlers = handlers;
    }

    /**
     * fontSpec holds style, size, text colour and background colour, where -1 keeps the current
     * value. A failing Font.getFont falls back to the default font. Height and lineStep are reset
     * from the font even when fontSpec is null, so this call overrides any height layout set.
     */
    public void setFontSpec(int[] fontSpec, boolean adjustHeight) {
        if (fontSpec != null) {
            int style = this.font.getStyle();
            int size = this.font.getSize();
            style = fontSpec[0] != -1 ? fontSpec[0] : style;
            size = fontSpec[1] != -1 ? fontSpec[1] : size;
            if (fontSpec[2] != -1) {
                this.textColor = fontSpec[2];
            }

            if (fontSpec[3] != -1) {
                this.backColor = fontSpec[3];
            }

            try {
                this.font = Font.getFont(Font.FACE_SYSTEM, style, size);
            } catch (Exception e) {
                this.font = UJC.currentStyle.defaultFont;
            }
        }

        // adjustHeight adds 3 pixels: a 16-pixel font gives height 19 and lineStep 22, or 16 and
        // 19 without it.
        this.height = this.font.getHeight();
        if (adjustHeight) {
            this.height += 3;
        }

        this.lineStep = this.height + 3;
    }

    public void setVerticalAlign(int align) {
        this.verticalAlign = align;
    }

    /**
     * Vertical insets use direction 5, the top plus bottom of each kind; getInsetWidth uses
     * direction 4 for left plus right.
     */
    public int getInsetHeight() {
        return this.getMargins(5) + this.getPaddings(5) + this.getBorders(5);
    }

    public int getInsetWidth() {
        return this.getMargins(4) + this.getPaddings(4) + this.getBorders(4);
    }

    /**
     * Directions 0 to 3 are top, right, bottom and left, 4 sums left and right, 5 sums top and
     * bottom, and any other value gives 0. Each side reads slot 0, the border width, and a missing
     * array counts as 0.
     */
    public int getBorders(int dir) {
        int bord = 0;
        switch(dir) {
            case 0:
                if (this.topBorder != null) {
                    bord = this.topBorder[0];
                }
                break;
            case 1:
                if (this.rightBorder != null) {
                    bord = this.rightBorder[0];
                }
                break;
            case 2:
                if (this.bottomBorder != null) {
                    bord = this.bottomBorder[0];
                }
                break;
            case 3:
                if (this.leftBorder != null) {
                    bord = this.leftBorder[0];
                }
                break;
            case 4:
                if (this.leftBorder != null) {
                    bord += this.leftBorder[0];
                }

                if (this.rightBorder != null) {
                    bord += this.rightBorder[0];
                }
                break;
            case 5:
                if (this.topBorder != null) {
                    bord += this.topBorder[0];
                }

                if (this.bottomBorder != null) {
                    bord += this.bottomBorder[0];
                }
                break;
            default:
                break;
        }

        return bord;
    }

    /**
     * Same direction codes as getBorders; a side at zero or less adds nothing. With the defaults
     * direction 4 gives 2 and direction 5 gives 2.
     */
    public int getMargins(int dir) {
        int margin = 0;
        switch(dir) {
            case 0:
                if (this.marginTop > 0) {
                    margin = this.marginTop;
                }
                break;
            case 1:
                if (this.marginRight > 0) {
                    margin = this.marginRight;
                }
                break;
            case 2:
                if (this.marginBottom > 0) {
                    margin = this.marginBottom;
                }
                break;
            case 3:
                if (this.marginLeft > 0) {
                    margin = this.marginLeft;
                }
                break;
            case 4:
                if (this.marginLeft > 0) {
                    margin += this.marginLeft;
                }

                if (this.marginRight > 0) {
                    margin += this.marginRight;
                }
                break;
            case 5:
                if (this.marginTop > 0) {
                    margin += this.marginTop;
                }

                if (this.marginBottom > 0) {
                    margin += this.marginBottom;
                }
                break;
            default:
                break;
        }

        return margin;
    }

    /**
     * Same direction codes and rule as getMargins; paddings start at 0.
     */
    public int getPaddings(int dir) {
        int padding = 0;
        switch(dir) {
            case 0:
                if (this.paddingTop > 0) {
                    padding = this.paddingTop;
                }
                break;
            case 1:
                if (this.paddingRight > 0) {
                    padding = this.paddingRight;
                }
                break;
            case 2:
                if (this.paddingBottom > 0) {
                    padding = this.paddingBottom;
                }
                break;
            case 3:
                if (this.paddingLeft > 0) {
                    padding = this.paddingLeft;
                }
                break;
            case 4:
                if (this.paddingLeft > 0) {
                    padding += this.paddingLeft;
                }

                if (this.paddingRight > 0) {
                    padding += this.paddingRight;
                }
                break;
            case 5:
                if (this.paddingTop > 0) {
                    padding += this.paddingTop;
                }

                if (this.paddingBottom > 0) {
                    padding += this.paddingBottom;
                }
                break;
            default:
                break;
        }

        return padding;
    }

    /**
     * styleSpec[0] holds paddings and styleSpec[1] holds margins, each as "top,right,bottom,left".
     * A value below 0 keeps the current one, and a list with fewer than four values is ignored.
     * styleSpec[2] holds borders.
     */
    public void applyStyle(String[] styleSpec) {
        if (styleSpec != null) {
            int[] spec = null;
            if (styleSpec[0] != null) {
                spec = parseIntList(styleSpec[0], ',');
                if (spec != null && spec.length >= 4) {
                    if (spec[0] > -1) {
                        this.paddingTop = spec[0];
                    }

                    if (spec[1] > -1) {
                        this.paddingRight = spec[1];
                    }

                    if (spec[2] > -1) {
                        this.paddingBottom = spec[2];
                    }

                    if (spec[3] > -1) {
                        this.paddingLeft = spec[3];
                    }
                }
            }

            if (styleSpec[1] != null) {
                spec = parseIntList(styleSpec[1], ',');
                if (spec != null && spec.length >= 4) {
                    if (spec[0] > -1) {
                        this.marginTop = spec[0];
                    }

                    if (spec[1] > -1) {
                        this.marginRight = spec[1];
                    }

                    if (spec[2] > -1) {
                        this.marginBottom = spec[2];
                    }

                    if (spec[3] > -1) {
                        this.marginLeft = spec[3];
                    }
                }
            }

            // space-separated border groups, each group filling the next slot of the border arrays
            if (styleSpec[2] != null) {
                // Each space-separated group is "top,right,bottom,left" and fills one slot of
                // every border array. Slot 0 is the width, slot 1 the stroke (2 means dotted) and
                // slot 2 the colour. The arrays have three slots, so groups after the third are
                // ignored. Repeated spaces part two groups as one space does; a group too short to
                // use still advances the slot.
                String list = styleSpec[2];
                int index = 0;
                while (index < 3 && (list = list.trim()).length() > 0) {
                    int end = list.indexOf(32);
                    if (end == -1) {
                        end = list.length();
                    }

                    spec = parseIntList(list.substring(0, end), ',');
                    if (end < list.length()) {
                        list = list.substring(end + 1);
                    } else {
                        list = "";
                    }

                    if (spec != null && spec.length >= 4) {
                        // The four arrays are made together on the first usable group, so checking
                        // topBorder is enough.
                        if (this.topBorder == null) {
                            this.topBorder = new int[3];
                            this.rightBorder = new int[3];
                            this.bottomBorder = new int[3];
                            this.leftBorder = new int[3];
                        }

                        // Only positive values are stored, so a zero keeps what an earlier call
                        // wrote, and a colour slot that no group sets stays 0, which drawBorders
                        // accepts as a colour to draw.
                        if (spec[0] > 0) {
                            this.topBorder[index] = spec[0];
                        }

                        if (spec[1] > 0) {
                            this.rightBorder[index] = spec[1];
                        }

                        if (spec[2] > 0) {
                            this.bottomBorder[index] = spec[2];
                        }

                        if (spec[3] > 0) {
                            this.leftBorder[index] = spec[3];
                        }
                    }

                    index++;
                }
            }
        }

    }

    /**
     * Splits s into integers, sized as one entry more than the number of delim characters; callers
     * pass a comma. Digits build the value, a minus anywhere marks it negative and other
     * characters are skipped. "4,-1,0,2" gives [4, -1, 0, 2], and an empty field such as the
     * middle of "1,,3" gives 0.
     */
    private static int[] parseIntList(String s, char delim) {
        if (s == null) {
            return null;
        } else {
            int numSeq = 0;

            for(int i = 0; i < s.length(); ++i) {
                if (s.charAt(i) == delim) {
                    ++numSeq;
                }
            }

            int[] list = new int[numSeq + 1];
            int pos = 0;
            int value = 0;
            boolean end = false;
            boolean negative = false;

            // pos < list.length stops writing past the array.
            for(int i = 0; i < s.length() && pos < list.length; ++i) {
                char ch = s.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    value = value * 10 + (ch - 48);
                } else if (ch == '-') {
                    negative = true;
                } else if (ch == ',') {
                    end = true;
                }

                if (end) {
                    list[pos] = value * (negative ? -1 : 1);
                    value = 0;
                    end = false;
                    negative = false;
                    ++pos;
                }
            }

            // The last value has no comma after it, so it is stored here, only when its digits are
            // above 0; a zero last entry keeps the array's initial 0.
            if (value > 0) {
                list[pos] = value * (negative ? -1 : 1);
            }

            return list;
        }
    }

    /**
     * Needs layout first for viewport, lineCount and height, and leaves cur* as the content box
     * for drawText and the subclass paint.
     */
    public void render(Graphics gc) {
        this.curX = this.originX;
        this.curY = this.originY;
        this.curWidth = this.width;
        this.curHeight = this.height;
        if (this.viewport != null) {
            // With wrapping off a multi-line item shows max(rowCount, 2) lines a page, otherwise
            // every line. 10 lines, wrapping off and rowCount 0 give pageSize 2, and count 10 > 2
            // gives a scrollable item a scroll bar, kept across calls and dropped once everything
            // fits.
            if (this.lineCount >= 2 && !this.wrapText) {
                this.viewport.pageSize = this.rowCount > 2 ? this.rowCount : 2;
            } else {
                this.viewport.pageSize = this.lineCount;
            }

            if (this.viewport.count > this.viewport.pageSize && this.scrollable) {
                if (this.scrollBar == null) {
                    this.scrollBar = new ScrollBar();
                }
            } else {
                this.scrollBar = null;
            }
        }

        // Text items with several lines or a scroll bar take their height from computeHeight,
        // which caps a paged item at its page.
        if ((this.scrollBar != null || this.lineCount > 1) && this instanceof TextItem) {
            this.curHeight = this.computeHeight();
        }

        // Index of the leading side for the inset getters: 3 (left) normally, 1 (right) in
        // rtlMode.
        int side = 3;
        if (BrowserCanvas.rtlMode) {
            side = 1;
        }

        // Alignment 1 or 2 centres on the screen: screen 240, curWidth 100 and curX 0 move curX to
        // 70. 8 or 10 right-aligns against defaultWidth in LTR: 237 - 0 - 100 = 137. Otherwise
        // rtlMode pushes the item to the right end of availWidth, less offsetX twice.
        switch(this.alignment) {
            case 1:
            case 2:
                this.curX += (BrowserCanvas.screenWidth - this.curWidth - this.curX) / 2;
                break;
            case 8:
            case 10:
                if (!BrowserCanvas.rtlMode) {
                    this.curX = defaultWidth - this.curX - this.curWidth;
                }
                break;
            default:
                if (BrowserCanvas.rtlMode) {
                    this.curX += this.availWidth - this.offsetX - this.curWidth;
                    this.curX -= this.offsetX;
                }
        }

        this.curX += this.getMargins(side);
        this.curY += this.getMargins(0);
        this.curWidth -= this.getMargins(4);
        this.curHeight -= this.getMargins(5);
        int nx = 0;
        int nw = 0;
        // A full-width item on a page that does not scroll is stretched to the whole screen at x 0
        // so borders and background span the row. nx and nw record the change, and the last steps
        // add nx back and take nw off, returning the content box to its unstretched size.
        if (!BrowserCanvas.needsScroll && !this.inContainer && this.curWidth >= defaultWidth) {
            nx = this.curX;
            nw = BrowserCanvas.screenWidth - this.curWidth;
            this.curWidth = BrowserCanvas.screenWidth;
            this.curX = 0;
        }

        // Borders are drawn on the margin box, and then the box steps inside them.
        this.drawBorders(this.curX, this.curY, this.curWidth, this.curHeight, gc);
        this.curX += this.getBorders(side);
        this.curY += this.getBorders(0);
        this.curWidth -= this.getBorders(4);
        this.curHeight -= this.getBorders(5);
        // Text fields and edit items with no border style get a one-pixel frame in the inactive
        // colour, and the box shrinks by a pixel on each side to sit inside it.
        if (this.topBorder == null && (this instanceof TextField || this instanceof EditItem)) {
            gc.setColor(UJC.currentStyle.inactiveColor);
            gc.drawRect(this.curX, this.curY, this.curWidth - 1, this.curHeight - 1);
            ++this.curX;
            ++this.curY;
            this.curWidth -= 2;
            this.curHeight -= 2;
        }

        // The background image is rebuilt only when the box size changes, and is skipped while
        // focused except on a MenuButton.
        if (this.imageData instanceof byte[] && (this instanceof MenuButton || !this.focused)) {
            if (this.renderedImage == null || this.renderedImage.getWidth() != this.curWidth || this.renderedImage.getHeight() != this.curHeight) {
                this.renderedImage = BrowserCanvas.createImage((byte[])this.imageData, this.curWidth, this.curHeight);
            }

            if (this.renderedImage != null) {
                gc.drawImage(this.renderedImage, this.curX, this.curY, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Focus image and fill are skipped for a child in a container while
        // BrowserCanvas.containerHighlighted is set, and when a background image is shown unless
        // the item is focused. The focus image is scaled anew each render; if it is missing or
        // fails, a focused item gets a focusBarColor fill and an unfocused one its backColor, if
        // set. MenuButton gets neither.
        if ((!this.inContainer || !BrowserCanvas.containerHighlighted) && (this.renderedImage == null || this.focused)) {
            Image img = null;
            if (this.focused && UJC.resources.focusImageData != null && !(this instanceof MenuButton)) {
                img = BrowserCanvas.createImage(UJC.resources.focusImageData, this.curWidth, this.curHeight);
                if (img != null) {
                    gc.drawImage(img, this.curX, this.curY, Graphics.TOP | Graphics.LEFT);
                }
            }

            if (img == null && !(this instanceof MenuButton) && (this.focused || this.backColor != -1)) {
                gc.setColor(this.focused ? UJC.currentStyle.focusBarColor : this.backColor);
                gc.fillRect(this.curX, this.curY, this.curWidth, this.curHeight);
            }
        }

        if (this.scrollBar != null) {
            int shift = 0;
            // The scroll bar starts no higher than BrowserCanvas.topOffset, so on an item partly
            // above it the bar is shortened by the hidden part.
            if (this.curY < BrowserCanvas.topOffset) {
                shift = BrowserCanvas.topOffset - this.curY;
            }

            this.scrollBar.setBounds(this.curWidth, this.curHeight - shift, this.curX, this.curY + shift, 0);
        }

        // Window end is start plus one page, capped at count: count 10, pageSize 2 and windowStart
        // 9 give 11, capped to 10. An empty viewport resets the window to 0.
        if (this.viewport != null) {
            if (this.viewport.count > 0) {
                this.viewport.windowEnd = this.viewport.pageSize + this.viewport.windowStart;
                if (this.viewport.windowEnd > this.viewport.count) {
                    this.viewport.windowEnd = this.viewport.count;
                }
            } else {
                this.viewport.windowStart = 0;
                this.viewport.windowEnd = 0;
            }
        }

        this.curX += this.getPaddings(side);
        this.curY += this.getPaddings(0);
        this.curWidth -= this.getPaddings(4);
        this.curHeight -= this.getPaddings(5);
        // The padding field is split: half shifts the text in from the left and the whole amount
        // comes off the width.
        this.curX += this.padding / 2;
        this.curX += nx;
        this.curWidth -= this.padding;
        this.curWidth -= nw;
    }

    /**
     * Needs layout and render first, because lines and viewport must be set. reservedWidth is a
     * strip kept free on the leading side: left in LTR, right in RTL. Afterwards curY is the first
     * line's y and curX is the start of that strip.
     */
    public void drawText(Graphics gc, int reservedWidth) {
        // Only TextItem applies its alignment to lines; other items use the default placement
        // below.
        int alignment = -1;
        gc.setFont(this.font);
        int color = this.textColor;
        if (this.focused || BrowserCanvas.containerHighlighted) {
            color = UJC.currentStyle.focusTextColor;
        }

        if (this instanceof TextItem) {
            alignment = this.alignment;
            if (this.selected) {
                color = UJC.currentStyle.focusTextColor;
            }
        }

        gc.setColor(color);
        // Moves text one pixel inside the frame render drew for text fields and edit items.
        if (this instanceof TextField || this instanceof EditItem) {
            ++this.curX;
            ++this.curY;
            --this.curWidth;
        }

        int xPos = this.curX;
        int yPos = this.curY;
        int lc = this.lines.size();

        // Draws lines windowStart up to windowEnd, stopping early if lines holds fewer; only lines
        // after the first move down by lineStep.
        for(int i = this.viewport.windowStart; i < this.viewport.windowEnd; ++i) {
            this.curX = xPos;
            if (i >= lc) {
                break;
            }

            if (i != this.viewport.windowStart) {
                this.curY += this.lineStep;
            }

            String toDraw = (String)this.lines.elementAt(i);
            // An empty first line of a TextField shows hintText, cut to fit curWidth less 5 with
            // an ellipsis, in the disabled colour.
            if (i == 0 && (toDraw == null || toDraw.length() < 1) && this instanceof TextField && this.hintText != null) {
                toDraw = truncateText(this.hintText, this.curWidth - 5, this.font);
                gc.setColor(UJC.currentStyle.disabledColor);
            }

            int tw = this.font.stringWidth(toDraw);
            if (UJC.samsungDevice) {
                gc.setColor(color);
            }

            // Centred lines sit in the width less reservedWidth, and LTR then adds reservedWidth:
            // curWidth 200, text 60 and reservedWidth 20 give xPos + 60 + 20 = xPos + 80.
            // Right-aligned LTR lines end flush at xPos + curWidth; default RTL lines end
            // reservedWidth short of the right edge.
            switch(alignment) {
                case 1:
                case 2:
                    this.curX = xPos + (this.curWidth - tw - reservedWidth) / 2;
                    break;
                case 8:
                case 10:
                    if (!BrowserCanvas.rtlMode) {
                        this.curX = xPos + this.curWidth - tw - reservedWidth;
                    }
                    break;
                default:
                    if (BrowserCanvas.rtlMode) {
                        this.curX = xPos + this.curWidth - tw - reservedWidth;
                    }
            }

            if (!BrowserCanvas.rtlMode) {
                this.curX += reservedWidth;
            }

            gc.drawString(toDraw, this.curX, this.curY, Graphics.TOP | Graphics.LEFT);
        }

        // Copies page size and total into the viewport's row counts for the scroll bar to draw
        // from.
        if (this.viewport != null) {
            this.viewport.visibleRows = this.viewport.pageSize;
            this.viewport.totalRows = this.viewport.count;
            if (this.scrollBar != null) {
                this.scrollBar.draw(gc, this.viewport);
            }
        }

        // In rtlMode the reserved strip starts reservedWidth short of the right edge.
        if (BrowserCanvas.rtlMode) {
            xPos = xPos + this.curWidth - reservedWidth;
        }

        this.curX = xPos;
        this.curY = yPos;
    }

    /**
     * y is the top of the text and posX + width / 2 its centre. When focused, a label
     * wider than width goes to the shared ScrollingText on the controller. A label that fits
     * clears it.
     */
    public void drawLabel(Graphics gc, int y, int width, int posX, String label, boolean adjust) {
        if (label != null) {
            gc.setFont(this.font);
            int labelWidth = this.font.stringWidth(label);
            if (this.focused) {
                gc.setColor(UJC.currentStyle.focusTextColor);
                if (labelWidth < width) {
                    if (UJC.controller.ticker != null) {
                        UJC.controller.ticker.clearText();
                    }

                    gc.drawString(label, posX + width / 2, y, Graphics.TOP | Graphics.HCENTER);
                } else if (UJC.controller.ticker == null) {
                    if (y + this.font.getHeight() > BrowserCanvas.screenHeight - UJC.currentStyle.footerHeight + 3) {
                        return;
                    }

                    UJC.controller.ticker = new ScrollingText();
                    UJC.controller.ticker.showText(label, posX, y, adjust, this.font, width);
                } else {
                    // A different label restarts the ticker with it. For the same label a
                    // scrolling ticker just follows the new position, and a non-scrolling one has
                    // shortText drawn centred in its place.
                    String txt = UJC.controller.ticker.text;
                    if (!label.equals(txt)) {
                        UJC.controller.ticker.showText(label, posX, y, adjust, this.font, width);
                    } else if (UJC.controller.ticker.scrollingText && (y != UJC.controller.ticker.textY || posX != UJC.controller.ticker.textX)) {
                        UJC.controller.ticker.textY = y;
                        UJC.controller.ticker.textX = posX;
                    } else if (!UJC.controller.ticker.scrollingText && label.equals(txt)) {
                        gc.drawString(this.shortText, posX + width / 2, y, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            } else {
                gc.setColor(this.textColor);
                // An unfocused label too wide for the width or the screen falls back to shortText
                // when there is one.
                if ((labelWidth >= width || labelWidth >= BrowserCanvas.screenWidth) && this.shortText != null) {
                    label = this.shortText;
                }

                gc.drawString(label, posX + width / 2, y, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (this.focused && UJC.controller.ticker != null) {
            UJC.controller.ticker.clearText();
        }

    }

    /**
     * Each side is drawn only when its array exists and its colour slot is not negative, dotted
     * when slot 1 is 2. Its width in one-pixel lines grows inward from that edge, so a 2-pixel top
     * border fills rows y and y + 1.
     */
    public void drawBorders(int x, int y, int width, int height, Graphics gc) {
        int border;
        if (this.topBorder != null && this.topBorder[2] > -1) {
            if (this.topBorder[1] == 2) {
                gc.setStrokeStyle(Graphics.DOTTED);
            } else {
                gc.setStrokeStyle(Graphics.SOLID);
            }

            gc.setColor(this.topBorder[2]);

            for(border = 0; border < this.topBorder[0]; ++border) {
                gc.drawLine(x, y + border, x + width, y + border);
            }
        }

        if (this.rightBorder != null && this.rightBorder[2] > -1) {
            if (this.rightBorder[1] == 2) {
                gc.setStrokeStyle(Graphics.DOTTED);
            } else {
                gc.setStrokeStyle(Graphics.SOLID);
            }

            gc.setColor(this.rightBorder[2]);

            for(border = 0; border < this.rightBorder[0]; ++border) {
                gc.drawLine(x + width - border - 1, y, x + width - border - 1, y + height);
            }
        }

        if (this.bottomBorder != null && this.bottomBorder[2] > -1) {
            if (this.bottomBorder[1] == 2) {
                gc.setStrokeStyle(Graphics.DOTTED);
            } else {
                gc.setStrokeStyle(Graphics.SOLID);
            }

            gc.setColor(this.bottomBorder[2]);

            for(border = 0; border < this.bottomBorder[0]; ++border) {
                gc.drawLine(x, y + height - border - 1, x + width, y + height - border - 1);
            }
        }

        if (this.leftBorder != null && this.leftBorder[2] > -1) {
            if (this.leftBorder[1] == 2) {
                gc.setStrokeStyle(Graphics.DOTTED);
            } else {
                gc.setStrokeStyle(Graphics.SOLID);
            }

            gc.setColor(this.leftBorder[2]);

            for(border = 0; border < this.leftBorder[0]; ++border) {
                gc.drawLine(x + border, y, x + border, y + height);
            }
        }

        // Stroke goes back to solid so later drawing with the same Graphics is not dotted.
        gc.setStrokeStyle(Graphics.SOLID);
    }

    /**
     * A container with a focusable child passes focus on to its children; otherwise only a
     * scrollable item marks itself focused, and other items stay as they are.
     */
    public void onFocus() {
        if (this instanceof ItemContainer && (((ItemContainer)this).hasFocusableChild)) {
            ((ItemContainer)this).refocus();
        } else if (this.scrollable) {
            this.focused = true;
        }

    }

    /**
     * Mirrors onFocus: a container's children lose focus, or a scrollable item clears its flag.
     */
    public void onBlur() {
        if (this instanceof ItemContainer && (((ItemContainer)this).hasFocusableChild)) {
            ((ItemContainer)this).clearFocus();
        } else if (this.scrollable) {
            this.focused = false;
        }

    }

    public String getContent() {
        return this.content;
    }

    public void setWidthSpec(String widthSpec) {
        this.widthSpec = widthSpec;
    }

    /**
     * widthSpec is resolved against availWidth, so availWidth must be set first.
     */
    public void resolveWidth() {
        this.fixedWidth = BrowserCanvas.parseDimension(this.widthSpec, this.availWidth);
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    /**
     * Returns text unchanged when it fits or is null. Otherwise keeps the shortest prefix at least
     * as wide as maxLength less the ellipsis, drops one more character if it is still too wide
     * with "...", and puts the ellipsis first in rtlMode. maxLength 50 with "..." 9 wide gives 41;
     * a prefix 42 wide plus 9 is 51, so it loses its last character.
     */
    public static String truncateText(String text, int maxLength, Font font) {
        if (text != null && font.stringWidth(text) > maxLength) {
            String truncated = text;
            String append = "...";
            int len = maxLength - font.stringWidth(append);

            // grow the prefix until it no longer leaves room for the ellipsis
            int width = 0;
            int ctr = 1;
            while (width < len) {
                truncated = text.substring(0, ctr);
                width = font.stringWidth(truncated);
                ctr++;
            }

            if (font.stringWidth(truncated + append) > maxLength) {
                truncated = truncated.substring(0, truncated.length() - 1);
            }

            if (BrowserCanvas.rtlMode) {
                return append + truncated;
            }

            return truncated + append;
        }

        return text;
    }

    public void setImageSpecs(String width, String height) {
        this.imageWidthSpec = width;
        this.imageHeightSpec = height;
    }

    /**
     * A positive width overrides the width spec, while height always comes from its spec. The
     * image is rebuilt when missing or when a positive target differs from its size, with -1 for
     * an unknown dimension. Any exception or OutOfMemoryError drops both cached and raw image, so
     * later calls do not retry.
     */
    public void scaleImage(int width) {
        if (this.rawImage != null && this.rawImage instanceof byte[]) {
            try {
                int w = width;
                if (width <= 0) {
                    w = BrowserCanvas.parseDimension(this.imageWidthSpec, this.availWidth);
                }

                int h = BrowserCanvas.parseDimension(this.imageHeightSpec, BrowserCanvas.screenHeight);
                if (this.cachedImage == null || w > 0 && this.cachedImage.getWidth() != w || h > 0 && this.cachedImage.getHeight() != h) {
                    this.cachedImage = BrowserCanvas.createImage((byte[])this.rawImage, w > 0 ? w : -1, h > 0 ? h : -1);
                }
            } catch (Exception e) {
                this.cachedImage = null;
                this.rawImage = null;
            } catch (OutOfMemoryError e) {
                this.cachedImage = null;
                this.rawImage = null;
            }
        }

    }

    /**
     * One lineStep when there are no lines; otherwise max(rowCount, 2) lines when wrapping is off
     * and that many exist, else every line, plus 3 and the top and bottom padding. lineStep 22, 5
     * lines, rowCount 0 and wrapping off give 22 * 2 + 3 = 47 plus padding, and render then takes
     * the margins off.
     */
    private int computeHeight() {
        int area = this.lineStep;
        if (this.lineCount > 0) {
            int lim = this.rowCount > 2 ? this.rowCount : 2;
            if (!this.wrapText && this.lineCount >= lim) {
                area = this.lineStep * lim + 3;
            } else {
                area = this.lineStep * this.lineCount + 3;
            }
        }

        area += this.paddingTop + this.paddingBottom;
        return area;
    }
}
