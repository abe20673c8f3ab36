package dalrarel.A.G.P.partition;

import app.collections.Edge;
import dalrarel.layout.labeling.EdgeKind;

/**
 * A segment of an edge route as the channel router sees it. It runs in the direction of its kind
 * (see {@link #kindOf}) and is placed at one coordinate across that direction, its position.
 * <ul>
 * <li>The bounds are the interval of positions it may take without meeting an obstacle.</li>
 * <li>The range is the interval it may span along its direction.</li>
 * <li>The limit, if any, is the part of the range the segment must keep; the channel router may
 * move the rest of an overlap with another segment to a jog (a new pair of segments).</li>
 * <li>A segment that stands for a group of segments (its representative) has no edge.</li>
 * </ul>
 */
public class Node2 {
    private final Edge edge;
    private int index;
    private EdgeKind kind;
    private Interval bounds;
    private Interval range;
    /**
     * The limit is final and may be null, which means no part of the range has to be kept.
     */
    private final Interval limit;
    private final Partner partner;
    private NodeGroup group;
    /**
     * NaN marks a segment as not yet placed, so setting the position back to NaN unplaces it.
     */
    private double position = Double.NaN;
    private double weight;
    private boolean locked;
    private int direction;

    public Node2(Edge edge, int index, EdgeKind kind, Interval bounds, Interval range, Interval limit,
                 Partner partner) {
        this.edge = edge;
        this.index = index;
        this.kind = kind;
        this.bounds = bounds;
        this.range = range;
        this.limit = limit;
        this.partner = partner;
    }

    /** The kind of a segment: horizontal ones ASCENDING (towards larger x) or WEST, vertical ones
     *  ASCENDING_ALTERNATE (towards larger y) or NORTH. */
    public static EdgeKind kindOf(boolean horizontal, boolean ascending) {
        // kindOf never returns EAST, yet isHorizontal still counts EAST as horizontal.
        if (horizontal) {
            return ascending ? EdgeKind.ASCENDING : EdgeKind.WEST;
        }
        return ascending ? EdgeKind.ASCENDING_ALTERNATE : EdgeKind.NORTH;
    }

    public Edge getEdge() {
        return edge;
    }

    /** The edge of the segment; null for a group representative. */
    public Edge getNode() {
        // This is an alias of getEdge.
        return edge;
    }

    public int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    public EdgeKind getKind() {
        return kind;
    }

    void setKind(EdgeKind kind) {
        this.kind = kind;
    }

    public boolean isHorizontal() {
        // Only these three kinds count as horizontal; every other kind, NORTH included, is treated
        // as vertical.
        return kind == EdgeKind.ASCENDING || kind == EdgeKind.WEST || kind == EdgeKind.EAST;
    }

    /** Whether the segment runs vertically; horizontal and vertical segments never share a channel. */
    public boolean isVirtual() {
        // This is just the negation of isHorizontal, so any kind that is not horizontal counts as
        // vertical.
        return !isHorizontal();
    }

    public boolean isAscending() {
        // WEST, NORTH and EAST all count as not ascending.
        return kind == EdgeKind.ASCENDING || kind == EdgeKind.ASCENDING_ALTERNATE;
    }

    public Interval getBounds() {
        return bounds;
    }

    void setBounds(Interval bounds) {
        this.bounds = bounds;
    }

    public Interval getInterval() {
        // Alias of getBounds; getSpan below is likewise an alias of getRange.
        return bounds;
    }

    public Interval getRange() {
        return range;
    }

    public void setRange(Interval range) {
        this.range = range;
    }

    public Interval getSpan() {
        return range;
    }

    public Interval getLimit() {
        return limit;
    }

    public Partner getPartner() {
        return partner;
    }

    public NodeGroup getGroup() {
        return group;
    }

    public void setGroup(NodeGroup group) {
        this.group = group;
    }

    public void addToGroup(NodeGroup group) {
        // This only replaces the current group, so a segment belongs to at most one group.
        setGroup(group);
    }

    public boolean isPlaced() {
        return !Double.isNaN(position);
    }

    public double getPosition() {
        return position;
    }

    public void setPosition(double position) {
        this.position = position;
    }

    /** The position if placed, else the middle of the bounds. */
    double currentPosition() {
        // An unplaced segment with bounds [10,30] counts as sitting at 20.
        return isPlaced() ? position : bounds.mid();
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    /** The distance the segment keeps to its neighbours in a channel. */
    public double getSpacing() {
        // Spacing and weight share one field, so setWeight also changes the spacing.
        return weight;
    }

    /** Whether the segment belongs to a route that is not rerouted; it keeps its position. */
    public boolean isLocked() {
        return locked;
    }

    void setLocked(boolean locked) {
        this.locked = locked;
    }

    /** Whether the bounds leave the segment no room to move. */
    public boolean isRigid() {
        // Bounds such as [4,4], shorter than 1e-6, make the segment rigid.
        return bounds.length() < 1e-6;
    }

    /**
     * The side the segment's neighbours lie on: 1 when both lie on the side of larger positions,
     * -1 when both lie on the other side, else 0. Moving the segment to that side shortens both.
     */
    public int getDirection() {
        return direction;
    }

    void setDirection(int direction) {
        this.direction = direction;
    }

    public String toString() {
        return "segment " + index + " of " + edge + " " + bounds + " x " + range;
    }

    /** A link to the segment whose channel coordinate stands for this one. */
    public static class Partner {
        /**
         * The target is final; a partner always points to the segment it was made with.
         */
        private final Node2 target;

        public Partner(Node2 target) {
            this.target = target;
        }

        public Node2 get() {
            return target;
        }
    }
}
