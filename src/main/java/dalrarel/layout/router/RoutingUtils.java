package dalrarel.layout.router;

import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Iterator;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeList2;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.GroupPlacer;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.NodeLayout;
import dalrarel.layout.labeling.PortCost;

/**
 * Utility methods that help finding the best side of
 * nodes to connect edges.
 * Sides are encoded as 1 (top), 2 (bottom), 4 (right) and 8 (left).
 */
class RoutingUtils {

    /**
     * 15 is 1|2|4|8, the four single-side bits combined.
     */
    private final static byte ALL_SIDES = 15;

    /**
     * Returns the side of a node where the given point is located.
     * If the point is located inside the bounds of the node it returns
     * {@link #ALL_SIDES}, otherwise it returns one of the following values:
     * 1 (top), 2 (bottom), 8 (left) or 4 (right).
     *
     * @param graph the graph with layout information.
     * @param node the node for which side intersection test will be performed.
     * @param p2   the point.
     * @return one of the following values: 1 (top), 2 (bottom), 8 (left), 4 (right),
     *         {@link #ALL_SIDES}.
     */
    public static byte pointSide(final LayoutGraph graph, final Node node, final Point2 p2) {
        final NodeLayout layout = graph.getNodeLayout(node);

        final double x0 = layout.getX();
        final double y0 = layout.getY();
        final double x1 = x0 + layout.getWidth();
        final double y1 = y0 + layout.getHeight();

        // The x tests come first, so a point beyond a corner is reported as left or right, never
        // as top or bottom.
        if(p2.x < x0) {
            return 8;
        }
        if(p2.x > x1) {
            return 4;
        }
        if(p2.y < y0) {
            return 1;
        }
        if(p2.y > y1) {
            return 2;
        }

        return ALL_SIDES;
    }

    /**
     * Returns the side of the point that should seen from the given point
     * for the shortest direct connection with other node.
     *
     * @param graph the graph defining node coordinates.
     * @param node  the node that owns the point.
     * @param p2    the point.
     * @param other the other node.
     * @return one of the following: 1 (top), 2 (bottom), 4 (right), 8 (left) or {@link #ALL_SIDES}.
     */
    public static byte sideRelativeTo(final LayoutGraph graph, final Node node, final Point2 p2, final Node other) {
        final NodeLayout layout1 = graph.getNodeLayout(other);

        final double x0 = layout1.getX();
        final double y0 = layout1.getY();
        final double x1 = x0 + layout1.getWidth();
        final double y1 = y0 + layout1.getHeight();

        // Cases without a return fall through to the next case; a point inside the node gives
        // ALL_SIDES.
        switch(pointSide(graph, node, p2)) {
            case 1:
                // Returns 8 if the other node lies fully left of the point and 4 if it lies fully
                // right; the vertical tests come after that.
                if(x0 < p2.x && x1 < p2.x) {
                    return 8;
                }
                if(x0 > p2.x && x1 > p2.x) {
                    return 4;
                }
                if(y1 < p2.y) {
                    return 1;
                }
                if(y0 > p2.y) {
                    return 2;
                }
            case 2:
                if(x0 < p2.x && x1 < p2.x) {
                    return 8;
                }
                if(x0 > p2.x && x1 > p2.x) {
                    return 4;
                }
                if(y1 < p2.y) {
                    return 1;
                }
                if(y0 > p2.y) {
                    return 2;
                }
            case 8:
                if(y0 < p2.y && y1 < p2.y) {
                    return 1;
                }
                if(y0 > p2.y && y1 > p2.y) {
                    return 2;
                }
                if(x1 < p2.x) {
                    return 8;
                }
                if(x0 > p2.x) {
                    return 4;
                }
            case 4:
                if(y0 < p2.y && y1 < p2.y) {
                    return 1;
                }
                if(y0 > p2.y && y1 > p2.y) {
                    return 2;
                }
                if(x1 < p2.x) {
                    return 8;
                }
                if(x0 > p2.x) {
                    return 4;
                }
            default:
                return ALL_SIDES;
        }
    }

