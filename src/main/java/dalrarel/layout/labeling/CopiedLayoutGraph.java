/*
 * Builds a structural copy of a layout graph: nodes first, then edges between their copies, each
 * with its box or route. It records each copy's original so that wrapped data providers, and
 * commitLayout, can translate copy elements back. Work done on the copy reaches the original only
 * through commitLayout.
 */
package dalrarel.layout.labeling;

import java.util.HashMap;
import java.util.Map;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap2;
import dalrarel.core.util.ElementFilter;
import dalrarel.lib.layout.DefaultLayoutGraph;

/**
 * A copy of a layout graph: the same structure and layout, and the data providers of the original,
 * which answer for a copied node or edge what they answer for its original. Changes to the copy
 * leave the original alone.
 */
public class CopiedLayoutGraph extends DefaultLayoutGraph {
    private final LayoutGraph original;
    /**
     * Maps copy node or edge to its original, and the copy graph itself to the original graph;
     * originalOf passes unmapped keys through.
     */
    private final Map originals = new HashMap();

    public CopiedLayoutGraph(LayoutGraph original) {
        this.original = original;
        // Maps original node to its copy; it is used only to find the copied ends of edges, so
        // nodes must be copied before edges.
        Map copies = new HashMap();
        for (NodeCursor nc = original.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            Node c = createNode();
            copies.put(n, c);
            originals.put(c, n);
            NodeLayout from = original.getNodeLayout(n);
            NodeLayout to = getNodeLayout(c);
            to.setSize(from.getWidth(), from.getHeight());
            to.setLocation(from.getX(), from.getY());
        }
        for (EdgeCursor ec = original.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Edge c = createEdge((Node) copies.get(e.source()), (Node) copies.get(e.target()));
            originals.put(c, e);
            EdgeLayout from = original.getEdgeLayout(e);
            EdgeLayout to = getEdgeLayout(c);
            // End points are stored relative to node centres, so copying them unchanged keeps them
            // right for nodes with the same boxes.
            for (int i = 0; i < from.pointCount(); i++) {
                to.addPoint(from.getPoint(i).x, from.getPoint(i).y);
            }
            to.setSourcePoint(from.getSourcePoint());
            to.setTargetPoint(from.getTargetPoint());
        }
        // A provider asked about the copy graph itself then answers as it would for the original
        // graph.
        originals.put(this, original);
        Object[] keys = original.dataKeys();
        for (int i = 0; i < keys.length; i++) {
            // Each wrapper calls the original provider on every read, but only keys present now
            // get a wrapper.
            final NodeMap2 dp = original.getDataProvider(keys[i]);
            addDataProvider(keys[i], new ElementFilter() {
                public Object get(Object key) {
                    return dp.get(originalOf(key));
                }

                public int getInt(Object key) {
                    return dp.getInt(originalOf(key));
                }

                public double getDouble(Object key) {
                    return dp.getDouble(originalOf(key));
                }

                public boolean getBool(Object key) {
                    return dp.getBool(originalOf(key));
                }
            });
        }
    }

    private Object originalOf(Object key) {
        Object o = originals.get(key);
        // Elements created in the copy later have no entry and reach the provider as they are.
        return o != null ? o : key;
    }

    public LayoutGraph getOriginalGraph() {
        return original;
    }

    /**
     * Writes the layout of the copy into the original: the boxes of the nodes and the routes of
     * the edges whose originals are still in the original graph.
     */
    public void commitLayout() {
        for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
            Node c = nc.node();
            Node n = (Node) originals.get(c);
            // Skips nodes created in the copy and originals no longer in the original graph.
            if (n != null && n.getGraph() == original) {
                NodeLayout from = getNodeLayout(c);
                NodeLayout to = original.getNodeLayout(n);
                to.setSize(from.getWidth(), from.getHeight());
                to.setLocation(from.getX(), from.getY());
            }
        }
        for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
            Edge c = ec.edge();
            Edge e = (Edge) originals.get(c);
            if (e != null && e.getGraph() == original) {
                EdgeLayout from = getEdgeLayout(c);
                EdgeLayout to = original.getEdgeLayout(e);
                // Clearing first keeps the original's old bends from staying ahead of the copied
                // ones.
                to.clearPoints();
                for (int i = 0; i < from.pointCount(); i++) {
                    to.addPoint(from.getPoint(i).x, from.getPoint(i).y);
                }
                to.setSourcePoint(from.getSourcePoint());
                to.setTargetPoint(from.getTargetPoint());
            }
        }
    }
}
