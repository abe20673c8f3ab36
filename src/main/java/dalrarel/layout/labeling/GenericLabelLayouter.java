/*
 * Hands each node and edge label to the core layouter as a LabelStyle sized from the label's box,
 * then writes the places the core chose back into the labels. doLayout fills a node map and an
 * edge map with LabelStyle arrays and registers them under GraphKeys before the core runs. After
 * the core runs, each map is removed and disposed, whether or not the core threw. Only a style the
 * core marked placed becomes a new model parameter. That parameter is made by the label's own
 * model from the placed box.
 */
package dalrarel.layout.labeling;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap;
import app.collections.EdgeData;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.layout.EdgeLabelLayout;

/**
 * Hands the labels of the graph to the core as {@link LabelStyle}s under
 * {@link GraphKeys#NODE_LABEL_KEY} and {@link GraphKeys#EDGE_LABEL_KEY}, and afterwards writes the
 * positions the core gave them back into the labels, through their label models.
 */
public class GenericLabelLayouter extends AbstractLayouter {
    /**
     * Also read and written by isLabelingEnabled, setLabelingEnabled and setTranslateNodeLabels,
     * so these and the node-label accessors are one switch.
     */
    private boolean nodeLabelsEnabled = true;
    /**
     * Also read and written by isPlacementEnabled, setPlacementEnabled and setTranslateEdgeLabels.
     */
    private boolean edgeLabelsEnabled = true;
    /**
     * Only decides the write-back; with it off, edge styles still reach the core and the map is
     * still removed and disposed.
     */
    private boolean edgeLabelsWrittenBack = true;
    private boolean placeAlongEdges;
    private boolean requireLayouter;

    public void setNodeLabelsEnabled(boolean enabled) {
        nodeLabelsEnabled = enabled;
    }

    public boolean isLabelingEnabled() {
        return nodeLabelsEnabled;
    }

    public void setLabelingEnabled(boolean enabled) {
        nodeLabelsEnabled = enabled;
    }

    public void setEdgeLabelsEnabled(boolean enabled) {
        edgeLabelsEnabled = enabled;
    }

    public boolean isPlacementEnabled() {
        return edgeLabelsEnabled;
    }

    public void setPlacementEnabled(boolean enabled) {
        edgeLabelsEnabled = enabled;
    }

    public void setEdgeLabelsWrittenBack(boolean writtenBack) {
        edgeLabelsWrittenBack = writtenBack;
    }

    public boolean isPlaceAlongEdges() {
        return placeAlongEdges;
    }

