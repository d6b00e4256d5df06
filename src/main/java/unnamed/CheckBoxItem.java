/*
 * Draws a caption followed by a circle that is filled while checked, and passes selection to the
 * owning RadioGroup, which also answers for the selected index and value. The constructor styles
 * the item, picks its text colour, then lays it out through onShow.
 */
package unnamed;

import evdelia.ujc.ui.UJC;

import javax.microedition.lcdui.Graphics;

public class CheckBoxItem extends Widget2 
{
	public boolean checked;
    public RadioGroup owner;
	
    public CheckBoxItem(String caption, RadioGroup group, boolean enabled, int[] fontSpec, String[] style)
    {
    	content = caption;
        scrollable = enabled;
        owner = group;

        applyStyle(style);

        setFontSpec(fontSpec, false);
        // A disabled item uses inactiveColor. Otherwise it uses its own textColor, or
        // currentStyle.defaultFontColor when that is -1.
        textColor = !scrollable ? UJC.currentStyle.inactiveColor : textColor != -1 ? textColor : UJC.currentStyle.defaultFontColor;

        onShow();
    }

    public void onShow()
    {
        layout(lineStep);
    }

	public void paint(Graphics g)
	{
		// Example: font height 13 gives a circle of 8 px, and 16 px is reserved beside the text.
		int checkHeight = (font.getHeight() + 3) / 2;
		int checkWidth = checkHeight * 2;
		
		render(g);
		drawText(g, checkWidth);    
		curX += 3;
		
		//a circle outline, filled when selected
		curY += lineStep / 2 - checkHeight / 2 - 1;
		g.drawArc(curX, curY, checkHeight, checkHeight, 0, 360);
		if(checked)
		{
			checkHeight--;
			g.fillArc(curX + 1, curY + 1, checkHeight, checkHeight, 0, 360);	
		}
	}

	public void setSelected(boolean isSelected) 
	{
		// Deselecting, or having no owner, does nothing.
		if(owner != null && isSelected)
		{
			owner.selectItem(this);
		}
	}

	public String getSelectedValue()
	{
		return owner.getSelectedValue();
	}	
	
	public int getSelectedIndex(){
        return owner.selectedIndex;
    }
}
