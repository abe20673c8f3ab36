package dalrarel.dropsupport;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.collections.NodeCursor;
import dalrarel.graph.geom.Point2;

/**
 * The base of snapping while a view is edited: it knows the view and the points a gesture started
 * from (the origin of the drag, and the anchor that guides are measured from), and turns a list of
 * snap results ({@link Intersection}s) into a snapped mouse point, showing the guides of the
 * results the point snaps to as drawables of the view until the next point or {@link #finish()}.
 * <p>
 * Distances are in screen units: the snap distance and the tolerance are divided by the zoom.
 */
public abstract class LabelStrategy extends ChangeableModel {
    private Canvas view;
    private Point2 origin;
    private Point2 anchor;
    private double offset;
    private Rectangle2D box;
    private double snapDistance = 10;
    private double tolerance = 10;
    private final List snapResults = new ArrayList();
    private final List additionalSnapLines = new ArrayList();
    private final List shown = new ArrayList();

    protected LabelStrategy(Canvas view) {
        this.view = view;
    }

    public Canvas getView() {
        return view;
    }

    /** Works in the given view from now on; guides shown in another view are taken off. */
    public void attach(Canvas view) {
        // The guides go off the old view before the view changes; afterwards finish would remove
        // them from the new one.
        if (this.view != view) {
            finish();
            this.view = view;
        }
    }

    /** Starts a gesture: no origin, anchor or results of an earlier one remain. */
    public void initialize() {
        finish();
        origin = null;
        anchor = null;
        box = null;
        snapResults.clear();
    }

    /** Ends the gesture: its guides are taken off and its results are dropped. */
    public void reset() {
        finish();
        snapResults.clear();
    }

    /** Takes the guides of the last snapped point off the view. */
    public void finish() {
        // The view is only updated when a guide was taken off.
        if (!shown.isEmpty()) {
            for (int i = 0; i < shown.size(); i++) {
                view.removeDrawable((Highlight) shown.get(i));
            }
            shown.clear();
            view.updateView();
        }
    }

    /** Starts a new point: the guides of the last one are taken off. */
    public void prepare() {
        finish();
    }

    /** The point the drag started at; drag offsets are measured from it. */
    public Point2 getOrigin() {
        return origin;
    }

    public void setOrigin(Point2 origin) {
        this.origin = origin;
    }

    /** The point guides and placements are measured from; the origin when none is set. */
    public Point2 getAnchor() {
        return anchor != null ? anchor : origin;
    }

    public void setAnchor(Point2 anchor) {
        this.anchor = anchor;
    }

    /** Sets the margin around the anchor within which points are not snapped. */
    public void applyOffset(double offset) {
        this.offset = offset;
    }

    /** Makes the box around the anchor, the margin wide on each side, within which points stay as they are. */
    public void computeBox() {
        Point2 a = getAnchor();
        // Anchor (100, 100) with margin 5 gives 95 to 105 on each axis. Without an anchor there is
        // no box, and with margin 0 the box is empty and contains no point.
        box = a == null ? null : new Rectangle2D.Double(a.x - offset, a.y - offset, 2 * offset, 2 * offset);
    }

    public Rectangle2D getBox() {
        return box;
    }

    /** The distance within which snap lines catch the point, in screen units. */
    public double getSnapDistance() {
        return snapDistance;
    }

    public void setSnapDistance(double snapDistance) {
        this.snapDistance = snapDistance;
    }

    /** The distance within which alignments catch a placed object, in screen units. */
    public double getTolerance() {
        return tolerance;
    }

    public void setTolerance(double tolerance) {
        this.tolerance = tolerance;
    }

    /** Adds a result that takes part in every point of the gesture. */
    public void addSnapResult(Intersection result) {
        snapResults.add(result);
    }

    /** Snap lines that are used besides the ones taken from the graph. */
    public Collection getAdditionalSnapLines() {
        return additionalSnapLines;
    }

    /** Whether the realizer is drawn, so that it may give snap lines. */
    public boolean isRealizerVisible(NodeRealizer realizer) {
        return realizer != null && realizer.isVisible();
    }

    /** Whether the node gives snap lines: it is drawn and lies (partly) in the shown part of the world. */
    public boolean isRelevantNode(NodeRealizer realizer) {
        // Sizes are kept above zero because Rectangle2D.intersects is false for a zero width or
        // height, which would drop point-like nodes.
        return isRealizerVisible(realizer)
                && view.getVisibleRect2D().intersects(realizer.getX(), realizer.getY(),
                        Math.max(realizer.getWidth(), 1.0e-6), Math.max(realizer.getHeight(), 1.0e-6));
    }

