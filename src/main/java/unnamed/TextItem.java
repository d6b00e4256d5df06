/*
 * Paragraph widget: text, an optional image beside it, or a separator row. The four constructors
 * build a page paragraph, a list row, a one-line truncated label and an alert-style message.
 * onShow works out the width and wrapped lines, applies any maxLines truncation, and sets the
 * height from the line count or from the image rows. paint draws the background and the text,
 * centering the text vertically against a taller image.
 */
package unnamed;

import evdelia.ujc.ui.UJC;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 *
 * The class representing a text paragraph on the page.
 */
public class TextItem extends Widget2 {

	public int kind;
	public int maxLines;
	
	/**
	 * A content of "\n" is forced to kind 6, which onShow lays out with zero width and a single
	 * lineStep of height.
	 */
	public TextItem(Object background, Object imageSource, String content, int[] fontSpec, int align, boolean scrollable, int kind, ItemContainer parent, String[] style) {
		this.content = content;
		if ("\n".equals(this.content)) 
			kind = 6;
		this.alignment = align;
		this.scrollable = scrollable;
	
		this.kind = kind;
		this.imageData=background;
				
		// The highlight colour is used only for kind 1 items that are not scrollable and whose
		// parent is absent or has a focusable child.
		boolean parentOverlay = (parent == null || parent.hasFocusableChild);
		boolean regular = parentOverlay && !this.scrollable;
		this.textColor = regular && kind == 1 ? UJC.currentStyle.highlightColor : UJC.currentStyle.defaultFontColor;

		
		applyStyle(style);
		setFontSpec(fontSpec, false);
		if (parent != null) {
			this.inContainer=true;
			// Nowrap and grid containers force alignment 4.
			if ("nowrap".equals(parent.layoutMode) || "grid".equals(parent.layoutMode))
				alignment=4;
		}
		this.rawImage=imageSource;
		onShow();
	}
  
  public TextItem(String text, boolean selectable, int[] fontSpec) {
    this.content = text;
    this.scrollable = selectable;
    setFontSpec(fontSpec, false);
    // A selectable item gets the default colour only if setFontSpec left textColor at -1.
    if (!this.scrollable) this.textColor = UJC.currentStyle.highlightColor;
    else if (this.textColor == -1) this.textColor = UJC.currentStyle.defaultFontColor;
    applyStyle(new String[]{"0,2,0,2",null,null});
    // Wraps to defaultWidth less 2, with the start offset taken from originX plus 5.
    this.lines = BrowserCanvas.wrapText(text, this.originX + 3 + 2, 0, this.scrollable, this.font, true, this.defaultWidth - 2);
    setLineCount(this.lines.size());
  }
  
  public TextItem(final String label, boolean clickable, String[] style, int maxWidth) {
    this.content = label;
    this.scrollable = clickable;
    applyStyle(new String[]{"0,2,0,2",null,null});
    this.lines=new Vector();
    // The label is kept to one line, cut to maxWidth less originX and 3 px on each side.
    this.lines.addElement( truncateText(label, maxWidth - 3 - originX - 3, font));  
       
    this.textColor = clickable ? UJC.currentStyle.defaultFontColor : UJC.currentStyle.highlightColor;
    setLineCount(this.lines.size());
  }
  
  public TextItem(String text, int align) {
    this.content = text;
    this.alignment = align;
    applyStyle(new String[]{null,"0px,0px,0px,0px",null});
    lines=BrowserCanvas.wrapText(text, originX, 0, false, font, wrapText, defaultWidth);
    // check if its an alert. In that case, make it black
    
    if (UJC.controller.getMessage("ttl.Alert")!=null && UJC.controller.getMessage("ttl.Alert").equals(BrowserCanvas.pageTitle))
    	textColor=0;
    else
    	textColor=UJC.currentStyle.defaultFontColor;
    setLineCount(lines.size());
  }

