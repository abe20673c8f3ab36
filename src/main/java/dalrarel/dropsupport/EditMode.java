package dalrarel.dropsupport;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

/**
 * The base of the view modes: it gets the mouse events of a {@link Canvas}'s canvas component,
 * keeps the last press, drag, move and release events, turns the view coordinates into world
 * coordinates and hands them to hooks by button and shift key. Subclasses override the hooks.
 */
public class EditMode implements MouseListener, MouseMotionListener {
    /** The view the mode works in; set when the mode is added to a view. */
    protected Canvas view;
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

    /** What lies at the world point. */
    public HitSelection getHitInfo(double x, double y) {
        return view.getHitInfo(x, y);
    }

    // ---- AWT events, in view coordinates

    public void mousePressed(MouseEvent e) {
        lastPressEvent = e;
        double x = view.toWorldCoordX(e.getX());
        double y = view.toWorldCoordY(e.getY());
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
        lastDragEvent = e;
        if (SwingUtilities.isLeftMouseButton(e)) {
            mouseDraggedLeft(view.toWorldCoordX(e.getX()), view.toWorldCoordY(e.getY()));
        }
    }

    public void mouseMoved(MouseEvent e) {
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
}
