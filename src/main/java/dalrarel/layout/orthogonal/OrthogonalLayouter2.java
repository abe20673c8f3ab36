/*
 * Lays out the core graph orthogonally: doLayoutCore builds an OrthogonalPipeline from stages
 * chosen by the layout style, the incremental flag and other stored options, runs it, and then
 * runs an OrthogonalLayouter on the same graph. Most setters only store options that doLayoutCore
 * reads later. setNodeModel also changes the layout style, and the two label setters configure the
 * inherited label layouter. Styles 0, 1 and 4 take a segment-routing path, 2 and 3 use
 * RoutingStage with GridStage, and 5 and 6 use ChannelStage with PortAssignmentStage. The static
 * Spacing.debugFlag is shared by every instance, and any nonzero value switches several of these
 * choices.
 */
package dalrarel.layout.orthogonal;

import app.collections.NodeMap2;
import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap;
import dalrarel.graph.util.Converter;
import dalrarel.shortestpath.GraphHelper;
import dalrarel.lib.layout.orthogonal.style.ChannelStage;
import dalrarel.lib.layout.orthogonal.style.GridStage;
import dalrarel.lib.layout.orthogonal.style.PortAssignmentStage;
import dalrarel.lib.layout.orthogonal.style.RoutingStage;
import dalrarel.lib.layout.orthogonal.style.SimpleRouteStage;
import dalrarel.A.G.C.D.ModuleRouter;
import dalrarel.A.G.C.D.NodeAwareRouter;
import dalrarel.A.G.C.D.PreprocessingStage;
import dalrarel.A.G.C.D.SegmentRouter;
import dalrarel.lib.layout.orthogonal.ports.PortRefinementStage;
import dalrarel.layout.label2.CoreStage;
import dalrarel.layout.label2.FinalStage;
import dalrarel.layout.label2.OrthogonalPipeline;
import dalrarel.layout.label2.RouterStage;
import dalrarel.lib.layout.topology.EdgeRouter;
import dalrarel.lib.layout.topology.LayoutStage;
import dalrarel.lib.layout.topology.NodeRouter;
import dalrarel.A.G.grouping.GroupNodeHider;
import dalrarel.layout.label.CoreLayouter;
import dalrarel.layout.label.LabelStage;
import dalrarel.layout.labeling.AbstractGroupLayouter;
import dalrarel.layout.labeling.ComponentLayouter;
import dalrarel.layout.labeling.GenericLabelLayouter;
import dalrarel.layout.labeling.GraphKeys;
import dalrarel.layout.labeling.GroupPlacer;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;
import dalrarel.layout.labeling.OrientationData;
import dalrarel.layout.labeling.OrthogonalLayouter;

public class OrthogonalLayouter2 extends AbstractGroupLayouter
{

  /**
   * These keys look up per-edge and per-node boolean marks stored on the graph;
   * copyIncrementalData reads them.
   */
  private static final Object incrementalNodesKey =
          "y.layout.orthogonal.OrthogonalLayouter.INCREMENTAL_NODES_DPKEY";
  private static final Object incrementalEdgesKey =
          "y.layout.orthogonal.OrthogonalLayouter.INCREMENTAL_EDGES_DPKEY";
  public static final Object edgeLayoutDescriptorKey =
          "y.layout.orthogonal.OrthogonalLayouter.EDGE_LAYOUT_DESCRIPTOR_DPKEY";

  public static final byte STYLE_0 = 0;

  public static final byte STYLE_1 = 1;

  public static final byte STYLE_2 = 2;

  public static final byte STYLE_3 = 3;

  public static final byte STYLE_4 = 4;

  public static final byte STYLE_5 = 5;

  public static final byte STYLE_6 = 6;

  /**
   * The defaults are style 0 and a grid of 25, and setGridSize rejects any grid below 1.
   */
  private int layoutStyle = STYLE_0;
  private int gridSize = 25;

  private boolean alternateSides = true;

  private boolean allowBends = true;
  private boolean compactDrawing = true;
  private boolean incremental = false;
  private boolean symmetric = false;
  public static final int MODE_DEFAULT = 0;
  public static final int MODE_ALTERNATE = 1;
  private int nodeModel = MODE_DEFAULT;

  private boolean usePortAssignment;

  private boolean centerNodes;
  private boolean labelLayouting = false;
  private boolean requireLabelLayouter = false;
  private Layouter genericLabelLayouter = new GenericLabelLayouter();
  private Spacing spacing;
  private boolean fastMode;

