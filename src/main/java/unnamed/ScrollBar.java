/*
 * Draws a 3 px scroll track with a thumb sized and placed from a ScrollState: draw lays it out
 * vertically and drawHorizontal horizontally, and RTL mode moves it to the other edge. setBounds
 * must run first to fix the track's left edge, width, top and bottom. draw records thumbTop and
 * thumbBottom, which handlePointer then uses to page on taps above or below the thumb. Dragging
 * depends on the dragging flag and lastY and changes windowStart and offset of the passed
 * ScrollState directly.
 */
package unnamed;

import evdelia.ujc.ui.UJC;

import javax.microedition.lcdui.Graphics;

public class ScrollBar {
  /**
   * Track extent in pixels; top includes the offset from setBounds, bottom does not.
   */
  public int            top;
  public int            bottom;
  public int            left;
  public int            width;
  /**
   * Thumb edges from the last draw call; handlePointer compares taps against them.
   */
  public int            thumbTop;
  public int            thumbBottom;
  /**
   * Vertical position of the horizontal track, read by drawHorizontal.
   */
  public int              trackY;
  /**
   * Must be set before each drag move, because handlePointer clears it at the end of every drag
   * call.
   */
  public boolean       dragging;
  /**
   * Y of the previous drag move; it is updated only when the pointer is on the track.
   */
  private int  lastY;
  private int            height;
  private int      thumbSize;
	
  public void setBounds(int width, int height, int left, int y, int offset) {
    this.width = width;
    this.left = left;
    this.height = height;
    this.top = (offset + y);
    this.bottom = (y + height);
  }
	
  public void draw(Graphics graphics, ScrollState state) {
    // A totalRows of zero falls back to count so the thumb ratio below has a denominator.
    if (state.totalRows == 0) {
      state.totalRows = state.count;
    }

    graphics.setClip(this.left, this.top, this.width + 1, this.height);

		
    int clamped = 0;
    // Thumb length is proportional to the visible share, e.g. visibleRows 5, height 100, totalRows 20 gives
    // 25 px.
    this.thumbSize = (state.visibleRows * this.height / state.totalRows);
    // A thumb under 2 px is drawn 3 px tall and flagged as clamped for the end-of-track adjustment
    // below.
    if (this.thumbSize < 2) {
			clamped = 1;
      this.thumbSize = 3;
    }
		
    int freeSpace = this.height - this.thumbSize;

    int hidden = state.totalRows - state.visibleRows;

    // Whole pixels per scroll step when the track has room for every step
    int step = hidden < freeSpace ? freeSpace / hidden : 1;

    int thumbY = freeSpace;
    // With whole-pixel steps the thumb takes the leftover pixels, so it meets the bottom exactly
    // at the last offset; e.g. height 100, totalRows 12, visibleRows 5 give thumb 41, free 59,
    // hidden 7, step 8, so the thumb becomes 100 - 56 = 44.
    if (hidden < freeSpace) {
      thumbY = step * hidden;
      this.thumbSize = (this.height - thumbY);
    }

    thumbY = state.offset * step;
		
    // Otherwise the thumb moves proportionally; e.g. offset 10 of 200 hidden rows on 80 free px
    // lands at 4.
    if (hidden >= freeSpace) {
      thumbY = state.offset * freeSpace / hidden;
    }
	
    thumbY += this.top;
    this.thumbTop = thumbY;
    this.thumbBottom = (thumbY + this.thumbSize);
		
    // A clamped thumb that reaches the bottom before the last offset is lifted 1 px, which leaves
    // the bottom position for the last offset.
    if ((clamped != 0) && (this.thumbBottom >= this.bottom) && (state.offset + state.visibleRows < state.totalRows)) {
      this.thumbTop -= 1;
      this.thumbBottom -= 1;
    }
			
    graphics.setColor(UJC.currentStyle.inactiveColor);
    // The 3 px track sits on the right edge, or on the left in RTL; the thumb outline extends 1 px
    // beyond it.
    int trackX = this.left + this.width - 3;
    if (BrowserCanvas.rtlMode) {
      trackX = this.left;
    }
    graphics.fillRect(trackX, this.top, 3, this.height);

    graphics.setColor(UJC.currentStyle.thumbColor);
    graphics.fillRect(trackX, this.thumbTop, 3, this.thumbSize - 1);
    graphics.setColor(UJC.currentStyle.borderColor);
    graphics.drawRect(trackX - 1, this.thumbTop, 4, this.thumbSize - 1);
  }
	
  public void drawHorizontal(Graphics graphics, ScrollState state) {
    graphics.setClip(this.left, this.trackY - 2, this.width + 2, 5);

    int widthSquared = this.width * this.width;
    // Thumb length is width squared over count, rounded up; e.g. width 50 and count 120 give 2500
    // / 120 = 20 remainder 100, so 21. The offset is used directly as the thumb's pixel shift.
    this.thumbSize = (widthSquared / state.count + (widthSquared % state.count != 0 ? 1 : 0));
    this.thumbTop = state.offset;	
    graphics.setColor(UJC.currentStyle.inactiveColor);
    graphics.fillRect(this.left, this.trackY, this.width, 3);
    int thumbX = this.left;
    // In RTL the thumb is measured back from the right end of the track.
    if (BrowserCanvas.rtlMode) {
      thumbX = this.left + this.width - this.thumbSize - this.thumbTop;
    } else {
      thumbX += this.thumbTop;
    }
    graphics.setColor(UJC.currentStyle.thumbColor);
    graphics.fillRect(thumbX, this.trackY, this.thumbSize, 3);
    graphics.setColor(UJC.currentStyle.borderColor);
    graphics.drawRect(thumbX - 1, this.trackY - 1, this.thumbSize + 1, 3);
  }
	
  /**
   * Without a drag, a tap above or below the thumb pages once and does nothing at either end. With
   * dragging set, vertical movement on the 3 px track is converted to item steps. For example, 10
   * px on a 100 px track with 50 items gives 5 steps, limited to offsets 0..count-pageSize.
   */
  public void handlePointer(int x, int y, ScrollState state) {
    if ((!this.dragging) && (y > this.top) && (y < this.bottom)) {
      if (y < this.thumbTop) {
        state.index = state.windowStart;
        if (state.index == 0) {
          return;
        }
        state.previous();
        return;
      }if (y > this.thumbBottom) {
        state.index = (state.windowEnd - 1);
        if (state.index == state.count - 1) {
          return;
        }
        state.next();
        return;
      }
    }

    if (this.dragging) {
      // On-track test: within 3 px of the right edge, or within the 4 px from left to left + 3 in
      // RTL.
      boolean onTrack = BrowserCanvas.rtlMode ? (x >= this.left) && (x <= this.left + 3) : this.left + this.width - x < 3;

      if (onTrack) {
        int steps;
        if (y - this.lastY > 0) {
          // The pixel move is scaled by count over the track length; the loops stop at offsets 0
          // and count - pageSize.
          steps = (y - this.lastY) * state.count / (this.bottom - this.top);
          while ((steps > 0) && (state.offset < state.count - state.pageSize)) {
            steps--;
            state.windowStart += 1;
            state.offset += 1;
          }
        } else {
          steps = (this.lastY - y) * state.count / (this.bottom - this.top);
          while ((steps > 0) && (state.offset > 0)) {
            steps--;
            state.windowStart -= 1;
            state.offset -= 1;
          }
        }

        this.lastY = y;
        if (state.windowStart > 0) {
          state.index = state.windowStart;
        }
      }
      // Cleared after every drag call, so the caller must set dragging again for the next move.
      this.dragging = false;
    }
  }
}
