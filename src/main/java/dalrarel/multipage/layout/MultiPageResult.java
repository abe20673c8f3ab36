package dalrarel.multipage.layout;

import java.util.ArrayList;
import java.util.List;

import app.collections.Node;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * The result of a multi-page layout: the pages, each a laid-out graph that fits the page size, and
 * what is known about their nodes (see {@link NodeInfo}).
 */
public class MultiPageResult {
    private final List pages;
    private final SubgraphCollector infos;

    /** No pages. */
    public MultiPageResult() {
        // This result has no collector, so getNodeInfo must not be called on it; getPageCount
        // gives 0.
        this(new ArrayList(), null);
    }

    /**
     * Keeps the given list itself, not a copy, so later changes to it show in the result.
     */
    public MultiPageResult(ArrayList pages, SubgraphCollector infos) {
        this.pages = pages;
        this.infos = infos;
    }

    public int getPageCount() {
        return pages.size();
    }

    public LayoutGraph getPage(int index) {
        // Index runs from 0 to getPageCount() - 1; every stored page must be a LayoutGraph.
        return (LayoutGraph) pages.get(index);
    }

    /** What is known about a node of a page. */
    public NodeInfo getNodeInfo(Node node) {
        return infos.nodeInfoOf(node);
    }
}
