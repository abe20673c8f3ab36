/*
 * Rebuilds bus-style routing on a layout graph in two ways. findBusGroups and routeBusGroups turn
 * each component of selected hub nodes into a bus. Every pair of its unselected end nodes gets
 * direct edges whose paths BusTreeBuilder traces along the hub's own edge geometry, and the hub
 * nodes are removed at the end. assignBusRoutes and routeBusEdges instead feed the orthogonal
 * paths of existing bus edges into BusGraphBuilder, which sweeps them into a graph with one node
 * per junction, prunes it to a tree directed away from an inner root, and hands it to
 * SubgraphCopier or BusTreeBuilder. routeBusGroups and assignBusRoutes wrap their changes in
 * firePreEvent and firePostEvent, and per-end ids are carried over to created edges only when both
 * id providers also accept data.
 */
package dalrarel.A.G.P;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.collections.EdgeList;
import dalrarel.lib.layout.DefaultLayoutGraph;
import dalrarel.layout.labeling.LayoutGraph;
import app.collections.Cursor2;
import app.collections.Edge;
import app.collections.EdgeBend;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.GraphFlags;
import app.collections.IntDataMap;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeList2;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.core.util.ElementFilter;
import dalrarel.graph.base.DataAcceptor;
import dalrarel.graph.geom.EdgePath;
import dalrarel.graph.geom.Geometry;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.Placeable;
import dalrarel.graph.geom.PlacementSolver;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.geom.Segment;
import dalrarel.graph.geom.Size;
import dalrarel.graph.util.ArraySorter;
import dalrarel.graph.util.Converter;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.graph.util.GroupHider;
import dalrarel.lib.util.queue.IntPriorityQueue;
import dalrarel.layout.router.BusRouter;
import dalrarel.layout.router.BusDescriptor;
import dalrarel.shortestpath.GraphUtils;

public class BusRepresentations {
    /**
     * Data provider key for a per-edge id at the source end; routeGroups, assignBusRoutesInternal
     * and SubgraphCopier copy these ids only when both this key and TARGET_ID_DPKEY resolve to a
     * DataAcceptor.
     */
    public static final Object SOURCE_ID_DPKEY = "y.layout.router.BusRepresentations.SOURCE_ID_DPKEY";
    /**
     * Counterpart of SOURCE_ID_DPKEY for the id at the target end of an edge.
     */
    public static final Object TARGET_ID_DPKEY = "y.layout.router.BusRepresentations.TARGET_ID_DPKEY";

    /**
     * All members are static, so no instance is created.
     */
    private BusRepresentations() {
    }

    /**
     * Groups the edges of the graph into buses. Every edge between two unselected nodes forms a bus of its own;
     * every connected component of selected nodes forms a bus with all its adjacent edges.
     */
    public static EdgeList[] findBusGroups(final GraphFlags graph, final NodeMap2 selected) {
        // Groups are gathered in this list and turned into an array at the end; the visited map
        // keeps each selected node in at most one component.
        final List list = new NodeList2();
        final NodeMap visited = graph.createNodeMap();
        final EdgeCursor edgeCursor = graph.edges();
        // First pass: each edge with two unselected ends becomes a one-edge group of its own, in
        // edge order.
        while (edgeCursor.ok()) {
            final Edge edge = edgeCursor.edge();
            if (!selected.getBool(edge.source()) && !selected.getBool(edge.target())) {
                final EdgeList group = new EdgeList();
                group.add(edge);
                list.add(group);
            }
            edgeCursor.next();
        }
        final NodeCursor nodeCursor = graph.nodes();
        while (nodeCursor.ok()) {
            // Second pass: an unvisited selected node starts a new component, and the loop
            // collects every selected node reachable through selected nodes together with the
            // edges that touch them.
            if (selected.getBool(nodeCursor.node()) && !visited.getBool(nodeCursor.node())) {
                final EdgeList group = new EdgeList();
                final NodeList queue = new NodeList();
                queue.add(nodeCursor.node());
                while (!queue.isEmpty()) {
                    final Node node = queue.popNode();
                    // A node can be queued more than once before it is popped, so it is skipped
                    // once it is marked.
                    if (visited.getBool(node)) {
                        continue;
                    }
                    visited.setBool(node, true);
                    for (EdgeCursor cursor = node.edges(); cursor.ok(); cursor.next()) {
                        final Node opposite = cursor.edge().opposite(node);
                        // An edge to an unselected node is added once, from its selected side. An
                        // edge between two selected nodes is added from whichever end is marked
                        // first and skipped from the other, whose opposite is then marked, so no
                        // edge enters a group twice; a self-loop at a selected node is never
                        // added, since its other end is the node itself and already marked.
                        if (!selected.getBool(opposite)) {
                            group.add(cursor.edge());
                        }
                        else if (!visited.getBool(opposite)) {
                            queue.add(opposite);
                            group.add(cursor.edge());
                        }
                    }
                }
                // A lone selected node without edges yields an empty group, which is dropped.
                if (!group.isEmpty()) {
                    list.add(group);
                }
            }
            nodeCursor.next();
        }
        graph.dispose(visited);
        return (EdgeList[]) list.toArray(new EdgeList[list.size()]);
    }

    /**
     * Groups the edges with findBusGroups and routes them through routeBusGroups, passing
     * Converter.convert(Boolean.FALSE) as the per-edge fixed flags.
     */
    public static EdgeList routeBuses(final LayoutGraph graph, final NodeMap2 selected, final DataAcceptor descriptors) {
        final EdgeList[] buses = findBusGroups(graph, selected);
        return routeBusGroups(graph, buses, selected, Converter.convert(Boolean.FALSE), descriptors);
    }

    /**
     * An empty array returns an empty list without firing events. Otherwise routing runs between
     * firePreEvent and firePostEvent, and the finally block fires the post event even when routing
     * throws.
     */
    public static EdgeList routeBusGroups(final LayoutGraph graph, final EdgeList[] buses, final NodeMap2 selected, final NodeMap2 fixed, final DataAcceptor descriptors) {
        if (buses.length == 0) {
            return new EdgeList();
        }
        graph.firePreEvent();
        try {
            return routeGroups(graph, buses, selected, fixed, descriptors);
        } finally {
            graph.firePostEvent();
        }
    }

