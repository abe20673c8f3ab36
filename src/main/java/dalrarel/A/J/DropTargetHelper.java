package dalrarel.A.J;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import dalrarel.dropsupport.Canvas;
import dalrarel.dropsupport.Highlight;

/**
 * Repaints a view as drop previews change: it knows the previews and repaints the parts of the
 * view where they were at the last refresh and where they are now.
 */
public class DropTargetHelper {
    private final Canvas view;
    private final List painters = new ArrayList();
    private Rectangle last;

    public DropTargetHelper(Canvas view) {
        this.view = view;
    }

    /** Adds a preview whose bounds the refresh repaints. */
    public void addPainter(Highlight painter) {
        painters.add(painter);
    }

    /** Repaints where the previews were at the last refresh and where they are now. */
    public void refresh() {
        Rectangle now = null;
        for (int i = 0; i < painters.size(); i++) {
            Rectangle b = ((Highlight) painters.get(i)).getBounds();
            // Null bounds and bounds with a negative width or height are left out of the union.
            if (b != null && b.width >= 0 && b.height >= 0) {
                if (now == null) {
                    now = new Rectangle(b);
                } else {
                    now.add(b);
                }
            }
        }
        // area may be the last rectangle itself, grown in place. last is replaced at the end, so
        // the next refresh never sees the grown rectangle.
        Rectangle area = last;
        if (now != null) {
            if (area == null) {
                area = new Rectangle(now);
            } else {
                area.add(now);
            }
        }
        // Nothing is repainted when there were no previews at the last refresh and there are none
        // now.
        if (area != null) {
            view.updateView(area);
        }
        // The current bounds are kept so that the next refresh also repaints where the previews
        // are now; the value is null when there were none.
        last = now;
    }
}
