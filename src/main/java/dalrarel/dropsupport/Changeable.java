package dalrarel.dropsupport;

import javax.swing.event.ChangeListener;

/**
 * An object with an enabled and an active state that tells change listeners when its state
 * changes.
 */
public interface Changeable {
    boolean isEnabled();

    void setEnabled(boolean enabled);

    /** Whether this object may enter its active state. */
    boolean isPermitted();

    boolean isActive();

    /**
     * Enters the active state; isPermitted tells whether this object may do so.
     */
    void activate();

    void deactivate();

    void addChangeListener(ChangeListener l);

    void removeChangeListener(ChangeListener l);
}