  /**
   * Accepts 0 to 6. Model 0 also sets style 0 and model 1 sets style 1, while the other values are
   * only stored. When debugFlag is nonzero, model 0 skips the early return and reaches the same
   * final assignment.
   */
  public void setNodeModel(int nodeModel) {
    if(nodeModel < 0 || nodeModel > 6) {
      throw new IllegalArgumentException("Illegal value for node model: " + nodeModel);
    }

    if(nodeModel == MODE_DEFAULT) {
      setLayoutStyle(STYLE_0);
      if(Spacing.debugFlag == 0) {
        this.nodeModel = nodeModel;
        return;
      }
    }

    if(nodeModel == MODE_ALTERNATE) {
      setLayoutStyle(STYLE_1);
    }

    this.nodeModel = nodeModel;
  }

  protected Spacing createSpacing() {
    return new Spacing();
  }

  /**
   * Built lazily through the protected factory, so a subclass can supply its own Spacing. The
   * pipeline receives this instance on each layout run.
   */
  public Spacing getSpacing() {
    if(spacing == null) {
      spacing = createSpacing();
    }

    return spacing;
  }

  /**
   * Null is rejected, so a caller's instance is never silently replaced by a fresh default in
   * getSpacing.
   */
  public void setSpacing(Spacing spacing) {
    if(spacing == null) {
      throw new NullPointerException();
    } else {
      this.spacing = spacing;
    }
  }
  
  public void setRequireLabelLayouter(boolean require) {
    requireLabelLayouter = require;
    // Re-applies the current label flag so the new require setting reaches the label layouter.
    setLabelLayouting(labelLayouting);
  }

  /**
   * Throws only when a label layouter is required but the installed one is not a
   * GenericLabelLayouter.
   */
  public boolean isLabelOrientationFixed() {
    Layouter layouter = getLabelLayouter();
    if(layouter instanceof GenericLabelLayouter) {
      return ((GenericLabelLayouter) layouter).isOrientationFixed();
    }
    else if(requireLabelLayouter) {
      throw new IllegalStateException ("No LabelLayoutTranslator registered");
    }
    else {
      return false;
    }
  }

  /**
   * Either flag installs the stored GenericLabelLayouter, but its node and edge labels follow
   * labelLayouting only, so requiring it alone installs it with labels off. With both flags false
   * the label layouter is disabled. A nonzero debugFlag also falls through to the disable after
   * enabling.
   */
  public void setLabelLayouting(boolean layout) {
    labelLayouting = layout;
    if(labelLayouting || requireLabelLayouter) {
      setLabelLayouter(genericLabelLayouter);
      Layouter labelLayout = getLabelLayouter();
      if(labelLayout instanceof GenericLabelLayouter) {
        ((GenericLabelLayouter)labelLayout).setNodeLabelsEnabled(labelLayouting);
        ((GenericLabelLayouter)labelLayout).setEdgeLabelsEnabled(labelLayouting);
        ((GenericLabelLayouter)labelLayout).setRequireLayouter(requireLabelLayouter);
      }
      setLabelLayouterEnabled(true);
      if(Spacing.debugFlag == 0) {
        return;
      }
    }
    setLabelLayouterEnabled(false);
  }
  /**
   * True only when node and edge labels are both enabled.
   */
  public boolean isLabelLayoutActive() {
    Layouter labelLayout = getLabelLayouter();
    if(labelLayout instanceof GenericLabelLayouter) {
      return ((GenericLabelLayouter)labelLayout).isNodeLabelsEnabled() &&
           ((GenericLabelLayouter)labelLayout).isEdgeLabelsEnabled();
    }
    else if(labelLayouting) {
      throw new IllegalStateException ("No LabelLayoutTranslator registered");
    }
    else {
      return false;
    }
  }

  public int getNodeModel() {
    return this.nodeModel;
  }

  /**
   * Turns off the inherited parallel-edge and self-loop layouters, keeps group nodes visible when
   * the hider is a GroupNodeHider, and installs a disabled orientation layouter.
   */
  public OrthogonalLayouter2() {
    setParallelEdgeLayouterEnabled(false);
    setSelfLoopLayouterEnabled(false);

    Layouter groupLayouter = getGroupNodeHider();
    if(groupLayouter instanceof GroupNodeHider) {
      ((GroupNodeHider)groupLayouter).setHidden(false);
    }

    OrientationData oLayouter = new OrientationData();
    oLayouter.setEnabled(false);
    setOrientationLayouter(oLayouter);
  }

