package app.collections;

/**
 * A cursor over nodes.
 */
public interface NodeCursor extends Cursor2 {
    /**
     * In NodeList's cursor, node() and current() return the same node.
     */
    Node node();

    Node current();

    boolean valid();
}
