package dalrarel.layout.hierarchic;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import app.collections.Node;
import dalrarel.dropsupport.Canvas;
import dalrarel.dropsupport.Graph2D;
import dalrarel.dropsupport.HitSelection;
import dalrarel.dropsupport.InputEvent;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.graph.geom.Insets2;

/**
 * The base of the input editors of a table node. A host view mode sets the view and the table
 * under the pointer, asks {@link #canStart} on a press, hands the events of the gesture to
 * {@link #handleInput} and ends it with {@link #cleanUp}; while no gesture runs it shows
 * {@link #getHoverCursor}. The events are in world coordinates.
 * <p>
 * Each entry has a second name that a subclass may override instead; the entry calls it.
 */
public abstract class EditMode {
    /** How near a border of a row or column a point counts as on that border (for resizing). */
    static final double BORDER_TOLERANCE = 5.0;

    protected Canvas view;
    /** The table under the pointer, as {@link #target} too. */
    protected TableNode tableRealizer;
    protected TableNode target;

    protected EditMode() {
    }

    public Canvas getView() {
        return view;
    }

    public void setView(Canvas view) {
        this.view = view;
    }

    public TableNode getTableRealizer() {
        return tableRealizer;
    }

    /** Sets the table the editor works on. */
    public void setTableRealizer(TableNode table) {
        tableRealizer = table;
        // Both fields always change together; resetState sets both to null.
        target = table;
    }

    /** Whether the editor takes the gesture that the press starts. */
    public boolean canStart(InputEvent e) {
        return canStartResize(e);
    }

    public boolean canStartResize(InputEvent e) {
        return false;
    }

    /** Takes an event of the running gesture: a press, drag or release. */
    public void handleInput(InputEvent e) {
        handleEvent(e);
    }

    public void handleEvent(InputEvent e) {
    }

    /** The cursor to show at the point of a mouse move; null for the host's default. */
    public Cursor getHoverCursor(InputEvent e) {
        return getCursorFor(e);
    }

    public Cursor getCursorFor(InputEvent e) {
        return null;
    }

    /** Ends a gesture: the editor forgets its state and the table. */
    public void cleanUp() {
        // Ends the chain resetCursor, reset, resetState. Overriding any link replaces everything
        // after it.
        resetCursor();
    }

    public void resetCursor() {
        reset();
    }

    void reset() {
        resetState();
    }

    void resetState() {
        setTableRealizer(null);
    }

    /** Whether the event presses the button that starts a gesture. */
    protected boolean isStartEvent(InputEvent e) {
        // Only a press of the left button; a drag or release never starts a gesture.
        return e.getType() == InputEvent.MOUSE_PRESSED && isButtonEvent(e);
    }

    protected boolean accepts(InputEvent e) {
        return isStartEvent(e);
    }

    /** Whether the event is one of the left button. */
    protected boolean isButtonEvent(InputEvent e) {
        return e.getButton() == MouseEvent.BUTTON1;
    }

    protected boolean isTrigger(InputEvent e) {
        return isButtonEvent(e);
    }

    /** The table realizer of the node (the delegate of a proxy realizer). */
    protected NodeRealizer getTableRealizer(Graph2D graph, Node node) {
        return TreeOperator.getRealizerOf(graph, node);
    }

    protected NodeRealizer getRealizerOf(Graph2D graph, Node node) {
        return getTableRealizer(graph, node);
    }

    /** The node of a hit; null when none was hit. */
    protected Node findNode(HitSelection hit) {
        return hit.hasNodes() ? hit.firstNode() : null;
    }

    /**
     * Whether the point lies on the header of the row (its left inset) or column (its top
     * inset). With resizing enabled a point near a border of the item is left to resizing.
     */
    protected boolean hitsItem(TableNode table, Object item, double x, double y, boolean resizeEnabled) {
        Rectangle2D b;
        Insets2 insets;
        // Any item that is not a RowItem is cast to ColumnItem.
        boolean row = item instanceof TableNode.RowItem;
        if (row) {
            b = ((TableNode.RowItem) item).getBounds();
            insets = ((TableNode.RowItem) item).getInsets();
        } else {
            b = ((TableNode.ColumnItem) item).getBounds();
            insets = ((TableNode.ColumnItem) item).getInsets();
        }
        // An item without insets has no header, so it is never hit.
        if (insets == null || !b.contains(x, y)) {
            return false;
        }
        // The header is the band before the inset edge. A row at x 100 with left inset 20 has its
        // header at x 100 up to, but not including, 120.
        if (row ? x >= b.getX() + insets.left : y >= b.getY() + insets.top) {
            return false;
        }
        double t = BORDER_TOLERANCE;
        // With resizing on, points within 5 of any side are left to resizing. For a box at x 100
        // to 300, x must lie strictly between 105 and 295.
        return !resizeEnabled || (x > b.getX() + t && x < b.getMaxX() - t && y > b.getY() + t && y < b.getMaxY() - t);
    }
}
