package dalrarel.editor;

import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;

import javax.swing.JComponent;

/**
 * An item editor: the Swing panel that edits the value of one option item. A new value is first
 * offered to the vetoable change listeners, which may refuse it, and then reported to the
 * property change listeners (property {@link #PROPERTY_VALUE}; also {@link #PROPERTY_ENABLED} and
 * {@link #PROPERTY_NULL_VALUE}).
 */
public interface ItemEditor {
    /**
     * The same string as OptionItem.PROPERTY_VALUE, so one listener check works on items and
     * editors alike.
     */
    String PROPERTY_VALUE = "value";
    String PROPERTY_ENABLED = "enabled";
    String PROPERTY_NULL_VALUE = "nullValue";

    Object getValue();

    void setValue(Object value);

    boolean isNullValue();

    void setNullValue(boolean nullValue);

    boolean isPanelEnabled();

    void setPanelEnabled(boolean enabled);

    JComponent getPanel();

    void addPropertyChangeListener(PropertyChangeListener l);

    void removePropertyChangeListener(PropertyChangeListener l);

    void addVetoableChangeListener(VetoableChangeListener l);

    void removeVetoableChangeListener(VetoableChangeListener l);
}
