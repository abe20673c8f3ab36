package dalrarel.graph.layout;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;
import dalrarel.layout.labeling.NodeLayout;

/**
 * Places partitions of a graph side by side: the nodes with one partition id (data provider
 * {@link #PARTITION_ID_KEY}; ids are compared as numbers when they are, else as text) keep their
 * arrangement and are moved, with the bends of the edges among them, into a row left to right in
 * the order of their ids, the tops aligned and the given spacing apart. Nodes without an id form
 * the last partition.
 */
public class PartitionLayouter implements Layouter {
    public static final Object PARTITION_ID_KEY = "dalrarel.graph.layout.PartitionLayouter.PARTITION_ID_KEY";

    private double spacing = 30;

    public double getSpacing() {
        return spacing;
    }

    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {
        // Without the provider every node has a null id, so all nodes form one partition.
        NodeMap2 ids = graph.getDataProvider(PARTITION_ID_KEY);
        Map partitions = new TreeMap(new java.util.Comparator() {
            public int compare(Object a, Object b) {
                boolean na = a instanceof Double, nb = b instanceof Double;
                // Numbers come before text. Keys of the same kind compare naturally, so 2 sorts
                // before 10, and both before any text id.
                return na != nb ? (na ? -1 : 1) : ((Comparable) a).compareTo(b);
            }
        });
        List rest = new ArrayList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Object id = ids != null ? ids.get(nc.node()) : null;
            if (id == null) {
                rest.add(nc.node());
                continue;
            }
            // Numbers become Double, so 2 and 2.0 share a partition. Any other id is turned into
            // text. Every text key carries the same prefix, which leaves their order among
            // themselves unchanged.
            Comparable key = id instanceof Number ? (Comparable) Double.valueOf(((Number) id).doubleValue())
                    : (Comparable) ("\uffff" + id);
            List members = (List) partitions.get(key);
            if (members == null) {
                members = new ArrayList();
                partitions.put(key, members);
            }
            members.add(nc.node());
        }
        // The TreeMap yields partitions in key order; the nodes without an id are appended last.
        List rows = new ArrayList(partitions.values());
        if (!rest.isEmpty()) {
            rows.add(rest);
        }
        double x = 0;
        for (int i = 0; i < rows.size(); i++) {
            List members = (List) rows.get(i);
            Rectangle box = bounds(graph, members);
            // Puts the left of the partition box at x and its top at 0.
            move(graph, members, x - box.x, -box.y);
            // For widths 100 and 50 with spacing 30, partitions start at x 0, 130 and 210.
            x += box.width + spacing;
        }
    }

    private static Rectangle bounds(LayoutGraph graph, List nodes) {
        Rectangle r = null;
        for (int i = 0; i < nodes.size(); i++) {
            NodeLayout nl = graph.getNodeLayout(nodes.get(i));
            // Coordinates are rounded down and sizes up to whole numbers.
            Rectangle b = new Rectangle((int) Math.floor(nl.getX()), (int) Math.floor(nl.getY()),
                    (int) Math.ceil(nl.getWidth()), (int) Math.ceil(nl.getHeight()));
            if (r == null) {
                r = b;
            } else {
                r.add(b);
            }
        }
        // Never null here, because every list passed in holds at least one node.
        return r;
    }

    // moves the nodes and the bends of the edges with both ends among them
    private static void move(LayoutGraph graph, List nodes, double dx, double dy) {
        java.util.Set set = new java.util.HashSet(nodes);
        for (int i = 0; i < nodes.size(); i++) {
            Node n = (Node) nodes.get(i);
            NodeLayout nl = graph.getNodeLayout(n);
            nl.setLocation(nl.getX() + dx, nl.getY() + dy);
            for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                // n is the source, so this takes only edges inside the partition, each once. Edges
                // between partitions keep their bends.
                if (set.contains(e.target())) {
                    EdgeLayout el = graph.getEdgeLayout(e);
                    for (int k = 0; k < el.pointCount(); k++) {
                        Point2 p = el.getPoint(k);
                        el.setPoint(k, p.x + dx, p.y + dy);
                    }
                }
            }
        }
    }
}
