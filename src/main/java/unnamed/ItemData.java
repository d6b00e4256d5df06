package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The class used in representing an Item
 */
public class ItemData {

	public String name;
	public String description;
	public String icon;
	public String hint;
	public String format;
	public String prompt;
	public String value;
	public String group;
	public String label;
	public Vector listeners;
	public Hashtable attributes;
	public Hashtable properties;
	public Vector items;
	public int priority;
	public boolean visible;
	public boolean disposed;
	public String suffix;
	public boolean readOnly;
	public boolean required;
	public boolean enabled;

	/**
	 * Adds a listener for the item change events   
	 * 
	 * @param w the listener added
	 */
	public void addListener(Widget w) {
		// The vector is created on first use; no duplicate check, so a widget added twice is held
		// twice.
		if (listeners == null)
			listeners = new Vector();
		listeners.addElement(w);
	}

	/**
	 * Resets the item variables to the default values  
	 */
	public void reset() {
		// Collections are emptied before being dropped, so other holders of the same Vector or
		// Hashtable see them empty. Description, prompt, format, suffix and the other flags keep
		// their values.
		this.icon = null;
		this.group = null;
		this.label = null;
		this.hint = null;
		this.value = null;
		this.name = null;
		if (this.listeners != null) {
			this.listeners.removeAllElements();
			this.listeners = null;
		}
		if (items != null) {
			items.removeAllElements();
			items = null;
		}

		if (this.attributes != null) {
			this.attributes.clear();
			this.attributes = null;
		}
		this.disposed = true;

		if (this.properties != null) {
			this.properties.clear();
			this.properties = null;
		}
		this.visible = false;
	}

}
