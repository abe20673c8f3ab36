package dalrarel.option.editor;

import dalrarel.editor.OptionItem;

/** The row of an option item. */
public class ItemRow extends OptionRow {
    private final OptionItem item;

    protected ItemRow(OptionItem item) {
        this.item = item;
    }

    public static ItemRow wrap(OptionItem item) {
        return new ItemRow(item);
    }

    public OptionItem getItem() {
        return item;
    }

    public Object getValue() {
        return item.getValue();
    }

    /** Whether the item has no defined value. */
    public boolean isNullValue() {
        return item.isValueUndefined();
    }

    public boolean isSection() {
        return false;
    }

    public boolean isEditable() {
        // A disabled item's value cell cannot be edited.
        return item.isEnabled();
    }

    public String getKey() {
        return item.getName();
    }

    public Object getProperty(String key) {
        return item.getProperty(key);
    }

    /** Called by the item on a change of its value or state. */
    public void itemChanged() {
        // Reaches the panel through this row or its section row; a row held by neither reports
        // nothing.
        changed();
    }

    public String toString() {
        // An undefined or null value shows as an empty string, never as "null".
        return isNullValue() || getValue() == null ? "" : String.valueOf(getValue());
    }
}
