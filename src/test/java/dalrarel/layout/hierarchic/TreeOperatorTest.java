package dalrarel.layout.hierarchic;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

import app.collections.Node;
import dalrarel.dropsupport.Graph2D;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.view.realizer.ConstraintSolver;

/** The row operations of a table in a graph, with the nodes in its rows. */
class TreeOperatorTest {
    private final Graph2D graph = new Graph2D();
    private final ConstraintSolver hierarchy = new ConstraintSolver(graph);
    private final TableNode table = new TableNode();
    private final TableNode.ItemGroup rows = table.getTable();
    private final Node[] nodes = new Node[3];

    /** Rows 50, 30 and 40 high below a column header of 20, two columns; a node in each row. */
    TreeOperatorTest() {
        Node t = graph.createNode(table);
        hierarchy.convertToGroupNode(t);
        for (int i = 0; i < 3; i++) {
            // Row heights 50, 30 and 40; below the 20 header the rows span 20 to 70, 70 to 100 and
            // 100 to 140.
            rows.addRow(i).setHeight(new double[] {50, 30, 40}[i]);
        }
        rows.addColumn(0);
        rows.addColumn(1);
        // With auto resize off the frame is taken as given, 220 by 140; it is turned on again so
        // that later row changes resize the table.
        table.setAutoResize(false);
        table.setFrame(0, 0, 220, 140);
        table.setAutoResize(true);
        for (int i = 0; i < 3; i++) {
            nodes[i] = graph.createNode();
            hierarchy.setParentNode(nodes[i], t);
            Rectangle2D cell = rows.getRow(i).getBounds();
            // Nodes are 20 by 20, at x 60 or 160 by index parity, centred on their rows: y 45, 85
            // and 120.
            graph.getRealizer(nodes[i]).setFrame(60 + 100 * (i % 2), cell.getCenterY() - 10, 20, 20);
        }
    }

    private double centerY(int i) {
        return graph.getRealizer(nodes[i]).getCenterY();
    }

    /** Each node's centre lies in the row and column of its index. */
    private void assertNodesInRows(TableNode.RowItem... rowOfNode) {
        for (int i = 0; i < nodes.length; i++) {
            NodeRealizer r = graph.getRealizer(nodes[i]);
            assertTrue(rowOfNode[i].getBounds().contains(r.getCenterX(), r.getCenterY()), "node " + i);
            assertTrue(rows.getColumn(i % 2).getBounds().contains(r.getCenterX(), r.getCenterY()), "node " + i);
        }
    }

    @Test
    void reorderingARowChangesTheIndicesAndMovesTheNodesOfTheRowsBetween() {
        TableNode.RowItem r0 = rows.getRow(0);
        TableNode.RowItem r1 = rows.getRow(1);
        TableNode.RowItem r2 = rows.getRow(2);
        // Moving the first row to index 2 gives the order r1, r2, r0; the other two shift up by
        // its 50.
        new TreeOperator().setVerticalIndex(r0, 2);
        assertEquals(2, r0.getIndex());
        assertEquals(0, r1.getIndex());
        assertEquals(1, r2.getIndex());
        // r0 now spans 90 to 140 (centre 115), r1 20 to 50 (35) and r2 50 to 90 (70).
        assertEquals(45 + 70, centerY(0), 1e-9);
        assertEquals(85 - 50, centerY(1), 1e-9);
        assertEquals(120 - 50, centerY(2), 1e-9);
        assertNodesInRows(r0, r1, r2);
        // Reordering keeps the total height.
        assertEquals(140, table.getHeight(), 1e-9);

        // The order becomes r2, r1, r0: r2 spans 20 to 60 (centre 40) and r1 60 to 90 (75); r0
        // stays where it was.
        new TreeOperator().setVerticalIndex(r2, 0);
        assertEquals(0, r2.getIndex());
        assertEquals(2, r0.getIndex());
        assertEquals(35 + 40, centerY(1), 1e-9);
        assertEquals(70 - 30, centerY(2), 1e-9);
        assertNodesInRows(r0, r1, r2);
    }

    @Test
    void aResizeMovesTheNodesBelowAndARowDoesNotShrinkBelowItsMinimumOrWhatItsParentNeeds() {
        // the third row grows by 25: the node in it stays, the table grows by 25
        TreeOperator operator = new TreeOperator();
        TableNode.RowItem last = rows.getRow(2);
        assertTrue(operator.resizeVerticalSide(last, 65, false));
        assertEquals(65, last.getHeight(), 1e-9);
        assertEquals(165, table.getHeight(), 1e-9);
        // The row's top edge does not move, so its node keeps its centre of 120.
        assertEquals(120, centerY(2), 1e-9);
        // the second row grows by 10: the node below it moves down by 10
        assertTrue(operator.resizeVerticalSide(rows.getRow(1), 40, false));
        assertEquals(130, centerY(2), 1e-9);
        // The node in the row above is left alone.
        assertEquals(45, centerY(0), 1e-9);

        // a row 50 high (minimum 20) in a parent 100 high whose minimum is 80 with 40 for its
        // other row: it may shrink by 20 only
        TableNode.RowItem parent = rows.getRow(0);
        TableNode.RowItem row = parent.addRow(0);
        parent.addRow(1).setHeight(40);
        row.setHeight(50);
        parent.setHeight(100);
        parent.setMinimumHeight(80);
        // The parent's limit binds before the row's own minimum of 20: 50 minus (100 minus 80)
        // gives 30.
        assertEquals(30, operator.computeVerticalMinSize(row), 1e-9);
        // One under the limit: the resize is refused and the row keeps its height.
        assertFalse(operator.resizeVerticalSide(row, 29, false));
        assertEquals(50, row.getHeight(), 1e-9);
        assertTrue(operator.resizeVerticalSide(row, 30, false));
        // The parent shrinks with the row, down to exactly its minimum.
        assertEquals(80, parent.getHeight(), 1e-9);
    }

    @Test
    void aRowMovedIntoAnotherRowTakesItsNodesAlongAndTheHeaderWidens() {
        TableNode.RowItem r0 = rows.getRow(0);
        TableNode.RowItem r1 = rows.getRow(1);
        TableNode.RowItem r2 = rows.getRow(2);
        new TreeOperator().reparentRow(r2, r0);
        assertSame(r0, r2.getParent());
        // Only r0 and r1 are left at the top level.
        assertEquals(2, rows.getRowCount());
        // the moved row fills its new parent; the rows' headers are now 40 wide
        assertEquals(50, r2.getHeight(), 1e-9);
        assertEquals(40, table.getLeftInset(), 1e-9);
        // The 20 header plus 50 and 30: r2's 40 no longer adds to the height.
        assertEquals(100, table.getHeight(), 1e-9);
        assertEquals(240, table.getWidth(), 1e-9);
        // Node 2 was in r2 and moves with it into r0's band.
        assertNodesInRows(r0, r1, r2);
    }
}
