package dalrarel.editor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Items that belong together within a table. The group's title (attribute {@link #TITLE}) becomes
 * the {@link OptionItem#GROUP} attribute of its items, which qualifies their names in option
 * panels ("TITLE.NAME").
 */
public class OptionGroup {
    public static final String TITLE = "OptionGroup.title";

    private final Map attributes = new HashMap();
    private final List items = new ArrayList();

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
        // Setting the title relabels the items already in the group.
        if (TITLE.equals(key)) {
            for (int i = 0; i < items.size(); i++) {
                ((OptionItem) items.get(i)).setAttribute(OptionItem.GROUP, value);
            }
        }
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public OptionItem addItem(OptionItem item) {
        items.add(item);
        // containsKey lets a null title pass on too; an item added before any title gets it when
        // the title is set.
        if (attributes.containsKey(TITLE)) {
            item.setAttribute(OptionItem.GROUP, attributes.get(TITLE));
        }
        return item;
    }

    public List getItems() {
        // The live list; items added to it directly do not get the group attribute.
        return items;
    }
}
