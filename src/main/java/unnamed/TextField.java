/*
 * Input field widget that shows a caption and a value. onShow lays out the field: applyMask wraps
 * the value, masked with asterisks for password types, and the field height follows the line
 * count. setText converts line separators, lays the field out again and scrolls back to the top.
 * An optional DatePicker seeds an empty value and adds a calendar icon when the field is painted.
 */
package unnamed;

import evdelia.ujc.ui.UJC;

import javax.microedition.lcdui.Graphics;

public class TextField extends Widget2 {
	private int inputType = 0;
	private int maxLength;
	private String value;
	public String acceptedText = "";
	private String charset;
	public boolean hasDatePicker = false;
	public DatePicker datePicker;
	// Title of the TextBox that edits this field; when null the TextBox shows the field's caption.
	public String inputTitle = null;

	public TextField(Object background, String label, String value, int type, int maxLen, int charsetMode, boolean wrap, int[] fontSpec, String[] style) {
		this.wrapText = wrap;
		this.inputType = type;
		this.maxLength = maxLen;
		this.content = label;
		this.value = value;
		// 131072 is the uneditable input constraint
		if (type != 131072)
			this.scrollable = true;
		else {
			this.backColor = UJC.currentStyle.highlightColor;
		}

		// Charset modes other than 1 and 2 leave charset null.
		applyCharset(charsetMode);

		this.imageData = background;
		this.textColor = UJC.currentStyle.defaultFontColor;
		applyStyle(style);
		setFontSpec(fontSpec, true);
    	this.viewport = new ScrollState();
    	this.viewport.count=this.lineCount;
	}

	public void onShow() {

		// Rows take availWidth less 3, unless a width spec resolves to fixedWidth.
		int rowW=availWidth - 3;
		if(widthSpec!=null) {
			resolveWidth();
			rowW=fixedWidth;
		}
		this.width = rowW;
		applyMask(this.value);

		// Height is one lineStep for each line, capped at two lines when wrapping is off: with a
		// 15 px lineStep, 3 lines give 45 px wrapped and 30 px unwrapped.
		this.height = lineStep;

		if ( !wrapText && lineCount>= 2 )
			this.height += lineStep*1;
		else if (lineCount>1)
			this.height += lineStep*(lineCount - 1);

	
		this.height += getInsetHeight();


	}
	
	public void paint(Graphics graphics) {
		// The viewport count is synced to the current line count before rendering.
		this.viewport.count=this.lineCount;
		render(graphics);
		int iconWidth=0;
		// In RTL mode the icon sits at the left and its width is passed to drawText to reserve
		// space; otherwise it is drawn at the right and iconWidth is reset to 0.
		if (hasDatePicker && UJC.resources.calendarImage != null) {
			iconWidth=UJC.resources.calendarImage.getWidth();
			if (BrowserCanvas.rtlMode) {
				graphics.drawImage(UJC.resources.calendarImage, curX + 1, originY + (this.curHeight - UJC.resources.calendarImage.getHeight()) / 2 + 2 , Graphics.TOP | Graphics.LEFT);
			}
			else {
				graphics.drawImage(UJC.resources.calendarImage, curX + this.curWidth - iconWidth - 3, this.curY + (this.curHeight - UJC.resources.calendarImage.getHeight()) / 2 + 1 , Graphics.TOP | Graphics.LEFT);
				iconWidth=0;
			}
		}			
		drawText(graphics, iconWidth);
	}

	public void addDatePicker(String earliest, String latest) {
		hasDatePicker = true;
		// The value is passed first, then the latest and earliest dates. An empty or blank value
		// is replaced with the picker's date text.
		this.datePicker = new DatePicker(this.value, latest, earliest);
		if (this.value == null || this.value.trim().length() == 0)
			setText(this.datePicker.getDateText());
	}


	/**
	 * The raw value is stored before masking, so getText returns the unmasked text; the masked
	 * copy has one '*' per character.
	 */
	private void applyMask(String text) {
		this.value = text;

		// password input constraints are shown masked
	    if (inputType == 65536 || inputType == 65538 || inputType == 65539) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0 ; i < text.length();i++) {
				sb.append('*');
			}
			text = sb.toString();
	    }
		int wrapWidth=0;
		if (this.content!=null && this.inContainer)
			wrapWidth=this.font.stringWidth(this.content) + 3;
		// Inside a container the caption sits beside the value. For example, width 200, caption 50
		// px (+3) and insets 4 leave 143, and 137 is passed after the 3 px margins on each side.
		wrapWidth=this.width - wrapWidth - getInsetWidth();
		this.lines=BrowserCanvas.wrapText(text, 3, 0, true, this.font, this.wrapText, wrapWidth - 3*2);
		this.lineCount=this.lines.size();

	}

	public int getMaxLength() {
		return maxLength;
	}

	public int getInputType() {
		return inputType;
	}

	public String getText() {
		return value;
	}
	
	public void setText(String value) {
		if (value != null) {
		      // line and paragraph separators become newlines unless this is a password field
		      if (this.inputType != 65536) {
		        char[] chars = value.toCharArray();
		        int i = 0;
		        StringBuffer buffer = new StringBuffer();
		        while (i < chars.length)
		        {
		          if ((chars[i] != '\u2028') && (chars[i] != '\u2029')) {
		            buffer.append(chars[i]);
		          } else {
		            buffer.append('\n');
		          }
		          i++;
		        }
		        value = buffer.toString();
		      }
		      this.value = value;
		      onShow();
		// After relayout the viewport is scrolled back to the top.
	    this.viewport.windowStart = 0;
	    this.viewport.index = 0;
	    this.viewport.offset = 0;
		}
    	
	}

	public String getCharset() {
		return charset;
	}

	private void applyCharset(int mode) {
	    // There is no default case, so other modes keep the current charset.
	    switch (mode) {
	    case 1: this.charset = "IS_LATIN_DIGITS"; break;
	    case 2: this.charset = "MIDP_LOWERCASE_LATIN";
	    }
	
	}

}
