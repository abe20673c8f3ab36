/*
 * Drives the interactive features of the view job through synthetic events. view reads a five-node
 * graph and builds a canvas with GraphWindow for the given feature arguments. The tests then send
 * mouse events to the canvas component or click toolbar buttons found by their tooltips. Positions
 * are given in world units and converted to component pixels, and the shared time counter keeps
 * the event timestamps rising. The field m holds the Main of the current graph, so edge and select
 * can resolve node ids through it.
 */
package example;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.dropsupport.AnimationPlayer;
import dalrarel.dropsupport.Canvas;
import dalrarel.dropsupport.Graph2D;
import dalrarel.dropsupport.Graph2DCopier;
import dalrarel.dropsupport.LayoutEngine;
import dalrarel.dropsupport.MarkerMover;
import dalrarel.dropsupport.NodeLabel;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.dropsupport.ViewAnimationFactory;
import dalrarel.layering.TreeLayouter;

/**
 * The interactive features of the view job (examples/edit.txt) without a window: the job's view
 * and components, driven by synthetic mouse events on the canvas component.
 */
class InteractiveViewJobsTest {
    /**
     * Masks for button 1 held and shift held, which the helpers combine into the events'
     * modifiers.
     */
    static final int LEFT = java.awt.event.InputEvent.BUTTON1_DOWN_MASK;
    static final int SHIFT = java.awt.event.InputEvent.SHIFT_DOWN_MASK;

    /**
     * Set by view, or directly by a test that reads its own graph; edge and select depend on it
     * being set first.
     */
    Main m;

    Canvas view(String... args) throws IOException {
        m = ViewJobTest.read("node a 40 40 50 50", "node b 40 40 250 50", "node c 40 40 50 250",
                "node d 40 40 250 250", "node e 40 40 450 150",
                "edge a b", "edge a c", "edge b d", "edge c d", "edge d e");
        // The size, the layout and a view point of 0, 0 fix the mapping from world to component
        // coordinates that the mouse helpers use.
        Canvas view = new GraphWindow(m, args).createView();
        view.setSize(800, 600);
        view.doLayout();
        view.setViewPoint2D(0, 0);
        return view;
    }

    /**
     * Static and shared: each event adds 10 ms, so timestamps keep rising even across tests.
     */
    static long time = 1000000;

    static void mouse(Canvas view, int id, double x, double y, int modifiers, int button) {
        JComponent c = view.getCanvasComponent();
        // Sends one click with no popup trigger, at the component pixel that corresponds to the
        // given world point.
        c.dispatchEvent(new MouseEvent(c, id, time += 10, modifiers, view.toViewCoordX(x), view.toViewCoordY(y),
                1, false, button));
    }

