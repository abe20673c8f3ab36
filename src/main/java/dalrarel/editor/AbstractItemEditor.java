package dalrarel.editor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;

/** The base of item editors: the edited item and the listener support of {@link ItemEditor}. */
public abstract class AbstractItemEditor implements ItemEditor {
    /** The item this editor edits. */
    protected final OptionItem item;
    /** The property name under which value changes are offered and reported. */
    protected final String property = PROPERTY_VALUE;

    /**
     * Both supports report this editor as the source of their events.
     */
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private final VetoableChangeSupport vetoes = new VetoableChangeSupport(this);

    protected AbstractItemEditor(OptionItem item) {
        this.item = item;
    }

    /** Offers a change to the vetoable change listeners; throws when one of them refuses it. */
    protected void fireVetoableChange(String name, Object oldValue, Object newValue) throws PropertyVetoException {
        // Listeners are asked in turn; when one refuses, those already asked get the change back
        // to the old value and the exception is rethrown.
        vetoes.fireVetoableChange(name, oldValue, newValue);
    }

    protected void fireValueChanged(Object oldValue, Object newValue) {
        // PropertyChangeSupport sends nothing when the old and new values are equal and not null.
        changes.firePropertyChange(property, oldValue, newValue);
    }

    protected void fireEnabledChanged(boolean oldValue, boolean newValue) {
        // An unchanged flag fires no event.
        changes.firePropertyChange(PROPERTY_ENABLED, oldValue, newValue);
    }

    protected void fireNullValueChanged(boolean oldValue, boolean newValue) {
        changes.firePropertyChange(PROPERTY_NULL_VALUE, oldValue, newValue);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changes.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changes.removePropertyChangeListener(l);
    }

    public void addVetoableChangeListener(VetoableChangeListener l) {
        vetoes.addVetoableChangeListener(l);
    }

    public void removeVetoableChangeListener(VetoableChangeListener l) {
        vetoes.removeVetoableChangeListener(l);
    }
}