    /**
     * Handles the groups one at a time while every other edge is hidden, so node degrees and
     * graph.edges() only see the current group. The returned list holds the single edges that are
     * kept and all edges created between end nodes. Every selected node met in a non-empty group
     * is removed at the end, and its edges go with it.
     */
    private static EdgeList routeGroups(final LayoutGraph graph, final EdgeList[] groups, final NodeMap2 selected, final NodeMap2 fixed, final DataAcceptor descriptors) {
        final NodeMap2 sourceIds = graph.getDataProvider(SOURCE_ID_DPKEY);
        final NodeMap2 targetIds = graph.getDataProvider(TARGET_ID_DPKEY);
        DataAcceptor sourceIdAcceptor;
        DataAcceptor targetIdAcceptor;
        // Ids are copied only if both id providers can also be written to; otherwise both
        // acceptors stay null and the id copy below is skipped.
        if (sourceIds instanceof DataAcceptor && targetIds instanceof DataAcceptor) {
            sourceIdAcceptor = (DataAcceptor) sourceIds;
            targetIdAcceptor = (DataAcceptor) targetIds;
        }
        else {
            sourceIdAcceptor = null;
            targetIdAcceptor = null;
        }
        // For each created edge these maps hold the original group edge at its first and at its
        // second end; later each entry is replaced by the matching edge of the template copy.
        final EdgeData firstOriginal = graph.createEdgeMap();
        final EdgeData secondOriginal = graph.createEdgeMap();
        final GroupHider hider = new GroupHider(graph);
        // All edges start hidden; each group is unhidden on its turn and hidden again before the
        // next one.
        hider.hideEdges(new EdgeList(graph.edges()));
        final EdgeList result = new EdgeList();
        final NodeList selectedNodes = new NodeList();
        for (int i = 0; i < groups.length; ++i) {
            final EdgeList group = groups[i];
            // The group's index in the array serves as the bus id in every descriptor of that
            // group.
            final Integer busId = new Integer(i);
            hider.unhideEdges(group);
            if (group.isEmpty()) {
                continue;
            }
            final NodeList groupSelected = new NodeList();
            final NodeList groupOther = new NodeList();
            // With only this group's edges visible, any node of nonzero degree touches the group;
            // selected ones are hubs, the rest are end nodes.
            for (NodeCursor nodeCursor = graph.nodes(); nodeCursor.ok(); nodeCursor.next()) {
                final Node node = nodeCursor.node();
                if (node.degree() != 0) {
                    if (selected.getBool(node)) {
                        groupSelected.add(node);
                    }
                    else {
                        groupOther.add(node);
                    }
                }
            }
            // Hubs are collected across all groups so they can be removed after hider.unhideAll.
            selectedNodes.addAll(groupSelected);
            // With fewer than two end nodes there is no pair to connect, so the hubs are hidden
            // and no edge is produced for this group.
            if (groupOther.size() < 2) {
                hider.hideNodes(groupSelected);
                continue;
            }
            // A one-edge group is returned unchanged with its own fixed flag and source and target
            // index 0, then hidden again.
            if (group.size() == 1) {
                final Edge edge = group.firstEdge();
                result.add(edge);
                descriptors.set(edge, new BusDescriptor(busId, fixed.getBool(edge), new Integer(0), new Integer(0)));
                hider.hideEdge(edge);
                continue;
            }
            // endEdges[j] snapshots the visible group edges at end node j; the position of an edge
            // in that list becomes its source or target index.
            final Node[] ends = groupOther.toNodeArray();
            final EdgeList[] endEdges = new EdgeList[ends.length];
            for (int j = 0; j < ends.length; ++j) {
                endEdges[j] = new EdgeList(ends[j].edges());
            }
            // connect every pair of end nodes with a direct edge
            final EdgeList newEdges = new EdgeList();
            for (int k = 0; k < ends.length; ++k) {
                final Node node = ends[k];
                // For every pair k < l of end nodes, one new edge is made for each combination of
                // an edge at k and an edge at l, so ends with 1, 2 and 1 edges give 1×2 + 1×1 +
                // 2×1 = 5 new edges. sourceIndex counts the edges at k across all partners, while
                // targetIndex restarts at 0 for each partner l.
                int sourceIndex = 0;
                for (EdgeCursor edgeCursor = endEdges[k].edges(); edgeCursor.ok(); edgeCursor.next()) {
                    final Edge edge = edgeCursor.edge();
                    final boolean atSource = node.equals(edge.source());
                    // The new edge keeps the relative port offset of each original edge at its end
                    // node, read from whichever side of that edge the end node is on.
                    final Point2 point = atSource ? graph.getSourcePointRel(edge) : graph.getTargetPointRel(edge);
                    for (int l = k + 1; l < ends.length; ++l) {
                        final Node node2 = ends[l];
                        int targetIndex = 0;
                        for (EdgeCursor edgeCursor2 = endEdges[l].edges(); edgeCursor2.ok(); edgeCursor2.next()) {
                            final Edge edge2 = edgeCursor2.edge();
                            final boolean atSource2 = node2.equals(edge2.source());
                            final Point2 point2 = atSource2 ? graph.getSourcePointRel(edge2) : graph.getTargetPointRel(edge2);
                            final Edge newEdge = graph.createEdge(node, node2);
                            graph.setSourcePointRel(newEdge, point);
                            graph.setTargetPointRel(newEdge, point2);
                            // A new edge is fixed only when both original edges it stands for are
                            // fixed.
                            descriptors.set(newEdge, new BusDescriptor(busId, fixed.getBool(edge) && fixed.getBool(edge2), new Integer(sourceIndex), new Integer(targetIndex)));
                            firstOriginal.set(newEdge, edge);
                            secondOriginal.set(newEdge, edge2);
                            newEdges.add(newEdge);
                            // Each end of the new edge takes the id stored for the end node's side
                            // of the corresponding original edge.
                            if (sourceIdAcceptor != null) {
                                final Object value = atSource ? sourceIds.get(edge) : targetIds.get(edge);
                                final Object value2 = atSource2 ? sourceIds.get(edge2) : targetIds.get(edge2);
                                sourceIdAcceptor.set(newEdge, value);
                                targetIdAcceptor.set(newEdge, value2);
                            }
                            targetIndex++;
                        }
                    }
                    sourceIndex++;
                }
            }
            result.addAll(newEdges);
            // The new edges are hidden while the selected part is copied and shown again
            // afterwards, so the template is built from the group's original edges.
            hider.hideEdges(newEdges);
            final EdgeData copyMap = graph.createEdgeMap();
            final LayoutGraph copy = copySelectedGraph(graph, selected, copyMap);
            hider.unhideEdges(newEdges);
            // copyMap sends each original group edge to the template edge whose target is the copy
            // of its unselected end, so after this loop firstOriginal and secondOriginal point
            // into the template, as BusTreeBuilder.assignPaths reads them.
            for (EdgeCursor edgeCursor = newEdges.edges(); edgeCursor.ok(); edgeCursor.next()) {
                final Edge edge = edgeCursor.edge();
                firstOriginal.set(edge, copyMap.get(firstOriginal.get(edge)));
                secondOriginal.set(edge, copyMap.get(secondOriginal.get(edge)));
            }
            final BusTreeBuilder builder = new BusTreeBuilder();
            builder.setFlag(false);
            builder.assignPaths(newEdges.edges(), copy, firstOriginal, secondOriginal);
            // Hiding the hubs and all edges leaves no visible edge for the next group to see.
            hider.hideNodes(groupSelected);
            hider.hideEdges(new EdgeList(graph.edges()));
        }
        // After all groups everything is shown again and the hubs are removed; the edge maps are
        // released before returning.
        hider.unhideAll();
        for (NodeCursor nodeCursor = selectedNodes.nodes(); nodeCursor.ok(); nodeCursor.next()) {
            graph.removeNode(nodeCursor.node());
        }
        graph.dispose(firstOriginal);
        graph.dispose(secondOriginal);
        return result;
    }

    /**
     * Merges the edges of each bus into a shared orthogonal tree and replaces them by its edges;
     * the post event also fires when an exception leaves the method.
     */
    public static void assignBusRoutes(final LayoutGraph graph, final EdgeCursor edgeCursor, final NodeMap2 selected, final DataAcceptor busIds) {
        graph.firePreEvent();
        try {
            assignBusRoutesInternal(graph, edgeCursor, selected, busIds);
        } finally {
            graph.firePostEvent();
        }
    }

    /**
     * For each bus from BusRouter.createBuses, the rounded paths of its edges go into a
     * BusGraphBuilder, and the resulting tree is copied into graph by SubgraphCopier. The original
     * bus edges are removed only after every bus succeeds. An IllegalStateException from any bus
     * rolls back all buses made so far and is rethrown.
     */
    private static void assignBusRoutesInternal(final LayoutGraph graph, final EdgeCursor edgeCursor, final NodeMap2 selected, final DataAcceptor busIds) {
        final NodeMap2 sourceIds = graph.getDataProvider(SOURCE_ID_DPKEY);
        final NodeMap2 targetIds = graph.getDataProvider(TARGET_ID_DPKEY);
        // pointToId collects ids by rounded terminal point only when both id providers accept
        // data; it is shared by all buses, and a point reached by several edges keeps the id
        // written last.
        final Map pointToId = sourceIds instanceof DataAcceptor && targetIds instanceof DataAcceptor ? new HashMap() : null;
        final BusRouter.Bus[] buses = BusRouter.createBuses(graph, edgeCursor, selected);
        final Map busEdges = new HashMap();
        // Marks every node present before routing, so the rollback can tell created nodes from
        // original ones.
        final NodeMap originalNodes = graph.createNodeMap();
        for (NodeCursor nodeCursor = graph.nodes(); nodeCursor.ok(); nodeCursor.next()) {
            originalNodes.setBool(nodeCursor.node(), true);
        }
        final GroupHider hider = new GroupHider(graph);
        try {
            try {
                for (int i = 0; i < buses.length; ++i) {
                    final BusRouter.Bus bus = buses[i];
                    // Maps each rounded end point of the bus's edges to its end node;
                    // SubgraphCopier uses this to reconnect the tree to those nodes.
                    final Map endpoints = mapEndpoints(graph, bus.getEdgeCursor());
                    final BusGraphBuilder builder = new BusGraphBuilder();
                    for (EdgeCursor cursor = bus.getEdgeCursor(); cursor.ok(); cursor.next()) {
                        final Edge edge = cursor.edge();
                        // Both ends of every path are registered as terminal points, which the
                        // builder keeps while merging and pruning.
                        final Point2[] points = BusRouter.roundPoints(graph.getPath(edge).getPoints());
                        builder.addPoints(points);
                        builder.addPoint(points[0]);
                        builder.addPoint(points[points.length - 1]);
                        if (pointToId != null) {
                            pointToId.put(points[0], sourceIds.get(edge));
                            pointToId.put(points[points.length - 1], targetIds.get(edge));
                        }
                    }
                    // The original bus edges stay in the graph but hidden until every bus is
                    // routed.
                    hider.hideEdges(bus.getEdgeCursor());
                    builder.finish();
                    final EdgeList routed = new SubgraphCopier().copy(graph, builder.graph, endpoints, pointToId);
                    busEdges.put(bus.getKey(), routed);
                    // busIds is optional; when given, every routed edge, stub edges included,
                    // records the key of its bus.
                    if (busIds != null) {
                        for (EdgeCursor cursor = routed.edges(); cursor.ok(); cursor.next()) {
                            busIds.set(cursor.edge(), bus.getKey());
                        }
                    }
                }
                // Reached only when all buses succeeded: the originals are shown again and then
                // removed.
                hider.unhideAll();
                for (int i = 0; i < buses.length; ++i) {
                    for (EdgeCursor cursor = buses[i].getEdgeCursor(); cursor.ok(); cursor.next()) {
                        graph.removeEdge(cursor.edge());
                    }
                }
            }
            catch (final IllegalStateException ex) {
                // undo: drop the created edges and nodes, then show the original edges again
                final Iterator iterator = busEdges.values().iterator();
                while (iterator.hasNext()) {
                    for (EdgeCursor cursor = ((EdgeList) iterator.next()).edges(); cursor.ok(); cursor.next()) {
                        graph.removeEdge(cursor.edge());
                    }
                }
                // Nodes not marked in originalNodes were made by SubgraphCopier and are removed as
                // well.
                for (NodeCursor nodeCursor = graph.nodes(); nodeCursor.ok(); nodeCursor.next()) {
                    final Node node = nodeCursor.node();
                    if (!originalNodes.getBool(node)) {
                        graph.removeNode(node);
                    }
                }
                hider.unhideAll();
                throw ex;
            }
        }
        finally {
            // The marker map is released on success and on failure alike.
            graph.dispose(originalNodes);
        }
    }