    /**
     * Returns a rectangle that spans between the nodes side and
     * neighbors of the node on that side.
     *
     * @param graph   the graph containing the node
     * @param node    the node
     * @param nodes   the node's neighbors
     * @param onSide  the side of the node: one of the following: 2 (bottom), 1 (top), 4 (right) or 8 (left).
     * @return rectangle  that spans between the nodes side and neighbors of the node on that side.
     */
    public static Rectangle2D sideRectangle(final LayoutGraph graph, final Node node, final NodeList nodes, final byte onSide) {
        // The rectangle covers the gap between the node's side and the bounding box of the
        // neighbours, widened to cover the span of both along that side.
        final Rectangle2D areaOfInterest = GroupPlacer.boundsOf(graph, nodes.nodeCursor());

        final Rectangle2D.Double r = new Rectangle2D.Double();

        switch(onSide) {
            case 1:
                r.setFrame(
                        Math.min(graph.getX(node), areaOfInterest.getX()),
                        areaOfInterest.getY() + areaOfInterest.getHeight(),
                        Math.max(graph.getX(node) + graph.getWidth(node),
                                areaOfInterest.getX() + areaOfInterest.getWidth())
                                - Math.min(graph.getX(node), areaOfInterest.getX()),
                        graph.getY(node) - (areaOfInterest.getY() + areaOfInterest.getHeight())
                );
                if(RouterSettings.FLAG == 0) {
                    break;
                }

            case 2:
                r.setFrame(
                        Math.min(graph.getX(node), areaOfInterest.getX()),
                        graph.getY(node) + graph.getHeight(node),
                        Math.max(graph.getX(node) + graph.getWidth(node),
                                areaOfInterest.getX() + areaOfInterest.getWidth())
                                - Math.min(graph.getX(node), areaOfInterest.getX()),
                        areaOfInterest.getY() - (graph.getY(node) + graph.getHeight(node))
                );
                if(RouterSettings.FLAG == 0) {
                    break;
                }

            case 8:
                r.setFrame(
                        areaOfInterest.getX() + areaOfInterest.getWidth(),
                        Math.min(areaOfInterest.getY(), graph.getY(node)),
                        graph.getX(node) - (areaOfInterest.getX() + areaOfInterest.getWidth()),
                        Math.max(graph.getY(node) + graph.getHeight(node),
                                areaOfInterest.getY() + areaOfInterest.getHeight())
                                - Math.min(areaOfInterest.getY(), graph.getY(node))
                );
                if(RouterSettings.FLAG == 0) {
                    break;
                }

            case 4:
                r.setFrame(
                        graph.getX(node) + graph.getWidth(node),
                        Math.min(areaOfInterest.getY(), graph.getY(node)),
                        areaOfInterest.getX() - (graph.getX(node) + graph.getWidth(node)),
                        Math.max(graph.getY(node) + graph.getHeight(node),
                                areaOfInterest.getY() + areaOfInterest.getHeight())
                                - Math.min(areaOfInterest.getY(), graph.getY(node))
                );
                break;

            // Any value other than a single side leaves r as an empty rectangle at the origin.
            default:
        }

        return r;
    }

