/*
 * Holds a set of choice items built from labels. Type 1 makes CheckBoxItem entries that are kept
 * to one checked item, with selectedIndex tracking it; type 2 makes CheckItem entries that can be
 * checked together. The group draws nothing itself. The select methods and getSelectedValue cast
 * items to CheckBoxItem, and the mark methods cast to CheckItem, so each group suits only the
 * methods of its type.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// This class is responsible for handling a group of choice items
public class RadioGroup extends Widget2 {

    public Widget2[] items;
    public int selectedIndex;

    /**
     * selected must be at least as long as labels. Any other type leaves items full of nulls, and
     * null or empty labels leave items null.
     */
    public RadioGroup(String content, String[] labels, boolean[] selected,
            byte type, int[] fontSpec, String[] style) {
        if (labels != null && labels.length > 0) {
            this.content = content;
            int count = labels.length;
            items = new Widget2[count];
            boolean found = false;
            for (int i = 0; i < count; i++) {
                if (type ==1) {
                    items[i] = new CheckBoxItem(labels[i], this, selected[i], fontSpec, style);
                    // Only the first selected label sets selectedIndex; with none selected it
                    // stays 0.
                    if (!found && selected[i]) {
                        ((CheckBoxItem) items[i]).checked = true;
                        selectedIndex = i;
                        found = true;
                    }
                } else if (type ==2) {
                    items[i] = new CheckItem(labels[i], selected[i], fontSpec, style);
                }
            }
        }
    }

    public void onShow() {
    }

    public void selectItem(CheckBoxItem item) {
        // Only an item whose scrollable flag is set can be selected. Then every box is unchecked
        // except the one equal to item.
        if (item != null && item.scrollable) {
            int count = items.length;
            for (int i = 0; i < count; i++) {
                CheckBoxItem box = (CheckBoxItem) items[i];
                box.checked = item.equals(box);
                if (box.checked) {
                    selectedIndex = i;
                }
            }
        }
    }
    
    public void selectIndex(int index) {
        CheckBoxItem item = (CheckBoxItem) items[index];
        // Selecting the index that is already selected does nothing, and an index outside items
        // throws on the array access.
        if (item != null && item.scrollable && index != selectedIndex) {
            for (int i = 0; i < items.length; i++) {
                CheckBoxItem box = (CheckBoxItem) items[i];
                box.checked = (i == index);
                if (box.checked) {
                    selectedIndex = i;
                }
            }
        }

    }

    public void selectByName(String name) {
        if (name != null) {
            int count = items.length;
            for (int i = 0; i < count; i++) {
                CheckBoxItem box = (CheckBoxItem) items[i];
                // If no scrollable box has this content, every box ends unchecked while
                // selectedIndex keeps its old value.
                box.checked = box.content.equals(name) && box.scrollable;
                if (box.checked) {
                    selectedIndex = i;
                }
            }
        }
    }

    /**
     * Only sets checked and never clears it. With byIndex each key is parsed as a number, so a
     * non-numeric key throws NumberFormatException. E.g. keys {"0","2"} check items 0 and 2 if
     * they are scrollable.
     */
    public void markByKeys(String[] keys, boolean byIndex) {
        if (keys != null && items != null && items.length > 0 && keys.length > 0) {
            for (int i = 0; i < items.length; ++i) {
                CheckItem item = (CheckItem) items[i];
                if (item.scrollable) {
                    for (int index = 0; index < keys.length; ++index) {
                        if (byIndex) {
                            if (i == Integer.parseInt(keys[index])) {
                                item.checked = true;
                                break;
                            }
                        } else {
                            if (item.content.equals(keys[index])) {
                                item.checked = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Works like markByKeys by index but takes ints; an index outside the items simply matches
     * nothing.
     */
    public void markByIndices(int[] indices) {
        int itemCount = (items != null)?items.length:0;
        if (indices != null && indices.length > 0 && itemCount > 0) {
            int count = indices.length;
            for (int i = 0; i < itemCount; ++i) {
                CheckItem item = (CheckItem) items[i];
                if (item.scrollable) {
                    for (int j = 0; j < count; ++j) {
                        if (i == indices[j]) {
                            item.checked = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    public void paint(Graphics g) {
      //nothing to do
    }

    /**
     * Returns the label of the box at selectedIndex, which is 0 when nothing has been chosen.
     */
    public String getSelectedValue() {
        return ((CheckBoxItem) items[selectedIndex]).content;
    }
}
