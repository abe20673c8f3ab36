package dalrarel.editor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/** Makes items of a table depend on the values of others. */
public class DependencyBinder {
    private final OptionTable table;

    public DependencyBinder(OptionTable table) {
        this.table = table;
    }

    public OptionTable getTable() {
        return table;
    }

    /** Keeps the target enabled exactly while the source's value equals the given value. */
    public void bindEnabledState(final OptionItem source, final Object value, final OptionItem target) {
        // Set now so that the target matches the source before any change arrives.
        target.setEnabled(!ValueComparison.differs(value, source.getValue()));
        // The listener is never removed, so the binding lasts as long as the source.
        source.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                // Other properties of the source, such as its enabled state, are ignored.
                if (OptionItem.PROPERTY_VALUE.equals(e.getPropertyName())) {
                    target.setEnabled(!ValueComparison.differs(value, source.getValue()));
                }
            }
        });
    }
}