    /**
     * Builds an orthogonal tree from optional fixed segments and the rounded paths of the given
     * edges, with the bus nodes at both ends of every end edge as terminal points, then lets
     * BusTreeBuilder give each end edge a path through that tree. Returns the end edges whose
     * terminal nodes are missing from the tree or have no incoming tree edge; no graph events are
     * fired here.
     */
    public static EdgeList routeBusEdges(final BusRouter.Bus bus, final EdgeList edges, final Collection segments) {
        final LayoutGraph graph = bus.getRouter();
        final BusGraphBuilder builder = new BusGraphBuilder();
        if (segments != null) {
            final Iterator iterator = segments.iterator();
            while (iterator.hasNext()) {
                final Segment segment = (Segment) iterator.next();
                // Segments passed in are marked fixed, which gives their edges cost 0 when the
                // spanning tree is chosen.
                builder.addSegment(segment.getStart(), segment.getEnd(), true);
            }
        }
        for (EdgeCursor edgeCursor = edges.edges(); edgeCursor.ok(); edgeCursor.next()) {
            builder.addPoints(BusRouter.roundPoints(graph.getPath(edgeCursor.edge()).getPoints()));
        }
        for (EdgeCursor edgeCursor = bus.getEdgeCursorEnd(); edgeCursor.ok(); edgeCursor.next()) {
            final Edge edge = edgeCursor.edge();
            builder.addPoint(bus.getEdgeBusNode(edge).getBounds());
            builder.addPoint(bus.getEdgeEndBusNode(edge).getBounds());
        }
        builder.finish();
        final EdgeData sourceEdges = graph.createEdgeMap();
        final EdgeData targetEdges = graph.createEdgeMap();
        final EdgeList unrouted = new EdgeList();
        final EdgeList routable = new EdgeList();
        for (EdgeCursor edgeCursor = bus.getEdgeCursorEnd(); edgeCursor.ok(); edgeCursor.next()) {
            final Edge edge = edgeCursor.edge();
            // Terminal nodes are looked up by exact point equality in builder.nodes. After
            // orientEdges each node reached from the root has an incoming edge whose target is the
            // node itself, which is what BusTreeBuilder reads.
            final Node source = (Node) builder.nodes.get(bus.getEdgeBusNode(edge).getBounds());
            final Node target = (Node) builder.nodes.get(bus.getEdgeEndBusNode(edge).getBounds());
            if (source == null || source.firstInEdge() == null || target == null || target.firstInEdge() == null) {
                unrouted.add(edge);
            }
            else {
                routable.add(edge);
                sourceEdges.set(edge, source.firstInEdge());
                targetEdges.set(edge, target.firstInEdge());
            }
        }
        final BusTreeBuilder treeBuilder = new BusTreeBuilder();
        // Unused tree edges are attached as spurs only when the bus has no movable edges.
        treeBuilder.setFlag(bus.getMovableEdges().size() == 0);
        treeBuilder.assignPaths(routable.edges(), builder.graph, sourceEdges, targetEdges);
        graph.dispose(sourceEdges);
        graph.dispose(targetEdges);
        return unrouted;
    }

    /**
     * Rewinds the cursor first, so the caller may pass a cursor it has already used. A point
     * shared by several edges keeps the node of the edge read last.
     */
    private static Map mapEndpoints(final LayoutGraph graph, final EdgeCursor edgeCursor) {
        final Map map = new HashMap();
        edgeCursor.toFirst();
        while (edgeCursor.ok()) {
            final Edge edge = edgeCursor.edge();
            map.put(BusRouter.roundPoint(graph.getSourcePointAbs(edge)), edge.source());
            map.put(BusRouter.roundPoint(graph.getTargetPointAbs(edge)), edge.target());
            edgeCursor.next();
        }
        return map;
    }

    /**
     * Copies the selected nodes into a new graph and replaces every edge path by a chain of small nodes,
     * one for each bend and each unselected end.
     */
    private static LayoutGraph copySelectedGraph(final LayoutGraph graph, final NodeMap2 selected, final DataAcceptor edgeMap) {
        final LayoutGraph layoutGraph = new DefaultLayoutGraph();
        final NodeMap nodeCopies = graph.createNodeMap();
        // Each node made for an unselected end or a bend gets this 10×10 size; copied selected
        // nodes keep their own size and center.
        final Size size = new Size(10.0, 10.0);
        for (NodeCursor nodeCursor = graph.nodes(); nodeCursor.ok(); nodeCursor.next()) {
            final Node node = nodeCursor.node();
            if (selected.getBool(node)) {
                final Node node2 = layoutGraph.createNode();
                layoutGraph.setNodeSize(node2, graph.getSize(node));
                layoutGraph.setCenter(node2, graph.getCenter(node));
                nodeCopies.set(node, node2);
            }
        }
        // Edges with both ends selected are copied as chains too but are never entered in edgeMap.
        for (EdgeCursor edgeCursor = graph.edges(); edgeCursor.ok(); edgeCursor.next()) {
            final Edge edge = edgeCursor.edge();
            Node node3;
            if (selected.getBool(edge.source())) {
                node3 = (Node) nodeCopies.get(edge.source());
            }
            else {
                node3 = layoutGraph.createNode();
                layoutGraph.setNodeSize(node3, size);
                layoutGraph.setCenter(node3, BusRouter.roundPoint(graph.getSourcePointAbs(edge)));
            }
            Node node4;
            if (selected.getBool(edge.target())) {
                node4 = (Node) nodeCopies.get(edge.target());
            }
            else {
                node4 = layoutGraph.createNode();
                layoutGraph.setNodeSize(node4, size);
                layoutGraph.setCenter(node4, BusRouter.roundPoint(graph.getTargetPointAbs(edge)));
            }
            final Point2[] points = graph.getPath(edge).getPoints();
            final EdgeList list = new EdgeList();
            Node previous = node3;
            // Inner path points become bend nodes: a path of 4 points, two ends and two bends,
            // yields two bend nodes and a chain of three edges.
            for (int i = 1; i < points.length - 1; ++i) {
                final Node bendNode = layoutGraph.createNode();
                layoutGraph.setNodeSize(bendNode, size);
                layoutGraph.setCenter(bendNode, BusRouter.roundPoint(points[i]));
                list.add(layoutGraph.createEdge(previous, bendNode));
                previous = bendNode;
            }
            list.add(layoutGraph.createEdge(previous, node4));
            // The recorded edge always ends at the unselected end: a first chain edge is reversed
            // so its target is the end node, and a last chain edge already points to it.
            // BusTreeBuilder later reads exactly that target. If both ends are unselected, only
            // the source end is recorded.
            if (!selected.getBool(edge.source())) {
                final Edge firstEdge = list.firstEdge();
                layoutGraph.reverseEdge(firstEdge);
                edgeMap.set(edge, firstEdge);
            }
            else if (!selected.getBool(edge.target())) {
                edgeMap.set(edge, list.lastEdge());
            }
        }
        return layoutGraph;
    }

    /**
     * b tells BusRouter.pointCoordinateOf which coordinate to compare; addSegment passes true for
     * a horizontal segment.
     */
    private static Point2[] orderPoints(final Point2 point2, final Point2 point3, final boolean b) {
        // The two points are returned in ascending order of their coordinate. On a tie, point3 comes first.
        if (BusRouter.pointCoordinateOf(point2, b) < BusRouter.pointCoordinateOf(point3, b)) {
            return new Point2[] { point2, point3 };
        }
        return new Point2[] { point3, point2 };
    }

    /**
     * Builds an orthogonal tree graph from the segments of the bus edges.
     */
    public static class BusGraphBuilder
    {
        /**
         * Graph under construction, with one node per distinct point.
         */
        private final LayoutGraph graph;
        /**
         * START, END and POINT events of horizontal lines, listed per y coordinate.
         */
        private final Map points;
        /**
         * The same for vertical lines, listed per x coordinate.
         */
        private final Map pointIndex;
        /**
         * True for edges that lie on a fixed segment.
         */
        private final EdgeData data;
        /**
         * Terminal points; nodes at these points survive the merging and pruning steps.
         */
        private final Set pointSet;
        /**
         * Point-to-node map used by nodeFor, so each distinct point gets one node.
         */
        private final Map nodes;

        public BusGraphBuilder() {
            graph = new DefaultLayoutGraph();
            nodes = new HashMap();
            points = new HashMap();
            pointIndex = new HashMap();
            data = DataMapFactory.createEdgeMap();
            pointSet = new HashSet();
        }

        /**
         * Turns the events of every horizontal and every vertical line into chains of edges,
         * splits edges where they intersect, and then merges straight pass-through nodes that are
         * not terminals.
         */
        public void sweep() {
            Iterator iterator = points.values().iterator();
            while (iterator.hasNext()) {
                processEvents((List) iterator.next());
            }
            iterator = pointIndex.values().iterator();
            while (iterator.hasNext()) {
                processEvents((List) iterator.next());
            }
            splitEdges();
            removeFlagged();
        }

        /**
         * Order matters: the sweep builds the graph, pruning leaves a tree, nodes without edges
         * are dropped, a lone edge is split so an inner node exists, non-terminal leaves are
         * trimmed, and the tree is directed away from the root found among the remaining nodes.
         */
        public void finish() {
            sweep();
            pruneToSpanningTree();
            buildSegments();
            buildIntersections();
            buildOrthogonal();
            orientEdges(1, null);
        }

        public LayoutGraph getGraph() {
            return graph;
        }

