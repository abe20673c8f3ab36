/*
 * Exercises the collection layer through its public calls: a linked list of cells with cursors,
 * typed node and edge lists, stable array sorting, and node and edge maps kept either by hash or
 * in plain arrays. Each test builds its data fresh, so none depends on another's order.
 */
package app.collections;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import dalrarel.graph.util.ArraySorter;
import dalrarel.graph.util.DataMapFactory;

class NodeListTest {
    @Test
    void cellsLinkAndUnlinkAndCursorsFollowThem() {
        NodeList2 list = new NodeList2();
        EdgeBend b = list.addLast("b");
        list.addFirst("a");
        // The cell returned by addLast is the anchor for addAfter and later for unlink.
        list.addAfter("c", b);
        assertEquals("[a,b,c]", list.toString());
        list.unlink(b);
        assertEquals("[a,c]", list.toString());
        assertSame(list.lastNode(), list.firstNode().next());
        Cursor2 c = list.cursor();
        c.toLast();
        assertEquals("c", c.current());
        c.prev();
        assertEquals("a", c.current());
        // Index 0 prepends; index 4 equals the size after that insert (x,y,a,c), so z is appended.
        list.addAll(0, java.util.Arrays.asList("x", "y"));
        list.addAll(4, java.util.Arrays.asList("z"));
        assertEquals("[x,y,a,c,z]", list.toString());
        NodeList2 empty = new NodeList2();
        empty.addAll(0, java.util.Arrays.asList("a"));
        assertEquals("[a]", empty.toString());
    }

    @Test
    void typedListsGiveTypedCursorsThatCanRemove() {
        GraphFlags g = new GraphFlags();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode();
        NodeList nodes = new NodeList(g.nodes());
        NodeCursor nc = nodes.nodes();
        nc.next();
        nodes.removeAt(nc);
        // Removing at the cursor must not strand it: the next step still lands on c.
        nc.next();
        assertSame(c, nc.node());
        assertSame(a, nodes.pop());
        assertSame(c, nodes.peekFirst());
        EdgeList edges = new EdgeList(g.createEdge(a, b));
        edges.add(g.createEdge(b, c));
        EdgeCursor ec = edges.edges();
        ec.toLast();
        // On the last edge a cyclic step wraps to the first.
        ec.cyclicNext();
        assertSame(edges.firstEdge(), ec.edge());
    }

    @Test
    void sortIsStableAndNullMeansNaturalOrder() {
        Object[] items = {"b2", "a1", "b1", "a2"};
        ArraySorter.sort(items, (x, y) -> ((String) x).charAt(0) - ((String) y).charAt(0));
        // Only first letters are compared, so b2 stays before b1: the sort is stable.
        assertArrayEquals(new Object[] {"a1", "a2", "b2", "b1"}, items);
        NodeList2 list = new NodeList2(new Object[] {3, 1, 2});
        list.sort(null);
        assertEquals("[1,2,3]", list.toString());
        Integer[] part = {9, 3, 2, 1, 0};
        ArraySorter.sort(part, 1, 4, null);
        // Only indices 1 to 3 are sorted: 3,2,1 become 1,2,3 while 9 and 0 stay.
        assertArrayEquals(new Integer[] {9, 1, 2, 3, 0}, part);
    }

    @Test
    void mapsHoldValuesByKeyOrByIndex() {
        GraphFlags g = new GraphFlags();
        Node a = g.createNode(), b = g.createNode();
        NodeMap hashed = g.createNodeMap();
        hashed.setInt(b, 7);
        assertEquals(7, hashed.getInt(b));
        // A key never set reads as 0 and false.
        assertEquals(0, hashed.getInt(a));
        assertFalse(hashed.getBool(a));
        double[] values = new double[2];
        NodeMap indexed = DataMapFactory.createNodeMap(values);
        indexed.setDouble(b, 2.5);
        // The array backs the map: b, the second node made, is stored at index 1.
        assertEquals(2.5, values[1]);
        assertEquals(2.5, indexed.get(b));
        EdgeData flags = DataMapFactory.createEdgeMap(new boolean[1]);
        Edge e = g.createEdge(a, b);
        flags.setBool(e, true);
        assertTrue(flags.getBool(e));
    }
}
