package layout.partition;

import java.util.Collection;

import app.collections.Edge;
import dalrarel.layout.labeling.LabelPosition;

/**
 * Edge data of the port stages: the port constraints of the source and the target end (in the
 * direction of the edge in the layered graph), the port candidates of both ends and the edge's
 * layout settings.
 */
public class EdgeLabelInfo extends EdgeLayoutInfo {
    private LabelPosition sourcePosition;
    private LabelPosition targetPosition;
    private Collection sourceCandidates;
    private Collection targetCandidates;
    private LayoutSettings settings;

    public EdgeLabelInfo(Edge original) {
        // Constraints, candidates and settings start null.
        super(original);
    }

    /** Whether the edge runs against its original direction. */
    public boolean isSplit() {
        // Reports the same flag as isReversed.
        return isReversed();
    }

    /** The port constraint of the source end, or null. */
    public LabelPosition position() {
        return sourcePosition;
    }

    /**
     * Same as position.
     */
    public LabelPosition getPrimary() {
        return sourcePosition;
    }

    /** The port constraint of the target end, or null. */
    public LabelPosition secondPosition() {
        return targetPosition;
    }

    /**
     * Same as secondPosition.
     */
    public LabelPosition getSecondary() {
        return targetPosition;
    }

    /** Sets the port constraint of the target end (atTarget) or of the source end. */
    public void setPosition(boolean atTarget, LabelPosition position) {
        if (atTarget) {
            targetPosition = position;
        } else {
            sourcePosition = position;
        }
    }

    /** The port candidates (PortCost) of the source end, or null. */
    public Collection getPrimaryCandidates() {
        // Null until setCandidates(false, ...) is called.
        return sourceCandidates;
    }

    /**
     * The port candidates of the target end, or null.
     */
    public Collection getSecondaryCandidates() {
        return targetCandidates;
    }

    public void setCandidates(boolean atTarget, Collection candidates) {
        if (atTarget) {
            targetCandidates = candidates;
        } else {
            sourceCandidates = candidates;
        }
    }

    public LayoutSettings getSettings() {
        return settings;
    }

    public void setSettings(LayoutSettings settings) {
        this.settings = settings;
    }
}
