package app.collections;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dalrarel.graph.util.DataMapFactory;

/**
 * A directed graph. It creates, removes, hides and re-inserts nodes and edges, keeps each node's
 * out- and in-edges in order and indexes nodes and edges densely in the order of the graph's
 * sequences, creates node and edge maps, keeps data providers by key and tells listeners of changes.
 * A hidden node or edge keeps its ends and can be re-inserted; it is appended to its sequence again.
 * A removed node or edge keeps its links to its neighbours, so a cursor standing on it moves on.
 */
public class GraphFlags implements Graph {
    // Flags of the obfuscated callers; they stay 0.
    public static int FLAG;
    public static int counter;
    public static int debug;
    public static int debugCounter;
    public static int guardFlag;
    public static int mode;
    public static int passCount;
    public static int changeCount;

    /**
     * Nodes in sequence order, linked by succ and pred. Each index equals the node's position, so
     * indices run from 0 to nodeCount - 1 with no gaps.
     */
    private Node firstNode;
    private Node lastNode;
    private int nodeCount;
    private Edge firstEdge;
    private Edge lastEdge;
    private int edgeCount;
    /**
     * Keeps registration order for dataKeys(). Putting an existing key again replaces its provider
     * but keeps its place.
     */
    private final Map dataProviders = new LinkedHashMap();
    /**
     * A listener added twice gets every event twice; removing it drops one occurrence.
     */
    private final List listeners = new ArrayList();

    public GraphFlags() {
    }

    // ---- nodes and edges

    public Node createNode() {
        Node n = new Node(this);
        appendNode(n);
        fire(GraphEvent.NODE_CREATION, n);
        return n;
    }

    public Node newNode() {
        return createNode();
    }

    public Edge createEdge(Node source, Node target) {
        Edge e = new Edge(this, source, target);
        appendEdge(e);
        fire(GraphEvent.EDGE_CREATION, e);
        return e;
    }

    public Edge newEdge(Node source, Node target) {
        return createEdge(source, target);
    }

    /** Removes the node and its edges. */
    public void removeNode(Node n) {
        // Edge removals fire between PRE_NODE_REMOVAL and POST_NODE_REMOVAL. Out-edges go first,
        // so a self-loop leaves through the out-list and is gone before the in-list is walked.
        fire(GraphEvent.PRE_NODE_REMOVAL, n);
        while (n.firstOut != null) {
            removeEdge(n.firstOut);
        }
        while (n.firstIn != null) {
            removeEdge(n.firstIn);
        }
        unlinkNode(n);
        fire(GraphEvent.POST_NODE_REMOVAL, n);
    }

    public void removeEdge(Edge e) {
        fire(GraphEvent.PRE_EDGE_REMOVAL, e);
        unlinkEdge(e);
        fire(GraphEvent.POST_EDGE_REMOVAL, e);
    }

    /** Takes the node and its edges out of the graph; they can be re-inserted later. */
    public void hideNode(Node n) {
        // Its edges are removed too. Re-inserting the node brings none of them back; each edge
        // must be re-inserted on its own, after the node.
        removeNode(n);
    }

    public void hideEdge(Edge e) {
        removeEdge(e);
    }

    public void lock(Edge e) {
        hideEdge(e);
    }

    public void unlock(Edge e) {
        reInsertEdge(e);
    }

    /** Puts a hidden node back, as the last node, without its edges. */
    public void reInsertNode(Node n) {
        // The node takes the next free index, the highest, not its old one.
        appendNode(n);
        fire(GraphEvent.NODE_REINSERTION, n);
    }

    /** Puts a hidden edge back, as the last edge; both its ends must be in the graph. */
    public void reInsertEdge(Edge e) {
        // Appended to the source's out-list and the target's in-list, whatever its place was
        // before.
        appendEdge(e);
        fire(GraphEvent.EDGE_REINSERTION, e);
    }

    /** Gives the edge new ends; it becomes the last out-edge of its source and in-edge of its target. */
    public void changeEdge(Edge e, Node newSource, Node newTarget) {
        // Listeners see the old ends at PRE_EDGE_CHANGE and the new ones at POST_EDGE_CHANGE. The
        // edge keeps its index and its place in the edge sequence.
        fire(GraphEvent.PRE_EDGE_CHANGE, e);
        // Unlink from the old ends before the fields are overwritten; once overwritten, the old
        // ends can no longer be reached.
        e.source.unlinkOut(e);
        e.target.unlinkIn(e);
        e.source = newSource;
        e.target = newTarget;
        newSource.linkOut(e);
        newTarget.linkIn(e);
        fire(GraphEvent.POST_EDGE_CHANGE, e);
    }

