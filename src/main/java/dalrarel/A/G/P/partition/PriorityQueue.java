package dalrarel.A.G.P.partition;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A binary heap of entries ordered by their values with a comparator; an entry can be removed or
 * moved after its value (or what the comparator reads for it) changed.
 */
public class PriorityQueue {
    private final Comparator comparator;
    private final ArrayList heap;

    public PriorityQueue(int capacity, Comparator comparator) {
        this.comparator = comparator;
        this.heap = new ArrayList(capacity);
    }

    public boolean isEmpty() {
        return heap.isEmpty();
    }

    public QueueEntry insert(Object value, Object data) {
        QueueEntry entry = new QueueEntry(value, data);
        // Each entry keeps its heap index, so remove and update find it without a search.
        entry.index = heap.size();
        heap.add(entry);
        up(entry.index);
        return entry;
    }

    /** Removes and returns the entry of the least value, or null if the queue is empty. */
    public QueueEntry poll() {
        if (heap.isEmpty()) {
            return null;
        }
        QueueEntry first = (QueueEntry) heap.get(0);
        remove(first);
        return first;
    }

    /** Removes the entry; an entry no longer in the queue is ignored. */
    public void remove(QueueEntry entry) {
        int i = entry.index;
        // An entry that was already removed, or that belongs to another queue, is skipped.
        if (i < 0 || i >= heap.size() || heap.get(i) != entry) {
            return;
        }
        QueueEntry last = (QueueEntry) heap.remove(heap.size() - 1);
        // An index of -1 marks the entry as out of the queue.
        entry.index = -1;
        if (last != entry) {
            heap.set(i, last);
            last.index = i;
            // The last entry moved into the gap may belong above or below it, so both directions
            // are tried.
            down(up(i));
        }
    }

    /** Gives the entry a new value and moves it to its place. */
    public void update(QueueEntry entry, Object value) {
        // The value changes even when the entry is no longer queued.
        entry.value = value;
        if (entry.index >= 0 && entry.index < heap.size() && heap.get(entry.index) == entry) {
            down(up(entry.index));
        }
    }

    private int compare(int i, int j) {
        return comparator.compare(((QueueEntry) heap.get(i)).value, ((QueueEntry) heap.get(j)).value);
    }

    private int up(int i) {
        // The parent of i is at (i - 1) / 2, and the children are at 2i + 1 and 2i + 2.
        while (i > 0 && compare(i, (i - 1) / 2) < 0) {
            swap(i, (i - 1) / 2);
            i = (i - 1) / 2;
        }
        return i;
    }

    private void down(int i) {
        while (true) {
            int least = i;
            int l = 2 * i + 1;
            if (l < heap.size() && compare(l, least) < 0) {
                least = l;
            }
            if (l + 1 < heap.size() && compare(l + 1, least) < 0) {
                least = l + 1;
            }
            if (least == i) {
                return;
            }
            swap(i, least);
            i = least;
        }
    }

    private void swap(int i, int j) {
        QueueEntry a = (QueueEntry) heap.get(i);
        QueueEntry b = (QueueEntry) heap.get(j);
        heap.set(i, b);
        heap.set(j, a);
        a.index = j;
        b.index = i;
    }

    /** An entry of the queue: its value and the data it carries. */
    public static class QueueEntry {
        private Object value;
        private final Object data;
        private int index;

        QueueEntry(Object value, Object data) {
            this.value = value;
            this.data = data;
        }

        public Object getValue() {
            return value;
        }

        public Object getData() {
            return data;
        }
    }
}
