package dalrarel.circular;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.collections.Node;
import app.collections.NodeList;
import app.collections.NodeMap;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Puts the nodes on the convex hull of a drawing on a circle: around the origin, or around a given
 * centre. The circle nodes keep their order around the centre; unbalanced they also keep their
 * angles, balanced they are spread evenly from the first one. The radius is the least one that
 * keeps neighbours the spacing apart (counting their sizes), at least the minimum radius and at
 * least the farthest circle node's distance. The circle nodes are marked true in the marks.
 */
class CircularPass {
    private NodeMap marks;
    private boolean balanced;
    private Point2 center = Point2.ORIGIN;
    private boolean useCenter;
    private double minRadius;
    private double spacing;
    private NodeList circleNodes = new NodeList();
    private double radius;

    void setMarks(NodeMap marks) {
        this.marks = marks;
    }

    void setBalanced(boolean balanced) {
        this.balanced = balanced;
    }

    void setCenter(Point2 center) {
        this.center = center;
    }

    void setUseCenter(boolean useCenter) {
        this.useCenter = useCenter;
    }

    void setMinRadius(double minRadius) {
        this.minRadius = minRadius;
    }

    void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    /** The circle nodes, in their order around the centre. */
    NodeList getCircleNodes() {
        return circleNodes;
    }

    double getRadius() {
        return radius;
    }

    void doLayout(final LayoutGraph graph) {
        // Without useCenter the set centre is ignored, so setCenter alone changes nothing.
        final Point2 c = useCenter ? center : Point2.ORIGIN;
        List hull = hull(graph);
        // atan2 gives angles in (-π, π], so the order starts just past the negative x axis and
        // runs counter-clockwise.
        Collections.sort(hull, new Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(angle(graph, (Node) a, c), angle(graph, (Node) b, c));
            }
        });
        double perimeter = 0;
        radius = minRadius;
        for (int i = 0; i < hull.size(); i++) {
            Node n = (Node) hull.get(i);
            // Each node counts its diagonal plus the spacing. For example, two 30×40 nodes with
            // spacing 10 give 2·(50+10) = 120, so the radius is at least 120/2π ≈ 19.1.
            perimeter += Math.hypot(graph.getWidth(n), graph.getHeight(n)) + spacing;
            radius = Math.max(radius, graph.getCenter(n).distanceTo(c));
        }
        radius = Math.max(radius, perimeter / (2 * Math.PI));
        circleNodes = new NodeList();
        // On an empty hull, start stays 0 and the loop below places nothing.
        double start = hull.isEmpty() ? 0 : angle(graph, (Node) hull.get(0), c);
        for (int i = 0; i < hull.size(); i++) {
            Node n = (Node) hull.get(i);
            // Balanced steps are equal and start at the first node's angle. For example, four
            // nodes with start 0 go to 0, π/2, π and 3π/2.
            double a = balanced ? start + 2 * Math.PI * i / hull.size() : angle(graph, n, c);
            graph.setCenter(n, c.x + radius * Math.cos(a), c.y + radius * Math.sin(a));
            // Marks are optional. Only circle nodes are set; other nodes keep whatever they had.
            if (marks != null) {
                marks.setBool(n, true);
            }
            circleNodes.add(n);
        }
    }

    private static double angle(LayoutGraph graph, Node n, Point2 c) {
        return Math.atan2(graph.getCenterY(n) - c.y, graph.getCenterX(n) - c.x);
    }

    /** The nodes whose centres lie on the convex hull of all node centres (monotone chain). */
    private static List hull(final LayoutGraph graph) {
        List nodes = new ArrayList(new NodeList(graph.nodes()));
        Collections.sort(nodes, new Comparator() {
            public int compare(Object a, Object b) {
                int r = Double.compare(graph.getCenterX((Node) a), graph.getCenterX((Node) b));
                return r != 0 ? r : Double.compare(graph.getCenterY((Node) a), graph.getCenterY((Node) b));
            }
        });
        // With fewer than three nodes, all of them are the hull, in x order.
        if (nodes.size() < 3) {
            return nodes;
        }
        List result = new ArrayList();
        for (int pass = 0; pass < 2; pass++) {
            int base = result.size();
            for (int k = 0; k < nodes.size(); k++) {
                Node n = (Node) nodes.get(pass == 0 ? k : nodes.size() - 1 - k);
                // "<= 0" also drops collinear points, so only strict counter-clockwise turns stay
                // on the chain.
                while (result.size() >= base + 2 && cross(graph, (Node) result.get(result.size() - 2),
                        (Node) result.get(result.size() - 1), n) <= 0) {
                    result.remove(result.size() - 1);
                }
                result.add(n);
            }
            // The last point of each chain is the first of the other one, so it is dropped to
            // avoid counting it twice.
            result.remove(result.size() - 1);
        }
        return result;
    }

    /**
     * This is the cross product of o→a and o→b: positive when o, a, b turn counter-clockwise, 0
     * when collinear.
     */
    private static double cross(LayoutGraph graph, Node o, Node a, Node b) {
        return (graph.getCenterX(a) - graph.getCenterX(o)) * (graph.getCenterY(b) - graph.getCenterY(o))
                - (graph.getCenterY(a) - graph.getCenterY(o)) * (graph.getCenterX(b) - graph.getCenterX(o));
    }
}
