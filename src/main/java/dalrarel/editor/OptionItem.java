package dalrarel.editor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dalrarel.option.editor.ItemRow;

/**
 * One option of an {@link OptionTable}: a name, a value, attributes that tell editors how to show
 * it, and an enabled state. A change of the value or of the enabled state is reported to property
 * change listeners (properties {@link #PROPERTY_VALUE} and {@link #PROPERTY_ENABLED}) and to the
 * rows of option panels that show the item.
 */
public class OptionItem {
    /** Flag of the obfuscated callers; it stays 0. */
    public static int FLAG;

    /** Attribute: the prefix of the resource keys of the item's texts. */
    public static final String ATTRIBUTE_I18N_PREFIX = "OptionItem.i18nPrefix";
    /** Attribute: the name of the group the item belongs to (see {@link OptionGroup}). */
    public static final String GROUP = "OptionItem.group";
    /** Attribute: the description shown for the item. */
    public static final String ITEM_DESCRIPTION = "OptionItem.description";

    public static final String PROPERTY_VALUE = "value";
    public static final String PROPERTY_ENABLED = "enabled";

    private final String name;
    private Object value;
    /**
     * Marking the value undefined keeps the last value readable through getValue.
     */
    private boolean valueUndefined;
    private boolean enabled = true;
    private String tooltip;
    private final Map attributes = new HashMap();
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private final List rows = new ArrayList();

    public OptionItem(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    /** Sets the value (which makes it defined); listeners hear of it when it differs. */
    public void setValue(Object value) {
        Object old = this.value;
        boolean wasUndefined = valueUndefined;
        this.value = value;
        valueUndefined = false;
        // A value set while undefined is reported even when equal to the old one, so the rows
        // leave the undefined state.
        if (ValueComparison.differs(old, value) || wasUndefined) {
            // PropertyChangeSupport drops the event when old and new are equal and not null, so
            // then only the rows hear of it.
            changes.firePropertyChange(PROPERTY_VALUE, old, value);
            rowsChanged();
        }
    }

    /** True while the item has no value of its own (for example several differing values). */
    public boolean isValueUndefined() {
        return valueUndefined;
    }

    public void setValueUndefined(boolean undefined) {
        // Fires no property change, and calls the rows even when the flag does not change.
        valueUndefined = undefined;
        rowsChanged();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            // Fires only on a real change; the old value is the negation of the new one.
            changes.firePropertyChange(PROPERTY_ENABLED, !enabled, enabled);
            rowsChanged();
        }
    }

    /** The tooltip of the item; null when it has none of its own. */
    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        // Setting an attribute fires nothing; editors read attributes when they are made.
        attributes.put(key, value);
    }

    public Object getProperty(String key) {
        return getAttribute(key);
    }

    /** Makes the row show this item: the row hears of every change of the item. */
    public void attach(ItemRow row) {
        // A row attached twice is still called once per change.
        if (!rows.contains(row)) {
            rows.add(row);
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changes.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changes.removePropertyChangeListener(l);
    }

    private void rowsChanged() {
        // Rows are called in attach order, after the property change listeners.
        for (int i = 0; i < rows.size(); i++) {
            ((ItemRow) rows.get(i)).itemChanged();
        }
    }

    public String toString() {
        return name + "=" + value;
    }
}