    public void reconnectEdge(Edge e, Node newSource, Node newTarget) {
        changeEdge(e, newSource, newTarget);
    }

    public void reverseEdge(Edge e) {
        changeEdge(e, e.target, e.source);
    }

    /** Removes every node and edge. */
    public void clear() {
        // Removing from the end means no later node needs renumbering.
        while (lastNode != null) {
            removeNode(lastNode);
        }
    }

    public boolean isEmpty() {
        return nodeCount == 0;
    }

    public boolean contains(Node n) {
        return n.graph == this;
    }

    public boolean containsNode(Node n) {
        return n.graph == this;
    }

    public boolean contains(Edge e) {
        return e.graph == this;
    }

    public int nodeCount() {
        return nodeCount;
    }

    public int numberOfNodes() {
        return nodeCount;
    }

    public int getNodeCount() {
        return nodeCount;
    }

    public int size() {
        return nodeCount;
    }

    public int elementCount() {
        return nodeCount;
    }

    public int edgeCount() {
        return edgeCount;
    }

    public int numberOfEdges() {
        return edgeCount;
    }

    /** The size an array needs to be indexed by {@link Node#index()}. */
    public int nodeSlots() {
        // Equal to nodeCount because indices have no gaps; for example, 5 nodes use indices 0 to
        // 4.
        return nodeCount;
    }

    public int nodeMapSize() {
        return nodeCount;
    }

    public int nodeCapacity() {
        return nodeCount;
    }

    /** The size an array needs to be indexed by {@link Edge#index()}. */
    public int edgeSlots() {
        return edgeCount;
    }

    public int maxEdgeIndex() {
        return edgeCount;
    }

    public Node firstNode() {
        return firstNode;
    }

    public Node lastNode() {
        return lastNode;
    }

    public Edge firstEdge() {
        return firstEdge;
    }

    public Edge lastEdge() {
        return lastEdge;
    }

    public NodeCursor nodes() {
        return new GraphNodeCursor();
    }

    public NodeCursor nodeCursor() {
        return nodes();
    }

    public EdgeCursor edges() {
        return new GraphEdgeCursor();
    }

    public EdgeCursor edgeCursor() {
        return edges();
    }

    public Iterator nodeObjects() {
        List result = new ArrayList(nodeCount);
        // A snapshot: later changes to the graph do not affect this iterator.
        for (Node n = firstNode; n != null; n = n.succ) {
            result.add(n);
        }
        return result.iterator();
    }

    public Node[] getNodeArray() {
        Node[] result = new Node[nodeCount];
        for (Node n = firstNode; n != null; n = n.succ) {
            // Each node is placed by its index, which equals its position in the sequence.
            result[n.index] = n;
        }
        return result;
    }

    public Node[] nodeArray() {
        return getNodeArray();
    }

    public Edge[] edgeArray() {
        Edge[] result = new Edge[edgeCount];
        for (Edge e = firstEdge; e != null; e = e.succ) {
            result[e.index] = e;
        }
        return result;
    }

    /** Sorts the in-edges of every node with the first comparator and the out-edges with the second; null keeps an order. */
    public void sortEdges(Comparator inComparator, Comparator outComparator) {
        // Only the adjacency lists change; indices and the graph's node and edge sequences stay as
        // they are.
        for (Node n = firstNode; n != null; n = n.succ) {
            if (inComparator != null) {
                n.sortInEdges(inComparator);
            }
            if (outComparator != null) {
                n.sortOutEdges(outComparator);
            }
        }
    }

    public void setComparators(Comparator inComparator, Comparator outComparator) {
        sortEdges(inComparator, outComparator);
    }

    // ---- maps

    public NodeMap createNodeMap() {
        return DataMapFactory.createNodeMap();
    }

    public NodeMap newNodeMap() {
        return createNodeMap();
    }

    public EdgeData createEdgeMap() {
        return DataMapFactory.createEdgeMap();
    }

