package dalrarel.dropsupport;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import app.collections.Edge;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.view.LineType;
import dalrarel.layout.labeling.EdgeLayout;

/**
 * Draws an edge of a {@link Graph2D}: it holds the edge's bends, its two end ports (offsets from
 * the centres of the end nodes), arrows, colours and labels. It builds the drawn path, which is
 * clipped at the borders of the end nodes and shortened for the arrows, paints it through an
 * {@link EdgeRendering.EdgeRenderer} and answers hit tests through a {@link HitTester.Edge}. It is
 * the layout of its edge, so a layouter that routes the edge changes the drawing.
 */
public abstract class EdgeRealizer implements EdgeLayout {
    private static final Color SELECTION_COLOR = new Color(255, 153, 0);
    private static final LineType SELECTION_STROKE = new LineType(3.0f);
    /**
     * One renderer and one hit tester serve all realizers, so they hold no per-edge state.
     */
    private static final EdgeRendering.EdgeRenderer DEFAULT_RENDERER = new DefaultEdgeRenderer();
    private static final HitTester.Edge DEFAULT_HIT_TESTER = new EdgeHitTester();

    protected Snapshot bends = new Snapshot();
    /** Tokens of the node ports the ends are bound to (see {@link NodeRealizer#getPortOwner}); null for none. */
    public Object sourceOwner;
    public Object targetOwner;

    private Port sourcePort = new Port();
    private Port targetPort = new Port();
    private Color lineColor = Color.black;
    private LineType lineType = LineType.DEFAULT;
    private ArrowStyle sourceArrow = ArrowStyle.NONE;
    private ArrowStyle targetArrow = ArrowStyle.NONE;
    private boolean selected;
    private boolean visible = true;
    private boolean reversedPathRendering;
    private final List labels = new ArrayList();

    private final GeneralPath path = new GeneralPath();
    private final Point2D.Double sourceIntersection = new Point2D.Double();
    private final Point2D.Double targetIntersection = new Point2D.Double();
    private boolean dirty = true;
    // the boxes of the end nodes the path was built for
    private final double[] endBoxes = new double[8];

    Edge edge;
    Graph2D graph;

    public EdgeRealizer() {
        sourcePort.setOwner(this);
        targetPort.setOwner(this);
    }

    /** A copy of the bends, ports, arrows, colours, visibility and labels of the given realizer. */
    public EdgeRealizer(EdgeRealizer r) {
        // this() first, so both ports are owned by the new realizer before their offsets are set.
        // Selection, graph and edge are not copied; the labels are copies bound to this realizer
        // by addLabel.
        this();
        for (BendCursor bc = r.bends(); bc.ok(); bc.next()) {
            appendBend(bc.bend().getX(), bc.bend().getY());
        }
        sourcePort.setOffset(r.sourcePort.getOffsetX(), r.sourcePort.getOffsetY());
        targetPort.setOffset(r.targetPort.getOffsetX(), r.targetPort.getOffsetY());
        sourceOwner = r.sourceOwner;
        targetOwner = r.targetOwner;
        lineColor = r.lineColor;
        lineType = r.lineType;
        sourceArrow = r.sourceArrow;
        targetArrow = r.targetArrow;
        visible = r.visible;
        reversedPathRendering = r.reversedPathRendering;
        for (int i = 0; i < r.labels.size(); i++) {
            addLabel(((EdgeLabel) r.labels.get(i)).copy());
        }
    }

    public abstract EdgeRealizer createCopy(EdgeRealizer r);

    public EdgeRealizer createCopy() {
        return createCopy(this);
    }

    /**
     * Builds the drawn path from the end ports over the bends, clipped at the end nodes, and
     * stores where it meets their borders.
     */
    protected abstract byte calcPath(GeneralPath path, Point2D sourceClip, Point2D targetClip);

    // ---- graph binding

    void bind(Graph2D graph, Edge edge) {
        this.graph = graph;
        this.edge = edge;
        // The path depends on the end nodes, so a new binding must rebuild it.
        setDirty();
    }

    public Edge getEdge() {
        return edge;
    }

    public Graph2D getGraph() {
        return graph;
    }