        /**
         * Registers a terminal point without adding geometry; a node exists there only if some
         * segment passes through it.
         */
        void addPoint(final Point2 obj) {
            pointSet.add(obj);
        }

        /**
         * Adds the consecutive segments of a polyline; an empty array is ignored and a single
         * point yields nothing.
         */
        public void addPoints(final Point2[] array) {
            if (array.length < 1) {
                return;
            }
            Point2 point2 = array[0];
            for (int i = 1; i < array.length; ++i) {
                addSegment(point2, array[i]);
                point2 = array[i];
            }
        }

        void addSegment(final Point2 point2, final Point2 point3) {
            addSegment(point2, point3, false);
        }

        /**
         * A segment is horizontal when its y values nearly match and vertical when its x values
         * do; a zero-length segment is dropped and a diagonal one throws. The START and END events
         * go into the segment's own line, while the two POINT events carry the opposite
         * orientation and so go into the perpendicular lines through its ends, letting a run along
         * such a line place a node there. b marks the segment as fixed.
         */
        void addSegment(final Point2 point2, final Point2 point3, final boolean b) {
            final boolean nearlyEqual = BusRouter.isNearlyEqual(point2.getY(), point3.getY());
            final boolean sameX = BusRouter.isNearlyEqual(point2.getX(), point3.getX());
            if (nearlyEqual && sameX) {
                return;
            }
            if (!nearlyEqual && !sameX) {
                throw new IllegalStateException("Segment is not orthogonal: " + point2 + " " + point3);
            }
            final Point2[] orderPoints = orderPoints(point2, point3, nearlyEqual);
            this.addEvent(new SweepEvent(orderPoints[0], !nearlyEqual));
            this.addEvent(new SweepEvent(orderPoints[1], !nearlyEqual));
            this.addEvent(new SweepEvent(orderPoints[0], orderPoints[1], 0, nearlyEqual, b));
            this.addEvent(new SweepEvent(orderPoints[1], orderPoints[0], 2, nearlyEqual, b));
        }

        private void addEvent(final SweepEvent sweepEvent) {
            // Events are grouped by the constant coordinate of their line, y for horizontal and x
            // for vertical, with exact Double equality deciding the key.
            final Double key = new Double(sweepEvent.isHorizontal() ? sweepEvent.getPoint().getY() : sweepEvent.getPoint().getX());
            List value;
            if (sweepEvent.isHorizontal()) {
                if (!points.containsKey(key)) {
                    value = new NodeList2();
                    points.put(key, value);
                }
                else {
                    value = (List) points.get(key);
                }
                value.add(sweepEvent);
                return;
            }
            if (!pointIndex.containsKey(key)) {
                value = new NodeList2();
                pointIndex.put(key, value);
            }
            else {
                value = (List) pointIndex.get(key);
            }
            value.add(sweepEvent);
        }

        /**
         * Returns edge runs, horizontal ones first and then vertical ones.
         */
        private List collectEvents() {
            final List list = new NodeList2();
            list.addAll(this.collectSegments(true));
            list.addAll(this.collectSegments(false));
            return list;
        }

        /**
         * Visits node centers in sorted point order and starts a run from each node that no
         * earlier run has covered; runs without edges are skipped. b selects the direction passed
         * to BusRouter.EdgeRun.createRun.
         */
        public List collectSegments(final boolean b) {
            final List list = new NodeList2();
            for (NodeCursor nodeCursor = graph.nodes(); nodeCursor.ok(); nodeCursor.next()) {
                list.add(graph.getCenter(nodeCursor.node()));
            }
            Collections.sort(list);
            final List list2 = new NodeList2();
            final NodeMap nodeMap = graph.createNodeMap();
            for (final Point2 point : (List<Point2>) list) {
                final Node node = nodeFor(point);
                if (nodeMap.getBool(node)) {
                    continue;
                }
                final BusRouter.EdgeRun edgeRun = BusRouter.EdgeRun.createRun(graph, node, b);
                if (edgeRun.getEdges().isEmpty()) {
                    continue;
                }
                list2.add(edgeRun);
                for (EdgeCursor edgeCursor = edgeRun.getEdges().edges(); edgeCursor.ok(); edgeCursor.next()) {
                    nodeMap.setBool(edgeCursor.edge().source(), true);
                    nodeMap.setBool(edgeCursor.edge().target(), true);
                }
            }
            graph.dispose(nodeMap);
            return list2;
        }

        /**
         * Connects consecutive distinct points in order and skips repeats of the same node: points
         * [a, a, b, c] give edges a→b and b→c, and fewer than two points give none.
         */
        private Edge[] buildNodeEdges(final List list) {
            if (list.size() < 2) {
                return new Edge[0];
            }
            Node sourceNode = null;
            final List list2 = new NodeList2();
            for (final Point2 pt : (List<Point2>) list) {
                final Node node = nodeFor(pt);
                if (sourceNode != null && !node.equals(sourceNode)) {
                    list2.add(graph.createEdge(sourceNode, node));
                }
                if (sourceNode != null && node.equals(sourceNode)) {
                    continue;
                }
                sourceNode = node;
            }
            return (Edge[]) list2.toArray(new Edge[list2.size()]);
        }

        /**
         * Reuses the node of an equal point, else creates a 10×10 node centered on it.
         */
        private Node nodeFor(final Point2 point2) {
            if (nodes.containsKey(point2)) {
                return (Node) nodes.get(point2);
            }
            final Node node = graph.createNode();
            graph.setSize(node, 10.0, 10.0);
            graph.setCenter(node, point2.getX(), point2.getY());
            nodes.put(point2, node);
            return node;
        }

        /**
         * Sorting puts events in coordinate order and, on ties, START before POINT before END, so
         * segments that touch at a point join one run. n counts open segments and n2 open fixed
         * ones; list2 collects the run's distinct points and list3 whether a fixed segment was
         * open at each. When the last segment closes, the run becomes a chain of edges, and edge j
         * takes the flag of point j.
         */
        private void processEvents(final List list) {
            Collections.sort(list);
            // open segments
            int n = 0;
            // open fixed segments
            int n2 = 0;
            final NodeList2 list2 = new NodeList2();
            final NodeList2 list3 = new NodeList2();
            final Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                final SweepEvent sweepEvent = (SweepEvent) iterator.next();
                switch (sweepEvent.getType()) {
                    case 0: {
                        // The fixed count rises before the point's flag is taken, so a fixed
                        // segment marks its own start point.
                        if (sweepEvent.isFixed()) {
                            ++n2;
                        }
                        if (list2.isEmpty() || !sweepEvent.getPoint().equals(list2.peekLast())) {
                            list2.add(sweepEvent.getPoint());
                            list3.add((n2 > 0) ? Boolean.TRUE : Boolean.FALSE);
                        }
                        else {
                            final Boolean b = (Boolean) list3.peekLast();
                            list3.lastCell().setData((b.booleanValue() || n2 > 0) ? Boolean.TRUE : Boolean.FALSE);
                        }
                        ++n;
                        break;
                    }
                    case 2: {
                        if (list2.isEmpty() || !sweepEvent.getPoint().equals(list2.peekLast())) {
                            list2.add(sweepEvent.getPoint());
                            list3.add((n2 > 0) ? Boolean.TRUE : Boolean.FALSE);
                        }
                        // Example, ignoring POINT events: a free segment 0..10 and a fixed segment
                        // 5..20 on one line give points 0 (not fixed), 5, 10 and 20 (fixed), so
                        // edge 0–5 is free and edges 5–10 and 10–20 are fixed; the end at 10 takes
                        // its flag while the fixed segment is still open.
                        if (--n == 0) {
                            final Edge[] nodeEdges = this.buildNodeEdges(list2);
                            final Cursor2 cursor2 = list3.cursor();
                            int n3 = 0;
                            while (cursor2.ok() && n3 < nodeEdges.length) {
                                final Boolean b2 = (Boolean) cursor2.current();
                                data.setBool(nodeEdges[n3], b2);
                                cursor2.next();
                                ++n3;
                            }
                            list2.clear();
                            list3.clear();
                        }
                        else if (n < 0) {
                            throw new IllegalStateException("Event list contains too many end events.");
                        }
                        if (sweepEvent.isFixed()) {
                            --n2;
                        }
                        break;
                    }
                    // A POINT event adds a point only while a run is open, since list2 is empty
                    // exactly between runs; points off every segment are ignored.
                    default: {
                        if (!list2.isEmpty() && !sweepEvent.getPoint().equals(list2.peekLast())) {
                            list2.add(sweepEvent.getPoint());
                            list3.add((n2 > 0) ? Boolean.TRUE : Boolean.FALSE);
                        }
                        break;
                    }
                }
            }
            if (n > 0) {
                throw new IllegalStateException("Event list contains too many start events.");
            }
        }