  public void setCompactDrawing(boolean enable) {
    this.compactDrawing = enable;
  }

  public boolean isCompactDrawing() {
    return this.compactDrawing;
  }

  public boolean isFastMode()
  {
    return fastMode;
  }

  public void setFastMode(boolean fastMode)
  {
    this.fastMode = fastMode;
  }

  public void setSymmetric(boolean symmetric) {
    this.symmetric = symmetric;
  }

  public boolean isSymmetric() {
    return this.symmetric;
  }

  public void setAllowBends(boolean allow) {
    this.allowBends = allow;
  }

  public boolean isAllowBends() {
    return this.allowBends;
  }

  public boolean isCenterNodes() {
    return this.centerNodes;
  }

  public void setCenterNodes(boolean centerNodes) {
    this.centerNodes = centerNodes;
  }

  public void setGridSize(int gridSize) {
    if(gridSize < 1) {
      throw new IllegalArgumentException("Illegal value for grid size: " + gridSize);
    } else {
      this.gridSize = gridSize;
    }
  }

  public int getGridSize() {
    return this.gridSize;
  }

  public void setLayoutStyle(int layoutStyle) {
    if(layoutStyle >= 0 && layoutStyle <= 6) {
      this.layoutStyle = layoutStyle;
    } else {
      throw new IllegalArgumentException("Illegal value for layout style: " + layoutStyle);
    }
  }

  public int getLayoutStyle() {
    return this.layoutStyle;
  }

  /**
   * Has no effect, and isLegacyFlag always returns false.
   */
  public void setLegacyFlag(boolean legacy) {
  }

  public boolean isLegacyFlag() {
    return false;
  }
      public void setAlternateSides(boolean alternateSides) {
          this.alternateSides = alternateSides;
      }
      public boolean isAlternateSides() {
          return alternateSides;
      }

  public boolean isIncremental() {
    return incremental;
  }

  public void setIncremental(boolean incremental) {
    this.incremental = incremental;
  }

  public void setUsePortAssignment(boolean usePorts) {
    this.usePortAssignment = usePorts;
  }

  public boolean canLayoutCore(LayoutGraph graph) {
    return true;
  }

