package dalrarel.layout.organic;

import app.collections.Edge;
import app.collections.Graph;
import app.collections.GraphFlags;
import app.collections.Node;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.CopiedLayoutGraph;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;
import dalrarel.graphs.layout.organic.compaction.BaseHandler;
import dalrarel.graphs.layout.organic.compaction.CopyModeHandler;
import dalrarel.graphs.layout.organic.compaction.DirectModeHandler;
import dalrarel.graphs.layout.organic.compaction.GraphMonitor;
import dalrarel.graphs.layout.organic.compaction.GraphView;
import dalrarel.graphs.layout.organic.compaction.LayoutEngine;
import dalrarel.layout.compaction.LayoutNode;
import dalrarel.graphs.layout.organic.compaction.StepControl;

/**
 * Layout algorithm based on {@link GraphView}.
 * It hides the internal structures of {@link GraphView} and allows the
 * layout to be run in one go, asynchronously in a background thread,
 * or step by step.
 */
public class AnimatedLayouter implements Layouter {
  private final GraphView core;
  private LayoutEngine stats;
  private boolean trackingEnabled;
  private LayoutMode mode = LayoutMode.DEFAULT;

  private LayoutGraph currentGraph;
  private GraphMonitor monitor;
  private StepControl.Stepper stepper;
  private StepControl.Interpolator ticker;


  public AnimatedLayouter() {
    core = new GraphView(false);
    // A reference is kept so the time-limit, threshold, duration and quality methods reach the
    // same engine the core uses.
    stats = new LayoutEngine();
    core.addHandler(stats);
    core.addHandler(new BaseHandler());
    enableCoreOnly();
  }


  public void enableCoreOnly() {
    core.enableOnlyCore();
  }

  public boolean isTrackingEnabled() {
    return trackingEnabled;
  }

  /**
   * Whether changes of the original graph of a {@link CopiedGraphLayout} shall be
   * monitored during layout.
   * By default the tracking is disabled.
   * @param value - <code>true</code> to track changes during layout, <code>false</code> otherwise.
   */
  public void setTrackingEnabled(boolean value) {
    trackingEnabled = value;
  }

  /**
   * Whether the graph can be processed by this layout algorithm.
   * @param graph - the graph with topology to layout
   */
  public boolean canLayout(LayoutGraph graph) {
    return core.canLayout(graph);
  }

  /**
   * Performs the layout for the given graph
   * and returns when the layout algorithm has finished.
   * @param graph - the graph with topology to layout
   */
  public void doLayout(LayoutGraph graph) {
    // If core.doLayout throws, finish is skipped, so the graph listener stays attached and
    // currentGraph stays set.
    prepare(graph);
    core.doLayout(graph);
    finish(graph);
  }

  private void prepare(LayoutGraph graph) {
    currentGraph = graph;
    stepper = null;
    ticker = null;
    // This clears any monitor from an earlier run, so finish removes a listener only when this run
    // attached one.
    monitor = null;
    if (graph instanceof CopiedLayoutGraph) {
      // monitor the original graph of the copy only if tracking is enabled
      CopiedLayoutGraph copyGraph = (CopiedLayoutGraph) graph;
      Graph realGraph = copyGraph.getOriginalGraph();
      // The original graph is watched only when tracking is on and it supports listeners. A
      // monitor exists only in this case.
      if (trackingEnabled && realGraph instanceof GraphFlags) {
        monitor = new GraphMonitor(core, copyGraph);
        ((GraphFlags) realGraph).addGraphListener(monitor);
      }
      // copy mode
      core.addHandler(new CopyModeHandler(core));
      // When flags is 0, a copied graph gets only the copy-mode handler. Otherwise it also gets
      // the direct-mode handler below. Both paths apply the mode before calling onStart.
      if (LayoutOptions.flags == 0) {
        mode.apply(core);
        mode.onStart(core, graph);
        return;
      }
    }
    core.addHandler(new DirectModeHandler());
    mode.apply(core);
    mode.onStart(core, graph);
  }

  private void finish(LayoutGraph graph) {
    mode.onFinish(core, graph);
    if (monitor != null) {
      ((GraphFlags) ((CopiedLayoutGraph) graph).getOriginalGraph()).removeGraphListener(monitor);
      monitor = null;
    }
    // Clearing this turns step, interpolate and finishCopy into no-ops until the next prepare.
    currentGraph = null;
  }

  /**
   * Performs the layout for the given graph.
   * It creates a background daemon thread to do the actual work. This method
   * returns immediately.
   * @param graph - the graph with topology to layout
   * @return the thread that performs the actual layout
   */
  public Thread layoutAsync(final LayoutGraph graph) {
    // These core settings are never reset here, so any later synchronous doLayout also runs with
    // them.
    core.setRunInBackground(true);
    core.setInterruptible(true);
    Thread t = new Thread(new Runnable() {
      public void run() {
        doLayout(graph);
      }
    });
    // As a daemon thread, an unfinished layout does not keep the JVM alive.
    t.setDaemon(true);
    t.start();
    return t;
  }

