package layout.partition;

import app.collections.Edge;
import app.collections.EdgeBend;
import app.collections.EdgeList;
import dalrarel.graph.geom.BorderLine;
import dalrarel.layout.labeling.NodeLayout;

/**
 * What the layered stages know of one node: its kind, its group, the edges to nodes of its own
 * layer (which are not in the graph while the layers are ordered), its sequence constraint and its
 * alignment settings.
 */
public class LabelPositions {
    /** An ordinary node of the graph. */
    public static final byte NORMAL = 0;
    /** A node that stands for a bend of an edge that spans several layers. */
    public static final byte BEND = 1;

    /**
     * NORMAL or BEND. getType and kind return the same value.
     */
    private byte type;
    private Object group;
    /**
     * Final and only ever appended to, so edges keep the order in which they were added.
     */
    private final EdgeList sameLayerEdges = new EdgeList();
    private SequenceInfo sequenceInfo;
    private AlignmentSettings alignment;

    public LabelPositions(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }

    public byte kind() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    /** The group (for example the lane) of the node, or null. */
    public Object getGroup() {
        return group;
    }

    public void setGroup(Object group) {
        this.group = group;
    }

    /** The number of edges between this node and other nodes of its layer. */
    public int edgeCount() {
        // count and getCount return this same value.
        return sameLayerEdges.size();
    }

    public int count() {
        return edgeCount();
    }

    public int getCount() {
        return edgeCount();
    }

    /** The first cell of the list of edges to nodes of the same layer, or null. */
    public EdgeBend edgeList() {
        // Null while no same-layer edge has been added.
        return sameLayerEdges.firstNode();
    }

    public EdgeBend edges() {
        return edgeList();
    }

    public void addSameLayerEdge(Edge edge) {
        sameLayerEdges.addLast(edge);
    }

    public SequenceInfo getSequenceInfo() {
        return sequenceInfo;
    }

    public void setSequenceInfo(SequenceInfo sequenceInfo) {
        this.sequenceInfo = sequenceInfo;
    }

    public AlignmentSettings getAlignment() {
        return alignment;
    }

    public AlignmentSettings algorithm() {
        return alignment;
    }

    public void setAlignment(AlignmentSettings alignment) {
        this.alignment = alignment;
    }

    /**
     * The border of one side of the node's box: for side 0 (top) and 2 (bottom) the x-range of
     * the box at the side's y, for side 1 (right) and 3 (left) the y-range at the side's x.
     */
    public BorderLine boundsAt(int side, NodeLayout layout) {
        double x = layout.getX();
        double y = layout.getY();
        double w = layout.getWidth();
        double h = layout.getHeight();
        // side & 3 maps any int onto 0..3, so -1 is read as the left side.
        switch (side & 3) {
            case 0:
                // A box at (10, 20), 30 wide and 40 high, gives for the top 10..40 at y 20. For
                // the right side it gives 20..60 at x 40.
                return new BorderLine(x, x + w, y);
            case 1:
                return new BorderLine(y, y + h, x + w);
            case 2:
                return new BorderLine(x, x + w, y + h);
            default:
                return new BorderLine(y, y + h, x);
        }
    }
}
