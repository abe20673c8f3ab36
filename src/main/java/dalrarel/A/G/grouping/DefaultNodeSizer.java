package dalrarel.A.G.grouping;

import java.awt.geom.Rectangle2D;

import app.collections.Node;
import app.collections.NodeList;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Insets2;
import dalrarel.layout.labeling.GroupPlacer;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.NodeLayout;

/**
 * The box of a group is the box of its children grown by the group's insets
 * ({@link GroupKeys#INSETS_KEY}); an empty group keeps its box.
 */
public class DefaultNodeSizer implements NodeSizer {
    public Rectangle2D getBounds(LayoutGraph graph, Node group, NodeList children) {
        Rectangle2D r = children.isEmpty() ? null : GroupPlacer.getBoundingBox(graph, children.nodes());
        if (r == null) {
            NodeLayout nl = graph.getNodeLayout(group);
            return new Rectangle2D.Double(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
        }
        NodeMap2 insetsMap = graph.getDataProvider(GroupKeys.INSETS_KEY);
        Insets2 insets = insetsMap == null ? null : Insets2.of(insetsMap.get(group));
        if (insets != null) {
            r.setRect(r.getX() - insets.left, r.getY() - insets.top,
                    r.getWidth() + insets.left + insets.right, r.getHeight() + insets.top + insets.bottom);
        }
        return r;
    }
}
