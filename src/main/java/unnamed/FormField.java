package unnamed;

import java.util.Vector;

/**
 * Field description with public fields. enabled, selectable and weight 1 are on by default, kind
 * starts as "label", and children and listeners start empty rather than null. maxLength is a byte,
 * so it only holds -128..127.
 */
public class FormField {
  public boolean           enabled = true;
  public String            name;
  public String           label;
  public String     defaultValue = null;
  public String            kind = "label";
  public Pair          data;
  public String[]         options;
  public Vector          children = new Vector();
  public Vector          listeners = new Vector();
  public ElementInfo          parent;
  public int                  weight = 1;
  public int              index;
  public Vector             actions;
  public boolean           visible;
  public boolean          focusable;
  public int[]            selectedIndexes;
  public String           value;
  public boolean          disabled;
  public boolean           keepForSession;
  public String          format;
  public ElementInfo         handler;
  public boolean        selectable = true;
  public String            hint;
  public char              dateSeparator;
  public byte          maxLength;
  public boolean          saveAcrossSessions;
  public boolean          multiline;
  public String         tooltip;
  public int             maxLines;
  public Pair             validator;
  public boolean           mandatory;
  public Object            payload;
  // Image items: label position (0 and 2 put the label below the image) and the float flag (1
  // starts its own row). Read by AppController.buildWidget; no parser attribute sets them yet.
  public byte            imageMode;
  public int             imageOptions;
  
  public void setParent(ElementInfo p) {
    this.parent = p;
  }
}
