package layout.labeling;

import app.collections.NodeList2;
import dalrarel.graph.layout.LabelHost;
import dalrarel.layout.labeling.LabelCandidate;

/**
 * One label to be placed by a labeling algorithm, with the candidate places it may take. An
 * ignored label keeps its place.
 */
abstract class LabelSlot {
    private final int id;
    private final LabelHost label;
    /**
     * Starts empty, so a slot whose candidates are never set is left in place by the greedy
     * labeler.
     */
    private NodeList2 candidates = new NodeList2();
    private boolean ignored;

    LabelSlot(int id, LabelHost label) {
        this.id = id;
        this.label = label;
    }

    int getId() {
        return id;
    }

    LabelHost getLabel() {
        return label;
    }

    /** The {@link LabelCandidate}s of the label. */
    NodeList2 getCandidates() {
        return candidates;
    }

    void setCandidates(NodeList2 candidates) {
        this.candidates = candidates;
    }

    boolean isIgnored() {
        return ignored;
    }

    void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    /** Moves the label to the candidate: its model parameter and its box. */
    void apply(LabelCandidate candidate) {
        // The parameter is set first, then the candidate's box is copied into the label's own box
        // object.
        label.setModelParameter(candidate.getParameter());
        label.getOrientedBox().set(candidate.getBox());
    }
}
