package dalrarel.graph.layout.orthogonal.boxes;

import app.collections.Node;
import app.collections.NodeList2;
import app.collections.NodeMap2;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.layout.labeling.GraphKeys;
import dalrarel.layout.labeling.LabelStyle;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * The boxes a node takes up in the drawing: the boxes of its placed node labels, then its own box
 * last.
 */
public class BoxProvider {
    public NodeList2 boxesOf(LayoutGraph graph, Node n) {
        NodeList2 boxes = new NodeList2();
        // Without label data, or without labels for this node, only the node's own box is
        // returned.
        NodeMap2 labels = graph.getDataProvider(GraphKeys.NODE_LABEL_KEY);
        LabelStyle[] styles = labels == null ? null : (LabelStyle[]) labels.get(n);
        for (int i = 0; styles != null && i < styles.length; i++) {
            // A label that is not placed takes no room.
            if (styles[i].isPlaced()) {
                boxes.add(new NodeRectangle(styles[i].getX(), styles[i].getY(), styles[i].getWidth(), styles[i].getHeight()));
            }
        }
        // Always added, so the list is never empty and its last entry is the node's box.
        boxes.add(graph.getRectangle(n));
        return boxes;
    }
}
