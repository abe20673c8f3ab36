package dalrarel.layout.labeling;

import java.awt.Rectangle;
import java.util.Iterator;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList2;
import app.collections.NodeMap2;
import dalrarel.app.layout.GraphLayout;
import dalrarel.graph.geom.EdgePath;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.geom.Size;
import dalrarel.graph.layout.EdgeLabelLayout;

/**
 * A graph with a layout: a box for every node, a route for every edge and the layouts of their
 * labels. Edge end points are kept relative to the centres of the end nodes; the "Abs" members
 * give them in graph coordinates.
 */
public abstract class LayoutGraph extends GraphFlags implements GraphLayout {
    // Flag of the obfuscated callers; it stays false.
    public static boolean GUARD;

    public abstract NodeLayout getNodeLayout(Object node);

    public abstract EdgeLayout getEdgeLayout(Object edge);

    public abstract Label[] getNodeLabels(Node node);

    public abstract EdgeLabelLayout[] getEdgeLabels(Edge edge);

    public abstract Node getOwnerNode(Label label);

    public abstract Edge getOwnerEdge(EdgeLabelLayout label);

    public NodeLayout nodeLayout(Object node) {
        return getNodeLayout(node);
    }

    public NodeLayout layoutOf(Object node) {
        return getNodeLayout(node);
    }

    public NodeLayout getLayout(Object node) {
        return getNodeLayout(node);
    }

    public EdgeLayout edgeLayout(Object edge) {
        return getEdgeLayout(edge);
    }

    // ---- node geometry

    public double getX(Node n) {
        return getNodeLayout(n).getX();
    }

    public double getY(Node n) {
        return getNodeLayout(n).getY();
    }

    public double getWidth(Node n) {
        return getNodeLayout(n).getWidth();
    }

    public double getHeight(Node n) {
        return getNodeLayout(n).getHeight();
    }

    public double getCenterX(Node n) {
        NodeLayout nl = getNodeLayout(n);
        return nl.getX() + nl.getWidth() / 2;
    }

    public double centerX(Node n) {
        return getCenterX(n);
    }

    public double getCenterY(Node n) {
        NodeLayout nl = getNodeLayout(n);
        return nl.getY() + nl.getHeight() / 2;
    }

    public Point2 getCenter(Node n) {
        return new Point2(getCenterX(n), getCenterY(n));
    }

    public Point2 center(Node n) {
        return getCenter(n);
    }

    public Point2 getNodeCenter(Node n) {
        return getCenter(n);
    }

    public Point2 nodeCenter(Node n) {
        return getCenter(n);
    }

    /** The upper-left corner of the node's box. */
    public Point2 getLocation(Node n) {
        NodeLayout nl = getNodeLayout(n);
        return new Point2(nl.getX(), nl.getY());
    }

    public Size getSize(Node n) {
        NodeLayout nl = getNodeLayout(n);
        return new Size(nl.getWidth(), nl.getHeight());
    }

