package dalrarel.option.editor;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The rows of an option panel: section rows and top-level item rows, and the listeners that hear
 * when the rows or one of them change (the change event's source is the changed row, or the panel
 * when rows were added or removed).
 */
public abstract class BaseOptionPanel extends JPanel {
    private final List rows = new ArrayList();
    private final List listeners = new ArrayList();

    protected void addRow(OptionRow row) {
        // The row reports its changes through this back reference; clearRows resets it, so removed
        // rows stop reporting.
        row.panel = this;
        rows.add(row);
        // The panel is the source, so OptionTableModel redraws the whole table.
        fireChanged(this);
    }

    protected void clearRows() {
        for (int i = 0; i < rows.size(); i++) {
            ((OptionRow) rows.get(i)).panel = null;
        }
        rows.clear();
        fireChanged(this);
    }

    /** The rows shown: every top-level row, and the item rows of each expanded section row. */
    public List getVisibleRows() {
        List result = new ArrayList();
        for (int i = 0; i < rows.size(); i++) {
            OptionRow row = (OptionRow) rows.get(i);
            result.add(row);
            // Only one level deep: a collapsed section contributes just its own row, and an
            // expanded one adds its children after itself.
            if (row instanceof GraphView && ((GraphView) row).isExpanded()) {
                result.addAll(((GraphView) row).getChildren());
            }
        }
        return result;
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    /**
     * Reached from OptionRow.changed with the row that changed, not the row that found the panel.
     */
    void rowChanged(OptionRow row) {
        fireChanged(row);
    }

    private void fireChanged(Object source) {
        ChangeEvent e = new ChangeEvent(source);
        // Listeners hear events in the order they were added; this class never removes one.
        for (int i = 0; i < listeners.size(); i++) {
            ((ChangeListener) listeners.get(i)).stateChanged(e);
        }
    }

    /** Enables or disables the whole component of the panel, down to its innermost parts. */
    protected void setEnabledState(boolean enabled, OptionPanel panel) {
        setEnabledTree(panel.getComponent(), enabled);
    }

    protected void setVisibleState(boolean visible, OptionPanel panel) {
        panel.getComponent().setVisible(visible);
    }

    /**
     * Recurses through every nested Container, so nested parts are enabled or disabled too.
     */
    private static void setEnabledTree(Component c, boolean enabled) {
        c.setEnabled(enabled);
        if (c instanceof Container) {
            Component[] children = ((Container) c).getComponents();
            for (int i = 0; i < children.length; i++) {
                setEnabledTree(children[i], enabled);
            }
        }
    }
}