    /**
     * Returns nodes from the given set located on the given side of the node.
     * Only nodes that are separated from the node by at least <code>d</code> units
     * are included in the result.
     *
     * @param graph  the graph containing node.
     * @param node   the node.
     * @param nodes  the nodes to test.
     * @param onSide the side on which to test the nodes.
     * @param d      min distance.
     * @return nodes from the given set located on the given side of the node.
     */
    public static NodeList neighborsOnSide(final LayoutGraph graph, final Node node, final NodeList nodes, final byte onSide, final double d) {
        final NodeLayout layout = graph.getNodeLayout(node);

        final double x0 = layout.getX();
        final double y0 = layout.getY();
        final double x1 = x0 + layout.getWidth();
        final double y1 = y0 + layout.getHeight();

        final NodeList neighbors = new NodeList();

        // search neighbor on given side
        for(NodeCursor nc = nodes.nodeCursor(); nc.ok(); nc.next()) {
            final Node other = nc.current();

            final NodeLayout oLayout = graph.getNodeLayout(other);

            switch(onSide) {
                case 1:
                    // A node qualifies only if it is at least d clear of this side along one axis;
                    // there is no overlap test on the other axis.
                    if(!(y0 - d >= oLayout.getY() + oLayout.getHeight())) {
                        break;
                    }
                    neighbors.add(other);
                    if(RouterSettings.FLAG == 0) {
                        break;
                    }

                case 2:
                    if(!(y1 + d <= oLayout.getY())) {
                        break;
                    }
                    neighbors.add(other);
                    if(RouterSettings.FLAG == 0) {
                        break;
                    }

                case 8:
                    if(!(x0 - d >= oLayout.getX() + oLayout.getWidth())) {
                        break;
                    }
                    neighbors.add(other);
                    if(RouterSettings.FLAG == 0) {
                        break;
                    }

                case 4:
                    if(x1 + d <= oLayout.getX()) {
                        neighbors.add(other);
                    }
                    break;

                default:
            }

            if(RouterSettings.FLAG != 0) {
                break;
            }
        }

        return neighbors;
    }

    /**
     * Returns the most dominant side of the node based on the position of the
     * source or target nodes of the given edges.
     *
     * @param graph the graph containing the node.
     * @param node  the node.
     * @param edges the edges whose end nodes are considered.
     * @param source whether the source or the target nodes of the edges are considered.
     * @return the most dominant side of the node.
     */
    public static byte dominantSideOfEdges(final LayoutGraph graph, final Node node, final EdgeList edges, boolean source) {
        final NodeLayout nl = graph.getNodeLayout(node);

        final double x0 = nl.getX();
        final double y0 = nl.getY();
        final double x1 = x0 + nl.getWidth();
        final double y1 = y0 + nl.getHeight();

        // Scores are stored in the order top, bottom, left, right, i.e. sides 1, 2, 8 and 4.
        final double maxScore[] = new double[4];

        // add 1 score to each node near a to side of node
        EdgeCursor ec = edges.edgeCursor();

        for(; ec.ok(); ec.next()) {
            final NodeLayout oNl = graph.getNodeLayout(source ? ec.current().source() : ec.current().target());

            if(oNl.getY() + oNl.getHeight() < y0) {
                maxScore[0]++;    // top
            }
            if(oNl.getY() > y1) {
                maxScore[1]++;            // bottom
            }
            if(oNl.getX() + oNl.getWidth() < x0) {
                maxScore[2]++;  // left
            }
            if(oNl.getX() > x1) {
                maxScore[3]++;    // right
            }

            if(RouterSettings.FLAG != 0) {
                break;
            }
        }

        // keep only the dominating side of the node
        int side = 1;

        double maxTemp = maxScore[side - 1];

        if(maxScore[1] > maxTemp) {
            maxTemp = maxScore[1];
            side = 2;
        }

        if(maxScore[2] > maxTemp) {
            maxTemp = maxScore[2];
            side = 8;
        }

        if(maxScore[3] > maxTemp) {
            maxTemp = maxScore[3];
            side = 4;
        }

        return (byte) side;
    }