    public NodeRealizer getSourceRealizer() {
        // Needs a bound realizer; graph and edge are set only by bind.
        return graph.getRealizer(edge.source());
    }

    public NodeRealizer getTargetRealizer() {
        return graph.getRealizer(edge.target());
    }

    // ---- path

    /** Marks the path to be built again. */
    public void setDirty() {
        dirty = true;
    }

    /** Builds the path again when it is dirty or an end node has moved or changed its size. */
    private void validatePath() {
        // An unbound realizer keeps its last path and intersection points.
        if (edge == null) {
            return;
        }
        NodeRealizer s = getSourceRealizer();
        NodeRealizer t = getTargetRealizer();
        double[] boxes = {s.getX(), s.getY(), s.getWidth(), s.getHeight(),
                t.getX(), t.getY(), t.getWidth(), t.getHeight()};
        // Exact comparison: any change in an end node's box, however small, rebuilds the path.
        if (!dirty && java.util.Arrays.equals(boxes, endBoxes)) {
            return;
        }
        // Stored before building, so the next call compares against the boxes this path was built
        // for.
        System.arraycopy(boxes, 0, endBoxes, 0, 8);
        path.reset();
        // The intersections start at the port positions; calcPath moves them to where the path
        // meets the node borders.
        sourceIntersection.setLocation(sourcePort.getX(s), sourcePort.getY(s));
        targetIntersection.setLocation(targetPort.getX(t), targetPort.getY(t));
        calcPath(path, sourceIntersection, targetIntersection);
        dirty = false;
    }

    /** The drawn path: clipped at the end nodes and shortened for the arrows. */
    public GeneralPath getPath() {
        validatePath();
        return path;
    }

    /** Where the path meets the border of the source node. */
    public Point2D getSourceIntersection() {
        validatePath();
        return sourceIntersection;
    }

    public Point2D getTargetIntersection() {
        validatePath();
        return targetIntersection;
    }

    /** Whether there is something to draw; an edge between overlapping nodes may have no path. */
    public boolean hasVisiblePath() {
        // getCurrentPoint is null when calcPath added no segment.
        return getPath().getCurrentPoint() != null;
    }

    public boolean isReversedPathRenderingEnabled() {
        return reversedPathRendering;
    }

    public void setReversedPathRenderingEnabled(boolean enabled) {
        reversedPathRendering = enabled;
    }

    // ---- bends

    public int bendCount() {
        return bends.size();
    }

    public Bend getBend(int i) {
        return (Bend) bends.get(i);
    }

    public BendCursor bends() {
        return bends.bends();
    }

    public Bend appendBend(double x, double y) {
        Bend b = new Bend(this, x, y);
        bends.add(b);
        setDirty();
        return b;
    }

    /** Removes the bend; returns it, or null when it is not one of this edge's bends. */
    public Bend removeBend(Bend b) {
        // Only a bend of this edge changes the path; any other leaves it valid.
        if (!bends.remove(b)) {
            return null;
        }
        setDirty();
        return b;
    }

    public void clearBends() {
        bends.clear();
        setDirty();
    }

    // ---- ports

    public Port getSourcePort() {
        return sourcePort;
    }

    public Port getTargetPort() {
        return targetPort;
    }

    // ---- EdgeLayout: the bends are the control points, the ports the end points

    public int pointCount() {
        // Layout points are the bends only, indexed 0 to bendCount() - 1; the end points are the
        // ports.
        return bendCount();
    }

    public Point2 getPoint(int index) {
        return getBend(index).getLocation();
    }

    public void setPoint(int index, double x, double y) {
        getBend(index).setLocation(x, y);
    }

    public void addPoint(double x, double y) {
        appendBend(x, y);
    }

    public void clearPoints() {
        clearBends();
    }

    /** The source end, relative to the centre of the source node. */
    public Point2 getSourcePoint() {
        // A new point each call; changing it does not move the port.
        return new Point2(sourcePort.getOffsetX(), sourcePort.getOffsetY());
    }

    public void setSourcePoint(Point2 p) {
        sourcePort.setOffset(p.x, p.y);
    }

    public Point2 getTargetPoint() {
        return new Point2(targetPort.getOffsetX(), targetPort.getOffsetY());
    }

    public void setTargetPoint(Point2 p) {
        targetPort.setOffset(p.x, p.y);
    }

