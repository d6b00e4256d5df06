/*
 * Shows a Vector of Widget2 items in a rounded box anchored above the footer, paging through them
 * with a ScrollState window. A ScrollBar is added once the items outnumber a page. paint
 * recomputes the page size and window end from the current screen and assigns each visible item
 * its origin before painting it; pageDown, pageUp, scrollBy and alignWindow only move the window
 * between paints. reload rebuilds the items as wrapped lines of name, keeping a leading
 * ImageTextItem, and setData passes byte-array data to image items.
 */
package unnamed;

import evdelia.ujc.ui.UJC;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ItemList {
  private Vector                      items;
  private ScrollState             scrollState;
  /**
   * Minimum box height of 30 percent of the screen height; every paint recomputes it, and as a
   * static field it is shared by all instances.
   */
  private static int               headerHeight;
  /**
   * Created on the first paint that overflows a page, with bounds fixed from that paint's sizes.
   */
  public ScrollBar                scrollBar;
  public boolean                   shown;
  /**
   * Fixed row height used for layout and paging; only scrollBy reads the items' own heights.
   */
  private int                   itemHeight;
  public String                       leftAction;
  public String                    rightAction;
  private Object                       data;
  private String                       name;

  public ItemList(String name, int height, String leftAction, String rightAction, Object data) {
    this.name = name;
    this.itemHeight = height;
    this.leftAction = leftAction;
    this.rightAction = rightAction;
    this.items = new Vector();
    this.scrollState = new ScrollState();
    this.data = data;
  }

  public void paint(Graphics graphics) {
    // Compute header and page sizes
    headerHeight = 30 * BrowserCanvas.screenHeight / 100;
    scrollState.totalRows = (scrollState.count = items.size());
    // Page size is the number of rows that fit between headerHeight and the footer; e.g. screen
    // 320, footer 20 and itemHeight 20 give (320 - 96 - 20 - 3) / 20 = 10.
    scrollState.visibleRows = (scrollState.pageSize = ((BrowserCanvas.screenHeight - headerHeight - UJC.currentStyle.footerHeight - 3) / itemHeight));

    if (scrollState.count > 0) {
      // The window keeps the windowStart left by the paging methods, and its end is clamped to the
      // item count.
      scrollState.windowEnd = (scrollState.pageSize + scrollState.windowStart);
      if (scrollState.windowEnd > scrollState.count) scrollState.windowEnd = scrollState.count;
    } else {
      scrollState.windowStart = 0; scrollState.windowEnd = 0;
    }

    // Compute box height
    int h = scrollState.count * itemHeight;
    if (scrollState.count > scrollState.pageSize)  h = scrollState.pageSize * itemHeight;
    boolean tooSmall = false;
    // A short list still gets a box headerHeight tall, and tooSmall centres its items in it; e.g.
    // two 20 px items sit in a 96 px box.
    if (h < headerHeight) { tooSmall = true; h = headerHeight; }

    // Box position
    int y = BrowserCanvas.screenHeight - h - UJC.currentStyle.footerHeight - 3;
    int hh = h + 3;
    int x = 6;
    int w = BrowserCanvas.screenWidth - 2 * x;
    graphics.setClip(x, y, w, hh);
    graphics.setColor(UJC.currentStyle.itemBackColor);
    graphics.fillRoundRect(x, y, w - 1, hh - 1, 13, 15);
    graphics.setColor(UJC.currentStyle.borderColor);
    graphics.drawRoundRect(x, y, w - 2, hh - 2, 13, 15);
    y += 3;
    graphics.setColor(UJC.currentStyle.textColor);

    // Draw items
    int xx = x + 2;
    if (tooSmall) y += hh / 2 - scrollState.count * itemHeight / 2 - 3;
    for (int i = scrollState.windowStart; i < scrollState.windowEnd; i++)
    {
      Widget2 item = (Widget2)items.elementAt(i);
      // Origins are reassigned on every paint from the window position; in a tooSmall box each
      // item moves 5 px left and gets alignment 1.
      item.originY = y; item.originX = (xx + 3);

      if (tooSmall) {
        item.originX -= 5; item.alignment = 1;
      }
      item.paint(graphics);
      // An ImageTextItem with no rawImage yet advances by the icon height plus 4 instead of
      // itemHeight.
      if ((!(item instanceof ImageTextItem)) || (item.rawImage != null))
        y += itemHeight;
      else {
        y += UJC.resources.iconHeight + 3 + 1;
      }
    }

    // Scrollbar
    if (scrollState.count > scrollState.pageSize) {
      if (scrollBar == null) {
        scrollBar = new ScrollBar();
        if (!BrowserCanvas.rtlMode) xx -= 3;
        scrollBar.setBounds(BrowserCanvas.screenWidth - 2 * x, scrollState.pageSize * itemHeight - 3 - 1, xx - 1, BrowserCanvas.screenHeight - scrollState.pageSize * itemHeight - UJC.currentStyle.footerHeight, 0);
      }

      scrollBar.draw(graphics, scrollState);
    }
  }

  /**
   * Keeps the first item only if it is an ImageTextItem and adds one TextItem for each wrapped
   * line of name. elementAt(0) requires at least one item and throws on an empty list.
   */
  public void reload()
  {
    Widget2 item = (Widget2)items.elementAt(0);

    items.removeAllElements();
    if ((item instanceof ImageTextItem))
      addItem(item);
    Vector text = BrowserCanvas.wrapText(name, 14, 0, false, UJC.currentStyle.defaultFont, true, Widget2.defaultWidth);

    if ((text != null) && (text.size() > 0)) {
      int cnt = text.size();
      for (int i = 0; i < cnt; i++)
        addItem(new TextItem((String)text.elementAt(i), -1));
    }
  }

  public void alignWindow() {
    if (scrollState != null) {
      // Takes half the screen height as the page, unlike paint. The loop pulls windowStart back
      // until the window fills that page or reaches the first item; e.g. window 18..20 of 20 with
      // a page of 5 becomes 15..20.
      scrollState.pageSize = (BrowserCanvas.screenHeight / 2 / itemHeight);
      int curPageSize = scrollState.windowEnd - scrollState.windowStart;
      while ((curPageSize < scrollState.pageSize) && 
        (scrollState.windowStart > 0))
      {
        scrollState.windowStart -= 1; scrollState.offset = scrollState.windowStart;
        curPageSize++;
        scrollState.windowEnd = (scrollState.pageSize + scrollState.windowStart);
        if (scrollState.windowEnd > scrollState.count)
          scrollState.windowEnd = scrollState.count;
      }
    }
  }

  public void addItem(Widget2 item) {
    items.addElement(item);
  }

  /**
   * Does nothing when the window already ends at the last item; otherwise puts index on the last
   * visible row before calling next.
   */
  public void pageDown() {
    if (scrollState.windowEnd < scrollState.count) {
      scrollState.index = (scrollState.windowEnd - 1);
      scrollState.next();
    }
  }

  /**
   * Mirror of pageDown, acting at the first visible row.
   */
  public void pageUp() {
    if (scrollState.windowStart > 0) {
      scrollState.index = scrollState.windowStart;
      scrollState.previous();
    }
  }

  /**
   * Converts a drag distance into item steps: a negative offset moves forward and a positive one
   * back, one step per item height consumed while more than itemHeight - 3 px remain. E.g. -50
   * with 20 px items steps twice and leaves 10.
   */
  public void scrollBy(int offset)
  {
    int remaining;
    if (offset <= 0) {
      remaining = -offset;
      while ((remaining > itemHeight - 3) && 
        (scrollState.windowEnd < scrollState.count))
      {
        scrollState.index = (scrollState.windowEnd - 1);
        // Stops before next when index is already on the last item.
        if (scrollState.index + 1 >= scrollState.count) break;
        scrollState.next();

        remaining -= ((Widget2)items.elementAt(scrollState.index)).height;
      }
    }
    else {
      remaining = offset;
      while ((remaining > itemHeight - 3) && 
        (scrollState.windowStart > 0)) {
        scrollState.index = scrollState.windowStart;
        scrollState.previous();
        remaining -= ((Widget2)items.elementAt(scrollState.index)).height;
      }
    }
  }

  /**
   * Same box-top formula as paint, taken before paint raises a short box to headerHeight.
   */
  public int computeTop() {
    int h = scrollState.count * itemHeight;
    if (scrollState.count > scrollState.pageSize)  h = scrollState.pageSize * itemHeight;
    return BrowserCanvas.screenHeight - h - UJC.currentStyle.footerHeight - 3;
  }

  public Object getData() {
    return this.data;
  }

  /**
   * Byte-array data becomes every ImageTextItem's rawImage and is rescaled with -1; any other data
   * is only stored.
   */
  public void setData(Object d) {
    this.data = d;
    if ((d instanceof byte[])) {
      for (int i = 0; i < this.items.size(); i++) {
        Widget2 item = (Widget2)this.items.elementAt(i);
        if ((item instanceof ImageTextItem)) {
          item.rawImage = data;
          item.scaleImage(-1);
        }
      }
    }
  }
}
