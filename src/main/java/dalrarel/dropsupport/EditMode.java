package dalrarel.dropsupport;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

/**
 * The base of the view modes: it gets the mouse events of a {@link Canvas}'s canvas component,
 * keeps the last press, drag, move and release events, turns the view coordinates into world
 * coordinates and hands them to hooks by button and shift key. Subclasses override the hooks. A
 * press, drag or release that a mode before it consumed is left alone.
 */
public class EditMode implements MouseListener, MouseMotionListener {
    /** The view the mode works in; set when the mode is added to a view. */
    public Canvas view;
    protected MouseEvent lastPressEvent;
    protected MouseEvent lastDragEvent;
    protected MouseEvent lastMoveEvent;
    protected MouseEvent lastReleaseEvent;
    private boolean active;

    public EditMode() {
    }

    public EditMode(Canvas view) {
        this.view = view;
    }

    public boolean isActive() {
        return active;
    }

    /** Switches the mode on or off; an active mode starts from {@link #init}. */
    public void activate(boolean active) {
        // Deactivating keeps the last events; only activation clears them, through init.
        this.active = active;
        if (active) {
            init();
        }
    }

    /** Resets the state of the mode; called when it becomes active. */
    public void init() {
        lastPressEvent = null;
        lastDragEvent = null;
        lastMoveEvent = null;
        lastReleaseEvent = null;
    }

    public Graph2D getGraph2D() {
        return view.getGraph2D();
    }

    /** Everything that lies at the world point, the topmost part first. */
    public HitSelection getHitInfo(double x, double y) {
        return view.getHitInfo(x, y, -1, false);
    }

    // ---- AWT events, in view coordinates

    public void mousePressed(MouseEvent e) {
        // A press, release or drag consumed by an earlier mode is ignored. Moves and clicks are
        // not checked.
        if (e.isConsumed()) {
            return;
        }
        // While a child runs it gets the event, and this mode's last events and hooks stay
        // untouched.
        if (child != null) {
            child.mousePressed(e);
            return;
        }
        lastPressEvent = e;
        // Hooks get world coordinates; the raw event stays in lastPressEvent.
        double x = view.toWorldCoordX(e.getX());
        double y = view.toWorldCoordY(e.getY());
        // A middle-button press reaches no hook.
        if (SwingUtilities.isLeftMouseButton(e)) {
            if (e.isShiftDown()) {
                mouseShiftPressedLeft(x, y);
            } else {
                mousePressedLeft(x, y);
            }
        } else if (SwingUtilities.isRightMouseButton(e)) {
            mousePressedRight(x, y);
        }
    }

    public void mouseReleased(MouseEvent e) {
        if (e.isConsumed()) {
            return;
        }
        if (child != null) {
            child.mouseReleased(e);
            return;
        }
        lastReleaseEvent = e;
        double x = view.toWorldCoordX(e.getX());
        double y = view.toWorldCoordY(e.getY());
        if (SwingUtilities.isLeftMouseButton(e)) {
            if (e.isShiftDown()) {
                mouseShiftReleasedLeft(x, y);
            } else {
                mouseReleasedLeft(x, y);
            }
        } else if (SwingUtilities.isRightMouseButton(e)) {
            mouseReleasedRight(x, y);
        }
    }

    public void mouseDragged(MouseEvent e) {
        if (e.isConsumed()) {
            return;
        }
        if (child != null) {
            child.mouseDragged(e);
            return;
        }
        lastDragEvent = e;
        // Only left-button drags reach a hook.
        if (SwingUtilities.isLeftMouseButton(e)) {
            mouseDraggedLeft(view.toWorldCoordX(e.getX()), view.toWorldCoordY(e.getY()));
        }
    }

    public void mouseMoved(MouseEvent e) {
        if (child != null) {
            child.mouseMoved(e);
            return;
        }
        lastMoveEvent = e;
        mouseMoved(view.toWorldCoordX(e.getX()), view.toWorldCoordY(e.getY()));
    }

    public void mouseClicked(MouseEvent e) {
        mouseClicked(view.toWorldCoordX(e.getX()), view.toWorldCoordY(e.getY()));
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    // ---- hooks, in world coordinates

    public void mousePressedLeft(double x, double y) {
    }

    public void mouseShiftPressedLeft(double x, double y) {
    }

    public void mousePressedRight(double x, double y) {
    }

    public void mouseReleasedLeft(double x, double y) {
    }

    public void mouseShiftReleasedLeft(double x, double y) {
    }

    public void mouseReleasedRight(double x, double y) {
    }

    public void mouseDraggedLeft(double x, double y) {
    }

    public void mouseMoved(double x, double y) {
    }

    public void mouseClicked(double x, double y) {
    }

    // ---- child modes, editing state, grid and modifiers

    /** The mode that gets this mode's mouse events while it runs; null when none runs. */
    protected EditMode child;
    /** The mode that handed its events to this one; null for a mode of the view. */
    protected EditMode parent;
    private boolean editing;

    public EditMode getChild() {
        return child;
    }

    public EditMode getParent() {
        return parent;
    }

    /**
     * Hands the mouse events to the child mode, which starts from the given press and drag
     * events (either may be null); null ends the running child mode.
     */
    public void setChild(EditMode mode, MouseEvent press, MouseEvent drag) {
        // The running child is switched off and unlinked first, so it gets no more events.
        if (child != null) {
            child.activate(false);
            child.parent = null;
        }
        child = mode;
        if (mode != null) {
            // Parent and view are set before activation, so the child's init already sees its
            // view.
            mode.parent = this;
            mode.view = view;
            mode.activate(true);
            // The press and drag are replayed after activate because init would clear them. Press
            // comes before drag to keep the gesture's order.
            if (press != null) {
                mode.mousePressed(press);
            }
            if (drag != null) {
                mode.mouseDragged(drag);
            }
        }
    }

    /** Ends this mode as a child: its parent gets the mouse events again. */
    public void reactivateParent() {
        // The check keeps a child that was already replaced from ending its successor.
        if (parent != null && parent.child == this) {
            parent.setChild(null, null, null);
        }
    }

    /** Whether the mode is in the middle of an edit. */
    public boolean isEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    /** Cancels the edit of the running child mode; a mode that edits overrides this. */
    public void cancelEditing() throws UnsupportedOperationException {
        if (child != null) {
            // The cancel passes down the chain of running child modes.
            child.cancelEditing();
        }
    }

    /** The modifier keys (InputEvent masks) that change what a gesture does: shift. */
    public int getModifierMask() {
        return java.awt.event.InputEvent.SHIFT_MASK;
    }

    public boolean isModifierPressed(MouseEvent e) {
        return (e.getModifiers() & getModifierMask()) != 0;
    }

    /** The world x put on the view's grid when the view's grid mode is on. */
    public double getGridX(double x) {
        // Without a view, or with grid mode off, the value passes unchanged.
        if (view == null || !view.getGridMode()) {
            return x;
        }
        double grid = view.getGridResolution();
        // Rounds to the nearest grid line, with halves going up. With grid 10, 14 gives 10, 15
        // gives 20 and -15 gives -10.
        return Math.floor(x / grid + 0.5) * grid;
    }

    public double getGridY(double y) {
        if (view == null || !view.getGridMode()) {
            return y;
        }
        double grid = view.getGridResolution();
        return Math.floor(y / grid + 0.5) * grid;
    }
}
