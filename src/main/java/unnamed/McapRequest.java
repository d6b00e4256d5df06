package unnamed;

import java.util.Vector;

public class McapRequest  
{  
    public String name;
    public String value;
    public String hint;
    public String caption;
    public String options[];
    public String url;
    public String text;
    public String description;
    public String subtitle;
    
    public boolean enabled = true;
    public boolean visible, focusable, selected;
    public Vector children;
    public ElementInfo icon;
    public ElementInfo indicator;
    public String target;
    
    /**
     * children stays null until the first child is added, so readers must check for null.
     */
    public void addChild(Attributes child)
    {
        if(children == null)
            children = new Vector();
        children.addElement(child);
    }
}
