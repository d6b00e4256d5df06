package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The class defines the computed element model
 */
public class ElementInfo {
  public String title;
  public String description;
  public String source;
  public String version;
  public byte level;
  public boolean hidden;
  public String category;
  public String  keywords;
  public String summary;
  public String author;
  public boolean enabled;
  public boolean selected;
  public String url;
  public String type;
  public byte flags;
  public byte kind;
  public boolean locked;
  public String label;
  public int minWidth;
  public int minHeight;
  public int maxWidth;
  public int maxHeight;
  public boolean dirty;
  public Vector codes;
  public Object value;
  public String group;
public int depth;
public String owner;
public int sortKey;
public int startIndex;
public int endIndex;
public Hashtable attributes;
public Hashtable properties;
public Hashtable extras;
/**
 * -1 marks sortKey and the size limits as unset; other fields keep Java defaults.
 */
public ElementInfo() {
	 this.sortKey = -1;
     this.minWidth = -1; this.maxWidth = -1;
      this.minHeight = -1; this.maxHeight = -1;

}

/**
 * codes is created on first use; each int is boxed since Vector holds objects, keeping order and
 * duplicates.
 */
public void addCode(int code) {
    if (this.codes == null) this.codes = new Vector();
    this.codes.addElement(new Integer(code));
  }
  

}
