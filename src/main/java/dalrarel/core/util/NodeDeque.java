/*
 * Keeps nodes in a linked list, appending at the tail and taking from the head, so they come out
 * in the order they were added; null is stored like any node.
 */
package dalrarel.core.util;

import java.util.LinkedList;

import app.collections.Node;

/**
 * A first-in first-out queue of nodes; null may be queued as a marker.
 */
public class NodeDeque {
    private final LinkedList items = new LinkedList();

    public NodeDeque() {
    }

    /**
     * The capacity is ignored; the list grows as needed.
     */
    public NodeDeque(int capacity) {
    }

    public void addLast(Node n) {
        items.addLast(n);
    }

    public void add(Node n) {
        items.addLast(n);
    }

    public void append(Node n) {
        items.addLast(n);
    }

    /**
     * Throws NoSuchElementException when the queue is empty, as LinkedList.removeFirst does.
     */
    public Node removeFirst() {
        return (Node) items.removeFirst();
    }

    public Node pop() {
        return (Node) items.removeFirst();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int size() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }
}
