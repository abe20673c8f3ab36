package dalrarel.A.G.P.partition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Parallel segments that compete for positions: each overlaps another one of the channel in range
 * and lies closer to it than the spacing. The list of segments is kept in the order of their
 * positions; the channel holds the coordinate it gives each segment.
 */
public class Channel {
    /**
     * getNodes and getEdges hand out this same list, so a caller's reordering changes the
     * channel's order.
     */
    private final ArrayList nodes = new ArrayList();
    /**
     * One coordinate per segment; setting it again replaces the old one.
     */
    private final HashMap coordinates = new HashMap();
    private final ArrayList groups = new ArrayList();
    private Interval interval;
    private boolean finished;

    public Channel(Node2 first) {
        add(first);
    }

    public void add(Node2 node) {
        nodes.add(node);
        // The interval only grows. Adding a segment twice keeps it twice in the list.
        interval = interval == null ? node.getBounds() : Interval.hull(interval, node.getBounds());
    }

    /** Takes over the segments of another channel. */
    public void add(Channel other) {
        // Only the segments are taken; the other channel's coordinates and groups are not. Passing
        // the channel itself fails, because its list grows while it is being iterated.
        for (Iterator it = other.nodes.iterator(); it.hasNext(); ) {
            add((Node2) it.next());
        }
    }

    /** The segments in order; the list itself, which the channel router reorders. */
    public ArrayList getNodes() {
        return nodes;
    }

    public List getEdges() {
        return nodes;
    }

    public Node2 getEdge(int i) {
        return (Node2) nodes.get(i);
    }

    public Node2 nodeAt(int i) {
        return (Node2) nodes.get(i);
    }

    public int size() {
        return nodes.size();
    }

    /** The interval covering the bounds of all segments added. */
    public Interval getInterval() {
        return interval;
    }

    /** The coordinate given to the segment, else its own position or the middle of its bounds. */
    public double coordinateOf(Node2 node) {
        Double d = (Double) coordinates.get(node);
        // Without a set coordinate, the segment's currentPosition() is used.
        return d != null ? d.doubleValue() : node.currentPosition();
    }

    public double getPosition(Node2 node) {
        return coordinateOf(node);
    }

    public void setPosition(Node2 node, double coordinate) {
        coordinates.put(node, Double.valueOf(coordinate));
    }

    public void placeAt(Node2 node, double coordinate) {
        setPosition(node, coordinate);
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /** Whether the channel holds vertical segments, whose positions are x coordinates. */
    public boolean isMirrored() {
        // The first segment decides. An empty channel reports false.
        return !nodes.isEmpty() && ((Node2) nodes.get(0)).isVirtual();
    }

    public void addGroup(NodeGroup group) {
        groups.add(group);
    }

    public NodeGroup groupAt(int i) {
        return (NodeGroup) groups.get(i);
    }

    public int groupCount() {
        return groups.size();
    }
}
