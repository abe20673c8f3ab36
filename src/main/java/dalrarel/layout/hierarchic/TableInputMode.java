package dalrarel.layout.hierarchic;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import app.collections.Cursor2;
import app.collections.Node;
import dalrarel.dropsupport.HitSelection;
import dalrarel.dropsupport.PaintOrder;
import dalrarel.dropsupport.InputEvent;
import dalrarel.dropsupport.NodeRealizer;

/**
 * The view mode that hosts the input editors of table nodes ({@link EditMode}s such as
 * {@link EdgeCreator} and {@link ResizeHandle}). On a press over a table the first editor that
 * can start takes the gesture and gets its press, drag and release events in world
 * coordinates, which it consumes, so that the view modes after this one leave them; between
 * gestures the editors choose the cursor over a table.
 */
public class TableInputMode extends dalrarel.dropsupport.EditMode {
    private final List editors = new ArrayList();
    /**
     * The editor that owns the running gesture, from the press it accepted to the release; null
     * between gestures.
     */
    private EditMode active;

    /** Adds an editor; earlier ones are asked first. */
    public void addEditor(EditMode editor) {
        editors.add(editor);
    }

    public void mousePressed(MouseEvent e) {
        lastPressEvent = e;
        InputEvent event = toWorld(e);
        TableNode table = tableAt(event.getX(), event.getY());
        // While a gesture runs a second press starts nothing, and presses off any table are left
        // to the later view modes.
        if (active != null || table == null) {
            return;
        }
        for (int i = 0; i < editors.size(); i++) {
            EditMode editor = (EditMode) editors.get(i);
            // Each editor gets the view and table before canStart, which judges the press against
            // them.
            editor.setView(view);
            editor.setTableRealizer(table);
            if (editor.canStart(event)) {
                active = editor;
                // Consumed so the view modes after this one leave the press.
                e.consume();
                editor.handleInput(event);
                return;
            }
        }
    }

    public void mouseDragged(MouseEvent e) {
        lastDragEvent = e;
        if (active != null) {
            e.consume();
            active.handleInput(toWorld(e));
        }
    }

    public void mouseReleased(MouseEvent e) {
        lastReleaseEvent = e;
        if (active != null) {
            // Cleared before the last event is handed on, so the mode never stays held by this
            // editor even if handleInput or cleanUp throws.
            EditMode editor = active;
            active = null;
            e.consume();
            editor.handleInput(toWorld(e));
            editor.cleanUp();
        }
    }

    /** Shows the cursor of the first editor that has one for the point. */
    public void mouseMoved(MouseEvent e) {
        lastMoveEvent = e;
        // The cursor stays as it is while an editor holds a gesture.
        if (active != null) {
            return;
        }
        InputEvent event = toWorld(e);
        TableNode table = tableAt(event.getX(), event.getY());
        Cursor cursor = null;
        for (int i = 0; table != null && cursor == null && i < editors.size(); i++) {
            EditMode editor = (EditMode) editors.get(i);
            editor.setView(view);
            editor.setTableRealizer(table);
            cursor = editor.getHoverCursor(event);
            // The table is taken away again, since this editor has not taken a gesture.
            editor.setTableRealizer(null);
        }
        // Off a table, or when no editor offers a cursor, the default cursor is shown.
        view.setViewCursor(cursor != null ? cursor : Cursor.getDefaultCursor());
    }

    private InputEvent toWorld(MouseEvent e) {
        return new InputEvent(view, view.toWorldCoordX(e.getX()), view.toWorldCoordY(e.getY()), e);
    }

    /** The topmost table whose node lies at the world point; null when there is none. */
    private TableNode tableAt(double x, double y) {
        HitSelection hit = view.getHitInfo(x, y, PaintOrder.NODES, false);
        // The first hit node with a table realizer wins; other nodes under the point are passed
        // over.
        for (Cursor2 c = hit.nodeHits(); c.ok(); c.next()) {
            NodeRealizer r = TreeOperator.getRealizerOf(getGraph2D(), (Node) c.current());
            if (r instanceof TableNode) {
                return (TableNode) r;
            }
        }
        return null;
    }
}