    public EdgeData createEdgeData() {
        return createEdgeMap();
    }

    public EdgeData newEdgeData() {
        return createEdgeMap();
    }

    /** Releases a map made by {@link #createNodeMap()}; the map holds no graph resources. */
    public void disposeNodeMap(NodeMap map) {
    }

    public void disposeMap(NodeMap map) {
    }

    public void disposeNodeData(NodeMap map) {
    }

    public void dispose(NodeMap map) {
    }

    public void disposeEdgeMap(EdgeData map) {
    }

    public void disposeEdgeData(EdgeData map) {
    }

    public void dispose(EdgeData map) {
    }

    // ---- data providers

    public void addDataProvider(Object key, NodeMap2 provider) {
        dataProviders.put(key, provider);
    }

    public void setData(Object key, NodeMap2 provider) {
        addDataProvider(key, provider);
    }

    public void setDataMap(Object key, NodeMap2 provider) {
        addDataProvider(key, provider);
    }

    public void putDataMap(Object key, NodeMap2 provider) {
        addDataProvider(key, provider);
    }

    public void putMap(Object key, NodeMap2 provider) {
        addDataProvider(key, provider);
    }

    public void setDataProvider(Object key, NodeMap2 provider) {
        addDataProvider(key, provider);
    }

    public void setNodeMap(Object key, NodeMap2 provider) {
        addDataProvider(key, provider);
    }

    /** The data provider registered for the key, or null. */
    public NodeMap2 getDataProvider(Object key) {
        return (NodeMap2) dataProviders.get(key);
    }

    public NodeMap2 getData(Object key) {
        return getDataProvider(key);
    }

    public NodeMap2 getMap(Object key) {
        return getDataProvider(key);
    }

    public NodeMap2 getNodeMap(Object key) {
        return getDataProvider(key);
    }

    public NodeMap2 portMap(Object key) {
        return getDataProvider(key);
    }

    /** The data provider registered for the key, which must also accept values. */
    public IntDataMap getDataMap(Object key) {
        // Throws ClassCastException when the registered provider is not an IntDataMap; a missing
        // key still gives null.
        return (IntDataMap) getDataProvider(key);
    }

    public void removeDataProvider(Object key) {
        dataProviders.remove(key);
    }

    public void removeData(Object key) {
        removeDataProvider(key);
    }

    public void removeDataMap(Object key) {
        removeDataProvider(key);
    }

    public Object[] dataKeys() {
        return dataProviders.keySet().toArray();
    }

    // ---- listeners

    public void addGraphListener(GraphListener listener) {
        listeners.add(listener);
    }

    public void removeGraphListener(GraphListener listener) {
        listeners.remove(listener);
    }

