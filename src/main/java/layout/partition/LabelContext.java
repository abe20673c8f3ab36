package layout.partition;

import app.collections.Node;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.NodeLayout;

/**
 * The port slots of one node: for each of its four sides (see {@link Slot}) a first slot for the
 * edges that belong to that side, a third slot at the start of the side and a mirrored second slot
 * at its end for edges coming round from the neighbouring sides. On an active port grid the slots
 * count grid positions.
 */
public class LabelContext {
    /**
     * Four sides times three slots: slot k of side s is at index s * 3 + k, so indices run 0..11.
     */
    private final Slot[] slots = new Slot[12];
    private final double width;
    private final double height;

    public LabelContext(Node node, LayoutGraph graph, LabelDefaults defaults) {
        NodeLayout layout = graph.getNodeLayout(node);
        width = layout.getWidth();
        height = layout.getHeight();
        // Slots count grid positions only when the grid is active and the node's mode is not 0.
        // Otherwise they are plain slots.
        boolean counted = defaults.isActive() && defaults.sideOf(node, graph) != 0;
        for (int side = 0; side < 4; side++) {
            for (int k = 0; k < 3; k++) {
                // k 0 is the first slot, k 1 the mirrored second slot at the end of the side, and
                // k 2 the third slot at its start.
                boolean mirrored = k == 1;
                slots[side * 3 + k] = counted ? new CountedSlot(side, mirrored, width, height)
                        : new Slot(side, mirrored, width, height);
            }
        }
    }

    public Slot firstSlot(int side) {
        // side & 3 folds any int onto 0..3. For example, 5 reads side 1 and -1 reads side 3.
        return slots[(side & 3) * 3];
    }

    /** The mirrored slot at the end of the side. */
    public Slot secondSlot(int side) {
        return slots[(side & 3) * 3 + 1];
    }

    /** The slot at the start of the side. */
    public Slot thirdSlot(int side) {
        return slots[(side & 3) * 3 + 2];
    }

    /** The length of the side. */
    public double offset(int side) {
        // Even sides (0 top, 2 bottom) run along the width. Odd sides run along the height.
        return (side & 1) == 0 ? width : height;
    }
}
