/*
 * Wraps an option section as a table row whose attached item rows the panel lists only while it is
 * expanded; attached rows report their changes through it to the panel.
 */
package dalrarel.option.editor;

import java.util.ArrayList;
import java.util.List;

/** The row of a section: it shows its item rows below it while it is expanded. */
public class GraphView extends OptionRow {
    private final OptionSection section;
    private final List children = new ArrayList();
    /**
     * Starts expanded, so a new section shows its items until it is clicked.
     */
    private boolean expanded = true;

    public GraphView(OptionSection section) {
        this.section = section;
    }

    public OptionSection getSection() {
        return section;
    }

    /**
     * Setting parent lets the item's changed() climb to this row's panel; attaching itself
     * notifies no listener.
     */
    public void attach(ItemRow row) {
        row.parent = this;
        children.add(row);
    }

    public List getChildren() {
        return children;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Fires no event, so the caller must refresh the table model, as the grid's click handler
     * does.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isSection() {
        return true;
    }

    public boolean isEditable() {
        return false;
    }

    public String getKey() {
        return section.getTitle();
    }

    public Object getProperty(String key) {
        return section.getProperty(key);
    }

    public String toString() {
        return section.getTitle();
    }
}
