package dalrarel.A.J;

import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDropEvent;

/**
 * Follows a drag that a drop support started: when the drag ends the drop support forgets what
 * it dragged (and the listener it chose for a drag of other data).
 */
public class JClosure extends DragSourceAdapter {
    final j support;
    final Object dragged;

    public JClosure(j support) {
        this(support, null);
    }

    JClosure(j support, Object dragged) {
        this.support = support;
        this.dragged = dragged;
    }

    public void dragDropEnd(DragSourceDropEvent e) {
        // A null dragged object marks a drag of other data. The listener chosen for that drag is
        // dropped when it ends.
        if (dragged == null) {
            support.activeListener = null;
        }
        // This clears the source only if it is still this drag's object, so the end of an older
        // drag keeps a newer drag's source.
        if (support.transferSource == dragged) {
            support.transferSource = null;
        }
    }
}