  /**
   * Finishes the current layout run and prepares a new layout run for the given graph.
   * @param graph - the graph that shall be laid out.
   * @return - the progress listener of the new layout run
   * @see #step
   */
  public ProgressListener relayout(LayoutGraph graph) {
    // If no run is active, currentGraph is null and mode.onFinish receives null.
    finish(currentGraph);
    prepare(graph);
    return core.relayout(graph);
  }

  /**
   * Does a single step of the actual layout algorithm using the underlying core.
   * Has no effect unless the core is ready (see {@link #isCoreReady}) and a graph
   * is being laid out.
   */
  public void step() {
    if (core.isCoreReady() && currentGraph != null) {
      // The stepper is created once per run and bound to that run's graph. prepare discards it
      // when a new run starts.
      if (stepper == null) {
        stepper = new StepControl.Stepper(core, currentGraph);
      }
      stepper.step();
    }
  }

  /**
   * Interpolates the current animation of all nodes between two cycles (see
   * {@link #step()}).
   * @param previousCycle - the previous cycle
   * @param currentCycle - the current cycle
   * @return the interpolation result, or 0 if the core is not ready or no graph is being laid out
   */
  public double interpolate(double previousCycle, double currentCycle) {
    if (core.isCoreReady() && currentGraph != null) {
      // Like the stepper, the interpolator is created once per run and bound to that run's graph.
      if (ticker == null) {
        ticker = new StepControl.Interpolator(core, currentGraph);
      }
      return ticker.interpolate(previousCycle, currentCycle);
    }
    return 0;
  }


  /**
   * Flushes the layout core.
   * @see #relayout
   */
  public void flush() {
    core.flush();
  }

  /**
   * Retrieves the number of completed layout cycles.
   * @return the current cycle number
   */
  public long getCycleCount() {
    return core.getCycleCount();
  }

  /**
   * Executes the given runnable on the layout core.
   * @param runnable - the runnable to execute tied to a layout cycle
   */
  public void executeOnCore(Runnable runnable) {
    // This goes through the core's command queue, as do the weight, bounds and position setters
    // below, so the work is tied to a layout cycle instead of being applied during the call.
    core.getCommandQueue().execute(runnable);
  }

  /**
   * Stops the current layout.
   */
  public void stop() {
    core.stop();
  }

  /**
   * Whether the core performer is busy or not.
   * @return true if the core is currently performing a layout and false otherwise
   */
  public boolean isBusy() {
    return core.isBusy();
  }

  /**
   * Whether the core has been paused.
   * @return true if the core has been paused and false otherwise
   */
  public boolean isPaused() {
    return core.isPaused();
  }

  /**
   * Whether the core is ready to continue the layout in a small step.
   * @return true if the core is ready, false otherwise
   */
  public boolean isCoreReady() {
    return core.isCoreReady();
  }

  /**
   * Retrieves the current zoom level of the layout core.
   * @return the current zoom level
   */
  public double getZoom() {
    return core.getZoom();
  }

  /**
   * Defines the spacing between nodes.
   * @param value - the spacing between nodes
   * @see #getZoom
   */
  public void setSpacing(double value) {
    core.setSpacing(value);
  }

  /**
   * Defines the padding between the nodes and edges.
   * @param value - the padding between nodes and edges
   */
  public void setPadding(double value) {
    core.setPadding(value);
  }

  /**
   * Defines the scale of the layout.
   * @param value - the scale of the calculated layout
   */
  public void setScale(double value) {
    core.setScale(value);
  }

  /**
   * Sets the weight of an edge.
   * @param edge - the edge that changes its weight
   * @param value - the new edge weight
   */
  public void setEdgeWeight(Edge edge, double value) {
    core.getCommandQueue().setEdgeWeight(edge, value);
  }

  /**
   * Sets the weight of a node.
   * @param node - the node that changes its weight
   * @param value - the new node weight
   */
  public void setNodeWeight(Node node, double value) {
    core.getCommandQueue().setNodeWeight(node, value);
  }

  /**
   * Sets the bounds for a node.
   * @param node - the node that changes its bounds
   * @param width - the new (horizontal) node width
   * @param height - the new (vertical) node height
   */
  public void setNodeBounds(Node node, double width, double height) {
    core.getCommandQueue().setNodeBounds(node, width, height);
  }

  /**
   * Sets the radius of a node.
   * @param node - the node that changes its radius
   * @param value - the radius
   */
  public void setNodeRadius(Node node, double value) {
    core.getCommandQueue().setNodeRadius(node, value);
  }

