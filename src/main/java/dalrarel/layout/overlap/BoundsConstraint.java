package dalrarel.layout.overlap;

import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.Point2;

/**
 * Where the overlap removal may put a group: the group must lie inside the bounds. A free
 * constraint may be given up when no place inside is found; a strict one may not. For each group
 * the bounds are turned, by {@link #restrictTo}, into the cells where the group's centre may go.
 */
public class BoundsConstraint {
    /** The box the groups must lie in, or null for no bounds. */
    public final NodeRectangle bounds;

    /** Whether the constraint may be given up. */
    public final boolean free;

    private boolean active = true;
    private double minX;
    private double minY;
    private double maxX;
    private double maxY;
    private double startX;
    private double startY;

    public BoundsConstraint(NodeRectangle bounds, boolean free) {
        this.bounds = bounds;
        this.free = free;
    }

    /**
     * Computes, in cells of the given size, the region where the centre of the given group box
     * may lie so that the box stays inside the bounds; the box's own centre is the start of the
     * search.
     */
    void restrictTo(NodeRectangle group, double cellSize) {
        // In cell units: a group at x 20 with width 40 and cells of 10 starts at 4.
        startX = (group.x + group.width / 2) / cellSize;
        startY = (group.y + group.height / 2) / cellSize;
        // Without bounds the limits keep their earlier values. They are never read then, because
        // every check tests bounds first.
        if (bounds != null) {
            // The centre must stay half the group's extent inside each border. For bounds at x 0
            // with width 100, a group width of 40 and cells of 10, this gives minX 2 and maxX 8.
            minX = (bounds.x + group.width / 2) / cellSize;
            maxX = (bounds.x + bounds.width - group.width / 2) / cellSize;
            minY = (bounds.y + group.height / 2) / cellSize;
            maxY = (bounds.y + bounds.height - group.height / 2) / cellSize;
        }
    }

    /** Whether the group does not fit into the bounds at all. */
    boolean isBlocked() {
        // A group wider or taller than the bounds gives min above max. An inactive constraint
        // never blocks.
        return active && bounds != null && (minX > maxX || minY > maxY);
    }

    /** Whether a group centre at the point (in cells) keeps the group inside the bounds. */
    boolean contains(Point2 center) {
        return !active || bounds == null
                || (center.x >= minX && center.x <= maxX && center.y >= minY && center.y <= maxY);
    }

    /** How far, in cells, the search must go from the start to reach every allowed centre. */
    int limit() {
        if (!active || bounds == null) {
            // Integer.MAX_VALUE means the search has no bound.
            return Integer.MAX_VALUE;
        }
        // This is the distance to the farthest corner of the allowed region. With start 4, limits
        // 2..8 and dy 3, dx is 4 and the distance is 5, so the limit is 6. The ceiling and the +1
        // keep cells cut by the circle inside the search.
        double dx = Math.max(Math.abs(startX - minX), Math.abs(startX - maxX));
        double dy = Math.max(Math.abs(startY - minY), Math.abs(startY - maxY));
        return (int) Math.ceil(Math.sqrt(dx * dx + dy * dy)) + 1;
    }

    /** Switches the constraint off (every place is allowed) or on again. */
    void setActive(boolean active) {
        this.active = active;
    }
}
