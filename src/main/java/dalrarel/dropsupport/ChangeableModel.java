package dalrarel.dropsupport;

import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A base implementation for <code>Changeable</code> interface.
 */
public abstract class ChangeableModel implements Changeable {

  private boolean enabled = true;
  private boolean active = false;

  /** the list storing all currently registered change listeners */
  private ArrayList listeners = new ArrayList();

  /**
   * Returns whether this instance is enabled.
   */
  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Returns <code>true</code> when this instance can be activated, i.e.
   * this instance is <em>permitted</em> to enter an active state.
   * This is an optional method which can be used to mark instances
   * which can not be changed to an active state.
   * This default implementation returns <code>enabled</code>.
   * @return <code>true</code> if this instance can be activated.
   */
  public boolean isPermitted() {
    return enabled;
  }

  /** @see #isActive */
  public boolean isActive() {
    return active;
  }

  /** @see #isActive */
  public void activate() {
    // Notifies only on a real transition, so repeated activate or deactivate calls fire no events.
    if (!active) {
      active = true;
      fireStateChanged();
    }
  }

  public void deactivate() {
    if (active) {
      active = false;
      this.fireStateChanged();
    }
  }

  /** @see #addChangeListener */
  protected void fireStateChanged() {
    // collect receivers
    if (!listeners.isEmpty()) {
      final ChangeEvent evnt = new ChangeEvent(this);
      // Listeners are copied to an array first, so a listener may add or remove listeners during
      // notification.
      final ChangeListener[] cl = new ChangeListener[listeners.size()];
      listeners.toArray(cl);

      // fire state changed
      for (int index = cl.length - 1; index >= 0; index--) {
        cl[index].stateChanged(evnt);
      }
    }
  }

  /**
   * Registers a new change listener that will be notified when the
   * state of this instance changes.
   * @see #fireStateChanged
   */
  public void addChangeListener(final ChangeListener l) {
    // Duplicates are not checked; a listener added twice is notified twice and must be removed
    // twice.
    listeners.add(l);
  }

  /** @see #addChangeListener */
  public void removeChangeListener(final ChangeListener l) {
    listeners.remove(l);
  }
}
