package dalrarel.layout.labeling;

import app.collections.NodeCursor;
import app.collections.NodeMap2;

/**
 * Lays out a graph by the layouter that its nodes are mapped to under {@link #LAYOUTER_MAP_KEY},
 * or by its core when they are mapped to none. As the core of a recursive group layouter, which
 * shows one group's content at a time, it gives each group the layouter of its members.
 */
public class GroupingCoreLayouter extends AbstractLayouter {
    /** Node key: the layouter for the content the node belongs to. */
    public static final Object LAYOUTER_MAP_KEY = "dalrarel.layout.labeling.GroupingCoreLayouter.LAYOUTER_MAP_KEY";

    public boolean canLayout(LayoutGraph graph) {
        Layouter layouter = mappedLayouter(graph);
        // canLayout and doLayout use the same lookup, so both ask the same layouter as long as the
        // map is unchanged.
        return layouter != null ? layouter.canLayout(graph) : canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        Layouter layouter = mappedLayouter(graph);
        if (layouter != null) {
            // A mapped layouter replaces the core entirely for this graph.
            layouter.doLayout(graph);
        } else {
            doLayoutCore(graph);
        }
    }

    /** The layouter the first node that has one is mapped to, or null. */
    private static Layouter mappedLayouter(LayoutGraph graph) {
        NodeMap2 map = graph.getDataProvider(LAYOUTER_MAP_KEY);
        if (map == null) {
            return null;
        }
        // The first node whose value is a Layouter decides for the whole graph. Other values are
        // skipped, and later mappings are ignored.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Object layouter = map.get(nc.node());
            if (layouter instanceof Layouter) {
                return (Layouter) layouter;
            }
        }
        return null;
    }
}