	public void onShow () {
	    this.width = availWidth;
	    // Kind 4 is sized only by font size, at 1, 3 or 5 px with 2 px added for lineStep, and
	    // skips all text layout.
	    if (kind == 4) {
	    	switch (font.getSize()) {
			case Font.SIZE_SMALL:
			default:
				this.height=1;break;
			case Font.SIZE_MEDIUM:
				this.height=3;break;
			case Font.SIZE_LARGE:
				this.height=5;break;
			}
			lineStep = this.height + 2;
			return;
	    }
		scaleImage(-1);
	    // The image width comes from its spec against availWidth, or else from the cached image.
	    int maxImgW = BrowserCanvas.parseDimension(imageWidthSpec, availWidth);
	    if (maxImgW <= 0 && this.cachedImage != null) maxImgW = this.cachedImage.getWidth();
	    // Width priority: columnWidth, then widthSpec, then, inside a container, the natural
	    // content width plus 3, insets, and image plus gap (zero for kind 6). Otherwise the width
	    // stays availWidth.
	    if (this.columnWidth != -1) {
	      width = this.fixedWidth = columnWidth;
	    } else {
	      if (this.widthSpec != null) {
	        resolveWidth();
	        width = this.fixedWidth;
	      }
	      else if (this.inContainer) {
	        this.width = (this.content != null ? this.font.stringWidth(this.content) : 0) + 3;
	        this.width += getInsetWidth();
	        if (maxImgW > 0) this.width += maxImgW + 3;
	        if (kind == 6) this.width = 0;
	      }
	    }

	    // Text wraps in the width left after the image and its 3 px gap, e.g. 200 - 40 - 3 -
	    // insets.
	    int wrapW = this.width - maxImgW - (maxImgW < 1 ? 0 : 3) - getInsetWidth();
	    // With inContainer and no fixed width, the content stays one unwrapped line.
	    if (this.inContainer && this.fixedWidth <= 0) {
	      if (this.lines == null) this.lines = new Vector();
	      else this.lines.removeAllElements();
	      this.lines.addElement(this.content);
	    } else {
	      this.lines = BrowserCanvas.wrapText(this.content, 0, 0, false, this.font, true, wrapW);
	    }
	    this.lineCount = this.lines.size();

	    if (this.maxLines > 0 && this.lineCount > this.maxLines) {
	      this.lines.setElementAt(truncateText((String)this.lines.elementAt(this.maxLines - 1) + (String)this.lines.elementAt(this.maxLines), this.width - this.font.stringWidth("..."), this.font), this.maxLines - 1);
	      for (int i = this.lineCount - 1; i > this.maxLines - 1; i--) this.lines.removeElementAt(i);
	      this.lineCount = this.maxLines;
	    }
	    int maxImgH = BrowserCanvas.parseDimension(this.imageHeightSpec, BrowserCanvas.screenHeight);
	    if (maxImgH <= 0 && this.cachedImage != null) maxImgH = this.cachedImage.getHeight();
	    // Image rows round up, e.g. a 40 px image with lineStep 15 needs 3 rows, and lineCount is
	    // raised to that so the height covers the image.
	    if ((maxImgW > 0) && (maxImgH > 0)) {
	    	rowCount=(maxImgH / this.lineStep);
	    	if (maxImgH % this.lineStep != 0) rowCount+=1;
	    }
	    if (rowCount > lineCount) this.lineCount = rowCount;
	    height = this.lineCount * this.lineStep;
	    height += getInsetHeight();
	    if (this.kind == 6) { this.height = this.lineStep; }
	    
	    // A fresh viewport is built on each layout, so any scroll position is lost.
	    viewport = new ScrollState();
	    this.viewport.count = lineCount;
	  }
	
	 private void setLineCount(int count){
		    this.lineCount = count;
	    	this.viewport = new ScrollState();
	        viewport.count = this.lineCount;
	  }

	public void paint(Graphics graphics) {
	    // Image sizes include a 3 px gap. When the image is taller than the text, the text moves
	    // down by half the difference, e.g. (43 - 30) / 2 = 6, and curY is restored after
	    // drawText.
	    int adjustedY =0;
	    int imageW=0,imageH=0;
	    if (this.cachedImage != null) {
	       imageW=this.cachedImage.getWidth() + 3;
	       imageH=this.cachedImage.getHeight() + 3;
	    }
	    else {
	      if (this.imageWidthSpec != null) imageW=BrowserCanvas.parseDimension(this.imageWidthSpec, availWidth) + 3;
	      if (this.imageHeightSpec != null) imageH=BrowserCanvas.parseDimension(this.imageHeightSpec, BrowserCanvas.screenHeight) + 3;
	    }
	    
	    int lcount=lines==null ? 1 : lines.size();
	    int th=lineStep * lcount;
	    
	    if (imageH > th)
	      adjustedY = (imageH - th)/2;
	    
	      
	    render(graphics);
	    
	    this.curY+=adjustedY;
	    drawText(graphics, imageW);
	    this.curY-=adjustedY;
	      
	    if (this.cachedImage != null) {
	      // curX is nudged 1 px (right in RTL mode, left otherwise) and the image is centered
	      // vertically at curY + imageH / 2.
	      if (BrowserCanvas.rtlMode) curX++; else curX--;
	      if (this.cachedImage != null) {
	    	  graphics.drawImage(this.cachedImage, this.curX, this.curY + imageH/2, Graphics.LEFT | Graphics.VCENTER);
	      }
	    }
	  }
}
