/*
 * Shows one page of widgets on a full-screen canvas and turns key presses, pointer taps and drags
 * into focus moves, scrolling and commands for UJC.controller. A page is built by calling showPage
 * to reset state, then addItem, addGroupItem and setSoftKeyText; each paint then runs
 * drawBackground, whose initListState call refreshes the scroll window before drawItems lays the
 * rows out and draws them. Scrolling state is split between listState (windowStart, windowEnd,
 * offset in rows, totalRows, visibleRows) and scrollOffset, the pixel shift of the first visible
 * row, and both scroll steps change both together. Focus lives in selectedIndex for the list,
 * pinnedBarFocused for the bottom bar and bannerFocused for the carousel or ticker banner, and the
 * focus-changing methods clear the other holders when they set one. Static fields such as
 * screenWidth, topOffset, rtlMode and the soft-key labels are read by the other widget classes.
 */
package unnamed;

import evdelia.ujc.ui.UJC;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public class BrowserCanvas extends Canvas implements CommandListener {

    /**
     * Container shown as a fixed bar just above the banner and footer. addItem only sets it for a
     * navigation container when pointer events are available, and it is never part of items.
     */
    private ItemContainer pinnedBar;
    /**
     * True while key focus is in pinnedBar. selectedIndex is then -1 and drawItems treats the
     * selection as visible.
     */
    private boolean pinnedBarFocused = false;
    private final int rowsPerPage = 5;
    /**
     * Raw key codes of the left and right soft keys, set by initCommands and compared before any
     * game-action mapping.
     */
    private static int softKeyLeft;
    private static int softKeyRight;
    /**
     * Scroll bar of the list. It is null while the page fits, and sizeChanged or drawScrollBar
     * creates it again when needed.
     */
    private ScrollBar scrollBar;
    /**
     * Decided again by every list frame in drawItems and read by other classes through the static
     * field.
     */
    public static boolean needsScroll = false;
    /**
     * Scroll window of the list. initLayout replaces it on every page, so each page starts
     * scrolled to the top.
     */
    private ScrollState listState;
    /**
     * Screen size shared with the widget classes. drawBackground reads it again on every frame.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Y where the list starts: header height plus the title row height when the title row is
     * enabled.
     */
    public static int topOffset;
    /**
     * Label of the right soft key. Only the first right-side label from setSoftKeyText lands here;
     * later ones go to the menu.
     */
    private String rightSoftText;
    /**
     * Off-screen frame used only when the platform does not double buffer; otherwise it stays
     * null.
     */
    private Image backBuffer;
    /**
     * Copied from topOffset by drawTitle on each list frame and used as the top of the list clip.
     */
    private int contentTop;
    /**
     * Default font height plus 6 px. rowHeight is 3 px less and is the unit of every list scroll
     * step.
     */
    private int lineHeight;
    /**
     * Options menu of the left soft key, created lazily by setSoftKeyText and dropped by showPage
     * and clearSoftKeys.
     */
    private ItemList2 menu;
    /**
     * -1 until the first showPage. Value 1 enables the carousel and ticker layer in drawItems and
     * is also passed to onItemEvent.
     */
    public byte screenMode;
    /**
     * Message popup made by showPopup. While shown it takes keys, taps and both soft keys ahead of
     * the list.
     */
    public ItemList popup;
    /**
     * Top-level rows of the page. Every read and write of this vector is synchronized on it.
     */
    private Vector items;
    /**
     * Index of the focused top-level row, or -1 when the focus is in the banner, the bar or
     * nowhere.
     */
    private int selectedIndex = -1;
    public static Command okCommand;
    public static Command backCommand;
    /**
     * Native text editor shown by activateSelected for a TextField; commandAction reads it and
     * sets it back to null.
     */
    public static TextBox inputBox;
    /**
     * Set after the first paint has read the screen size on the flagged device.
     */
    private boolean sizeInitialized;
    public static String okLabel;
    public static String optionsLabel;
    public static String selectLabel;
    public static String backLabel;
    public static String defaultLabel;
    public static String rightLabel;
    public static String exitLabel;
    private int rowHeight;
    /**
     * Time of the last canvas key press. commandAction drops TextBox commands that arrive within
     * 500 ms of it.
     */
    private long lastKeyTime;
    /**
     * Footer height used by the status screens, refreshed by sizeChanged while a status is shown.
     */
    public static int footerHeight;
    /**
     * Line pitch, minus the 3 px gap, of the text lines on the full status screen.
     */
    public static int textHeight;
    /**
     * Font and colours of the small status bubble, refreshed by sizeChanged from the current
     * style.
     */
    public static Font statusFont;
    public static int statusColor;
    public static int statusTextColor;
    private Font smallFont;
    private int headingColor;
    /**
     * When false, the next sizeChanged call only sets it back to true and returns without any
     * relayout.
     */
    public boolean sizeReady = true;
    private boolean titleEnabled = true;
    /**
     * Soft-key label saved by drawFooter on the status screen; either soft key sends it once and
     * clears it.
     */
    private String pendingLabel;
    public static String defaultTitle;
    public static String pageTitle;
    /**
     * Text drawn in the header and in the title row below it, both prepared by layoutTitle.
     */
    private String titleLine = null;
    private String subtitleLine = null;
    /**
     * moveSelection scrolls inside a multi-line row only while this is true.
     */
    private boolean leftKeyEnabled = true;
    /**
     * Tells drawStatusBar to repaint the page once under the status bubble.
     */
    private boolean repaintNeeded = true;
    /**
     * Multi-tap state for the open editor: the press count, the last key and the time of the last
     * counted press.
     */
    private int repeatCount = -1;
    private int lastKeyCode = -1;
    private long firstKeyTime;
    private long nowTime;
    /**
     * Point of the last pointer press; pointerReleased measures the gesture from it.
     */
    private int pressX;
    private int pressY;
    /**
     * Pixels of a drag still to be consumed. scrollItem subtracts one rowHeight from it per call
     * while dragging is true.
     */
    private int dragOffset;
    private boolean dragging = false;
    /**
     * True while a date picker is shown in place of the list; the picker belongs to the TextField
     * at selectedIndex.
     */
    public static boolean inSubView = false;
    /**
     * Page-level vertical alignment read by alignItems: 2 centres, 32 bottom-aligns, 16 and the
     * other values keep the normal flow.
     */
    public int alignment;
    /**
     * Solid page colour; -1 means the style colour plus the page background image.
     */
    public int backgroundColor = -1;
    /**
     * Image strip shown in the banner zone under the list; a null currentImage hides it.
     */
    public ImageCarousel carousel;
    /**
     * True while the carousel or ticker banner holds the key focus instead of a list row or the
     * bar.
     */
    private boolean bannerFocused;
    /**
     * When false, the banner zone takes no height and no taps or arrow keys.
     */
    public boolean commandsEnabled = true;
    /**
     * Cleared by the first paint that draws list items; drawStatusBar places its bubble
     * differently while it is set.
     */
    public boolean splashShown = true;
    /**
     * Right-to-left layout. It mirrors drawing and hit tests and swaps LEFT and RIGHT in
     * handleKey.
     */
    public static boolean rtlMode = false;
    // key index table checked by matchesKeyPair
    private static byte keyIndexNum0 = 0;
    private static byte keyIndexNum1 = 1;
    private static byte keyIndexNum2 = 2;
    private static byte keyIndexNum3 = 3;
    private static byte keyIndexNum4 = 4;
    private static byte keyIndexNum5 = 5;
    private static byte keyIndexNum6 = 6;
    private static byte keyIndexNum7 = 7;
    private static byte keyIndexNum8 = 8;
    private static byte keyIndexNum9 = 9;
    private static byte keyIndexLeft = 10;
    private static byte keyIndexRight = 11;
    private static byte keyIndexUp = 12;
    private static byte keyIndexDown = 13;
    private static byte keyIndexPound = 14;
    private static byte keyIndexStar = 15;
    /**
     * True when the selected row lies in the scroll window and on screen, or when the bar is
     * focused; drawItems sets it on each frame.
     */
    private boolean selectionVisible;
    public static boolean containerHighlighted;
    /**
     * Decoded background images, cached and reused until the screen or bar size changes; showPage
     * drops them.
     */
    private Image pageBackground;
    private Image headerBackground;
    private Image footerBackground;
    public Image splashImage;
    /**
     * Scratch list filled by collectItems and collectGroup. Callers copy the reference and set the
     * field back to null.
     */
    public Vector flatItems;
    public static String placeholderText = "WWW...";
    /**
     * Dropdown editor that is open, or null. While set, it takes the UP, DOWN, FIRE and digit
     * keys.
     */
    public EditItem activeEditor = null;
    /**
     * Pixel y of the row at windowStart relative to contentTop. It is zero or negative while that
     * row is partly scrolled above the list.
     */
    private int scrollOffset = 0;

    /**
     * Must run after okLabel is set, because the OK command takes its label at this point. The raw
     * soft-key codes depend on motorolaDevice.
     */
    public static void initCommands() {
        if (UJC.motorolaDevice) {
            softKeyLeft = -21;
            softKeyRight = -22;
        } else {
            softKeyLeft = -6;
            softKeyRight = -7;
        }
        // Only the OK command is made here; the back command is built by showPage once backLabel
        // is known.
        okCommand = new Command(okLabel, Command.OK, 1);
    }

    /**
     * Sets up an empty page: initLayout runs with no title so the screen size, back buffer,
     * listState and row metrics exist before the first paint.
     */
    public BrowserCanvas() {
        setFullScreenMode(true);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        headingColor = 0;
        screenMode = -1;
        items = new Vector();
        initLayout(null);
        // addItem reads this flag to decide whether a navigation container becomes the pinned bar.
        UJC.pointerEvents = hasPointerEvents();
    }

    public void paint(Graphics graphics) {
        setFullScreenMode(true);
        // With motorolaDevice the size is read once, from the first paint.
        if (UJC.motorolaDevice && !sizeInitialized) {
            screenWidth = getWidth();
            screenHeight = getHeight();
            sizeInitialized = true;
        }
        // With platform double buffering backBuffer is null and drawing goes straight to the
        // screen; otherwise the frame is built off screen and copied at the end with anchor
        // TOP|LEFT (20).
        Graphics target = backBuffer == null ? graphics : backBuffer.getGraphics();
        // The splash is painted first on every frame once the primary font exists, so the status
        // screen or the list covers it.
        if (UJC.resources.primaryFont != null) {
            drawSplash(target, UJC.resources.primaryFont);
        }
        // The status screen wins over the list. With no items and no status, only the splash (if
        // any) is shown.
        if (UJC.progressShown) {
            drawStatusBar(target);
        } else if (getItemCount() > 0) {
            if (splashShown) {
                splashShown = false;
            }
            // Arms drawStatusBar to repaint the list under its bubble the next time a status
            // appears.
            repaintNeeded = true;
            drawItems(target);
        }
        if (backBuffer != null) {
            graphics.drawImage(backBuffer, 0, 0, 20);
        }
    }

    /**
     * Runs onShow on every MenuButton and pins its x to 2. A highlighted button at windowStart
     * pushes windowStart past it, since getItemHeight gives such buttons height 0; a run of them
     * in a row is skipped one by one as i climbs.
     */
    private void refreshItems() {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            Widget2 item = getItem(i);
            if (item != null && item instanceof MenuButton) {
                MenuButton button = (MenuButton) item;
                button.onShow();
                item.originX = 2;
                if (button.highlighted && i == listState.windowStart) {
                    listState.windowStart++;
                }
            }
        }
    }

    /**
     * Paints one frame in layers: background (which also refreshes listState), header, then either
     * the date picker or the title row, rows, open editor, scroll bar and pinned bar; after that
     * the footer, banner, popup and menu. Later layers cover earlier ones.
     */
    private void drawItems(Graphics graphics) {
        drawBackground(graphics);
        drawHeader(graphics);
        // In the sub view only the picker of the selected field is painted between header and
        // footer; a container row is resolved to its focused field first.
        if (inSubView) {
            Widget2 item = getItem(selectedIndex);
            if (item instanceof ItemContainer) {
                item = resolveGroup((ItemContainer) item);
            }
            if (item instanceof TextField) {
                ((TextField) item).datePicker.paint(graphics);
            }
            System.gc();
        } else {
            drawTitle(graphics);
            // Starting at contentTop plus the negative scrollOffset makes a partly scrolled row
            // begin above the list; the clip cuts it.
            int y = contentTop + scrollOffset;
            // Exclusive end of the loop: windowEnd + 1 capped at count, so windowEnd itself is
            // drawn. For example count 10 and windowEnd 9 give 10.
            int end = listState.windowEnd + 1 > listState.count ? listState.windowEnd : listState.windowEnd + 1;
            int clipX = 0;
            // In right-to-left mode the list clip starts 4 px in from the left edge.
            if (rtlMode) {
                clipX = 4;
            }
            // For example list height 200 + 3 and rowHeight 17 give 11 visible rows.
            int listHeight = getListHeight() + 3;
            int totalHeight = sumItemHeights(0, listState.count);
            listState.visibleRows = listHeight / rowHeight;
            if (getItem(listState.count - 1) != null) {
                listHeight += 3;
            }
            // A scroll bar is needed only when both the pixel height and the row count exceed the
            // space. Otherwise visibleRows is raised to totalRows so the page counts as fully
            // visible.
            if (totalHeight > listHeight && listState.totalRows > listState.visibleRows) {
                needsScroll = true;
            } else {
                needsScroll = false;
                if (listState.totalRows > listState.visibleRows) {
                    listState.visibleRows = listState.totalRows;
                }
            }
            for (int index = listState.windowStart; index < end; index++) {
                // The clip is reset before each row because row painting may change it; the band
                // runs from contentTop down to the footer.
                graphics.setClip(clipX, contentTop, screenWidth,
                        screenHeight - contentTop - UJC.currentStyle.footerHeight);
                Widget2 item = getItem(index);
                if (item != null) {
                    // Kind 6 text rows are not painted; they only move y down by one rowHeight,
                    // matching getItemHeight.
                    if (item instanceof TextItem && ((TextItem) item).kind == 6) {
                        y += rowHeight;
                    } else {
                        item.originY = y;
                        // A fixedY set by alignItems overrides the flow position.
                        if (item.fixedY != 0) {
                            item.originY = item.fixedY;
                        }
                        // Kind 4 text rows are drawn as a full-width bar in their text colour,
                        // pushed down by the top margin plus padding.
                        if (item instanceof TextItem && ((TextItem) item).kind == 4) {
                            graphics.setColor(item.textColor);
                            graphics.fillRect(0, item.originY + 1 + (item.getMargins(0) + item.getPaddings(0)),
                                    screenWidth, item.height);
                        } else {
                            item.paint(graphics);
                        }
                        if (item.lineCount > 2 && !item.wrapText) {
                            graphics.setClip(clipX, contentTop + 5, screenWidth - 3 - 1,
                                    screenHeight - (contentTop + 5) - UJC.currentStyle.footerHeight);
                        }
                        // The open editor is remembered so its dropdown is drawn after all rows,
                        // on top of them.
                        if (item instanceof EditItem && ((EditItem) item).isOpen) {
                            activeEditor = (EditItem) item;
                        }
                        // MenuButtons advance by their own height; other rows by getItemHeight,
                        // which also adds spacing before a following button.
                        if (item instanceof MenuButton) {
                            y = item.originY + item.height;
                        } else {
                            y = item.originY + getItemHeight(item, index);
                        }
                    }
                }
            }
            if (activeEditor != null) {
                activeEditor.drawItems(graphics, activeEditor.originY);
            }
            // Works out whether the selection is on screen, by window index and then by pixel
            // position; getFocusedItem and handleKey depend on it.
            if (pinnedBarFocused) {
                selectionVisible = true;
            } else {
                selectionVisible = selectedIndex >= listState.windowStart && selectedIndex <= listState.windowEnd;
                Widget2 focused = getFocusedItem();
                if (focused != null && (focused.originY + focused.height < contentTop || focused.originY > screenHeight)) {
                    selectionVisible = false;
                }
            }
            // Without a scroll bar the object is dropped, so scrollDown and handleTap see that the
            // page fits.
            if (needsScroll) {
                drawScrollBar(graphics);
            } else {
                scrollBar = null;
            }
            needsScroll = true;
            // The bar is drawn in its own band ending where the banner zone begins; its background
            // is filled only when backColor is not -1.
            if (pinnedBar != null) {
                int barHeight = pinnedBar.height;
                int barTop = getContentBottom(true);
                graphics.setClip(0, barTop, screenWidth, barHeight);
                if (pinnedBar.backColor != -1) {
                    graphics.setColor(pinnedBar.backColor);
                    graphics.fillRect(0, barTop, screenWidth, barHeight);
                }
                pinnedBar.paint(graphics);
            }
        }
        drawFooter(graphics);
        // The banner layer appears only in screenMode 1 outside the sub view. The carousel needs
        // an image, enabled commands, and either no status or an indeterminate one.
        if (screenMode == 1 && !inSubView) {
            if (carousel != null && carousel.currentImage != null
                    && (!UJC.progressShown || UJC.messageHandler.progressView != null
                    && UJC.messageHandler.progressView.indeterminate)
                    && commandsEnabled) {
                // A list selection takes focus away from the carousel before it is drawn.
                if (selectedIndex != -1 && bannerFocused) {
                    bannerFocused = false;
                }
                drawCarousel(graphics);
            }
            if (UJC.controller.ticker != null) {
                drawTicker(graphics);
            }
        }
        // The popup is drawn before the menu, so an open menu covers it.
        if (popup != null && popup.shown) {
            popup.paint(graphics);
        }
        if (menu != null && menu.isActive()) {
            menu.paint(graphics);
        }
    }

    /**
     * Height of the list band between topOffset and the banner or bar. For example screen 320,
     * footer 20, no banner or bar and topOffset 40 give 300 - 40 - 3 = 257.
     */
    public int getListHeight() {
        return getContentBottom(false) - topOffset - 3;
    }

    /**
     * Repeats work only when the platform reports them and no status screen is up.
     */
    public void keyRepeated(int keyCode) {
        if (!UJC.progressShown && hasRepeatEvents()) {
            // Negative raw codes become game actions here; digit keys pass through as their own
            // codes.
            if (keyCode < 0) {
                keyCode = getGameAction(keyCode);
            }
            // A held select key is not repeated, so it cannot activate a row again and again.
            if (keyCode != FIRE) {
                handleKey(keyCode);
            }
        }
    }

    /**
     * Any key press first stops a wrapping ticker text, then goes through the shared key path.
     */
    public void keyPressed(int keyCode) {
        if (UJC.controller.ticker != null && UJC.controller.ticker.wrapping) {
            UJC.controller.ticker.clearText();
        }
        handleKey(keyCode);
    }

    /**
     * While the status screen is up (progressShown), only the status soft key on its side (0
     * left, 1 right) does anything.
     */
    private void handleKey(int key) {
        if (UJC.progressShown) {
            if (UJC.messageHandler.progressView.softKeyLabel != null) {
                byte side = UJC.messageHandler.progressView.softKeySide;
                if (side == 0 && key == softKeyLeft) {
                    confirmAction();
                } else if (side == 1 && key == softKeyRight) {
                    cancelAction();
                }
            }
            return;
        }
        // Stamps the press time; commandAction ignores a TextBox command that follows within 500
        // ms.
        lastKeyTime = System.currentTimeMillis();
        // The soft keys are compared as raw codes, before any mapping to game actions.
        if (key == softKeyLeft) {
            confirmAction();
            return;
        }
        if (key == softKeyRight) {
            cancelAction();
            return;
        }
        // Negative raw codes become game actions, while digit, '#' and '*' keys keep their
        // positive codes.
        if (key < 0) {
            key = getGameAction(key);
        }
        // Open overlays (menu, popup, editor, date picker) get the key first; a handled key ends
        // here, repainting if asked.
        boolean[] result = dispatchAction(key);
        if (result[0]) {
            if (result[1]) {
                repaint();
            }
            return;
        }
        // On a text field without a date picker, any key other than the soft keys, UP, DOWN, LEFT,
        // RIGHT or no game action (0) acts as FIRE and opens the editor.
        if (key != softKeyLeft && key != softKeyRight && key != UP && key != DOWN && key != RIGHT && key != LEFT && key != 0) {
            Widget2 focused = getFocusedItem();
            if (focused instanceof TextField && !((TextField) focused).hasDatePicker) {
                key = FIRE;
            }
        }
        // Digit, '#' and '*' keys go to the page's shortcut tags (LEFT/RIGHT go there below).
        if (key > 8 && UJC.messageHandler.handleKey(key)) {
            return;
        }
        // UP and DOWN first scroll inside a focused multi-line row; the list is touched only when
        // that row is at its end.
        if (!pinnedBarFocused && (key == UP || key == DOWN) && moveSelection(key == UP)) {
            return;
        }
        // Swapping LEFT and RIGHT lets the rest of the code work in visual direction in
        // right-to-left mode.
        if (rtlMode) {
            if (key == LEFT) {
                key = RIGHT;
            } else if (key == RIGHT) {
                key = LEFT;
            }
        }
        // LEFT and RIGHT first go to image strips at the edge, then to the page's key shortcuts;
        // only when neither takes the key does normal navigation run. All other keys go straight
        // to navigation.
        if (key != LEFT && key != RIGHT || !handleEdgeKey(key) && !UJC.messageHandler.handleKey(key)) {
            // Moving the focus to a neighbour takes priority. Scrolling by a row happens only when
            // no neighbour is on screen.
            if (key != FIRE && moveFocus(key)) {
                return;
            }
            if (key == UP) {
                scrollUp();
            } else if (key == DOWN) {
                scrollDown();
            } else if (key == FIRE && (selectionVisible || bannerFocused)) {
                activateSelected();
            } else if (selectionVisible && (key == RIGHT || key == LEFT)) {
                Widget2 item = getItem(selectedIndex);
                if (item instanceof ItemContainer && ((ItemContainer) item).horizontalBar != null) {
                    ((ItemContainer) item).handleKey(key);
                    repaint();
                    return;
                }
            }
        }
    }

    /**
     * True when keyCode is the key whose slot in the table above equals index: slots 0-9 are the
     * digits, 10-13 LEFT, RIGHT, UP and DOWN, 14 '#' and 15 '*'. For example (12, UP) is true and
     * (12, DOWN) false; any index outside 0-15 gives false.
     */
    public boolean matchesKeyPair(int index, int keyCode) {
        return index == keyIndexNum0 && keyCode == KEY_NUM0 || index == keyIndexNum1 && keyCode == KEY_NUM1
                || index == keyIndexNum2 && keyCode == KEY_NUM2 || index == keyIndexNum3 && keyCode == KEY_NUM3
                || index == keyIndexNum4 && keyCode == KEY_NUM4 || index == keyIndexNum5 && keyCode == KEY_NUM5
                || index == keyIndexNum6 && keyCode == KEY_NUM6 || index == keyIndexNum7 && keyCode == KEY_NUM7
                || index == keyIndexNum8 && keyCode == KEY_NUM8 || index == keyIndexNum9 && keyCode == KEY_NUM9
                || index == keyIndexLeft && keyCode == LEFT || index == keyIndexRight && keyCode == RIGHT
                || index == keyIndexUp && keyCode == UP || index == keyIndexDown && keyCode == DOWN
                || index == keyIndexPound && keyCode == KEY_POUND || index == keyIndexStar && keyCode == KEY_STAR;
    }

    /**
     * Shifts a wide image strip by one row height. scrollX is its horizontal offset. Its limits
     * depend on the anchor bits: a left-anchored strip (4 or 6) can only move left, a
     * right-anchored one (8 or 10) only right, and any other is centred. For example, width 300 on
     * a 240 screen, centred, is limited to 31 and -31.
     */
    private void scrollItem(ImageTextItem item, int direction) {
        int width = item.width;
        // Each call moves the strip by one list row height.
        int step = rowHeight;
        switch (direction) {
            case LEFT: {
                int limit;
                switch (item.alignment) {
                    case 4:
                    case 6:
                        limit = 0;
                        break;
                    case 8:
                    case 10:
                        limit = width - screenWidth + 6;
                        break;
                    default:
                        limit = (width - screenWidth + 3) / 2;
                        break;
                }
                // LEFT raises scrollX by a step up to the limit, which makes room to go back
                // right. Hitting the limit hides the left arrow; for example limit 31, scrollX 20
                // and step 17 give 37, clamped to 31.
                if (item.scrollX <= limit) {
                    item.scrollX += step;
                    item.iconOnRight = true;
                    item.iconOnLeft = true;
                    if (item.scrollX >= limit) {
                        item.scrollX = limit;
                        item.iconOnLeft = false;
                    }
                    break;
                }
                // Already at the limit: only the left arrow is hidden.
                item.iconOnLeft = false;
                break;
            }
            case RIGHT: {
                int limit;
                switch (item.alignment) {
                    case 4:
                    case 6:
                        limit = -(width - screenWidth + 6);
                        break;
                    case 8:
                    case 10:
                        limit = 0;
                        break;
                    default:
                        limit = -(width - screenWidth + 3) / 2;
                        break;
                }
                // RIGHT mirrors LEFT: scrollX drops by a step down to the negative limit, and
                // hitting it hides the right arrow.
                if (item.scrollX > limit) {
                    item.scrollX -= step;
                    item.iconOnRight = true;
                    item.iconOnLeft = true;
                    if (item.scrollX <= limit) {
                        item.scrollX = limit;
                        item.iconOnRight = false;
                    }
                    break;
                }
                item.iconOnRight = false;
                break;
            }
            default:
                break;
        }
        // During a drag, pointerReleased calls this until dragOffset is used up, one rowHeight per
        // call, and repaints once at the end. Outside a drag each call repaints.
        if (dragging) {
            dragOffset -= step;
        } else {
            repaint();
        }
    }

    /**
     * Left soft key. While the status screen is up, it runs the soft-key label saved by drawFooter
     * once. A popup runs its left action (leftAction). Otherwise it drives the menu: it runs the
     * highlighted entry, runs a single entry directly, or opens the menu.
     */
    public void confirmAction() {
        if (UJC.progressShown) {
            // On the status screen the saved label is sent once and cleared, so a second press
            // does nothing until drawFooter saves a label again.
            if (pendingLabel != null) {
                UJC.controller.handleCommand(pendingLabel, false);
                pendingLabel = null;
            }
            return;
        }
        String command = null;
        if (popup != null && popup.shown) {
            if (popup.leftAction != null) {
                String action = popup.leftAction;
                // The popup is cleared before handleAction runs, so a popup shown by that action
                // is not dropped afterwards; the paused ticker resumes.
                popup = null;
                if (UJC.controller.ticker != null) {
                    UJC.controller.ticker.paused = false;
                }
                UJC.controller.handleAction(action);
            }
        } else {
            // The menu is driven only without an open editor or date picker; in those views the
            // left key acts as select.
            if (activeEditor == null && !inSubView) {
                if (menu != null) {
                    if (menu.isActive()) {
                        command = menu.getItemText(-1, true);
                        menu.setActive(false);
                    } else if (menu.getItemCount() == 1) {
                        command = menu.getItemText(0, false);
                        menu.setActive(false);
                    } else {
                        menu.setActive(true);
                    }
                }
            } else {
                activateSelected();
            }
            repaint();
            if (command != null) {
                // A menu entry equal to selectLabel acts as select.
                if (command.equals(selectLabel)) {
                    activateSelected();
                } else {
                    // Any other entry goes to the controller, with bannerFocused as the second
                    // argument.
                    UJC.controller.handleCommand(command, bannerFocused);
                }
            }
        }
    }

    /**
     * Right soft key, in order: popup right action (rightAction), close the editor, leave the
     * date picker view, close the menu, or run the right soft-key command.
     */
    private void cancelAction() {
        if (UJC.progressShown) {
            // Both soft keys behave the same on the status screen.
            if (pendingLabel != null) {
                UJC.controller.handleCommand(pendingLabel, false);
                pendingLabel = null;
            }
            return;
        }
        if (popup != null && popup.shown) {
            if (popup.rightAction != null) {
                String action = popup.rightAction;
                popup = null;
                if (UJC.controller.ticker != null) {
                    UJC.controller.ticker.paused = false;
                }
                UJC.controller.handleAction(action);
            }
            return;
        }
        if (activeEditor != null) {
            // Closes the dropdown with false as its second argument, whereas activateSelected
            // closes it with true.
            activeEditor.setOpen(false, false);
        } else if (inSubView) {
            // Leaving the picker by the right key drops the picked date: the picker is reset to
            // the field's text, while select in activateSelected copies the date into the field
            // instead.
            inSubView = false;
            Widget2 item = getItem(selectedIndex);
            if (item instanceof TextField) {
                TextField field = (TextField) item;
                // Leaving the sub view resets the date picker to the field's current text.
                field.datePicker.setDate(field.getText());
            }
            System.gc();
        } else if (menu != null && menu.isActive()) {
            menu.setActive(false);
        } else if (rightSoftText != null) {
            UJC.controller.handleCommand(rightSoftText, bannerFocused);
            if (menu != null) {
                menu.setActive(false);
            }
        }
        repaint();
    }

    /**
     * Text fields and editors get a separate caption row before them, taken from their content.
     * The caption's spacing keeps margins 0, 1 and 3 and sets margin 2 to 0. Radio group members
     * are added one by one, each with the group's id.
     */
    public void addGroupItem(Widget2 item, int[] margins, int itemAlignment, boolean selected) {
        item.alignment = itemAlignment;
        // Caption spacing string "m0,m1,0,m3": for example margins 2, 4, 6 and 8 give "2,4,0,8".
        String spacing = new StringBuffer().append(item.getMargins(0)).append(",").append(item.getMargins(1))
                .append(",0,").append(item.getMargins(3)).toString();
        if (!(item instanceof TextField) && !(item instanceof EditItem)) {
            // A radio group gets a caption row only when it has content. Its members are then
            // appended one by one as top-level rows, so each is focused and scrolled on its own.
            if (item instanceof RadioGroup) {
                RadioGroup group = (RadioGroup) item;
                if (group.content != null) {
                    Widget2 caption = new TextItem(null, null, item.getContent(), margins, itemAlignment, false, 0, null,
                            new String[]{null, spacing, null});
                    caption.selected = selected;
                    appendItem(caption);
                }
                Widget2[] members = group.items;
                for (int i = 0; i < members.length; i++) {
                    members[i].id = item.id;
                    appendItem(members[i]);
                    // The first focusable member takes the focus when nothing on the page is
                    // selected yet.
                    if (members[i].scrollable && selectedIndex == -1) {
                        members[i].onFocus();
                        selectedIndex = getItemCount() - 1;
                    }
                }
            } else {
                appendItem(item);
            }
        } else {
            // Text fields and editors get their caption row only when they have content; the field
            // itself follows on the next row.
            if (item.getContent() != null) {
                TextItem caption = new TextItem(null, null, item.getContent(), margins, itemAlignment, false, 0, null,
                        new String[]{null, spacing, null});
                caption.selected = selected;
                appendItem(caption);
            }
            appendItem(item);
        }
        // For a scrollable item the focus goes to it when nothing is selected, and selectedIndex
        // points at the last appended row.
        if (item.scrollable && selectedIndex == -1) {
            item.onFocus();
            selectedIndex = getItemCount() - 1;
        }
    }

    /**
     * Adds one top-level row. With pointer support a navigation container becomes pinnedBar
     * instead, replacing an earlier one. Otherwise the row is appended, containers are laid out,
     * and the first focusable row (scrollable, or a container with a focusable child) takes focus
     * and selectedIndex.
     */
    public void addItem(Widget2 item) {
        if (UJC.pointerEvents && item instanceof ItemContainer && ((ItemContainer) item).navigation) {
            ItemContainer container = (ItemContainer) item;
            container.attachChildren();
            pinnedBar = container;
        } else {
            appendItem(item);
            if (item instanceof ItemContainer) {
                ((ItemContainer) item).layout();
            }
            if (selectedIndex == -1) {
                if (item.scrollable) {
                    item.onFocus();
                    selectedIndex = getItemCount() - 1;
                } else if (item instanceof ItemContainer && ((ItemContainer) item).hasFocusableChild) {
                    ((ItemContainer) item).refocus();
                    selectedIndex = getItemCount() - 1;
                }
            }
        }
    }

    /**
     * Clears selected on every TextItem of the page, nested ones included, then sets it to the
     * argument on the caption of the focused row: the row before a TextField, or for a container
     * the entry just before its focused child in the flattened container.
     */
    public void rebuildSelection(boolean selected) {
        Vector all = getFlatItems(true);
        // flatItems is shared scratch, so it is cleared as soon as the list has been taken.
        flatItems = null;
        if (all != null && all.size() > 0) {
            int size = all.size();
            for (int i = 0; i < size; i++) {
                Widget2 item = (Widget2) all.elementAt(i);
                if (item instanceof TextItem) {
                    item.selected = false;
                }
            }
        }
        Widget2 current = getItem(selectedIndex);
        Widget2 caption = null;
        int start = 0;
        // A field's caption is the row added just before it by addGroupItem.
        if (current instanceof TextField) {
            caption = getItem(selectedIndex - 1);
        } else if (current instanceof ItemContainer) {
            caption = resolveGroup((ItemContainer) current);
            collectItems(true, selectedIndex, selectedIndex);
            Vector group = flatItems;
            flatItems = null;
            start = group.size();
            for (int i = start - 1; i >= 0; i--) {
                if (caption == group.elementAt(i)) {
                    caption = (Widget2) group.elementAt(i - 1);
                    break;
                }
            }
        }
        if (caption != null) {
            caption.selected = selected;
        }
        repaint();
    }

    /**
     * Shows a message page only when no status screen is up and the canvas is in screenMode 1 or
     * no page is loaded. message[1] is the title and message[2] the body. When message[3] holds
     * text, the right key gets rightLabel and the left defaultLabel; otherwise only the left key
     * shows okLabel.
     */
    public void showMessage(String[] message) {
        if (message != null && !UJC.progressShown && (screenMode == 1 || UJC.messageHandler.currentPage == null)) {
            UJC.controller.loading = false;
            showPage(message[1], (byte) 0, false, rtlMode);
            // 16777215 is 0xFFFFFF, so message pages are drawn on white.
            backgroundColor = 16777215;
            addItem(new TextItem(null, null, message[2], new int[]{-1, -1, 0, -1}, 4, false, 2, null, null));
            String leftLabel = defaultLabel;
            if (message[3] != null && message[3].trim().length() != 0) {
                setSoftKeyText(rightLabel, (byte) 1);
            } else {
                leftLabel = okLabel;
            }
            setSoftKeyText(leftLabel, (byte) 0);
            UJC.switchScreen(this);
            repaint();
        }
    }

    /**
     * Wraps the text to the default width with an indent of 2 and adds each line as its own text
     * row.
     */
    public void addLine(String text) {
        Vector lines = wrapText(text, 2, 0, false, UJC.currentStyle.defaultFont, true, Widget2.defaultWidth);
        if (lines != null && lines.size() > 0) {
            int size = lines.size();
            for (int i = 0; i < size; i++) {
                addItem(new TextItem(lines.elementAt(i).toString(), 4));
            }
        }
    }

    /**
     * Side 0 is the left key, 1 the right. The first right label becomes rightSoftText; every left
     * label and any later right label go into the menu, duplicates skipped. For example (A,0),
     * (B,1), (C,1) give menu [A, C] and right key B.
     */
    public void setSoftKeyText(String label, byte side) {
        if (menu == null && (side == 0 || rightSoftText != null)) {
            menu = new ItemList2(lineHeight, false, 0);
        }
        if (side == 1 && rightSoftText == null) {
            rightSoftText = label;
        } else if (!menu.containsItem(label)) {
            menu.addItem(new TextItem(label, true, null, ItemList2.listWidth));
        }
    }

    /**
     * Index of the first (fromTop) or last focusable top-level row, or -1 when there is none. A
     * failed top-down search falls into the bottom-up loop, which also finds nothing.
     */
    private int findSelectable(boolean fromTop) {
        int count = getItemCount();
        if (fromTop) {
            for (int i = 0; i < count; i++) {
                Widget2 item = getItem(i);
                if (item != null && (item.scrollable || item instanceof ItemContainer
                        && ((ItemContainer) item).hasFocusableChild)) {
                    return i;
                }
            }
        }
        for (int i = count - 1; i > -1; i--) {
            Widget2 item = getItem(i);
            if (item != null && (item.scrollable || item instanceof ItemContainer
                    && ((ItemContainer) item).hasFocusableChild)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * At the very top nothing moves and no repaint is made.
     */
    private void scrollUp() {
        if (scrollOffset >= 0 && listState.windowStart == 0) {
            return;
        }
        scrollBack();
        repaint();
    }

    /**
     * Moves the list one row up: scrollOffset grows by rowHeight and offset drops by one. While
     * the first row's top reaches contentTop or lower, the previous row becomes windowStart and
     * its height is taken off. For example rowHeight 17 and scrollOffset -10 give 7; stepping back
     * to a row of 30 px gives -23.
     */
    private void scrollBack() {
        if (scrollOffset >= 0 && listState.windowStart == 0) {
            return;
        }
        scrollOffset += rowHeight;
        listState.offset--;
        while (scrollOffset >= 0 && listState.windowStart != 0) {
            listState.windowStart--;
            int height = getItemHeight(getItem(listState.windowStart), listState.windowStart);
            scrollOffset -= height;
        }
    }

    /**
     * At the last row the key moves focus out of the list instead of scrolling.
     */
    private void scrollDown() {
        if (listState.offset + listState.visibleRows >= listState.totalRows) {
            // past the last row: focus moves to the banner or the bar below the list
            focusPastList(DOWN);
            return;
        }
        // Without a scroll bar the page fits and there is nothing to scroll.
        if (scrollBar == null) {
            return;
        }
        scrollForward();
        repaint();
    }

    /**
     * Moves the list one row down, the reverse of scrollBack. windowStart then advances while the
     * first row's bottom is at or above the list top, its height added back. For example a 30 px
     * row and scrollOffset -17 give -34, then windowStart + 1 and -4.
     */
    private void scrollForward() {
        if (listState.offset + listState.visibleRows >= listState.totalRows) {
            return;
        }
        int height = getItemHeight(getItem(listState.windowStart), listState.windowStart);
        if (listState.windowEnd >= listState.count && scrollOffset <= 0 && scrollOffset + height < getListHeight()) {
            return;
        }
        scrollOffset -= rowHeight;
        listState.offset++;
        for (; height + scrollOffset <= 0 && listState.windowStart < listState.count - 1;
                height = getItemHeight(getItem(listState.windowStart), listState.windowStart)) {
            listState.windowStart++;
            scrollOffset += height;
        }
    }

    /**
     * Scrolls inside the focused row when it is scrollable, has more than two lines and does not
     * wrap, moving its viewport one step. It returns false at either end, so the caller can move
     * focus or scroll the list instead.
     */
    private boolean moveSelection(boolean up) {
        Widget2 focused = getFocusedItem();
        if (focused != null && focused.lineCount > 2 && focused.scrollable && !focused.wrapText && leftKeyEnabled) {
            // The row shows pageSize lines at a time while it is scrolled.
            focused.viewport.visibleRows = focused.viewport.pageSize;
            if (up && focused.viewport.windowStart != 0) {
                focused.viewport.index = focused.viewport.windowStart;
                focused.viewport.previous();
                repaint();
                return true;
            }
            if (!up && focused.viewport.windowEnd != focused.viewport.count) {
                focused.viewport.index = focused.viewport.windowEnd - 1;
                focused.viewport.next();
                repaint();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns {handled, redraw}. The first overlay that is open takes the key, in this order:
     * soft-key menu, popup, open editor, date picker sub view. After those come LEFT/RIGHT on a
     * field with a date picker, and then LEFT/RIGHT on the banner carousel. Game actions used
     * here: 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT, 8 FIRE.
     */
    private boolean[] dispatchAction(int key) {
        Widget2 focused = getFocusedItem();
        boolean handled = false;
        boolean redraw = true;
        // An active menu takes every key: UP and DOWN move the highlight and FIRE runs the entry;
        // other keys are swallowed without a redraw.
        if (menu != null && menu.isActive()) {
            if (key == UP) {
                menuMove(true);
            } else if (key == DOWN) {
                menuMove(false);
            } else if (key == FIRE) {
                confirmAction();
            } else {
                redraw = false;
            }
            handled = true;
        } else if (popup != null && popup.shown) {
            if (key == UP) {
                popup.pageUp();
            } else if (key == DOWN) {
                popup.pageDown();
            } else if (key == FIRE) {
                confirmAction();
            } else {
                redraw = false;
            }
            handled = true;
        } else if (activeEditor != null) {
            if (key == UP) {
                activeEditor.moveUp();
            } else if (key == DOWN) {
                activeEditor.moveDown();
            } else if (key == FIRE) {
                confirmAction();
            } else {
                // multi-tap: count presses of the same key within one second
                if (lastKeyCode == -1 || lastKeyCode != key) {
                    lastKeyCode = key;
                    firstKeyTime = 0L;
                    repeatCount = -1;
                }
                nowTime = System.currentTimeMillis();
                if (firstKeyTime == 0L) {
                    firstKeyTime = nowTime;
                }
                // Presses of one key count up while each comes within a second of the last. For
                // example three presses of 2 give repeatCount 0, 1, 2, and a pause of a second or
                // more starts again at 0.
                if (lastKeyCode == key && nowTime - firstKeyTime < 1000L) {
                    repeatCount++;
                    firstKeyTime = nowTime;
                } else {
                    repeatCount = 0;
                    firstKeyTime = 0L;
                    lastKeyCode = key;
                }
                // The count wraps to 0 after 2 for most keys and after 3 for keys 7 and 9, so
                // those cycle through four values.
                if (key != KEY_NUM7 && key != KEY_NUM9 && repeatCount > 2 || repeatCount > 3) {
                    repeatCount = 0;
                }
                activeEditor.handleKey(key, repeatCount);
            }
            handled = true;
        } else if (inSubView) {
            if (key == FIRE) {
                confirmAction();
            } else if (focused instanceof TextField) {
                ((TextField) focused).datePicker.handleKey(key);
            }
            handled = true;
        } else if (focused instanceof TextField && ((TextField) focused).hasDatePicker && (key == RIGHT || key == LEFT)) {
            ((TextField) focused).datePicker.handleKey(key);
            ((TextField) focused).setText(((TextField) focused).datePicker.getDateText());
            handled = true;
        } else if (key != LEFT && key != RIGHT || !commandsEnabled || !bannerFocused || carousel == null
                || carousel.currentImage == null) {
            redraw = false;
        } else {
            // RIGHT advances the carousel and LEFT goes back. The rightPressed and leftPressed flags
            // choose which arrow sprite frame drawCarousel shows on each side.
            if (key == RIGHT) {
                carousel.rightPressed = true;
                carousel.advance(1);
            } else {
                carousel.leftPressed = true;
                carousel.advance(-1);
            }
            notifyMenu();
            handled = true;
        }
        return new boolean[]{handled, redraw};
    }

    /**
     * Runs select on the focused target: on the banner, the first extras entry's label is sent as
     * a command; otherwise the selected row or pinned bar, resolved to the focused leaf.
     * TextFields open or close the picker or open a TextBox, check items toggle, radio items
     * select, editors open or close, and any other item goes to onItemEvent.
     */
    public void activateSelected() {
        if (bannerFocused) {
            if (UJC.resources.extras != null && !UJC.resources.extras.isEmpty()) {
                ElementInfo link = (ElementInfo) UJC.resources.extras.elementAt(0);
                UJC.controller.handleCommand(link.label, bannerFocused);
            }
            return;
        }
        // Without bar focus, a selectedIndex outside the rows (such as -1) does nothing.
        if (!pinnedBarFocused && (selectedIndex < 0 || selectedIndex >= getItemCount())) {
            return;
        }
        Widget2 item;
        if (pinnedBarFocused) {
            item = resolveGroup(pinnedBar);
        } else {
            item = getItem(selectedIndex);
        }
        if (item == null) {
            return;
        }
        // A non-scrollable container acts through its focused leaf. Fields, editors and image
        // strips are taken as they are; check and radio items may need their split caption joined
        // first.
        if (item instanceof ItemContainer && !item.scrollable) {
            ItemContainer container = (ItemContainer) item;
            Widget2 target = resolveGroup(container);
            if (!(target instanceof TextField) && !(target instanceof EditItem) && !(target instanceof ImageTextItem)) {
                if (target instanceof CheckItem || target instanceof CheckBoxItem) {
                    // the caption may be split over several text items; join them to find the matching control
                    String text = target.content;
                    boolean joined = false;
                    int index = container.focusIndex;
                    int size = container.visibleItems.size();
                    index++;
                    for (; index < size; index++) {
                        Widget2 next = (Widget2) container.visibleItems.elementAt(index);
                        // Joining stops at the first entry that is not a focusable TextItem with
                        // the same id, or that is a line break or a kind 6 row.
                        if (!(next instanceof TextItem) || !target.id.equals(next.id) || !next.scrollable
                                || "\n".equals(next.content) || ((TextItem) next).kind == 6) {
                            break;
                        }
                        text = new StringBuffer().append(text).append(next.content).toString();
                        joined = true;
                    }
                    // Runs only when text was joined: the container child whose content equals the
                    // joined text is the control meant. A CheckItem toggles; a radio item of the
                    // same id clears its group and checks the focused visible entry.
                    for (int i = 0; joined && i < container.children.size(); i++) {
                        Widget2 child = (Widget2) container.children.elementAt(i);
                        if (text.equals(child.content)) {
                            if (child instanceof CheckItem) {
                                CheckItem check = (CheckItem) child;
                                check.checked = !check.checked;
                                break;
                            }
                            if (child instanceof CheckBoxItem && target.id.equals(child.id)) {
                                container.resetGroup(target.id);
                                ((CheckBoxItem) container.visibleItems.elementAt(container.focusIndex)).checked = true;
                                target = child;
                                break;
                            }
                        }
                    }
                    item = target;
                }
            } else {
                item = target;
            }
        }
        if (item instanceof TextField) {
            TextField field = (TextField) item;
            // Select in the date picker copies the picked date into the field and relays out the
            // enclosing container.
            if (inSubView) {
                inSubView = false;
                field.setText(field.datePicker.getDateText());
                if (item.inContainer) {
                    ((ItemContainer) getItem(selectedIndex)).layout();
                }
                System.gc();
            } else if (field.hasDatePicker) {
                field.datePicker.setDate(field.getText());
                field.datePicker.computeSizes();
                inSubView = true;
            } else if (field.getInputType() != 131072) {
                // The TextBox constructor throws when the text breaks the constraints or size, so
                // the editor opens again with empty text.
                try {
                    inputBox = new TextBox(field.inputTitle != null ? field.inputTitle : field.getContent(),
                            field.getText(), field.getMaxLength(), field.getInputType());
                } catch (Exception e) {
                    inputBox = new TextBox(field.inputTitle != null ? field.inputTitle : field.getContent(), "",
                            field.getMaxLength(), field.getInputType());
                }
                if (field.getCharset() != null) {
                    inputBox.setInitialInputMode(field.getCharset());
                }
                // OK and Back on the TextBox come back to commandAction; the ticker is paused and
                // the controller told while the editor is shown.
                inputBox.addCommand(okCommand);
                inputBox.addCommand(backCommand);
                inputBox.setCommandListener(this);
                if (UJC.controller.ticker != null) {
                    UJC.controller.ticker.paused = true;
                }
                UJC.canvasShown = false;
                UJC.switchScreen(inputBox);
                UJC.controller.onItemEvent(screenMode, item);
            }
        } else if (item instanceof CheckItem) {
            CheckItem check = (CheckItem) item;
            check.checked = !check.checked;
        } else if (item instanceof CheckBoxItem) {
            // A radio choice is reported only when the group's value really changes, and not when
            // no value was set before.
            String before = ((CheckBoxItem) item).getSelectedValue();
            ((CheckBoxItem) item).setSelected(true);
            ((CheckBoxItem) item).checked = true;
            if (before != null && !before.equals(((CheckBoxItem) item).getSelectedValue())) {
                UJC.controller.onItemEvent(screenMode, item);
            }
        } else if (item instanceof EditItem) {
            // A second select on an editor closes it and reports only a changed choice. The first
            // opens it and resets the multi-tap state so counting starts afresh.
            if (activeEditor != null) {
                int before = activeEditor.getSelectedIndex();
                activeEditor.setOpen(false, true);
                if (before != ((EditItem) item).getSelectedIndex()) {
                    UJC.controller.onItemEvent(screenMode, item);
                }
            } else {
                repeatCount = -1;
                firstKeyTime = 0L;
                lastKeyCode = -1;
                activeEditor = (EditItem) item;
                activeEditor.setOpen(true, true);
            }
        } else {
            UJC.controller.onItemEvent(screenMode, item);
        }
        repaint();
    }

    /**
     * Handles OK and Back from the TextBox. Commands within 500 ms of the last canvas key are
     * dropped. The field is the selected row or, for a container with a focused child, that
     * TextField.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable.equals(inputBox)) {
            if (System.currentTimeMillis() - lastKeyTime < 500L) {
                return;
            }
            Widget2 item = getItem(selectedIndex);
            boolean nested = false;
            TextField field = null;
            if (item instanceof ItemContainer && !item.scrollable && ((ItemContainer) item).focusIndex != -1) {
                Widget2 target = resolveGroup((ItemContainer) item);
                if (target instanceof TextField) {
                    item = target;
                    nested = true;
                }
            }
            if (item instanceof TextField) {
                field = (TextField) item;
            }
            if (field != null) {
                if (command.equals(okCommand)) {
                    // 2 and 5 are TextField.NUMERIC and DECIMAL. A lone "-" in such a field clears
                    // it and returns to the canvas; any other text is truncated by the controller
                    // and set on the field.
                    if (field.getInputType() != 2 && field.getInputType() != 5 || !inputBox.getString().equals("-")) {
                        String input = inputBox.getString();
                        String filtered = UJC.controller.truncateValue(item.id, input);
                        field.setText(filtered);
                        // A rejected value stays in the open box, already filtered, so the user
                        // can correct it.
                        if (!UJC.controller.acceptInput(item.id, filtered)) {
                            inputBox.setString(filtered);
                            return;
                        }
                        if (nested) {
                            ((ItemContainer) getItem(selectedIndex)).layout();
                        }
                        // acceptedText keeps the last accepted text, and Back restores it.
                        field.acceptedText = filtered;
                    } else {
                        field.setText("");
                        UJC.switchScreen(this);
                    }
                    inputBox = null;
                    if (UJC.controller.ticker != null) {
                        UJC.controller.ticker.paused = false;
                    }
                } else if (command.equals(backCommand)) {
                    // Back clears the caption highlight and restores the last accepted text, or
                    // empty text for a lone minus in a numeric field.
                    rebuildSelection(false);
                    if (field.getInputType() != 2 && field.getInputType() != 5 || !inputBox.getString().equals("-")) {
                        field.setText(field.acceptedText);
                    } else {
                        field.setText("");
                    }
                    UJC.switchScreen(this);
                    inputBox = null;
                    if (UJC.controller.ticker != null) {
                        UJC.controller.ticker.paused = false;
                    }
                }
            }
        }
    }

    /**
     * Id of the row, or of the focused leaf when the row is a container with a focused child; null
     * outside the rows.
     */
    public String getItemText(int index) {
        if (index >= 0 && index < getItemCount()) {
            Widget2 item = getItem(index);
            if (item instanceof ItemContainer && ((ItemContainer) item).focusIndex != -1) {
                Widget2 target = resolveGroup((ItemContainer) item);
                if (target != null) {
                    return target.id;
                }
            }
            return item.id;
        }
        return null;
    }

    private int getItemHeight(Widget2 item, int index) {
        if (item == null) {
            return 0;
        }
        // Kind 6 rows take exactly one list row, and image strips, containers and buttons use
        // their own height.
        if (item instanceof TextItem && ((TextItem) item).kind == 6) {
            return rowHeight;
        }
        if (item instanceof ImageTextItem) {
            return item.height;
        }
        if (item instanceof ItemContainer) {
            return item.height;
        }
        // A highlighted button takes no height, so it can share the row of the button before it.
        if (item instanceof MenuButton) {
            return ((MenuButton) item).highlighted ? 0 : item.height;
        }
        // Text rows: one lineStep plus insets, plus one more line when the row does not wrap and
        // has two or more lines, or all extra lines when it wraps. For example lineStep 20, insets
        // 4 and 3 wrapped lines give 64; the same unwrapped gives 44.
        int height = item.lineStep + item.getInsetHeight();
        if (!item.wrapText && item.lineCount >= 2) {
            height += 1 * item.lineStep;
        } else if (item.lineCount > 1) {
            height += (item.lineCount - 1) * item.lineStep;
        }
        // A row followed by a button gets 3 px extra space.
        if (!(item instanceof MenuButton) && getItem(index + 1) instanceof MenuButton) {
            height += 3;
        }
        return height;
    }

    /**
     * Counts rows from windowStart, starting at scrollOffset, until their height passes the list
     * height; the crossing row is counted. After it, highlighted buttons that follow a button are
     * counted too, up to buttonsPerRow of them, as buttons on the same line.
     */
    private int countVisible() {
        int bottom = scrollOffset;
        int count = 0;
        int limit = getListHeight() + 3;
        int buttons = 0;
        // For example width 240 and ellipsisWidth 20 give 237 / 23 = 10 buttons per line.
        int buttonsPerRow = (screenWidth - 3) / (MenuButton.ellipsisWidth + 3);
        for (int index = listState.windowStart; index < getItemCount(); index++) {
            bottom += getItemHeight(getItem(index), index);
            count++;
            if (bottom > limit) {
                Widget2 next = getItem(index + 1);
                if (!(next instanceof MenuButton)) {
                    return count;
                }
                MenuButton button = (MenuButton) next;
                buttons++;
                if (!(getItem(index) instanceof MenuButton) || !button.highlighted || buttons >= buttonsPerRow) {
                    return count;
                }
            }
        }
        return count;
    }

    /**
     * Sum of row heights from the first index, inclusive, to the second, exclusive.
     */
    private int sumItemHeights(int from, int to) {
        int total = 0;
        for (int i = from; i < to; i++) {
            total += getItemHeight(getItem(i), i);
        }
        return total;
    }

    /**
     * Rows, rounded up, covered by the rows in the clamped range; for example 40 px with rowHeight
     * 17 give 3. An empty range gives 0.
     */
    private int rowCountBetween(int from, int to) {
        int rows = 0;
        int count = getItemCount();
        if (to > count) {
            to = count;
        }
        if (from < 0) {
            from = 0;
        }
        if (from < to) {
            int total = sumItemHeights(from, to);
            rows = total / rowHeight;
            if (total % rowHeight > 0) {
                rows++;
            }
            if (rows == 0 && total > 0) {
                rows = 1;
            }
        }
        return rows;
    }

    /**
     * Reads "50%" as a share of base, so base 240 gives 120. "12px" and "12" give 12; blank, null
     * or unparsable text gives 0. A negative percentage is returned unscaled.
     */
    public static int parseDimension(String value, int base) {
        int result = 0;
        if (value != null && value.trim().length() > 0) {
            // 37 is the character code of '%'.
            if (value.indexOf(37) != -1) {
                String number = value.substring(0, value.indexOf(37));
                try {
                    result = Integer.parseInt(number);
                } catch (Exception e) {
                    result = 0;
                }
                if (result > 0) {
                    result = result * base / 100;
                }
            } else {
                String number;
                if (value.indexOf("px") != -1) {
                    number = value.substring(0, value.indexOf("px"));
                } else {
                    number = value;
                }
                try {
                    result = Integer.parseInt(number);
                } catch (Exception e) {
                    result = 0;
                }
            }
        }
        return result;
    }

    // Splits text into lines that fit the width, breaking at spaces where possible.
    public static Vector wrapText(String text, int indent, int maxHeight, boolean withScrollBar, Font font,
            boolean ignoreScrollBar, int width) {
        if (text != null) {
            Vector lines = new Vector();
            int lineWidth = 0;
            int reserve = 0;
            // 5 px are kept for a scroll bar only when one is wanted and the text is more than
            // twice the width.
            if (!ignoreScrollBar && withScrollBar && textWidth(text, font) > 2 * width) {
                reserve = 5;
            }
            // Text that fits is returned as one line as it is: no breaking at line breaks and no
            // reversal.
            if (font.stringWidth(text) <= width - indent) {
                lines.addElement(text);
                return lines;
            }
            // In right-to-left mode the text is reversed before breaking and each line is reversed
            // back afterwards, so the first line holds the end of the string; this is skipped when
            // UJC.platform contains the tested marker.
            if (UJC.platform.indexOf("SONYERICSSON") == -1 && rtlMode) {
                text = reverseString(text);
            }
            // For example width 237, indent 2 and no reserve give 230.
            int maxWidth = width - reserve - indent - 5;
            char[] chars = text.toCharArray();
            StringBuffer buffer = new StringBuffer();
            int totalHeight = 3;
            int lineStep = font.getHeight() + 3;
            int space = 32;
            for (int i = 0; i < chars.length; i++) {
                if (buffer == null) {
                    buffer = new StringBuffer();
                }
                char c = chars[i];
                // A tab is stored and measured as four spaces.
                if (c != '\t') {
                    buffer.append(c);
                    lineWidth += font.charWidth(c);
                } else {
                    buffer.append((char) space).append((char) space).append((char) space).append((char) space);
                    lineWidth += 4 * font.charWidth((char) space);
                }
                // A line ends when its width reaches maxWidth or at a line break, which is not
                // kept.
                if (lineWidth >= maxWidth || c == '\n') {
                    lineWidth = 0;
                    String line = buffer.toString();
                    if (line != null) {
                        if (c == '\n') {
                            lines.addElement(line.substring(0, line.length() - 1));
                        } else if (c == '\t') {
                            lines.addElement(line.substring(0, line.length() - 4));
                            i--;
                        } else if (c != space && i != 0) {
                            // step back to the last space so the word moves to the next line
                            int back = i;
                            back--;
                            char previous = chars[back];
                            int last = line.length() - 1;
                            buffer.deleteCharAt(last);
                            // Deletes characters back to the last space. For example "ab cd",
                            // breaking at 'd', gives the line "ab " and resumes at "cd". Without
                            // any space the whole over-long line is kept as a hard break.
                            for (; previous != space && back > 0 && last > 0; back--, previous = chars[back]) {
                                last--;
                                buffer.deleteCharAt(last);
                            }
                            if (back != 0 && buffer.toString().trim().length() != 0) {
                                i = back;
                                lines.addElement(buffer.toString());
                            } else {
                                lines.addElement(line);
                            }
                        } else {
                            lines.addElement(line);
                        }
                        // Only the lines ended inside the loop count towards maxHeight; once a
                        // positive maxHeight is passed, the rest of the text is dropped.
                        totalHeight += lineStep;
                    }
                    buffer = null;
                    if (maxHeight > 0 && maxHeight < totalHeight) {
                        break;
                    }
                }
            }
            // Whatever is left after the loop becomes the last line.
            if (buffer != null) {
                lines.addElement(buffer.toString());
            }
            if (UJC.platform.indexOf("SONYERICSSON") == -1 && rtlMode) {
                Vector reversed = new Vector();
                for (int i = 0; i < lines.size(); i++) {
                    reversed.addElement(reverseString((String) lines.elementAt(i)));
                }
                lines = reversed;
            }
            return lines;
        }
        return null;
    }

    /**
     * Returns the characters in reverse order.
     */
    private static String reverseString(String text) {
        char[] chars = text.toCharArray();
        char[] reversed = new char[chars.length];
        int target = 0;
        int source = chars.length - 1;
        while (source >= 0) {
            reversed[target] = chars[source];
            source--;
            target++;
        }
        return new String(reversed);
    }

    /**
     * Hidden during an indeterminate status: the page is redrawn once under the bubble when shown
     * again.
     */
    public void hideNotify() {
        if (UJC.progressShown && UJC.messageHandler.progressView.indeterminate) {
            repaintNeeded = true;
        }
    }

    public void sizeChanged(int width, int height) {
        // One call is skipped after sizeReady is cleared; showPopup sets it back before this
        // check.
        if (!sizeReady) {
            sizeReady = true;
            return;
        }
        screenWidth = width;
        UJC.pointerEvents = hasPointerEvents();
        // Header height becomes the header image height when the image is at least as tall as the
        // old value, otherwise the body font height; the same rule is applied to the current,
        // pending and default styles.
        UJC.currentStyle.headerHeight = UJC.currentStyle.image != null
                && UJC.currentStyle.headerHeight <= UJC.currentStyle.imageHeight
                ? UJC.currentStyle.imageHeight : UJC.currentStyle.bodyFont.getHeight();
        UJC.currentStyle.footerHeight = UJC.currentStyle.detailFont.getHeight();
        if (UJC.pendingStyle != null) {
            UJC.pendingStyle.headerHeight = UJC.pendingStyle.image != null
                    && UJC.pendingStyle.headerHeight <= UJC.pendingStyle.imageHeight
                    ? UJC.pendingStyle.imageHeight : UJC.pendingStyle.bodyFont.getHeight();
            UJC.pendingStyle.footerHeight = UJC.pendingStyle.detailFont.getHeight();
        }
        if (UJC.defaultStyle != null) {
            UJC.defaultStyle.headerHeight = UJC.defaultStyle.image != null
                    && UJC.defaultStyle.headerHeight <= UJC.defaultStyle.imageHeight
                    ? UJC.defaultStyle.imageHeight : UJC.defaultStyle.bodyFont.getHeight();
            UJC.defaultStyle.footerHeight = UJC.defaultStyle.detailFont.getHeight();
        }
        // Same top and row metrics as initLayout, taken from the current style.
        topOffset = UJC.currentStyle.headerHeight;
        if (titleEnabled) {
            topOffset += UJC.currentStyle.titleFont.getHeight();
        }
        lineHeight = UJC.currentStyle.defaultFont.getHeight() + 6;
        rowHeight = lineHeight - 3;
        // The menu was laid out for the old size, so it is closed.
        if (menu != null && menu.isActive()) {
            menu.setActive(false);
        }
        // Each row gets the screen width minus the 3 px scroll bar column.
        Widget2.defaultWidth = screenWidth - 3;
        screenHeight = height;
        // The page background is decoded for the area above the footer.
        loadBackground(screenHeight - UJC.currentStyle.footerHeight);
        if (carousel != null && carousel.currentImage != null) {
            carousel.fitToScreen();
        }
        if (pinnedBar != null) {
            pinnedBar.attachChildren();
        }
        // Rows are laid out again, buttons refreshed, and the row offset rebuilt from windowStart.
        // When the rows below windowStart no longer fill the list, it scrolls back until they do
        // or the top is reached.
        layoutItems();
        refreshItems();
        clampScroll();
        int listHeight = getListHeight();
        int contentHeight = sumItemHeights(listState.windowStart, listState.count) + scrollOffset;
        while (contentHeight < listHeight) {
            scrollBack();
            contentHeight = sumItemHeights(listState.windowStart, listState.count) + scrollOffset;
            if (scrollOffset >= 0 && listState.windowStart == 0) {
                break;
            }
        }
        // Page size, ticker text and scroll bar all depend on the new geometry, so they are
        // rebuilt after the scroll position is settled.
        listState.pageSize = countVisible();
        ScrollingText ticker = UJC.controller.ticker;
        if (ticker != null) {
            ticker.clearText();
            if (ticker.active) {
                ticker.running = false;
                ticker.show(ticker.title, ticker.icon, ticker.titleFont, ticker.selectable);
            }
        }
        // The bar exists only when more rows exist than fit on one page.
        if (listState.count > listState.pageSize) {
            if (scrollBar == null) {
                scrollBar = new ScrollBar();
            }
            scrollBar.setBounds(screenWidth, getListHeight() + 3, 0, 0, topOffset);
        } else {
            scrollBar = null;
        }
        // An open popup is reloaded and realigned, and its scroll bar dropped.
        if (popup != null && popup.shown) {
            popup.reload();
            popup.alignWindow();
            popup.scrollBar = null;
        }
        if (menu != null) {
            // Menus take 80 % of the new width.
            ItemList2.listWidth = screenWidth * 80 / 100;
            menu.reset();
        }
        // The status bubble and status lines take the new style and footer height.
        if (UJC.progressShown) {
            if (UJC.messageHandler.progressView.indeterminate) {
                statusFont = UJC.currentStyle.labelFont;
                statusColor = UJC.currentStyle.statusBackColor;
                statusTextColor = UJC.currentStyle.labelFontColor;
                repaintNeeded = true;
            }
            footerHeight = UJC.currentStyle.footerHeight;
            UJC.messageHandler.progressView.layoutLines();
        }
        // An open date picker recomputes its layout for the new size.
        if (inSubView) {
            Widget2 item = getItem(selectedIndex);
            if (item instanceof TextField && ((TextField) item).hasDatePicker) {
                ((TextField) item).datePicker.computeSizes();
            }
        }
        // Vertical alignment runs last, after the final row heights are known.
        alignItems();
        repaint();
    }

    /**
     * Resets each row to one line of its font: height is the font height (+3 for fields, editors
     * and buttons) and lineStep is height + 3, so a 16 px font gives a field 19 and 22. Kind 4
     * text rows keep their sizes; containers then lay out, others run onShow.
     */
    public void layoutItems() {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            Widget2 item = (Widget2) items.elementAt(i);
            if (!(item instanceof TextItem) || ((TextItem) item).kind != 4) {
                item.height = item.font.getHeight();
                item.availWidth = Widget2.defaultWidth;
                if (item instanceof TextField || item instanceof EditItem || item instanceof MenuButton) {
                    item.height += 3;
                }
                item.lineStep = item.height + 3;
            }
            if (item instanceof ItemContainer) {
                ((ItemContainer) item).layout();
            } else {
                item.onShow();
            }
        }
    }

    /**
     * Only stores the press point; the whole gesture is decided on release.
     */
    public void pointerPressed(int x, int y) {
        pressY = y;
        pressX = x;
    }

    /**
     * A gesture of at most 5 px in both axes is a tap. A longer sideways gesture on an image strip
     * or horizontal bar scrolls it; any other longer gesture scrolls vertically.
     */
    public void pointerReleased(int x, int y) {
        if (UJC.controller.ticker != null && UJC.controller.ticker.wrapping) {
            UJC.controller.ticker.clearText();
        }
        int dy = y - pressY;
        int dx = x - pressX;
        if (dy <= 5 && dy >= -5 && dx <= 5 && dx >= -5) {
            // a tap: soft keys in the footer, otherwise the content
            if (y > screenHeight - UJC.currentStyle.footerHeight) {
                if (x > 0 && x < screenWidth / 2) {
                    confirmAction();
                } else if (x >= screenWidth / 2) {
                    cancelAction();
                }
            } else if (!UJC.progressShown) {
                handleTap(x, y);
            }
            return;
        }
        // The status screen ignores drags.
        if (UJC.progressShown) {
            return;
        }
        boolean verticalDrag = true;
        // Dragging left scrolls with RIGHT and dragging right with LEFT, by the dragged distance.
        // For example a 40 px drag with rowHeight 17 makes three scrollItem steps.
        if (dx >= 5 || dx <= -5) {
            verticalDrag = false;
            int index = findItemAt(pressX, pressY);
            Widget2 item = getItem(index);
            if (item instanceof ImageTextItem && ((ImageTextItem) item).sprite != null
                    || item instanceof ItemContainer && ((ItemContainer) item).horizontalBar != null) {
                int distance = x - pressX;
                int direction;
                if (distance < 0) {
                    dragOffset = -distance;
                    direction = RIGHT;
                } else {
                    dragOffset = distance;
                    direction = LEFT;
                }
                if (item instanceof ImageTextItem) {
                    dragging = true;
                    while (dragOffset > 0) {
                        scrollItem((ImageTextItem) item, direction);
                    }
                    dragging = false;
                    dragOffset = -1;
                    repaint();
                } else if (item instanceof ItemContainer) {
                    dragging = true;
                    // Dragging a container row also moves the selection to it, blurring the old
                    // row.
                    if (index != selectedIndex) {
                        Widget2 previous = getItem(selectedIndex);
                        if (previous != null) {
                            previous.onBlur();
                        }
                    }
                    ((ItemContainer) item).scrollBy(direction, dragOffset);
                    selectedIndex = index;
                    dragging = false;
                    dragOffset = -1;
                    repaint();
                }
            } else {
                // Sideways drags elsewhere count as vertical ones.
                verticalDrag = true;
            }
        }
        // A vertical drag counts only when it starts inside the list band.
        if (verticalDrag && (dy >= 5 || dy <= -5) && pressY <= screenHeight - UJC.currentStyle.footerHeight
                && pressY >= contentTop) {
            // Open overlays take the drag first: menu, then popup, then editor.
            if (menu != null && menu.isActive()) {
                if (pressY > menu.top && pressX < menu.contentWidth) {
                    menu.scrollBy(dy);
                    repaint();
                }
            } else if (popup != null && popup.shown) {
                if (y > popup.computeTop()) {
                    popup.scrollBy(dy);
                    repaint();
                }
            } else if (activeEditor != null) {
                if (pressY > activeEditor.top && pressY < activeEditor.getBottom()) {
                    activeEditor.scrollBy(dy);
                    repaint();
                }
            } else {
                // The row under the press decides the action. A non-scrollable row drags the list;
                // a focused field inside a container with its own scroll bar is scrolled instead.
                Widget2 item = getItem(findItemAt(pressX, pressY));
                if (item instanceof ItemContainer && ((ItemContainer) item).focusIndex != -1) {
                    Widget2 target = resolveGroup((ItemContainer) item);
                    if (target instanceof TextField && target.scrollBar != null) {
                        item = target;
                    }
                }
                if (item != null && !item.scrollable) {
                    dragBy(dy);
                    return;
                }
                // A row with its own scroll bar moves one line per rowHeight of drag, a downward
                // drag moving up. For example 40 px with rowHeight 17 give up to three moves,
                // stopping early at the row's end.
                if (item != null && item.scrollBar != null) {
                    boolean up = dy > 0;
                    if (dy < 0) {
                        dy = -dy;
                    }
                    for (boolean moved = true; dy > 0 && moved; moved = moveSelection(up), dy -= rowHeight) {
                    }
                } else {
                    // A scrollable row without a scroll bar, or no row at all, drags the whole
                    // list.
                    dragBy(dy);
                }
            }
        }
    }

    /**
     * Routes a tap by what is under it, in order: popup, menu, strip arrows, banner, pinned bar,
     * date picker, open editor, list rows and finally the scroll bar column.
     */
    private void handleTap(int x, int y) {
        // With a popup shown only its scroll bar column acts: taps above the thumb page up and
        // below it page down. Other taps are ignored.
        if (popup != null && popup.shown) {
            ScrollBar bar = popup.scrollBar;
            if (bar != null) {
                int distance = rtlMode ? x - bar.left : bar.left + bar.width - x;
                if (distance >= 0 && distance < 3 && y > bar.top && y < bar.bottom) {
                    if (y < bar.thumbTop) {
                        popup.pageUp();
                    } else if (y > bar.thumbBottom) {
                        popup.pageDown();
                    }
                    repaint();
                }
            }
            return;
        }
        // A tap inside the menu goes to it; a tap anywhere else closes it.
        if (menu != null && menu.isActive()) {
            if (menu.contentWidth - x >= 0 && y > menu.top && y < menu.top + menu.contentHeight) {
                menu.handlePointer(x, y, this);
            } else {
                menu.setActive(false);
            }
            repaint();
        } else if (y > contentTop + 3) {
            // Arrow zones of image strips are checked before anything else in the content.
            if (handleArrowTap(x, y)) {
                return;
            }
            boolean leftBanner = false;
            // The banner zone lies between the two content bottoms; the carousel has priority over
            // the ticker.
            boolean onCarousel = carousel != null && carousel.currentImage != null && !UJC.progressShown
                    && y > getContentBottom(false) && y < getContentBottom(true);
            boolean onBanner = UJC.controller.ticker != null && UJC.controller.ticker.active
                    && y > getContentBottom(false) && y < getContentBottom(true);
            if (commandsEnabled && activeEditor == null && (onCarousel || onBanner)
                    && y < screenHeight - UJC.currentStyle.footerHeight) {
                // The first tap on a selectable ticker banner moves focus there from the list and
                // the bar; notifyMenu rebuilds the soft keys for the banner.
                if (onBanner && UJC.controller.ticker.selectable && !bannerFocused) {
                    bannerFocused = true;
                    Widget2 selected = getItem(selectedIndex);
                    if (selected != null) {
                        selected.onBlur();
                        selectedIndex = -1;
                    }
                    notifyMenu();
                    if (pinnedBar != null && pinnedBarFocused) {
                        pinnedBarFocused = false;
                        pinnedBar.onBlur();
                    }
                    repaint();
                } else if (onCarousel && carousel.imageCount > 0 && carousel.selectable) {
                    int edge = UJC.resources.iconImage == null ? UJC.resources.arrowImageWidth
                            : UJC.resources.iconWidth;
                    if (x < edge) {
                        keyPressed(LEFT);
                    } else if (x > screenWidth - edge) {
                        keyPressed(RIGHT);
                    } else if (bannerFocused) {
                        activateSelected();
                    } else {
                        bannerFocused = true;
                        Widget2 selected = getItem(selectedIndex);
                        if (selected != null) {
                            selected.onBlur();
                            selectedIndex = -1;
                        }
                        notifyMenu();
                        if (pinnedBar != null && pinnedBarFocused) {
                            pinnedBarFocused = false;
                            pinnedBar.onBlur();
                        }
                        repaint();
                    }
                }
                return;
            }
            // leftBanner records that this tap took focus from the banner or bar. A tap that then
            // lands on nothing focusable gives the banner its focus back further down.
            if (commandsEnabled && bannerFocused) {
                bannerFocused = false;
                leftBanner = true;
                notifyMenu();
            }
            // Taps on the pinned bar go to it; when it takes the tap, focus moves from the list to
            // the bar.
            if (!inSubView && pinnedBar != null && y > pinnedBar.originY
                    && y < pinnedBar.originY + pinnedBar.height) {
                if (pinnedBar.handlePointer(x, y, this)) {
                    Widget2 selected = getItem(selectedIndex);
                    if (selected != null) {
                        selected.onBlur();
                    }
                    selectedIndex = -1;
                    pinnedBarFocused = true;
                }
                repaint();
                return;
            }
            if (pinnedBar != null && pinnedBarFocused) {
                pinnedBarFocused = false;
                leftBanner = true;
                pinnedBar.onBlur();
            }
            // In the date picker a tap that closes it copies the picked date into the field.
            if (inSubView) {
                Widget2 item = getItem(selectedIndex);
                if (item instanceof ItemContainer) {
                    item = resolveGroup((ItemContainer) item);
                }
                TextField field = (TextField) item;
                if (field.datePicker.handlePointer(x, y)) {
                    if (!inSubView) {
                        field.setText(field.datePicker.getDateText());
                    }
                    repaint();
                }
            } else {
                // 3 px are kept for the list scroll bar column while it exists.
                int barWidth = 0;
                if (scrollBar != null) {
                    barWidth = 3;
                }
                // A focused field, editor or check item inside a container is resolved for the
                // tap.
                Widget2 selected = getItem(selectedIndex);
                if (selected instanceof ItemContainer && !selected.scrollable
                        && ((ItemContainer) selected).focusIndex != -1) {
                    Widget2 target = resolveGroup((ItemContainer) selected);
                    if (target instanceof TextField || target instanceof EditItem || target instanceof CheckItem
                            || target instanceof CheckBoxItem) {
                        selected = target;
                    }
                }
                // A tap outside the open editor's box closes it and selects the tapped row,
                // estimated as (y - topOffset) / lineHeight + windowStart; for example y 100,
                // topOffset 40 and lineHeight 20 give windowStart + 3.
                if (activeEditor != null) {
                    boolean inside = rtlMode ? x > activeEditor.originX + 3
                            : activeEditor.originX + Widget2.defaultWidth - x >= 0;
                    if (!inside || y <= activeEditor.top || y >= activeEditor.getBottom()) {
                        activeEditor.setOpen(false, false);
                        int row = (y - topOffset) / lineHeight + listState.windowStart;
                        if (row < getItemCount() && row >= 0) {
                            Widget2 rowItem = getItem(row);
                            if (rowItem != null && rowItem.scrollable) {
                                setSelectedItem(row);
                            }
                            repaint();
                            return;
                        }
                        repaint();
                        return;
                    }
                    activeEditor.handlePointer(x, y, this);
                    repaint();
                } else {
                    // Taps outside the scroll bar column hit list rows; taps in it page the list.
                    boolean inList = rtlMode ? x > barWidth + 2 : screenWidth - x > barWidth;
                    if (inList) {
                        int index = findItemAt(x, y);
                        // A page with nothing focusable only repaints.
                        if (findSelectable(true) == -1) {
                            repaint();
                            return;
                        }
                        if (index < getItemCount() && index >= 0) {
                            Widget2 item = getItem(index);
                            if (item != null) {
                                // A container row lets the container pick the child; when it does,
                                // the selection moves to that row.
                                if (item instanceof ItemContainer && ((ItemContainer) item).hasFocusableChild) {
                                    if (((ItemContainer) item).handlePointer(x, y, this)) {
                                        if (selectedIndex != index && selectedIndex != -1) {
                                            Widget2 previous = getItem(selectedIndex);
                                            if (previous != null) {
                                                previous.onBlur();
                                            }
                                        }
                                        selectedIndex = index;
                                        repaint();
                                    }
                                } else if (item.scrollable) {
                                    // A tap on the focused row pages inside its own scroll bar
                                    // when hit there, and otherwise activates the row.
                                    if (item.focused) {
                                        if (item.scrollBar != null) {
                                            ScrollBar bar = item.scrollBar;
                                            int distance = rtlMode ? x - bar.left : bar.left + bar.width - x;
                                            if (distance >= 0 && distance < barWidth && y > bar.top && y < bar.bottom) {
                                                if (y < bar.thumbTop) {
                                                    moveSelection(true);
                                                } else if (y > bar.thumbBottom) {
                                                    moveSelection(false);
                                                }
                                                return;
                                            }
                                            activateSelected();
                                        } else {
                                            activateSelected();
                                        }
                                    } else {
                                        // A tap on another focusable row focuses it. The window
                                        // moves forward while the row lies past the visible page,
                                        // then offset is rebuilt in rows.
                                        setSelectedItem(index);
                                        while (selectedIndex >= listState.windowStart + countVisible()) {
                                            listState.windowEnd++;
                                            listState.windowStart++;
                                        }
                                        listState.offset = rowCountBetween(0, listState.windowStart);
                                        repaint();
                                    }
                                } else if (leftBanner) {
                                    bannerFocused = true;
                                    notifyMenu();
                                }
                            }
                            return;
                        }
                        // Below the last row only a banner focus lost to this tap is given back.
                        if (leftBanner) {
                            if (carousel != null && carousel.currentImage != null) {
                                bannerFocused = true;
                                notifyMenu();
                            }
                            repaint();
                        }
                        return;
                    }
                    // The tap is in the scroll bar column.
                    scrollToPoint(y);
                }
            }
        } else if (inSubView && y > UJC.currentStyle.headerHeight
                && y < UJC.currentStyle.headerHeight + UJC.currentStyle.defaultFont.getHeight()) {
            // In the picker view the header strip, one default font line tall, goes to the picker.
            Widget2 item = getItem(selectedIndex);
            if (item instanceof ItemContainer) {
                item = resolveGroup((ItemContainer) item);
            }
            if (((TextField) item).datePicker.handlePointer(x, y)) {
                repaint();
            }
        }
    }

    /**
     * Pages the list by one list height when the tap is above or below the thumb, then moves focus
     * in that direction.
     */
    private void scrollToPoint(int y) {
        if (listState.count > listState.pageSize && scrollBar != null) {
            // Room to scroll, in pixels, consumed one rowHeight per step.
            int remaining = getListHeight() + 3;
            if (y < scrollBar.thumbTop) {
                for (; remaining > 0; remaining -= rowHeight) {
                    scrollBack();
                    if (listState.offset == 0) {
                        break;
                    }
                }
                repaint();
                moveFocus(UP);
            } else if (y > scrollBar.thumbBottom) {
                // windowEnd is rebuilt after each step, since scrollForward reads it on the next
                // one.
                while (remaining > 0) {
                    scrollForward();
                    remaining -= rowHeight;
                    listState.windowEnd = listState.windowStart + countVisible();
                }
                repaint();
                moveFocus(DOWN);
            }
            if (y < scrollBar.thumbTop || y > scrollBar.thumbBottom) {
                repaint();
            }
        }
    }

    /**
     * Out-of-range indexes, such as selectedIndex -1, give null, and many callers rely on that
     * instead of checking bounds.
     */
    public Widget2 getItem(int index) {
        synchronized (items) {
            if (index >= 0 && index < items.size()) {
                return (Widget2) items.elementAt(index);
            }
            return null;
        }
    }

    private void appendItem(Widget2 item) {
        synchronized (items) {
            items.addElement(item);
        }
        // Adding a button triggers a refresh of all buttons, which may shift windowStart past
        // highlighted ones.
        if (item instanceof MenuButton) {
            refreshItems();
        }
    }

    public int getItemCount() {
        int size;
        synchronized (items) {
            size = items.size();
        }
        return size;
    }

    /**
     * Returns -1 when the selection lies below the scroll window.
     */
    public int getSelectedIndex() {
        if (listState != null && selectedIndex > listState.windowEnd) {
            return -1;
        }
        return selectedIndex;
    }

    public void showPopup(String message, Object image, int imageIndex, String leftAction, String rightAction,
            int style) {
        // Re-arms sizeChanged so a size change while the popup is shown is not skipped.
        sizeReady = true;
        popup = new ItemList(message, lineHeight, leftAction, rightAction, image);
        // The text is wrapped with an indent of 14, one popup row per line.
        Vector lines = wrapText(message, 14, 0, false, UJC.currentStyle.defaultFont, true, Widget2.defaultWidth);
        if (lines != null && lines.size() > 0) {
            int count = lines.size();
            // An icon row comes first when an image is given, or when an index is given and an
            // icon sheet is loaded; it is square, lineHeight - 3 or the sheet's icon height.
            if (imageIndex > -1 && UJC.resources.iconImage != null || image != null) {
                Widget2 icon = new ImageTextItem(null, null, image, imageIndex, (byte) 0, false, 1, (byte) 0, null,
                        null, null);
                int size = lineHeight - 3;
                if (UJC.resources.iconImage != null) {
                    size = UJC.resources.iconHeight;
                }
                icon.setImageSpecs(Integer.toString(size), Integer.toString(size));
                popup.addItem(icon);
            }
            for (int i = 0; i < count; i++) {
                popup.addItem(new TextItem((String) lines.elementAt(i), -1));
            }
        }
        popup.shown = true;
        // Opening a popup pauses the ticker and closes the menu.
        if (UJC.controller.ticker != null) {
            UJC.controller.ticker.paused = true;
        }
        if (menu != null && menu.isActive()) {
            menu.setActive(false);
        }
        repaint();
        UJC.controller.loading = false;
        System.gc();
    }

    /**
     * Resets the canvas for a new page: soft keys, selection, popup, editor, backgrounds, bar,
     * focus flags and scrolling; the title and layout come from initLayout.
     */
    public void showPage(String title, byte mode, boolean showTitle, boolean rightToLeft) {
        // The first page after backLabel is set creates the back command and clears the startup
        // splash and resources.
        if (backCommand == null && backLabel != null) {
            backCommand = new Command(backLabel, Command.CANCEL, 2);
            UJC.progressShown = false;
            splashImage = null;
            UJC.resources.reset();
        }
        menu = null;
        rightSoftText = null;
        selectedIndex = -1;
        popup = null;
        if (UJC.controller.ticker != null) {
            UJC.controller.ticker.paused = false;
        }
        screenMode = mode;
        titleEnabled = showTitle;
        scrollOffset = 0;
        // initLayout creates a fresh listState, so every page starts scrolled to the top.
        initLayout(title);
        System.gc();
        // Rows are cleared under the same lock as every other access to them.
        synchronized (items) {
            items.removeAllElements();
        }
        backgroundColor = -1;
        activeEditor = null;
        headerBackground = null;
        pageBackground = null;
        footerBackground = null;
        alignment = 0;
        pinnedBar = null;
        pinnedBarFocused = false;
        bannerFocused = false;
        rtlMode = rightToLeft;
        needsScroll = false;
    }

    /**
     * Refreshes count, page size and total rows. A remainder over 3 px adds a row: with rowHeight
     * 17, 100 px give 6 rows and 88 px give 5.
     */
    public void initListState() {
        if (listState != null) {
            listState.count = getItemCount();
            listState.pageSize = countVisible();
            listState.totalRows = sumItemHeights(0, listState.count) / rowHeight;
            if (sumItemHeights(0, listState.count) % rowHeight > 3) {
                listState.totalRows++;
            }
            if (listState.count > 0) {
                // windowEnd sits pageSize rows after windowStart, capped at the last row.
                listState.windowEnd = listState.pageSize + listState.windowStart;
                if (listState.windowEnd >= listState.count) {
                    listState.windowEnd = listState.count - 1;
                }
            } else {
                listState.windowStart = 0;
                listState.windowEnd = 0;
            }
        }
    }

    // Vertically centres or bottom-aligns a page whose items all fit on the screen.
    public void alignItems() {
        int count = getItemCount();
        int visible = countVisible();
        // Alignment applies only when every row fits on one page; otherwise all fixed positions
        // are cleared.
        if (count > 0 && count == visible) {
            int centeredCount = 0;
            // Page alignment 16 keeps the normal flow.
            if (alignment == 16) {
                return;
            }
            // Page alignment 2 centres and 32 bottom-aligns the block by giving the first row a
            // fixedY. For example listHeight 200, rows 120 and topOffset 40 give 83 when centred
            // and 123 at the bottom.
            if (alignment == 32 || alignment == 2) {
                int listHeight = getListHeight();
                int total = sumItemHeights(centeredCount, count);
                if (listHeight > total) {
                    Widget2 first = getItem(0);
                    first.fixedY = topOffset + 3;
                    switch (alignment) {
                        case 2:
                            first.fixedY += (listHeight - total) / 2;
                            break;
                        case 32:
                            first.fixedY += listHeight - total;
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            // Otherwise rows with their own alignment 2, 6 or 10 count as centred.
            for (int i = 0; i < visible; i++) {
                Widget2 item = getItem(i);
                if (item.alignment == 2 || item.alignment == 6 || item.alignment == 10) {
                    centeredCount++;
                }
            }
            if (centeredCount > 0) {
                int firstCentered;
                // When only some rows are centred, the first of them starts the centred block.
                if (centeredCount != visible) {
                    firstCentered = -1;
                    for (int i = 0; i < visible; i++) {
                        Widget2 item = getItem(i);
                        if (item.alignment == 2 || item.alignment == 6 || item.alignment == 10) {
                            firstCentered = i;
                            break;
                        }
                    }
                } else {
                    firstCentered = 0;
                }
                if (firstCentered >= 0) {
                    int listHeight = getListHeight();
                    if (firstCentered == 0) {
                        int total = sumItemHeights(firstCentered, count);
                        if (listHeight > total) {
                            getItem(0).fixedY = topOffset + (listHeight - total) / 2 + 3;
                        }
                    } else {
                        // Only the rows from the first centred one are centred, in the space left
                        // below the rows above it. For example 50 px above, list 200 and 90 px of
                        // rest give fixedY = topOffset + 50 + 30.
                        int above = sumItemHeights(0, firstCentered);
                        if (listHeight > above) {
                            int free = listHeight - above;
                            int rest = sumItemHeights(firstCentered, count);
                            if (free > rest) {
                                getItem(firstCentered).fixedY = topOffset + above + (free - rest) / 2;
                            }
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < count; i++) {
                getItem(i).fixedY = 0;
            }
        }
    }

    /**
     * Reads the size and prepares the page: a back buffer only when the platform does not double
     * buffer, a fresh listState, the title, and the row metrics. A 14 px default font gives
     * lineHeight 20 and rowHeight 17.
     */
    public void initLayout(String title) {
        screenWidth = getWidth();
        screenHeight = getHeight();
        backBuffer = isDoubleBuffered() ? null : Image.createImage(screenWidth, screenHeight);
        listState = new ScrollState();
        pageTitle = title;
        UJC.currentStyle.footerHeight = UJC.currentStyle.detailFont.getHeight();
        topOffset = UJC.currentStyle.headerHeight;
        if (titleEnabled) {
            topOffset += UJC.currentStyle.titleFont.getHeight();
        }
        lineHeight = UJC.currentStyle.defaultFont.getHeight() + 6;
        rowHeight = lineHeight - 3;
        layoutTitle();
    }

    /**
     * Needs non-empty text, since the last character is read first. It counts the characters that
     * fit from the start, or from the end in RTL. If some do not fit, the last two fitting ones
     * are replaced by "..." and a closing quote is kept; for example 7 fitting characters of
     * "Hello world" give "Hello...".
     */
    public static String ellipsize(String text, int maxWidth, Font font) {
        char[] chars = text.toCharArray();
        StringBuffer buffer = new StringBuffer();
        int length = chars.length;
        int width = 0;
        char quote = chars[length - 1];
        if (rtlMode) {
            quote = chars[0];
        }
        int fitted = 0;
        int position = 0;
        if (rtlMode) {
            position = length - 1;
        }
        while (fitted < length) {
            width += font.charWidth(chars[position]);
            if (width > maxWidth) {
                break;
            }
            fitted++;
            if (rtlMode) {
                position--;
                continue;
            }
            position++;
        }
        if (fitted < length) {
            boolean quoted = false;
            int skip = 1;
            if (quote == '\'' || quote == '"') {
                quoted = true;
                skip++;
            }
            // In RTL the kept part is the tail of the text, with "..." and any quote in front of
            // it.
            if (rtlMode) {
                if (quoted) {
                    buffer.append(quote);
                }
                buffer.append("...");
                if (position + 2 != length) {
                    buffer.append(text.substring(position + skip));
                } else {
                    buffer.append(text.substring(length - skip));
                }
            } else {
                buffer.append(text.substring(0, fitted - 2));
                buffer.append("...");
                if (quoted) {
                    buffer.append(quote);
                }
            }
            return buffer.toString();
        }
        return text;
    }

    /**
     * The page title goes into the header when the subtitle row is off. Otherwise the header shows
     * the default title. Header width leaves 12 px plus the logo, and no logo space with motorolaDevice.
     */
    private void layoutTitle() {
        subtitleLine = pageTitle != null ? pageTitle : defaultTitle;
        if (subtitleLine != null && !titleEnabled) {
            titleLine = subtitleLine;
            subtitleLine = null;
        } else {
            titleLine = defaultTitle;
        }
        if (titleLine != null && titleLine.trim().length() > 0) {
            titleLine = ellipsize(titleLine, screenWidth - (12 + (UJC.currentStyle.logo != null && !UJC.motorolaDevice
                    ? UJC.currentStyle.logo.getWidth() : 0)), UJC.currentStyle.bodyFont);
        }
        if (subtitleLine != null && subtitleLine.trim().length() > 0) {
            // The title row uses the full width and the title font.
            subtitleLine = ellipsize(subtitleLine.trim(), screenWidth, UJC.currentStyle.titleFont);
        }
    }

    private void drawHeader(Graphics graphics) {
        // A header image taller than the stored height grows the header to fit.
        if (UJC.currentStyle.image != null) {
            UJC.currentStyle.headerHeight = UJC.currentStyle.image.getHeight() > UJC.currentStyle.headerHeight
                    ? UJC.currentStyle.image.getHeight() : UJC.currentStyle.headerHeight;
        }
        graphics.setClip(0, 0, screenWidth, UJC.currentStyle.headerHeight);
        graphics.setColor(UJC.currentStyle.headerBackColor);
        graphics.fillRect(0, 0, screenWidth, UJC.currentStyle.headerHeight);
        if (UJC.currentStyle.imageData != null) {
            // The decoded header background is cached until the width or header height changes; it
            // is drawn with anchor TOP|RIGHT (24).
            if (headerBackground == null || headerBackground.getWidth() != screenWidth
                    || headerBackground.getHeight() != UJC.currentStyle.headerHeight) {
                headerBackground = ImageDecoder.decodeImage(UJC.currentStyle.imageData, screenWidth,
                        UJC.currentStyle.headerHeight);
            }
            if (headerBackground != null) {
                graphics.drawImage(headerBackground, screenWidth, 0, 24);
            }
        }
        if (UJC.currentStyle.image != null) {
            Image image = UJC.currentStyle.image;
            // A header image wider than the space beside the logo is scaled down, then centred.
            int available = UJC.currentStyle.logo != null
                    ? screenWidth - UJC.currentStyle.logo.getWidth() : screenWidth;
            if (UJC.currentStyle.image.getWidth() > available) {
                image = ImageDecoder.scaleImage(UJC.currentStyle.image, available, UJC.currentStyle.imageHeight);
            }
            graphics.drawImage(image, screenWidth / 2,
                    (UJC.currentStyle.headerHeight - UJC.currentStyle.image.getHeight()) / 2, 17);
        } else if (titleLine != null) {
            graphics.setColor(UJC.currentStyle.bodyFontColor);
            graphics.setFont(UJC.currentStyle.bodyFont);
            int top = 0;
            if (UJC.currentStyle.bodyFont.getHeight() < UJC.currentStyle.headerHeight) {
                top = (UJC.currentStyle.headerHeight - UJC.currentStyle.bodyFont.getHeight()) / 2;
            }
            graphics.drawString(titleLine, screenWidth / 2, top, 17);
        }
        if (UJC.currentStyle.logo != null) {
            // The logo goes to the left edge when UJC.platform contains the tested marker,
            // otherwise to the right edge.
            if (UJC.platform.indexOf("SONYERICSSON") > -1) {
                graphics.drawImage(UJC.currentStyle.logo, 1,
                        UJC.currentStyle.headerHeight / 2 - UJC.currentStyle.logo.getHeight() / 2, 20);
            } else {
                graphics.drawImage(UJC.currentStyle.logo,
                        screenWidth - UJC.currentStyle.logo.getWidth() - 1,
                        UJC.currentStyle.headerHeight / 2 - UJC.currentStyle.logo.getHeight() / 2, 20);
            }
        }
    }

    private void drawFooter(Graphics graphics) {
        int barHeight = UJC.currentStyle.footerHeight;
        graphics.setClip(0, screenHeight - barHeight, screenWidth, barHeight);
        graphics.setColor(UJC.currentStyle.footerBackColor);
        graphics.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
        // The footer image comes from footer image data, or else from the header image data, and
        // is cached until the size changes.
        if (UJC.currentStyle.footerImageData != null) {
            if (footerBackground == null || footerBackground.getWidth() != screenWidth
                    || footerBackground.getHeight() != barHeight) {
                footerBackground = ImageDecoder.decodeImage(UJC.currentStyle.footerImageData, screenWidth,
                        barHeight);
            }
        } else if (UJC.currentStyle.imageData != null && (footerBackground == null
                || footerBackground.getWidth() != screenWidth || footerBackground.getHeight() != barHeight)) {
            footerBackground = ImageDecoder.decodeImage(UJC.currentStyle.imageData, screenWidth, barHeight);
        }
        if (footerBackground != null) {
            graphics.drawImage(footerBackground, screenWidth, screenHeight - barHeight, 24);
        }
        Font font = UJC.currentStyle.detailFont;
        graphics.setFont(font);
        graphics.setColor(UJC.currentStyle.detailFontColor);
        int textY = screenHeight - barHeight + (barHeight - font.getHeight()) / 2;
        // On the status screen the label is saved in pendingLabel for the soft keys and drawn on
        // side 0 or 1; side -1 draws nothing.
        if (UJC.progressShown) {
            String label = UJC.messageHandler.progressView.softKeyLabel;
            if (label != null) {
                pendingLabel = label;
                byte side = UJC.messageHandler.progressView.softKeySide;
                String text = Widget2.truncateText(pendingLabel, screenWidth / 2, font);
                if (UJC.samsungDevice) {
                    graphics.setColor(UJC.currentStyle.detailFontColor);
                }
                if (side != -1) {
                    if (side == 0) {
                        graphics.drawString(text, 2, textY, 20);
                    } else if (side == 1) {
                        int textWidth = font.stringWidth(text) + 2;
                        graphics.drawString(text, screenWidth - textWidth, textY, 20);
                    }
                }
            }
            return;
        }
        // A shown popup puts its two actions on the soft keys.
        if (popup != null && popup.shown) {
            if (UJC.samsungDevice) {
                graphics.setColor(UJC.currentStyle.detailFontColor);
            }
            if (popup.leftAction != null) {
                graphics.drawString(Widget2.truncateText(popup.leftAction, screenWidth / 2, font), 2, textY, 20);
            }
            if (popup.rightAction != null) {
                String text = Widget2.truncateText(popup.rightAction, screenWidth / 2 - 2, font);
                int textWidth = font.stringWidth(text) + 2;
                graphics.drawString(text, screenWidth - textWidth, textY, 20);
            }
            return;
        }
        // In normal view an active menu shows select and back. Otherwise several entries show
        // optionsLabel, a single entry shows its own text, and the right side shows rightSoftText;
        // each is cut to half the width.
        if (activeEditor == null && !inSubView) {
            int rightWidth;
            int leftWidth = rightWidth = screenWidth / 2;
            if (menu != null) {
                int count = menu.getItemCount();
                if (menu.isActive()) {
                    String left = Widget2.truncateText(selectLabel, leftWidth, font);
                    if (UJC.samsungDevice) {
                        graphics.setColor(UJC.currentStyle.detailFontColor);
                    }
                    graphics.drawString(left, 2, textY, 20);
                    String right = Widget2.truncateText(backLabel, rightWidth, font);
                    int textWidth = font.stringWidth(right) + 2;
                    if (UJC.samsungDevice) {
                        graphics.setColor(UJC.currentStyle.detailFontColor);
                    }
                    graphics.drawString(right, screenWidth - textWidth, textY, 20);
                    return;
                }
                if (count > 1) {
                    graphics.drawString(Widget2.truncateText(optionsLabel, leftWidth, font), 2, textY, 20);
                } else if (count == 1 && menu.getItemText(0, false) != null) {
                    String left = Widget2.truncateText(menu.getItemText(0, false), leftWidth, font);
                    if (UJC.samsungDevice) {
                        graphics.setColor(UJC.currentStyle.detailFontColor);
                    }
                    graphics.drawString(left, 2, textY, 20);
                }
            }
            if (rightSoftText != null && rightSoftText.length() > 0) {
                String right = Widget2.truncateText(rightSoftText, rightWidth, font);
                int textWidth = font.stringWidth(right) + 2;
                if (UJC.samsungDevice) {
                    graphics.setColor(UJC.currentStyle.detailFontColor);
                }
                graphics.drawString(right, screenWidth - textWidth, textY, 20);
            }
            return;
        }
        // With an editor open or in the picker view the keys always read select and back.
        String left = Widget2.truncateText(selectLabel, screenWidth / 2, font);
        if (UJC.samsungDevice) {
            graphics.setColor(UJC.currentStyle.detailFontColor);
        }
        graphics.drawString(left, 2, textY, 20);
        String right = Widget2.truncateText(backLabel, screenWidth / 2 - 2, font);
        int textWidth = font.stringWidth(right) + 2;
        if (UJC.samsungDevice) {
            graphics.setColor(UJC.currentStyle.detailFontColor);
        }
        graphics.drawString(right, screenWidth - textWidth, textY, 20);
    }

    private void drawBackground(Graphics graphics) {
        screenHeight = getHeight();
        screenWidth = getWidth();
        // A page colour replaces the style colour and background image.
        if (backgroundColor != -1) {
            graphics.setColor(backgroundColor);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            graphics.setColor(UJC.currentStyle.backgroundColor);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int bottom = screenHeight - UJC.currentStyle.footerHeight;
            if (pageBackground == null) {
                loadBackground(bottom);
            }
            if (pageBackground != null) {
                // Anchor 3 centres the image, and its centre sits half its height above the
                // footer, so its bottom edge meets the footer.
                graphics.drawImage(pageBackground, screenWidth / 2, bottom - pageBackground.getHeight() / 2, 3);
            }
        }
        // List metrics are refreshed on every frame so they follow added or changed rows.
        initListState();
    }

    /**
     * Takes the current page's image data first, then the global data; with neither, any older
     * image is kept.
     */
    private void loadBackground(int height) {
        byte[] data = null;
        if (UJC.messageHandler.currentPage != null && UJC.messageHandler.currentPage.iconData != null) {
            data = UJC.messageHandler.currentPage.iconData;
        } else if (UJC.resources.iconData != null) {
            data = UJC.resources.iconData;
        }
        if (data != null) {
            pageBackground = ImageDecoder.decodeImage(data, screenWidth, height);
        }
    }

    private void drawTitle(Graphics graphics) {
        if (titleEnabled && subtitleLine != null) {
            int top = UJC.currentStyle.headerHeight;
            // The title row fills the gap between the header and topOffset in the divider colour.
            int height = topOffset - top;
            graphics.setColor(UJC.currentStyle.dividerColor);
            graphics.setClip(0, top, screenWidth, height);
            graphics.fillRect(0, top, screenWidth, height);
            graphics.setColor(UJC.currentStyle.titleFontColor);
            graphics.setFont(UJC.currentStyle.titleFont);
            graphics.drawString(subtitleLine, screenWidth / 2, top, 17);
        }
        // The next clip leaves 4 px free at the right edge.
        contentTop = topOffset;
        graphics.setClip(0, 0, screenWidth - 3 - 1, screenHeight);
    }

    private void drawSplash(Graphics graphics, Font font) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(UJC.resources.backColor);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (UJC.resources.splashData != null) {
            // The splash image is decoded again on every call and centred.
            splashImage = ImageDecoder.decodeImage(UJC.resources.splashData, screenWidth, screenHeight);
            if (splashImage != null) {
                graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
            }
        }
        // The text colour comes from resources.fontSize.
        graphics.setColor(UJC.resources.fontSize);
        if (font != null) {
            graphics.setFont(font);
            if (UJC.resources.splashData == null) {
                drawLoading(graphics);
            }
            // The version line appears only when the message text exists: label, version and, when
            // set, build number, at the lower right.
            String label = UJC.controller.getMessage("msg.version");
            if (label != null && label.length() > 0) {
                String version = new StringBuffer().append(label).append(" ").append(UJC.version).toString();
                if (UJC.buildNumber != null) {
                    version = new StringBuffer().append(version).append(" ").append(UJC.buildNumber).toString();
                }
                graphics.drawString(version, getWidth() - font.stringWidth(version) - 3 - 5,
                        getHeight() - font.getHeight() - 4, 20);
            }
        }
    }

    private void drawStatusBar(Graphics graphics) {
        if (UJC.messageHandler.progressView.indeterminate) {
            // small status bubble drawn over the page
            int top = footerHeight;
            if (splashShown) {
                if (UJC.platform.indexOf("SONYERICSSON") > -1) {
                    top = footerHeight;
                } else {
                    top = 1;
                }
            } else if (getItemCount() > 0 && repaintNeeded) {
                drawItems(graphics);
                repaintNeeded = false;
            }
            graphics.setFont(statusFont);
            int height = statusFont.getHeight();
            String message = UJC.messageHandler.progressView.baseText;
            // The bubble width is measured on baseText plus "..." and not on the drawn line.
            int textWidth = statusFont.stringWidth(new StringBuffer().append(message != null ? message : "")
                    .append("...").toString());
            // In RTL the bubble starts at x 9; otherwise it ends 3 px from the right edge.
            int left = rtlMode ? 9 : screenWidth - textWidth - 3;
            graphics.setClip(left - 8, top, textWidth + 8, height + 6);
            graphics.setColor(statusColor);
            graphics.fillRoundRect(left - 6, top, textWidth + 4, height + 5, 10, 10);
            graphics.setColor(0);
            graphics.drawRoundRect(left - 7, top, textWidth + 4, height + 4, 10, 10);
            graphics.setColor(statusTextColor);
            Vector lines = UJC.messageHandler.progressView.lines;
            if (rtlMode) {
                graphics.drawString(lines != null && lines.size() > 0 ? (String) lines.elementAt(0) : ".",
                        left + textWidth - 5, top - 3 + 5, 24);
            } else {
                graphics.drawString(lines != null && lines.size() > 0 ? (String) lines.elementAt(0) : ".", left - 5,
                        top - 3 + 5, 20);
            }
        } else {
            // Full status screen: a white or page background, loading text, header and footer when
            // the page has rows, and the status lines above the icon strip.
            boolean animated = false;
            if (UJC.resources.primaryFont != null) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            } else {
                drawBackground(graphics);
            }
            drawLoading(graphics);
            if (UJC.resources.iconImage != null) {
                animated = true;
            }
            if (getItemCount() > 0) {
                drawHeader(graphics);
                drawFooter(graphics);
            }
            graphics.setColor(UJC.currentStyle.labelFontColor);
            graphics.setFont(UJC.currentStyle.labelFont);
            Vector lines = UJC.messageHandler.progressView.lines;
            int count = lines == null ? 0 : lines.size();
            // The lines stack upward from above the icon row and footer. For example 2 lines,
            // textHeight 14, icon 16 and footer 20 start at screenHeight - 75.
            int y = screenHeight - (textHeight + 3) * count - UJC.resources.iconHeight - footerHeight - 5;
            graphics.setClip(0, y, screenWidth, (textHeight + 3) * count + 3);
            for (int i = 0; i < count; i++) {
                String line = (String) lines.elementAt(i);
                int lineWidth;
                if (i != count - 1) {
                    lineWidth = UJC.currentStyle.labelFont.stringWidth(line);
                } else {
                    lineWidth = UJC.currentStyle.labelFont.stringWidth(new StringBuffer()
                            .append(UJC.messageHandler.progressView.baseText).append("...").toString());
                }
                // With an icon sheet the lines start one icon width in from the edge; otherwise
                // each is centred, the last one by the width of baseText plus "...".
                if (animated) {
                    if (rtlMode) {
                        graphics.drawString(line, screenWidth - UJC.resources.iconWidth, y, 24);
                    } else {
                        graphics.drawString(line, UJC.resources.iconWidth, y, 20);
                    }
                } else {
                    graphics.drawString(line, (screenWidth - lineWidth) / 2, y, 20);
                }
                y = y + textHeight + 3;
            }
            if (animated) {
                // progress strip made of repeated sprite cells scrolling to the right
                int cells = screenWidth / UJC.resources.iconWidth;
                // One cell more than fits, so the strip still covers the width when it is shifted
                // by progressPos. The offset wraps to 0 after iconWidth - 5. The clip covers the row
                // the strip is drawn in, just above the footer.
                graphics.setClip(20, screenHeight - footerHeight - UJC.resources.iconHeight,
                        screenWidth - 40, UJC.resources.iconHeight);
                for (int i = 0; i <= cells; i++) {
                    if (UJC.messageHandler.progressView.progressPos > UJC.resources.iconWidth - 5) {
                        UJC.messageHandler.progressView.progressPos = 0;
                        graphics.drawRegion(UJC.resources.iconImage, 2 * UJC.resources.iconWidth, 0,
                                UJC.resources.iconWidth, UJC.resources.iconHeight, 0, 0,
                                screenHeight - footerHeight - UJC.resources.iconHeight, 20);
                    }
                    // Cell i is drawn at progressPos + i * iconWidth from the sheet's third frame,
                    // at source x 2 * iconWidth.
                    graphics.drawRegion(UJC.resources.iconImage, 2 * UJC.resources.iconWidth, 0,
                            UJC.resources.iconWidth, UJC.resources.iconHeight, 0,
                            UJC.messageHandler.progressView.progressPos + i * UJC.resources.iconWidth,
                            screenHeight - footerHeight - UJC.resources.iconHeight, 20);
                }
            }
        }
    }

    /**
     * Draws the startup message as a centred block, only while no splash image is shown.
     */
    private void drawLoading(Graphics graphics) {
        graphics.setColor(headingColor);
        graphics.setFont(smallFont);
        if (splashImage == null) {
            Vector lines = wrapText(UJC.controller.getMessage("msg.startup_gprs"), 10, 0, false, smallFont, true,
                    Widget2.defaultWidth);
            if (lines != null && lines.size() > 0) {
                int count = lines.size();
                // The block height counts 2 px per line, and the drawing adds them one line at a
                // time.
                int blockHeight = count * (smallFont.getHeight() + 2);
                int y = (screenHeight - blockHeight) / 2;
                for (int i = 0; i < count; i++) {
                    graphics.drawString((String) lines.elementAt(i), screenWidth / 2, y + i * smallFont.getHeight(), 17);
                    y += 2;
                }
            }
        }
    }

    /**
     * Bottom of the list band. true: footer top minus the pinned bar (its height - 2). false: also
     * minus the banner, which counts only while commands are enabled. For example screen 320,
     * footer 20, bar 30 and carousel 50 give 272 and 222; the banner lies between the two.
     */
    private int getContentBottom(boolean belowBanner) {
        int bottom = screenHeight - UJC.currentStyle.footerHeight;
        int bannerHeight = 0;
        int barHeight = 0;
        if (commandsEnabled) {
            if (carousel != null && carousel.currentImage != null) {
                bannerHeight = carousel.frameHeight;
            } else if (UJC.controller.ticker != null && UJC.controller.ticker.active) {
                bannerHeight = UJC.controller.ticker.barHeight;
            }
        }
        if (pinnedBar != null) {
            barHeight += pinnedBar.height - 2;
        }
        int result;
        if (belowBanner) {
            result = bottom - barHeight;
        } else {
            result = bottom - (barHeight + bannerHeight);
        }
        return result;
    }

    /**
     * The bounds are set again on each draw, so they follow size and header changes.
     */
    private void drawScrollBar(Graphics graphics) {
        if (scrollBar == null) {
            scrollBar = new ScrollBar();
        }
        int height = getListHeight() + 3;
        scrollBar.setBounds(screenWidth, height, 0, 0, topOffset);
        scrollBar.draw(graphics, listState);
    }

    /**
     * Sum of character widths; 0 for null.
     */
    private static int textWidth(String text, Font font) {
        int width = 0;
        if (text != null) {
            char[] chars = text.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                width += font.charWidth(chars[i]);
            }
        }
        return width;
    }

    public static Image createImage(byte[] data, int width, int height) {
        return ImageDecoder.decodeImage(data, width, height);
    }

    public void drawTicker(Graphics graphics) {
        ScrollingText ticker = UJC.controller.ticker;
        if (ticker != null) {
            if (ticker.scrollingText) {
                // A popup or open menu finishes the scrolling text.
                if (popup != null && popup.shown || menu != null && menu.isActive()) {
                    ticker.finished = true;
                }
                int width = 0;
                String text = ticker.text;
                // For a wrapping ticker, the text and width come from the focused image strip or
                // button, reached through the bar or containers.
                if (ticker.wrapping) {
                    Widget2 item = getItem(selectedIndex);
                    if (item == null && pinnedBarFocused && pinnedBar != null) {
                        item = pinnedBar;
                    }
                    if (item instanceof ItemContainer) {
                        item = resolveGroup((ItemContainer) item);
                    }
                    if (item instanceof ImageTextItem || item instanceof MenuButton) {
                        graphics.setColor(item.scrollable ? item.focused ? UJC.currentStyle.focusTextColor : item.textColor
                                : item.textColor);
                        width = item.width - item.getInsetWidth() - item.padding;
                        // Strips with a sprite use their short text width when wider than a row,
                        // plus room for the arrow.
                        if (item instanceof ImageTextItem && ((ImageTextItem) item).sprite != null) {
                            width = (item.width > Widget2.defaultWidth ? item.font.stringWidth(item.shortText) : item.width)
                                    + UJC.resources.arrowImageHeight + 3 + 1;
                        }
                        text = item.shortText;
                    }
                } else {
                    graphics.setColor(UJC.currentStyle.focusTextColor);
                }
                graphics.setFont(ticker.textFont);
                int bottom = getContentBottom(false);
                int clipHeight;
                // The clip is cut at the list bottom unless the bar is focused.
                if (bottom < ticker.textY + ticker.textFont.getHeight() && !pinnedBarFocused) {
                    clipHeight = bottom - ticker.textY;
                } else {
                    clipHeight = ticker.textFont.getHeight();
                }
                graphics.setClip(ticker.textX + 1, ticker.textY, width - 4, clipHeight);
                // A finished ticker draws its text centred once and stops scrolling.
                if (ticker.finished) {
                    ticker.scrollingText = false;
                    graphics.drawString(text, ticker.textX + width / 2 - ticker.textFont.stringWidth(text) / 2,
                            ticker.textY, 20);
                } else {
                    // A running ticker shifts the text by textPos, to the left in LTR and the
                    // right in RTL.
                    int x = ticker.textX;
                    if (rtlMode) {
                        int start = x + ticker.textFont.stringWidth(text);
                        graphics.drawString(ticker.text, start + ticker.textPos + 3, ticker.textY, 24);
                    } else {
                        int start = x + (width / 2 - ticker.textFont.stringWidth(text) / 2);
                        graphics.drawString(ticker.text, start - ticker.textPos, ticker.textY, 20);
                    }
                }
            }
            // Banner bar: fill, icon and title, all shifted by the scroll offset.
            if (ticker.active && commandsEnabled) {
                int top = getContentBottom(false);
                graphics.setClip(0, top, screenWidth, ticker.barHeight);
                graphics.setColor(ticker.barColor);
                graphics.fillRect(0, top, screenWidth, ticker.barHeight);
                graphics.setFont(ticker.titleFont);
                if (ticker.icon != null) {
                    graphics.drawImage(ticker.icon, rtlMode ? ticker.startX + ticker.scrollOffset
                            : ticker.startX - ticker.scrollOffset,
                            top + (ticker.barHeight - ticker.icon.getHeight()) / 2, 20);
                }
                if (ticker.title != null && ticker.title.length() > 0) {
                    graphics.setColor(ticker.titleColor);
                    if (UJC.controller.ticker.icon != null) {
                        graphics.drawString(ticker.title,
                                rtlMode ? ticker.startX + ticker.scrollOffset + ticker.icon.getWidth() + 2
                                : ticker.startX - ticker.scrollOffset + ticker.icon.getWidth() + 2,
                                top + (ticker.barHeight - ticker.titleFont.getHeight()) / 2, 20);
                    } else {
                        graphics.drawString(ticker.title, rtlMode ? ticker.startX + ticker.scrollOffset
                                : ticker.startX - ticker.scrollOffset,
                                top + (ticker.barHeight - ticker.titleFont.getHeight()) / 2, 20);
                    }
                }
                // A focused banner stops scrolling and gets a border.
                if (bannerFocused) {
                    ticker.highlighted = true;
                    ticker.stopScroll();
                    drawBorder(graphics, ticker.barHeight);
                } else {
                    // On losing focus the scroll restarts at the right edge when running, or at
                    // the centred title position otherwise; for example width 240 and a 100 px
                    // title give 170.
                    if (ticker.highlighted) {
                        ticker.highlighted = false;
                        ticker.restart = true;
                        if (ticker.running) {
                            ticker.scrollOffset = screenWidth;
                        } else {
                            ticker.scrollOffset = screenWidth
                                    - (screenWidth - ticker.titleFont.stringWidth(ticker.title)) / 2;
                        }
                    }
                    // Without focus, divider lines mark the top and bottom of the banner.
                    graphics.setColor(UJC.currentStyle.dividerColor);
                    graphics.drawLine(0, getContentBottom(false) - 2, screenWidth, getContentBottom(false) - 2);
                    graphics.drawLine(0, getContentBottom(true) - 1, screenWidth, getContentBottom(true) - 1);
                }
            }
        }
    }

    /**
     * Descends through focused non-scrollable containers to the leaf; a scrollable container is
     * returned as itself.
     */
    private Widget2 resolveGroup(ItemContainer container) {
        Widget2 item = container.getFocused();
        if (item instanceof ItemContainer && !item.scrollable) {
            item = resolveGroup((ItemContainer) item);
        }
        return item;
    }

    /**
     * Null while the selection is off screen; containers are resolved to their focused leaf.
     */
    public Widget2 getFocusedItem() {
        Widget2 item = null;
        if (selectionVisible) {
            item = getItem(selectedIndex);
            if (item instanceof ItemContainer && !item.scrollable) {
                item = resolveGroup((ItemContainer) item);
            }
        }
        return item;
    }

    private void drawCarousel(Graphics graphics) {
        int top = getContentBottom(false);
        graphics.setClip(0, top, screenWidth, carousel.frameHeight);
        graphics.setColor(UJC.currentStyle.backgroundColor);
        graphics.fillRect(0, top, screenWidth, carousel.frameHeight);
        // An exception from drawRegion leaves only the background in the banner.
        try {
            // During a change both frames are drawn, the old at offsetX and the new at
            // targetOffsetX. Frames are columns of one strip (index * frameWidth), centred with
            // anchor 3.
            if (carousel.currentIndex != carousel.previousIndex) {
                graphics.drawRegion(carousel.currentImage, carousel.previousIndex * carousel.frameWidth, 0,
                        carousel.frameWidth, carousel.frameHeight, 0, carousel.offsetX, top + carousel.frameHeight / 2, 3);
                graphics.drawRegion(carousel.currentImage, carousel.currentIndex * carousel.frameWidth, 0,
                        carousel.frameWidth, carousel.frameHeight, 0, carousel.targetOffsetX,
                        top + carousel.frameHeight / 2, 3);
            } else {
                graphics.drawRegion(carousel.currentImage, carousel.currentIndex * carousel.frameWidth, 0,
                        carousel.frameWidth, carousel.frameHeight, 0, screenWidth / 2, top + carousel.frameHeight / 2, 3);
            }
        } catch (Exception e) {
        }
        // A focused carousel gets a border and, with more than one image, side arrows.
        if (bannerFocused) {
            drawBorder(graphics, carousel.frameHeight);
            if (carousel.imageCount > 1) {
                int arrowY = UJC.resources.iconImage == null
                        ? getContentBottom(true) - (carousel.frameHeight + 4 + UJC.resources.arrowImageHeight) / 2
                        : getContentBottom(true) - (carousel.frameHeight + UJC.resources.iconHeight) / 2;
                // Without an icon sheet the arrow image is turned with TRANS_ROT90 (5) and
                // TRANS_ROT270 (6) for the two sides.
                if (UJC.resources.iconImage == null) {
                    graphics.drawRegion(UJC.resources.arrowDownImage, 0, 0, UJC.resources.arrowImageWidth,
                            UJC.resources.arrowImageHeight, 5, 2, arrowY, 20);
                    graphics.drawRegion(UJC.resources.arrowDownImage, 0, 0, UJC.resources.arrowImageWidth,
                            UJC.resources.arrowImageHeight, 6, screenWidth - 2, arrowY, 24);
                    // The clip is left between the arrows for the drawing that follows.
                    graphics.setClip(UJC.resources.arrowImageWidth, 0, screenWidth - 2 * UJC.resources.arrowImageWidth,
                            screenHeight);
                } else {
                    // With a sheet, frame 4 shows a pressed arrow and frame 3 a normal one; the
                    // right arrow is mirrored with TRANS_MIRROR (2).
                    graphics.drawRegion(UJC.resources.iconImage,
                            (carousel.leftPressed ? 4 : 3) * UJC.resources.iconWidth, 0, UJC.resources.iconWidth,
                            UJC.resources.iconHeight, 0, 2, arrowY, 20);
                    graphics.drawRegion(UJC.resources.iconImage,
                            (carousel.rightPressed ? 4 : 3) * UJC.resources.iconWidth, 0, UJC.resources.iconWidth,
                            UJC.resources.iconHeight, 2, screenWidth - 2, arrowY, 24);
                    graphics.setClip(UJC.resources.iconWidth, 0, screenWidth - 2 * UJC.resources.iconWidth,
                            screenHeight);
                }
            }
        }
    }

    /**
     * Two nested rectangles in the border colour frame the banner band.
     */
    private void drawBorder(Graphics graphics, int height) {
        int top = getContentBottom(false);
        graphics.setClip(0, top, screenWidth, height);
        graphics.setColor(UJC.currentStyle.borderColor);
        graphics.drawRect(0, top, screenWidth - 1, height - 1);
        graphics.drawRect(1, top + 1, screenWidth - 3, height - 3);
    }

    /**
     * Scans from windowStart for the row whose vertical span and computed horizontal span contain
     * the point; returns the row count when nothing matches, which getItem turns into null.
     */
    private int findItemAt(int x, int y) {
        int index = listState.windowStart;
        for (Widget2 item = getItem(index); item != null; item = getItem(index)) {
            // Buttons use their own width and height; other rows the full width minus 3 and
            // getItemHeight.
            int width = item instanceof MenuButton ? item.width : getWidth() - 3;
            int height = item instanceof MenuButton ? item.height : getItemHeight(item, index);
            if (y >= item.originY && y <= item.originY + height) {
                int left = item.originX;
                // Unaligned rows shift by alignment: 1 or 2 centre, 8 or 10 right in LTR, and
                // others mirror in RTL.
                if (!item.aligned) {
                    switch (item.alignment) {
                        case 1:
                        case 2:
                            left += (screenWidth - width - left) / 2;
                            break;
                        case 8:
                        case 10:
                            if (!rtlMode) {
                                left = screenWidth - left - width;
                            }
                            break;
                        default:
                            if (rtlMode) {
                                left = screenWidth - left - width;
                            }
                            break;
                    }
                }
                if (rtlMode && x <= screenWidth - left && x >= screenWidth - left - width
                        || !rtlMode && x >= left && x <= left + width) {
                    return index;
                }
            }
            index++;
        }
        return index;
    }

    private void menuMove(boolean up) {
        menu.moveSelection(up);
        repaint();
    }

    /**
     * Hands a loaded image to every item, nested ones and the pinned bar included, whose imageData
     * or rawImage equals source.
     */
    public void updateItemImage(String source, Object data) {
        synchronized (items) {
            boolean relayout = false;
            getFlatItems(true);
            boolean resized = false;
            // The pinned bar is added to the same flattened list.
            if (pinnedBar != null && pinnedBar.visibleItems != null) {
                collectGroup(pinnedBar, true);
            }
            // Scanning backward visits children before their container, so a change flagged by a
            // child relays out the enclosing container when the scan reaches it.
            for (int i = flatItems.size() - 1; i >= 0; i--) {
                Widget2 item = (Widget2) flatItems.elementAt(i);
                if (source != null) {
                    if (source.equals(item.imageData)) {
                        item.imageData = data;
                        // A button with no width spec and no text sizes itself to the image,
                        // relaying out its container or itself.
                        if (item instanceof MenuButton && item.widthSpec == null && item.content == null) {
                            if (item.inContainer) {
                                relayout = true;
                            } else {
                                item.onShow();
                            }
                        }
                    } else if (source.equals(item.rawImage)) {
                        if (item instanceof ImageTextItem) {
                            ImageTextItem image = (ImageTextItem) item;
                            image.setImage(data, image.imageIndex, image.imageType);
                            alignItems();
                            if (!resized && image.sizeToContent) {
                                resized = image.sizeToContent;
                            }
                            relayout = true;
                        } else if (item instanceof TextItem) {
                            item.rawImage = data;
                            item.onShow();
                            alignItems();
                            relayout = true;
                        }
                    }
                    // a changed child makes its enclosing container lay out again
                    if (item instanceof ItemContainer && relayout) {
                        refreshGroup((ItemContainer) item);
                    }
                    // A top-level entry ends the group, so its flag does not carry over to the
                    // rows before it.
                    if (!item.inContainer) {
                        relayout = false;
                    }
                }
            }
            // flatItems is shared scratch and is cleared when done.
            flatItems = null;
        }
    }

    /**
     * A navigation container becomes the pinned bar again; any other container simply lays out.
     */
    public void refreshGroup(ItemContainer container) {
        if (container.navigation && pinnedBar != null) {
            pinnedBar.attachChildren();
        } else {
            container.layout();
        }
    }

    public void clearSoftKeys() {
        menu = null;
        rightSoftText = null;
    }

    /**
     * Clears the soft keys and asks the controller for new ones for the banner state and carousel
     * index, -1 when there is no carousel.
     */
    private void notifyMenu() {
        clearSoftKeys();
        int index = -1;
        if (carousel != null) {
            index = carousel.currentIndex;
        }
        UJC.controller.refreshItems(bannerFocused, index);
    }

    /**
     * Scrolls the list for a vertical drag: a positive distance moves towards the top. Steps
     * happen while more than one row is left, so 40 px with rowHeight 17 give two steps; then the
     * focus follows.
     */
    private void dragBy(int distance) {
        dragging = false;
        if (scrollBar != null && !UJC.progressShown) {
            int direction;
            if (distance > 0) {
                direction = UP;
            } else {
                distance = -distance;
                direction = DOWN;
            }
            // No dragging down past the top when the first row already starts below contentTop.
            if (direction == UP && listState.windowStart == 0 && listState.offset == 0
                    && getItem(0).originY > contentTop) {
                return;
            }
            dragging = true;
            dragOffset = distance;
            while (dragOffset > rowHeight) {
                if (direction == UP) {
                    scrollBack();
                } else if (direction == DOWN) {
                    scrollForward();
                }
                dragOffset -= rowHeight;
            }
            moveFocus(direction);
            dragging = false;
            repaint();
        }
    }

    /**
     * Passes LEFT and RIGHT to image strips only at a horizontal edge: a plain row, the first or
     * last child of a container, or no selection. Rows with a horizontal bar keep the key.
     */
    private boolean handleEdgeKey(int key) {
        Widget2 item = null;
        boolean atEdge = false;
        if (selectionVisible) {
            item = getItem(selectedIndex);
            if (item instanceof ItemContainer) {
                int index = ((ItemContainer) item).focusIndex;
                if (index == ((ItemContainer) item).children.size() - 1 && key == RIGHT) {
                    atEdge = true;
                } else if (index == 0 && key == LEFT) {
                    atEdge = true;
                }
            } else {
                atEdge = true;
            }
        }
        if (item == null) {
            atEdge = true;
        }
        if (item instanceof ItemContainer && ((ItemContainer) item).horizontalBar != null || !atEdge) {
            return false;
        }
        // The first visible strip with an arrow in that direction scrolls.
        collectItems(false, listState.windowStart, listState.windowEnd);
        Vector visible = flatItems;
        flatItems = null;
        for (int i = 0; i < visible.size(); i++) {
            Widget2 candidate = (Widget2) visible.elementAt(i);
            if (candidate != null && candidate instanceof ImageTextItem && ((ImageTextItem) candidate).sprite != null) {
                ImageTextItem image = (ImageTextItem) candidate;
                if (image.iconOnLeft && key == LEFT) {
                    scrollItem(image, LEFT);
                    repaint();
                    return true;
                }
                if (image.iconOnRight && key == RIGHT) {
                    scrollItem(image, RIGHT);
                    repaint();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves focus between bar, banner and list when no row is selected. DOWN at the bottom is
     * swallowed while the bar, or the banner with no bar, has focus.
     */
    private boolean handleScroll(int key) {
        boolean handled = false;
        if (key != UP && key != DOWN) {
            return false;
        }
        if (key == DOWN && listState.offset + listState.visibleRows >= listState.totalRows
                && (pinnedBarFocused || pinnedBar == null && commandsEnabled && bannerFocused)) {
            return true;
        }
        boolean refocus = false;
        // Leaving the bar, UP goes to the banner when a selectable carousel or a selectable
        // ticker banner is shown. Otherwise the focus returns to the list.
        if (pinnedBarFocused) {
            pinnedBar.clearFocus();
            pinnedBarFocused = false;
            selectionVisible = false;
            handled = true;
            if (commandsEnabled && key == UP && !bannerFocused && (carousel != null && carousel.currentImage != null
                    && carousel.selectable || UJC.controller.ticker != null && UJC.controller.ticker.active
                    && UJC.controller.ticker.selectable)) {
                bannerFocused = true;
                notifyMenu();
            } else {
                refocus = true;
            }
        } else if (commandsEnabled && bannerFocused) {
            // From the banner, DOWN goes to the bar and any other key returns to the list.
            bannerFocused = false;
            notifyMenu();
            handled = true;
            if (pinnedBar != null && key == DOWN) {
                pinnedBar.refocus();
                pinnedBarFocused = true;
            } else {
                refocus = true;
            }
        }
        if (refocus) {
            focusNextItem();
        }
        return handled;
    }

    /**
     * DOWN, or any key when there is no bar, prefers a selectable banner; otherwise the bar takes
     * focus. The list selection is cleared.
     */
    private boolean focusPastList(int key) {
        boolean bannerAllowed = false;
        boolean changed = false;
        if (key == DOWN || pinnedBar == null) {
            bannerAllowed = true;
        }
        if (bannerAllowed && commandsEnabled && !bannerFocused && (carousel != null && carousel.currentImage != null
                && carousel.selectable || UJC.controller.ticker != null && UJC.controller.ticker.active
                && UJC.controller.ticker.selectable)) {
            bannerFocused = true;
            changed = true;
        } else if (pinnedBar != null && !pinnedBarFocused) {
            pinnedBarFocused = true;
            changed = true;
        }
        if (changed) {
            Widget2 selected = getItem(selectedIndex);
            if (selected != null) {
                selected.onBlur();
                selectedIndex = -1;
            }
            if (bannerFocused) {
                notifyMenu();
            }
            if (pinnedBarFocused) {
                pinnedBar.refocus();
            }
            repaint();
        }
        return changed;
    }

    // Moves the focus to the nearest selectable item on screen in the key's direction.
    private boolean moveFocus(int key) {
        // LEFT and RIGHT while the bar is focused move inside the bar.
        boolean inBar = (key == LEFT || key == RIGHT) && pinnedBarFocused && pinnedBar != null;
        Widget2 current = getItem(selectedIndex);
        if (current instanceof ItemContainer && !current.scrollable) {
            current = resolveGroup((ItemContainer) current);
        }
        // Without a selected row, handleScroll moves focus between bar, banner and list; in the
        // bar the search starts from its focused child.
        if (current == null) {
            if (!inBar) {
                boolean handled = handleScroll(key);
                if (handled) {
                    repaint();
                }
                return handled;
            }
            current = resolveGroup(pinnedBar);
        }
        Widget2 candidate = null;
        flatItems = null;
        int limit;
        // Candidates are the bar's children, limited below the bar, or the visible rows flattened,
        // limited to 3 px above the banner.
        if (inBar) {
            collectGroup(pinnedBar, true);
            limit = getContentBottom(true) + pinnedBar.height;
        } else {
            collectItems(false, listState.windowStart, listState.windowEnd);
            limit = getContentBottom(false) - 3;
        }
        Vector visible = flatItems;
        flatItems = null;
        int size = visible.size();
        int start = 0;
        // The search starts at the current entry; with the selection off screen it starts at the
        // end for UP or LEFT.
        if (inBar || selectedIndex >= listState.windowStart && selectedIndex <= listState.windowEnd) {
            for (; start < size; start++) {
                candidate = (Widget2) visible.elementAt(start);
                if (candidate == current) {
                    break;
                }
            }
        } else if (key == LEFT || key == UP) {
            start = size;
        }
        int currentBottom = current.originY + current.height;
        Widget2 best = null;
        int bestIndex = -1;
        boolean found = false;
        int step = 1;
        if (key == LEFT || key == UP) {
            step = -1;
        }
        int index;
        // Scans in the key's direction over focusable, unfocused entries.
        for (index = start + step; index >= 0 && index < size; index += step) {
            candidate = (Widget2) visible.elementAt(index);
            if (candidate != null && candidate.scrollable && !candidate.focused) {
                // LEFT and RIGHT stop when the next entry is on another line: above for LEFT,
                // below for RIGHT.
                if (key == LEFT && candidate.originY + candidate.height < current.originY
                        || key == RIGHT && current.originY + current.height < candidate.originY) {
                    found = false;
                    break;
                }
                // On-screen test: the top at least a row above the limit, the bottom below the
                // header line, and at least rowHeight of width on screen.
                if (candidate.originY <= limit - rowHeight
                        && candidate.originY + getItemHeight(candidate, index) >= topOffset + 3
                        && (candidate.originX >= 0 || candidate.originX + candidate.width >= rowHeight)
                        && (candidate.originX <= screenWidth - rowHeight
                        || candidate.originX + candidate.width <= screenWidth)) {
                    int candidateBottom = candidate.originY + candidate.height;
                    // UP and DOWN skip entries not fully above or below. A horizontally
                    // overlapping entry wins at once unless a nearer one already seen lies
                    // between; otherwise the nearest row so far is kept.
                    if (key != LEFT && key != RIGHT) {
                        if (key == UP || key == DOWN) {
                            boolean beyond = false;
                            boolean useBest = false;
                            boolean overlaps = false;
                            if (key == UP) {
                                if (candidateBottom > current.originY) {
                                    continue;
                                }
                                if (candidate.originX < current.originX + rowHeight) {
                                    overlaps = true;
                                }
                                if (best != null && candidate.originY + candidate.height <= best.originY) {
                                    useBest = true;
                                }
                                if (candidate.originX <= current.originX && best != null) {
                                    beyond = true;
                                }
                            }
                            if (key == DOWN) {
                                if (candidate.originY < currentBottom) {
                                    continue;
                                }
                                if (candidate.originX + candidate.width > current.originX) {
                                    overlaps = true;
                                }
                                if (best != null && candidate.originY > best.originY + best.height) {
                                    useBest = true;
                                }
                                if (candidate.originX >= current.originX + current.width && best != null) {
                                    beyond = true;
                                }
                            }
                            if (candidate.scrollable) {
                                if (overlaps) {
                                    if (useBest) {
                                        candidate = best;
                                        index = bestIndex;
                                    }
                                    best = null;
                                    found = true;
                                    break;
                                }
                                if (best == null || key == DOWN && candidate.originY < best.originY + best.height
                                        || key == UP && candidate.originY + candidate.height > best.originY) {
                                    best = candidate;
                                    bestIndex = index;
                                }
                            } else if (beyond) {
                                found = true;
                                break;
                            }
                        }
                    } else if (candidate.originY < currentBottom - 3 && candidateBottom >= current.originY + 3) {
                        found = true;
                        break;
                    }
                }
            }
        }
        // Without a direct hit the nearest row found is used.
        if (best != null) {
            candidate = best;
            index = bestIndex;
            found = true;
        }
        if (found) {
            // A target off screen is rejected, so the caller scrolls instead.
            if (!inBar && (candidate.originY > limit || candidate.originY + getItemHeight(candidate, index) < contentTop)) {
                found = false;
            }
            if (candidate.originX < 0 && candidate.originX + candidate.width < rowHeight
                    || candidate.originX > screenWidth - rowHeight && candidate.originX + candidate.width > screenWidth) {
                found = false;
            }
            if (found) {
                if (inBar && pinnedBar != null) {
                    pinnedBar.onBlur();
                }
                // The flat search covers the window only, so its row index is moved to the page by
                // adding windowStart.
                selectItemInFlat(candidate, index, visible);
                if (!inBar) {
                    selectedIndex += listState.windowStart;
                }
                repaint();
            }
        }
        return found;
    }

    /**
     * Ignores out-of-range indexes and reselecting the same row while it is in the window;
     * otherwise it blurs the old row and focuses the new one.
     */
    public void setSelectedItem(int index) {
        if (index >= 0 && index < getItemCount()
                && (index != selectedIndex || index > listState.windowEnd || index < listState.windowStart)) {
            if (selectedIndex >= 0 && selectedIndex < getItemCount()) {
                Widget2 previous = getItem(selectedIndex);
                if (previous != null) {
                    previous.onBlur();
                }
            }
            selectedIndex = index;
            Widget2 item = getItem(selectedIndex);
            if (item != null) {
                item.onFocus();
            }
        }
    }

    /**
     * Rebuilds offset as the rows before windowStart plus the rows scrolled into it, then
     * recomputes scrollOffset from it. For example 40 px before it (3 rows of 17) and scrollOffset
     * -20 give offset 4 and scrollOffset -28.
     */
    public void clampScroll() {
        listState.offset = rowCountBetween(0, listState.windowStart);
        if (scrollOffset < 0) {
            listState.offset += -scrollOffset / rowHeight;
        }
        scrollOffset = sumItemHeights(0, listState.windowStart) - listState.offset * rowHeight;
    }

    /**
     * Focuses the last window row when its top is a row above the list bottom, or in a container
     * its last such child. Otherwise it searches upward from the row before it, then downward from
     * it.
     */
    private boolean focusNextItem() {
        boolean found = false;
        Widget2 last = getItem(listState.windowEnd);
        int limit = getContentBottom(false) - rowHeight;
        if (last != null && last.originY < limit) {
            if (last.scrollable) {
                last.onFocus();
                selectedIndex = listState.windowEnd;
                found = true;
            } else if (last instanceof ItemContainer && ((ItemContainer) last).hasFocusableChild) {
                collectItems(false, listState.windowEnd, listState.windowEnd);
                Vector visible = flatItems;
                flatItems = null;
                for (int i = 0; i < visible.size(); i++) {
                    Widget2 child = (Widget2) visible.elementAt(i);
                    if (child != null && child.scrollable) {
                        if (child.originY > limit) {
                            break;
                        }
                        selectItemInFlat(child, i, visible);
                        selectedIndex = listState.windowEnd;
                        found = true;
                    }
                }
            }
        }
        if (!found) {
            found = false;
            // search upwards from the last visible item, then downwards
            int step = -1;
            int index = listState.windowEnd - 1;
            while (index < listState.count && !found) {
                Widget2 item = getItem(index);
                if (item != null && (item.scrollable || item instanceof ItemContainer
                        && ((ItemContainer) item).hasFocusableChild)) {
                    found = true;
                    break;
                }
                index += step;
                if (index < 0) {
                    index = listState.windowEnd;
                    step = 1;
                }
            }
            if (found) {
                Widget2 item = getItem(index);
                // A container above the window end, unless its layout mode is "nowrap", gets its
                // last focusable child.
                if (index < listState.windowEnd && item instanceof ItemContainer
                        && ((ItemContainer) item).hasFocusableChild
                        && !"nowrap".equals(((ItemContainer) item).layoutMode)) {
                    collectItems(false, index, index);
                    Vector visible = flatItems;
                    flatItems = null;
                    for (int i = visible.size() - 1; i >= 0; i--) {
                        Widget2 child = (Widget2) visible.elementAt(i);
                        if (child != null && child.scrollable) {
                            selectItemInFlat(child, i, visible);
                            break;
                        }
                    }
                } else {
                    item.onFocus();
                }
                selectedIndex = index;
            }
            return found;
        }
        return found;
    }

    // Focuses an entry of a flattened list and updates the focus index of every enclosing container.
    public void selectItemInFlat(Widget2 item, int index, Vector visible) {
        Widget2 previous = getItem(selectedIndex);
        if (previous != null) {
            previous.onBlur();
        }
        item.onFocus();
        int topIndex = -1;
        int childIndex = -1;
        int size = visible.size();
        // Walks back from the entry: children count up in childIndex and top-level entries in
        // topIndex. The first container reached whose child count exceeds childIndex is the parent
        // and gets that focus index. For example [A, C, c0, c1], selecting c1, gives C focus 1 and
        // topIndex 1.
        for (; index > -1 && index < size; index--) {
            Widget2 entry = (Widget2) visible.elementAt(index);
            if (entry instanceof ItemContainer && topIndex < 0) {
                ItemContainer container = (ItemContainer) entry;
                int count = container.visibleItems.size();
                if (count > childIndex) {
                    if (childIndex > -1 && !(container.visibleItems.elementAt(childIndex) instanceof ItemContainer)) {
                        container.setFocus(childIndex);
                        childIndex = container.focusIndex;
                    }
                    container.focusIndex = childIndex;
                    childIndex = -1;
                } else {
                    childIndex -= count;
                }
            }
            if (entry.inContainer) {
                childIndex++;
            } else {
                topIndex++;
            }
        }
        // With the bar focused no list row is selected.
        if (pinnedBarFocused && pinnedBar != null) {
            selectedIndex = -1;
        } else {
            selectedIndex = topIndex;
        }
    }

    /**
     * Scrolls so the selected row shows. When everything from it to the end fits, the page ends at
     * the last row; otherwise the selected row starts one row below the top.
     */
    public void scrollToSelection() {
        if (selectedIndex < 0) {
            return;
        }
        int listHeight = getListHeight() + 3;
        int below = sumItemHeights(selectedIndex, getItemCount());
        // windowStart walks back from the row before the selection until the free space is used or
        // the top is reached.
        if (below < listHeight) {
            int remaining = listHeight - below;
            listState.windowStart = selectedIndex - 1;
            if (listState.windowStart < 0) {
                listState.windowStart = 0;
            }
            while (remaining > 0) {
                remaining -= getItemHeight(getItem(listState.windowStart), listState.windowStart);
                if (remaining <= 0) {
                    continue;
                }
                if (listState.windowStart <= 0) {
                    break;
                }
                listState.windowStart--;
            }
            listState.offset = rowCountBetween(0, listState.windowStart);
        } else {
            // One row of context stays above the selection.
            listState.offset = rowCountBetween(0, selectedIndex);
            if (selectedIndex > 0) {
                listState.windowStart = selectedIndex - 1;
                listState.offset--;
            }
        }
        // The pixel offset follows from the row offset.
        scrollOffset = sumItemHeights(0, listState.windowStart) - listState.offset * rowHeight;
        Widget2 item = getItem(selectedIndex);
        // A row with a horizontal bar scrolls to show the right edge of its focused child.
        if (item instanceof ItemContainer && ((ItemContainer) item).horizontalBar != null) {
            Widget2 target = resolveGroup((ItemContainer) item);
            ((ItemContainer) item).scrollBy(RIGHT, target.offsetX + target.width - screenWidth);
        }
    }

    /**
     * Checks the arrow zones of image strips: arrowImageWidth at the left, or before the 3 px bar at
     * the right. The search stops at the first row below the tap.
     */
    private boolean handleArrowTap(int x, int y) {
        for (int index = listState.windowStart; index <= listState.windowEnd; index++) {
            Widget2 item = getItem(index);
            if (item != null) {
                if (item.originY > y) {
                    return false;
                }
                if (item instanceof ImageTextItem && ((ImageTextItem) item).sprite != null
                        && (((ImageTextItem) item).iconOnLeft || ((ImageTextItem) item).iconOnRight)
                        && y >= item.originY && y <= item.originY + getItemHeight(item, index + 1)) {
                    if (((ImageTextItem) item).iconOnLeft && x < UJC.resources.arrowImageWidth) {
                        scrollItem((ImageTextItem) item, LEFT);
                        repaint();
                        return true;
                    }
                    if (((ImageTextItem) item).iconOnRight && x >= screenWidth - 3 - UJC.resources.arrowImageWidth
                            && x <= screenWidth - 3) {
                        scrollItem((ImageTextItem) item, RIGHT);
                        repaint();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Flattens every row, containers expanded to all their children; callers must clear flatItems
     * afterwards.
     */
    public Vector getFlatItems(boolean allChildren) {
        collectItems(allChildren, 0, getItemCount() - 1);
        return flatItems;
    }

    /**
     * Rebuilds flatItems from the inclusive row range; containers come before their children,
     * expanded fully or to their visible entries.
     */
    private void collectItems(boolean allChildren, int from, int to) {
        synchronized (items) {
            flatItems = new Vector();
            for (int i = from; i <= to; i++) {
                Widget2 item = getItem(i);
                if (item != null) {
                    if (item instanceof ItemContainer) {
                        collectGroup((ItemContainer) item, allChildren);
                    } else {
                        flatItems.addElement(item);
                    }
                }
            }
        }
    }

    /**
     * Adds the container, then its children depth first; with no child list only the container is
     * added.
     */
    private void collectGroup(ItemContainer container, boolean allChildren) {
        if (flatItems == null) {
            flatItems = new Vector();
        }
        flatItems.addElement(container);
        Vector children;
        if (allChildren) {
            children = container.children;
        } else {
            children = container.visibleItems;
        }
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            Widget2 child = (Widget2) children.elementAt(i);
            if (child instanceof ItemContainer) {
                collectGroup((ItemContainer) child, allChildren);
            } else {
                flatItems.addElement(child);
            }
        }
    }
}
