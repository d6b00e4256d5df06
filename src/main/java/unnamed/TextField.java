package unnamed;

import evdelia.ujc.ui.UJC;

import javax.microedition.lcdui.Graphics;

public class TextField extends Widget2 {
	private int inputType = 0;
	private int maxLength;
	private String text2;
	public String placeholder = "";
	private String charset;
	public boolean suggestionShown = false;
	public DatePicker suggestion;
	// Title of the TextBox that edits this field; when null the TextBox shows the field's caption.
	public String inputTitle = null;

	public TextField(Object text, String url, String value, int type, int maxLen, int charset, boolean hasImage, int[] fontSpec, String[] style) {
		this.wrapText = hasImage;
		this.inputType = type;
		this.maxLength = maxLen;
		this.content = url;
		this.text2 = value;
		// 131072 is the uneditable input constraint
		if (type != 131072)
			this.scrollable = true;
		else {
			// Non-editable fields stay unscrollable and get the highlight colour as background.
			this.backColor = UJC.screenOffsets.highlightColor;
		}

		applyCharset(charset);

		this.imageData = text;
		this.textColor = UJC.screenOffsets.baseFontCode;
		applyStyle(style);
		setFontSpec(fontSpec, true);
    	this.viewport = new ScrollState();
    	this.viewport.count=this.lineCount;
	}

	public void onShow() {

		int rowW=availWidth - 3;
		if(widthSpec!=null) {
			resolveWidth();
			// A measured text width replaces the default width of availWidth less 3.
			rowW=fixedWidth;
		}
		this.width = rowW;
		applyMask(this.text2);

		this.height = lineStep;

		// Without wrapping the height stops at two line steps; with wrapping it grows one step per
		// line.
		if ( !wrapText && lineCount>= 2 )
			this.height += lineStep*1;
		else if (lineCount>1)
			this.height += lineStep*(lineCount - 1);

	
		this.height += getInsetHeight();


	}
	
	public void paint(Graphics graphics) {
		this.viewport.count=this.lineCount;
		render(graphics);
		int canvImgW=0;
		if (suggestionShown && UJC.imageScaler.calendarImage != null) {
			canvImgW=UJC.imageScaler.calendarImage.getWidth();
			// In RTL the icon sits at the left and its width shifts the text; otherwise it sits at
			// the right and the text is not shifted.
			if (BrowserCanvas.rtlMode) {
				graphics.drawImage(UJC.imageScaler.calendarImage, curX + 1, originY + (this.curHeight - UJC.imageScaler.calendarImage.getHeight()) / 2 + 2 , Graphics.TOP | Graphics.LEFT);
			}
			else {
				graphics.drawImage(UJC.imageScaler.calendarImage, curX + this.curWidth - canvImgW - 3, this.curY + (this.curHeight - UJC.imageScaler.calendarImage.getHeight()) / 2 + 1 , Graphics.TOP | Graphics.LEFT);
				canvImgW=0;
			}
		}			
		drawText(graphics, canvImgW);
	}

	public void setSuggestion(String hint, String format) {
		suggestionShown = true;
		this.suggestion = new DatePicker(this.text2, format, hint);
		// The suggested date fills the field only when it is empty or whitespace.
		if (this.text2 == null || this.text2.trim().length() == 0)
			setText(this.suggestion.getDateText());
	}


	private void applyMask(String text) {
		this.text2 = text;

		// password input constraints are shown masked
	    if (inputType == 65536 || inputType == 65538 || inputType == 65539) {
			StringBuffer sb = new StringBuffer();
			// One asterisk per character, so the masked text keeps the original length.
			for (int i = 0 ; i < text.length();i++) {
				sb.append('*');
			}
			text = sb.toString();
	    }
		int canvImgW=0;
		if (this.content!=null && this.inContainer)
			canvImgW=this.font.stringWidth(this.content) + 3;
		// The wrap width removes the left label and 3 px gap, the insets and 3 px each side; e.g.
		// width 150, label 40, inset 4 gives 97.
		canvImgW=this.width - canvImgW - getInsetWidth();
		this.lines=BrowserCanvas.wrapText(text, 3, 0, true, this.font, this.wrapText, canvImgW - 3*2);
		this.lineCount=this.lines.size();

	}

	public int computeHeight() {
		return maxLength;
	}

	public int getInputType() {
		return inputType;
	}

	public String getText() {
		return text2;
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
		      this.text2 = value;
		      onShow();
		// Both names refer to the same viewport; after relayout it is scrolled back to the top.
		ScrollState viewport1 = this.viewport;
	    ScrollState viewport2 = this.viewport;
	    this.viewport.windowStart = 0;
	    viewport2.index = 0;
	    viewport1.offset = 0;
		}
    	
	}

	public String getCharset() {
		return charset;
	}

	private void applyCharset(int mode) {
	    switch (mode) {
	    // Only modes 1 and 2 set a charset; any other value leaves it unchanged.
	    case 1: this.charset = "IS_LATIN_DIGITS"; break;
	    case 2: this.charset = "MIDP_LOWERCASE_LATIN";
	    }
	
	}

}
