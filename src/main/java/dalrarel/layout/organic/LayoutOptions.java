package dalrarel.layout.organic;

import dalrarel.A.G.grouping.GroupMembership;
import dalrarel.A.G.grouping.LayerLayouter;
import dalrarel.layout.labeling.AbstractGroupLayouter;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;

/**
 * Options of the organic layout. The organic classes read its guard flags, which stay 0.
 * <p>
 * As a layouter it runs the organic layout ({@link OrganicLayouter}, deterministic) with these
 * options: the preferred edge length; the quality, from 0 to 1, sets the number of iterations
 * (5 to 25); the compactness, from 0 to 1, the stiffness of the edges (1 to 3); with clustering the
 * groups of a grouped graph are laid out one by one ({@link LayerLayouter}); with overlaps avoided,
 * the overlaps are then removed keeping the least node distance ({@link ShuffleLayouter}).
 */
public class LayoutOptions extends AbstractGroupLayouter {
    // Flags of the obfuscated callers; they stay 0.
    public static int FLAG;
    public static int flags;

    /** Node to boolean: the nodes to lay out anew in a mode other than 0 (see {@link #getMode()}). */
    public static final Object FLAGGED_KEY = "dalrarel.layout.organic.LayoutOptions.FLAGGED_KEY";

    /** Group node to {@link #FIXED_CONTENTS} or {@link #FIXED_BOUNDS}: what of it must not change. */
    public static final Object FIXED_KEY = "dalrarel.layout.organic.LayoutOptions.FIXED_KEY";
    public static final Object FIXED_CONTENTS = "FIXED_CONTENTS";
    public static final Object FIXED_BOUNDS = "FIXED_BOUNDS";

    /** Node to boolean: the subset of nodes that a grid compaction places first. */
    public static final Object NODE_SUBSET = "dalrarel.layout.organic.LayoutOptions.NODE_SUBSET";

    /**
     * doLayoutCore never reads the mode; it is only stored and returned.
     */
    private byte mode;
    /**
     * With these defaults, the spring constant is 2 and the iteration count is 15.
     */
    private double compactness = 0.5;
    private double quality = 0.5;
    private double minNodeDistance = 10;
    private double preferredEdgeLength = 40;
    private boolean avoidOverlaps;
    private boolean clustering;

    /**
     * The mode, 0 unless set. A partition layouter around this one (organic/PartitionLayouter)
     * keeps the rows and columns of the grid as they are when the mode is not 0 and
     * {@link #FLAGGED_KEY} marks a node.
     */
    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void setCompactness(double compactness) {
        this.compactness = compactness;
    }

    public void setQuality(double quality) {
        this.quality = quality;
    }

    public void setMinNodeDistance(double minNodeDistance) {
        this.minNodeDistance = minNodeDistance;
    }

    public void setPreferredEdgeLength(double preferredEdgeLength) {
        this.preferredEdgeLength = preferredEdgeLength;
    }

    public void setAvoidOverlaps(boolean avoidOverlaps) {
        this.avoidOverlaps = avoidOverlaps;
    }

    public void setClustering(boolean clustering) {
        this.clustering = clustering;
    }

    protected boolean canLayoutCore(LayoutGraph graph) {
        return true;
    }

    protected void doLayoutCore(LayoutGraph graph) {
        OrganicLayouter organic = new OrganicLayouter();
        organic.setDeterministic(true);
        // The radius is rounded to a whole number: 40.4 gives 40.
        organic.setRadius((int) Math.round(preferredEdgeLength));
        // Quality is not clamped: 0 gives 5 iterations, 1 gives 25, and 2 gives 45.
        organic.setIterationCount(5 + (int) Math.round(quality * 20));
        // Compactness 0 gives a spring constant of 1, and compactness 1 gives 3.
        organic.setSpringConstant(1 + 2 * compactness);
        organic.enableOnlyCore();
        Layouter core = organic;
        // Without clustering, or on a graph with no groups, the organic layout runs on the whole
        // graph at once.
        if (clustering && GroupMembership.isGrouped(graph)) {
            core = new LayerLayouter(organic);
        }
        core.doLayout(graph);
        // Overlaps are removed after the layout, so this step moves the nodes from their final
        // places.
        if (avoidOverlaps) {
            ShuffleLayouter shuffle = new ShuffleLayouter();
            shuffle.setMinimalDistance(minNodeDistance);
            shuffle.doLayout(graph);
        }
    }
}