  public void doLayoutCore(LayoutGraph graph) {
    ChannelStage direction;
    GridStage grid;
    SimpleRouteStage router3;
    // Any nonzero debugFlag sets restart, which overrides many of the choices below.
    boolean restart = Spacing.debugFlag != 0;
    OrthogonalPipeline pipe = new OrthogonalPipeline();
    pipe.setGridSize(this.gridSize);
    pipe.setFastMode(isFastMode());
    pipe.setSpacing(getSpacing());
    EdgeData ed = null;
    NodeMap nd = null;
    CoreStage router = null;
    FinalStage portAs = null;
    // styles 0, 1 and 4 use the segment based routing pipeline
    boolean fix = this.layoutStyle == STYLE_0 || this.layoutStyle == STYLE_4 || this.layoutStyle == STYLE_1;
    if(fix) {
      PreprocessingStage core = new PreprocessingStage();
      pipe.addStage(core);
    }

    // Style 4 adds a label stage around an offset core stage whose distances have floors: a grid
    // of 20 gives node and edge distances of 20 and a label distance of 20, while a grid of 5
    // gives 10, 10 and 20.
    if(this.layoutStyle == STYLE_4) {
      OffsetLayoutStage core1 = new OffsetLayoutStage();
      core1.setMode(MODE_CORE);
      core1.setMinNodeDistance(Math.max(this.gridSize, 10));
      core1.setMinEdgeDistance(Math.max(this.gridSize, 10));
      core1.setMinLabelDistance(Math.max(this.gridSize, 20));
      core1.enableOnlyCore();
      LabelStage labels = new LabelStage(core1);
      labels.setIncremental(this.isIncremental());
      pipe.appendStage(labels);
      pipe.setCoreEnabled(true);
      // Under restart the global GraphFlags.passCount is bumped and the core is switched off
      // again.
      if(restart) {
        ++GraphFlags.passCount;
        pipe.setCoreEnabled(false);
      }
    } else {
      pipe.setCoreEnabled(false);
    }

    LayoutStage core2;
    // Incremental runs create fresh edge and node maps on the graph, fill them from the stored
    // marks, and hand them to NodeRouter. Both maps are disposed after the pipeline runs.
    if(this.incremental) {
      ed = graph.createEdgeData();
      nd = graph.createNodeMap();
      this.copyIncrementalData(graph, nd, ed);
      NodeRouter nr = new NodeRouter();
      nr.setEdgeData(ed);
      nr.setNodeMap(nd);
      core2 = nr;
      // The router is relaxed only for styles 0, 1 and 4 when restart is off.
      if(fix) {
        nr.setRelaxed(true);
        if(restart) {
          nr.setRelaxed(false);
        }
      } else {
        nr.setRelaxed(false);
      }
    } else {
      // Straight is the inverse of symmetric, so exactly one of the two flags is on.
      EdgeRouter er = new EdgeRouter();
      er.setBendLimit(-1);
      er.setStraight(!this.symmetric);
      er.setCompactDrawing(compactDrawing);
      er.setAllowBends(allowBends);
      er.setSymmetric(this.symmetric);
      core2 = er;
    }

    RouterStage route;
    // The route stage depends on both the style group and incremental mode; NodeAwareRouter shares
    // the edge map filled above.
    if(fix) {
      if(this.incremental) {
        NodeAwareRouter nar = new NodeAwareRouter();
        nar.setEdgeData(ed);
        route = nar;
      } else {
        ModuleRouter route4 = new ModuleRouter();
        route4.setCenterNodes(this.isCenterNodes());
        route = route4;
      }
    } else {
      router3 = new SimpleRouteStage();
      router3.setCenterNodes(this.isCenterNodes());
      route = router3;
    }

    // The segment router reads the value 5 stored under SEGMENT_KEY on the graph, and that entry
    // is removed after the pipeline runs.
    if(fix) {
      SegmentRouter segments = new SegmentRouter();
      segments.setPortRefinement(false);
      Integer route2 = new Integer(5);
      graph.setData(SegmentRouter.SEGMENT_KEY, Converter.convert(route2));
      // Styles 0 and 4 add mode 0, plus mode 1 under restart; style 1 adds mode 1.
      switch (this.layoutStyle) {
        case STYLE_0:
        case STYLE_4:
          segments.addMode((short) 0);
          if(restart) {
            segments.addMode((short) 1);
          }
          break;
        case STYLE_1:
          segments.addMode((short) 1);
          break;
        default:
          break;
      }

      // Port assignment adds mode 3 and a PortRefinementStage and switches port refinement on.
      if(this.usePortAssignment) {
        segments.addMode((short) 3);
        segments.addStage(new PortRefinementStage());
        segments.setPortRefinement(true);
      }

      segments.setMode((short) 0);
      // The routing pass is 2 with alternate sides and 3 otherwise, and restart forces 3. The
      // ChannelStage and RoutingStage branches below repeat this rule.
      if(this.alternateSides) {
        segments.setRoutingPass(2);
        if(restart) {
          segments.setRoutingPass(3);
        }
      } else {
        segments.setRoutingPass(3);
      }

      router = segments;
    } else if(this.getLayoutStyle() != STYLE_2 && this.getLayoutStyle() != STYLE_3) {
      if(this.getLayoutStyle() == STYLE_6 || this.getLayoutStyle() == STYLE_5) {
        direction = new ChannelStage();
        direction.setMode((short) 0);
        if(this.alternateSides) {
          direction.setRoutingPass(2);
          if(restart) {
            direction.setRoutingPass(3);
          }
        } else {
          direction.setRoutingPass(3);
        }

        router = direction;
      }
    } else {
      RoutingStage routing = new RoutingStage();
      routing.setMode((short) 0);
      if(this.alternateSides) {
        routing.setRoutingPass(2);
        if(restart) {
          routing.setRoutingPass(3);
        }
      } else {
        routing.setRoutingPass(3);
      }

      routing.setOrientation((short) 0);
      router = routing;
    }

    // Style 5 gets port side 2, or 3 under restart, and style 6 gets 3. Styles 2 and 3 get a
    // GridStage in grid mode 1 for style 3 (0 under restart) and mode 0 for style 2. For styles 0,
    // 1 and 4, portAs stays null.
    if(this.getLayoutStyle() != STYLE_2 && this.getLayoutStyle() != STYLE_3) {
      if(this.layoutStyle == STYLE_6 || this.layoutStyle == STYLE_5) {
        PortAssignmentStage direction1 = new PortAssignmentStage();
        if(this.getLayoutStyle() == STYLE_5) {
          direction1.setPortSide((short) 2);
          if(restart) {
            direction1.setPortSide((short) 3);
          }
        } else {
          direction1.setPortSide((short) 3);
        }

        portAs = direction1;
      }
    } else {
      grid = new GridStage();
      if(this.getLayoutStyle() == STYLE_3) {
        grid.setGridMode((short) 1);
        if(restart) {
          grid.setGridMode((short) 0);
        }
      } else {
        grid.setGridMode((short) 0);
      }

      portAs = grid;
    }

    // The stages are added in the order placement, route, router, ports, after the preprocessing
    // stage added earlier; the label stage was appended separately.
    pipe.addStage(core2);
    pipe.addStage(route);
    pipe.addStage(router);
    pipe.addStage(portAs);
    if(!fix) {
      pipe.setCoreEnabled(false);
    }

    if(!fix) {
      pipe.setFinalEnabled(false);
    }

    // For styles 0, 1 and 4 the router runs only when the graph carries ROUTE_KEY data, and never
    // under restart; the other styles never run it.
    if(fix) {
      pipe.setRouterEnabled(graph.getData(GraphKeys.ROUTE_KEY) != null);
      if(restart) {
        pipe.setRouterEnabled(false);
      }
    } else {
      pipe.setRouterEnabled(false);
    }

    // Ports run only when the graph carries PORT_KEY data and the style is 0 or 4.
    pipe.setPortEnabled(graph.getData(GraphKeys.PORT_KEY) != null && (this.layoutStyle == STYLE_0 || this.layoutStyle == STYLE_4));
    if(this.getComponentLayouter() instanceof ComponentLayouter) {
      ComponentLayouter comp = (ComponentLayouter)this.getComponentLayouter();
      // The component layouter shares the grid and gets zero spacing between components.
      comp.setGridSize(this.getGridSize());
      comp.setSpacing(0.0D);
    }

    pipe.enableOnlyCore();
    pipe.doLayout(graph);
    if(this.incremental) {
      graph.dispose(ed);
      graph.dispose(nd);
    }

    if(fix) {
      graph.removeData(SegmentRouter.SEGMENT_KEY);
    }

    (new OrthogonalLayouter()).doLayout(graph);
  }

