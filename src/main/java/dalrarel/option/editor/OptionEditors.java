package dalrarel.option.editor;

import javax.swing.JComponent;

import dalrarel.editor.OptionTable;

/** Creates the Swing editors of option tables. */
public final class OptionEditors {
    private OptionEditors() {
    }

    /**
     * The component of an {@link OptionPanel} for the table: a table of its sections and items
     * and, below it, the description of the selected row.
     */
    public static JComponent createPanel(OptionTable table, OptionDisplay display) {
        // Each call builds a new panel and model; only the component is returned.
        return new OptionPanel(table, display).getComponent();
    }
}
