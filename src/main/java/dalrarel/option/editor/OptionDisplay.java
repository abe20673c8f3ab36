package dalrarel.option.editor;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import dalrarel.editor.DoubleOptionItem;
import dalrarel.editor.EditorFactory;
import dalrarel.editor.ImageCellRenderer;
import dalrarel.editor.ImageEntry;
import dalrarel.editor.IntOptionItem;
import dalrarel.editor.OptionItem;
import dalrarel.editor.ResourceLocalizer;
import dalrarel.editor.ItemEditor;

/**
 * How option panels show items: the lookup of their texts and, per item, the renderer and editor
 * of its value. Bounded int and double items are edited with a slider and a text field, other
 * number items as text; image values are drawn as images. The keys name properties of a table, or
 * of a panel's option map, that change how the panel looks.
 */
public class OptionDisplay {
    /** Item attribute: a TableCellEditor of its own for the item. */
    public static final String EDITOR_KEY = "OptionDisplay.editor";
    /** Item attribute: a TableCellRenderer of its own for the item. */
    public static final String RENDERER_KEY = "OptionDisplay.renderer";
    /** Where the description goes: a {@link Placement}. */
    public static final String PLACEMENT_KEY = "OptionDisplay.placement";
    /** Boolean.TRUE: every item gets a tooltip (as an item attribute: that item gets one). */
    public static final String TOOLTIP_KEY = "OptionDisplay.tooltip";
    /** The colours of the panel: a {@link Colors}. */
    public static final String COLORS_KEY = "OptionDisplay.colors";

    private final ResourceLocalizer lookup;
    /**
     * One renderer is shared by every item whose value is not an image.
     */
    private final DefaultTableCellRenderer valueRenderer = new DefaultTableCellRenderer();

    public OptionDisplay(ResourceLocalizer lookup) {
        this.lookup = lookup;
    }

    public ResourceLocalizer getLookup() {
        return lookup;
    }

    /** Colours with no field set: each falls back to the panel's default. */
    public static Colors createColors() {
        return new Colors();
    }

    /** The editor of the item's value; null when the item's value cannot be edited. */
    public TableCellEditor getEditor(OptionItem item) {
        // The factory's editor is used when it gives one. Int and double items without one fall
        // back to a text editor, and any other such item is not editable.
        ItemEditor editor = EditorFactory.createEditor(item, null, lookup);
        if (editor != null) {
            return new ItemEditorCell(item, editor);
        }
        if (item instanceof IntOptionItem || item instanceof DoubleOptionItem) {
            return new TextItemEditor();
        }
        return null;
    }

    /** The renderer of the item's value: images for image values, else the value's text. */
    public TableCellRenderer getRenderer(OptionItem item) {
        // Chosen from the value at call time, so an item whose value later becomes an image keeps
        // the renderer picked now.
        if (item.getValue() instanceof ImageEntry || item.getValue() instanceof Icon) {
            return new ImageCellRenderer(lookup, 48, 48);
        }
        return valueRenderer;
    }

    /** Colours of a panel; a null field keeps the default. */
    public static class Colors {
        public Color infoBackground;
        public Color infoForeground;
        public Color infoSelectionBackground;
        public Color infoSelectionForeground;
        public Color tableBackground;
        public Color tableForeground;
        public Color tableSelectionBackground;
        public Color tableSelectionForeground;
        public Color gridColor;
        public Color viewportBackground;
    }

    /** Where a panel shows the description of the selected row, if anywhere. */
    public static final class Placement {
        /**
         * Compared by identity: the constructor is private, so these five are the only instances.
         */
        public static final Placement NO_DESCRIPTION = new Placement("NO_DESCRIPTION");
        public static final Placement SIDE_DESCRIPTION_FIRST = new Placement("SIDE_DESCRIPTION_FIRST");
        public static final Placement SIDE_DESCRIPTION_LAST = new Placement("SIDE_DESCRIPTION_LAST");
        public static final Placement STACKED_DESCRIPTION_FIRST = new Placement("STACKED_DESCRIPTION_FIRST");
        public static final Placement STACKED_DESCRIPTION_LAST = new Placement("STACKED_DESCRIPTION_LAST");

        private final String name;

        private Placement(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    /** A renderer or editor that is told the row before it draws or edits it. */
    public interface ItemBindable {
        void bind(ItemRow row);
    }

    /** An editor component that can select its whole content. */
    public interface SelectableEditor {
        void select();
    }

    /**
     * A table cell editor around an item editor: it shows the item editor's panel, and each value
     * the item editor takes becomes the item's value at once.
     */
    static final class ItemEditorCell extends AbstractCellEditor implements TableCellEditor, ItemBindable, PropertyChangeListener {
        private final OptionItem item;
        private final ItemEditor editor;

        ItemEditorCell(OptionItem item, ItemEditor editor) {
            this.item = item;
            this.editor = editor;
            // This class never removes the listener, so every value the editor takes reaches the
            // item for the editor's whole life.
            editor.addPropertyChangeListener(this);
        }

        ItemEditor getEditor() {
            return editor;
        }

        public void bind(ItemRow row) {
            // Matches the editor panel's enabled state to the item at bind time.
            editor.setPanelEnabled(row.getItem().isEnabled());
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // A null cell value leaves the editor's last value in place.
            if (value != null) {
                editor.setValue(value);
            }
            // The undefined flag comes from the item, not from the cell value.
            editor.setNullValue(item.isValueUndefined());
            return editor.getPanel();
        }

        public Object getCellEditorValue() {
            // JTable passes this to setValueAt when editing stops, so the item is set once more
            // with the final value.
            return editor.getValue();
        }

        public void propertyChange(PropertyChangeEvent e) {
            // Only value changes reach the item, and they arrive on every step, before editing
            // stops.
            if (ItemEditor.PROPERTY_VALUE.equals(e.getPropertyName())) {
                item.setValue(e.getNewValue());
            }
        }
    }
}
