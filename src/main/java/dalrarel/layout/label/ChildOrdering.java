package dalrarel.layout.label;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.collections.Edge;
import app.collections.Node;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.graph.geom.BorderLine;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.layout.labeling.GraphKeys;
import dalrarel.layout.labeling.LabelStyle;

/**
 * A node placer that works in the frame of its orientation matrix: there the children's subtrees
 * go in one row below the node, ordered by the rows of their {@link Descriptor}s (registered
 * under {@link #ORDER_KEY}; children without one keep their order and count as row 0), and the
 * node is centred over them (or right-aligned). Edges leave the middle of the node's bottom side,
 * run through a bus and enter the middle of the children's top sides; the ports lie on these sides
 * in the frame of the port orientation.
 */
public class ChildOrdering extends AbstractLabelPlacer {
    /** Node key for the {@link Descriptor} of a child. */
    public static final Object ORDER_KEY = "dalrarel.layout.label.ChildOrdering.ORDER_KEY";

    private final Matrix portOrientation;
    /**
     * Per node: extra space before and after it as {leading, trailing}, read by placeRow.
     */
    private final NodeMap layoutData = DataMapFactory.createMap();
    private double levelDistance = 40;
    private double minNodeDistance = 20;
    private double edgeLabelRatio = 0.3;
    private double nodeLabelRatio = 0.5;
    private int rootSelectionMode;
    private boolean labelsEnabled;
    private boolean rightAligned;

    public ChildOrdering(Matrix orientation, Matrix portOrientation) {
        super(orientation);
        this.portOrientation = portOrientation;
    }

    /** The distance between the bottom of the node and the top of its children. */
    public void setLevelDistance(double levelDistance) {
        this.levelDistance = levelDistance;
    }

    /** The least distance between the subtrees of two children. */
    public void setMinNodeDistance(double minNodeDistance) {
        this.minNodeDistance = minNodeDistance;
    }

    /**
     * 0: the node is aligned over its children (centred or right-aligned); 1: its centre lies at
     * the edge label ratio of the way from the first child's centre to the last child's.
     */
    public void setRootSelectionMode(int rootSelectionMode) {
        this.rootSelectionMode = rootSelectionMode;
    }

    /** See {@link #setRootSelectionMode(int)}. */
    public void setEdgeLabelRatio(double edgeLabelRatio) {
        this.edgeLabelRatio = edgeLabelRatio;
    }

    /** Where the bus runs, as a fraction of the distance from the node down to the children. */
    public void setNodeLabelRatio(double nodeLabelRatio) {
        this.nodeLabelRatio = nodeLabelRatio;
    }

    /** Whether the children are moved down by the height of the labels of their incoming edges. */
    public void setLabelsEnabled(boolean labelsEnabled) {
        this.labelsEnabled = labelsEnabled;
    }

    /** Whether the node's right side is in line with the right side of its children. */
    public void setRightAligned(boolean rightAligned) {
        this.rightAligned = rightAligned;
    }

    /** The extra space before and after each child ({@link Descriptor#apply}). */
    NodeMap getLayoutData() {
        return layoutData;
    }

    protected byte getSide(Node other) {
        return 0;
    }

    protected LabelInfo createLabelInfo(Node n, byte side) {
        LabelInfo parent = infoFor(n);
        // A leaf has no children to place, so its info is returned as it is.
        if (n.outDegree() == 0) {
            return parent;
        }
        // With no provider, every child counts as row 0.
        final NodeMap2 descriptors = graph.getDataProvider(ORDER_KEY);
        List edges = new ArrayList();
        for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            edges.add(e);
        }
        // Collections.sort is stable, so children of the same row keep the order of the out-edges.
        Collections.sort(edges, new Comparator() {
            public int compare(Object a, Object b) {
                return Integer.compare(rowOf(descriptors, ((Edge) a).target()), rowOf(descriptors, ((Edge) b).target()));
            }
        });
        List children = new ArrayList();
        double labelHeight = 0;
        for (int i = 0; i < edges.size(); i++) {
            Edge e = (Edge) edges.get(i);
            children.add(addInfo(e.target()));
            // One label height serves all children, so they share one top line.
            labelHeight = Math.max(labelHeight, labelHeight(e));
        }
        TreeLayouter.SubtreeShape ps = parent.getShape();
        double bottom = ps.getNodeBox().getMaxY();
        // Example: bottom 50, level distance 40, label height 12: the children's tops lie at 102.
        double top = bottom + levelDistance + labelHeight;
        placeRow(children, top);

        // There is at least one child, since the out-degree is above zero.
        LabelInfo first = (LabelInfo) children.get(0);
        LabelInfo last = (LabelInfo) children.get(children.size() - 1);
        if (rootSelectionMode == 1) {
            double from = nodeCenter(first.getShape());
            double to = nodeCenter(last.getShape());
            // Example: first child centre 0, last 200, ratio 0.3: the target point is 60, and setX
            // receives the offset from the node's current centre to it.
            parent.setX(from + (to - from) * edgeLabelRatio - nodeCenter(ps));
        } else {
            (rightAligned ? Alignment.ALIGN_RIGHT : Alignment.CENTER).align(parent, children, minNodeDistance);
        }

