package dalrarel.option.editor;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellEditor;

/**
 * The table of an option panel. A click on the icon or name of a section row folds or unfolds the
 * section. Each row is as high as its tallest cell (an image value, say), and a row being edited
 * grows to the height of its editor.
 */
public class OptionGrid extends JTable {
    /**
     * -1 while no row is edited. Otherwise it holds the row's height before its editor grew it,
     * and removeEditor restores that height.
     */
    private int editedRowHeight = -1;
    // false while JTable's constructor runs, before this table is set up
    private boolean constructed;

    public OptionGrid(OptionTableModel model) {
        super(model);
        getTableHeader().setReorderingAllowed(false);
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                int column = columnAtPoint(e.getPoint());
                // Only the icon and name columns toggle; the value column is left for editing.
                // Data-changed is fired because the number of shown rows changes.
                if (row >= 0 && column < 2 && getValueAt(row, 0) instanceof GraphView) {
                    GraphView section = (GraphView) getValueAt(row, 0);
                    section.setExpanded(!section.isExpanded());
                    ((OptionTableModel) getModel()).fireTableDataChanged();
                }
            }
        });
        // fitRowHeights does nothing until this line, since JTable's constructor already calls
        // tableChanged.
        constructed = true;
    }

    /**
     * A press on a value that is not being edited only opens its editor: the press does not reach
     * the editor's parts (it would move a slider, say).
     */
    protected void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(e)) {
            int row = rowAtPoint(e.getPoint());
            int column = columnAtPoint(e.getPoint());
            // Only column 2 holds values. A press on the row already being edited passes through,
            // so its editor's parts react as usual.
            if (row >= 0 && column == 2 && !(isEditing() && getEditingRow() == row) && isCellEditable(row, column)) {
                changeSelection(row, column, false, false);
                // Consumed only when an editor opened; otherwise the press is handled as usual.
                if (editCellAt(row, column)) {
                    e.consume();
                }
            }
        }
        super.processMouseEvent(e);
    }

    public void tableChanged(TableModelEvent e) {
        super.tableChanged(e);
        fitRowHeights();
    }

    public void addNotify() {
        super.addNotify();
        fitRowHeights();
    }

    /** Makes every row as high as the preferred height of its tallest rendered cell. */
    public void fitRowHeights() {
        // Rendering a column that the column model does not hold yet would fail on getColumn, so
        // this waits until all model columns are present.
        if (!constructed || getColumnModel().getColumnCount() < getColumnCount() || getColumnCount() == 0) {
            return;
        }
        // No row gets lower than the table's default row height.
        int base = getRowHeight();
        for (int row = 0; row < getRowCount(); row++) {
            int h = base;
            for (int column = 0; column < getColumnCount(); column++) {
                Component c = prepareRenderer(getCellRenderer(row, column), row, column);
                h = Math.max(h, c.getPreferredSize().height);
            }
            // While a row is edited, its height belongs to the editor; the fitted height is saved
            // so removeEditor restores that one instead.
            if (row == getEditingRow() && editedRowHeight > 0) {
                editedRowHeight = h;
                continue;
            }
            // setRowHeight relays out and repaints the table, so it is skipped when nothing
            // changes.
            if (getRowHeight(row) != h) {
                setRowHeight(row, h);
            }
        }
    }

    public Component prepareEditor(TableCellEditor editor, int row, int column) {
        Component c = super.prepareEditor(editor, row, column);
        if (c != null) {
            // Saved before growing; rows only grow for an editor and never shrink to it.
            editedRowHeight = getRowHeight(row);
            int h = c.getPreferredSize().height;
            if (h > editedRowHeight) {
                setRowHeight(row, h);
            }
        }
        return c;
    }

    public void removeEditor() {
        // Read before super.removeEditor, which resets the editing row to -1.
        int row = getEditingRow();
        super.removeEditor();
        // The row may no longer exist if rows were removed while it was edited.
        if (row >= 0 && row < getRowCount() && editedRowHeight > 0) {
            setRowHeight(row, editedRowHeight);
        }
        editedRowHeight = -1;
    }
}
