package dalrarel.graph.geom;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Finds the pairs of items whose bounding boxes intersect, with a sweep line that runs over x.
 * Touching boxes count as intersecting; the handler makes the exact test.
 */
public final class PlacementSolver {
    private PlacementSolver() {
    }

    /** Receives one pair of items whose bounding boxes intersect. */
    public interface PlacementHandler {
        void handle(Object a, Object b);
    }

    /**
     * Calls handler.handle(a, b) once for every unordered pair of items of the list whose
     * {@link Placeable#getBounds() bounds} intersect. The items are visited in order of their
     * left border. An item stays active until the sweep line passes its right border, and each
     * new item is tested against the active ones only.
     */
    public static void solve(List items, PlacementHandler handler) {
        int n = items.size();
        final Object[] item = items.toArray();
        final NodeRectangle[] box = new NodeRectangle[n];
        // Indices are sorted rather than items, so box[i] stays matched to item[i].
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            box[i] = ((Placeable) item[i]).getBounds();
            order[i] = Integer.valueOf(i);
        }
        // Arrays.sort on objects is stable, so items with the same left border keep their list
        // order.
        Arrays.sort(order, new Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(box[((Integer) a).intValue()].x, box[((Integer) b).intValue()].x);
            }
        });
        // active items, and the same items ordered by their right border for removal
        Set active = new LinkedHashSet();
        // PriorityQueue rejects an initial capacity below 1, hence max(1, n) for an empty list.
        PriorityQueue byRight = new PriorityQueue(Math.max(1, n), new Comparator() {
            public int compare(Object a, Object b) {
                NodeRectangle ra = box[((Integer) a).intValue()];
                NodeRectangle rb = box[((Integer) b).intValue()];
                return Double.compare(ra.x + ra.width, rb.x + rb.width);
            }
        });
        for (int k = 0; k < n; k++) {
            Integer current = order[k];
            NodeRectangle r = box[current.intValue()];
            while (!byRight.isEmpty()) {
                NodeRectangle first = box[((Integer) byRight.peek()).intValue()];
                // Only boxes whose right border lies strictly left of r.x leave. Later items start
                // at r.x or further right, so removed boxes meet none of them, and touching boxes
                // stay.
                if (first.x + first.width >= r.x) {
                    break;
                }
                // The polled Integer equals the one held in active, so remove finds it.
                active.remove(byRight.poll());
            }
            // LinkedHashSet iterates in insertion order, so calls come in sweep order. Each pair
            // is reported once: the earlier active item first, the new item second.
            for (Object o : active) {
                NodeRectangle other = box[((Integer) o).intValue()];
                // A closed y test, matching NodeRectangle.intersects; active items already overlap
                // r on x.
                if (other.y <= r.y + r.height && r.y <= other.y + other.height) {
                    handler.handle(item[((Integer) o).intValue()], item[current.intValue()]);
                }
            }
            active.add(current);
            byRight.add(current);
        }
    }

    /** Same as {@link #solve(List, PlacementHandler)}. */
    public static void sweep(List items, PlacementHandler handler) {
        solve(items, handler);
    }

    /** Same as {@link #solve(List, PlacementHandler)}. */
    public static void findIntersections(List items, PlacementHandler handler) {
        solve(items, handler);
    }

    /** Same as {@link #solve(List, PlacementHandler)}. */
    public static void findOverlaps(List items, PlacementHandler handler) {
        solve(items, handler);
    }
}