        /**
         * Each edge is still a straight two-point segment here. PlacementSolver.solve hands pairs
         * of items to the handler, and each intersection point found is recorded as a cut point on
         * both. An edge with a cut point other than its ends gets a chain through its sorted split
         * points; the original edge is then moved onto the first piece and that piece is removed,
         * so the edge keeps its own data.
         */
        private void splitEdges() {
            final NodeList2 list = new NodeList2();
            for (EdgeCursor edgeCursor = graph.edges(); edgeCursor.ok(); edgeCursor.next()) {
                list.add(new EdgeSweepItem(edgeCursor.edge()));
            }
            PlacementSolver.solve(list, new PlacementSolver.PlacementHandler() {
                    public void handle(final Object o, final Object o2) {
                        final EdgeSweepItem edgeSweepItem = (EdgeSweepItem) o;
                        final EdgeSweepItem edgeSweepItem2 = (EdgeSweepItem) o2;
                        final Point2D lineIntersection = BusRouter.lineIntersection(edgeSweepItem.getSegment(), edgeSweepItem2.getSegment(), true);
                        if (lineIntersection != null) {
                            final Point2 point2 = new Point2(lineIntersection.getX(), lineIntersection.getY());
                            edgeSweepItem.addCutPoint(point2);
                            edgeSweepItem2.addCutPoint(point2);
                        }
                    }
                });

            // For an edge from (0,0) to (20,0) with split points (0,0), (10,0), (20,0) in that
            // order, the chain is (0,0)→(10,0)→(20,0), the original edge is moved to (0,0)→(10,0)
            // and the first chain edge is removed.
            for (Cursor2 cursor2 = list.cursor(); cursor2.ok(); cursor2.next()) {
                final EdgeSweepItem edgeSweepItem = (EdgeSweepItem) cursor2.current();
                final NodeList2 splitPoints = edgeSweepItem.getSplitPoints();
                if (splitPoints.size() > 2) {
                    final Edge[] nodeEdges = this.buildNodeEdges(splitPoints);
                    // Pieces of a fixed edge stay fixed.
                    if (data.getBool(edgeSweepItem.getEdge())) {
                        for (int i = 0; i < nodeEdges.length; ++i) {
                            data.setBool(nodeEdges[i], true);
                        }
                    }
                    graph.changeEdge(edgeSweepItem.getEdge(), nodeEdges[0].source(), nodeEdges[0].target());
                    graph.removeEdge(nodeEdges[0]);
                }
            }
        }

        // merges each collinear bend node of degree 2 that is no terminal point into one edge
        private void removeFlagged() {
            // Iterates over a snapshot of the nodes, since nodes are removed inside the loop.
            for (NodeCursor nodeCursor = new NodeList(graph.nodes()).nodes(); nodeCursor.ok(); nodeCursor.next()) {
                final Node node = nodeCursor.node();
                if (node.degree() == 2 && !pointSet.contains(graph.getCenter(node))) {
                    final EdgeList edges = new EdgeList(node.edges());
                    final Edge firstEdge = edges.firstEdge();
                    final Edge lastEdge = edges.lastEdge();
                    if (Geometry.isCollinear(graph.getCenter(firstEdge.opposite(node)), graph.getCenter(lastEdge.opposite(node)), graph.getCenter(node))) {
                        // The first edge is redirected past the node to the far end of the other
                        // edge, keeping its direction, and the other edge is removed; edges a→n
                        // and n→b thus become a single edge a→b.
                        if (firstEdge.source().equals(node)) {
                            graph.changeEdge(firstEdge, edges.lastEdge().opposite(node), firstEdge.target());
                        }
                        else {
                            graph.changeEdge(firstEdge, firstEdge.source(), edges.lastEdge().opposite(node));
                        }
                        graph.removeEdge(lastEdge);
                        graph.removeNode(node);
                        nodes.remove(BusRouter.roundPoint(graph.getCenter(node)));
                    }
                }
            }
        }

        // keeps a minimum spanning tree and removes the other edges along with the dangling parts they leave
        private void pruneToSpanningTree() {
            // Costs favor edges of long runs: with runs of length 30 and 10 and offset 1, their
            // edges cost 1 and 21. Fixed edges store NaN, which reads as cost 0, the cheapest
            // value.
            final OffsetDataMap costs = createCostMap(true);
            final EdgeList treeEdges = GraphUtils.minimumSpanningTree(graph, costs);
            final EdgeData inTree = graph.createEdgeMap();
            BusRouter.markBackbones(inTree, treeEdges);
            final EdgeList candidates = new EdgeList();
            for (EdgeCursor edgeCursor = graph.edges(); edgeCursor.ok(); edgeCursor.next()) {
                if (!inTree.getBool(edgeCursor.edge())) {
                    candidates.add(edgeCursor.edge());
                }
            }
            // Removing an edge can leave a non-terminal end of degree 1; its last edge is then
            // queued too, so dangling branches are peeled back to a terminal or a junction.
            while (!candidates.isEmpty()) {
                final Edge edge = candidates.popEdge();
                graph.removeEdge(edge);
                final Node[] ends = { edge.source(), edge.target() };
                for (int i = 0; i < ends.length; ++i) {
                    final Node node = ends[i];
                    if (node.degree() == 1 && !pointSet.contains(graph.getCenter(node))) {
                        candidates.add(node.firstInEdge() != null ? node.firstInEdge() : node.firstOutEdge());
                    }
                }
            }
            // unwrap gives the edge map made in createCostMap, which is released here.
            graph.dispose((EdgeData) costs.unwrap());
        }

        /**
         * Computes the same spanning tree as the pruning step, then repeatedly unmarks the tree
         * edge at nodes whose tree degree is 1, starting from those that also have other edges,
         * and writes each edge's earlier text, a tree marker and its cost into the debug data
         * provider.
         */
        private void annotateDebugInfo() {
            final OffsetDataMap costs = createCostMap(true);
            final EdgeList treeEdges = GraphUtils.minimumSpanningTree(graph, costs);
            final EdgeData inTree = graph.createEdgeMap();
            BusRouter.markBackbones(inTree, treeEdges);
            final NodeMap treeDegree = graph.createNodeMap();
            for (EdgeCursor edgeCursor = treeEdges.edges(); edgeCursor.ok(); edgeCursor.next()) {
                final Edge edge = edgeCursor.edge();
                treeDegree.setInt(edge.source(), treeDegree.getInt(edge.source()) + 1);
                treeDegree.setInt(edge.target(), treeDegree.getInt(edge.target()) + 1);
            }
            final NodeList leaves = new NodeList();
            for (NodeCursor nodeCursor = graph.nodes(); nodeCursor.ok(); nodeCursor.next()) {
                final Node node = nodeCursor.node();
                if (treeDegree.getInt(node) == 1 && node.degree() > 1) {
                    leaves.add(node);
                }
            }
            while (!leaves.isEmpty()) {
                final Node node = leaves.popNode();
                Edge edge = null;
                for (EdgeCursor edgeCursor = node.edges(); edgeCursor.ok(); edgeCursor.next()) {
                    edge = edgeCursor.edge();
                    if (inTree.getBool(edge)) {
                        break;
                    }
                }
                if (edge == null) {
                    throw new IllegalStateException("Node without MST edge found: " + edge);
                }
                inTree.setBool(edge, false);
                final Node opposite = edge.opposite(node);
                treeDegree.setInt(opposite, treeDegree.getInt(opposite) - 1);
                if (treeDegree.getInt(opposite) == 1) {
                    leaves.add(opposite);
                }
            }
            final IntDataMap debugInfo = (IntDataMap) graph.getDataProvider("y.layout.router.BusRouter.DEBUG_INFO_DPKEY");
            for (EdgeCursor edgeCursor = graph.edges(); edgeCursor.ok(); edgeCursor.next()) {
                final Edge edge = edgeCursor.edge();
                // An edge without earlier text starts from an empty string; otherwise the old text
                // and a space come first.
                String info = debugInfo.get(edge) == null ? "" : debugInfo.get(edge) + " ";
                if (inTree.getBool(edge)) {
                    info = info + "tree ";
                }
                debugInfo.set(edge, info + "cost=" + costs.getDouble(edge));
            }
            graph.dispose(treeDegree);
            graph.dispose((EdgeData) costs.unwrap());
            graph.dispose(inTree);
        }

        // removes nodes without edges
        private void buildSegments() {
            final NodeList list = new NodeList();
            // Nodes are gathered from a snapshot first and removed afterwards, so the node set
            // does not change while it is walked.
            for (NodeCursor nodeCursor = new NodeList(graph.nodes()).nodes(); nodeCursor.ok(); nodeCursor.next()) {
                if (nodeCursor.node().degree() == 0) {
                    list.add(nodeCursor.node());
                }
            }
            for (NodeCursor nodeCursor = list.nodes(); nodeCursor.ok(); nodeCursor.next()) {
                graph.removeNode(nodeCursor.node());
            }
        }

        // splits a lone edge at its middle so that the tree gets an inner node
        private void buildIntersections() {
            // Only a graph with at most one edge goes on. For ends (0,0) and (20,0) the edge is
            // replaced by two edges from a new node at (10,0); that node has degree 2, the kind of
            // node findRoot looks for.
            if (graph.edgeCount() > 1) {
                return;
            }
            final Edge edge = graph.firstEdge();
            graph.removeEdge(edge);
            final Node node = graph.createNode();
            graph.setCenter(node, Point2.midpoint(graph.getCenter(edge.source()), graph.getCenter(edge.target())));
            graph.createEdge(node, edge.source());
            graph.createEdge(node, edge.target());
        }

