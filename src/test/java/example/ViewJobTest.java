/*
 * Builds a Main from graph lines written to a temporary file and takes the Canvas of the view job
 * from GraphWindow without showing a window. It drives that canvas by posting mouse presses to its
 * canvas component, at world points converted with toViewCoordX and toViewCoordY. One test checks
 * how group realizers size themselves around their members and labels, and which node or edge a
 * press selects, hidden ones included. The other runs the view job with no display and expects one
 * status line within ten seconds.
 */
package example;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import javax.swing.JComponent;

import org.junit.jupiter.api.Test;

import app.collections.Edge;
import app.collections.Node;
import dalrarel.dropsupport.Canvas;
import dalrarel.dropsupport.Graph2D;
import dalrarel.dropsupport.NodeRealizer;

/** The view job without its window: the Canvas of the job, clicked through its canvas component. */
class ViewJobTest {
    /**
     * The lines are joined with newlines and written as UTF-8 before m.read takes the path, and
     * the file is removed when the JVM exits.
     */
    static Main read(String... lines) throws IOException {
        File f = File.createTempFile("graph", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), String.join("\n", lines).getBytes("UTF-8"));
        Main m = new Main(new Graph2D());
        m.read(f.getPath());
        return m;
    }

    /**
     * Only a press with button 1 down is posted, with no release, which is all a selection click
     * needs here.
     */
    static void press(Canvas view, double x, double y) {
        JComponent c = view.getCanvasComponent();
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON1_DOWN_MASK,
                view.toViewCoordX(x), view.toViewCoordY(y), 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void aPressSelectsTheNodeOrEdgeUnderThePointerAndHiddenNodesAreNotHit() throws IOException {
        Main m = read("node a 40 40 0 0", "node b 40 40 200 0", "node g 10 10 0 0",
                "group g a", "text g <html><b>group</b> g</html>", "edge a b", "node h 10 10 300 0", "group h");
        Canvas view = new GraphWindow(m).createView();
        view.setSize(400, 300);
        view.doLayout();
        view.fitContent();
        Graph2D graph = view.getGraph2D();
        Node a = m.node("a");
        Node b = m.node("b");
        Edge ab = (Edge) m.edges.get(0);

        // the group's realizer sizes itself to its member and its label above it, with 15 around
        NodeRealizer g = graph.getRealizer(m.node("g"));
        double labelWidth = g.getLabel().getWidth();
        double labelHeight = g.getLabel().getHeight();
        assertTrue(labelWidth > 40 && labelHeight > 10);
        // The 30 is 15 of padding on each side of the label.
        assertEquals(labelWidth + 30, g.getWidth(), 1e-9);
        assertEquals(20, g.getCenterX(), 1e-9);
        assertEquals(-15 - labelHeight, g.getY(), 1e-9);
        // Member a spans y 0 to 40, so 15 below it gives 55, and the top lies the label's height
        // above -15.
        assertEquals(55, g.getY() + g.getHeight(), 1e-9);
        // without members it sizes itself to its label about its centre
        NodeRealizer h = graph.getRealizer(m.node("h"));
        assertEquals(h.getLabel().getWidth() + 30, h.getWidth(), 1e-9);
        assertEquals(h.getLabel().getHeight() + 30, h.getHeight(), 1e-9);
        // h is 10 wide at x 300, so its centre is 305.
        assertEquals(305, h.getCenterX(), 1e-9);

        // 220,20 lies inside b, which spans 200 to 240 and 0 to 40.
        press(view, 220, 20);
        assertTrue(graph.isNodeSelected(b));
        // 120,20 lies in the gap between a and b, where the edge a-b runs.
        press(view, 120, 20);
        assertTrue(graph.isEdgeSelected(ab));
        assertFalse(graph.isNodeSelected(b));
        press(view, 20, 20);
        assertTrue(graph.isNodeSelected(a));
        assertFalse(graph.isEdgeSelected(ab));
        // 120,150 lies below every element, so the press clears both selections.
        press(view, 120, 150);
        assertFalse(graph.selectedNodes().ok() || graph.selectedEdges().ok());

        // a hidden node is not hit unless the view asks for hidden elements
        graph.getRealizer(b).setVisible(false);
        press(view, 220, 20);
        assertFalse(graph.isNodeSelected(b));
        view.putClientProperty("Graph2DView.hitTestInvisibleElements", Boolean.TRUE);
        press(view, 220, 20);
        assertTrue(graph.isNodeSelected(b));
    }

    @Test
    void withoutADisplayTheJobEndsWithOneLineAndAStatus() {
        // assertTimeoutPreemptively runs the job on another thread and fails after 10 seconds
        // instead of hanging the suite.
        String out = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> MainTest.run("view", "node a 1 1"));
        assertEquals("status 2: view needs a display: start a virtual one, e.g. Xvfb :99 & and DISPLAY=:99\n", out);
    }
}
