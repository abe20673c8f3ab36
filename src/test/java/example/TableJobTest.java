package example;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JComponent;

import org.junit.jupiter.api.Test;

import dalrarel.dropsupport.Canvas;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.layout.hierarchic.TableNode;

/** The tables of the example: the window's row drag and resize, and the table job. */
class TableJobTest {
    static final String[] TABLE = {"node t 300 260 0 0", "node a 40 30", "node c 40 30", "node d 40 30",
        "table t 3 2", "tablecell a t 0 0", "tablecell c t 1 1", "tablecell d t 2 0", "edge a c"};

    /**
     * A release carries no button modifier and a drag reports NOBUTTON; the world point goes
     * through the view's transform.
     */
    static void mouse(Canvas view, int id, double x, double y) {
        JComponent c = view.getCanvasComponent();
        c.dispatchEvent(new MouseEvent(c, id, 0L, id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK,
                view.toViewCoordX(x), view.toViewCoordY(y), 1, false,
                id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1));
    }

    static void drag(Canvas view, double x1, double y1, double x2, double y2) {
        mouse(view, MouseEvent.MOUSE_PRESSED, x1, y1);
        // A drag step halfway, so that the gesture reaches the end over two move events.
        mouse(view, MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2);
        mouse(view, MouseEvent.MOUSE_DRAGGED, x2, y2);
        mouse(view, MouseEvent.MOUSE_RELEASED, x2, y2);
    }

    static boolean inside(TableNode.RowItem row, NodeRealizer r) {
        // A node counts as inside a row when its centre lies in the row's bounds.
        return row.getBounds().contains(r.getCenterX(), r.getCenterY());
    }

    @Test
    void theTableJobLaysTheNodesOutInsideTheirRowsAndColumnsWhichDoNotOverlap() throws IOException {
        String out = MainTest.run("table", TABLE);
        double[] t = MainTest.values(out, "t");
        String[][] cells = {{"a", "0", "0"}, {"c", "1", "1"}, {"d", "2", "0"}};
        for (String[] cell : cells) {
            double[] n = MainTest.values(out, cell[0]);
            double[] row = MainTest.values(out, "row t " + cell[1]);
            double[] column = MainTest.values(out, "column t " + cell[2]);
            // The node's box lies within the row vertically and within the column horizontally.
            assertTrue(row[1] <= n[1] && n[1] + n[3] <= row[1] + row[3], cell[0]);
            assertTrue(column[0] <= n[0] && n[0] + n[2] <= column[0] + column[2], cell[0]);
        }
        // the rows lie one below the other from below the column header to the bottom of the table
        double y = t[1] + 20;
        for (int i = 0; i < 3; i++) {
            double[] row = MainTest.values(out, "row t " + i);
            assertEquals(y, row[1], 1e-9);
            y += row[3];
        }
        // Summed row heights reach exactly the table's bottom.
        assertEquals(t[1] + t[3], y, 1e-9);
        double[] c0 = MainTest.values(out, "column t 0");
        // Column 1 starts where column 0 ends.
        assertEquals(c0[0] + c0[2], MainTest.values(out, "column t 1")[0], 1e-9);
        // b is wider than its share of the table: it still ends in its own column
        out = MainTest.run("table", "node T 120 100 0 0", "node a 30 30", "node b 70 30", "table T 1 2",
                "tablecell a T 0 0", "tablecell b T 0 1");
        double[] b = MainTest.values(out, "b");
        double[] column = MainTest.values(out, "column T 1");
        assertTrue(column[0] <= b[0] && b[0] + b[2] <= column[0] + column[2], out);
    }

    @Test
    void inTheWindowARowHeaderDragReordersTheRowsAndABorderDragResizesARowNotBelowItsNodes() throws IOException {
        Main m = ViewJobTest.read(TABLE);
        Canvas view = new GraphWindow(m).createView();
        view.setSize(400, 400);
        view.doLayout();
        // At zoom 1 this maps world (x, y) to pixel (x + 10, y + 10); the rows are (260 - 20) / 3
        // = 80 high, so the border at world y 100 is pixel row 110.
        view.setViewPoint2D(-10, -10);
        TableNode table = (TableNode) view.getGraph2D().getRealizer(m.node("t"));
        TableNode.RowItem r0 = table.getTable().getRow(0);
        TableNode.RowItem r1 = table.getTable().getRow(1);
        NodeRealizer a = view.getGraph2D().getRealizer(m.node("a"));
        NodeRealizer c = view.getGraph2D().getRealizer(m.node("c"));

        // painted: the border between the first two rows and that between the columns are lines
        BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        view.paintGraph(g);
        g.dispose();
        // A blue channel under 200 on either side of the border means a dark line was drawn there.
        assertTrue(Math.min(image.getRGB(290, 109) & 0xff, image.getRGB(290, 110) & 0xff) < 200);
        assertTrue(Math.min(image.getRGB(169, 150) & 0xff, image.getRGB(170, 150) & 0xff) < 200);
        // Inside a cell the plain fill colour shows.
        assertEquals(0xfafaf0, image.getRGB(290, 150) & 0xffffff);

        // the first row's header dragged onto the last one's: the first row becomes the last
        drag(view, 10, 60, 10, 220);
        // the table mode alone takes the gesture: the edit mode starts no edge from the table
        assertTrue(view.getDrawables().isEmpty());
        assertEquals(2, r0.getIndex());
        assertEquals(0, r1.getIndex());
        // Row 0 moved down by two rows of 80, so a's centre goes from 60 to 220.
        assertEquals(60 + 160, a.getCenterY(), 1e-9);
        assertTrue(inside(r0, a) && inside(r1, c));

        // the bottom border of the (now) first row dragged down by 30, then far up: it stops at
        // the bottom of its node c
        drag(view, 90, 99, 90, 129);
        assertEquals(110, r1.getHeight(), 1e-9);
        assertEquals(290, table.getHeight(), 1e-9);
        assertEquals(250, a.getCenterY(), 1e-9);
        drag(view, 90, 129, 90, 0);
        // The upward drag is stopped by c's bottom.
        assertEquals(c.getY() + c.getHeight(), r1.getBounds().getMaxY(), 1e-9);
        assertTrue(inside(r1, c) && inside(r0, a));
        // The drags created no edge.
        assertEquals(1, view.getGraph2D().edgeCount());
    }
}
