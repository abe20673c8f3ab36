package dalrarel.option.editor;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

import dalrarel.option.editor.OptionDisplay.ItemBindable;

/**
 * Edits an option value as text: the text becomes a value of the class of the value being edited
 * (Integer, Double, Boolean or String). Text that is no such value is refused: editing goes on.
 */
public class TextItemEditor extends DefaultCellEditor implements ItemBindable {
    private final JTextField field;
    /**
     * Rows with no value or no bind are edited as String, so any text is taken as it is.
     */
    private Class valueClass = String.class;
    private Object value;

    public TextItemEditor() {
        super(new JTextField());
        field = (JTextField) getComponent();
        // One click starts editing, not the double click a text field cell editor otherwise needs.
        setClickCountToStart(1);
    }

    public void bind(ItemRow row) {
        // A null value gives String, so a row that has no value yet takes any text.
        valueClass = row.getValue() == null ? String.class : row.getValue().getClass();
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // A null value keeps the class that bind or the last non-null value set.
        if (value != null) {
            valueClass = value.getClass();
        }
        field.setText(value == null ? "" : String.valueOf(value));
        return field;
    }

    public Object getCellEditorValue() {
        return value;
    }

    public boolean stopCellEditing() {
        try {
            // Surrounding spaces are dropped before converting, so " 12 " is taken as 12, and a
            // String value also loses them.
            value = convert(field.getText().trim(), valueClass);
        } catch (NumberFormatException e) {
            // Returning false keeps the editor open with the typed text; the value keeps the last
            // good conversion.
            return false;
        }
        return super.stopCellEditing();
    }

    /** The text as a value of the class; NumberFormatException when it is none. */
    static Object convert(String text, Class type) {
        if (type == Integer.class) {
            return Integer.valueOf(text);
        }
        if (type == Double.class) {
            return Double.valueOf(text);
        }
        if (type == Boolean.class) {
            // Boolean.valueOf turns every text but "true" into false, so "yes" is refused here
            // instead of becoming false.
            if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
                throw new NumberFormatException(text);
            }
            return Boolean.valueOf(text);
        }
        return text;
    }
}
