package dalrarel.A.J;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.collections.NodeMap2;
import dalrarel.dropsupport.Canvas;
import dalrarel.dropsupport.Highlight;
import dalrarel.dropsupport.SnapManager;
import dalrarel.graph.geom.Point2;

/**
 * Snapping for a node that is dragged onto a view from outside: a node being dropped snaps to
 * the snap lines of the view's graph, as a moved node does (see {@link SnapManager}).
 */
public class NodeSplitter extends SnapManager {
    public NodeSplitter(Canvas view) {
        super(view);
    }

    /**
     * Starts snapping for the dragged nodes (not in the graph's view yet) that the drag holds at
     * the point; nodeBounds gives their boxes.
     */
    public void split(Point2 origin, ArrayList nodes, List bends, Set endPoints, NodeMap2 nodeBounds) {
        // This sets up the snapping state that computeSplit snaps against.
        startSnapping(origin, nodes, bends, endPoints, nodeBounds);
    }

    /** The snapped drop point for the mouse point. */
    public Point2 computeSplit(Point2 mouse) {
        return snapMouse(mouse);
    }

    /**
     * A drawable standing for the guides shown for the last point: it paints nothing itself (the
     * guides are the view's drawables) and covers their bounds, for repainting.
     */
    public Highlight getHighlight() {
        return new Highlight() {
            public void paint(Graphics2D g) {
            }

            public Rectangle getBounds() {
                // A negative width marks the rectangle as empty. The first guide's bounds then
                // replace it instead of being joined with the origin. With no guides, the empty
                // rectangle is returned.
                Rectangle r = new Rectangle(0, 0, -1, -1);
                // The guides are read anew on each call rather than when the highlight is made.
                List guides = getShownGuides();
                for (int i = 0; i < guides.size(); i++) {
                    Rectangle b = ((Highlight) guides.get(i)).getBounds();
                    if (r.width < 0) {
                        // This is a copy, so adding later bounds never changes the guide's own
                        // rectangle.
                        r = new Rectangle(b);
                    } else {
                        r.add(b);
                    }
                }
                return r;
            }
        };
    }
}
