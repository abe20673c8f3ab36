package example;

import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import app.collections.Node;
import dalrarel.A.G.grouping.LayerLayouter;
import dalrarel.A.J.GenericNodeRealizer;
import dalrarel.A.J.Locator;
import dalrarel.A.J.RA;
import dalrarel.A.J.A.T;
import dalrarel.dropsupport.Canvas;
import dalrarel.dropsupport.Graph2D;
import dalrarel.dropsupport.ImageNodeRealizer;
import dalrarel.dropsupport.NodeLabel;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.editor.DoubleOptionItem;
import dalrarel.editor.ImageEntry;
import dalrarel.editor.OptionItem;
import dalrarel.editor.OptionTable;
import dalrarel.editor.ResourceLocalizer;
import dalrarel.layout.organic.OrganicLayouter;
import dalrarel.option.editor.OptionDisplay;
import dalrarel.option.editor.OptionEditors;
import dalrarel.layout.hierarchic.EdgeCreator;
import dalrarel.layout.hierarchic.ResizeHandle;
import dalrarel.layout.hierarchic.TableInputMode;
import dalrarel.layout.hierarchic.TableNode;
import dalrarel.layout.hierarchic.TableNodePainter;
import dalrarel.view.realizer.ConstraintSolver;

/**
 * The window of the view job: a {@link Canvas} showing the graph of the file at its coordinates.
 * Every node is labelled with its label line's text (HTML when it starts with {@code <html>}) or
 * its id (or the text of its text line), gets the node ports of its port lines, and a group node is drawn by an auto-bounds
 * realizer ({@link T}) that sizes itself to its label and its members, and a table node (its
 * table lines) by {@link TableNodePainter}: dragging a row or column header moves it, dragging a
 * row or column border resizes it. A press of the left mouse
 * button selects the node, edge or node port under the pointer, or clears the selection. Beside the
 * view an option panel shows the options of the window's organic layouter; a changed option lays
 * the graph out again, and the images of image nodes are listed below them.
 */
class GraphWindow {
    static final String GROUP_CONFIGURATION = "group";
    static final String TABLE_CONFIGURATION = "table";

    private final Main main;
    final OrganicLayouter layouter = new OrganicLayouter();
    // the feature argument of the view job and its options (see ViewFeatures)
    private final String[] args;

    GraphWindow(Main main) {
        // Without arguments, no view features are passed to ViewFeatures.
        this(main, new String[0]);
    }

    GraphWindow(Main main, String[] args) {
        this.main = main;
        this.args = args;
    }

