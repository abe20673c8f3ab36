package dalrarel.option.editor;

import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

/**
 * The table of an option panel's shown rows, in three columns: the expansion icon, the name and
 * the value. Every cell holds the row object itself, which the columns' renderers draw; a value
 * edited in the third column becomes the item's value.
 */
public class OptionTableModel extends AbstractTableModel implements ChangeListener {
    private final OptionPanel panel;

    public OptionTableModel(OptionPanel panel) {
        this.panel = panel;
        // Registered for the model's whole life; a panel change reaches the table through
        // stateChanged.
        panel.addChangeListener(this);
    }

    /**
     * Recomputed on every call, so the model follows expansion at once; each call builds a new
     * list.
     */
    private List rows() {
        return panel.getVisibleRows();
    }

    public int getRowCount() {
        return rows().size();
    }

    public int getColumnCount() {
        return 3;
    }

    public String getColumnName(int column) {
        return column == 0 ? "" : column == 1 ? "Option" : "Value";
    }

    public Object getValueAt(int row, int column) {
        // Every column returns the row itself; the column decides what is drawn.
        return rows().get(row);
    }

    public boolean isCellEditable(int row, int column) {
        OptionRow r = (OptionRow) rows().get(row);
        // Only the value column of an enabled item row can be edited.
        return column == 2 && r.isItem() && r.isEditable();
    }

    public void setValueAt(Object value, int row, int column) {
        OptionRow r = (OptionRow) rows().get(row);
        if (column == 2 && r.isItem()) {
            ((ItemRow) r).getItem().setValue(value);
        }
    }

    /** A changed row is drawn again; added or removed rows redraw the table. */
    public void stateChanged(ChangeEvent e) {
        // indexOf finds only shown rows. A change to an item in a collapsed section, or from the
        // panel itself, redraws the whole table.
        int index = e.getSource() instanceof OptionRow ? rows().indexOf(e.getSource()) : -1;
        if (index >= 0) {
            fireTableRowsUpdated(index, index);
        } else {
            fireTableDataChanged();
        }
    }
}
