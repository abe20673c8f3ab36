/*
 * Lays out a graph in two passes: first the layouter returned by getCoreLayouter, if there is one,
 * then a LayerLayouter. The LayerLayouter wraps the inner layouter and uses the node sizer set as
 * the post-processor.
 */
package dalrarel.layout.organic;

import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;
import dalrarel.A.G.grouping.LayerLayouter;
import dalrarel.A.G.grouping.NodeSizer;

/**
 * Runs the optional core layouter and then a {@link LayerLayouter}
 * that wraps the inner layouter.
 */
public class CompositeLayouter extends AbstractLayouter {
  private Layouter coreLayouter;
  private LayerLayouter layoutManager = new LayerLayouter();

  /**
   * The no-argument form makes a ShuffleLayouter the inner layouter.
   */
  public CompositeLayouter() {
    this(new ShuffleLayouter());
  }

  public CompositeLayouter(Layouter coreLayouter) {
    setInnerLayouter(coreLayouter);
  }


  /**
   * Returns false for a null graph or when no inner layouter is set. A missing core layouter is
   * allowed, but one that is set must accept the graph.
   */
  public boolean canLayout(LayoutGraph graph) {
    return graph != null && (getCoreLayouter() == null || getCoreLayouter().canLayout(graph))
            && getInnerLayouter() != null;
  }

  public void doLayout(LayoutGraph graph) {
    Layouter coreLayout = getCoreLayouter();
    if (coreLayout != null) {
      coreLayout.doLayout(graph);
    }
    // Runs after the core pass, on the same graph object.
    layoutManager.doLayout(graph);
  }

  public NodeSizer getPostProcessor() {
    return layoutManager.getNodeSizer();
  }

  public void setPostProcessor(NodeSizer handler) {
    layoutManager.setNodeSizer(handler);
  }

  public Layouter getInnerLayouter() {
    return layoutManager.getCoreLayouter();
  }

  public void setInnerLayouter(Layouter value) {
    layoutManager.setCoreLayouter(value);
  }

}
