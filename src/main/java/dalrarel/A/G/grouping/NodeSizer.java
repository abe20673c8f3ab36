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

    /**
     * Callers use this entry point; by default it gives the plain content bounds from getBounds,
     * without the insets that completeBounds adds.
     */
    default Rectangle2D computeBounds(LayoutGraph graph, Node group, NodeList children) {
        return getBounds(graph, group, children);
    }

    /**
     * Turns the bounds of a group's content into the group's box: grown by the group's insets
     * ({@link GroupKeys#INSETS_KEY}).
     */
    default Rectangle2D completeBounds(LayoutGraph graph, Node group, NodeList children, Rectangle2D bounds) {
        // Without an insets provider, or when Insets2.of gives null for the group, the bounds are
        // returned unchanged.
        app.collections.NodeMap2 insetsMap = graph.getDataProvider(GroupKeys.INSETS_KEY);
        dalrarel.graph.geom.Insets2 insets = insetsMap == null ? null
                : dalrarel.graph.geom.Insets2.of(insetsMap.get(group));
        if (insets != null) {
            // Changes the given rectangle in place and returns it. Example: content at (10, 20) of
            // size 100x50, with insets left 5, top 4, right 3 and bottom 2, becomes (5, 16) of
            // size 108x56.
            bounds.setRect(bounds.getX() - insets.left, bounds.getY() - insets.top,
                    bounds.getWidth() + insets.left + insets.right, bounds.getHeight() + insets.top + insets.bottom);
        }
        return bounds;
    }
}
