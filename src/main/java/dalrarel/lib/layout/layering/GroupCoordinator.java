package dalrarel.lib.layout.layering;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.collections.Edge;
import app.collections.EdgeBend;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.Node;
import app.collections.NodeList2;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.util.ArraySorter;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Bundles the edges of an edge group: edges with the same source group id leave their common
 * source at one port, edges with the same target group id enter their common target at one port.
 * The groups add no rows and no group nodes.
 */
class GroupCoordinator {
    private final LayoutGraph graph;
    private final EdgeData sourceIds;
    private final EdgeData targetIds;
    private NodeMap2 positions;
    // key (node, id, end) -> list of edges
    private final Map groups = new HashMap();

    GroupCoordinator(LayoutGraph graph, NodeMap layers, NodeList2 nodes, NodeMap representatives, EdgeData sourceIds,
            EdgeData targetIds, EdgeData sourcePorts, EdgeData targetPorts) {
        this.graph = graph;
        this.sourceIds = sourceIds;
        this.targetIds = targetIds;
    }

    /** Takes the node positions in their layers from nodeSlotData instead of the layer lists. */
    void attachMaps(NodeMap nodeSlots, NodeMap2 nodeSlotData, EdgeData edgeSlots, NodeMap2 edgeSlotData) {
        positions = nodeSlotData;
    }

    /** Collects the groups of the edges from the group ids. */
    void assignGroups(NodeList2 layers) {
        // Rebuilt from scratch on each call from the current edges and ids.
        groups.clear();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // An edge can be in a source group and a target group at the same time; a null id
            // joins nothing.
            join(e, e.source(), sourceIds.get(e), true);
            join(e, e.target(), targetIds.get(e), false);
        }
        // Groups with a single edge are dropped, because bundling needs at least two edges.
        for (Iterator it = groups.values().iterator(); it.hasNext(); ) {
            if (((List) it.next()).size() < 2) {
                it.remove();
            }
        }
    }

    private void join(Edge e, Node node, Object id, boolean atSource) {
        if (id == null) {
            return;
        }
        // List equality and hash codes go by element, so edges with the same node, id and end land
        // in one group.
        List key = java.util.Arrays.asList(new Object[] {node, id, Boolean.valueOf(atSource)});
        List members = (List) groups.get(key);
        if (members == null) {
            members = new ArrayList();
            groups.put(key, members);
        }
        members.add(e);
    }

    boolean hasGroups() {
        return !groups.isEmpty();
    }

    /** Orders the members of every group by the position of their other ends in the layers. */
    void arrangeGroups(NodeList2 layers) {
        final Map order = new HashMap();
        for (EdgeBend c = layers.firstNode(); c != null; c = c.next()) {
            int i = 0;
            for (EdgeBend nc = ((NodeList2) c.getValue()).firstNode(); nc != null; nc = nc.next(), i++) {
                Node n = (Node) nc.getValue();
                // When nodeSlotData is attached, its position overrides the index in the layer
                // list.
                order.put(n, new Integer(positions != null ? positions.getInt(n) : i));
            }
        }
        for (Iterator it = groups.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            // Source groups sort by the target ends and target groups by the source ends.
            final boolean atSource = ((Boolean) ((List) entry.getKey()).get(2)).booleanValue();
            Collections.sort((List) entry.getValue(), new Comparator() {
                public int compare(Object a, Object b) {
                    Node na = atSource ? ((Edge) a).target() : ((Edge) a).source();
                    Node nb = atSource ? ((Edge) b).target() : ((Edge) b).source();
                    Integer pa = (Integer) order.get(na);
                    Integer pb = (Integer) order.get(nb);
                    // A node in no layer list sorts as position 0.
                    return ArraySorter.compare(pa == null ? 0 : pa.intValue(), pb == null ? 0 : pb.intValue());
                }
            });
        }
    }

    /** Gives the members of every group the port of their middle member at their common node. */
    void refresh() {
        for (Iterator it = groups.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            boolean atSource = ((Boolean) ((List) entry.getKey()).get(2)).booleanValue();
            List members = (List) entry.getValue();
            // Runs after arrangeGroups so the middle is the middle by position; for an even size
            // this is the upper one, e.g. index 2 of 4.
            Edge middle = (Edge) members.get(members.size() / 2);
            Point2 port = atSource ? graph.getSourcePointRel(middle) : graph.getTargetPointRel(middle);
            for (int i = 0; i < members.size(); i++) {
                Edge e = (Edge) members.get(i);
                // Edges currently outside this graph keep their ports.
                if (e.getGraph() != graph) {
                    continue;
                }
                if (atSource) {
                    graph.setSourcePointRel(e, port);
                } else {
                    graph.setTargetPointRel(e, port);
                }
            }
        }
    }

    /** The group a node stands for; this coordinator adds no group nodes, so none. */
    Object kindOfNode(Node node) {
        return null;
    }

    /** The indices of rows of group nodes below a layer; there are none. */
    Set leadingIndexes() {
        // An immutable shared empty set; adding to it throws UnsupportedOperationException.
        return Collections.EMPTY_SET;
    }

    /** The indices of rows of group nodes above a layer; there are none. */
    Set trailingIndexes() {
        return Collections.EMPTY_SET;
    }

    void release() {
        groups.clear();
    }
}
