/*
 * Draws a check box item. The text is laid out and drawn indented by twice the box size, and then
 * a square box is drawn at the current drawing position, with a cross when checked is true. The
 * constructor sets the text, style and font before it picks the text color and lays the item out
 * through onShow.
 */
package unnamed;

import evdelia.ujc.ui.UJC;

import javax.microedition.lcdui.Graphics;

public class CheckItem extends Widget2 
{	
    public boolean checked;
    
    public CheckItem(String text, boolean enabled, int[] fontSpec, String[] style) 
    {        
        content = text;
        scrollable = enabled;
        applyStyle(style);
        setFontSpec(fontSpec, false);
        // With enabled false the text uses the disabled color. Otherwise it uses the item's own
        // color unless that is -1.
        textColor = (!enabled) ? UJC.currentStyle.disabledColor :
                                            (this.textColor != -1 ? this.textColor : UJC.currentStyle.defaultFontColor);
        onShow();
    }

    public void onShow()
    {
        layout(lineStep);
    }

    
    

    public void paint(Graphics g) 
    {
        // The box side is half of the font height plus 3, rounded down. A 13 pixel font gives 8,
        // so the text starts 16 pixels in.
        int cBoxWidth = (font.getHeight() + 3) / 2;
	
	int contentLeft = 2 * cBoxWidth;                
        render(g);
		drawText(g, contentLeft);

                if(BrowserCanvas.rtlMode)
                    curX += 2;
		curX += 2;
		curY += 3;
		   
		// The box sits 2 pixels right of curX (4 in RTL mode) and 3 below curY.
		g.drawRect(curX, curY, cBoxWidth, cBoxWidth);

		if(checked)  //draw a cross
		{
			g.drawLine(curX, curY, curX + cBoxWidth, cBoxWidth + curY);			
			g.drawLine(curX, cBoxWidth + curY, curX + cBoxWidth, curY);
		}
	}
}