    // ---- style and state

    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color color) {
        // Colour does not change the geometry, so the path stays valid.
        lineColor = color;
    }

    public LineType getLineType() {
        return lineType;
    }

    public void setLineType(LineType type) {
        lineType = type;
        // Line width changes the arrow scale factor and so the path's shortening.
        setDirty();
    }

    public ArrowStyle getSourceArrow() {
        return sourceArrow;
    }

    public void setSourceArrow(ArrowStyle arrow) {
        sourceArrow = arrow;
        // Arrows shorten the path, so it must be rebuilt.
        setDirty();
    }

    public ArrowStyle getTargetArrow() {
        return targetArrow;
    }

    public void setTargetArrow(ArrowStyle arrow) {
        targetArrow = arrow;
        setDirty();
    }

    /** How much thicker than 1 the arrows cut the line: 1, plus an eighth of each unit of line width above 1. */
    public double getArrowScaleFactor() {
        float w = lineType.getLineWidth();
        // Width 5 gives 1 + 4/8 = 1.5; widths up to 1 give 1.
        return w <= 1.0f ? 1.0 : 1.0 + (w - 1.0) / 8.0;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public static Color getSelectionColor() {
        return SELECTION_COLOR;
    }

    public static LineType getSelectionStroke() {
        return SELECTION_STROKE;
    }

    /** Whether the selection marks of the realizer (ports, bends) are painted on the context. */
    public static boolean isVisibleOn(EdgeRealizer er, Graphics2D g) {
        // Null-safe; a null realizer has no marks to paint.
        return er != null && er.isSelected() && GraphicsUtil.isVisible(g);
    }

    // ---- labels

    public int labelCount() {
        return labels.size();
    }

    public EdgeLabel getLabel(int i) {
        return (EdgeLabel) labels.get(i);
    }

    /** The first label; an empty one is added when the edge has none. */
    public EdgeLabel getLabel() {
        // Reading the first label adds one when there is none, so labelCount changes after this
        // call.
        if (labels.isEmpty()) {
            addLabel(new EdgeLabel());
        }
        return (EdgeLabel) labels.get(0);
    }

    public void addLabel(EdgeLabel label) {
        // Bound before adding, so getBox of the new label already follows this edge.
        label.bind(this);
        labels.add(label);
    }

    public void removeLabel(EdgeLabel label) {
        // A label of another edge is left bound to it.
        if (labels.remove(label)) {
            label.bind(null);
        }
    }

    // ---- hit test and bounds

    public boolean contains(double x, double y) {
        return DEFAULT_HIT_TESTER.isHit(this, bends, getPath(), x, y);
    }

    /** Adds the path with its arrow tips, and the labels, to the rectangle; an empty rectangle is replaced. */
    public void calcUnionRect(Rectangle2D r) {
        // Also rebuilds the path when needed; the fields read below rely on this.
        if (!hasVisiblePath()) {
            return;
        }
        Rectangle2D b = path.getBounds2D();
        // The arrow tips lie at the intersections, beyond the shortened path, so they are added
        // explicitly.
        b.add(sourceIntersection);
        b.add(targetIntersection);
        NodeRealizer.addToRect(r, b.getX(), b.getY(), b.getWidth(), b.getHeight());
        for (int i = 0; i < labels.size(); i++) {
            EdgeLabel label = (EdgeLabel) labels.get(i);
            if (label.isVisible()) {
                label.calcUnionRect(r);
            }
        }
    }

    // ---- painting

    public void paint(Graphics2D g) {
        // hasVisiblePath validates the path before the renderer reads it.
        if (visible && hasVisiblePath()) {
            DEFAULT_RENDERER.paintEdge(this, bends, path, g, selected);
        }
    }

    /** Paints the line only, for small zoom levels. */
    public void paintSloppy(Graphics2D g) {
        if (visible && hasVisiblePath()) {
            g.setColor(lineColor);
            g.draw(path);
        }
    }

    /** Paints each arrow with its tip where the path meets the node, pointing away from the path end. */
    protected void paintArrows(Graphics2D g) {
        // Reads path and intersections without validating them; call only after the path is valid,
        // as paint makes it. The direction runs from the path end to the tip.
        if (targetArrow != ArrowStyle.NONE) {
            Point2D end = path.getCurrentPoint();
            targetArrow.paintArrow(g, targetIntersection.x, targetIntersection.y,
                    targetIntersection.x - end.getX(), targetIntersection.y - end.getY());
        }
        if (sourceArrow != ArrowStyle.NONE) {
            // The first segment is the move-to of the path start; its point is in first[0] and
            // first[1]. PathIterator needs room for six coordinates.
            float[] first = new float[6];
            PathIterator it = path.getPathIterator(null);
            it.currentSegment(first);
            sourceArrow.paintArrow(g, sourceIntersection.x, sourceIntersection.y,
                    sourceIntersection.x - first[0], sourceIntersection.y - first[1]);
        }
    }

    protected void paintLabels(Graphics2D g) {
        for (int i = 0; i < labels.size(); i++) {
            ((EdgeLabel) labels.get(i)).paint(g);
        }
    }

    /** Paints the end ports when the edge is selected. */
    protected void paintPorts(Graphics2D g) {
        sourcePort.paint(g, getSourceRealizer());
        targetPort.paint(g, getTargetRealizer());
    }

    /** Paints the bends when the edge is selected. */
    protected void paintBends(Graphics2D g) {
        if (isVisibleOn(this, g)) {
            g.setColor(lineColor);
            for (BendCursor bc = bends(); bc.ok(); bc.next()) {
                bc.bend().paint(g);
            }
        }
    }

    /** Paints the selected bends in the selection colour. */
    protected void paintHighlightedBends(Graphics2D g) {
        g.setColor(SELECTION_COLOR);
        for (BendCursor bc = bends(); bc.ok(); bc.next()) {
            if (bc.bend().isSelected()) {
                bc.bend().paint(g);
            }
        }
    }

    // ---- bend and port edits of the view modes

    /** Insertion places of {@link #createBend} and {@link #reInsertBend}: after or before the reference bend. */
    public static final int AFTER = 0;
    public static final int BEFORE = 1;

    public Bend firstBend() {
        return bends.isEmpty() ? null : (Bend) bends.first();
    }

    public Bend lastBend() {
        return bends.isEmpty() ? null : (Bend) bends.last();
    }

    /** The fewest bends the realizer needs; modes remove bends only down to it. */
    public int getMinBendCount() {
        return 0;
    }

    /**
     * A new bend at (x, y), put after ({@link #AFTER}) or before ({@link #BEFORE}) the reference
     * bend; with no reference bend at the end or at the start of the path.
     */
    public Bend createBend(double x, double y, Bend ref, int dir) {
        Bend b = new Bend(this, x, y);
        insertBend(b, ref, dir);
        return b;
    }

    /** Puts a removed bend (also one of another edge) back, as {@link #createBend} places a new one. */
    public Bend reInsertBend(Bend b, Bend ref, int dir) {
        // The bend is given to this realizer before insertion, so a bend taken from another edge
        // now reports this one.
        b.setRealizer(this);
        insertBend(b, ref, dir);
        return b;
    }

    private void insertBend(Bend b, Bend ref, int dir) {
        // A reference that is not one of this edge's bends counts as no reference. Any dir other
        // than BEFORE inserts after.
        app.collections.EdgeBend cell = ref == null ? null : bends.findCell(ref);
        if (cell == null) {
            if (dir == BEFORE) {
                bends.addFirst(b);
            } else {
                bends.addLast(b);
            }
        } else if (dir == BEFORE) {
            bends.addBefore(b, cell);
        } else {
            bends.addAfter(b, cell);
        }
        setDirty();
    }

    /** Makes a port like the given one the source end; the port now belongs to this realizer. */
    public void setSourcePort(Port port) {
        // The port object itself is adopted, not copied, and replaces the current one.
        sourcePort = port;
        port.setOwner(this);
        setDirty();
    }

    public void setTargetPort(Port port) {
        targetPort = port;
        port.setOwner(this);
        setDirty();
    }

    /** Removes the label at the index. */
    public void removeLabel(int index) {
        // An index outside 0 to labelCount() - 1 throws IndexOutOfBoundsException from the list.
        removeLabel(getLabel(index));
    }
}