    public NodeRectangle getRectangle(Node n) {
        NodeLayout nl = getNodeLayout(n);
        return new NodeRectangle(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
    }

    public NodeRectangle getNodeRectangle(Node n) {
        return getRectangle(n);
    }

    public NodeRectangle nodeRectangle(Node n) {
        return getRectangle(n);
    }

    public NodeRectangle getBox(Node n) {
        return getRectangle(n);
    }

    public NodeRectangle getNodeBox(Node n) {
        return getRectangle(n);
    }

    public NodeRectangle nodeBox(Node n) {
        return getRectangle(n);
    }

    public NodeRectangle getBounds(Node n) {
        return getRectangle(n);
    }

    public void setCenter(Node n, double x, double y) {
        NodeLayout nl = getNodeLayout(n);
        // The corner is computed from the current size. setSize keeps the corner, so a later
        // resize shifts the centre; resize first when the centre matters.
        nl.setLocation(x - nl.getWidth() / 2, y - nl.getHeight() / 2);
    }

    public void setCenter(Node n, Point2 p) {
        setCenter(n, p.x, p.y);
    }

    /** The centre of the node's box (another name of {@link #getCenter}). */
    public Point2 getPoint(Node n) {
        return getCenter(n);
    }

    public void setPoint(Node n, Point2 p) {
        setCenter(n, p);
    }

    public void setNodeCenter(Node n, Point2 p) {
        setCenter(n, p);
    }

    /** Moves the node's upper-left corner to the point. */
    public void setLocation(Node n, double x, double y) {
        getNodeLayout(n).setLocation(x, y);
    }

    /** Resizes the node; its upper-left corner stays. */
    public void setSize(Node n, double width, double height) {
        getNodeLayout(n).setSize(width, height);
    }

    public void setNodeSize(Node n, Size size) {
        setSize(n, size.getWidth(), size.getHeight());
    }

    public void setDimension(Node n, Size size) {
        setSize(n, size.getWidth(), size.getHeight());
    }

    /** The smallest rectangle that holds every node box and every edge point. */
    public Rectangle getBoundingBox() {
        if (nodeCount() == 0) {
            // An empty graph gives a rectangle with negative width and height, which
            // java.awt.Rectangle treats as empty.
            return new Rectangle(0, 0, -1, -1);
        }
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        // The maximum starts at -MAX_VALUE. Double.MIN_VALUE is the smallest positive double and
        // would clip negative coordinates.
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
            NodeLayout nl = getNodeLayout(nc.node());
            minX = Math.min(minX, nl.getX());
            minY = Math.min(minY, nl.getY());
            maxX = Math.max(maxX, nl.getX() + nl.getWidth());
            maxY = Math.max(maxY, nl.getY() + nl.getHeight());
        }
        // Control points can lie outside every node box, so the routes count too.
        for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
            Point2[] points = getPath(ec.edge()).getPoints();
            for (int i = 0; i < points.length; i++) {
                minX = Math.min(minX, points[i].x);
                minY = Math.min(minY, points[i].y);
                maxX = Math.max(maxX, points[i].x);
                maxY = Math.max(maxY, points[i].y);
            }
        }
        // Floor and ceiling let the integer box cover fractional edges: minX 1.5 and maxX 10.2
        // give x 1 and width 11 - 1 = 10.
        int x = (int) Math.floor(minX);
        int y = (int) Math.floor(minY);
        return new Rectangle(x, y, (int) Math.ceil(maxX) - x, (int) Math.ceil(maxY) - y);
    }

    public Rectangle getBounds() {
        return getBoundingBox();
    }

    /** The larger side of the bounding box. */
    public double getLayoutSize() {
        Rectangle box = getBoundingBox();
        return Math.max(box.getWidth(), box.getHeight());
    }

    // ---- edge ends

    /** The source end, relative to the centre of the source node. */
    public Point2 getSourcePointRel(Edge e) {
        return getEdgeLayout(e).getSourcePoint();
    }

    public Point2 getSourcePoint(Edge e) {
        return getSourcePointRel(e);
    }

    public Point2 sourcePoint(Edge e) {
        return getSourcePointRel(e);
    }

    public Point2 sourcePortOf(Edge e) {
        return getSourcePointRel(e);
    }

    public Point2 getTargetPointRel(Edge e) {
        return getEdgeLayout(e).getTargetPoint();
    }

    public Point2 getTargetPoint(Edge e) {
        return getTargetPointRel(e);
    }

    public Point2 targetPoint(Edge e) {
        return getTargetPointRel(e);
    }

    public Point2 targetPortOf(Edge e) {
        return getTargetPointRel(e);
    }

    public void setSourcePointRel(Edge e, Point2 p) {
        getEdgeLayout(e).setSourcePoint(p);
    }

    public void setSourcePoint(Edge e, Point2 p) {
        setSourcePointRel(e, p);
    }

    public void setTargetPointRel(Edge e, Point2 p) {
        getEdgeLayout(e).setTargetPoint(p);
    }

    public void setTargetPoint(Edge e, Point2 p) {
        setTargetPointRel(e, p);
    }

    /** The source end in graph coordinates. */
    public Point2 getSourcePointAbs(Edge e) {
        Point2 p = getEdgeLayout(e).getSourcePoint();
        // The stored end is an offset from the node centre. A centre at (50, 30) with offset (10,
        // -5) gives (60, 25).
        return new Point2(getCenterX(e.source()) + p.x, getCenterY(e.source()) + p.y);
    }

    public Point2 sourceAnchor(Edge e) {
        return getSourcePointAbs(e);
    }

    public Point2 getEdgeStart(Edge e) {
        return getSourcePointAbs(e);
    }

    public Point2 getTargetPointAbs(Edge e) {
        Point2 p = getEdgeLayout(e).getTargetPoint();
        return new Point2(getCenterX(e.target()) + p.x, getCenterY(e.target()) + p.y);
    }

    public Point2 targetAnchor(Edge e) {
        return getTargetPointAbs(e);
    }

    public Point2 getEdgeEnd(Edge e) {
        return getTargetPointAbs(e);
    }

    public void setSourcePointAbs(Edge e, Point2 p) {
        // This is the inverse of getSourcePointAbs: the point is turned into an offset from the
        // source node's current centre.
        getEdgeLayout(e).setSourcePoint(new Point2(p.x - getCenterX(e.source()), p.y - getCenterY(e.source())));
    }

    public void setSourceAnchor(Edge e, Point2 p) {
        setSourcePointAbs(e, p);
    }

    public void setTargetPointAbs(Edge e, Point2 p) {
        getEdgeLayout(e).setTargetPoint(new Point2(p.x - getCenterX(e.target()), p.y - getCenterY(e.target())));
    }

    public void setTargetAnchor(Edge e, Point2 p) {
        setTargetPointAbs(e, p);
    }

    // ---- control points and paths

    /** The control points of the edge, without its ends. */
    public EdgePath getPoints(Edge e) {
        EdgeLayout el = getEdgeLayout(e);
        // pointCount counts the control points only, not the two ends.
        Point2[] points = new Point2[el.pointCount()];
        for (int i = 0; i < points.length; i++) {
            points[i] = el.getPoint(i);
        }
        return new EdgePath(points);
    }

    /** The control points of the edge as a new list of points. */
    public NodeList2 getBends(Edge e) {
        // A new list; changing it does not touch the edge.
        return new NodeList2(getPoints(e).getPoints());
    }

    public NodeList2 bendsOf(Edge e) {
        return getBends(e);
    }

    /** Replaces the control points of the edge; its ends stay. */
    public void setPoints(Edge e, EdgePath points) {
        setPoints(e, new NodeList2(points.getPoints()));
    }

    public void setPoints(Edge e, List points) {
        EdgeLayout el = getEdgeLayout(e);
        // Cleared first, so the list replaces the control points instead of adding to them.
        el.clearPoints();
        for (Iterator it = points.iterator(); it.hasNext(); ) {
            Point2 p = (Point2) it.next();
            el.addPoint(p.x, p.y);
        }
    }

    public void setBends(Edge e, EdgePath points) {
        setPoints(e, points);
    }

    public void setBends(Edge e, List points) {
        setPoints(e, points);
    }

    /** The whole route of the edge in graph coordinates: source end, control points, target end. */
    public EdgePath getPath(Edge e) {
        EdgeLayout el = getEdgeLayout(e);
        // Two more slots than there are control points: index 0 holds the source end and the last
        // index the target end.
        Point2[] points = new Point2[el.pointCount() + 2];
        points[0] = getSourcePointAbs(e);
        for (int i = 0; i < el.pointCount(); i++) {
            points[i + 1] = el.getPoint(i);
        }
        points[points.length - 1] = getTargetPointAbs(e);
        return new EdgePath(points);
    }

    public EdgePath pathOf(Edge e) {
        return getPath(e);
    }

    public EdgePath getEdgePath(Edge e) {
        return getPath(e);
    }

    public EdgePath edgePath(Edge e) {
        return getPath(e);
    }

    public EdgePath getRoute(Edge e) {
        return getPath(e);
    }

    /**
     * Sets the whole route of the edge from a list of points in graph coordinates: the first is the
     * source end, the last the target end, the others the control points.
     */
    public void setPath(Edge e, List path) {
        // A one-point list gives no control points and puts both ends on that point. An empty list
        // throws ArrayIndexOutOfBoundsException.
        Point2[] points = (Point2[]) path.toArray(new Point2[path.size()]);
        EdgeLayout el = getEdgeLayout(e);
        el.clearPoints();
        for (int i = 1; i < points.length - 1; i++) {
            el.addPoint(points[i].x, points[i].y);
        }
        // The ends are stored as offsets from the current node centres, so they follow their nodes
        // when the nodes move later.
        setSourcePointAbs(e, points[0]);
        setTargetPointAbs(e, points[points.length - 1]);
    }

    public void setEdgePath(Edge e, List path) {
        setPath(e, path);
    }

    public void clearPoints(Edge e) {
        getEdgeLayout(e).clearPoints();
    }

    public void clearBends(Edge e) {
        clearPoints(e);
    }

    /** Removes the control points and puts both ends at the node centres. */
    public void resetPath(Edge e) {
        EdgeLayout el = getEdgeLayout(e);
        el.clearPoints();
        // A zero offset puts the end at the node centre.
        el.setSourcePoint(Point2.ORIGIN);
        el.setTargetPoint(Point2.ORIGIN);
    }

    public boolean hasBends(Edge e) {
        return getEdgeLayout(e).pointCount() > 0;
    }

    // ---- labels

    public Label[] nodeLabels(Node n) {
        return getNodeLabels(n);
    }

    public Label[] labelsOf(Node n) {
        return getNodeLabels(n);
    }

    public EdgeLabelLayout[] edgeLabels(Object edge) {
        // A key that is not an Edge throws ClassCastException.
        return getEdgeLabels((Edge) edge);
    }

    public EdgeLabelLayout[] edgeLabelsOf(Edge e) {
        return getEdgeLabels(e);
    }

    public EdgeLabelLayout[] labelsOf(Object edge) {
        return getEdgeLabels((Edge) edge);
    }

    // ---- added for the tree layouters

    /** Same as {@link #getSourcePointAbs(Edge)}. */
    public Point2 edgePoint(Edge e) {
        return getSourcePointAbs(e);
    }

    /** Whether the graph has at most one node, so that there is nothing to arrange. */
    public boolean isTrivial() {
        // An empty graph counts as trivial too.
        return nodeCount() < 2;
    }

    /** Same as {@link #getDataProvider(Object)}. */
    public NodeMap2 dataProvider(Object key) {
        return getDataProvider(key);
    }

    /** Same as {@link #getCenter(Node)}. */
    public Point2 anchorOf(Node n) {
        return getCenter(n);
    }

    /** Moves the node by (dx, dy). */
    public void moveBy(Node n, double dx, double dy) {
        NodeLayout nl = getNodeLayout(n);
        // Only the box moves. The edge ends, being offsets from the centre, move along with it;
        // the control points stay where they are.
        nl.setLocation(nl.getX() + dx, nl.getY() + dy);
    }

    /** Same as {@link #reInsertEdge(Edge)}. */
    public void reinsertEdge(Edge e) {
        reInsertEdge(e);
    }

    /** Same as {@link #setPath(Edge, List)} with the points of the path. */
    public void setPath(Edge e, EdgePath path) {
        setPath(e, java.util.Arrays.asList(path.getPoints()));
    }

    /**
     * Saves the routes of all edges. {@link #restoreBends(EdgeData)} puts them back, except for the
     * edges that were set to a boolean in the map meanwhile: those keep their new routes. The map
     * reads true only for the edges set to true.
     */
    public EdgeData saveBends() {
        EdgeData saved = new SavedRoutes();
        for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
            // Routes are saved in graph coordinates. setPath turns the ends back into offsets from
            // the centres the nodes have at restore time, so the ends return to the same absolute
            // points even after the nodes moved.
            saved.set(ec.edge(), getPath(ec.edge()));
        }
        return saved;
    }

    /** Puts back the routes saved by {@link #saveBends()} of the edges still in this graph. */
    public void restoreBends(EdgeData saved) {
        for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
            Object path = saved.get(ec.edge());
            // Edges added after saving have no value here, and edges set to a boolean hold no
            // EdgePath. Both keep their current routes.
            if (path instanceof EdgePath) {
                setPath(ec.edge(), (EdgePath) path);
            }
        }
    }

    // saved routes, where an edge may be set to a boolean instead
    private static class SavedRoutes implements EdgeData {
        private final java.util.Map map = new java.util.HashMap();

        public Object get(Object key) {
            return map.get(key);
        }

        public int getInt(Object key) {
            Object v = map.get(key);
            // Saved routes and booleans are not numbers, so they read as 0.
            return v instanceof Number ? ((Number) v).intValue() : 0;
        }

        public double getDouble(Object key) {
            Object v = map.get(key);
            return v instanceof Number ? ((Number) v).doubleValue() : 0;
        }

        public boolean getBool(Object key) {
            // Only a stored Boolean.TRUE reads true; a saved route reads false.
            return Boolean.TRUE.equals(map.get(key));
        }

        public void set(Object key, Object value) {
            map.put(key, value);
        }

        public void setInt(Object key, int value) {
            map.put(key, Integer.valueOf(value));
        }

        public void setDouble(Object key, double value) {
            map.put(key, Double.valueOf(value));
        }

        public void setBool(Object key, boolean value) {
            map.put(key, Boolean.valueOf(value));
        }
    }

    // ---- helpers of the layered layout

    public NodeMap2 dataOf(Object key) {
        return getDataProvider(key);
    }

    public void setSourcePort(Edge e, Point2 p) {
        setSourcePointRel(e, p);
    }

    public void setTargetPort(Edge e, Point2 p) {
        setTargetPointRel(e, p);
    }

    public void setNodeRatio(Node n, double width, double height) {
        setSize(n, width, height);
    }

    /** Removes the node when no edge is left at it; returns whether it did. */
    public boolean removeIfEmpty(Node n) {
        // A node of another graph is never removed, even if it has no edges.
        if (n.getGraph() == this && n.degree() == 0) {
            removeNode(n);
            return true;
        }
        return false;
    }

    /** Removes the control points of the edge that repeat the point before them or lie on a straight line. */
    public void simplifyEdge(Edge e) {
        Point2[] path = getPath(e).getPoints();
        java.util.List kept = new java.util.ArrayList();
        // The source end starts the list so that the first control point is tested against it. It
        // is removed again after the loop, so only control points are stored.
        kept.add(path[0]);
        for (int i = 1; i < path.length - 1; i++) {
            // prev is the last point kept, not the previous original point, so a run of collinear
            // points collapses to its ends.
            Point2 prev = (Point2) kept.get(kept.size() - 1);
            Point2 p = path[i];
            Point2 next = path[i + 1];
            boolean repeated = p.x == prev.x && p.y == prev.y;
            // The cross product of the two segments is zero exactly when the three points are
            // collinear. Exact comparison drops only points that are exactly collinear. This
            // includes a point where the route turns back: (0,0), (5,0), (2,0) gives 5 * 0 == 0 *
            // -3, so (5,0) is dropped.
            boolean straight = (p.x - prev.x) * (next.y - p.y) == (p.y - prev.y) * (next.x - p.x);
            if (!repeated && !straight) {
                kept.add(p);
            }
        }
        kept.remove(0);
        setPoints(e, kept);
    }

    /** Clears the control points of the edge, whose route no longer fits its ends. */
    public void detach(Edge e) {
        clearPoints(e);
    }

    /** Tidies the route of the edge after its ends changed. */
    public void refresh(Edge e) {
        simplifyEdge(e);
    }

    /** Marks the edge (as {@link #markEdge}); {@link #isMarked} reads the mark. */
    public void mark(Edge e) {
        markEdge(e);
    }

    public void unmark(Edge e) {
        unmarkEdge(e);
    }

    /**
     * Whether an enclosing layout has already set up the graph's groups for a partition layout:
     * the node-to-group mapping ({@code GroupKeys.SAVED_MAP}) is registered. A partition layouter
     * then keeps the cells it is given.
     */
    public boolean needsGroupLayout() {
        return getDataProvider(dalrarel.A.G.grouping.GroupKeys.SAVED_MAP) != null;
    }

    /** Moves the node's upper-left corner to (x, y), as {@link #setLocation(Node, double, double)}. */
    public void setNodeOffset(Node n, double x, double y) {
        setLocation(n, x, y);
    }

    /** Releases the graph: all its nodes and edges are removed; it is not used afterwards. */
    public void dispose() {
        clear();
    }

    public EdgeLabelLayout[] getEdgeLabels(Object edge) {
        return getEdgeLabels((Edge) edge);
    }

    public Point2 getMinCorner(Edge e) {
        return getSourcePointAbs(e);
    }

    public Point2 getMaxCorner(Edge e) {
        return getTargetPointAbs(e);
    }

    public void setNodeLocation(Node n, Point2 p) {
        setLocation(n, p.x, p.y);
    }
}
