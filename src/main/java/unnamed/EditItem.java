/*
 * Implements a drop-down choice. When closed, it shows the selected item, cut to fit beside its
 * label, with an arrow image; when open, drawItems paints a centred box of TextItem rows with an
 * optional scroll bar. selectedIndex holds the committed choice, while scrollState tracks the
 * highlighted row and the visible window; setOpen copies between them in each direction. moveUp,
 * moveDown, scrollBy, handlePointer and handleKey move the highlight, and the move methods skip
 * rows whose selectable flag is false. computeVisibleStart packs rows by line count into
 * maxVisibleRows to size the window, and relayout creates scrollState, so it runs before any
 * navigation.
 */
package unnamed;

import evdelia.ujc.ui.UJC;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class EditItem extends Widget2 
{	
	  /**
	   * Counted in text lines, not items; relayout recomputes it from the list height.
	   */
	  private int maxVisibleRows = 3;
    private int rowHeight = 0;
    /**
     * items, selectable and itemList are parallel, so index i of each describes the same choice
     * and selectable needs at least as many entries as items.
     */
    private String[] items;
    private boolean[] selectable;
    private Vector itemList = new Vector();
    public boolean isOpen = false;
    /**
     * Window and highlight of the open list; viewport instead describes the single line shown
     * while closed.
     */
    private ScrollState scrollState;
    private int selectedIndex;
    public int top;
    private int left;
    private int visibleWidth; //width of open item (combo box)
    private int visibleHeight; //height of open item box
    private ScrollBar listScrollBar;
    /**
     * Row the last move settled on, or -1 when there is none; moves resume from it, and closing
     * the list resets it.
     */
    private int lastSelectable = -1;
    
    /**
     * Letters on keypad keys 2 to 9, one row per key in that order; handleKey picks a letter by
     * key and press count.
     */
    public static char[][] keyLetters = new char[][] {        
             {'a', 'b', 'c'},  //2
             {'d', 'e', 'f'},  //3
             {'g', 'h', 'i'},  //4
             {'j', 'k', 'l'},  //5
             {'m', 'n', 'o'},  //6
             {'p', 'q', 'r', 's'},  //7
             {'t', 'u', 'v'},  //8
             {'w', 'x', 'y', 'z'}  //9
    };
    
         
    public EditItem(Object image, String label, String[] strings, boolean[] selectable, int[] fontSpec,
        String[] style) 
    {   
        
        this.content = label;
        this.items = strings;
        scrollable = true;
        this.selectable = selectable;
        int size = items.length;        
                
        applyStyle(style);

        imageData = image;
        for(int i = 0; i < size; i++)
        {
            TextItem ti = new TextItem(items[i], selectable[i], fontSpec);            
            itemList.addElement(ti);
        }           
        textColor = UJC.currentStyle.defaultFontColor;

        setFontSpec(fontSpec, true);
        // relayout builds the row layout and scrollState and sets maxVisibleRows, which is copied
        // below as the closed view's page size.
        relayout();
        viewport = new ScrollState();
        viewport.count = size;
        viewport.pageSize = maxVisibleRows;
        // onShow reads viewport.count, so viewport has to exist before this call.
        onShow();
    }
 
    public void onShow()
    {               
        int labelWidth = availWidth - 3; 
        if(widthSpec != null) 
        {
            resolveWidth();
            labelWidth = fixedWidth;
        }
        
        // width is the full box width; labelWidth then shrinks to the room left for the selected
        // text.
        width = labelWidth;        
        //if the first item isn't selectable, select the first selectable one
        if((selectedIndex == 0) && (!selectable[selectedIndex]))
        {
            while(++selectedIndex < items.length && !selectable[selectedIndex]);
            // When no item is selectable, the index falls back to 0.
            if(selectedIndex == items.length)
                selectedIndex = 0;
        }
                
        // arrowImageWidth holds the arrow image's width, as ImageDecoder fills it.
        labelWidth -= UJC.resources.arrowImageWidth + 3; //room for the arrow image
        
        // With inContainer the label shares the row, so its width plus a 3 pixel gap is taken off.
        // For example, 197 available with a 10 pixel arrow and a 25 pixel label leaves 197 - 13 -
        // 28 = 156 before insets.
        if(content != null && inContainer)
            labelWidth -= font.stringWidth(content) + 3;
        
        labelWidth -= getInsetWidth();
        // The closed view always holds exactly one line, so height becomes one lineStep plus the
        // insets.
        lines = new Vector();  //else wud appear duplicate
        lines.addElement(truncateText(items[selectedIndex], labelWidth, font));        
        lineCount = lines.size();
        viewport.count = lineCount;
        height = lineCount * lineStep;        
        height += getInsetHeight(); 
    }
    
    
    //lays out the items of the open box and computes its size
    public void relayout()
    {
        rowHeight = lineStep - 3;
        // The open box is three quarters of the screen wide and centred; a 240 pixel screen gives
        // width 180 starting at x 30.
        visibleWidth = 3 * BrowserCanvas.screenWidth / 4;  
        left = (BrowserCanvas.screenWidth - visibleWidth) / 2; //begin drawing widget from here
        int height = 0;
        
        int count = itemList.size();
        
        for(int i = 0; i < count; i++) 
        {            
            TextItem w = (TextItem) itemList.elementAt(i);            
            w.lines = BrowserCanvas.wrapText(w.content, 6, 0, scrollable, w.font, true, visibleWidth);
            w.width = visibleWidth - 3;
            w.availWidth = visibleWidth;
            w.lineCount = w.lines.size();
            w.height = w.lineCount * w.lineStep;
            // Sums line counts, not pixels, so the total can be compared with maxVisibleRows.
            height += w.lineCount;            
            w.viewport.count = w.lineCount;
        }
        //visible rows based on the list height
        maxVisibleRows = (UJC.controller.canvas.getListHeight()) * 3 / (4*rowHeight);

        // Three quarters of the list height divided by rowHeight gives the rows, e.g. 280 * 3 / (4
        // * 14) = 15; if the rows hold fewer lines in total, the box shrinks to fit them.
        if(height < maxVisibleRows) //each widget covers atleast a row
        maxVisibleRows = height; 
        // Each relayout replaces scrollState, dropping the previous highlight and window.
        scrollState = new ScrollState();
        scrollState.count = itemList.size();                
        // Pixel height of the box. drawItems paints 3 pixels more, but getBottom uses this
        // value.
        visibleHeight = maxVisibleRows * rowHeight + 1;
    }
    
     public void paint(Graphics g)
    {        
        render(g);
        drawText(g, 0);
        
        //position of the arrow image
        if(BrowserCanvas.rtlMode)
          curX -= curWidth;
        // In RTL mode curX is pulled left by curWidth; otherwise the arrow is right aligned with a
        // 3 pixel gap.
        if(!BrowserCanvas.rtlMode)
            curX = curX + curWidth - UJC.resources.arrowImageWidth - 3;
        // The arrow is centred vertically in curHeight; a 20 pixel row and a 10 pixel arrow put it
        // 5 below curY.
        g.drawImage(UJC.resources.arrowDownImage, curX, curY + (curHeight - UJC.resources.arrowImageHeight)/2, Graphics.LEFT | Graphics.TOP);        
    }

    
    public void moveDown() 
    {
        // The start and index from before the move are kept so scrollForward can fall back to them
        // when no selectable row is reached.
        int lastStartIndex = scrollState.windowStart;
        int lastSelectedIndex = scrollState.index;
        
        // If an earlier move settled past the current index, the move resumes from that row.
        if(lastSelectable != -1 && scrollState.index < lastSelectable)
            scrollState.index = lastSelectable;
            
        // At the end of the list with the last row highlighted, nothing moves.
        if((scrollState.windowEnd == scrollState.count)
                && scrollState.index == scrollState.count - 1)
            return;
        
        scrollState.next();
        
        //select the next selectable item, moving the window if needed
        scrollForward(lastSelectedIndex, lastStartIndex);                  
        
        // If the highlight still lies past the window's last row, the search restarts from the
        // window start; passing -1 as the previous selection lets any selectable row at or after
        // it be taken.
        if(scrollState.index > scrollState.windowStart + scrollState.pageSize - 1)
        {
            scrollState.index = scrollState.windowStart;
            scrollForward(-1, lastStartIndex);
        }
                    
    }

    
    private void scrollForward(int lastSelectedIndex, int lastStartIndex)
    {
        // Exact mode recomputes pageSize for the rows that fit from the current window start and
        // leaves the start unchanged.
        computeVisibleStart(scrollState.windowStart, true);

        int lastVisibleItem = (scrollState.pageSize - 1);
        if(scrollState.index > scrollState.windowStart + lastVisibleItem)
            scrollState.index = lastSelectedIndex;
        
        //search the window forward for a selectable item
        int newSelectedIndex = lastSelectedIndex;
        // The scan stops at the first selectable row, or at once if the carried-over
        // lastSelectedIndex is already at or past the index.
        for(int i = scrollState.index; i <= scrollState.windowStart + lastVisibleItem; i++)
        {
            if(selectable[i])
            {
                newSelectedIndex = i;
            }
            if(newSelectedIndex >= scrollState.index)
                break;
        }
        
        // There are three outcomes. A selectable row in reach is taken. If the window scrolled,
        // the old highlight stays and lastSelectable marks the window's last row. Otherwise the
        // window is pushed past its end.
        if(newSelectedIndex >= scrollState.index)
        {
            scrollState.index = newSelectedIndex;
            lastSelectable = newSelectedIndex;
        } else if(scrollState.windowStart != lastStartIndex)
        {
            scrollState.index = lastSelectedIndex;
            lastSelectable = scrollState.windowStart + lastVisibleItem;
        } else //window unchanged: move past its end and select the first selectable item there
        {
            scrollState.index = scrollState.windowStart + lastVisibleItem;
            scrollState.next(); 
            computeVisibleStart(scrollState.windowStart, true);
            int lowestIndex = scrollState.pageSize - 1 + scrollState.windowStart;
            lastSelectable = lowestIndex - 1;
            boolean found = false;
            // This search leaves out the new window's last row, and lastSelectable is set one
            // above it; if nothing selectable is found, the highlight returns to where it was.
            for(int i = scrollState.windowStart; i < lowestIndex; i++) {
                if(selectable[i])
                {
                    scrollState.index = i;
                    found = true;
                    break;                    
                }
            }
            if(!found)
                scrollState.index = lastSelectedIndex;
            
          return;
        }
    }
    

     
    public void moveUp() 
    {
        int lastStartIndex = scrollState.windowStart;
        int lastSelectedIndex = scrollState.index;

        if(lastSelectable != -1 && scrollState.index > lastSelectable)
            scrollState.index = lastSelectable;
        
        // At the top, pageSize is recomputed for the window that holds the last item; the start it
        // returns is not stored.
        if(scrollState.index <= 0)
            computeVisibleStart(scrollState.count - 1, false);
        // Row 0 highlighted in a window starting at 0 means there is nothing above it.
        if(scrollState.index == 0 && scrollState.windowStart == 0)
            return;
        scrollState.previous();
       
        scrollBackward(lastSelectedIndex, lastStartIndex);
        
        // Stepping above the window start restarts the backward search from the start row itself.
        if(scrollState.index < scrollState.windowStart)
        {
            scrollState.index = scrollState.windowStart;
            int newWindowStartIndex = scrollState.windowStart;
            scrollBackward(newWindowStartIndex, newWindowStartIndex);
        }
        
    }
    private void scrollBackward(int lastSelectedIndex, int lastStartIndex)
    {
        computeVisibleStart(scrollState.windowStart, true);

        //search the window backward for a selectable item
        int lastVisibleItem = (scrollState.pageSize - 1); 
        int newSelectedIndex = lastSelectedIndex;
        // Walks from the window's last row down to the index, keeping the lowest selectable row
        // seen, and stops once that value is at or before the index.
        for(int i = scrollState.windowStart + lastVisibleItem; i >= scrollState.index; i--)
        {
            if(selectable[i]) {
                newSelectedIndex = i;
            }
            if(newSelectedIndex != -1 && newSelectedIndex <= scrollState.index)
                break;
        }
        // These outcomes mirror scrollForward. If the window scrolled, the old highlight stays and
        // lastSelectable marks the window start. Otherwise the highlight goes to the window start,
        // or to the row before it when the start is not selectable, and reverts if neither is
        // selectable.
        if(newSelectedIndex <= scrollState.index)
        {
            scrollState.index = newSelectedIndex;
            lastSelectable = newSelectedIndex;
        } else if(scrollState.windowStart != lastStartIndex)
        {
            scrollState.index = lastSelectedIndex;
            lastSelectable = scrollState.windowStart;
        } else //window unchanged: go to its start, or the item before it
        {
            scrollState.index = scrollState.windowStart;
            computeVisibleStart(scrollState.index, true);

            if(!selectable[scrollState.index])
            {
                scrollState.previous();
                if(!selectable[scrollState.index])
                    scrollState.index = lastSelectedIndex;
            }
            lastSelectable = scrollState.windowStart;
        }        
    }
    
    public void drawItems(Graphics g, int arrowOffsetX)
    {       
        computeVisibleStart(scrollState.windowStart, true);
        
        // Centres the box vertically in the list area below topOffset; a 280 pixel list and a 211
        // pixel box put it 34 below. The field keeps this value for handlePointer and getBottom.
        int top = BrowserCanvas.topOffset + (UJC.controller.canvas.getListHeight() - visibleHeight) / 2;
        this.top = top;
        // This local is 3 pixels taller than the field and shadows it for the painting below.
        int visibleHeight = this.visibleHeight + 3;
        scrollState.visibleRows = scrollState.pageSize;

        // The scroll bar exists only while there are more items than the page holds; it is dropped
        // otherwise, so handlePointer ignores the scroll bar strip.
        if (scrollState.count > scrollState.pageSize) {
            if (listScrollBar == null) {
                listScrollBar = new ScrollBar();
            }
            listScrollBar.setBounds(visibleWidth, visibleHeight - 2, left - 1, top, 1);
        } else {
            listScrollBar = null;
        }
        if (scrollState.count > 0) {
            // windowEnd is the window start plus the page size, capped at the item count.
            scrollState.windowEnd = scrollState.pageSize + scrollState.windowStart;
            if (scrollState.windowEnd > scrollState.count) {
                scrollState.windowEnd = scrollState.count;
            }
        } else {
            scrollState.windowStart = 0;
            scrollState.windowEnd = 0;
        }
        g.setClip(left, top, visibleWidth, visibleHeight);
        
        if(backColor != -1)
            g.setColor(backColor);
        else
            g.setColor(UJC.currentStyle.itemBackColor);
        g.fillRect(left, top,  visibleWidth, visibleHeight);
        
        //1 pixel thick border
        g.setColor(UJC.currentStyle.borderColor);

        g.drawRect(left, top, visibleWidth - 1, visibleHeight - 1);
        
        // The inner clip, one pixel in from each side, keeps rows from painting over the border.
        g.setClip(left + 1, top + 1, visibleWidth - 2, visibleHeight - 2);
        
        g.setFont(UJC.currentStyle.defaultFont);
        // 3 pixel top margin; handlePointer subtracts the same 3.
        top += 3;
        //if the selection is outside the window or not selectable, select the last selectable item of the window
        if(scrollState.index >= scrollState.windowEnd  ||
                (scrollState.index >= scrollState.windowStart  
                && scrollState.index < scrollState.windowEnd && 
                !selectable[scrollState.index])
                  || scrollState.index < scrollState.windowStart )
        {
        // Picks the last selectable row in the window; if there is none, the index stays as it
        // was.
        int highestIndex = -1;    
        for(int i = scrollState.windowEnd - 1; i >= scrollState.windowStart; i--)
         {
            if(selectable[i])
            {
                highestIndex = i; 
                break;
                } 
         }
         if(highestIndex != -1)
         {
            scrollState.index = highestIndex;  
         }
        }
        //show one more item if the visible items take fewer lines than the box holds
        if(scrollState.pageSize < maxVisibleRows  && scrollState.windowEnd < scrollState.count)
        {
            // If the rows shown use fewer lines than the box holds, one more row is drawn, and the
            // clip cuts off whatever does not fit.
            int numLines = 0;
            for(int i = scrollState.windowStart; i < scrollState.windowEnd; i++)
            {
                TextItem thisItem = (TextItem) itemList.elementAt(i); 
                numLines += thisItem.lineCount;
            }
            if(numLines < maxVisibleRows)
                scrollState.windowEnd++;
        }
        
        for(int i = scrollState.windowStart; i < scrollState.windowEnd; i++) 
        {            
            if(!selectable[i])
                g.setColor(UJC.currentStyle.disabledColor);
            else
                g.setColor(UJC.currentStyle.defaultFontColor);
            TextItem item = (TextItem) itemList.elementAt(i);
            //only highlight selectable items
            if(i == scrollState.index && selectable[i])
                item.focused = true;
            else 
                item.focused = false;
            // Rows are stacked downward by their own pixel heights from the top margin.
            item.originX = left;
            item.originY = top;
            item.paint(g);            
            top += item.height;
        }
        if(listScrollBar != null)
            listScrollBar.draw(g, scrollState);
    }
    
    public void handlePointer( int x, int y, BrowserCanvas canvas) 
    {
        boolean inItems = false;
        boolean inScrollBar = false;
        // The scroll bar strip is 3 pixels wide, on the left in RTL mode and on the right
        // otherwise; an x on the shared edge counts as the items, since those are checked first.
        int scrollBarThickness = 0;
        if(listScrollBar != null)
           scrollBarThickness = 3; 
        if(BrowserCanvas.rtlMode) {
            inItems = x >= left + scrollBarThickness && x <= left + visibleWidth;
            inScrollBar =
                    x >= left && x <= left + scrollBarThickness;
        } else
        {
            inItems =
                    x >= left  && x <= left + visibleWidth - scrollBarThickness;
            inScrollBar =
                    x >= left + visibleWidth  - scrollBarThickness && x <= left + visibleWidth ;
        }
        if (inItems) 
        {
            // Makes y relative to the first row, matching the margin drawItems adds.
            y = y - top - 3;
            int thisHeight = 0;
            int j;
            //find the item under the pointer
            for(j = scrollState.windowStart; j < scrollState.windowStart + scrollState.pageSize; j++)
            {
                // j ends at the first row whose bottom reaches y. With two 17 pixel rows and y 30,
                // j is windowStart + 1; below all rows, j is windowStart + pageSize.
                thisHeight += ((Widget2)itemList.elementAt(j)).height;
                
                if(thisHeight >= y)
                    {
                    break;        
                    }  
            }
             // Tapping the highlighted selectable row activates it; tapping another visible
             // selectable row only moves the highlight.
             if ((j == scrollState.index) &&  (selectable[scrollState.index] ))
             {
                     canvas.activateSelected();
             }
            else
            if( j >= scrollState.windowStart && j < scrollState.windowEnd && selectable[j])
                scrollState.index = j ;
        } else if (scrollBarThickness > 0 && inScrollBar
		&& scrollState.count > scrollState.pageSize) 
        {
            listScrollBar.handlePointer(x, y, scrollState);
	}
    }
    
    public void scrollBy(int offset) 
    {
        // A positive offset scrolls up and a negative one down. Each step subtracts the height of
        // the current row and moves one row, until the rest is at most lineStep - 3 or the list
        // end is reached. For example, 40 with 17 pixel rows and lineStep 17 goes 40, 23, 6, which
        // is two moves.
        if(offset > 0) 
        {
            scrollState.index = lastSelectable = scrollState.windowStart;
            while(offset > lineStep - 3 && !(scrollState.index == 0 && scrollState.windowStart == 0))
            {
                offset -= ((TextItem)itemList.elementAt(scrollState.index)).height;
                this.moveUp();
            }
        } else
        {
            scrollState.index = lastSelectable = scrollState.windowEnd - 1;
            offset = -offset;
            while(offset > lineStep - 3 && !(scrollState.windowEnd == scrollState.count && scrollState.index == scrollState.count - 1))
            {            
                if ((scrollState.index + 1) < scrollState.count) 
                {
                    offset -= ((TextItem) itemList.elementAt(scrollState.index)).height;
                    this.moveDown();
                } else {
                    break;
                }
            }
        }
    }
   
   public void setOpen(boolean isOpen, boolean acceptUserSelect) 
   {
            this.isOpen = isOpen;
            
            if(isOpen) 
            {
                // Opening copies the committed choice into scrollState so the window shows it.
                setSelectedIndex(selectedIndex);
            } else 
            {
                //user selects an item, then presses done
                if(acceptUserSelect) 
                {
                    // The highlight is committed only when the window holds some selectable row;
                    // otherwise the previous choice is kept.
                    boolean hasSelectable = false;
                    for(int i = scrollState.windowStart; i < scrollState.windowEnd; i++) 
                    {
                        if(selectable[i]) 
                        {
                            hasSelectable = true;
                            break;
                        }
                    }
                    if(hasSelectable)
                    {
                        setSelectedIndex(scrollState.index);
                    } else
                        setSelectedIndex(selectedIndex);
                } else 
                {   
                    setSelectedIndex(selectedIndex);
                }
                lastSelectable = -1;
                             
                // With inContainer, the enclosing container lays itself out; otherwise only this
                // label is measured again.
                if(inContainer)
                    ((ItemContainer)UJC.controller.canvas.getItem(UJC.controller.canvas.getSelectedIndex())).layout();
                else
                    onShow();
                UJC.controller.canvas.activeEditor = null;
            }
        }

   
        public int getBottom() 
        {
            // top is set by drawItems, so it is 0 before the first draw.
            return top + visibleHeight;
        }
      public String getSelectedItem() 
        {
          // Returned untrimmed, unlike getItemText.
          String selectedValue = items[selectedIndex];
          if(selectedValue != null)
              return selectedValue;
          return null;
        }
      
       public String getItemText(int index) 
        {
          String itemValue = items[index];
          if(itemValue != null)
              return itemValue.trim();
          return null;
        }
        public int getSelectedIndex() {
                return selectedIndex;
        }

        public void setSelectedIndex(int index) 
        {
            // An out-of-range index resets to the first item and a window starting at 0.
            if(index < 0 || index >= items.length) 
            {
                scrollState.windowStart = 0;
                scrollState.offset = 0;
                selectedIndex = 0;
                scrollState.index = 0;
            } else 
            {
                selectedIndex = index;

                scrollState.index  = index;
                // offset mirrors the window start computed for the index.
                scrollState.offset = scrollState.windowStart = computeVisibleStart(index, false);
            }
        }
        
       /**
        * Compares trimmed text and sets only selectedIndex, leaving scrollState untouched; no
        * match selects 0, and a null item changes nothing.
        */
       public void selectItem(String item) {
            if (item != null) 
            {
                item = item.trim();
                
                int i;
                for(i = 0; i < items.length; i++) {
                    String comboItem = this.getItemText(i);
                    if(comboItem == null)
                        continue;
                    if(item.equals(comboItem))
                    {
                        selectedIndex = i;
                        break;
                    }                       
                }
                if(i == items.length)
                    selectedIndex = 0;
            }
        }
         //sets the page size and returns the window start for the given index
         private int computeVisibleStart
                 (int index, boolean exact) 
         {
            // In exact mode ret stays 0, so the return value only matters in the other mode.
            int ret = 0;
            int thisHeight = 0;
            int pageSize = 0;
            int vectorSize = itemList.size();
            boolean contains = false;

            if(exact) 
            {
                for(int i = this.scrollState.windowStart; i < vectorSize; i++) 
                {
                    thisHeight += ((TextItem)itemList.elementAt(i)).lineCount;

                    if(thisHeight > maxVisibleRows) 
                    {
                        break;
                    }
                    pageSize++;
                }
            } else 
            {
                // The page start ret slides forward one item at a time (i = ret, then i++)
                // whenever a window overflows without holding index. For example, with five
                // one-line rows, a maximum of 3 and index 3, rows 0 to 2 overflow at row 3 itself,
                // and rows 1 to 3 then overflow at row 4, returning 1 with pageSize 3. Index 4
                // reaches the end and returns 2.
                for(int i = 0; i < vectorSize; i++) {
                    if(thisHeight == 0)
                    {
                        ret = i;
                    }
                    thisHeight += ((TextItem) itemList.elementAt(i)).lineCount;
                    if(i == index)
                        contains = true;
                    if(thisHeight > maxVisibleRows)
                    {
                        if(i == index)
                        {
                            thisHeight = pageSize = 0;
                            contains = false;
                            i = ret;                        
                        } 
                        else 
                       {
                            if(contains)
                            {
                                this.scrollState.pageSize = pageSize;
                                return ret;
                            }
                            else 
                            {
                                thisHeight = pageSize = 0;
                                contains = false;
                                i = ret;
                            }
                        }
                    }
                    if(thisHeight != 0)                        
                        pageSize++;
                }
            }
            // The page always holds at least one row, even if that row alone exceeds
            // maxVisibleRows.
            if(pageSize == 0)
                pageSize = 1;

            this.scrollState.pageSize = pageSize;
            return ret;
        }
      
      private int findIndexByChar(char keyMatch)
      {
          // Finds the first item that starts with the letter, ignoring case; returns -1 if none
          // does.
          keyMatch = Character.toLowerCase(keyMatch);
          int ret = -1;
          for (int i = 0, size = items.length; i < size; i++) 
          {
              String item = items[i];
              int pos = item.toLowerCase().indexOf(keyMatch); 
              if(pos == 0) 
              {  //found
                 ret = i;
                 break;
              }
          }   
        return ret;  
      }
      public void handleKey(int keyCode, int pressCount) 
      {
          // This local shadows the field. The method moves only the highlight, and the choice is
          // committed when setOpen closes with acceptUserSelect.
          int selectedIndex = -1;
          if(keyCode >= '2' && keyCode <= '9')
          {
              // Maps key '2' to row 0; for example, key '7' with pressCount 3 gives 's'.
              keyCode -= '2';
              char keyMatch = keyLetters[keyCode][pressCount];
              selectedIndex = findIndexByChar(keyMatch);                           
          }else if ((keyCode >= 97 && keyCode <= 122) || (keyCode >= 65 && keyCode <= 90))
              selectedIndex = findIndexByChar((char)keyCode);

          if(selectedIndex > -1)
          {
              scrollState.index = selectedIndex;
              scrollState.offset = scrollState.windowStart = computeVisibleStart(scrollState.index, false);

          }
      }

}
