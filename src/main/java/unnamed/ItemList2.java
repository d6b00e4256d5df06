/*
 * Draws a pop-up list of Widget2 rows anchored above the footer and handles key, pointer and drag
 * input for it. A ScrollState holds the focused index and the visible window. paint rebuilds the
 * window from windowStart on each call, and the input methods move the index, blurring the old row
 * and focusing the new one. setActive hides or shows the list and sends focus back to the first
 * row.
 */
package unnamed;

import evdelia.ujc.ui.UJC;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ItemList2 {
	
	/**
	 * Static, so it is computed once when the class is initialised; for example, a 240 px wide
	 * screen gives 192.
	 */
	public static int listWidth = BrowserCanvas.screenWidth * 80 / 100;
	public int contentWidth;
	public int contentHeight;
	public int left;
	
	private ScrollBar scrollBar;
	private Vector items;
	private ScrollState scroll;
	private int rowHeight;
	private int pageRows;
	public int top;
	private boolean active;
	
	/**
	 * rowHeight must be nonzero, because reset divides by it.
	 */
	public ItemList2 (int rowHeight, boolean onlyOverlay, int paramInt2) {
		this.rowHeight=rowHeight;
		this.items = new Vector();
		this.scroll = new ScrollState();
		reset();
	}
	
	public void reset () {
		this.left = 1;
		this.contentWidth = listWidth;
		// Half the space between header and footer, less the label font height, in whole rows: for
		// example (320 - 30 - 30 - 20) / 2 = 120, and 120 / 20 = 6 rows.
		pageRows = ((BrowserCanvas.screenHeight - UJC.currentStyle.footerHeight -UJC.currentStyle.headerHeight - UJC.currentStyle.labelFont.getHeight()) / 2 ) / rowHeight;
	
	}

	public void paint (Graphics graphics) {
		// Count and page size are refreshed on each paint, so rows added since the last paint are
		// included.
		scroll.count = getItemCount();
	    scroll.visibleRows = scroll.pageSize = pageRows;

	      if (scroll.count > 0) {
	        scroll.windowEnd = scroll.pageSize + scroll.windowStart;
	        // Clamps the window to the list, e.g. windowStart 4 + pageSize 6 = 10 is cut to a
	        // count of 8.
	        if (scroll.windowEnd > scroll.count) scroll.windowEnd = scroll.count;
	      } else {
	        scroll.windowEnd = scroll.windowStart = 0;
	      }
	      
	      // While the first row is the current one, it gets onFocus on every paint.
	      if ( scroll.index == 0 && scroll.count > 0)
	    	  getItem(0, false).onFocus();
	      
	      // The list grows upward from the footer and shows at most pageRows rows: with 6 rows of
	      // 20 px on a 320 px screen and a 30 px footer, top = 320 - 120 - 30 - 3 = 167.
	      if (scroll.count > pageRows) {
	    	top=BrowserCanvas.screenHeight - pageRows * rowHeight - UJC.currentStyle.footerHeight - 3;
	    	contentHeight=pageRows * rowHeight + 3;
	      } else {
	      	top=BrowserCanvas.screenHeight - scroll.count * rowHeight - UJC.currentStyle.footerHeight - 3;
	      	contentHeight=scroll.count * rowHeight + 3;
	      }

	      
	      int x=left,y=top;
	      // The first clip covers the frame and its border.
	      graphics.setClip(0, y, contentWidth + x + 1, contentHeight + 1);
	      graphics.setColor(UJC.currentStyle.backgroundColor);
          graphics.fillRect(x, y, this.contentWidth + 1, this.contentHeight + 1);
              
	      graphics.setColor( UJC.currentStyle.borderColor);
          graphics.drawRect(x, y, this.contentWidth, this.contentHeight);
	      x++;
	      
	      
	      // With left at 1, the narrower clip keeps the rows off the right border column.
	      graphics.setClip(0, y, contentWidth, contentHeight+1);
	      // The first row starts 3 px below the top border, which matches the 3 added to
	      // contentHeight.
	      y+=3;
	      for (int i = scroll.windowStart; i < scroll.windowEnd; i++) {
	    	Widget2 item = getItem(i, false);

	    	// Each visible row is sized and placed again before it is painted, so rows need no
	    	// layout of their own.
	    	item.curWidth = item.availWidth = this.contentWidth;
	    	item.originY = y;
	    	if (BrowserCanvas.rtlMode) item.originX = -this.left; else item.originX = this.left;
	    	item.lineStep=rowHeight - 3;
	    	item.paint(graphics);
	    	y += rowHeight;
	      }

	      if (scroll.count > pageRows) {
	        // The scroll bar is created only once the rows overflow a page.
	        if (scrollBar == null) scrollBar = new ScrollBar();
	        int barX = left;
	        if (BrowserCanvas.rtlMode) barX--;
	        scrollBar.setBounds(contentWidth, contentHeight - 1, barX, top, 1);
      		scrollBar.draw(graphics, scroll);
	      }
	      
    }
	
	public void addItem(Widget2 item) {
		item.scrollable=true;
		items.addElement(item);
	}
	
	public boolean containsItem(String value) {
		int count = getItemCount();
		for (int i = 0; i < count; i++) {
			if (value.equals(getItemText(i, false))) 
				return true;
		}
		return false;
	}
	/**
	 * Does not wrap: it stops at the first row when the window is at the top, and at the last row
	 * when the window reaches the end.
	 */
	public void moveSelection(boolean upward) {
		// Holds the widget that is losing focus before the index moves.
		Widget2 w = (Widget2)items.elementAt(scroll.index);
		if (upward) {
			if (scroll.index == 0 && ! (scroll.windowStart != 0) ) return;
			scroll.previous();
		} else {
			if (scroll.windowEnd == scroll.count && scroll.index == scroll.count - 1) return;
			scroll.next();
		}
		w.onBlur();
		w = (Widget2)items.elementAt(scroll.index);
		w.onFocus();
	}
	
	public int getItemCount() {
		return items.size();
	}
	
	public String getItemText(int index, boolean current) {
	    if (current) index = scroll.index;
	    if (items == null || index < 0 || index >= getItemCount()) return null;
	    return ((Widget2)items.elementAt(index)).getContent();
	}
	
	public boolean isActive () {
		return active;
	}
	
	public void setActive (boolean value) {
		UJC.controller.refreshScreen(! value);
		active = value;
		// The old row is blurred only if the index is still in range; the list then goes back to
		// its first row.
		if (scroll.index >= 0 && scroll.index < getItemCount())
			((Widget2)items.elementAt(scroll.index)).onBlur();
		scroll.index = 0;
		scroll.offset = 0;
		scroll.windowStart = 0;
	}
	
	/**
	 * Taps more than 3 px inside the right edge (or, in RTL mode, more than 3 px from x = 0) pick
	 * a row. The row is (py - top) / rowHeight + windowStart, so py 210 with top 167 and rowHeight
	 * 20 gives row 2 of the window. Tapping the focused row confirms it, and tapping another
	 * visible row moves the focus.
	 */
	public void handlePointer(int px,int py , Displayable canv) {
		boolean inRows;
		if (BrowserCanvas.rtlMode) inRows = px > 3;
	    else inRows = this.contentWidth + this.left - px >= 3;
	    if (inRows) {
	      int i = (py - this.top) / this.rowHeight + scroll.windowStart;
	      if (i == scroll.index) {
	    	if (canv instanceof BrowserCanvas) {
	    		((BrowserCanvas)canv).confirmAction();
	    	}
	    	else {
	    		// With current true, the -1 index is ignored and the focused row's text is used.
	    		UJC.controller.handleCommand(getItemText(-1, true), false);
	    		setActive(false);
	    	}
	      }
	      else if (i >= scroll.windowStart && i < scroll.windowEnd) {
	        ((Widget2)items.elementAt(scroll.index)).onBlur();
	        scroll.index = i;
	        ((Widget2)items.elementAt(scroll.index)).onFocus();
	      }
	    } else if (scroll.count > scroll.pageSize) {
	      ((Widget2)items.elementAt(scroll.index)).onBlur();
	      // This reads scrollBar, which paint creates when the rows overflow, so it needs a paint
	      // to have run first.
	      scrollBar.handlePointer(px, py, this.scroll);
	      ((Widget2)items.elementAt(scroll.index)).onFocus();
	    } 
	}

	  /**
	   * A positive distance steps up from the window start, and a negative one steps down from the
	   * window end. Each step subtracts the reached row's height until less than rowHeight - 3
	   * remains. For example, 50 with 17 px rows and rowHeight 20 steps twice (50 to 33 to 16).
	   */
	  public void scrollBy(int distance)
	  {
	    ((Widget2)this.items.elementAt(this.scroll.index)).onBlur();
	    if (distance > 0)
	    {
	      this.scroll.index = this.scroll.windowStart;
	      while ((distance > this.rowHeight - 3) && ((this.scroll.index != 0) || (this.scroll.windowStart != 0))) {
	        this.scroll.previous();
	        distance -= ((Widget2)this.items.elementAt(this.scroll.index)).height;
	      }
	    }
	    else
	    {
	      distance = -distance;
	      this.scroll.index = (this.scroll.windowEnd - 1);
	      // The last condition stops next() from reaching its wrap-around to index 0.
	      while ((distance > this.rowHeight - 3) && ((this.scroll.windowEnd != this.scroll.count) || (this.scroll.index != this.scroll.count - 1)) && (this.scroll.index + 1 < this.scroll.count))
	      {
	        this.scroll.next();
	        distance -= ((Widget2)this.items.elementAt(this.scroll.index)).height;
	      }
	    }
	    ((Widget2)this.items.elementAt(this.scroll.index)).onFocus();
	  }

	/**
	 * Returns null for an index out of range; with current true, the index argument is ignored.
	 */
	public Widget2 getItem(int index, boolean current) {
	    if (current) index = this.scroll.index;
	    if ((this.items == null ) || (index < 0) || (index >= getItemCount())) return null;
	    return (Widget2)this.items.elementAt(index);
	}

}
