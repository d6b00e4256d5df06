/*
 * Public-field holder for one widget's display data. addChild, addAction and addCommand each
 * create their Vector on first use, so children, actions and commands stay null until something is
 * added. kind starts as "list", visible starts true and focused starts false.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class Widget {
	public ElementInfo style;
	public String iconUrl;
	public String pageType;
	public String pageId;
	public String title;
	public byte[] iconData;
	public boolean loaded;
	public boolean cached;
	public boolean keepSelection;
	public String[] tags;
	public Hashtable attributes;
	public String kind = "list";

	public Vector actions;
	public Vector commands;
	public Vector children;
	public boolean visible = true;
	public RefreshTask refreshTask;
	public boolean expanded;
	public WidgetStyle theme;
	public boolean focused = false;

	public void addChild(FormField child)
	{
		if (this.children == null)
			this.children = new Vector();
		this.children.addElement(child);
	}

	public void addAction(ElementInfo property)
	{
		if (this.actions == null)
			this.actions = new Vector();
		this.actions.addElement(property);
	}

	public void addCommand(FormField field)
	{
		if (this.commands == null)
			this.commands = new Vector();
		this.commands.addElement(field);
	}
}
