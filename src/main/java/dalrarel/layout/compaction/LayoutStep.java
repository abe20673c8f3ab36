package dalrarel.layout.compaction;

/**
 * Work the organic engine runs at a given point of a layout: once before the iterations, after
 * each iteration, once after them, or at the cleanup (see {@link LayoutContext}).
 */
public interface LayoutStep {
    void layoutNodes(LayoutGraphInfo info, NodeMapping mapping);
}