        // repeatedly removes leaves that are no terminal points
        private void buildOrthogonal() {
            // Only non-terminal nodes are queued, keyed by degree, so terminal nodes are never
            // removed. Removing a queued node lowers the priority of its queued neighbors, so
            // chains are trimmed inward: for terminal T, then a, then leaf b, b goes first, a
            // drops to 1 and goes too, leaving T. Nodes leave the graph only after the loop.
            final IntPriorityQueue degreeQueue = new IntPriorityQueue(graph);
            for (NodeCursor nodeCursor = graph.nodes(); nodeCursor.ok(); nodeCursor.next()) {
                final Node node = nodeCursor.node();
                if (!pointSet.contains(BusRouter.roundPoint(graph.getCenter(node)))) {
                    degreeQueue.add(node, node.degree());
                }
            }
            final NodeList list = new NodeList();
            while (!degreeQueue.isEmpty() && degreeQueue.getPriority(degreeQueue.getMin()) <= 1) {
                final Node node = (Node) degreeQueue.removeMin();
                for (NodeCursor neighbors = node.neighbors(); neighbors.ok(); neighbors.next()) {
                    final Node neighbor = neighbors.node();
                    if (degreeQueue.contains(neighbor)) {
                        degreeQueue.update(neighbor, degreeQueue.getPriority(neighbor) - 1);
                    }
                }
                list.add(node);
            }
            for (NodeCursor nodeCursor = list.nodes(); nodeCursor.ok(); nodeCursor.next()) {
                graph.removeNode(nodeCursor.node());
            }
        }

        /**
         * Gives every edge of a run that run's length, or NaN for fixed edges when skipFixed is
         * set; the offset 1.0 and OffsetDataMap turn long runs into low costs.
         */
        private OffsetDataMap createCostMap(final boolean skipFixed) {
            final OffsetDataMap costs = new OffsetDataMap(graph.createEdgeMap(), 1.0);
            final Iterator iterator = collectEvents().iterator();
            while (iterator.hasNext()) {
                final BusRouter.EdgeRun run = (BusRouter.EdgeRun) iterator.next();
                for (EdgeCursor edgeCursor = run.getEdges().edges(); edgeCursor.ok(); edgeCursor.next()) {
                    if (skipFixed && data.getBool(edgeCursor.edge())) {
                        costs.setDouble(edgeCursor.edge(), Double.NaN);
                    }
                    else {
                        costs.setDouble(edgeCursor.edge(), run.getLength());
                    }
                }
            }
            return costs;
        }

        // directs all edges away from the root
        private void orientEdges(final int depth, final Edge parent) {
            final Node node = parent == null ? findRoot() : parent.target();
            for (EdgeCursor edgeCursor = new EdgeList(node.inEdges()).edges(); edgeCursor.ok(); edgeCursor.next()) {
                if (!edgeCursor.edge().equals(parent)) {
                    graph.reverseEdge(edgeCursor.edge());
                }
            }
            for (EdgeCursor edgeCursor = node.outEdges(); edgeCursor.ok(); edgeCursor.next()) {
                orientEdges(depth + 1, edgeCursor.edge());
            }
        }