    /** The view of the graph with its edit mode; it needs no screen. */
    Canvas createView() {
        Graph2D graph = (Graph2D) main.graph;
        for (Iterator it = main.nodes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            String text = (String) main.texts.get(entry.getValue());
            // The label is the node's text line when there is one, otherwise its id.
            graph.getRealizer((Node) entry.getValue()).setLabelText(text != null ? text : (String) entry.getKey());
        }
        for (Iterator it = main.ports.iterator(); it.hasNext(); ) {
            Object[] p = (Object[]) it.next();
            RA port = new RA();
            graph.getRealizer((Node) p[0]).addPort(port);
            // The port's offset comes from the port line and is measured from the node's centre,
            // e.g. 10, -5 is right of and above it.
            port.setLocation(new Locator(((Double) p[1]).doubleValue(), ((Double) p[2]).doubleValue()));
        }
        if (main.groupFlags != null) {
            // Parents are set on the hierarchy before any group realizer is swapped in. T then
            // sizes each group around members that are already known.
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
                    // The group realizer is built from the node's current realizer, so the node
                    // keeps its box and label before being restyled.
                    T group = new T(graph.getRealizer(n));
                    group.setConfiguration(GROUP_CONFIGURATION);
                    group.setFillColor(new Color(230, 230, 230));
                    group.getLabel().setPosition(NodeLabel.TOP);
                    group.setPending(true);
                    graph.setRealizer(n, group);
                }
            }
        }
        if (!main.tables.isEmpty()) {
            // buildTables turns the table nodes' realizers into TableNodes; the cast below needs
            // that to have happened first.
            main.buildTables();
            Map painter = GenericNodeRealizer.getFactory().createDefaultMap();
            painter.put(GenericNodeRealizer.Painter.class, TableNodePainter.createDefaultPainter());
            // The configuration must be registered with the factory before any realizer is set to
            // it.
            GenericNodeRealizer.getFactory().addConfiguration(TABLE_CONFIGURATION, painter);
            for (Iterator it = main.tables.iterator(); it.hasNext(); ) {
                TableNode table = (TableNode) graph.getRealizer((Node) ((Object[]) it.next())[0]);
                table.setConfiguration(TABLE_CONFIGURATION);
                table.setFillColor(new Color(250, 250, 240));
                table.getLabel().setPosition(NodeLabel.TOP);
            }
        }
        Canvas view = new Canvas(graph);
        // a press on a row or column border resizes it, one on its header drags it; the table mode
        // sees each press first, and the mode below does not see the gestures it takes
        TableInputMode tableMode = new TableInputMode();
        tableMode.addEditor(new ResizeHandle());
        tableMode.addEditor(new EdgeCreator());
        view.addViewMode(tableMode);
        view.addViewMode(ViewFeatures.mode(args));
        return view;
    }

    /**
     * The options of the layouter: int items with bounds (preferred edge length, iterations) and a
     * double item (spring constant); a change of one lays the graph out with the new values.
     */
    OptionTable createOptions(final Canvas view) {
        // Deterministic, so the same file and option values always give the same drawing.
        layouter.setDeterministic(true);
        layouter.setAdjustRadius(true);
        final OptionTable table = new OptionTable("ORGANIC_LAYOUTER");
        table.addSection("ORGANIC_LAYOUTER");
        OptionItem[] items = {table.addInt("PREFERRED_EDGE_LENGTH", layouter.getRadius(), 10, 200),
                table.addInt("ITERATIONS", layouter.getIterationCount(), 1, 50),
                table.addDouble("SPRING_CONSTANT", layouter.getSpringConstant(), 0.5, 10)};
        // Only the spring constant is a double; it is shown with one decimal place, e.g. 2.5.
        items[2].setAttribute(DoubleOptionItem.ATTRIBUTE_PRECISION, Integer.valueOf(1));
        PropertyChangeListener relayout = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                // Only changes of an item's value lay the graph out again; other property events
                // are ignored.
                if (OptionItem.PROPERTY_VALUE.equals(e.getPropertyName())) {
                    layouter.setRadius(table.getInt("PREFERRED_EDGE_LENGTH"));
                    layouter.setIterationCount(table.getInt("ITERATIONS"));
                    layouter.setSpringConstant(table.getDouble("SPRING_CONSTANT"));
                    (main.groupFlags != null ? new LayerLayouter(layouter) : layouter).doLayout(view.getGraph2D());
                    view.fitContent();
                    // The views are updated after the fit, so the new drawing is shown at its new
                    // scale.
                    view.getGraph2D().updateViews();
                }
            }
        };
        for (int i = 0; i < items.length; i++) {
            items[i].addPropertyChangeListener(relayout);
        }
        // the images of the image nodes, drawn in the table by ImageCellRenderer
        for (Iterator it = main.nodes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            NodeRealizer r = view.getGraph2D().getRealizer((Node) entry.getValue());
            if (r instanceof ImageNodeRealizer && ((ImageNodeRealizer) r).getImage() != null) {
                // The layouter section is the first section, so the image section is added only
                // once, for the first image node found.
                if (table.getSectionCount() < 2) {
                    table.addSection("NODE_IMAGES");
                }
                // The item is keyed by the node's id and holds the image drawn by its realizer.
                table.addItem(new OptionItem((String) entry.getKey(), new ImageEntry(new ImageIcon(((ImageNodeRealizer) r).getImage()))));
            }
        }
        return table;
    }

    /**
     * Shows the view in a window and waits until the window is closed; what fails in making the
     * window (a HeadlessException without a display) is thrown here.
     */
    void show() {
        final CountDownLatch closed = new CountDownLatch(1);
        Runnable window = new Runnable() {
            public void run() {
                Canvas view = createView();
                JFrame frame = new JFrame("example.Main view");
                // DISPOSE_ON_CLOSE is what makes windowClosed fire; without it the latch is never
                // counted down and show never returns.
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.addWindowListener(new WindowAdapter() {
                    public void windowClosed(WindowEvent e) {
                        closed.countDown();
                    }
                });
                JComponent options = OptionEditors.createPanel(createOptions(view),
                        new OptionDisplay(ResourceLocalizer.getDefault()));
                JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, ViewFeatures.content(view, args), options);
                // All extra width goes to the view; the option panel keeps its preferred width.
                split.setResizeWeight(1.0);
                frame.getContentPane().add(split);
                frame.setSize(1100, 600);
                frame.setVisible(true);
                // The frame is validated first so the view has its final size before fitContent
                // scales the drawing to it.
                frame.validate();
                view.fitContent();
                ViewFeatures.start(view, args);
            }
        };
        // invokeAndWait builds the window on the event thread and returns once it is shown. The
        // await then blocks the calling job until windowClosed counts the latch down.
        try {
            SwingUtilities.invokeAndWait(window);
            closed.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early. The flag is set again and show returns as if the
            // window had closed.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            // The cause is unwrapped so that a HeadlessException reaches the caller as itself,
            // where run turns it into the "needs a display" message.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        }
    }
}
