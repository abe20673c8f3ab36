/*
 * Merges the node groups of one Layers sequence into another at an offset chosen from the
 * alignment byte, which is the only state. placeLabel turns the alignment into a start index in
 * target and a direction. alignChildren then maps each source group to a target group from that
 * index, growing target with group copies where needed, and adds the source nodes to the back or
 * the front of the matching group.
 */
package layout.partition;

import app.collections.EdgeBend;
import app.collections.Node;
import app.collections.NodeList2;
import dalrarel.layout.labeling.LayoutGraph;

public class AlignmentPlacer implements PlacementRule {
    public static final byte ALIGN_NONE = 0;
    public static final byte ALIGN_CENTER = 1;
    /**
     * The values are bit combinations: 18, 34 and 66. The three constants below add bit 0, giving
     * 19, 35 and 67.
     */
    public static final byte ALIGN_TOP = 1 << 4 | 1 << 1;
    public static final byte ALIGN_BOTTOM = 1 << 5 | 1 << 1;
    public static final byte ALIGN_LEFT = 1 << 6 | 1 << 1;

    public static final byte ALIGN_TOP_CENTER = 1 << 4 | 1 << 1 | 1 << 0;
    public static final byte ALIGN_BOTTOM_CENTER = 1 << 5 | 1 << 1 | 1 << 0;
    public static final byte ALIGN_RIGHT = 1 << 6 | 1 << 1 | 1 << 0;

    private byte alignment;

    public AlignmentPlacer() {
        this(ALIGN_TOP);
    }

    public AlignmentPlacer(byte alignment) {
        this.alignment = alignment;
    }

    /**
     * Returns the alignment.
     */
    public byte getAlignment() {
        return alignment;
    }

    /**
     * Sets the alignment.
     */
    public void setAlignment(byte alignment) {
        this.alignment = alignment;
    }

    /**
     * When LayoutFlags.flag is zero, each case makes one alignChildren call and returns; otherwise
     * control falls into the cases below it. ALIGN_NONE and any unlisted value take the default,
     * which starts past the last target group.
     */
    public void placeLabel(LayoutGraph graph, LabelLookup lookup, Layers source, Layers target) {
        int flag = LayoutFlags.flag;
        switch (getAlignment()) {
            case ALIGN_RIGHT:
                alignChildren(source, target, (target.size() - source.size()) / 2, false);
                return;
            default:
                alignChildren(source, target, target.size(), true);
                if (flag == 0) return;
            case ALIGN_CENTER:
                alignChildren(source, target, -source.size(), true);
                if (flag == 0) return;
            case ALIGN_TOP:
                alignChildren(source, target, 0, true);
                if (flag == 0) return;
            case ALIGN_TOP_CENTER:
                alignChildren(source, target, 0, false);
                if (flag == 0) return;
            case ALIGN_BOTTOM:
                // With 5 target groups and 2 source groups the offset is 3, covering indexes 3 and
                // 4. The halved offsets below round down to 1, covering indexes 1 and 2.
                alignChildren(source, target, target.size() - source.size(), true);
                if (flag == 0) return;
            case ALIGN_BOTTOM_CENTER:
                alignChildren(source, target, target.size() - source.size(), false);
                if (flag == 0) return;
            case ALIGN_LEFT:
                alignChildren(source, target, (target.size() - source.size()) / 2, true);
                if (flag == 0) return;
                alignChildren(source, target, (target.size() - source.size()) / 2, false);
        }
    }

    /**
     * A negative offset first inserts copies of source groups at index 0 until the offset reaches
     * zero. Each source group j goes to target index j plus offset, and indexes past the end are
     * filled by appending copies of the current source group.
     */
    private void alignChildren(Layers source, Layers target, int offset, boolean vertical) {
        final int flag = LayoutFlags.flag;
        int count = 0;
        while (offset < 0) {
            target.insertGroup(source.groupAt(count).copy(), 0);
            ++offset;
            ++count;
            if (flag != 0) break;
        }
        for (int j = 0; j < source.size(); ++j) {
            final Layer sourceGroup = source.groupAt(j);

            final int index = j + offset;

            while (target.size() <= index) {
                target.insertGroup(sourceGroup.copy(), target.size());
                if (flag != 0) return;
            }
            final Layer targetGroup = target.groupAt(index);

            if (vertical) {
                for (EdgeBend nc = sourceGroup.getNodes().firstNode(); nc != null; nc = nc.getNext()) {
                    targetGroup.addNode((Node) nc.getValue());
                    if (flag != 0) return;
                }
            } else {
                final NodeList2 targetNodes = targetGroup.getNodes();
                // Walking backwards and moving each appended node to the front keeps the source
                // order ahead of the existing nodes: target [x] with source [a, b] becomes [b, x],
                // then [a, b, x].
                for (EdgeBend nc = sourceGroup.getNodes().lastNode(); nc != null; nc = nc.getPrev()) {
                    targetGroup.addNode((Node) nc.getValue());
                    // move the appended node to the front
                    final EdgeBend last = targetNodes.lastNode();
                    targetNodes.unlink(last);
                    targetNodes.linkFirst(last);
                    if (flag != 0) return;
                    if (flag != 0) break;
                }

            }
        }
    }
}