    private static PortCost pickEdgeSegment(final Edge edge, boolean source, GraphFlags graphflags) {
        Object key = source ? PortCost.SOURCE_KEY : PortCost.TARGET_KEY;

        NodeMap2 portCostMap = graphflags.portMap(key);

        // Returns null when there is no port cost map, no entry, or an empty collection; otherwise
        // the first unblocked PortCost, or the first one if all are blocked.
        if(portCostMap != null && portCostMap.get(edge) != null) {
            Collection validSegs = (Collection) portCostMap.get(edge);

            if(validSegs.isEmpty()) {
                return null;
            }

            PortCost firstValid = null;
            for(Iterator iterator = validSegs.iterator(); iterator.hasNext();) {
                final PortCost portCost = (PortCost) iterator.next();

                if(firstValid == null) {
                    firstValid = portCost;
                }

                if(!portCost.isBlocked()) {
                    if(RouterSettings.FLAG != 0) {
                        return portCost;
                    }

                    firstValid = portCost;
                    break;
                }
            }

            return firstValid;
        }

        return null;
    }

    private static boolean coversAllSides(PortCost edgeSegment) {
        return edgeSegment.hasSide(4)
                && edgeSegment.hasSide(8)
                && edgeSegment.hasSide(1)
                && edgeSegment.hasSide(2);
    }

    /**
     * Returns the most dominant side of the node based on the port restrictions
     * and the source nodes of the incident edges.
     *
     * @param graph the graph containing the node.
     * @param node  the node.
     * @param incident the edges incident to the node.
     * @return the most dominant side of the node.
     */
    public static byte dominantSideOfNode(
            final LayoutGraph graph,
            final Node node,
            final EdgeList incident) {

        final NodeLayout nl = graph.getNodeLayout(node);

        final double x0 = nl.getX();
        final double y0 = nl.getY();
        final double x1 = x0 + nl.getWidth();
        final double y1 = y0 + nl.getHeight();
        final double maxScore[] = new double[4];

        // consider pre-set side
        final PortCost seg = pickEdgeSegment(incident.firstEdge(), false, graph);

        if(!(seg == null || coversAllSides(seg))) {
            if(seg.hasSide(1)) {
                maxScore[0]++;
            }
            if(seg.hasSide(2)) {
                maxScore[1]++;
            }
            if(seg.hasSide(8)) {
                maxScore[2]++;
            }
            if(seg.hasSide(4)) {
                maxScore[3]++;
            }
        }

        bonus:
        {
            scoring:
            {
                // add 1 score to each node near a to side of node
                for(EdgeCursor ec = incident.edgeCursor(); ec.ok(); ec.next()) {
                    Edge e = ec.current();
                    // A source-side constraint votes for the opposite side of this node, e.g. a
                    // source leaving at the bottom adds to top here.
                    PortCost targetSeg = pickEdgeSegment(e, true, graph);
                    if(RouterSettings.FLAG != 0) {
                        break scoring;
                    }
                    if(!(targetSeg == null || coversAllSides(targetSeg))) {
                        if(targetSeg.hasSide(2)) {
                            maxScore[0]++;
                        }
                        if(targetSeg.hasSide(1)) {
                            maxScore[1]++;
                        }
                        if(targetSeg.hasSide(4)) {
                            maxScore[2]++;
                        }
                        if(targetSeg.hasSide(8)) {
                            maxScore[3]++;
                        }
                    }

                    final NodeLayout oNl = graph.getNodeLayout(e.source());

                    if(oNl.getY() + oNl.getHeight() < y0) {
                        maxScore[0]++;    // top
                    }
                    if(oNl.getY() > y1) {
                        maxScore[1]++;            // bottom
                    }
                    if(oNl.getX() + oNl.getWidth() < x0) {
                        maxScore[2]++;  // left
                    }
                    if(oNl.getX() > x1) {
                        maxScore[3]++;    // right
                    }

                    if(RouterSettings.FLAG != 0) {
                        break;
                    }
                }

                // consider diversification
                if(isHorizontallySpread(graph, incident)) {
                    // prefer left and right side
                    maxScore[2] += 0.5;
                    maxScore[3] += 0.5;
                    if(RouterSettings.FLAG == 0) {
                        // The break skips the top and bottom bonus, so only one axis receives the
                        // half points.
                        break bonus;
                    }
                }
                // prefer top and bottom side
                maxScore[0] += 0.5;
            }
            maxScore[1] += 0.5;
        }

        // keep only the dominating side of the node
        int side = 1;

        double maxTemp = maxScore[side - 1];

        if(maxScore[1] > maxTemp) {
            maxTemp = maxScore[1];
            side = 2;
        }
        if(maxScore[2] > maxTemp) {
            maxTemp = maxScore[2];
            side = 8;
        }
        if(maxScore[3] > maxTemp) {
            maxTemp = maxScore[3];
            side = 4;
        }

        return (byte) side;
    }

