/*
 * A node is dragged while SnapManager is started with the moved node, empty lists of other items
 * and the node's bounds. snapMouse then pulls a mouse point to the fixed node's centre line x 20
 * when it lies within the snap distance, and shows a guide while it does. The distance counts in
 * screen units, so a higher zoom narrows it in world units. After reset no snapping happens and
 * the canvas holds no drawables.
 */
package dalrarel.dropsupport;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Rectangle2D;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import app.collections.Node;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.util.Converter;

class SnapManagerTest {
    @Test
    void aMovedNodeSnapsToACenterLineWithinTheSnapDistanceInScreenUnits() {
        Graph2D graph = new Graph2D();
        graph.getRealizer(graph.createNode()).setFrame(0, 0, 40, 40);
        Node moved = graph.createNode();
        graph.getRealizer(moved).setFrame(100, 100, 40, 40);
        Canvas view = new Canvas(graph);
        view.setSize(800, 600);
        view.doLayout();
        view.setViewPoint2D(-10, -10);
        SnapManager snap = new SnapManager(view);
        snap.startSnapping(new Point2(120, 120), Collections.singletonList(moved), Collections.EMPTY_LIST,
                Collections.EMPTY_SET, Converter.convert(new Rectangle2D.Double(100, 100, 40, 40)));
        // the centre of the moved node is the mouse point; the fixed node's centre line is x 20
        assertEquals(new Point2(20, 300), snap.snapMouse(new Point2(27, 300)));
        // A snap leaves a guide shown for the centre line.
        assertFalse(snap.getShownGuides().isEmpty());
        // 32 lies 12 from x 20, beyond the 10 units at zoom 1, so the point is kept and the guide
        // is removed.
        assertEquals(new Point2(32, 300), snap.snapMouse(new Point2(32, 300)));
        assertTrue(snap.getShownGuides().isEmpty());
        // at zoom 2 the 10 screen units are 5 world units
        view.setZoom(2);
        view.setViewPoint2D(-10, -10);
        // 27 lies 7 from x 20, more than the 5 world units at zoom 2.
        assertEquals(new Point2(27, 300), snap.snapMouse(new Point2(27, 300)));
        assertEquals(new Point2(20, 300), snap.snapMouse(new Point2(24, 300)));
        snap.reset();
        // The same 24 that snapped just before now comes back unchanged.
        assertEquals(new Point2(24, 300), snap.snapMouse(new Point2(24, 300)));
        assertTrue(view.getDrawables().isEmpty());
    }
}
