/*
 * Tracks a focused index among count items and the first visible row (windowStart, with offset
 * moving in step), and slides the window so the index stays within pageSize rows; next and
 * previous wrap at the ends.
 */
package unnamed;

/**
 * Class for keeping track of a scroll list
 *
 */
public class ScrollState {
  public int index;
  public int offset;
  public int windowStart;
  public int windowEnd;
  public int count;
  public int pageSize;
  public int visibleRows;
  public int totalRows;

  public void next() {
    if (index+1 < count) {
      index++;
      if (index + 1 - windowStart > pageSize) {
        windowStart++;
        offset++;
      }
    } else {
      offset = windowStart = index = 0;
    }
  }

  public void previous() {
    if (index > 0) {
      index--;
      if (index < windowStart) {
        windowStart--;
        offset--;
      }
    } else {
      index = count - 1;
      // For example, count 10 and pageSize 4 put the window at 6.
      if (count > pageSize) offset = windowStart = count - pageSize;
      else windowStart = 0;
      windowEnd = count;
    }
  }
}
