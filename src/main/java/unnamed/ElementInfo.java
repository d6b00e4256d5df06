/*
 * Plain data holder for one computed element: callers fill the public fields directly, and the
 * constructor marks sortKey and the four style values as unset so that -1 can be told apart from a
 * real zero.
 */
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
  public byte urlFormat;
  public boolean hidden;
  public String clearImages;
  public String  align;
  public String smsText;
  public String valign;
  public boolean touch;
  public boolean validate;
  public String url;
  public String type;
  public byte textFormat;
  public byte kind;
  public boolean resetPage;
  public String label;
  public int fontStyle;
  public int minHeight;
  public int fontSize;
  public int backgroundColor;
  public boolean clearStyle;
  public Vector codes;
  public Object value;
  public String language;
public int screenHeight;
public String deviceModel;
public int sortKey;
public int heapSize;
public int screenWidth;
public Hashtable attributes;
public Hashtable properties;
public Hashtable extras;
/**
 * -1 marks sortKey and the style values as unset; other fields keep Java defaults.
 */
public ElementInfo() {
	 this.sortKey = -1;
     this.fontStyle = -1; this.fontSize = -1;
      this.minHeight = -1; this.backgroundColor = -1;

}

/**
 * Creates the codes Vector on first use, so codes stays null for an element that never gets a
 * code; each int is boxed as an Integer because a Vector only holds objects.
 */
public void addCode(int code) {
    if (this.codes == null) this.codes = new Vector();
    this.codes.addElement(new Integer(code));
  }
  

}
