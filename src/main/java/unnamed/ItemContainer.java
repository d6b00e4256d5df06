/*
 * Lays out a list of child widgets, paints them and tracks keyboard and pointer focus among them.
 * addChild fills children and flattens radio groups. layout copies children into visibleItems,
 * sizes each one, lays out nested containers recursively and then calls arrangeItems, which places
 * the items as wrapped rows, as one nowrap row with a horizontal scroll bar, or as a grid. While
 * wrapping, fitRow can split an item through trySplit, wrapText, splitLabel or splitText, so
 * visibleItems may hold more entries than children, and focusIndex indexes visibleItems. The
 * continuesRow flag on each item records row boundaries for alignItems, measureRow and paint.
 * addChild must run before layout, paint or the focus methods, because visibleItems and children
 * are created there.
 */
package unnamed;

import evdelia.ujc.ui.UJC;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ItemContainer extends Widget2
{
	/**
	 * Laid-out sequence that painting, focus and pointer handling work on. layout rebuilds it from
	 * children each time, and splitting during wrapping replaces or inserts entries, so its
	 * indices need not match children.
	 */
	public Vector visibleItems;
	/**
	 * Index into visibleItems of the focused item, or -1 when nothing is focused.
	 */
	public int focusIndex = -1;
	/**
	 * Set by addChild when this container is not scrollable and some child is scrollable or is a
	 * container with a focusable child. When it is false, layout clears layoutMode, so the
	 * container falls back to wrapped rows.
	 */
	public boolean hasFocusableChild;
	/**
	 * True only when the constructor's layoutMode argument is exactly "navigation"; layout then
	 * returns at once.
	 */
	public boolean navigation = false;
	/**
	 * Scratch flag shared by fitRow and layoutWrapped; fitRow reads it when a lone newline item
	 * opens a row.
	 */
	private boolean pendingSplit = false;
	/**
	 * Cursor into visibleItems for wrapped layout. arrangeItems resets it to 0 and each
	 * layoutWrapped call moves it past the row it placed.
	 */
	private int layoutIndex = 0;
	public Vector children;
	/**
	 * Normalised by the constructor to "nowrap", "grid" or null.
	 */
	public String layoutMode;
	/**
	 * When true, spare row width is handed out to the items as extra padding.
	 */
	public boolean fillMode = false;
	/**
	 * Created by layoutNoWrap only when the single row is wider than the space; handleKey and
	 * scrollBy do nothing while it is null.
	 */
	public ScrollBar horizontalBar;
	private ScrollState scrollState;
	/**
	 * paint sets this from focused unless a parent container already set it, passes it down to
	 * nested containers and clears it when done.
	 */
	public boolean highlightOn;

	public ItemContainer(Object imageData, int[] fontSpec, String label, boolean scrollable, String layoutMode, int alignment, String[] extraStyles){
		this.id = label;
		this.alignment = alignment;
		this.imageData = imageData;
		this.scrollable = scrollable;
		if (layoutMode != null){
			// The mode comes from the argument's prefix and the fill flag from its suffix. For
			// example "nowrapf" gives nowrap with fill, "nwnf" gives nowrap without fill, "grid"
			// gives grid with fill, and "fit" gives nowrap with fill left off.
			if (layoutMode.startsWith("nowrap") || layoutMode.equals("fit") || layoutMode.startsWith("nw")){
				this.layoutMode = "nowrap";
			} else if ("grid".equals(layoutMode)){
				this.layoutMode = "grid";
				this.fillMode = true;
			}
			// The suffix is checked after the mode, so a trailing "nf" turns off the fill that
			// "grid" would set.
			if (layoutMode.endsWith("nf")){
				this.fillMode = false;
			} else if (layoutMode.endsWith("f")){
				this.fillMode = true;
			}
		}
		applyStyle(extraStyles);
		setFontSpec(fontSpec, false);
		this.height = 0;
		this.availWidth = defaultWidth;
		// The raw argument is tested here, so a "navigation" container keeps a null layoutMode.
		if ("navigation".equals(layoutMode)){
			this.navigation = true;
		}
	}

	public void addChild(Widget2 child, int[] fontSpec){
		if (visibleItems == null){
			visibleItems = new Vector();
		}
		if (children == null){
			children = new Vector();
		}
		child.inContainer = true;
		// In nowrap mode, TextItems of kind 6 or 4 are dropped, though inContainer has already
		// been set on them.
		if (child instanceof TextItem && "nowrap".equals(layoutMode)){
			int kind = ((TextItem) child).kind;
			if (kind == 6 || kind == 4){
				return;
			}
		}
		// A scrollable container takes focus as a whole, so its children are made non-focusable;
		// otherwise any focusable child marks this container as having one.
		if (scrollable){
			child.scrollable = false;
		} else if (child.scrollable
				|| (child instanceof ItemContainer && ((ItemContainer) child).hasFocusableChild)){
			hasFocusableChild = true;
		}
		// fontSpec holds style, size, text colour and background colour in that order, so index 3
		// is the background and -1 means no override. A non-null fontSpec needs at least four
		// entries.
		if (fontSpec != null && fontSpec[3] != -1){
			child.backColor = fontSpec[3];
		}
		if (child instanceof ImageTextItem){
			((ImageTextItem) child).labelAlign = 2;
		}
		// A RadioGroup is flattened into an optional header followed by its items. Each item takes
		// the group's id, so setFocus and clearFocus treat them as one group.
		if (child instanceof RadioGroup){
			RadioGroup group = (RadioGroup) child;
			if (group.content != null){
				// The header is a new TextItem built from the group's content with this
				// container's alignment.
				Widget2 header = new TextItem(child.imageData, null, child.getContent(), fontSpec, alignment, false, 0, this, null);
				header.onShow();
				children.addElement(header);
			}
			Widget2[] groupItems = group.items;
			for (int i = 0; i < groupItems.length; i++){
				if (scrollable){
					groupItems[i].scrollable = false;
				} else if (groupItems[i].scrollable){
					hasFocusableChild = true;
				}
				groupItems[i].id = child.id;
				groupItems[i].setAlignment(child.alignment);
				groupItems[i].onShow();
				children.addElement(groupItems[i]);
			}
		} else {
			children.addElement(child);
		}
	}

	public void layout(){
		if (navigation){
			return;
		}
		// Clearing and refilling visibleItems throws away any split items left by an earlier
		// layout, so every layout splits again from the original children.
		visibleItems.removeAllElements();
		fixedWidth = availWidth;
		// columnWidth is the width that layoutEqual assigned. When it is set, it overrides
		// the measured content width.
		if (columnWidth != -1){
			fixedWidth = columnWidth;
		} else if (widthSpec != null && !"equal".equals(widthSpec)){
			resolveWidth();
		}
		// addChild and layout set inContainer on every child, so a nested container always loses
		// nowrap here. Only a container whose own inContainer stays false keeps it. The field is
		// overwritten, so a later layout cannot restore the mode.
		if (inContainer && "nowrap".equals(layoutMode)){
			layoutMode = null;
			fillMode = false;
		}
		// This also clears "grid", so grid and nowrap take effect only in containers that have a
		// focusable child.
		if (!hasFocusableChild){
			layoutMode = null;
		}
		for (int i = 0; i < children.size(); i++){
			Widget2 child = (Widget2) children.elementAt(i);
			if (child != null){
				// Each child gets this container's width minus its own insets as its available
				// width.
				child.availWidth = fixedWidth;
				child.availWidth -= getInsetWidth();
				child.inContainer = true;
				child.aligned = false;
				child.padding = 0;
				if (child instanceof ItemContainer){
					((ItemContainer) child).layout();
				} else {
					// A non-container child gets one font line of height, plus 3 for TextField,
					// EditItem and MenuButton. Its lineStep leaves a further 3 pixels between
					// lines.
					child.height = child.font.getHeight();
					if (child instanceof TextField || child instanceof EditItem || child instanceof MenuButton){
						child.height += 3;
					}
					child.lineStep = child.height + 3;
					// EditItems are re-laid out only while the canvas has an active editor.
					if (UJC.controller.canvas.activeEditor != null && child instanceof EditItem){
						((EditItem) child).relayout();
					}
					child.onShow();
				}
				visibleItems.addElement(child);
			}
		}
		// The bar is dropped before arranging, so layoutNoWrap creates a new one only if the row
		// still overflows.
		horizontalBar = null;
		arrangeItems();
	}

	private void arrangeItems(){
		if (visibleItems.size() <= 0){
			return;
		}
		pendingSplit = false;
		width = 0;
		height = 0;
		// With an "equal" widthSpec, every item first gets the same column width from layoutEqual,
		// and then the mode's own layout runs on those sizes.
		if ("equal".equals(widthSpec)){
			layoutEqual(computeColumns());
		}
		if ("nowrap".equals(layoutMode)){
			layoutNoWrap();
		} else if ("grid".equals(layoutMode)){
			layoutGrid(computeColumns());
		} else {
			layoutIndex = 0;
			// Each layoutWrapped call moves layoutIndex forward by at least one item, because a
			// row that fits nothing still takes the single item at layoutIndex, so the loop ends.
			while (layoutIndex < visibleItems.size()){
				height += layoutWrapped();
			}
			height += getInsetHeight();
		}
		// A set widthSpec fixes the width, a top-level container spans its available width, and a
		// nested one is as wide as its content plus insets.
		if (widthSpec != null){
			width = fixedWidth;
		} else if (!inContainer){
			width = availWidth;
		} else {
			width += getInsetWidth();
		}
		// Nowrap and grid layouts place items horizontally themselves, so only wrapped rows get
		// this alignment pass.
		if (!"nowrap".equals(layoutMode) && !"grid".equals(layoutMode)){
			alignItems();
		}
	}

	private void alignItems(){
		int i = 0;
		int contentWidth = width - getInsetWidth();
		while (i < visibleItems.size()){
			Widget2 child = (Widget2) visibleItems.elementAt(i);
			// only the first item of a row starts a new alignment pass
			if (child.continuesRow){
				i++;
				continue;
			}
			// metrics holds the plain, centred and right-aligned widths of the row and the index
			// after it.
			int[] metrics = measureRow(i);
			int rowStart = i;
			int cursorX = child.offsetX;
			// remaining is the free space in the row. For example, contentWidth 200 with plain 60,
			// centred 40 and right 30 leaves 70, and the first centred item moves the cursor by
			// 35.
			int remaining = contentWidth - metrics[0] - metrics[1] - metrics[2];
			int padStep = 0;
			int padRemainder = 0;
			// Fill padding is used only in rows with no centred or right-aligned items. For
			// example, 30 spare pixels over 4 items give padStep 7 and padRemainder 2, so the
			// first two items get 8 and the others 7. measureRow always moves past the row start,
			// so the divisor is at least 1.
			if (fillMode && metrics[1] == 0 && metrics[2] == 0){
				int rowWidth = contentWidth - metrics[0];
				padRemainder = rowWidth % (metrics[3] - i);
				padStep = rowWidth / (metrics[3] - i);
			}
			while (i < metrics[3]){
				Widget2 current = (Widget2) visibleItems.elementAt(i);
				current.availWidth = contentWidth;
				// Blank TextItems without an image keep their offset and do not move the cursor.
				if (!(current instanceof TextItem && current.content != null && current.content.trim().length() < 1
						&& current.cachedImage == null)){
					// aligned means the item is already placed by its alignment. Centre and right
					// alignment are applied only once per row, and remaining and metrics[2] are
					// zeroed after use.
					if (!current.aligned){
						switch (current.alignment){
						case Graphics.HCENTER:
							cursorX += remaining / 2;
							remaining = 0;
							current.aligned = true;
							break;
						case Graphics.RIGHT:
							if (metrics[2] > 0){
								// The cursor jumps so that the right-aligned items end at the
								// content edge; for example, contentWidth 200 with 30 pixels of
								// right-aligned items starts them at 170.
								cursorX = contentWidth - metrics[2];
								metrics[2] = 0;
							}
							current.aligned = true;
							break;
						}
						current.offsetX = cursorX;
					}
					if (padStep > 0){
						current.padding = padStep;
						if (i - rowStart < padRemainder){
							current.padding++;
						}
						current.width += current.padding;
					}
					// The next item starts after this one, including any padding just added to its
					// width.
					cursorX = current.offsetX + current.width;
				}
				i++;
			}
			i = metrics[3];
		}
	}

	// returns the widths of unaligned, centred and right-aligned items of the row and the index after it
	private int[] measureRow(int start){
		int centeredSize = 0;
		int plainSize = 0;
		int rightSize = 0;
		boolean stop = true;
		int i = start;
		while (i < visibleItems.size()){
			Widget2 at = (Widget2) visibleItems.elementAt(i);
			// A row is its first item (continuesRow false) plus the continuesRow items after it. The
			// first row start turns collection on and the next one ends the scan, so the returned
			// end index is where the following row starts.
			if (!at.continuesRow){
				stop = !stop;
			}
			if (stop){
				break;
			}
			// Newline items and kind 6 TextItems take no width in the row.
			if (at instanceof TextItem && ("\n".equals(at.content) || ((TextItem) at).kind == 6)){
				i++;
				continue;
			}
			// Items whose content is an empty string are not measured either.
			if (at.content != null && at.content.length() == 0){
				i++;
				continue;
			}
			switch (at.alignment){
			case Graphics.HCENTER:
				centeredSize += at.width;
				break;
			case Graphics.RIGHT:
				rightSize += at.width;
				break;
			default:
				plainSize += at.width;
				break;
			}
			i++;
		}
		return new int[] { plainSize, centeredSize, rightSize, i };
	}

	/**
	 * Widest ImageTextItem anywhere in the container, found by searching nested containers'
	 * visibleItems recursively.
	 */
	private int nestedMaxImageWidth(ItemContainer container){
		int maxWidth = 0;
		for (int i = 0; i < container.visibleItems.size(); i++){
			Widget2 at = (Widget2) container.visibleItems.elementAt(i);
			if (at instanceof ImageTextItem && at.width > maxWidth){
				maxWidth = at.width;
			} else if (at instanceof ItemContainer){
				int nested = nestedMaxImageWidth((ItemContainer) at);
				if (nested > maxWidth){
					maxWidth = nested;
				}
			}
		}
		return maxWidth;
	}

	private int computeColumns(){
		int widest = 0;
		int widestImage = 0;
		// Column width cap: availWidth divided by one more than its hundreds, so availWidth 240
		// gives 240 / 3 = 80.
		int limit = availWidth / (availWidth / 100 + 1);
		int size = visibleItems.size();
		for (int i = 0; i < size; i++){
			Widget2 at = (Widget2) visibleItems.elementAt(i);
			// widestImage is updated only when an item also raises widest, so images narrower than
			// an earlier plain item are ignored.
			if (widest < at.width){
				widest = at.width;
				if (at instanceof ImageTextItem && widestImage < at.width){
					widestImage = at.width;
				} else if (at instanceof ItemContainer){
					int nested = nestedMaxImageWidth((ItemContainer) at);
					if (nested > widestImage){
						widestImage = nested;
					}
				}
			}
		}
		// Too-wide items are capped to the limit, but never below the widest image. For example,
		// with limit 80, widest 120 and widestImage 90 the column width is 90, which gives 240 /
		// 90 = 2 columns.
		if (widest > limit){
			widest = limit > widestImage ? limit : widestImage;
		}
		int columns = availWidth / widest;
		if (columns < 1){
			columns = 1;
		}
		return columns;
	}

	/**
	 * Gives every item the same column width. A nested container is laid out again, and layout
	 * then uses columnWidth as its fixedWidth; for example, 240 over 3 columns gives 80 each.
	 */
	private void layoutEqual(int columns){
		int size = visibleItems.size();
		int columnWidth = availWidth / columns;
		for (int i = 0; i < size; i++){
			Widget2 child = (Widget2) visibleItems.elementAt(i);
			child.columnWidth = columnWidth;
			if (child instanceof ItemContainer){
				child.inContainer = true;
				((ItemContainer) child).layout();
			} else {
				child.onShow();
			}
		}
	}

	private void layoutGrid(int columns){
		int size = visibleItems.size();
		int columnWidth = availWidth / columns;
		int lastLineTail = 0;
		for (int i = 0; i < size; i++){
			// Every column after the first is shifted by a 4-pixel gap.
			int gap = i % columns == 0 ? 0 : 4;
			Widget2 at = (Widget2) visibleItems.elementAt(i);
			// For example, with 3 columns of width 80, item 4 is in column 1 and starts at 4 + 80
			// = 84; with fill and item width 50 it is centred to 84 + 15 = 99.
			int targetX = gap + (i % columns) * columnWidth;
			if (fillMode && !"nowrap".equals(layoutMode)){
				targetX += (columnWidth - at.width) / 2;
			}
			at.offsetX = targetX;
			// A continuesRow value of false marks the first item of a row. alignItems, measureRow and
			// paint all find row boundaries through this flag, and layoutWrapped and fitRows set
			// it the same way.
			if (i % columns != 0){
				at.continuesRow = true;
			} else {
				at.continuesRow = false;
			}
		}
		// Second pass: each row's height is its tallest item, and its items are placed vertically
		// in that band, with unspecified vertical alignment meaning bottom.
		int pos = 0;
		while (pos < size){
			int rowStart = pos;
			int rowHeight = ((Widget2) visibleItems.elementAt(rowStart)).height;
			pos = pos + 1;
			for (; pos < size; pos++){
				Widget2 at = (Widget2) visibleItems.elementAt(pos);
				if (!at.continuesRow){
					break;
				}
				if (rowHeight < at.height){
					rowHeight = at.height;
				}
			}
			for (int j = rowStart; j < pos; j++){
				Widget2 item = (Widget2) visibleItems.elementAt(j);
				alignChild(item, lastLineTail, rowHeight, false);
			}
			lastLineTail += rowHeight;
		}
		// The grid height is the sum of the row heights plus insets; arrangeItems then adjusts
		// width by its own rules.
		height = lastLineTail;
		height += getInsetHeight();
		width = availWidth;
	}

	/**
	 * Places every child side by side in equal slots across the screen width, so with a 240-pixel
	 * screen and 4 children the slots are 60 wide at 0, 60, 120 and 180. It appends to
	 * visibleItems without clearing it first.
	 */
	public void attachChildren(){
		int totalWidth = 0;
		int slotWidth = BrowserCanvas.screenWidth / children.size();
		int tallestChild = 0;
		for (int i = 0; i < children.size(); i++){
			Widget2 child = (Widget2) children.elementAt(i);
			visibleItems.addElement(child);
			if (child instanceof ItemContainer){
				((ItemContainer) child).layout();
			}
			// Every child is marked as continuing the row and is given its slot width as a fixed
			// widthSpec.
			child.continuesRow = true;
			child.widthSpec = String.valueOf(slotWidth);
			if (child instanceof ImageTextItem){
				((ImageTextItem) child).sizeToContent = true;
			}
			child.width = slotWidth;
			tallestChild = tallestChild < child.height ? child.height : tallestChild;
		}
		height = tallestChild;
		horizontalBar = null;
		for (int i = 0; i < children.size(); i++){
			Widget2 child = (Widget2) children.elementAt(i);
			// Items are top-aligned in a band as tall as the tallest child, and marked aligned so
			// paint ignores their own alignment.
			alignChild(child, 0, tallestChild, true);
			child.offsetX = totalWidth;
			totalWidth += slotWidth;
			child.aligned = true;
		}
		// Places the strip just above the footer at the bottom of the screen.
		originY = BrowserCanvas.screenHeight - UJC.currentStyle.footerHeight - tallestChild;
	}

	/**
	 * Places all items in one row. The first pass sums the widths and creates the scroll bar as
	 * soon as they pass the limit; centred and right-aligned items, counted only until the bar
	 * exists, turn fill off. The second pass sets the offsets.
	 */
	private void layoutNoWrap(){
		int totalWidth = 0;
		int centerWidth = 0;
		int rightWidth = 0;
		int maxH = 0;
		int limit = fixedWidth - getInsetWidth();
		int size = visibleItems.size();
		for (int i = 0; i < size; i++){
			Widget2 child = (Widget2) visibleItems.elementAt(i);
			totalWidth += child.width;
			if (horizontalBar == null && limit < totalWidth){
				horizontalBar = new ScrollBar();
			}
			child.continuesRow = true;
			if (maxH < child.height){
				maxH = child.height;
			}
			if (horizontalBar == null){
				switch (child.alignment){
				case Graphics.HCENTER:
					centerWidth += child.width;
					fillMode = false;
					break;
				case Graphics.RIGHT:
					rightWidth += child.width;
					fillMode = false;
					break;
				}
			}
		}
		int padStep = 0;
		int padRemainder = 0;
		// For example, limit 200 and total width 170 with 4 items give padStep 7 and padRemainder
		// 2.
		if (horizontalBar == null && fillMode){
			int remaining = limit - totalWidth;
			padStep = remaining / visibleItems.size();
			padRemainder = remaining % visibleItems.size();
		}
		int cursorX = 0;
		boolean hasAnchor = false;
		for (int i = 0; i < size; i++){
			Widget2 child = (Widget2) visibleItems.elementAt(i);
			// Once the row overflows, items are packed left to right and marked aligned, so their
			// own alignment is ignored while painting.
			if (horizontalBar != null){
				child.aligned = true;
			} else if (child.alignment == Graphics.RIGHT || child.alignment == Graphics.HCENTER){
				width = fixedWidth;
				hasAnchor = true;
			}
			alignChild(child, 0, maxH, false);
			if (horizontalBar == null){
				switch (child.alignment){
				case Graphics.HCENTER:
					if (centerWidth > 0){
						// The first centred item moves the cursor by half the space left after the
						// cursor and the centred widths; for example, limit 200, cursor 40 and
						// centred width 60 add 50. centerWidth is then zeroed, so later centred
						// items follow directly.
						cursorX += (limit - cursorX - centerWidth) / 2;
					}
					centerWidth = 0;
					child.aligned = true;
					break;
				case Graphics.RIGHT:
					if (rightWidth > 0){
						// The cursor jumps once so that the right-aligned block ends at the limit.
						cursorX = limit - rightWidth;
						rightWidth = 0;
					}
					child.aligned = true;
					break;
				}
			}
			if (padStep > 0){
				child.padding = padStep;
				if (i < padRemainder){
					child.padding++;
				}
				child.width += child.padding;
			}
			child.offsetX = cursorX;
			cursorX += child.width;
		}
		// Without a fixed width or anchored items the row is as wide as its content; a filled row
		// without overflow spans fixedWidth.
		if (widthSpec == null && !hasAnchor){
			width = cursorX;
		}
		if (horizontalBar == null && fillMode){
			width = fixedWidth;
		}
		// Height is the tallest item plus 4 and the insets, with 4 more reserved for the scroll
		// bar.
		height = maxH + 4;
		height += getInsetHeight();
		if (horizontalBar != null){
			height += 4;
			horizontalBar.setBounds(BrowserCanvas.screenWidth - 3, 3, 0, 0, 0);
			scrollState = new ScrollState();
		}
		// After a re-layout, the row is scrolled so the focused item's right edge lies inside the
		// width. For example, fixedWidth 200 and an item at 230 with width 40 shift everything by
		// -70. shiftItems may move focus, so the earlier index is focused again.
		if (focusIndex > -1){
			Widget2 focusedChild = (Widget2) visibleItems.elementAt(focusIndex);
			if (focusedChild != null){
				int oldIndex = focusIndex;
				int rightEdge = focusedChild.offsetX + focusedChild.width;
				if (rightEdge > fixedWidth){
					shiftItems(fixedWidth - rightEdge);
				} else if (rightEdge < 0){
					shiftItems(-rightEdge);
				}
				if (oldIndex != focusIndex){
					setFocus(oldIndex);
				}
			}
		}
	}

	// lays out one row starting at layoutIndex and returns its height; items after an
	// image of preferred width 1 are stacked beside it
	private int layoutWrapped(){
		// The row starts at the height gathered by earlier rows.
		int top = height;
		int raggedTail = 0;
		int raggedTop = 0;
		int raggedHeight = 0;
		int ragAnchor = 0;
		int raggedBottom = 0;
		int limit = fixedWidth - getInsetWidth();
		int[] metrics = fitRow(limit, layoutIndex, true);
		// When nothing fits, the single item at layoutIndex gets a row of its own at x 0 and the
		// container takes the full limit width.
		if (metrics[0] == 0){
			Widget2 item = (Widget2) visibleItems.elementAt(layoutIndex);
			item.offsetX = 0;
			item.offsetY = top;
			width = limit;
			layoutIndex++;
			pendingSplit = true;
			item.continuesRow = false;
			return item.height;
		}
		int stop = layoutIndex + metrics[0];
		if (visibleItems.size() < stop){
			stop = visibleItems.size();
		}
		int rowWidth = 0;
		int lineHeight = metrics[1];
		for (int i = layoutIndex; i < stop; i++){
			Widget2 at = (Widget2) visibleItems.elementAt(i);
			at.offsetX = rowWidth;
			at.aligned = false;
			rowWidth += at.width;
			if (i != layoutIndex){
				at.continuesRow = true;
			} else {
				at.continuesRow = false;
			}
			if (at.alignment == Graphics.RIGHT || at.alignment == Graphics.HCENTER){
				width = limit;
			}
			// After an ImageTextItem with preferredWidth 1, the rest of the row's items are
			// stacked top-aligned beside it in a band as tall as the tallest of them. fitRow ends
			// a row before such an image once it has counted anything, so the image normally opens
			// its row.
			if (raggedTail == 0){
				if (at instanceof ImageTextItem && ((ImageTextItem) at).preferredWidth == 1){
					alignChild(at, top, at.height, false);
					raggedTail = 1;
					raggedTop = at.offsetY;
					raggedHeight = 0;
					int rightReserve = 0;
					for (int j = i + 1; j < stop; j++){
						Widget2 sibling = (Widget2) visibleItems.elementAt(j);
						if (raggedHeight < sibling.height){
							raggedHeight = sibling.height;
						}
						if (sibling.alignment == Graphics.RIGHT){
							rightReserve += sibling.width;
						}
					}
					Widget2 wrappedFirst = (Widget2) visibleItems.elementAt(i);
					if (wrappedFirst.alignment == Graphics.HCENTER || wrappedFirst.alignment == Graphics.RIGHT){
						// ragAnchor is the x where the side column starts: after the image when it
						// is left-aligned, or left of the right-aligned siblings' total width when
						// the image is centred or right-aligned.
						ragAnchor = limit - rightReserve;
					} else {
						ragAnchor = wrappedFirst.width;
					}
					raggedBottom = raggedTop + raggedHeight;
					continue;
				}
				alignChild(at, top, lineHeight, false);
				continue;
			}
			alignChild(at, raggedTop, raggedHeight, true);
		}
		if (rowWidth > width && inContainer){
			width = rowWidth;
		}
		// Top-level and filled containers span their available width, and the limit is recomputed
		// from it for the side column below.
		if (!inContainer || fillMode){
			width = availWidth;
			limit = width - getInsetWidth();
		}
		// When the image row is taller than the side column by more than half a lineStep and items
		// remain, more rows are packed into the space beside the image. For example, lineHeight
		// 60, raggedHeight 15 and lineStep 18 give 60 > 24, leaving 45 pixels of height to fill.
		if (raggedTail != 0 && lineHeight > raggedHeight + (lineStep / 2) && stop < visibleItems.size()){
			int[] raggedMetrics = fitRows(ragAnchor, raggedBottom, limit - ragAnchor, lineHeight - raggedHeight, stop);
			stop = raggedMetrics[1];
			// The row grows if the packed side rows reach below the image's height.
			int raggedH = raggedBottom + (raggedMetrics[0] - top);
			if (lineHeight < raggedH){
				lineHeight = raggedH;
			}
		}
		layoutIndex = stop;
		return lineHeight;
	}

	// returns the number of items that fit into the row and the row height
	private int[] fitRow(int limit, int index, boolean allowSplit){
		int count = 0;
		boolean hasRightAnchor = false;
		boolean hasCenterAnchor = false;
		int remaining = limit;
		int rowHeight = 0;
		// Set at the start and after each counted item; the lone-newline case below clears it, so
		// that item is kept in the row only once.
		pendingSplit = true;
		for (int i = index; remaining > 0 && i < visibleItems.size(); i++){
			Widget2 at = (Widget2) visibleItems.elementAt(i);
			// An image of preferred width 1 ends the current row unless nothing has been counted
			// yet.
			if (at instanceof ImageTextItem && ((ImageTextItem) at).preferredWidth == 1){
				if (count != 0){
					break;
				}
			}
			int itemWidth = at.width;
			// An item that does not fit ends the row. It is offered for splitting only if no
			// right-aligned item is in the row, and the split is forced only when the row is still
			// empty and allowSplit is true. After a successful split, the first part, now at index
			// i, is counted in this row.
			if (remaining < itemWidth){
				if (!hasRightAnchor){
					if (trySplit(at, remaining, i, allowSplit && remaining == limit)){
						count++;
						Widget2 splitPart = (Widget2) visibleItems.elementAt(i);
						if (rowHeight < splitPart.height){
							rowHeight = splitPart.height;
						}
					}
				}
				break;
			}
			// Rows keep left, centre and right groups in that order: after a right-aligned item
			// only right-aligned ones may follow, and after a centred one a left or unaligned (-1)
			// item starts a new row.
			if ((hasRightAnchor && at.alignment != Graphics.RIGHT)
					|| (hasCenterAnchor && (at.alignment == Graphics.LEFT || at.alignment == -1))){
				break;
			}
			if (at.alignment == Graphics.RIGHT){
				hasRightAnchor = true;
			} else if (at.alignment == Graphics.HCENTER){
				hasCenterAnchor = true;
			}
			count++;
			if (rowHeight < at.height){
				rowHeight = at.height;
			}
			// A TextItem holding a newline is cut at its first newline and the row ends there. For
			// example, "ab\ncd" becomes "ab" at i and "cd" inserted at i + 1, so the row ends
			// after "ab".
			if (at instanceof TextItem && at.content != null){
				int newlinePos = at.content.indexOf("\n");
				if (newlinePos != -1){
					// The replacement items copy the original's padding, margins and borders as
					// comma-joined lists of four values, and its style, size, text colour and
					// background colour.
					String[] styles = new String[3];
					styles[0] = at.getPaddings(0) + "," + at.getPaddings(1) + "," + at.getPaddings(2) + ","
							+ at.getPaddings(3);
					styles[1] = at.getMargins(0) + "," + at.getMargins(1) + "," + at.getMargins(2) + ","
							+ at.getMargins(3);
					styles[2] = at.getBorders(0) + "," + at.getBorders(1) + "," + at.getBorders(2) + ","
							+ at.getBorders(3);
					int[] maskedFont = new int[] { at.font.getStyle(), at.font.getSize(), at.textColor, at.backColor };
					// A leading newline with more text replaces the item with the text after it
					// and uncounts it, so that text starts the next row.
					if (newlinePos == 0){
						if (at.content.trim().length() > 1){
							replaceItem(new TextItem(at.imageData, at.rawImage, at.content.substring(1), maskedFont,
									at.alignment, at.scrollable, ((TextItem) at).kind, this, styles), (TextItem) at, i, false);
							count--;
						} else {
							replaceItem(new TextItem(at.imageData, at.rawImage, "", maskedFont, at.alignment, false,
									((TextItem) at).kind, this, styles), (TextItem) at, i, false);
							// A bare newline at the very start of a row becomes an empty item that
							// stays in the row, and scanning goes on without using any width.
							if (count == 1 && remaining == limit && pendingSplit){
								pendingSplit = false;
								continue;
							}
						}
					} else if (newlinePos == at.content.length() - 1){
						replaceItem(new TextItem(at.imageData, at.rawImage, at.content.substring(0, newlinePos),
								maskedFont, at.alignment, at.scrollable, ((TextItem) at).kind, this, styles), (TextItem) at, i, false);
					} else {
						replaceItem(new TextItem(at.imageData, at.rawImage, at.content.substring(0, newlinePos),
								maskedFont, at.alignment, at.scrollable, ((TextItem) at).kind, this, styles), (TextItem) at, i, false);
						replaceItem(new TextItem(at.imageData, null, at.content.substring(newlinePos + 1), maskedFont,
								at.alignment, at.scrollable, ((TextItem) at).kind, this, styles), (TextItem) at, i + 1, true);
					}
					pendingSplit = false;
					break;
				}
			}
			pendingSplit = true;
			remaining -= itemWidth;
		}
		return new int[] { count, rowHeight };
	}

	/**
	 * Packs rows into the rectangle beside an image, starting at x baseW and y baseH, with width
	 * limit. It stops when 4 pixels of height or less remain, no item fits or the items run out,
	 * and returns the height used and the next index. Splits are never forced here.
	 */
	private int[] fitRows(int baseW, int baseH, int limit, int remaining, int index){
		int totalH = 0;
		while (remaining > 4){
			int[] metrics = fitRow(limit, index, false);
			int stop = visibleItems.size();
			if (stop > index + metrics[0]){
				stop = index + metrics[0];
			}
			if (metrics[0] == 0){
				break;
			}
			int rowH = metrics[1];
			int rowW = baseW;
			int packW = 0;
			int endW = 0;
			for (int i = index; i < stop; i++){
				Widget2 at = (Widget2) visibleItems.elementAt(i);
				if (at.alignment == Graphics.RIGHT){
					packW += at.width;
				} else {
					endW += at.width;
				}
				if (i != index){
					at.continuesRow = true;
				} else {
					at.continuesRow = false;
				}
				if (rowH < at.height){
					rowH = at.height;
				}
			}
			// The slack is taken once per row, so only the first centred item shifts by its half.
			int slack = limit - endW - packW;
			// Slack of 4 pixels or less is ignored, so nearly full rows are not shifted.
			if (slack <= 4){
				slack = 0;
			}
			for (int i = index; i < stop; i++){
				Widget2 at = (Widget2) visibleItems.elementAt(i);
				alignChild(at, baseH + totalH, rowH, true);
				switch (at.alignment){
				case Graphics.HCENTER:
					if (slack > 0){
						rowW += slack / 2;
						slack = 0;
					}
					at.aligned = true;
					width = availWidth;
					break;
				case Graphics.RIGHT:
					if (packW > 0){
						// The cursor jumps once so that the right-aligned group ends at the right
						// edge of the rectangle.
						rowW = baseW + limit - packW;
						packW = 0;
					}
					at.aligned = true;
					width = availWidth;
					break;
				}
				at.offsetX = rowW;
				rowW += at.width;
			}
			if (rowW > width){
				width = rowW;
			}
			totalH += rowH;
			remaining -= rowH;
			index = stop;
			if (index >= visibleItems.size()){
				break;
			}
		}
		return new int[] { totalH, index };
	}

	private void alignChild(Widget2 child, int top, int rowHeight, boolean topByDefault){
		// verticalAlign picks the vertical placement: 1 is top, 2 is middle and 4 is bottom. With -1
		// the item sits at the top when topByDefault is set and at the bottom otherwise. Any other
		// value leaves offsetY as it was.
		if (child.verticalAlign == 1 || (topByDefault && child.verticalAlign == -1)){
			child.offsetY = top;
			return;
		}
		if (child.verticalAlign == 2){
			// For example, top 100, row height 30 and an item 20 high give 105 for middle and 110
			// for bottom.
			child.offsetY = top + (rowHeight - child.height) / 2;
		} else if (child.verticalAlign == 4 || (!topByDefault && child.verticalAlign == -1)){
			child.offsetY = top + rowHeight - child.height;
		}
	}

	public void paint(Graphics g){
		if (visibleItems.size() <= 0){
			return;
		}
		// The clip starts at originY or at the canvas top offset, whichever is lower on screen, so
		// nothing is drawn above that offset.
		if (originY > BrowserCanvas.topOffset){
			g.setClip(0, originY, BrowserCanvas.screenWidth, height);
		} else {
			g.setClip(0, BrowserCanvas.topOffset, BrowserCanvas.screenWidth, height);
		}
		render(g);
		if (navigation && curX == 2){
			curX = 0;
		}
		// The padding side used to offset the kind 4 bars switches when right-to-left mode is on.
		int paddingSide = 3;
		if (BrowserCanvas.rtlMode){
			paddingSide = 1;
		}
		int markWidth = curWidth + getPaddings(4);
		if (!highlightOn){
			highlightOn = focused;
		}
		boolean skipping = false;
		if (originY > BrowserCanvas.topOffset){
			g.setClip(curX, originY, BrowserCanvas.screenWidth, height);
		} else {
			g.setClip(curX, BrowserCanvas.topOffset, BrowserCanvas.screenWidth, height);
		}
		for (int i = 0; i < visibleItems.size(); i++){
			Widget2 item = (Widget2) visibleItems.elementAt(i);
			// Items are positioned from the container's current y; an item wholly above the screen
			// is skipped.
			item.originY = curY + item.offsetY;
			if (item.originY + item.height < 0){
				continue;
			}
			// Items in one row can sit at different heights, such as beside an image, so the first
			// item below the screen is only skipped. Painting stops at the next row start found
			// below the screen while skipping is on.
			if (item.originY > BrowserCanvas.screenHeight){
				if (skipping && !item.continuesRow){
					break;
				}
				skipping = true;
				continue;
			}
			if (skipping && item.continuesRow){
				skipping = false;
			}
			BrowserCanvas.containerHighlighted = highlightOn;
			if (item instanceof ItemContainer){
				((ItemContainer) item).highlightOn = highlightOn;
			}
			item.originX = curX + item.offsetX;
			// A kind 4 TextItem is drawn as a bar in its text colour across the container, in
			// place of its own paint.
			if (item instanceof TextItem && ((TextItem) item).kind == 4){
				g.setColor(item.textColor);
				g.fillRect(curX - getPaddings(paddingSide), item.originY, markWidth, item.height);
				continue;
			}
			// Already aligned items are painted with alignment -1, so their own paint keeps the
			// computed offset; the real alignment is put back afterwards.
			int savedAlign = item.alignment;
			if (item.aligned){
				item.alignment = -1;
			}
			item.paint(g);
			// The clip is reset after each child, whose paint may change it; the extra 4 pixels
			// leave room for the scroll bar.
			if (originY > BrowserCanvas.topOffset){
				g.setClip(curX, originY, BrowserCanvas.screenWidth, height + 4);
			} else {
				g.setClip(curX, BrowserCanvas.topOffset, BrowserCanvas.screenWidth, height + 4);
			}
			// An open EditItem becomes the canvas's active editor, which layout checks before
			// re-laying out edit items.
			if (item instanceof EditItem && ((EditItem) item).isOpen){
				UJC.controller.canvas.activeEditor = (EditItem) item;
			}
			if (item.aligned){
				item.alignment = savedAlign;
			}
		}
		if (horizontalBar != null){
			// The bar sits 4 pixels above the container's bottom, less its bottom margin.
			horizontalBar.trackY = originY + height - 4;
			horizontalBar.trackY -= getMargins(2);
			int contentW = 0;
			int scrollPos = 0;
			boolean measureStart = true;
			// scrollPos is the total width of items wholly scrolled off the left, less the offset
			// of the first item still showing. For example, 50-wide items at -70, -20 and 30 give
			// 50 + 50 - 30 = 70, which is how far the row has scrolled.
			for (int i = 0; i < visibleItems.size(); i++){
				Widget2 at = (Widget2) visibleItems.elementAt(i);
				contentW += at.width;
				if (measureStart){
					if (at.offsetX >= 0){
						scrollPos -= at.offsetX;
						measureStart = false;
					} else {
						scrollPos += at.width;
					}
				}
			}
			scrollState.count = contentW;
			// The position is scaled to a track of screenWidth - 4 pixels and rounded up; the long
			// product avoids int overflow. For example, 70 × 236 / 300 is about 55.07, which
			// becomes 56.
			long progress = (long) scrollPos * (BrowserCanvas.screenWidth - 4);
			scrollState.offset = (int) (progress / contentW + (progress % contentW != 0L ? 1 : 0));
			// The bar is drawn only while something in the container is focused.
			if (focusIndex != -1){
				g.setClip(0, originY, BrowserCanvas.screenWidth, height);
				horizontalBar.drawHorizontal(g, scrollState);
			}
		}
		// Both highlight flags are reset so that the next paint starts without a highlight.
		BrowserCanvas.containerHighlighted = false;
		highlightOn = false;
	}

	/**
	 * Focuses the first scrollable item whose left edge is on screen. For a nested container with
	 * focusable children, focus is moved inside it, and this container records the index without
	 * calling setFocus.
	 */
	public void refocus(){
		for (int i = 0; i < visibleItems.size(); i++){
			Widget2 child = (Widget2) visibleItems.elementAt(i);
			if (child.scrollable && child.originX >= 0){
				setFocus(i);
				return;
			}
			if (child instanceof ItemContainer && ((ItemContainer) child).hasFocusableChild){
				((ItemContainer) child).refocus();
				if (((ItemContainer) child).focusIndex != -1){
					focusIndex = i;
					return;
				}
			}
		}
	}

	public void clearFocus(){
		if (focusIndex == -1){
			return;
		}
		Widget2 focusedChild = (Widget2) visibleItems.elementAt(focusIndex);
		// Nested focus is cleared first. Every item sharing the id loses focus, matching how
		// setFocus grouped them.
		if (focusedChild instanceof ItemContainer && ((ItemContainer) focusedChild).hasFocusableChild){
			((ItemContainer) focusedChild).clearFocus();
		}
		focusedChild.focused = false;
		String group = focusedChild.id;
		if (group != null){
			for (int i = 0; i < visibleItems.size(); i++){
				Widget2 sibling = (Widget2) visibleItems.elementAt(i);
				if (group.equals(sibling.id)){
					sibling.focused = false;
				}
			}
		}
		focusIndex = -1;
	}

	public void handleKey(int keyCode){
		// In right-to-left mode the arrow keys are swapped, so they follow the visual direction.
		if (BrowserCanvas.rtlMode){
			if (keyCode == Canvas.LEFT){
				keyCode = Canvas.RIGHT;
			} else if (keyCode == Canvas.RIGHT){
				keyCode = Canvas.LEFT;
			}
		}
		// Key scrolling applies only to a nowrap row that overflows.
		if (horizontalBar == null){
			return;
		}
		switch (keyCode){
		case Canvas.RIGHT: {
			int count = visibleItems.size();
			int rightLimit = fixedWidth - getMargins(4);
			Widget2 tail = (Widget2) visibleItems.elementAt(count - 1);
			// When the container is focused and the last item already ends inside the limit, there
			// is nothing to scroll.
			if (focused && tail.offsetX + tail.width <= rightLimit){
				return;
			}
			int index = 0;
			Widget2 target = (Widget2) visibleItems.elementAt(index);
			boolean found = false;
			// Walks over items that end inside the limit and focuses the first later scrollable
			// one that fits wholly or is wider than the whole area.
			while (index + 1 < count && target.offsetX + target.width <= rightLimit){
				target = (Widget2) visibleItems.elementAt(++index);
				if (index > focusIndex && target.scrollable && !found
						&& (target.offsetX >= 0 && target.offsetX + target.width <= rightLimit
								|| target.width > rightLimit)){
					setFocus(index);
					found = true;
					break;
				}
			}
			// If no such item is found, every item shifts left by the overshoot of the first item
			// crossing the limit; for example, rightLimit 200 and an item at 180 with width 50
			// give a shift of 30. That item is focused if it can take focus.
			if (!found && target.offsetX + target.width >= rightLimit){
				int shift = target.offsetX + target.width - rightLimit;
				if (target.scrollable
						|| (target instanceof ItemContainer && ((ItemContainer) target).hasFocusableChild)){
					setFocus(index);
				}
				for (int i = 0; i < visibleItems.size(); i++){
					Widget2 item = (Widget2) visibleItems.elementAt(i);
					item.offsetX -= shift;
				}
			}
			break;
		}
		case Canvas.LEFT: {
			Widget2 head = (Widget2) visibleItems.elementAt(0);
			// Mirrors the RIGHT case using on-screen x: it walks back from the last item over
			// items whose left edge is visible.
			if (focused && head.originX >= 0){
				return;
			}
			int index = visibleItems.size() - 1;
			Widget2 item = (Widget2) visibleItems.elementAt(index);
			boolean found = false;
			while (index - 1 >= 0 && item.originX >= 0){
				item = (Widget2) visibleItems.elementAt(--index);
				if (index < focusIndex && item.scrollable && !found && item.originX >= 0){
					setFocus(index);
					found = true;
					break;
				}
			}
			if (!found && item.offsetX <= 0){
				// The shift brings the item's left edge to the left margin.
				int shift = -item.offsetX + getMargins(3);
				if (item.scrollable){
					setFocus(index);
				}
				for (int i = 0; i < visibleItems.size(); i++){
					Widget2 scrolled = (Widget2) visibleItems.elementAt(i);
					scrolled.offsetX += shift;
				}
			}
			break;
		}
		}
	}

	public void setFocus(int index){
		// Out-of-range indexes are ignored. clearFocus runs first, so focus moves away from the
		// old item and its whole group.
		if (index <= -1 || index >= visibleItems.size()){
			return;
		}
		clearFocus();
		Widget2 target = (Widget2) visibleItems.elementAt(index);
		focusIndex = index;
		// A nested container with focusable children receives onFocus and handles its own inner
		// focus.
		if (target instanceof ItemContainer && ((ItemContainer) target).hasFocusableChild){
			target.onFocus();
			return;
		}
		target.focused = true;
		String group = target.id;
		if (group == null){
			return;
		}
		// Items sharing an id are focused together. When the group has check items, only one
		// check item and the scrollable TextItems that follow it, up to the next check item, are
		// focused.
		boolean dualGroup = false;
		// Group members before the first check item in the list are focused here and stay focused
		// after the loop stops.
		for (int i = 0; i < visibleItems.size(); i++){
			Widget2 sibling = (Widget2) visibleItems.elementAt(i);
			if (group.equals(sibling.id)){
				if (sibling instanceof CheckItem || sibling instanceof CheckBoxItem){
					dualGroup = true;
					break;
				}
				sibling.focused = true;
			}
		}
		if (!dualGroup){
			return;
		}
		target = (Widget2) visibleItems.elementAt(index);
		// The run starts at the target if it is a check item, or at the nearest check item before
		// a TextItem target; if none is found, it starts at 0.
		int start = 0;
		if (target instanceof CheckItem || target instanceof CheckBoxItem){
			start = index;
		} else if (target instanceof TextItem){
			while (index > 0){
				Widget2 previous = (Widget2) visibleItems.elementAt(--index);
				if (previous instanceof CheckItem || previous instanceof CheckBoxItem){
					start = index;
					break;
				}
			}
		}
		boolean first = true;
		int i = start;
		while (i < visibleItems.size()){
			Widget2 sibling = (Widget2) visibleItems.elementAt(i);
			// Only the first check item of the run is handled. focusIndex moves to it, and the
			// scan stops at the next check item or at any item that is not a matching TextItem.
			if (sibling instanceof CheckItem || sibling instanceof CheckBoxItem){
				if (!first){
					return;
				}
				first = false;
				if (sibling.scrollable){
					sibling.focused = true;
				}
				focusIndex = i;
			} else if (sibling instanceof TextItem && group.equals(sibling.id) && sibling.scrollable
					&& !"\n".equals(sibling.content) && ((TextItem) sibling).kind != 6){
				sibling.focused = true;
			} else {
				return;
			}
			i++;
		}
	}

	public boolean handlePointer(int x, int y, BrowserCanvas canvas){
		boolean found = false;
		for (int i = 0; i < visibleItems.size(); i++){
			Widget2 item = (Widget2) visibleItems.elementAt(i);
			if (item.scrollable){
				// In left-to-right mode the hit box is widened by 4 pixels on each side; in
				// right-to-left mode x is mirrored across the screen width.
				if ((BrowserCanvas.rtlMode && x <= BrowserCanvas.screenWidth - item.originX
						&& x >= BrowserCanvas.screenWidth - item.originX - item.width)
						|| (!BrowserCanvas.rtlMode && x >= item.originX - 4 && x <= item.originX + item.width + 4)){
					if (y >= item.originY - 4 && y <= item.originY + item.height + 4){
						// A tap on the item already focused activates it through the canvas and
						// returns false.
						if (focusIndex == i){
							canvas.activateSelected();
							return false;
						}
						// In an overflowing row the tapped item is first scrolled fully into view;
						// setFocus then overrides any focus shiftItems picked.
						if (item != null && horizontalBar != null){
							if (item.originX < 0){
								shiftItems(-item.originX);
							} else if (item.originX + item.width > fixedWidth){
								shiftItems(fixedWidth - item.originX - item.width);
							}
						}
						setFocus(i);
						return true;
					}
				}
			} else if (item instanceof ItemContainer
					&& ((ItemContainer) item).handlePointer(x, y, canvas)){
				if (focusIndex != i){
					clearFocus();
				}
				focusIndex = i;
				found = true;
				break;
			}
		}
		return found;
	}

	public Widget2 getFocused(){
		if (focusIndex != -1){
			return (Widget2) visibleItems.elementAt(focusIndex);
		}
		return null;
	}

	/**
	 * Decides whether an overflowing item can be split. The item's insets come out of the space
	 * unless a TextItem is being force-wrapped, and items with a fixed widthSpec are never split.
	 */
	private boolean trySplit(Widget2 item, int remaining, int index, boolean forceWrap){
		if (forceWrap && (item instanceof TextItem)){
		} else {
			remaining -= item.getInsetWidth();
		}
		if (item.widthSpec != null){
			return false;
		}
	    if (item instanceof TextItem)
	    {
	      // Text is wrapped when forced, when at least the width of "WWWW" remains, or when it
	      // starts with a newline.
	      if (forceWrap || remaining >= item.font.stringWidth("WWWW") || 
	        ((item.content != null) && (item.content.charAt(0) == '\n'))) {
	        return wrapText((TextItem)item, remaining, index, forceWrap);
	      }
	    } else {
	      if ((item instanceof TextField) || (item instanceof EditItem)) {
	        return splitText(item, remaining, index);
	      }
	      if ((item instanceof CheckItem) || (item instanceof CheckBoxItem)) {
	        return splitLabel(item, remaining, index);
	      }
	    }
	    return false;
	}

	/**
	 * Splits a check item's label: the first wrapped line stays with a new check item of the same
	 * kind and the other lines go to a TextItem inserted after it. It returns false when the whole
	 * label fits or when even the first word does not.
	 */
	private boolean splitLabel(Widget2 item, int limit, int index){
		if (item.content == null){
			return false;
		}
		int firstWordBreak = item.content.indexOf(' ');
		int contentWidth = item.font.stringWidth(item.content) + 4;
		int firstWordWidth = contentWidth;
		if (firstWordBreak != -1){
			firstWordWidth = item.font.stringWidth(item.content.substring(0, firstWordBreak));
		}
		// The space left for the label excludes the font height plus 12, any image width and the
		// item's insets.
		int available = limit - (item.font.getHeight() + 12);
		if (item.cachedImage != null){
			available -= item.cachedImage.getWidth();
		}
		available -= item.getInsetWidth();
		if (contentWidth < available || available <= firstWordWidth){
			return false;
		}
		Vector lines = BrowserCanvas.wrapText(item.content, 0, 0, scrollable, font, wrapText, available);
		int[] fontAttrs = new int[] { item.font.getStyle(), item.font.getSize(), item.textColor, item.backColor };
		Widget2 replacement = null;
		// The first part gets a bottom padding and margin of 0 and the continuation gets a top
		// padding and margin of 0, so the two join into one visual block.
		String paddingSpec = item.getPaddings(0) + "," + item.getPaddings(1) + ",0," + item.getPaddings(3);
		String marginSpec = item.getMargins(0) + "," + item.getMargins(1) + ",0," + item.getMargins(3);
		String borderSpec = null;
		borderSpec = item.getBorders(0) + "," + item.getBorders(1) + "," + item.getBorders(2) + "," + item.getBorders(3);
		if (item instanceof CheckItem){
			// The new check item keeps the checked state of the one it replaces.
			replacement = new CheckItem((String) lines.elementAt(0), item.scrollable, fontAttrs, new String[] {
					paddingSpec, marginSpec, borderSpec });
			((CheckItem) replacement).checked = ((CheckItem) item).checked;
		} else if (item instanceof CheckBoxItem){
			replacement = new CheckBoxItem((String) lines.elementAt(0), ((CheckBoxItem) item).owner, item.scrollable,
					fontAttrs, new String[] { paddingSpec, marginSpec, borderSpec });
			((CheckBoxItem) replacement).checked = ((CheckBoxItem) item).checked;
		}
		if (replacement != null){
			replacement.id = item.id;
			replacement.inContainer = true;
			replacement.onShow();
			visibleItems.setElementAt(replacement, index);
		}
		if (lines != null && lines.size() > 1){
			StringBuffer remainder = new StringBuffer();
			// All lines after the first are joined into one string for the continuation item.
			for (int i = 1; i < lines.size(); i++){
				remainder.append((String) lines.elementAt(i));
			}
			paddingSpec = "0," + item.getPaddings(1) + "," + item.getPaddings(2) + "," + item.getPaddings(3);
			marginSpec = "0," + item.getMargins(1) + "," + item.getMargins(2) + "," + item.getMargins(3);
			borderSpec = item.getBorders(0) + "," + item.getBorders(1) + "," + item.getBorders(2) + ","
					+ item.getBorders(3);
			replacement = new TextItem(item.imageData, item.rawImage, remainder.toString(), fontAttrs,
					item.alignment, item.scrollable, 2, this, new String[] { paddingSpec,
							marginSpec, borderSpec });
			replacement.id = item.id;
			replacement.inContainer = true;
			replacement.onShow();
			visibleItems.insertElementAt(replacement, index + 1);
			return true;
		}
		// When no split happens, any following TextItems with the same id are joined back into
		// this item's content and removed.
		int scan = index + 1;
		while (scan < visibleItems.size()){
			Widget2 next = (Widget2) visibleItems.elementAt(scan);
			if (!(next instanceof TextItem) || item.id == null || !item.id.equals(next.id)){
				break;
			}
			item.content = item.content + next.content;
			visibleItems.removeElementAt(scan);
		}
		item.onShow();
		return false;
	}

	/**
	 * Pulls the label text of a TextField or EditItem out into its own TextItem inserted just
	 * before it, then clears the field's content and gives it the full fixedWidth.
	 */
	private boolean splitText(Widget2 item, int limit, int index){
		if (item.content == null){
			return false;
		}
		int contentWidth = item.font.stringWidth(item.content) + 4;
		// No split when the label alone, or the field without its label, is wider than the limit;
		// for example, limit 150, label 64 and item width 230 give 230 - 64 - 4 = 162, which is
		// over 150.
		if (contentWidth > limit || item.width - contentWidth - 4 > limit){
			return false;
		}
		int[] fontAttrs = new int[] { item.font.getStyle(), item.font.getSize(), item.textColor, item.backColor };
		String paddingSpec = item.getPaddings(0) + "," + item.getPaddings(1) + "," + item.getPaddings(2) + ","
				+ item.getPaddings(3);
		String marginSpec = item.getMargins(0) + "," + item.getMargins(1) + "," + item.getMargins(2) + ","
				+ item.getMargins(3);
		String borderSpec = item.getBorders(0) + "," + item.getBorders(1) + "," + item.getBorders(2) + ","
				+ item.getBorders(3);
		Widget2 replacement = new TextItem(item.imageData, item.rawImage, item.content, fontAttrs, item.alignment,
				item.scrollable, 2, this, new String[] { paddingSpec, marginSpec, borderSpec });
		replacement.id = item.id;
		item.content = null;
		replacement.inContainer = true;
		item.width = fixedWidth;
		replacement.onShow();
		item.onShow();
		visibleItems.insertElementAt(replacement, index);
		return true;
	}

	/**
	 * Wraps a TextItem at width and replaces it in visibleItems with a first part and, when there
	 * is one, a second part inserted after it.
	 */
	private boolean wrapText(TextItem item, int width, int index, boolean forceWrap){
		int newlinePos = 0;
		if (item.content != null){
			newlinePos = item.content.indexOf("\n");
		}
		// Content that is only a leading newline plus at most one other character is not split.
		if (newlinePos == 0 && (item.content == null || item.content.trim().length() <= 1)){
			return false;
		}
		int imageWidth = 0;
		if (item.cachedImage != null){
			imageWidth = item.cachedImage.getWidth() + 3;
		}
		int available = width - (imageWidth + item.getInsetWidth());
		// The search starts at index 1, so a leading space does not count as the end of the first
		// word.
		int firstSpace = item.content.indexOf(' ', 1);
		int firstWordWidth = 0;
		if (firstSpace > 0){
			firstWordWidth = item.font.stringWidth(item.content.substring(0, firstSpace));
		} else {
			firstWordWidth = item.font.stringWidth(item.content);
		}
		// Unless forced, the split is refused when even the first word plus the image and insets
		// does not fit.
		if (width < firstWordWidth + imageWidth + item.getInsetWidth() && !forceWrap){
			return false;
		}
		Vector lines = BrowserCanvas.wrapText(item.content, 0, 0, false, item.font, false, available);
		if (lines == null || lines.size() == 1){
			return false;
		}
		String firstStr = "";
		String secondStr = null;
		int[] fontAttrs = new int[] { item.font.getStyle(), item.font.getSize(), item.textColor, item.backColor };
		String paddingSpec = item.getPaddings(0) + "," + item.getPaddings(1) + "," + item.getPaddings(2) + ","
				+ item.getPaddings(3);
		String marginSpec = item.getMargins(0) + "," + item.getMargins(1) + "," + item.getMargins(2) + ","
				+ item.getMargins(3);
		String borderSpec = null;
		int lineCount = lines.size();
		// When forced, a limited item (maxLines above 0) keeps all its text in the first part;
		// otherwise every line but the last stays first. When not forced, the first line stays
		// first and the rest follow, unless maxLines is 1, which drops the rest.
		if (forceWrap){
			if (item.maxLines > 0){
				firstStr = item.content;
			} else {
				for (int i = 0; i < lineCount - 1; i++){
					firstStr = firstStr + (String) lines.elementAt(i);
				}
				secondStr = (String) lines.lastElement();
			}
		} else {
			firstStr = (String) lines.elementAt(0);
			if (item.maxLines != 1){
				secondStr = "";
				for (int i = 1; i < lineCount; i++){
					secondStr = secondStr + (String) lines.elementAt(i);
				}
			}
		}
		if (firstStr != null){
			TextItem replacement = new TextItem(item.imageData, item.rawImage, firstStr, fontAttrs, item.alignment,
					item.scrollable, item.kind, this, new String[] { paddingSpec, marginSpec, borderSpec });
			// The first part is sized to the width it was split for, and the second keeps the
			// original's available width.
			replacement.availWidth = width;
			if (forceWrap || item.maxLines == 1){
				replacement.maxLines = item.maxLines;
			}
			// A first line still wider than the space is marked with inContainer false.
			if (replacement.font.stringWidth(firstStr) > available){
				replacement.inContainer = false;
			}
			replacement.onShow();
			replaceItem(replacement, item, index, false);
		}
		if (secondStr != null){
			TextItem replacement = new TextItem(item.imageData, null, secondStr, fontAttrs, item.alignment,
					item.scrollable, item.kind, this, new String[] { paddingSpec, marginSpec, borderSpec });
			replacement.availWidth = item.availWidth;
			// The continuation inherits one line fewer; for example, maxLines 3 leaves 2 for it.
			if (item.maxLines > 1 && !forceWrap){
				replacement.maxLines = item.maxLines - 1;
			}
			replacement.onShow();
			replaceItem(replacement, item, index + 1, true);
		}
		return true;
	}

	/**
	 * Copies the id and inContainer flag, then overwrites the entry at index or inserts before it,
	 * appending when index is past the end.
	 */
	private void replaceItem(TextItem replacement, TextItem original, int index, boolean insertNew){
		replacement.id = original.id;
		replacement.inContainer = true;
		if (index < visibleItems.size()){
			if (insertNew){
				visibleItems.insertElementAt(replacement, index);
			} else {
				visibleItems.setElementAt(replacement, index);
			}
		} else {
			visibleItems.addElement(replacement);
		}
	}

	/**
	 * Moves every item by delta, then focuses the first scrollable item whose left edge is at or
	 * right of 0, so shifting can move focus.
	 */
	private void shiftItems(int delta){
		boolean foundScrollable = false;
		int newFocus = -1;
		for (int i = 0; i < visibleItems.size(); i++){
			Widget2 visibleItem = (Widget2) visibleItems.elementAt(i);
			visibleItem.offsetX += delta;
			if (!foundScrollable && visibleItem.scrollable && visibleItem.offsetX >= 0){
				foundScrollable = true;
				newFocus = i;
			}
		}
		if (newFocus != -1){
			setFocus(newFocus);
		}
	}


	/**
	 * Scrolls an overflowing nowrap row by up to steps pixels without passing either end.
	 */
	public void scrollBy(int direction, int steps){
		if (!"nowrap".equals(layoutMode) || horizontalBar == null){
			return;
		}
		Widget2 edgeItem = null;
		int target = 0;
		switch (direction){
		case Canvas.LEFT:
			edgeItem = (Widget2) visibleItems.elementAt(0);
			if (edgeItem.offsetX >= 0){
				return;
			}
			// For example, a first item at -30 with steps 50 limits the shift to 30, which brings
			// it back to 0.
			target = -edgeItem.offsetX;
			if (target < steps){
				steps = target;
			}
			if (steps > 0){
				shiftItems(steps);
			}
			break;
		case Canvas.RIGHT:
			edgeItem = (Widget2) visibleItems.elementAt(visibleItems.size() - 1);
			if (edgeItem.offsetX + edgeItem.width <= fixedWidth){
				return;
			}
			// The shift is clamped so the last item's right edge stops at fixedWidth.
			target = (edgeItem.offsetX + edgeItem.width) - fixedWidth;
			if (target < steps){
				steps = target;
			}
			if (steps > 0){
				shiftItems(-steps);
			}
			break;
		}
	}

	public void resetGroup(String groupName){
		// This walks back over items with the same id from the focused one, then clears
		// checked on every CheckBoxItem in that run. With no focus, it starts at index 0.
		int i = focusIndex;
		while (i >= 0){
			Widget2 item = (Widget2) visibleItems.elementAt(i);
			if (groupName.equals(item.id)){
				i--;
				continue;
			}
			break;
		}
		// The backward walk stops one before the run, so stepping forward lands on its first
		// member.
		i++;
		while (i < visibleItems.size()){
			Widget2 item = (Widget2) visibleItems.elementAt(i);
			if (groupName.equals(item.id)){
				if (item instanceof CheckBoxItem){
					((CheckBoxItem) item).checked = false;
				}
				i++;
				continue;
			}
			break;
		}
	}

}