  /**
   * Copies each edge's mark from incrementalEdgesKey data into edgeData, then each node's mark
   * from incrementalNodesKey data into nodeMap. If either data entry is missing, that map is left
   * untouched. restart is read from debugFlag and changes how both loops end.
   */
  private void copyIncrementalData(LayoutGraph graph, NodeMap nodeMap, EdgeData edgeData) {
    boolean restart = Spacing.debugFlag != 0;
    NodeMap2 edgeSel = graph.getData(incrementalEdgesKey);
    NodeMap2 nodeSel;
    copyEdges:
    {
      if(edgeSel != null) {
        EdgeCursor edgeCursor = graph.edgeCursor();

        while(edgeCursor.ok()) {
          Edge e = edgeCursor.edge();
          nodeSel = edgeData;

          if(restart) {
            break copyEdges;
          }

          ((EdgeData)nodeSel).setBool(e, edgeSel.getBool(e));
          edgeCursor.next();
          if(restart) {
            break;
          }
        }
      }

      nodeSel = graph.getData(incrementalNodesKey);
    }
    if(nodeSel != null) {
      NodeCursor nodeCursor = graph.nodeCursor();

      while(nodeCursor.ok()) {
        nodeMap.setBool(nodeCursor.node(), nodeSel.getBool(nodeCursor.node()));
        nodeCursor.next();
        if(restart) {
          break;
        }
      }
    }
  }

  // Lays out the core, then shifts the graph so that the found node sits at the origin.
  static class OffsetLayoutStage extends CoreLayouter
  {
    /**
     * The root is found before the core layout, and that same node is measured afterwards. A root
     * placed at (120, 40) gives dx = -120 and dy = -40, which moves every node and edge by that
     * amount.
     */
    public void doLayoutCore(LayoutGraph graph) {
      Node root = GraphHelper.findRoot(graph);

      super.doLayoutCore(graph);

      double dx = -graph.getX(root);
      double dy = -graph.getY(root);
      GroupPlacer.moveNodesAndEdges(graph, graph.nodeCursor(), dx, dy);
    }


  }
}