    private void fire(byte type, Object data) {
        // No event object is built while nobody listens.
        if (listeners.isEmpty()) {
            return;
        }
        GraphEvent event = new GraphEvent(type, data);
        // A copy, so a listener may add or remove listeners during dispatch without disturbing
        // this loop.
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++) {
            ((GraphListener) ls[i]).onGraphEvent(event);
        }
    }

    // ---- sequences

    private void appendNode(Node n) {
        n.graph = this;
        // The new node takes the highest index, so existing indices stay put.
        n.index = nodeCount++;
        n.pred = lastNode;
        n.succ = null;
        if (lastNode == null) {
            firstNode = n;
        } else {
            lastNode.succ = n;
        }
        lastNode = n;
    }

    private void unlinkNode(Node n) {
        // Every later node moves down one place to keep indices dense. For example, removing index
        // 2 of 5 turns 3 and 4 into 2 and 3.
        for (Node m = n.succ; m != null; m = m.succ) {
            m.index--;
        }
        if (n.pred == null) {
            firstNode = n.succ;
        } else {
            n.pred.succ = n.succ;
        }
        if (n.succ == null) {
            lastNode = n.pred;
        } else {
            n.succ.pred = n.pred;
        }
        // n.pred and n.succ stay set, so a cursor standing on the removed node can still step on.
        n.graph = null;
        nodeCount--;
    }

    private void appendEdge(Edge e) {
        e.graph = this;
        e.index = edgeCount++;
        e.pred = lastEdge;
        e.succ = null;
        if (lastEdge == null) {
            firstEdge = e;
        } else {
            lastEdge.succ = e;
        }
        lastEdge = e;
        // Becomes the last out-edge and last in-edge; a self-loop ends up in both lists of the
        // same node.
        e.source.linkOut(e);
        e.target.linkIn(e);
    }

    private void unlinkEdge(Edge e) {
        // Leaves the adjacency lists first, then the edge sequence. e.pred and e.succ stay set for
        // cursors standing on it.
        e.source.unlinkOut(e);
        e.target.unlinkIn(e);
        for (Edge f = e.succ; f != null; f = f.succ) {
            f.index--;
        }
        if (e.pred == null) {
            firstEdge = e.succ;
        } else {
            e.pred.succ = e.succ;
        }
        if (e.succ == null) {
            lastEdge = e.pred;
        } else {
            e.succ.pred = e.pred;
        }
        e.graph = null;
        edgeCount--;
    }

    /** A cursor over the nodes of the graph; it reads the sequence live. */
    class GraphNodeCursor implements NodeCursor {
        /**
         * Set to the first node when the cursor is made; call next() and prev() only while ok().
         */
        private Node current = firstNode;

        public boolean ok() {
            return current != null;
        }

        public boolean valid() {
            return current != null;
        }

        public void next() {
            current = current.succ;
        }

        public void prev() {
            current = current.pred;
        }

        public void toFirst() {
            current = firstNode;
        }

        public void toLast() {
            current = lastNode;
        }

        public int size() {
            return nodeCount;
        }

        public Node node() {
            return current;
        }

        public Node current() {
            return current;
        }
    }

    /** A cursor over the edges of the graph; it reads the sequence live. */
    class GraphEdgeCursor implements EdgeCursor {
        private Edge current = firstEdge;

        public boolean ok() {
            return current != null;
        }

        public boolean valid() {
            return current != null;
        }

        public void next() {
            current = current.succ;
        }

        public void step() {
            next();
        }

        /**
         * Call only while ok(); from the last edge it goes to firstEdge.
         */
        public void cyclicNext() {
            current = current.succ != null ? current.succ : firstEdge;
        }

        public void prev() {
            current = current.pred;
        }

        public void toFirst() {
            current = firstEdge;
        }

        public void toLast() {
            current = lastEdge;
        }

        public int size() {
            return edgeCount;
        }

        public Edge edge() {
            return current;
        }

        public Edge current() {
            return current;
        }
    }

    // ---- added for the circular layout

    /** The number of nodes shown now (those of the part of the graph being worked on). */
    public int componentSize() {
        return nodeCount();
    }

    /** Sorts the in- and out-edges of every node by the double values of the map, smallest first. */
    public void setEdgeOrder(final EdgeData order) {
        Comparator byValue = new Comparator() {
            public int compare(Object a, Object b) {
                // Smaller values come first. Collections.sort is stable, so edges with equal
                // values keep their order.
                return Double.compare(order.getDouble(a), order.getDouble(b));
            }
        };
        sortEdges(byValue, byValue);
    }

    /** Tells the listeners that a batch of changes starts; {@link #firePostEvent()} ends it. */
    public void firePreEvent() {
        fire(GraphEvent.PRE_EVENT, null);
    }

    /** Tells the listeners that the batch of changes begun by {@link #firePreEvent()} ends. */
    public void firePostEvent() {
        fire(GraphEvent.POST_EVENT, null);
    }

    // ---- marks and re-insertion

    private final java.util.LinkedHashSet markedEdges = new java.util.LinkedHashSet();

    /** Puts a hidden edge back (as {@link #reInsertEdge}). */
    public void addEdge(Edge e) {
        reInsertEdge(e);
    }

    /** Marks the edge; the mark stays until {@link #unmarkEdge}. */
    public void markEdge(Edge e) {
        // A set, so marking twice changes nothing. Removing or changing the edge does not drop its
        // mark.
        markedEdges.add(e);
    }

    public void unmarkEdge(Edge e) {
        markedEdges.remove(e);
    }

    public boolean isMarked(Edge e) {
        return markedEdges.contains(e);
    }

    /** The marked edges, in the order they were marked. */
    public EdgeList markedEdges() {
        EdgeList list = new EdgeList();
        // A new list on each call; changing it does not mark or unmark edges.
        list.addAll(markedEdges);
        return list;
    }

    /**
     * Cuts the edge at a node: it now runs from source to the given node, and it counts as a
     * segment ({@link Edge#isSegment()}).
     */
    public void splitNode(Edge e, Node source, Node newTarget) {
        changeEdge(e, source, newTarget);
        // Set after POST_EDGE_CHANGE has fired, so listeners still see the old flag.
        e.segment = true;
    }

    public NodeMap2 getProperty(Object key) {
        return getDataProvider(key);
    }

    // ---- edge order

    /**
     * Moves the edge within the out-edge list of its source and the in-edge list of its target:
     * after (0) or before (1) the reference edge of each list. A null reference leaves that list
     * as it is.
     */
    public void moveEdge(Edge e, Edge refOut, Edge refIn, int dirOut, int dirIn) {
        relinkEdge(e, e.source, refOut, dirOut, e.target, refIn, dirIn);
    }

    /** Like {@link #moveEdge}, with 0 meaning before and 1 after the reference edge. */
    public void reroute(Edge e, Edge refOut, Edge refIn, int dirOut, int dirIn) {
        // Swaps 0 and 1. Any other value still means after, since 1 - dir is then not 1.
        moveEdge(e, refOut, refIn, 1 - dirOut, 1 - dirIn);
    }

    /**
     * Gives the edge new ends and puts it after (0) or before (1) the reference edge of the new
     * source's out-edges and of the new target's in-edges. A null reference appends the edge to a
     * list of a new end and leaves it in place at an end that stays.
     */
    public void relinkEdge(Edge e, Node source, Edge refOut, int dirOut, Node target, Edge refIn, int dirIn) {
        // Compared before any field changes. A reordering at the same ends fires no events.
        boolean changed = source != e.source || target != e.target;
        if (changed) {
            fire(GraphEvent.PRE_EDGE_CHANGE, e);
        }
        // A reference equal to the edge itself counts as none, since placing the edge next to
        // itself would link it to itself.
        if (source != e.source || refOut != null && refOut != e) {
            e.source.unlinkOut(e);
            e.source = source;
            // linkOut appends the edge, so placeOut always starts from the last position; refOut
            // must already be an out-edge of the new source.
            source.linkOut(e);
            if (refOut != null && refOut != e) {
                placeOut(source, e, refOut, dirOut == 1);
            }
        }
        if (target != e.target || refIn != null && refIn != e) {
            e.target.unlinkIn(e);
            e.target = target;
            target.linkIn(e);
            if (refIn != null && refIn != e) {
                placeIn(target, e, refIn, dirIn == 1);
            }
        }
        if (changed) {
            fire(GraphEvent.POST_EDGE_CHANGE, e);
        }
    }

    // moves e, the last out-edge of n, next to ref
    private static void placeOut(Node n, Edge e, Edge ref, boolean before) {
        // Taking e out lowers outDegree, but e goes straight back in, so the count is restored.
        n.unlinkOut(e);
        n.outDegree++;
        // Before: between ref's predecessor and ref. After: between ref and its successor. A null
        // neighbour makes e the first or last edge of the list.
        Edge prev = before ? ref.prevOut : ref;
        Edge next = before ? ref : ref.nextOut;
        e.prevOut = prev;
        e.nextOut = next;
        if (prev == null) {
            n.firstOut = e;
        } else {
            prev.nextOut = e;
        }
        if (next == null) {
            n.lastOut = e;
        } else {
            next.prevOut = e;
        }
    }

    // moves e, the last in-edge of n, next to ref
    private static void placeIn(Node n, Edge e, Edge ref, boolean before) {
        n.unlinkIn(e);
        n.inDegree++;
        Edge prev = before ? ref.prevIn : ref;
        Edge next = before ? ref : ref.nextIn;
        e.prevIn = prev;
        e.nextIn = next;
        if (prev == null) {
            n.firstIn = e;
        } else {
            prev.nextIn = e;
        }
        if (next == null) {
            n.lastIn = e;
        } else {
            next.prevIn = e;
        }
    }

    /** Puts a removed edge back; same as {@link #reInsertEdge(Edge)}. */
    public void restoreEdge(Edge e) {
        reInsertEdge(e);
    }

    /** Puts a hidden node back (as {@link #reInsertNode}). */
    public void restoreNode(Node n) {
        reInsertNode(n);
    }
}
