package example;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import app.collections.Edge;
import app.collections.Node;
import dalrarel.A.J.EditMode;
import dalrarel.A.J.j;
import dalrarel.dropsupport.AbstractLayouter;
import dalrarel.dropsupport.AnimationPlayer;
import dalrarel.dropsupport.Canvas;
import dalrarel.dropsupport.DropStateBase;
import dalrarel.dropsupport.EdgeCreationMode;
import dalrarel.dropsupport.Graph2D;
import dalrarel.dropsupport.Graph2DCopier;
import dalrarel.dropsupport.Highlight;
import dalrarel.dropsupport.LabelPositioner;
import dalrarel.dropsupport.LayoutEngine;
import dalrarel.dropsupport.MarkerMover;
import dalrarel.dropsupport.NavigationComponent;
import dalrarel.dropsupport.NodeLabel;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.dropsupport.ShapeNodeRealizer;
import dalrarel.dropsupport.ViewAnimationFactory;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.geom.Point2;
import dalrarel.layering.TreeLayouter;
import dalrarel.layout.labeling.FreeLabelModel;

/**
 * What the view job's feature argument adds to its window: {@code navigate}, {@code create-edges
 * [snap]}, {@code edit}, {@code derived}, {@code drop [split]} and {@code animate} (see README).
 */
final class ViewFeatures {
    private ViewFeatures() {
    }

    static String feature(String[] args) {
        // Without arguments the feature is empty, matches none of the names and gives the plain
        // edit mode and the bare view.
        return args.length > 0 ? args[0] : "";
    }

    /** The mode of the window's view. */
    static dalrarel.dropsupport.EditMode mode(String[] args) {
        if (feature(args).equals("create-edges")) {
            EdgeCreationMode mode = new EdgeCreationMode();
            // snap: orthogonal segments whose bends snap to the snap lines of the SnapManager
            mode.setOrthogonalEdgeCreation(Arrays.asList(args).contains("snap"));
            mode.setSnappingOrthogonalSegments(true);
            return mode;
        }
        return feature(args).equals("edit") ? new SplitAndLabelMode() : new EditMode();
    }

