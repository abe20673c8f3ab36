package dalrarel.dropsupport;

import java.awt.event.MouseEvent;
import java.util.EventObject;

/**
 * Holds the information about a mouse event together with its own coordinates.
 *
 */
public class InputEvent extends EventObject {
  private final Object data;
  /**
   * The coordinates are passed in separately instead of read from the MouseEvent. They can thus be
   * in the receiver's own coordinate system, for example world rather than screen coordinates.
   */
  private final double x;
  private final double y;
  private final int type;
  private final long when;
  private final int modifiers;
  private final int button;
  private final int clickCount;
  private final boolean popupTrigger;
  /**
   * These values equal the java.awt.event.MouseEvent ids, from MOUSE_CLICKED 500 to MOUSE_DRAGGED
   * 506. The id taken from a MouseEvent is therefore stored unchanged.
   */
  public static final int MOUSE_PRESSED = 501;
  public static final int MOUSE_DRAGGED = 506;
  public static final int MOUSE_RELEASED = 502;
  public static final int MOUSE_CLICKED = 500;
  public static final int MOUSE_ENTERED = 504;
  public static final int MOUSE_EXITED = 505;
  public static final int MOUSE_MOVED = 503;

  /**
   * Gets the x coordinate of this event.
   * @return the x coordinate of this event
   */
  public double getX() {
    return this.x;
  }

  /**
   * Gets the y coordinate of this event.
   * @return the y coordinate of this event
   */
  public double getY() {
    return this.y;
  }

  /**
   * Gets the type of the event:
   * <ul>
   *   <li><code>MOUSE_CLICKED</code></li>
   *   <li><code>MOUSE_MOVED</code></li>
   *   <li><code>MOUSE_DRAGGED</code></li>
   *   <li><code>MOUSE_PRESSED</code></li>
   *   <li><code>MOUSE_RELEASED</code></li>
   *   <li><code>MOUSE_ENTERED</code></li>
   *   <li><code>MOUSE_EXITED</code></li>
   * </ul>
   * @return the type of the event
   */
  public int getType() {
    return this.type;
  }

  /**
   * Gets the time at which the event occured.
   * @return the time at which it occured
   */
  public long getWhen() {
    return this.when;
  }

  /**
   * Gets the modifiers flags for this event.
   * @return the modifiers flags for this event
   */
  public int getModifiers() {
    return this.modifiers;
  }

  /**
   * Gets the button for the event.
   * @return the button for the event
   */
  public int getButton() {
    return this.button;
  }

  /**
   * Gets the click count of the event.
   * @return the number of successive occurrences
   */
  public int getClickCount() {
    return this.clickCount;
  }

  /**
   * Gets a value indicating whether this event is the
   * popup-menu trigger event for the platform.
   * @return <code>true</code> for the popup-menu trigger event for the platform.
   */
  public boolean isPopupTrigger() {
    return this.popupTrigger;
  }

  /**
   * Gets the user object for this event.
   * @return the user object for this event
   * @see #InputEvent(Object, Object, int, long, int, double, double, int, int, boolean)
   */
  public Object getData() {
    return this.data;
  }

  /**
   * Creates a new instance of <code>InputEvent</code> with
   * <code>null</code> as the user object.
   * @see #InputEvent(Object, Object, int, long, int, double, double, int, int, boolean)
   */
  public InputEvent(
      Object source,
      int type,
      long when,
      int modifiers,
      double x,
      double y,
      int button,
      int clickCount,
      boolean popupTrigger) {
    this(source, null, type, when, modifiers, x, y, button, clickCount, popupTrigger);
  }


  /**
   * Creates a new instance of <code>InputEvent</code>.
   * @param data any user object. It can be retrieved using the
   * {@link #getData() getData} method.
   * @param type type of event
   * @param when time, in milliseconds, that event occurred
   * @param modifiers modifier mask
   * @param x x-coordinate of event
   * @param y y-coordinate of event
   * @param button button as in <code>MouseEvent</code>
   * @param clickCount click count as in <code>MouseEvent</code>
   * @param popupTrigger whether this event is the popup-menu trigger event
   */
  public InputEvent(
      Object source,
      Object data,
      int type,
      long when,
      int modifiers,
      double x,
      double y,
      int button,
      int clickCount,
      boolean popupTrigger) {
    // EventObject throws IllegalArgumentException for a null source, so every constructor needs a
    // non-null source.
    super(source);
    this.data = data;
    this.y = y;
    this.x = x;
    this.type = type;
    this.when = when;
    this.modifiers = modifiers;
    this.button = button;
    this.clickCount = clickCount;
    this.popupTrigger = popupTrigger;
  }


  /**
   * Creates a new instance of <code>InputEvent</code>
   * based on an instance of <code>MouseEvent</code>, with
   * <code>null</code> as the user object.
   * @param source the event source
   * @param x x-coordinate of event
   * @param y y-coordinate of event
   * @param event the original <code>MouseEvent</code>
   * @see #InputEvent(Object, Object, double, double, MouseEvent)
   */
  public InputEvent(Object source, double x, double y, MouseEvent event) {
    this(source, null, x, y, event);
  }


  /**
   * Creates a new instance of <code>InputEvent</code> that takes type, time,
   * modifiers, button, click count and popup trigger from <code>event</code>.
   */
  public InputEvent(Object source, Object data, double x, double y, MouseEvent event) {
    // Modifiers come from getModifiersEx. Tests against them must use the extended *_DOWN_MASK
    // constants, not the older button and modifier masks.
    this(
        source,
        data,
        event.getID(),
        event.getWhen(),
        event.getModifiersEx(),
        x,
        y,
        event.getButton(),
        event.getClickCount(),
        event.isPopupTrigger());
  }


  public String toString() {
    // When NodeRealizer.controlFlag is non-zero, the id always reads "unknown". Type values
    // outside the seven constants also give "unknown".
    int flag = NodeRealizer.controlFlag;
    String id =
      (flag != 0)?
        "unknown"
                :(type == MOUSE_PRESSED)?
        "MOUSE_PRESSED"
                :(type == MOUSE_RELEASED)?
        "MOUSE_RELEASED"
                :(type == MOUSE_CLICKED)?
        "MOUSE_CLICKED"
                :(type == MOUSE_MOVED)?
        "MOUSE_MOVED"
                :(type == MOUSE_ENTERED)?
        "MOUSE_ENTERED"
                :(type == MOUSE_EXITED)?
        "MOUSE_EXITED"
                :
              (type == MOUSE_DRAGGED)?
        "MOUSE_DRAGGED"
                : "unknown";

    // The text is prefixed "Mouse2DEvent", not the class name. Code that parses this output must
    // expect that prefix.
    return "Mouse2DEvent[x="
           + x
           + ", y="
           + y
           + ", id="
           + id
           + ", when="
           + when
           + ", modifiers="
           + modifiers
           + ", button="
           + button
           + ", clickCount="
           + clickCount
           + ", popupTrigger="
           + popupTrigger
           + "]";
  }
}
