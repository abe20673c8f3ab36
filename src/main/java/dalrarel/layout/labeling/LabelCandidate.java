package dalrarel.layout.labeling;

import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.geom.Placeable;
import dalrarel.graph.layout.LabelHost;

/**
 * One place that a label model offers for a label: the box there, the model parameter that gives
 * the box, and the label. An internal candidate lies on its owner (inside its node or on its
 * edge) on purpose, so overlapping the owner is no conflict. The overlap penalties weigh an
 * overlap of the candidate with a node or an edge; a penalty of 0 makes such overlaps harmless.
 */
public class LabelCandidate implements Placeable {
    private final OrientedRect box;
    private final Object parameter;
    private final LabelHost owner;
    private final boolean internal;
    /**
     * Both penalties start at full weight, 1.0.
     */
    private double nodeOverlapPenalty = 1.0;
    private double edgeOverlapPenalty = 1.0;

    public LabelCandidate(OrientedRect box, Object parameter, LabelHost owner) {
        // Candidates built this way are never internal.
        this(box, parameter, owner, false);
    }

    public LabelCandidate(OrientedRect box, Object parameter, LabelHost owner, boolean internal) {
        this.box = box;
        this.parameter = parameter;
        this.owner = owner;
        this.internal = internal;
    }

    /**
     * The box itself is returned, so changes to it change the candidate.
     */
    public OrientedRect getBox() {
        return box;
    }

    /** The smallest axis-parallel rectangle that holds the box. */
    public NodeRectangle getBoundingBox() {
        return box.getBounds();
    }

    /**
     * Same result as getBoundingBox.
     */
    public NodeRectangle getBounds() {
        return box.getBounds();
    }

    /** The label this candidate is a place for. */
    public LabelHost getOwner() {
        return owner;
    }

    /** The model parameter that gives the box. */
    public Object getParameter() {
        return parameter;
    }

    /** Same as {@link #getParameter()}. */
    public Object getValue() {
        return parameter;
    }

    public boolean isInternal() {
        return internal;
    }

    public double getWidth() {
        return box.getWidth();
    }

    public double getHeight() {
        return box.getHeight();
    }

    public double getNodeOverlapPenalty() {
        return nodeOverlapPenalty;
    }

    public void setNodeOverlapPenalty(double penalty) {
        nodeOverlapPenalty = penalty;
    }

    public double getEdgeOverlapPenalty() {
        return edgeOverlapPenalty;
    }

    public void setEdgeOverlapPenalty(double penalty) {
        edgeOverlapPenalty = penalty;
    }

    public String toString() {
        return "candidate " + box + " " + parameter;
    }
}
