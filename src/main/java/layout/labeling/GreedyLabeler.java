package layout.labeling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.collections.Cursor2;
import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.graph.geom.OrientedRect;
import dalrarel.layout.labeling.Label;
import dalrarel.layout.labeling.LabelCandidate;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.NodeLabelCandidate;

/**
 * A labeling algorithm that places the labels one at a time, those with the fewest candidates
 * first. Each label takes the candidate that overlaps the fewest node boxes (weighed by the node
 * overlap penalty of the candidate) and boxes of labels placed before; of equally good candidates
 * it takes the one with the highest {@link #computeLabelCost cost value}, then the first. Ignored
 * labels keep their boxes, which the others avoid.
 */
public class GreedyLabeler extends AbstractLabelingAlgorithm {
    /** Boxes closer than this to each other do not overlap. */
    private static final double TOUCH = 1e-6;

    public GreedyLabeler() {
    }

    void placeCandidates(LayoutGraph graph, LabelSlot[] slots) {
        List placed = new ArrayList();
        List open = new ArrayList();
        for (int i = 0; i < slots.length; i++) {
            // Ignored labels and labels without candidates stay in place, and their current boxes
            // are obstacles from the start.
            if (slots[i].isIgnored() || slots[i].getCandidates().isEmpty()) {
                placed.add(slots[i].getLabel().getOrientedBox());
            } else {
                open.add(slots[i]);
            }
        }
        // Fewest candidates first; Collections.sort is stable, so equal counts keep slot order.
        // Sizes are never negative, so the difference cannot overflow.
        Collections.sort(open, new Comparator() {
            public int compare(Object a, Object b) {
                return ((LabelSlot) a).getCandidates().size() - ((LabelSlot) b).getCandidates().size();
            }
        });
        for (int i = 0; i < open.size(); i++) {
            LabelSlot slot = (LabelSlot) open.get(i);
            LabelCandidate best = null;
            // Unread until best is set; the first candidate is always taken first.
            double bestConflicts = 0;
            double bestValue = 0;
            for (Cursor2 c = slot.getCandidates().cursor(); c.ok(); c.next()) {
                LabelCandidate candidate = (LabelCandidate) c.current();
                // For example penalty 0.5, two node boxes hit and one placed box hit gives 0.5 × 2
                // + 1 = 2.0.
                double conflicts = candidate.getNodeOverlapPenalty() * nodeOverlaps(graph, candidate)
                        + overlaps(candidate.getBox(), placed);
                double value = computeLabelCost(candidate);
                // Strict comparisons keep the earlier candidate when conflicts and value are both
                // equal.
                if (best == null || conflicts < bestConflicts || conflicts == bestConflicts && value > bestValue) {
                    best = candidate;
                    bestConflicts = conflicts;
                    bestValue = value;
                }
            }
            // Best is never null here, because only slots with candidates are open.
            slot.apply(best);
            // The chosen box is an obstacle for every label placed after this one.
            placed.add(best.getBox());
        }
    }

    /** The number of node boxes the candidate overlaps; an internal node label may overlap its node. */
    private static int nodeOverlaps(LayoutGraph graph, LabelCandidate candidate) {
        // Only an internal node label candidate may overlap its owner node; every other candidate
        // checks all nodes.
        Node own = candidate instanceof NodeLabelCandidate && candidate.isInternal()
                ? graph.getOwnerNode((Label) candidate.getOwner()) : null;
        int count = 0;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (nc.node() != own && OrientedRect.intersects(candidate.getBox(), graph.getRectangle(nc.node()), -TOUCH)) {
                count++;
            }
        }
        return count;
    }

    /** The number of the given boxes that the box overlaps. */
    private static int overlaps(OrientedRect box, List boxes) {
        int count = 0;
        for (int i = 0; i < boxes.size(); i++) {
            OrientedRect other = (OrientedRect) boxes.get(i);
            // A box with zero width or height never counts as an overlap.
            if (other.getWidth() > 0 && other.getHeight() > 0
                    && OrientedRect.intersects(box, other.getBounds(), -TOUCH)) {
                count++;
            }
        }
        return count;
    }
}