    /** Whether the segment of the edge gives snap lines: the edge is drawn and the segment is in the shown part. */
    public boolean isRelevantSegment(EdgeRealizer realizer, Point2 p0, Point2 p1) {
        // Unlike isRelevantNode, this needs a non-null realizer.
        return realizer.isVisible()
                && view.getVisibleRect2D().intersectsLine(p0.x, p0.y, p1.x, p1.y);
    }

    /** Puts the nodes of the view's graph that are not among the given ones into the set. */
    public void collectUnselectedNodes(Collection selected, Set result) {
        Set skip = new HashSet(selected);
        for (NodeCursor nc = view.getGraph2D().nodes(); nc.ok(); nc.next()) {
            if (!skip.contains(nc.node())) {
                result.add(nc.node());
            }
        }
    }

    /**
     * The snapped point for the mouse point: the results (with those added for the whole
     * gesture) snap in the order of their weights, heaviest first; a result may only snap an axis
     * no heavier one has snapped, and of the results with one tag only the first that snaps
     * counts. The guides of the results that the snapped point lies on are shown. A point within
     * the box around the anchor stays where it is.
     */
    public Point2 applySnapResults(List results, Point2 mouse) {
        // The last point's guides come off even when this point stays unsnapped.
        prepare();
        if (box != null && box.contains(mouse.x, mouse.y)) {
            return mouse;
        }
        List all = new ArrayList(results);
        all.addAll(snapResults);
        // Sorted by weight, heaviest first. The sort is stable, so equal weights keep their order,
        // with the given results before those of the gesture.
        Collections.sort(all, new Comparator() {
            public int compare(Object o1, Object o2) {
                return Double.compare(((Intersection) o2).getWeight(), ((Intersection) o1).getWeight());
            }
        });
        Point2D.Double pos = new Point2D.Double(mouse.x, mouse.y);
        byte status = 0;
        Set usedTags = new HashSet();
        // Once both axes are snapped (status 3), no later result can add anything.
        for (int i = 0; i < all.size() && status != 3; i++) {
            Intersection r = (Intersection) all.get(i);
            if (r.getTag() != null && usedTags.contains(r.getTag())) {
                continue;
            }
            // The result snaps a copy, so only its moves on newly snapped axes are kept. A result
            // that moves x and y while x is taken only changes y.
            Point2D.Double trial = new Point2D.Double(pos.x, pos.y);
            byte s = r.snapPoint(mouse, trial, status);
            // These are the bits the result set that were not set before. 0 means it snapped
            // nothing new, and then its tag stays free.
            int added = s & ~status & 3;
            if (added == 0) {
                continue;
            }
            if ((added & 1) != 0) {
                pos.x = trial.x;
            }
            if ((added & 2) != 0) {
                pos.y = trial.y;
            }
            status |= added;
            if (r.getTag() != null) {
                usedTags.add(r.getTag());
            }
        }
        // With nothing snapped, the mouse point itself is returned.
        Point2 snapped = status == 0 ? mouse : new Point2(pos.x, pos.y);
        // Every result is checked against the final point, not only those that snapped, so a
        // result at the same coordinate shows its guide too.
        for (int i = 0; i < all.size(); i++) {
            Intersection r = (Intersection) all.get(i);
            if (r.collidesWith(mouse, snapped, status)) {
                Highlight h = r.createHighlight(this, snapped);
                // A guide equal to one already shown is added only once.
                if (h != null && !shown.contains(h)) {
                    shown.add(h);
                    view.addDrawable(h);
                }
            }
        }
        if (!shown.isEmpty()) {
            view.updateView();
        }
        return snapped;
    }

    /** The position for the point among the alignments, as {@link #applySnapResults}. */
    public Point2 choosePosition(List intersections, Point2 point) {
        return applySnapResults(intersections, point);
    }

    /** The guides shown for the last snapped point. */
    public List getShownGuides() {
        return new ArrayList(shown);
    }

    /** Draws a measure between two points: a line with a short cross bar at each end. */
    public static void paintRange(Graphics2D g, double x0, double y0, double x1, double y1) {
        g.draw(new Line2D.Double(x0, y0, x1, y1));
        double dx = x1 - x0;
        double dy = y1 - y0;
        // The cross bars are 8 long and perpendicular to the measure: from (0, 0) to (10, 0) gives
        // bars from y -4 to 4 at both ends. A zero-length measure gets no bars.
        double d = Math.sqrt(dx * dx + dy * dy);
        if (d == 0) {
            return;
        }
        double nx = -dy / d * 4;
        double ny = dx / d * 4;
        g.draw(new Line2D.Double(x0 - nx, y0 - ny, x0 + nx, y0 + ny));
        g.draw(new Line2D.Double(x1 - nx, y1 - ny, x1 + nx, y1 + ny));
    }
}