    public void setPlaceAlongEdges(boolean alongEdges) {
        placeAlongEdges = alongEdges;
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        // Each map stays null while its kind of label is disabled; the finally block uses that
        // null to tell which maps exist to remove and dispose.
        NodeMap nodeStyles = null;
        EdgeData edgeStyles = null;
        if (nodeLabelsEnabled) {
            nodeStyles = graph.createNodeMap();
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Label[] labels = graph.getNodeLabels(nc.node());
                LabelStyle[] styles = new LabelStyle[labels.length];
                for (int i = 0; i < labels.length; i++) {
                    // The core gets the width and height of the box's axis-parallel bounds, not
                    // the box's own sides, so a turned label takes its full extent on the axes.
                    NodeRectangle r = labels[i].getOrientedBox().getBounds();
                    styles[i] = new LabelStyle(labels[i], r.width, r.height);
                }
                nodeStyles.set(nc.node(), styles);
            }
            graph.addDataProvider(GraphKeys.NODE_LABEL_KEY, nodeStyles);
        }
        if (edgeLabelsEnabled) {
            edgeStyles = graph.createEdgeMap();
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                EdgeLabelLayout[] labels = graph.getEdgeLabels(ec.edge());
                LabelStyle[] styles = new LabelStyle[labels.length];
                for (int i = 0; i < labels.length; i++) {
                    NodeRectangle r = labels[i].getOrientedBox().getBounds();
                    styles[i] = new LabelStyle(labels[i], r.width, r.height);
                    // A preferred placement is wrapped in a new EdgePathState, so the core gets a
                    // path state of its own rather than the label's descriptor.
                    EdgePathState preferred = labels[i].getPreferredPlacementDescriptor();
                    if (preferred != null) {
                        styles[i].setPathState(new EdgePathState(preferred));
                    }
                }
                edgeStyles.set(ec.edge(), styles);
            }
            graph.addDataProvider(GraphKeys.EDGE_LABEL_KEY, edgeStyles);
        }
        // The finally block takes the providers off the graph even when the core throws; labels
        // the core already marked placed are still written back then.
        try {
            doLayoutCore(graph);
        } finally {
            if (nodeStyles != null) {
                // The provider is removed before the write-back, so the graph no longer carries
                // the key once the labels change.
                graph.removeDataProvider(GraphKeys.NODE_LABEL_KEY);
                writeBackNodeLabels(graph, nodeStyles);
                graph.disposeNodeMap(nodeStyles);
            }
            if (edgeStyles != null) {
                graph.removeDataProvider(GraphKeys.EDGE_LABEL_KEY);
                if (edgeLabelsWrittenBack) {
                    writeBackEdgeLabels(graph, edgeStyles);
                }
                graph.disposeEdgeMap(edgeStyles);
            }
        }
    }

    /**
     * Turns a placed style into a box: x and y give the upper-left corner, so the anchor sits at y
     * plus the height, the same way FreeLabelModel builds its candidate boxes.
     */
    private static OrientedRect boxOf(LabelStyle style) {
        return new OrientedRect(style.getX(), style.getY() + style.getHeight(), style.getWidth(), style.getHeight());
    }

    private void writeBackNodeLabels(LayoutGraph graph, NodeMap styles) {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            LabelStyle[] ls = (LabelStyle[]) styles.get(n);
            // A node with no array in the map is skipped, and so is an empty array.
            for (int i = 0; ls != null && i < ls.length; i++) {
                // Styles the core did not place are left out, so their labels keep their old
                // parameter.
                if (ls[i].isPlaced()) {
                    Label label = (Label) ls[i].owner();
                    // The label's own model makes the parameter from the box and the node layout;
                    // for FreeLabelModel the parameter is a copy of the box.
                    label.setModelParameter(label.getLabelModel().createModelParameter(boxOf(ls[i]), graph.getNodeLayout(n)));
                }
            }
        }
    }

    private void writeBackEdgeLabels(LayoutGraph graph, EdgeData styles) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            LabelStyle[] ls = (LabelStyle[]) styles.get(e);
            for (int i = 0; ls != null && i < ls.length; i++) {
                if (ls[i].isPlaced()) {
                    EdgeLabelLayout label = (EdgeLabelLayout) ls[i].owner();
                    // Edge models also get the edge layout and the layouts of both end nodes,
                    // since their parameter may depend on the route.
                    label.setModelParameter(label.getLabelModel().createModelParameter(boxOf(ls[i]),
                            graph.getEdgeLayout(e), graph.getNodeLayout(e.source()), graph.getNodeLayout(e.target())));
                }
            }
        }
    }

    /** Same as {@link #setEdgeLabelsEnabled(boolean)}. */
    public void setTranslateEdgeLabels(boolean enabled) {
        setEdgeLabelsEnabled(enabled);
    }

    /** Same as {@link #setEdgeLabelsWrittenBack(boolean)}. */
    public void setWriteBackEdgeLabels(boolean writtenBack) {
        setEdgeLabelsWrittenBack(writtenBack);
    }

    /** Same as {@link #setNodeLabelsEnabled(boolean)}. */
    public void setTranslateNodeLabels(boolean enabled) {
        setNodeLabelsEnabled(enabled);
    }

    public boolean isNodeLabelsEnabled() {
        return nodeLabelsEnabled;
    }

    public boolean isEdgeLabelsEnabled() {
        return edgeLabelsEnabled;
    }

    /**
     * Whether labels keep their orientation through the layout: the translator hands the core
     * the size of each label's box and writes a position back, it never turns a label.
     */
    public boolean isOrientationFixed() {
        return true;
    }

    /** With a layouter required, running the translator without a core is an error. */
    public void setRequireLayouter(boolean require) {
        requireLayouter = require;
    }

    /** Fails when a core is required but missing. */
    protected void doLayoutCore(LayoutGraph graph) {
        // The check runs only when a core is required; otherwise a missing core is left to the
        // superclass.
        if (requireLayouter && getCoreLayouter() == null) {
            throw new IllegalStateException("no core layouter for the label translator");
        }
        super.doLayoutCore(graph);
    }
}
