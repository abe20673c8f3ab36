package dalrarel.A.G.grouping;

import java.awt.geom.Rectangle2D;

import app.collections.Node;
import app.collections.NodeList;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Computes the box of a group node from its content.
 */
public interface NodeSizer {
    Rectangle2D getBounds(LayoutGraph graph, Node group, NodeList children);

    default Rectangle2D computeBounds(LayoutGraph graph, Node group, NodeList children) {
        return getBounds(graph, group, children);
    }
}
