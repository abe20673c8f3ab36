/*
 * Holds three-way comparisons for primitives, comparator factories that read doubles from a node
 * map, and a top-down merge sort for arrays and lists. A list is sorted by copying it to an array,
 * sorting that, and writing the result back through a list iterator, unless it is a NodeList2,
 * which sorts itself.
 */
package dalrarel.graph.util;

import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import app.collections.Edge;
import app.collections.NodeList2;
import app.collections.NodeMap2;

/**
 * Sorting and comparison helpers. The sorts are stable merge sorts; a null comparator means the
 * natural order of the elements.
 */
public class ArraySorter {
    /** Marks a comparator that is meant for these sorts. */
    public interface Ordering {
    }

    private ArraySorter() {
    }

    public static int compare(int a, int b) {
        return a < b ? -1 : (a > b ? 1 : 0);
    }

    public static int compare(double a, double b) {
        return a < b ? -1 : (a > b ? 1 : 0);
    }

    public static int compare(float a, float b) {
        return a < b ? -1 : (a > b ? 1 : 0);
    }

    public static int compare(byte a, byte b) {
        return a < b ? -1 : (a > b ? 1 : 0);
    }

    public static int compareDoubles(double a, double b) {
        return compare(a, b);
    }

    public static void sort(Object[] array, Comparator comparator) {
        sort(array, 0, array.length, comparator);
    }

    public static void sortArray(Object[] array, Comparator comparator) {
        sort(array, 0, array.length, comparator);
    }

    /** Sorts the elements from index from (inclusive) to index to (exclusive). */
    public static void sort(Object[] array, int from, int to, Comparator comparator) {
        // Ranges of zero or one element are already sorted, so no buffer is allocated.
        if (to - from < 2) {
            return;
        }
        // Only the left half of a range is ever copied out, so this buffer is larger than the
        // merge needs.
        Object[] buffer = new Object[to - from];
        mergeSort(array, buffer, from, to, comparator);
    }

    public static void sort(List list, Comparator comparator) {
        // The comparator is handed to the list's own sort, so order and stability are whatever
        // that sort gives.
        if (list instanceof NodeList2) {
            ((NodeList2) list).sort(comparator);
            return;
        }
        Object[] array = list.toArray();
        sort(array, comparator);
        // Writes back in index order through set, which keeps the list's size and identity; [c, a,
        // b] becomes [a, b, c] in place.
        ListIterator it = list.listIterator();
        for (int i = 0; i < array.length; i++) {
            it.next();
            it.set(array[i]);
        }
    }

    public static void sortList(List list, Comparator comparator) {
        sort(list, comparator);
    }

    /** Orders keys by their double value in the map, ascending. */
    public static Comparator createComparator(final NodeMap2 map) {
        return new Comparator() {
            public int compare(Object a, Object b) {
                return ArraySorter.compare(map.getDouble(a), map.getDouble(b));
            }
        };
    }

    /** Orders edges by the double value of their targets in the map, ascending. */
    public static Comparator createEdgeComparator(final NodeMap2 map) {
        return new Comparator() {
            public int compare(Object a, Object b) {
                return ArraySorter.compare(map.getDouble(((Edge) a).target()), map.getDouble(((Edge) b).target()));
            }
        };
    }

    private static int cmp(Comparator comparator, Object a, Object b) {
        // With a null comparator each element must be Comparable, or the cast throws
        // ClassCastException.
        return comparator == null ? ((Comparable) a).compareTo(b) : comparator.compare(a, b);
    }

    private static void mergeSort(Object[] a, Object[] buffer, int from, int to, Comparator comparator) {
        if (to - from < 2) {
            return;
        }
        // The unsigned shift halves from + to correctly even when the sum overflows int.
        int mid = (from + to) >>> 1;
        mergeSort(a, buffer, from, mid, comparator);
        mergeSort(a, buffer, mid, to, comparator);
        // If the last element of the left run is not greater than the first of the right run, the
        // runs are already in order and the merge is skipped; for example, [1, 3 | 4, 5].
        if (cmp(comparator, a[mid - 1], a[mid]) <= 0) {
            return;
        }
        // Only the left run is copied out; the right run stays in place because the write index k
        // never passes the read index j.
        System.arraycopy(a, from, buffer, 0, mid - from);
        int i = 0;
        int iEnd = mid - from;
        int j = mid;
        int k = from;
        while (i < iEnd && j < to) {
            // The right element wins only when it is strictly smaller, so equal elements keep
            // their left-run order and the sort is stable.
            if (cmp(comparator, a[j], buffer[i]) < 0) {
                a[k++] = a[j++];
            } else {
                a[k++] = buffer[i++];
            }
        }
        // Any rest of the right run is already in its final place, so only the left run has to be
        // drained.
        while (i < iEnd) {
            a[k++] = buffer[i++];
        }
    }

    public static int compareInts(int a, int b) {
        return compare(a, b);
    }
}
