package example;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import app.collections.Node;
import dalrarel.A.J.EditMode;
import dalrarel.A.J.GenericNodeRealizer;
import dalrarel.A.J.Locator;
import dalrarel.A.J.RA;
import dalrarel.A.J.A.T;
import dalrarel.dropsupport.Canvas;
import dalrarel.dropsupport.Graph2D;
import dalrarel.dropsupport.NodeLabel;
import dalrarel.view.realizer.ConstraintSolver;

/**
 * The window of the view job: a {@link Canvas} showing the graph of the file at its coordinates.
 * Every node is labelled with its label line's text (HTML when it starts with {@code <html>}) or
 * its id (or the text of its text line), gets the node ports of its port lines, and a group node is drawn by an auto-bounds
 * realizer ({@link T}) that sizes itself to its label and its members. A press of the left mouse
 * button selects the node, edge or node port under the pointer, or clears the selection.
 */
class GraphWindow {
    static final String GROUP_CONFIGURATION = "group";

    private final Main main;

    GraphWindow(Main main) {
        this.main = main;
    }

    /** The view of the graph with its edit mode; it needs no screen. */
    Canvas createView() {
        Graph2D graph = (Graph2D) main.graph;
        for (Iterator it = main.nodes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            String text = (String) main.texts.get(entry.getValue());
            graph.getRealizer((Node) entry.getValue()).setLabelText(text != null ? text : (String) entry.getKey());
        }
        for (Iterator it = main.ports.iterator(); it.hasNext(); ) {
            Object[] p = (Object[]) it.next();
            RA port = new RA();
            graph.getRealizer((Node) p[0]).addPort(port);
            port.setLocation(new Locator(((Double) p[1]).doubleValue(), ((Double) p[2]).doubleValue()));
        }
        if (main.groupFlags != null) {
            ConstraintSolver hierarchy = new ConstraintSolver(graph);
            GenericNodeRealizer.getFactory().addConfiguration(GROUP_CONFIGURATION, T.createFactoryMap());
            for (Iterator it = main.nodes.values().iterator(); it.hasNext(); ) {
                Node n = (Node) it.next();
                if (main.parentIds.get(n) != null) {
                    hierarchy.setParentNode(n, main.node((String) main.parentIds.get(n)));
                }
            }
            for (Iterator it = main.nodes.values().iterator(); it.hasNext(); ) {
                Node n = (Node) it.next();
                if (main.groupFlags.getBool(n)) {
                    T group = new T(graph.getRealizer(n));
                    group.setConfiguration(GROUP_CONFIGURATION);
                    group.setFillColor(new Color(230, 230, 230));
                    group.getLabel().setPosition(NodeLabel.TOP);
                    group.setPending(true);
                    graph.setRealizer(n, group);
                }
            }
        }
        Canvas view = new Canvas(graph);
        view.addViewMode(new EditMode());
        return view;
    }

    /** Shows the view in a window and waits until the window is closed. */
    void show() {
        final CountDownLatch closed = new CountDownLatch(1);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Canvas view = createView();
                JFrame frame = new JFrame("example.Main view");
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.addWindowListener(new WindowAdapter() {
                    public void windowClosed(WindowEvent e) {
                        closed.countDown();
                    }
                });
                frame.getContentPane().add(view);
                frame.setSize(800, 600);
                frame.setVisible(true);
                frame.validate();
                view.fitContent();
            }
        });
        try {
            closed.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
