package dalrarel.layout.labeling;

import app.collections.Cursor2;
import app.collections.NodeList2;
import dalrarel.graph.geom.Point2;

/**
 * Picks among label candidates.
 */
public final class LabelInfo {
    private LabelInfo() {
    }

    /**
     * The candidate whose box has its anchor nearest to the given anchor (the first of equally near
     * ones), or null for an empty list.
     */
    public static LabelCandidate selectBest(NodeList2 candidates, Point2 anchor) {
        LabelCandidate best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Cursor2 cur = candidates.cursor(); cur.ok(); cur.next()) {
            LabelCandidate c = (LabelCandidate) cur.current();
            double d = Point2.distance(c.getBox().getAnchor(), anchor);
            // The strict comparison keeps the first of equally near candidates. An empty list
            // never enters the loop, so null is returned.
            if (d < bestDistance) {
                bestDistance = d;
                best = c;
            }
        }
        return best;
    }
}