        // Read after the node has been placed above, so the edges start from its final centre.
        double sx = nodeCenter(ps);
        // top - labelHeight - bottom is the level distance, so the bus lies clear of the label
        // space. Example: bottom 50, level distance 40, ratio 0.5: the bus runs at 70.
        double busY = bottom + (top - labelHeight - bottom) * nodeLabelRatio;
        for (int i = 0; i < edges.size(); i++) {
            Edge e = (Edge) edges.get(i);
            LabelInfo child = (LabelInfo) children.get(i);
            TreeLayouter.SubtreeShape cs = child.getShape();
            double tx = nodeCenter(cs);
            double ty = cs.getNodeBox().getMinY();
            child.arrange();
            setPorts(e);
            LabelCandidate.EdgeLabelCandidate route = createEdgeCandidate(e, child);
            // A child right below the node gets a straight edge without bends.
            if (sx != tx) {
                route.addPoint(sx, busY);
                route.addPoint(tx, busY);
            }
            route.commit();
            // The parent's shape takes the child's subtree and all three pieces of the route, even
            // when the route is straight.
            ps.mergeWith(cs);
            ps.addLineSegment(sx, bottom, sx, busY);
            ps.addLineSegment(sx, busY, tx, busY);
            ps.addLineSegment(tx, busY, tx, ty);
        }
        return parent;
    }

    private static int rowOf(NodeMap2 descriptors, Node n) {
        // A value that is not a Descriptor counts as row 0 too.
        Object d = descriptors == null ? null : descriptors.get(n);
        return d instanceof Descriptor ? ((Descriptor) d).getRow() : 0;
    }

    private static double nodeCenter(TreeLayouter.SubtreeShape s) {
        return (s.getNodeBox().getMinX() + s.getNodeBox().getMaxX()) * 0.5;
    }

    /** The height of the labels of e, if labels are enabled. */
    private double labelHeight(Edge e) {
        // The heights of all labels of the edge are added up; the result is 0 when labels are off
        // or the edge has none.
        NodeMap2 map = labelsEnabled ? graph.getDataProvider(GraphKeys.EDGE_LABEL_KEY) : null;
        LabelStyle[] boxes = map == null ? null : (LabelStyle[]) map.get(e);
        double h = 0;
        for (int i = 0; boxes != null && i < boxes.length; i++) {
            h += boxes[i].getHeight();
        }
        return h;
    }

    /** Puts the children in a row at top, each as far left as the ones before allow. */
    private void placeRow(List children, double top) {
        BorderLine right = null;
        double extra = 0;
        for (int i = 0; i < children.size(); i++) {
            LabelInfo info = (LabelInfo) children.get(i);
            TreeLayouter.SubtreeShape s = info.getShape();
            double[] space = (double[]) layoutData.get(info.getLabelBox().getNode());
            // Lines up the children's node tops at top.
            info.setY(top - s.getNodeBox().getMinY());
            if (right == null) {
                // The first child keeps its x; its border line starts the running outline of the
                // row.
                right = s.getBorderLine(1).mirror(false, false);
            } else {
                // When maxDifference gives negative infinity, the gap is taken from the outline's
                // largest value and the child's left instead.
                double gap = right.maxDifference(s.getBorderLine(3));
                if (gap == Double.NEGATIVE_INFINITY) {
                    gap = right.getMaxValue() - s.getMinX();
                }
                // Example: gap 80, node distance 20, previous trailing 5, this leading 10: the
                // child moves by 115.
                info.setX(gap + minNodeDistance + extra + (space == null ? 0 : space[0]));
                right.mergeMax(s.getBorderLine(1));
            }
            // This child's trailing space is added before the next one.
            extra = space == null ? 0 : space[1];
        }
    }

    /** Puts the source port of e at the bottom of its source and the target port at the top of its target. */
    private void setPorts(Edge e) {
        // The sizes are measured in the port frame, so the ports stay on the node's bottom and top
        // sides there.
        PathSegment source = new PathSegment(portOrientation.getInverse(), graph.getNodeLayout(e.source()));
        PathSegment target = new PathSegment(portOrientation.getInverse(), graph.getNodeLayout(e.target()));
        // Offsets from the node centres by half the height, turned by the port orientation into
        // the layout frame.
        graph.setSourcePointRel(e, turned(0, source.getHeight() * 0.5));
        graph.setTargetPointRel(e, turned(0, -target.getHeight() * 0.5));
    }

    private Point2 turned(double x, double y) {
        Direction d = Direction.of(x, y).transform(portOrientation);
        return new Point2(d.getCoord(0), d.getCoord(1));
    }

    /**
     * The place of a child among its siblings: children of lower rows come first.
     */
    public static class Descriptor {
        private final int row;

        public Descriptor(int row) {
            this.row = row;
        }

        public int getRow() {
            return row;
        }

        /** Records extra space before (leading) and after (trailing) the node in the placer's data. */
        void apply(Node node, TreeLayouter layouter, NodeMap layoutData, double leading, double trailing) {
            // Replaces any space recorded for the node before.
            layoutData.set(node, new double[] {leading, trailing});
        }
    }
}
