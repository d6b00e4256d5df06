package unnamed;

import java.util.Vector;

/**
 * Field description with public fields. enabled, selectable and weight 1 are on by default, kind
 * starts as "label", and choices and choiceFlags start empty rather than null. inputMode is a byte,
 * so it only holds -128..127.
 */
public class FormField {
  public boolean           enabled = true;
  public String            name;
  public String           label;
  public String     hintText = null;
  public String            kind = "label";
  public Pair          data;
  public String[]         styleSpec;
  public Vector          choices = new Vector();
  public Vector          choiceFlags = new Vector();
  public ElementInfo          link;
  public int                  weight = 1;
  public int              index;
  public Vector             nestedFields;
  public boolean           inputModeChanged;
  public boolean          focused;
  public int[]            selectedIndexes;
  public String           layout;
  public boolean          disabled;
  public boolean           keepForSession;
  public String          format;
  public ElementInfo         style;
  public boolean        selectable = true;
  public String            id;
  public char              dateSeparator;
  public byte          inputMode;
  public boolean          saveAcrossSessions;
  public boolean          valueIsIndex;
  public String         tooltip;
  public int             maxLines;
  public Pair             image;
  public boolean           mandatory;
  public Object            payload;
  // Image items: label position (0 and 2 put the label below the image) and the float flag (1
  // starts its own row). Read by AppController.buildWidget; no parser attribute sets them yet.
  public byte            imageMode;
  public int             imageOptions;
  
  public void setLink(ElementInfo p) {
    this.link = p;
  }
}
