package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The class used in representing an Item
 */
public class ItemData {

	public String name;
	public String clearImages;
	public String icon;
	public String sessionId;
	public String uniqueId;
	public String saveName;
	public String errorMessage;
	public String progressText;
	public String language;
	public Vector pages;
	public Hashtable attributes;
	public Hashtable properties;
	public Vector requests;
	public int status;
	public boolean visible;
	public boolean disposed;
	public String clearResponses;
	public boolean saveAcrossSessions;
	public boolean cachePages;
	public boolean enabled;

	/**
	 * Adds a page of the response
	 * 
	 * @param w the page added
	 */
	public void addPage(Widget w) {
		// The vector is created on first use; no duplicate check, so a widget added twice is held
		// twice.
		if (pages == null)
			pages = new Vector();
		pages.addElement(w);
	}

	/**
	 * Resets the item variables to the default values  
	 */
	public void reset() {
		// Collections are emptied before being dropped, so other holders of the same Vector or
		// Hashtable see them empty. clearImages, saveName, uniqueId, clearResponses and the other
		// flags keep their values.
		this.icon = null;
		this.progressText = null;
		this.language = null;
		this.sessionId = null;
		this.errorMessage = null;
		this.name = null;
		if (this.pages != null) {
			this.pages.removeAllElements();
			this.pages = null;
		}
		if (requests != null) {
			requests.removeAllElements();
			requests = null;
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
