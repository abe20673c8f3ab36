package dalrarel.option.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dalrarel.editor.OptionItem;

/** A titled section of an option table: its items in order, and attributes such as its description. */
public class OptionSection {
    /** Attribute: the description shown for the section. */
    public static final String SECTION_DESCRIPTION = "OptionSection.description";

    private final String title;
    /**
     * Items keep the order in which they were added.
     */
    private final List items = new ArrayList();
    private final Map attributes = new HashMap();

    public OptionSection(String title) {
        // A null title becomes empty, so the section's title, key and text are never null.
        this.title = title == null ? "" : title;
    }

    public String getTitle() {
        return title;
    }

    public void addItem(OptionItem item) {
        items.add(item);
    }

    public int getItemCount() {
        return items.size();
    }

    public OptionItem getItem(int index) {
        return (OptionItem) items.get(index);
    }

    public Object getProperty(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        // A later value replaces an earlier one for the same key.
        attributes.put(key, value);
    }
}