    /** The content of the window: the view with what the feature puts beside it. */
    static JComponent content(Canvas view, String[] args) {
        List options = Arrays.asList(args);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(view, BorderLayout.CENTER);
        if (feature(args).equals("navigate")) {
            panel.add(new NavigationComponent(view), BorderLayout.EAST);
            installPanning(view);
        } else if (feature(args).equals("derived")) {
            Canvas derived = derivedView(view.getGraph2D());
            // Equal preferred widths and a resize weight of 0.5 start the two views side by side
            // at the same size and share extra width between them.
            view.setPreferredSize(new Dimension(400, 600));
            derived.setPreferredSize(new Dimension(400, 600));
            JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, view, derived);
            split.setResizeWeight(0.5);
            panel.add(split, BorderLayout.CENTER);
        } else if (feature(args).equals("drop")) {
            panel.add(palette(view, options.contains("split")), BorderLayout.WEST);
        }
        return panel;
    }

    /** Starts what the feature runs once the window is shown: the animations, on the event thread. */
    static void start(final Canvas view, String[] args) {
        if (feature(args).equals("animate")) {
            // The layout runs on a copy, so the shown graph keeps its positions and the morph goes
            // from them to the copy's.
            Graph2D target = (Graph2D) new Graph2DCopier().copy(view.getGraph2D());
            new LayoutEngine().doLayout(target, new TreeLayouter());
            final AnimationPlayer player = new AnimationPlayer();
            final ViewAnimationFactory animations = new ViewAnimationFactory(view);
            // the morph to the hierarchic layout, then the zoom to fit
            player.animate(animations.createMorphAnimation(view.getGraph2D(), target, 1500), new Runnable() {
                public void run() {
                    player.animate(animations.createFitContentAnimation(800));
                }
            });
        }
    }

    /** A second view that shows the neighbourhood of the selected nodes, laid out, and follows the selection. */
    static Canvas derivedView(Graph2D graph) {
        AbstractLayouter.NeighborhoodLayouter derived = new AbstractLayouter.NeighborhoodLayouter(graph);
        derived.installSelectionListener();
        return new Canvas(derived.getTargetGraph());
    }

    /** A drag with the right button pans the view towards the pointer while the button is held (MarkerMover). */
    static void installPanning(final Canvas view) {
        MouseAdapter panning = new MouseAdapter() {
            MarkerMover mover;
            Timer timer;

            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    mover = new MarkerMover(view, view.toWorldCoordX(e.getX()), view.toWorldCoordY(e.getY()));
                    mover.show();
                    // Every 30 ms, about 33 times a second, the timer fires the mover, so the view
                    // keeps moving while the pointer stays still.
                    timer = new Timer(30, mover);
                    timer.start();
                }
            }

            public void mouseDragged(MouseEvent e) {
                // Only a right press sets the mover; other drags are ignored here.
                if (mover != null) {
                    Point2 from = mover.getPosition();
                    mover.setDirection(view.toWorldCoordX(e.getX()) - from.x, view.toWorldCoordY(e.getY()) - from.y);
                }
            }

            public void mouseReleased(MouseEvent e) {
                // Any button's release ends the panning, and clearing the mover makes later drags
                // do nothing until the next right press.
                if (mover != null) {
                    timer.stop();
                    mover.hide();
                    mover = null;
                }
            }
        };
        // Presses and releases come to the mouse listener and drags only to the motion listener,
        // so both are needed.
        view.getCanvasComponent().addMouseListener(panning);
        view.getCanvasComponent().addMouseMotionListener(panning);
    }

    /** A box to drag nodes from onto the view; with split a node dropped on an edge splits it. */
    static JComponent palette(Canvas view, boolean split) {
        final j support = new j(view);
        // The drop position is used only with split.
        support.setMouseLocationEnabled(split);
        final NodeRealizer template = new ShapeNodeRealizer(ShapeNodeRealizer.ELLIPSE);
        template.setSize(40, 40);
        final JLabel label = new JLabel("drag a node");
        final DragSource source = DragSource.getDefaultDragSource();
        // Every drag from the label starts a copy of the same 40 by 40 ellipse template.
        source.createDefaultDragGestureRecognizer(label, DnDConstants.ACTION_COPY, new DragGestureListener() {
            public void dragGestureRecognized(DragGestureEvent e) {
                support.startNodeDrag(source, template, e, DragSource.DefaultCopyDrop);
            }
        });
        return label;
    }

    /**
     * The edit mode with two gestures more: a drag from a point of an edge to a node reroutes the
     * edge through the node (the edge is split there), and a drag with shift from a node places a
     * new label of the node, aligned with the node and its other labels.
     */
    static final class SplitAndLabelMode extends EditMode {
        private final DropStateBase splitter = new DropStateBase();
        private final Highlight preview = splitter.createPreview();
        private Edge edge;
        private Point2 at;
        private LabelPositioner positioner;
        private NodeLabel label;

        public void mousePressedLeft(double x, double y) {
            super.mousePressedLeft(x, y);
            // The press point is kept because the split happens at the press point, not where the
            // button is released.
            at = new Point2(x, y);
            edge = splitter.planSplit(view, at);
            if (edge != null) {
                splitter.updatePreview(view, x, y, preview);
                view.addDrawable(preview);
            }
        }

        /**
         * Ending the label gesture first clears the positioner, so a release after a shift drag
         * never leaves it set for later plain drags.
         */
        public void mouseReleasedLeft(double x, double y) {
            // shift may be let go before the button: the release ends the label gesture all the same
            mouseShiftReleasedLeft(x, y);
            super.mouseReleasedLeft(x, y);
            Node node = view.getHitInfo(x, y, 1, true).getNode();
            // A split needs a press on an edge and a release on a node other than that edge's own
            // source or target; any other release leaves the graph as the edit mode made it.
            if (edge != null && node != null && node != edge.source() && node != edge.target()) {
                splitter.splitEdge(getGraph2D(), edge, at, node);
            }
            // Cleared and unpreviewed on every release, split or not, so the next press starts
            // without a pending edge.
            edge = null;
            view.removeDrawable(preview);
            getGraph2D().updateViews();
        }

        public void mouseShiftPressedLeft(double x, double y) {
            Node node = view.getHitInfo(x, y, 1, true).getNode();
            if (node != null) {
                // Numbered after the labels the node has, so a node with 2 labels gets "label 3".
                label = new NodeLabel("label " + (getGraph2D().getRealizer(node).labelCount() + 1));
                label.setLabelModel(new FreeLabelModel());
                getGraph2D().getRealizer(node).addLabel(label);
                // The label is centred on the pointer before the positioner takes it up.
                moveLabel(label, new Point2(x, y));
                positioner = new LabelPositioner(view);
                positioner.placeOnLabel(new Point2(x, y), label);
            }
        }

        /**
         * The positioner is set only between a shift press on a node and the release, so every
         * other drag is a plain edit-mode drag.
         */
        public void mouseDraggedLeft(double x, double y) {
            if (positioner != null) {
                moveLabel(label, positioner.computePosition(new Point2(x, y)));
                getGraph2D().updateViews();
            } else {
                super.mouseDraggedLeft(x, y);
            }
        }

        public void mouseShiftReleasedLeft(double x, double y) {
            if (positioner != null) {
                positioner.finish();
                positioner = null;
            }
        }

        /** Centres the label on the point. */
        static void moveLabel(NodeLabel label, Point2 center) {
            // For a 60 by 20 box centred on (100, 50), the bounds start at (70, 40); the model
            // then picks its parameter closest to those bounds.
            NodeRectangle box = label.getBox();
            OrientedRect r = new OrientedRect(new NodeRectangle(center.x - box.getWidth() / 2,
                    center.y - box.getHeight() / 2, box.getWidth(), box.getHeight()));
            label.setModelParameter(label.getBestModelParameterForBounds(r));
        }
    }
}
