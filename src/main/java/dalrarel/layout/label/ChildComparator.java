package dalrarel.layout.label;

import java.util.Comparator;

import app.collections.Edge;
import app.collections.Node;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Orders the out-edges of a node by the current position of their targets: by the x of their
 * centres, then by the y, so that a tree keeps the order of its sketch.
 */
class ChildComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        Node a = ((Edge) o1).target();
        Node b = ((Edge) o2).target();
        // Both targets must be in the same LayoutGraph, which is taken from the first target.
        LayoutGraph graph = (LayoutGraph) a.getGraph();
        int c = Double.compare(graph.getCenterX(a), graph.getCenterX(b));
        // Ties in x are broken by y; targets with the same centre compare as equal.
        return c != 0 ? c : Double.compare(graph.getCenterY(a), graph.getCenterY(b));
    }
}