  /**
   * Changes the x position of a node.
   * @param node - the node to set its position
   * @param newLocation - the x position
   * @see #setNodeY
   */
  public void setNodeX(Node node, double newLocation) {
    core.getCommandQueue().setNodeX(node, newLocation);
  }

  /**
   * Changes the y position of a node.
   * @param node - the node to set its position
   * @param newLocation - the y position
   * @see #setNodeX
   */
  public void setNodeY(Node node, double newLocation) {
    core.getCommandQueue().setNodeY(node, newLocation);
  }

  /**
   * Changes the width of a node.
   * @param node - the node to set its size
   * @param newWidth - the new width of the node
   * @see #setNodeBounds(Node, double, double)
   */
  public void setNodeWidth(Node node, double newWidth) {
    core.getCommandQueue().setNodeWidth(node, newWidth);
  }

  /**
   * Returns the height of a node.
   * @param node - the node
   * @return the node height, or 0 if the core knows no such node
   * @see #getNodeAttributes
   * @see #getNodeXPosition
   * @see #getNodeYPosition
   */
  public double getNodeHeight(Node node) {
    LayoutNode entry = core.getLayoutNode(node);
    // An unknown node gives 0 rather than failing. The position getters below have no such
    // fallback.
    if (entry == null) return 0.0;
    return entry.getHeight();
  }

  /**
   * Returns the position of a node.
   * @param node - the node
   * @return the node position
   * @see #getNodeHeight
   * @see #getNodeXPosition
   * @see #getNodeYPosition
   */
  public Point2 getNodeAttributes(Node node) {
    return core.getPosition(node);
  }


  /**
   * Returns the x position of a node.
   * @param node - the node
   * @return the node x-position
   * @see #getNodeAttributes
   * @see #getNodeHeight
   * @see #getNodeYPosition
   */
  public double getNodeXPosition(Node node) {
    return core.getPosition(node).getX();
  }

  /**
   * Returns the y position of a node.
   * @param node - the node
   * @return the node y-position
   * @see #getNodeAttributes
   * @see #getNodeHeight
   * @see #getNodeXPosition
   */
  public double getNodeYPosition(Node node) {
    return core.getPosition(node).getY();
  }

  /**
   * Specifies a duration after which the layout algorithm shall
   * be interrupted.
   * @param duration - the number of milliseconds the layout may take
   */
  public void setTimeLimit(long duration) {
    stats.setTimeLimit(duration);
  }

  /**
   * The threshold at which the algorithm shall terminate.
   * @param value - the threshold
   */
  public void setThreshold(double value) {
    stats.setThreshold(value);
  }

  /**
   * Returns the amount of time taken by the layout.
   * @return the time taken
   */
  public long getDuration() {
    return stats.getDuration();
  }

  /**
   * Returns the quality measure of the layout.
   * @return the quality measure
   */
  public double getQuality() {
    return stats.getQuality();
  }

  /**
   * Schedules on the layout core that the copied graph takes over the calculated layout.
   * Has no effect unless the core is ready and a graph is being laid out.
   * @throws IllegalStateException if the graph is not a {@link CopiedGraphLayout}
   */
  public void finishCopy() {
    // The call returns silently before the type check, so the exception is thrown only while a run
    // is active.
    if (!isCoreReady() || currentGraph == null) return;
    if (!(currentGraph instanceof CopiedLayoutGraph)) {
      throw new IllegalStateException("The given graph is not an instance of CopiedGraphLayout");
    }
    // The graph is captured when the runnable is queued, so currentGraph need not still be set
    // when it runs.
    final CopiedLayoutGraph copyGraph = (CopiedLayoutGraph) currentGraph;
    core.getCommandQueue().execute(new Runnable() {
      public void run() {
        copyGraph.commitLayout();
      }
    });
  }

  /**
   * Sets the mode that is applied to the core when a layout starts and finishes.
   * By default {@link LayoutMode#DEFAULT} is used.
   * @param finishing - the mode to be used
   * @see #getMode()
   */
  public void setMode(LayoutMode finishing) {
    // Changing the mode during a run means finish calls onFinish on a mode other than the one that
    // got onStart.
    this.mode = finishing;
  }

  /**
   * Gives information on the currently used mode.
   * @return the current mode
   * @see #setMode
   */
  public LayoutMode getMode() {
    return this.mode;
  }

  /**
   * This method is called when this layout instance is no longer needed.
   */
  public void dispose() {
    core.dispose();
  }


  /**
   * Listener interface that informs about the layout progress.
   * @see AnimatedLayouter
   */
  public static interface ProgressListener {
    /**
     * Invoked when a cycle has been finished.
     * @param currentCycle - the current cycle number
     */
    void onProgress(long currentCycle);

    /**
     * Invoked when the layout has finished.
     */
    void onFinished();
  }

}
