package layout.partition;

import app.collections.Edge;
import dalrarel.layout.labeling.LabelPosition;

/**
 * Shared flags and graph keys of the layered layout stages. {@link #flag} and {@link #guard} are
 * flags of the obfuscated callers and stay 0.
 */
public class LayoutFlags {
    public static int flag;
    public static int guard;

    /** Key of a graph data provider whose value for the graph is the {@link CycleSupport}. */
    public static final Object CYCLE_SUPPORT_KEY = "layout.partition.LayoutFlags.CYCLE_SUPPORT_KEY";

    /**
     * Key of a graph data provider whose value for the graph is the {@link SequenceConstraints},
     * or null when there are none.
     */
    public static final Object SEQUENCE_CONSTRAINTS_KEY = "layout.partition.LayoutFlags.SEQUENCE_CONSTRAINTS_KEY";

    /**
     * Holds only shared fields and keys, so it has no instances.
     */
    private LayoutFlags() {
    }

    /** Receives the position chosen for one end of an edge. */
    public interface PlacementVisitor {
        /**
         * source is true for the edge's source end and false for its target end.
         */
        void place(Edge edge, boolean source, LabelPosition position);
    }
}
