/*
 * Narrows NodeList2 to nodes: the constructors fill the list from a collection, cursor, iterator,
 * array or single node, and the accessors cast the inherited results to Node. Node cursors come
 * from the inner ListNodeCursor.
 */
package app.collections;

import java.util.Iterator;

/**
 * A list of nodes.
 */
public class NodeList extends NodeList2 {
    public NodeList() {
    }

    public NodeList(java.util.Collection nodes) {
        super(nodes);
    }

    public NodeList(Node node) {
        addLast(node);
    }

    public NodeList(app.collections.NodeCursor cursor) {
        super(cursor);
    }

    public NodeList(Iterator iterator) {
        super(iterator);
    }

    public app.collections.NodeCursor nodes() {
        return new ListNodeCursor();
    }

    public app.collections.NodeCursor nodeCursor() {
        return new ListNodeCursor();
    }

    public app.collections.NodeCursor cursor() {
        return new ListNodeCursor();
    }

    public Node peekFirst() {
        return (Node) super.peekFirst();
    }

    public Node peekLast() {
        return (Node) super.peekLast();
    }

    public Node first() {
        return (Node) super.peekFirst();
    }

    public Node last() {
        return (Node) super.peekLast();
    }

    public Node pop() {
        return (Node) super.pop();
    }

    public Node popNode() {
        return (Node) super.pop();
    }

    public Node removeFirst() {
        return (Node) super.pop();
    }

    /**
     * Sized by size() and filled by walking the cells from firstNode() along next; a cell whose
     * data is not a Node throws ClassCastException.
     */
    public Node[] toNodeArray() {
        Node[] result = new Node[size()];
        int i = 0;
        for (EdgeBend cell = firstNode(); cell != null; cell = cell.next) {
            result[i++] = (Node) cell.data;
        }
        return result;
    }

    /**
     * node() and current() both return the data of the cell under the cursor; valid() is the same
     * as ok().
     */
    class ListNodeCursor extends NodeList2.NodeCursor implements app.collections.NodeCursor {
        public Node node() {
            return (Node) node.data;
        }

        public Node current() {
            return (Node) node.data;
        }

        public boolean valid() {
            return ok();
        }
    }

    public NodeList(Node[] nodes) {
        for (int i = 0; i < nodes.length; i++) {
            addLast(nodes[i]);
        }
    }

    /** The nodes of the list as a collection, in list order. */
    public java.util.Collection asCollection() {
        // The nodes are copied into a new ArrayList, so changing the result leaves this list as it
        // is.
        java.util.List result = new java.util.ArrayList();
        for (app.collections.NodeCursor nc = nodes(); nc.ok(); nc.next()) {
            result.add(nc.node());
        }
        return result;
    }
}
