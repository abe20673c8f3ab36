package dalrarel.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dalrarel.option.editor.OptionSection;

/**
 * The options of a module: items in titled sections, found by their names. Items added before the
 * first section go into a section with an empty title. Table-wide properties tell option panels
 * how to show the table.
 */
public class OptionTable {
    private final String name;
    /**
     * Sections in the order they were added; getSection indexes into this list.
     */
    private final List sections = new ArrayList();
    /**
     * Used only for lookups by name. A later item with the same name replaces the earlier one
     * here, but both stay in their sections.
     */
    private final Map items = new LinkedHashMap();
    private final Map properties = new HashMap();
    /**
     * The section that addItem fills; null until the first section exists.
     */
    private OptionSection current;

    public OptionTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Starts a new section; the items added next go into it. */
    public OptionSection addSection(String title) {
        current = new OptionSection(title);
        sections.add(current);
        return current;
    }

    /** Adds the item to the current section; an item of the same name is replaced in the lookup. */
    public OptionItem addItem(OptionItem item) {
        // Items added before any section go into one with an empty title, so every item belongs to
        // a section.
        if (current == null) {
            addSection("");
        }
        current.addItem(item);
        items.put(item.getName(), item);
        return item;
    }

    public OptionItem addBool(String name, boolean value) {
        return addItem(new OptionItem(name, Boolean.valueOf(value)));
    }

    /** An unbounded int item. */
    public IntOptionItem addInt(String name, int value) {
        return (IntOptionItem) addItem(new IntOptionItem(name, value));
    }

    public IntOptionItem addInt(String name, int value, int min, int max) {
        return (IntOptionItem) addItem(new IntOptionItem(name, value, min, max));
    }

    /** An unbounded double item. */
    public DoubleOptionItem addDouble(String name, double value) {
        return (DoubleOptionItem) addItem(new DoubleOptionItem(name, value));
    }

    public DoubleOptionItem addDouble(String name, double value, double min, double max) {
        return (DoubleOptionItem) addItem(new DoubleOptionItem(name, value, min, max));
    }

    /** An item whose value is one of the keys; it starts with the key at the index. */
    public OptionItem addEnum(String name, String[] keys, int index) {
        // index must lie within keys, or the array access throws. The item holds the key string
        // itself, not the index.
        return addItem(new OptionItem(name, keys[index]));
    }

    /** The item of the name; null when there is none. */
    public OptionItem getItem(String name) {
        return (OptionItem) items.get(name);
    }

    private Object valueOf(String name) {
        OptionItem item = getItem(name);
        if (item == null) {
            // A missing name throws here, whereas getItem returns null.
            throw new IllegalArgumentException("no option " + name + " in " + this.name);
        }
        return item.getValue();
    }

    public boolean getBool(String name) {
        // The typed getters cast the stored value, so getBool on an int item throws
        // ClassCastException.
        return ((Boolean) valueOf(name)).booleanValue();
    }

    public int getInt(String name) {
        return ((Number) valueOf(name)).intValue();
    }

    public double getDouble(String name) {
        return ((Number) valueOf(name)).doubleValue();
    }

    public String getString(String name) {
        Object v = valueOf(name);
        // A null value gives null, not the text "null".
        return v == null ? null : v.toString();
    }

    public int getSectionCount() {
        return sections.size();
    }

    public OptionSection getSection(int index) {
        return (OptionSection) sections.get(index);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }
}
