package dalrarel.A.J;

import app.collections.Edge;
import app.collections.Node;
import dalrarel.dropsupport.Bend;
import dalrarel.dropsupport.Canvas;
import dalrarel.dropsupport.EdgeLabel;
import dalrarel.dropsupport.Graph2D;
import dalrarel.dropsupport.NodeLabel;
import dalrarel.dropsupport.Port;

/**
 * The edit mode of a view. A press of the left button selects what lies at the point, alone: a
 * node (also through its label), an edge (also through its label, a bend or an end port) or a
 * node port; a press on empty space clears the selection.
 */
public class EditMode extends dalrarel.dropsupport.EditMode {
    public EditMode() {
    }

    public EditMode(Canvas view) {
        super(view);
    }

    public void mousePressedLeft(double x, double y) {
        Graph2D graph = getGraph2D();
        Object hit = getHitInfo(x, y).firstHit();
        graph.unselectAll();
        if (hit instanceof NodeLabel) {
            hit = ((NodeLabel) hit).getNode();
        } else if (hit instanceof EdgeLabel) {
            hit = ((EdgeLabel) hit).getEdge();
        } else if (hit instanceof Bend) {
            hit = ((Bend) hit).getEdge();
        } else if (hit instanceof Port) {
            hit = ((Port) hit).getOwner().getEdge();
        }
        if (hit instanceof Node) {
            graph.setSelected((Node) hit, true);
        } else if (hit instanceof Edge) {
            graph.setSelected((Edge) hit, true);
        } else if (hit instanceof RA) {
            ((RA) hit).setSelected(true);
        }
        graph.updateViews();
    }
}
