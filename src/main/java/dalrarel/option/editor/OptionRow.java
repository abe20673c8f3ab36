package dalrarel.option.editor;

/**
 * A row of an option panel: a section (with item rows below it) or an item. A row reports its
 * changes up to the panel that holds it, directly or through its section row.
 */
public abstract class OptionRow {
    OptionRow parent;
    /**
     * Set by BaseOptionPanel.addRow for top-level rows only; item rows in a section reach a panel
     * through parent.
     */
    BaseOptionPanel panel;

    public abstract boolean isSection();

    public boolean isItem() {
        return !isSection();
    }

    /** Whether the value of the row may be edited now. */
    public abstract boolean isEditable();

    /** The key of the row's text in the panel's lookup. */
    public abstract String getKey();

    public abstract Object getProperty(String key);

    /** Tells the panel that holds the row that the row changed. */
    protected void changed() {
        // Walks up parents to the first row with a panel. The event's source stays this row, so
        // only it is redrawn.
        for (OptionRow r = this; r != null; r = r.parent) {
            if (r.panel != null) {
                r.panel.rowChanged(this);
                return;
            }
        }
    }
}
