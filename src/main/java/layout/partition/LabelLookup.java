package layout.partition;

import java.util.HashMap;
import java.util.Map;

import app.collections.Edge;
import app.collections.Node;

/**
 * The node and edge data of the layered stages. A node or edge without data gets the data of an
 * ordinary node or edge on first use.
 */
public class LabelLookup {
    /**
     * Raw maps keyed by node and by edge. Values are LabelPositions and EdgeLabelInfo
     * respectively.
     */
    private final Map nodeData = new HashMap();
    private final Map edgeData = new HashMap();

    public LabelPositions forNode(Node node) {
        LabelPositions data = (LabelPositions) nodeData.get(node);
        // First use creates NORMAL data and stores it. Later calls return the same object, so
        // changes to it persist.
        if (data == null) {
            data = new LabelPositions(LabelPositions.NORMAL);
            nodeData.put(node, data);
        }
        return data;
    }

    public LabelPositions positionsOf(Node node) {
        return forNode(node);
    }

    public EdgeLayoutInfo forEdge(Edge edge) {
        // Returns the same EdgeLabelInfo as infoOf, seen as its EdgeLayoutInfo. It is created on
        // first use in the same way.
        return infoOf(edge);
    }

    public EdgeLabelInfo infoOf(Edge edge) {
        EdgeLabelInfo data = (EdgeLabelInfo) edgeData.get(edge);
        if (data == null) {
            data = new EdgeLabelInfo(edge);
            edgeData.put(edge, data);
        }
        return data;
    }
}