        /**
         * Returns the last node, in node order, that has degree above 1 and is not a terminal
         * point, or null when there is none.
         */
        private Node findRoot() {
            Node root = null;
            for (NodeCursor nodeCursor = graph.nodes(); nodeCursor.ok(); nodeCursor.next()) {
                final Node node = nodeCursor.node();
                if (node.degree() > 1 && !pointSet.contains(graph.getCenter(node))) {
                    root = node;
                }
            }
            return root;
        }
    }

    /**
     * Set of template edges still waiting to be used, where map holds each element's list cell so
     * it can be unlinked directly. New elements go to the front, so iterator yields the most
     * recently added first; adding an element already present does nothing.
     */
    private static class PendingEdges
    {
        final Map map = new HashMap();
        final NodeList2 list = new NodeList2();

        PendingEdges() {
        }

        void clear() {
            map.clear();
            list.clear();
        }

        void add(final Object o) {
            if (!map.containsKey(o)) {
                final EdgeBend cell = list.addFirst(o);
                map.put(o, cell);
            }
        }

        void remove(final Object o) {
            if (map.containsKey(o)) {
                final EdgeBend cell = (EdgeBend) map.remove(o);
                list.unlink(cell);
            }
        }

        Iterator iterator() {
            return list.iterator();
        }

        boolean isEmpty() {
            return map.isEmpty();
        }
    }

    /**
     * Assigns paths to edges by following the tree of a template graph between the template edges
     * that belong to the edge ends.
     */
    static class BusTreeBuilder
    {
        /**
         * Graph holding the edges to route; taken from the first edge in assignPaths.
         */
        private LayoutGraph graph;
        /**
         * Template tree whose node centers make up the paths.
         */
        private LayoutGraph graph2;
        /**
         * Treats a node as a leaf when its degree is 1.
         */
        private NodeMap2 leafProvider;
        /**
         * Template center to node, filled while levels are computed.
         */
        private Map map;
        /**
         * Path point to the routed edge whose path contains it; a later path overwrites a shared
         * point.
         */
        private Map pointToEdge;
        private PendingEdges pending;
        /**
         * Level of each template node: 1 for the leaf a search starts from, 0 for nodes never
         * reached.
         */
        private NodeMap nodeMap;
        /**
         * Routed edges whose path could not be found; kept after dispose so getList can report
         * them.
         */
        private EdgeList list;
        /**
         * Whether unused template edges are attached as spurs after all paths are set.
         */
        private boolean flag = true;
        /**
         * For each reached node, the template edge to the neighbor it was reached from, which has
         * a lower level.
         */
        private NodeMap parentEdges;
        /**
         * For each routed edge, the template edge whose target is the tree node at its source end;
         * targetEdges does the same for the target end.
         */
        private NodeMap2 sourceEdges;
        private NodeMap2 targetEdges;

        boolean getFlag() {
            return flag;
        }

        void setFlag(final boolean flag) {
            this.flag = flag;
        }

        EdgeList getList() {
            return list;
        }

        /**
         * Rewinds the cursor, which must hold edges of a LayoutGraph; an empty cursor returns at
         * once. Levels are computed, every template edge is marked pending, each edge gets its
         * path, the paths may then grow spurs, and the template maps are released. Path finding
         * removes the template edges it walks from pending.
         */
        void assignPaths(final EdgeCursor edges, final LayoutGraph template, final NodeMap2 sourceEdges, final NodeMap2 targetEdges) {
            if (edges.size() == 0) {
                return;
            }
            edges.toFirst();
            if (!(edges.edge().getGraph() instanceof LayoutGraph)) {
                throw new IllegalStateException("Edges must be part of a LayoutGraph.");
            }
            graph = (LayoutGraph) edges.edge().getGraph();
            graph2 = template;
            this.sourceEdges = sourceEdges;
            this.targetEdges = targetEdges;
            init();
            computeLevels();
            for (EdgeCursor edgeCursor = template.edges(); edgeCursor.ok(); edgeCursor.next()) {
                pending.add(edgeCursor.edge());
            }
            edges.toFirst();
            while (edges.ok()) {
                assignPath(edges.edge());
                edges.next();
            }
            // Attach edges are computed only after all paths are set, from the points those paths
            // use.
            final NodeMap2 attachEdges = computeAttachEdges(template, pointToEdge);
            // With the flag off, unused template edges are not attached. routeGroups always turns
            // it off, while routeBusEdges turns it on only when the bus has no fixed edges.
            while (flag && !pending.isEmpty()) {
                attach((Edge) pending.iterator().next(), pointToEdge, attachEdges);
            }
            dispose();
        }

        // maps each template edge to the edge that leads towards a node already used by a path
        private NodeMap2 computeAttachEdges(final LayoutGraph template, final Map map) {
            final EdgeData result = DataMapFactory.createEdgeMap();
            final NodeMap layerMap = DataMapFactory.createNodeMap();
            // The layers start at the first template node whose center lies on some path. Each
            // node in a later layer passes its edge to a lower layer on to all its edges to higher
            // layers: for a used root r with chain r–a–b, edge a–b maps to r–a. If no center is
            // used, the map stays empty.
            final Node root = findMappedNode(template, map);
            if (root == null) {
                return result;
            }
            final NodeList[] layers = GraphUtils.bfsLayers(template, new NodeList(root), false, layerMap);
            for (int i = 1; i < layers.length; ++i) {
                for (NodeCursor nodeCursor = layers[i].nodes(); nodeCursor.ok(); nodeCursor.next()) {
                    final Node node = nodeCursor.node();
                    final Edge parent = findParentEdge(node, layerMap);
                    if (parent != null) {
                        for (EdgeCursor edgeCursor = findChildEdges(node, layerMap).edges(); edgeCursor.ok(); edgeCursor.next()) {
                            result.set(edgeCursor.edge(), parent);
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Returns the first template node, in node order, whose center is a key of map, or null.
         */
        private static Node findMappedNode(final LayoutGraph template, final Map map) {
            for (NodeCursor nodeCursor = template.nodes(); nodeCursor.ok(); nodeCursor.next()) {
                final Node node = nodeCursor.node();
                if (map.containsKey(template.getCenter(node))) {
                    return node;
                }
            }
            return null;
        }

        /**
         * Returns the first edge to a node on a lower layer, or null.
         */
        private static Edge findParentEdge(final Node node, final NodeMap2 layerMap) {
            final int layer = layerMap.getInt(node);
            for (EdgeCursor edgeCursor = node.edges(); edgeCursor.ok(); edgeCursor.next()) {
                final Edge edge = edgeCursor.edge();
                if (layerMap.getInt(edge.opposite(node)) < layer) {
                    return edge;
                }
            }
            return null;
        }

        /**
         * Collects every edge to a node on a higher layer; an edge within one layer is neither a
         * parent nor a child edge.
         */
        private static EdgeList findChildEdges(final Node node, final NodeMap2 layerMap) {
            final EdgeList children = new EdgeList();
            final int layer = layerMap.getInt(node);
            for (EdgeCursor edgeCursor = node.edges(); edgeCursor.ok(); edgeCursor.next()) {
                final Edge edge = edgeCursor.edge();
                if (layerMap.getInt(edge.opposite(node)) > layer) {
                    children.add(edge);
                }
            }
            return children;
        }

        /**
         * Fresh state for each assignPaths call; the maps made on graph2 are released again in
         * dispose.
         */
        private void init() {
            parentEdges = graph2.createNodeMap();
            nodeMap = graph2.createNodeMap();
            map = new HashMap();
            pointToEdge = new HashMap();
            pending = new PendingEdges();
            list = new EdgeList();
            leafProvider = new ElementFilter() {
                public Object get(final Object o) {
                    return getBool(o) ? Boolean.TRUE : Boolean.FALSE;
                }

                public boolean getBool(final Object o) {
                    return o instanceof Node && ((Node) o).degree() == 1;
                }
            };
        }

        /**
         * Releases the template maps and references; graph, list and the flag stay set, so getList
         * still reports failed edges.
         */
        private void dispose() {
            graph2.dispose(nodeMap);
            graph2.dispose(parentEdges);
            pending = null;
            pointToEdge = null;
            sourceEdges = null;
            targetEdges = null;
            graph2 = null;
        }

        /**
         * Each end's template edge gives its target as the tree node of that end. Equal nodes give
         * a loop path, different ones the tree path between them; the point list becomes the
         * edge's path, and each of its points is recorded for attach. An IllegalStateException
         * from treePath puts the edge into list and leaves its path unchanged.
         */
        private void assignPath(final Edge edge) {
            try {
                final Node source = ((Edge) sourceEdges.get(edge)).target();
                final Node target = ((Edge) targetEdges.get(edge)).target();
                final NodeList2 path;
                if (source.equals(target)) {
                    path = loopPath(source);
                }
                else {
                    path = treePath(source, target);
                }
                graph.setPath(edge, path);
                for (Cursor2 cursor = path.cursor(); cursor.ok(); cursor.next()) {
                    final Point2 point = (Point2) cursor.current();
                    pointToEdge.put(point, edge);
                }
            }
            catch (final IllegalStateException ex) {
                list.add(edge);
            }
        }

        // adds a spur for a template edge to the path of an edge that already reaches one of its ends
        private void attach(final Edge edge, final Map map, final NodeMap2 attachEdges) {
            // If neither end is on a path yet, the edge's attach edge is attached first and the
            // edge is tried again; without an attach edge it is dropped from pending unattached.
            if (!map.containsKey(graph2.getCenter(edge.source())) && !map.containsKey(graph2.getCenter(edge.target()))) {
                final Edge parent = (Edge) attachEdges.get(edge);
                if (parent != null) {
                    attach(parent, map, attachEdges);
                    attach(edge, map, attachEdges);
                    return;
                }
                pending.remove(edge);
                return;
            }
            Point2 known;
            Point2 other;
            if (map.containsKey(graph2.getCenter(edge.source()))) {
                known = graph2.getCenter(edge.source());
                other = graph2.getCenter(edge.target());
            }
            else {
                known = graph2.getCenter(edge.target());
                other = graph2.getCenter(edge.source());
            }
            // The owner of the known end also becomes the owner of the far end, so later spurs can
            // grow from there.
            final Edge owner = (Edge) map.get(known);
            map.put(other, owner);
            pending.remove(edge);
            // The spur goes out and back at the first occurrence of the known point: path [A, K,
            // B] with known point K and far end O becomes [A, K, O, K, B].
            final Point2[] points = BusRouter.roundPoints(graph.getPath(owner).getPoints());
            final Point2[] newPoints = new Point2[points.length + 2];
            int i = 0;
            final Point2 rounded = BusRouter.roundPoint(known);
            while (!points[i].equals(rounded)) {
                newPoints[i] = points[i];
                i++;
            }
            newPoints[i] = rounded;
            newPoints[i + 1] = other;
            while (i < points.length) {
                newPoints[i + 2] = points[i];
                i++;
            }
            graph.setPath(owner, new EdgePath(newPoints));
        }

        /**
         * Both ends map to the same tree node, so the path runs from the node to the source of its
         * in-edge and back, with that point twice: [N, P, P, N]. The in-edge is removed from
         * pending.
         */
        private NodeList2 loopPath(final Node node) {
            final NodeList2 path = new NodeList2();
            path.add(graph2.getCenter(node));
            path.add(graph2.getCenter(node.firstInEdge().source()));
            path.add(graph2.getCenter(node.firstInEdge().source()));
            path.add(graph2.getCenter(node));
            pending.remove(node.firstInEdge());
            return path;
        }

        /**
         * Walks both nodes along parentEdges toward level 1, always moving the one with the higher
         * level, until they meet; the meeting node appears once and the path runs from node to
         * node2. Example: node at level 3 steps to m at level 2; m and node2, both at level 2,
         * step to a shared p at level 1, giving [node, m, p, node2]. Each walked edge leaves
         * pending, and level 0 on either side throws.
         */
        private NodeList2 treePath(final Node node, final Node node2) {
            final int level = nodeMap.getInt(node);
            final int level2 = nodeMap.getInt(node2);
            if (level != 0 && level2 != 0) {
                if (level2 < level) {
                    final Edge edge = (Edge) parentEdges.get(node);
                    pending.remove(edge);
                    final NodeList2 path = treePath(edge.opposite(node), node2);
                    path.addFirst(graph2.getCenter(node));
                    return path;
                }
                if (level < level2) {
                    final Edge edge = (Edge) parentEdges.get(node2);
                    pending.remove(edge);
                    final NodeList2 path = treePath(node, edge.opposite(node2));
                    path.addLast(graph2.getCenter(node2));
                    return path;
                }
                if (node.equals(node2)) {
                    final NodeList2 path = new NodeList2();
                    path.add(graph2.getCenter(node));
                    return path;
                }
                final Edge edge = (Edge) parentEdges.get(node);
                pending.remove(edge);
                final Edge edge2 = (Edge) parentEdges.get(node2);
                pending.remove(edge2);
                final NodeList2 path = treePath(edge.opposite(node), edge2.opposite(node2));
                path.addFirst(graph2.getCenter(node));
                path.addLast(graph2.getCenter(node2));
                return path;
            }
            throw new IllegalStateException("Reached level '0' which is not used in the template graph.");
        }

        // breadth-first levels starting at the leaves of the template graph
        private void computeLevels() {
            final NodeList queue = new NodeList();
            for (NodeCursor nodeCursor = graph2.nodes(); nodeCursor.ok(); nodeCursor.next()) {
                final Node node = nodeCursor.node();
                // Each unreached leaf starts a search at level 1. A node found from another gets
                // that node's level plus 1 and the connecting edge as its parent edge. Leaves are
                // labeled but not searched further, so in a connected tree the first leaf found
                // labels every node and later leaves already have a level.
                if (nodeMap.getInt(node) <= 0 && leafProvider.getBool(node)) {
                    nodeMap.setInt(node, 1);
                    map.put(graph2.getCenter(node), node);
                    queue.add(node);
                    while (!queue.isEmpty()) {
                        final Node current = queue.popNode();
                        final int level = nodeMap.getInt(current) + 1;
                        for (EdgeCursor edgeCursor = current.edges(); edgeCursor.ok(); edgeCursor.next()) {
                            final Edge edge = edgeCursor.edge();
                            final Node opposite = edge.opposite(current);
                            // Only level 0 counts as unreached, so a node keeps the first level
                            // and parent edge it gets.
                            if (nodeMap.getInt(opposite) == 0) {
                                parentEdges.set(opposite, edge);
                                nodeMap.setInt(opposite, level);
                                map.put(graph2.getCenter(opposite), opposite);
                                if (!leafProvider.getBool(opposite)) {
                                    queue.add(opposite);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Edge map that stores raw doubles and reads them inverted: getDouble returns offset +
     * max(largest finite stored value − raw, 0), and 0 for a NaN or infinite raw value. With
     * stored values 30 and 10 and offset 1, reads give 1 and 21. The maximum is applied at read
     * time, so a read made before a larger value is stored differs from one made after.
     */
    private static class OffsetDataMap implements EdgeData
    {
        /**
         * Largest finite value stored so far; it starts at the most negative finite double, so the
         * first finite value replaces it.
         */
        private double maxValue;
        private final IntDataMap delegate;
        private final double offset;

        private OffsetDataMap(final IntDataMap delegate, final double offset) {
            this.delegate = delegate;
            this.offset = offset;
            maxValue = -1.7976931348623157E308;
        }

        public IntDataMap unwrap() {
            return delegate;
        }

        /**
         * Values other than Double are ignored.
         */
        public void set(final Object o, final Object o2) {
            if (o2 instanceof Double) {
                this.setDouble(o, (Double) o2);
            }
        }

        /**
         * Only double values are supported; int and boolean access throws.
         */
        public void setInt(final Object o, final int n) {
            throw new UnsupportedOperationException();
        }

        public void setDouble(final Object o, final double d) {
            delegate.setDouble(o, d);
            if (!Double.isInfinite(d) && !Double.isNaN(d) && d > maxValue) {
                maxValue = d;
            }
        }

        public void setBool(final Object o, final boolean b) {
            throw new UnsupportedOperationException();
        }

        public Object get(final Object o) {
            return new Double(this.getDouble(o));
        }

        public int getInt(final Object o) {
            throw new UnsupportedOperationException();
        }

        public double getDouble(final Object o) {
            final double double1 = delegate.getDouble(o);
            if (!Double.isNaN(double1) && !Double.isInfinite(double1)) {
                return this.offset + Math.max(this.maxValue - double1, 0.0);
            }
            return 0.0;
        }

        public boolean getBool(final Object o) {
            throw new UnsupportedOperationException();
        }

        /**
         * The raw accessors return the stored value without the inversion.
         */
        public Object getRaw(final Object o) {
            return delegate.get(o);
        }

        public double getRawDouble(final Object o) {
            return delegate.getDouble(o);
        }
    }

    /**
     * Copies the edges of a bus graph into a layout graph, reusing the original end nodes at terminal points.
     */
    private static class SubgraphCopier
    {
        /**
         * copy stores the graph written to in target's partner field source and the bus graph read
         * from in target, so reads of centers go to target and new nodes and edges go to source.
         */
        private LayoutGraph target;
        private LayoutGraph source;
        private Map map;
        /**
         * Point to created node, so each point of the bus graph gets one node in the graph written
         * to.
         */
        private final Map index = new HashMap();
        /**
         * Marks the original end nodes that copied edges were joined to; created on source.
         */
        private NodeMap nodeMap;
        private IntDataMap cursor;
        /**
         * Edges created by copy, including stub edges to end nodes.
         */
        private EdgeList list;

        private void setup(final LayoutGraph source, final LayoutGraph target, final Map map) {
            this.target = target;
            this.source = source;
            this.map = map;
            list = new EdgeList();
            nodeMap = source.createNodeMap();
            cursor = null;
        }

        private void cleanup() {
            index.clear();
            source.dispose(nodeMap);
            cursor = null;
            target = null;
            source = null;
            map = null;
        }

        /**
         * Called as copy(graph, busGraph, endpoints, ids): edges of the second graph are recreated
         * in the first between mapped nodes. At an end joined to an original end node the port is
         * pinned to the bus point, and, if both id providers accept data, the id from map2 at that
         * point is stored. The state from setup is cleared before returning.
         */
        EdgeList copy(final LayoutGraph layoutGraph, final LayoutGraph layoutGraph2, final Map map, final Map map2) {
            setup(layoutGraph, layoutGraph2, map);
            DataAcceptor sourceIdAcceptor;
            DataAcceptor targetIdAcceptor;
            if (source.getDataProvider(SOURCE_ID_DPKEY) instanceof DataAcceptor && source.getDataProvider(TARGET_ID_DPKEY) instanceof DataAcceptor) {
                sourceIdAcceptor = (DataAcceptor) source.getDataProvider(SOURCE_ID_DPKEY);
                targetIdAcceptor = (DataAcceptor) source.getDataProvider(TARGET_ID_DPKEY);
            }
            else {
                sourceIdAcceptor = null;
                targetIdAcceptor = null;
            }
            for (EdgeCursor edgeCursor = layoutGraph2.edges(); edgeCursor.ok(); edgeCursor.next()) {
                final Edge edge = edgeCursor.edge();
                final Node node = mapNode(edge.source());
                final Node node2 = mapNode(edge.target());
                final Edge newEdge = layoutGraph.createEdge(node, node2);
                list.add(newEdge);
                // The mark persists, so any later edge ending at a marked node gets its port
                // pinned as well.
                if (nodeMap.getBool(node)) {
                    final Point2 point = layoutGraph2.getCenter(edge.source());
                    layoutGraph.setSourcePointAbs(newEdge, point);
                    if (map2 != null && sourceIdAcceptor != null) {
                        sourceIdAcceptor.set(newEdge, map2.get(point));
                    }
                }
                if (nodeMap.getBool(node2)) {
                    final Point2 point = layoutGraph2.getCenter(edge.target());
                    layoutGraph.setTargetPointAbs(newEdge, point);
                    if (map2 != null && targetIdAcceptor != null) {
                        targetIdAcceptor.set(newEdge, map2.get(point));
                    }
                }
            }
            cleanup();
            return list;
        }

        /**
         * At the point of an original endpoint, a bus leaf connects straight to that end node. An
         * inner bus node there instead gets one junction node, made the first time, plus a stub
         * edge from it to the end node with the target port pinned to the point; later visits
         * return the junction from index without a second stub. Other points just get their
         * junction node.
         */
        private Node mapNode(final Node node) {
            final Point2 point = target.getCenter(node);
            if (map != null && map.containsKey(point)) {
                if (node.degree() == 1) {
                    final Node endNode = (Node) map.get(point);
                    nodeMap.setBool(endNode, true);
                    return endNode;
                }
                if (index.containsKey(point)) {
                    return (Node) index.get(point);
                }
                final Node copy = nodeForPoint(node);
                final Node endNode = (Node) map.get(point);
                final Edge edge = source.createEdge(copy, endNode);
                source.setTargetPointAbs(edge, point);
                list.add(edge);
                return copy;
            }
            return nodeForPoint(node);
        }

        private Node nodeForPoint(final Node node) {
            final Point2 point = target.getCenter(node);
            if (index.containsKey(point)) {
                return (Node) index.get(point);
            }
            final Node copy = source.createNode();
            source.setCenter(copy, point);
            index.put(point, copy);
            return copy;
        }
    }

    /**
     * One event of the line sweep: START and END of a segment on its own line, or POINT for a
     * segment end seen from the perpendicular line.
     */
    private static class SweepEvent implements Comparable
    {
        private static final int START = 0;
        private static final int POINT = 1;
        private static final int END = 2;
        private final int type;
        private final Point2 point;
        /**
         * The opposite end for START and END events; null for POINT events.
         */
        private final Point2 otherPoint;
        private final boolean horizontal;
        private final boolean fixed;

        private SweepEvent(final Point2 point, final boolean b) {
            this(point, null, 1, b, false);
        }

        private SweepEvent(final Point2 point2, final Point2 otherPoint, final int type, final boolean horizontal, final boolean fixed) {
            this.otherPoint = otherPoint;
            this.type = type;
            this.point = point2;
            this.horizontal = horizontal;
            this.fixed = fixed;
        }

        private int getType() {
            return type;
        }

        private double getCoordinate() {
            return BusRouter.pointCoordinateOf(point, horizontal);
        }

        private Point2 getPoint() {
            return point;
        }

        private boolean isHorizontal() {
            return horizontal;
        }

        public boolean isFixed() {
            return fixed;
        }

        /**
         * Orders by coordinate, compared through BusRouter.compareDouble, then by type, so at the
         * same coordinate START (0) comes before POINT (1), which comes before END (2).
         */
        public int compareTo(final Object o) {
            final SweepEvent sweepEvent = (SweepEvent) o;
            final int compareDouble = BusRouter.compareDouble(getCoordinate(), sweepEvent.getCoordinate());
            if (compareDouble == 0) {
                return ArraySorter.compare(getType(), sweepEvent.getType());
            }
            return compareDouble;
        }

        public String toString() {
            return "SweepEvent [" + typeName(type) + ", horizontal=" + horizontal + ", fixed=" + fixed + ", " + point + ']';
        }

        /**
         * Name of a type for toString; any other number gives NONE.
         */
        private static String typeName(final int n) {
            switch (n) {
                case 1: {
                    return "POINT";
                }
                case 2: {
                    return "END";
                }
                case 0: {
                    return "START";
                }
                default: {
                    return "NONE";
                }
            }
        }
    }

    /**
     * Wraps a two-point edge as a segment with its bounding rectangle for PlacementSolver and
     * collects the points where other edges cut it.
     */
    private static class EdgeSweepItem implements Placeable
    {
        private final Edge edge;
        private final Segment segment;
        private final NodeRectangle rect;
        /**
         * A set, so the same intersection reported twice counts once.
         */
        private final Set cutPoints;

        EdgeSweepItem(final Edge edge) {
            // Only edges whose rounded path has exactly two points are accepted. After sorting,
            // the rectangle is anchored at the first point and spans to the second, so for a
            // horizontal or vertical segment one side is 0.
            final Point2[] roundPoints = BusRouter.roundPoints(((LayoutGraph) edge.getGraph()).getPath(edge).getPoints());
            if (roundPoints.length != 2) {
                throw new IllegalArgumentException("Edge path length must be equal to 2.");
            }
            Arrays.sort(roundPoints);
            this.edge = edge;
            segment = new Segment(roundPoints[0].x, roundPoints[0].y, roundPoints[1].x, roundPoints[1].y);
            rect = new NodeRectangle(roundPoints[0].x, roundPoints[0].y, roundPoints[1].x - roundPoints[0].x, roundPoints[1].y - roundPoints[0].y);
            cutPoints = new HashSet();
        }

        public NodeRectangle getBounds() {
            return rect;
        }

        Segment getSegment() {
            return segment;
        }

        Edge getEdge() {
            return edge;
        }

        void addCutPoint(final Point2 obj) {
            cutPoints.add(obj);
        }

        /**
         * Returns the cut points plus the edge's two rounded ends, each end added only if it is
         * not already a cut point, in sorted order.
         */
        NodeList2 getSplitPoints() {
            final NodeList2 list = new NodeList2(cutPoints);
            final Point2[] roundPoints = BusRouter.roundPoints(((LayoutGraph) edge.getGraph()).getPath(edge).getPoints());
            if (!cutPoints.contains(roundPoints[0])) {
                list.add(roundPoints[0]);
            }
            if (!cutPoints.contains(roundPoints[roundPoints.length - 1])) {
                list.add(roundPoints[roundPoints.length - 1]);
            }
            Collections.sort(list);
            return list;
        }
    }
}
