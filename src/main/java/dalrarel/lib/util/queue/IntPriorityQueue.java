package dalrarel.lib.util.queue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeMap2;
import dalrarel.graph.base.DataAcceptor;

/**
 * A priority queue of objects with int priorities, smallest first; among equal priorities the
 * one added first comes first. Priorities can be changed while an object is queued.
 */
public class IntPriorityQueue {
    /**
     * This is a binary heap: the children of i are at 2i+1 and 2i+2. Each entry records its
     * position, so update and remove find it without searching.
     */
    private final List heap = new ArrayList();
    /**
     * There is one entry per object, so an object is to be added only while it is not queued.
     */
    private final Map entries = new HashMap();
    private long added;

    /** A queue of the nodes of the given graph. */
    public IntPriorityQueue(GraphFlags graph) {
    }

    /** A queue for about the given number of objects; the queue keeps its own bookkeeping, not the maps. */
    public IntPriorityQueue(int capacity, NodeMap2 provider, DataAcceptor acceptor) {
    }

    public void add(Object o, int priority) {
        // The long sequence number breaks ties, so the object added first comes first; clear does
        // not reset it.
        Entry e = new Entry(o, priority, added++);
        e.pos = heap.size();
        heap.add(e);
        entries.put(o, e);
        up(e.pos);
    }

    /** Gives a queued object a new priority. */
    public void update(Object o, int priority) {
        // An object that is not queued gives null here, and the next line throws.
        Entry e = (Entry) entries.get(o);
        e.priority = priority;
        // The new priority may be lower or higher; only one of up and down moves the entry.
        up(e.pos);
        down(e.pos);
    }

    public int getPriority(Object o) {
        return ((Entry) entries.get(o)).priority;
    }

    public boolean contains(Object o) {
        return entries.containsKey(o);
    }

    public boolean isEmpty() {
        return heap.isEmpty();
    }

    public int size() {
        return heap.size();
    }

    public void clear() {
        heap.clear();
        entries.clear();
    }

    /** The object with the smallest priority, left in the queue. */
    public Object getMin() {
        // On an empty queue, ArrayList.get(0) throws.
        return ((Entry) heap.get(0)).item;
    }

    public Node nextNode() {
        return (Node) getMin();
    }

    /** Takes the object with the smallest priority out of the queue. */
    public Object remove() {
        Object o = getMin();
        remove(o);
        return o;
    }

    public Object removeMin() {
        return remove();
    }

    public void remove(Object o) {
        Entry e = (Entry) entries.remove(o);
        int last = heap.size() - 1;
        // The last entry fills the hole. It may be smaller than its new parent or larger than its
        // children, so it is sifted both ways.
        if (e.pos != last) {
            Entry moved = (Entry) heap.get(last);
            heap.set(e.pos, moved);
            moved.pos = e.pos;
            heap.remove(last);
            up(moved.pos);
            down(moved.pos);
        } else {
            heap.remove(last);
        }
    }

    private boolean less(Entry a, Entry b) {
        // Sequence numbers are unique, so no two entries compare equal and the order is total.
        return a.priority < b.priority || a.priority == b.priority && a.seq < b.seq;
    }

    private void swap(int i, int j) {
        Entry a = (Entry) heap.get(i);
        Entry b = (Entry) heap.get(j);
        heap.set(i, b);
        heap.set(j, a);
        a.pos = j;
        b.pos = i;
    }

    private void up(int i) {
        while (i > 0) {
            int parent = (i - 1) / 2;
            if (!less((Entry) heap.get(i), (Entry) heap.get(parent))) {
                return;
            }
            swap(i, parent);
            i = parent;
        }
    }

    private void down(int i) {
        int n = heap.size();
        while (true) {
            int smallest = i;
            int l = 2 * i + 1;
            int r = l + 1;
            if (l < n && less((Entry) heap.get(l), (Entry) heap.get(smallest))) {
                smallest = l;
            }
            if (r < n && less((Entry) heap.get(r), (Entry) heap.get(smallest))) {
                smallest = r;
            }
            if (smallest == i) {
                return;
            }
            swap(i, smallest);
            i = smallest;
        }
    }

    private static final class Entry {
        final Object item;
        int priority;
        final long seq;
        int pos;

        Entry(Object item, int priority, long seq) {
            this.item = item;
            this.priority = priority;
            this.seq = seq;
        }
    }
}