    /** A press, drags to the points and a release at the last one, 10 ms apart. */
    static void drag(Canvas view, int modifiers, double... xy) {
        // xy holds x, y pairs. The first pair is the press, the pairs between are drags, and the
        // last pair is the release. With a single pair there is no drag, and the release falls at
        // the press point.
        mouse(view, MouseEvent.MOUSE_PRESSED, xy[0], xy[1], LEFT | modifiers, MouseEvent.BUTTON1);
        for (int i = 2; i < xy.length; i += 2) {
            mouse(view, MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1], LEFT | modifiers, MouseEvent.NOBUTTON);
        }
        // The release no longer carries the button-down mask, only the extra modifiers.
        mouse(view, MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1], modifiers, MouseEvent.BUTTON1);
    }

    Edge edge(Graph2D graph, String source, String target) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            // Returns the first edge from source to target, or null if there is none.
            if (ec.edge().source() == m.node(source) && ec.edge().target() == m.node(target)) {
                return ec.edge();
            }
        }
        return null;
    }

    /**
     * Searches depth first in component order and returns the first component whose tooltip text
     * matches, or null.
     */
    static Component find(Container c, String tip) {
        for (Component x : c.getComponents()) {
            if (x instanceof JComponent && tip.equals(((JComponent) x).getToolTipText())) {
                return x;
            }
            Component found = x instanceof Container ? find((Container) x, tip) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A click of the left button on the button: press, release and click. */
    static void click(AbstractButton button) {
        // The size puts the point 5, 5 of the events inside the button.
        button.setSize(20, 20);
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
            // Only the press carries the button-down mask.
            button.dispatchEvent(new MouseEvent(button, id, time += 10, id == MouseEvent.MOUSE_PRESSED ? LEFT : 0,
                    5, 5, 1, false, MouseEvent.BUTTON1));
        }
    }

    @Test
    void navigationButtonsSliderAndFitMoveTheViewAndTheMarkerMoverPansIt() throws IOException {
        Canvas view = view("navigate");
        // The navigation panel is taken as the second child of the job's content.
        Container nav = (Container) ((Container) ViewFeatures.content(view, new String[] {"navigate"})).getComponent(1);
        view.setZoom(2);
        // one click runs the button's action once
        click((AbstractButton) find(nav, "Zoom In"));
        // 2 × 1.1 = 2.2 means the click ran the zoom action exactly once.
        assertEquals(2 * 1.1, view.getZoom(), 1e-9);
        double x = view.getViewPoint2D().x;
        click((AbstractButton) find(nav, "Navigate Right"));
        // A pan of 10 screen pixels is 10 / zoom in world units, about 4.55 at zoom 2.2.
        assertEquals(x + 10 / view.getZoom(), view.getViewPoint2D().x, 1e-9);
        JSlider slider = (JSlider) nav.getComponent(nav.getComponentCount() - 1);
        slider.setValue(-30);
        // A slider value v maps to zoom 10^(v/100), so -30 gives about 0.501.
        assertEquals(Math.pow(10, -0.3), view.getZoom(), 1e-9);
        ((AbstractButton) find(nav, "Toggle Fit Content")).doClick();
        assertEquals(1, view.getZoom(), 1e-9);
        // The graph spans x 50 (a's left side) to 490 (e's right side), so its centre is at 270.
        // The slider reads 0, which matches zoom 1 = 10^0.
        assertEquals(270, view.getCenter().x, 1e-9);
        assertEquals(0, slider.getValue());

        // With the marker at 300, 300 and direction 30, 40, one action step is expected to move
        // the centre x by 0.6 × √50, about 4.24.
        MarkerMover mover = new MarkerMover(view, 300, 300);
        mover.setDirection(30, 40);
        mover.actionPerformed(null);
        assertEquals(270 + 0.6 * Math.sqrt(50), view.getCenter().x, 1e-9);
    }

    @Test
    void aDragFromNodeToNodeCreatesAnEdgeAndReleasesOnEmptySpaceAddBends() throws IOException {
        Canvas view = view("create-edges");
        Graph2D graph = view.getGraph2D();
        // Starts inside b (box 250 to 290, 50 to 90), crosses empty space and ends inside e (450
        // to 490, 150 to 190).
        drag(view, 0, 270, 70, 300, 150, 470, 170);
        assertNotNull(edge(graph, "b", "e"));
        // released on empty space: a bend there, and the creation goes on to the next release
        drag(view, 0, 70, 270, 150, 360, 160, 380);
        // Six edges means the five originals plus b e; the edge from c does not exist until a
        // release on a node.
        assertEquals(6, graph.edgeCount());
        drag(view, 0, 300, 380, 470, 170);
        Edge ce = edge(graph, "c", "e");
        assertEquals(1, graph.getRealizer(ce).bendCount());
        // The bend sits where the first release happened, at 160, 380.
        assertEquals(160, graph.getRealizer(ce).getBend(0).getX(), 1e-9);
        assertEquals(380, graph.getRealizer(ce).getBend(0).getY(), 1e-9);
        // a right click after a drag to empty space removes the bend, a second one cancels
        drag(view, 0, 70, 70, 150, 400);
        mouse(view, MouseEvent.MOUSE_RELEASED, 150, 400, 0, MouseEvent.BUTTON3);
        mouse(view, MouseEvent.MOUSE_RELEASED, 150, 400, 0, MouseEvent.BUTTON3);
        // Seven is the five originals plus b e and c e; the cancelled edge from a adds nothing.
        assertEquals(7, graph.edgeCount());
        assertTrue(view.getDrawables().isEmpty());
    }

    @Test
    void aReleaseOnTheOuterPartOfANodePortEndsTheEdgeAtItsNode() throws IOException {
        // The port on e is given at 20, 0. The release below, at x 492, lies just right of e's
        // box, which spans 450 to 490.
        m = ViewJobTest.read("node a 40 40 50 50", "node e 40 40 450 150", "port e 20 0");
        Canvas view = new GraphWindow(m, new String[] {"create-edges"}).createView();
        view.setSize(800, 600);
        drag(view, 0, 70, 70, 300, 150, 492, 170);
        assertNotNull(edge(view.getGraph2D(), "a", "e"));
    }

    @Test
    void withSnapTheBendsOfAnOrthogonalEdgeSnapToTheCenterLineOfANode() throws IOException {
        Canvas view = view("create-edges", "snap");
        Graph2D graph = view.getGraph2D();
        // the vertical segment dragged to x 463 snaps to the centre line x 470 of e
        drag(view, 0, 70, 270, 150, 350, 463, 360);
        // The second drag ends in e. The bend takes x 470 from the snap and y 270, which is c's
        // centre line (box 250 to 290).
        drag(view, 0, 400, 300, 470, 180);
        Edge ce = edge(graph, "c", "e");
        assertEquals(470, graph.getRealizer(ce).getBend(0).getX(), 1e-9);
        assertEquals(270, graph.getRealizer(ce).getBend(0).getY(), 1e-9);
        // a release on empty space keeps its bend, and a new corner after it follows the pointer
        drag(view, 0, 470, 170, 472, 200, 400, 350, 360, 400);
        // The pointer moves away before the next press, so the corner after the kept bend follows
        // it.
        mouse(view, MouseEvent.MOUSE_MOVED, 300, 200, 0, MouseEvent.NOBUTTON);
        // A single pair presses and releases inside b, which ends the edge there.
        drag(view, 0, 270, 70);
        assertEquals("[(470.0, 170.0), (470.0, 400.0), (360.0, 400.0), (360.0, 70.0), (270.0, 70.0)]",
                java.util.Arrays.toString(graph.getPath(edge(graph, "e", "b")).getPoints()));
        // a right click takes that bend back with its corner, a second one cancels
        drag(view, 0, 470, 170, 472, 200, 400, 350, 360, 400);
        mouse(view, MouseEvent.MOUSE_RELEASED, 360, 400, 0, MouseEvent.BUTTON3);
        mouse(view, MouseEvent.MOUSE_RELEASED, 360, 400, 0, MouseEvent.BUTTON3);
        // Still seven: c e and e b are added to the five originals, and the cancelled edge adds
        // nothing.
        assertEquals(7, graph.edgeCount());
        assertTrue(view.getDrawables().isEmpty());
    }

    @Test
    void aDragFromAnEdgeToANodeReroutesItAndANewLabelIsAligned() throws IOException {
        Canvas view = view("edit");
        Graph2D graph = view.getGraph2D();
        // 170, 70 lies on the straight edge a b, between a's box (50 to 90) and b's box (250 to
        // 290); the drag ends inside e.
        drag(view, 0, 170, 70, 300, 120, 470, 170);
        assertNull(edge(graph, "a", "b"));
        assertNotNull(edge(graph, "a", "e"));
        assertNotNull(edge(graph, "e", "b"));
        // the edit mode hands a drag from an unselected node to its edge creation mode
        drag(view, 0, 70, 270, 150, 200, 270, 70);
        assertNotNull(edge(graph, "c", "b"));

        // a shift drag from node c places a new label; near the node's centre line it snaps to it
        drag(view, SHIFT, 75, 265, 100, 230, 72, 215);
        NodeRealizer c = graph.getRealizer(m.node("c"));
        NodeLabel label = c.getLabel(c.labelCount() - 1);
        assertEquals("label 2", label.getText());
        assertEquals(70, label.getBox().getX() + label.getBox().getWidth() / 2, 1e-9);
        assertEquals(215, label.getBox().getY() + label.getBox().getHeight() / 2, 1e-9);
        assertTrue(view.getDrawables().isEmpty());
        // shift let go before the button: the release ends the label gesture, a plain drag makes an edge
        mouse(view, MouseEvent.MOUSE_PRESSED, 75, 265, LEFT | SHIFT, MouseEvent.BUTTON1);
        mouse(view, MouseEvent.MOUSE_DRAGGED, 100, 230, LEFT | SHIFT, MouseEvent.NOBUTTON);
        mouse(view, MouseEvent.MOUSE_RELEASED, 100, 230, 0, MouseEvent.BUTTON1);
        assertTrue(view.getDrawables().isEmpty());
        drag(view, 0, 470, 170, 300, 200, 70, 270);
        assertNotNull(edge(graph, "e", "c"));
    }

    /** Selects the node alone on the event thread, then waits until the derived graph has count nodes. */
    void select(final Graph2D graph, final String id, Graph2D derived, int count) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                graph.unselectAll();
                graph.setSelected(m.node(id), true);
            }
        });
        final int[] n = new int[1];
        // Polls up to 100 times at 20 ms intervals, about 2 s, reading the count on the event
        // thread. If the count never matches, it returns quietly and the caller's asserts fail.
        for (int i = 0; i < 100 && n[0] != count; i++) {
            Thread.sleep(20);
            SwingUtilities.invokeAndWait(() -> n[0] = derived.nodeCount());
        }
    }

    @Test
    void theDerivedViewShowsTheNeighbourhoodOfTheSelectionLaidOut() throws Exception {
        Canvas view = view("derived");
        Graph2D graph = view.getGraph2D();
        Graph2D derived = ViewFeatures.derivedView(graph).getGraph2D();
        // d's neighbours are b, c and e, giving four nodes and three edges; a's neighbours b and c
        // give three nodes and two edges.
        select(graph, "d", derived, 4);
        assertEquals(4, derived.nodeCount());
        assertEquals(3, derived.edgeCount());
        // laid out: the boxes do not overlap
        for (NodeCursor n1 = derived.nodes(); n1.ok(); n1.next()) {
            // Every ordered pair of distinct nodes is tested, so each pair is checked twice.
            for (NodeCursor n2 = derived.nodes(); n2.ok(); n2.next()) {
                if (n1.node() != n2.node()) {
                    assertFalse(derived.getRealizer(n1.node()).getBoundingBox().intersects(
                            derived.getRealizer(n2.node()).getBoundingBox()));
                }
            }
        }
        select(graph, "a", derived, 3);
        assertEquals(3, derived.nodeCount());
        assertEquals(2, derived.edgeCount());
    }

    @Test
    void theMorphEndsInTheTargetLayoutAndTheZoomToFitInTheFittedView() throws IOException {
        Canvas view = view("animate");
        Graph2D graph = view.getGraph2D();
        // The target is a copy of the graph laid out as a tree, and the morph is played on the
        // live graph. The asserts run right after animate, so they need the morph finished by
        // then.
        Graph2D target = (Graph2D) new Graph2DCopier().copy(graph);
        new LayoutEngine().doLayout(target, new TreeLayouter());
        AnimationPlayer player = new AnimationPlayer();
        ViewAnimationFactory animations = new ViewAnimationFactory(view);
        player.animate(animations.createMorphAnimation(graph, target, 60));
        NodeCursor tc = target.nodes();
        // Nodes and edges are paired by cursor order, so the copy must keep the order of the
        // original.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next(), tc.next()) {
            assertEquals(target.getRealizer(tc.node()).getBoundingBox(), graph.getRealizer(nc.node()).getBoundingBox());
        }
        EdgeCursor tec = target.edges();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next(), tec.next()) {
            assertArrayEquals(target.getPath(tec.edge()).getPoints(), graph.getPath(ec.edge()).getPoints());
        }
        // Zoom 3 gives the fit animation a real change to make before its result is checked.
        view.setZoom(3);
        player.animate(animations.createFitContentAnimation(60));
        assertEquals(view.getFitZoom(), view.getZoom(), 1e-9);
        assertEquals(graph.getBoundingBox().getCenterX(), view.getCenter().x, 1e-9);
    }
}