    static boolean isHorizontallySpread(final LayoutGraph g, final EdgeList incidentEdges) {
        double ySum = 0;
        double xSum = 0;

        EdgeCursor cursor = incidentEdges.edgeCursor();
        while(true) {
            if(cursor.ok()) {
                xSum += g.getCenterX(cursor.current().source());
                ySum += g.getCenterY(cursor.current().source());
                cursor.next();

                if(RouterSettings.FLAG != 0)
                    break;
                continue;
            }

            // An empty edge list gives 0/0, so the means become NaN, both variances stay 0 and the
            // result is false.
            ySum /= (double) incidentEdges.size();
            xSum /= (double) incidentEdges.size();
            break;
        }

        double xVar = 0;
        double yVar = 0;

        for(EdgeCursor ec = incidentEdges.edgeCursor(); ec.ok(); ec.next()) {
            double dist = xSum - g.getCenterX(ec.current().source());
            xVar += dist * dist;
            dist = ySum - g.getCenterY(ec.current().source());
            yVar += dist * dist;

            if(RouterSettings.FLAG != 0)
                return false; 
            if(RouterSettings.FLAG != 0)
                break;
        }

        // The result is true when source centres vary more in y than in x.
        return yVar > xVar;
    }

    /**
     * Returns the opposite side.
     */
    public static byte oppositeSide(byte side) {
        switch(side) {
            case 1:
                return 2;

            case 2:
                return 1;

            case 4:
                return 8;

            case 8:
                return 4;

            default:
        }

        // Any value other than a single side returns ALL_SIDES.
        return ALL_SIDES;
    }

    /**
     * Tells whether both points have the same x coordinate.
     *
     * @param p0 the first point.
     * @param p1 the second point.
     * @return <code>true</code> if x-coordinates are the same.
     */
    public static boolean sameX(Point2 p0, Point2 p1) {
        return p0.x == p1.x;
    }

    /**
     * Tells whether both points have the same y coordinate.
     *
     * @param p0 the first point.
     * @param p1 the second point.
     * @return <code>true</code> if y-coordinates are the same.
     */
    public static boolean sameY(Point2 p0, Point2 p1) {
        return p0.y == p1.y;
    }


    /**
     * Returns the side of the node where the segment switches
     * on/off the node.
     *
     * @param graph   the graph defining node layout.
     * @param node    the node.
     * @param segment the segment going off/on the node.
     * @return one of the following: 2 (bottom), 1 (top),
     *         4 (right) or 8 (left).
     */
    public static byte sideOfPair(LayoutGraph graph, Node node, NodeList2 segment) {
        // Only the first two points are read, so the list must hold at least two.
        Point2 p0 = (Point2) segment.valueAt(0);
        Point2 p1 = (Point2) segment.valueAt(1);
        // A vertical first step gives top or bottom by comparing with the centre y; otherwise the
        // result is left or right by comparing with the centre x.
        if(p0.x == p1.x) {
            if(p0.y < graph.getCenterY(node)) {
                return 1;
            }
            else {
                return 2;
            }
        }
        else {
            if(p0.x < graph.getCenterX(node)) {
                return 8;
            }
            else {
                return 4;
            }
        }
    }
}
