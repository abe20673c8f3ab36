package dalrarel.A.J;

import app.collections.Edge;
import app.collections.Node;
import dalrarel.dropsupport.Bend;
import dalrarel.dropsupport.Canvas;
import dalrarel.dropsupport.EdgeCreationMode;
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
        Node hitNode = hit instanceof NodeLabel ? ((NodeLabel) hit).getNode() : hit instanceof Node ? (Node) hit : null;
        // The selection must be read before unselectAll clears it. Only a press on an unselected
        // node can start edge creation.
        pressedNode = hitNode != null && !graph.isNodeSelected(hitNode) ? hitNode : null;
        graph.unselectAll();
        if (hit instanceof NodeLabel) {
            hit = ((NodeLabel) hit).getNode();
        } else if (hit instanceof EdgeLabel) {
            hit = ((EdgeLabel) hit).getEdge();
        } else if (hit instanceof Bend) {
            hit = ((Bend) hit).getEdge();
        } else if (hit instanceof Port) {
            // A port selects the edge of its owner.
            hit = ((Port) hit).getOwner().getEdge();
        }
        if (hit instanceof Node) {
            graph.setSelected((Node) hit, true);
        } else if (hit instanceof Edge) {
            graph.setSelected((Edge) hit, true);
        } else if (hit instanceof RA) {
            ((RA) hit).setSelected(true);
        }
        // The views are updated even when nothing was hit, so a cleared selection shows.
        graph.updateViews();
    }

    // ---- edge creation as a child mode

    private EdgeCreationMode createEdgeMode;
    /**
     * Edge creation is allowed until allowEdgeCreation(false) is called.
     */
    private boolean edgeCreationAllowed = true;
    // the unselected node the last press hit; a drag from it creates an edge
    private Node pressedNode;

    /**
     * A drag that starts on a node that was not selected hands the events to the edge creation
     * mode, which creates an edge from that node.
     */
    public void mouseDraggedLeft(double x, double y) {
        // pressedNode is cleared first, so one press starts edge creation at most once; no child
        // mode is started while one is already running.
        if (pressedNode != null && child == null && doAllowEdgeCreation()) {
            pressedNode = null;
            setChild(getCreateEdgeMode(), lastPressEvent, lastDragEvent);
        }
    }

    public void mouseReleasedLeft(double x, double y) {
        // A release without a drag does not start edge creation.
        pressedNode = null;
    }

    /** The mode that creates edges for this mode; made on first use. */
    public dalrarel.dropsupport.EditMode getCreateEdgeMode() {
        if (createEdgeMode == null) {
            // After setCreateEdgeMode(null), a new default mode is made on the next use.
            createEdgeMode = new EdgeCreationMode();
        }
        return createEdgeMode;
    }

    public void setCreateEdgeMode(EdgeCreationMode mode) {
        createEdgeMode = mode;
    }

    public boolean doAllowEdgeCreation() {
        return edgeCreationAllowed;
    }

    public void allowEdgeCreation(boolean allowed) {
        edgeCreationAllowed = allowed;
    }
}
