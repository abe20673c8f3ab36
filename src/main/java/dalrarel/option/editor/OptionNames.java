package dalrarel.option.editor;

import dalrarel.editor.OptionItem;

/** Names of option items in panels. */
public final class OptionNames {
    private OptionNames() {
    }

    /** "GROUP.NAME" for an item in a group, else the item's name. */
    public static String qualifiedName(OptionItem item) {
        Object group = item.getProperty(OptionItem.GROUP);
        // An empty or non-String group is ignored. Example: group "Layout" and name "Size" give
        // "Layout.Size".
        return group instanceof String && ((String) group).length() > 0 ? group + "." + item.getName() : item.getName();
    }
}
