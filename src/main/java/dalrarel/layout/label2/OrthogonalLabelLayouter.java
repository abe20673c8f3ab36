/*
 * Places edge labels in an orthogonal layout by treating each label as a node of its own on a
 * split edge. initialize collects each edge's labels into a list sorted by category, registers
 * this object as a layout listener and publishes the label-node map on the graph. onSplit then
 * does one of two things: it divides an edge's label list across the new segments, or, while
 * applyLabelSpace has the placing flag set, it turns the segments' target nodes into sized label
 * nodes and spreads spare space over them. arrange slides those label nodes towards neighbouring
 * nodes in four sweeps that avoid obstacle boxes, then writes each label's final center; commit
 * hands all labels to the tracker, and release removes the graph data and the listener.
 */
package dalrarel.layout.label2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.collections.Cursor2;
import app.collections.NodeMap2;
import app.collections.Edge;
import app.collections.EdgeBend;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.IntDataMap;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap;
import app.collections.NodeList;
import app.collections.NodeList2;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.Placeable;
import dalrarel.graph.geom.Size;
import dalrarel.layout.labeling.EdgeKind;
import dalrarel.graph.layout.EdgeLabelLayout;
import dalrarel.layout.labeling.EdgeLabelModel;
import dalrarel.layout.labeling.EdgePathState;
import dalrarel.layout.labeling.LabelLayoutInfo;
import dalrarel.layout.labeling.LabelStyle;
import dalrarel.graph.layout.LabelTracker;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.orthogonal.Spacing;
import dalrarel.graph.layout.orthogonal.boxes.BoxProvider;
import dalrarel.layout.labeling.GraphKeys;
import dalrarel.graph.layout.routing.LayoutListener;
import dalrarel.graph.layout.routing.Layouter;
import dalrarel.graph.layout.routing.RouteSpec;
import dalrarel.graph.util.ArraySorter;
import dalrarel.graph.util.DataMapFactory;

public class OrthogonalLabelLayouter implements LayoutListener {
  /**
   * Graph data key under which labelMap is registered from initialize until release, so other code
   * can look up the LabelStyle of a label node.
   */
  public static final Object EDGE_LABEL_KEY = "EDGE_LABEL_REF";
  private static final double MARGIN = 5.0D;
  
  private static final int SIDE_NONE = 0;
  private static final int SIDE_TOP = 1;
  private static final int SIDE_RIGHT = 2;
  private static final int SIDE_LEFT = 3;
  private static final int SIDE_BOTTOM = 4;
  protected LayoutContext context;
  protected Layouter layouter;
  protected LayoutGraph graph;
  /**
   * Maps each edge to an ArrayList of its LabelStyle objects; the lists are sorted by
   * LabelOrderComparator, divided across segments by splitLabelLists and joined again by
   * mergeLabelLists.
   */
  protected EdgeData nodeLabelLists;
  /**
   * Maps a label node, created when an edge is split while placing, to the LabelStyle it stands
   * for; other nodes map to nothing, which is how arrange tells label nodes apart.
   */
  protected NodeMap labelMap;
  protected EdgeLabelModel labelModel;
  /**
   * Optional per-edge Spacing; when a split edge has an entry, layoutRange may write new Spacing
   * entries for its segments.
   */
  protected EdgeData rangeMap;
  /**
   * Per-label flag, true unless the label's edge touches a node with port data; arrange's first
   * sweep skips labels whose flag is false.
   */
  protected IntDataMap boolMap;
  /**
   * True only inside applyLabelSpace, so split events during that call are routed to layoutRange
   * rather than splitLabelLists.
   */
  protected boolean placing = false;
  /**
   * Granularity used by layoutRange: spare space is handed out in multiples of this value, or of 1
   * when it is 0.
   */
  protected int spacing;
  protected LabelTracker labelUpdater;
  /**
   * All labels in edge order and input order, before any sorting; commit walks this list.
   */
  protected List labels = new ArrayList();
  

  /**
   * Reports whether either end node of the edge has an entry in the graph's port data; with no
   * port data registered the answer is false.
   */
  private static boolean isMarked(Edge e, LayoutGraph g) {
    NodeMap2 portMap = g.getData(GraphKeys.PORT_KEY);
    return (portMap != null) && (
      (portMap.get(e.sourceNode()) != null) || (portMap.get(e.targetNode()) != null));
  }
  

  /**
   * Must run before the other methods: it binds the layouter and graph, builds the per-edge label
   * lists and label flags, takes the label model from the first edge found with labels, and starts
   * listening for splits.
   */
  public void initialize(Layouter layouter, NodeMap2 edgeLabels, int spaceBetweenLabels)
  {
    this.layouter = layouter;
    spacing = spaceBetweenLabels;
    
    graph = ((LayoutGraph)layouter.getGraph());
    nodeLabelLists = graph.newEdgeData();
    labelMap = graph.newNodeMap();
    labelModel = null;
    boolMap = DataMapFactory.createBoolMap();
    graph.setData(EDGE_LABEL_KEY, labelMap);
    
    EdgeCursor ec = graph.edges();
    for (; ec.ok(); ec.next())
    {
      Edge edge = ec.edge();
      // labels of edges at marked nodes are switched off
      boolean suppressLabels = isMarked(edge, graph);
      LabelStyle[] labelArray = (LabelStyle[])edgeLabels.get(edge);
      if (labelArray != null)
      {
        ArrayList list = new ArrayList(labelArray.length);
        for (int i = 0; i < labelArray.length; i++)
        {
          boolMap.setBool(labelArray[i], !suppressLabels);
          list.add(labelArray[i]);
        }
        // labels receives the labels in their original order, before the per-edge copy is sorted.
        labels.addAll(list);
        
        // Sorting puts sticky non-fixed labels first, then fixed ones, then free ones, the same
        // grouping splitLabelLists uses.
        ArraySorter.sort(list, new LabelOrderComparator());
        
        nodeLabelLists.set(edge, list);
        if (labelModel == null)
        {
          EdgeLabelLayout[] labels = graph.getEdgeLabels((Object) edge);
          if ((labels != null) && (labels.length > 0))
          {
            labelModel = labels[0].getLabelModel();
          }
        }
      }
    }
    // From here on, splits of any edge reach onSplit.
    layouter.addLayoutListener(this);
    labelUpdater = new LabelTracker();
  }
  

  public void setRangeMap(EdgeData rangeMap)
  {
    this.rangeMap = rangeMap;
  }
  

  public void setContext(LayoutContext context)
  {
    this.context = context;
  }
  
  /**
   * Undoes initialize: drops the published label map, frees both graph data maps, clears the flag
   * map and stops listening.
   */
  public void release()
  {
    graph.removeData(EDGE_LABEL_KEY);
    graph.disposeEdgeData(nodeLabelLists);
    graph.disposeNodeData(labelMap);
    
    boolMap = null;
    layouter.removeLayoutListener(this);
  }
  
  /**
   * Asks the context to reserve room for the labels of each edge the layouter has not yet routed
   * and whose list is non-empty; any split reported while this runs reaches onSplit with placing
   * set, which sends it to layoutRange.
   */
  public void applyLabelSpace()
  {
    placing = true;
    Edge[] edges = graph.edgeArray();
    for (int i = 0; i < edges.length; i++)
    {
      Edge edge = edges[i];
      // Routed edges are left as they are.
      if (!layouter.isRouted(edge))
      {

        ArrayList list = (ArrayList)nodeLabelLists.get(edge);
        if (list != null)
        {
          int labelCount = list.size();
          if (labelCount != 0)
          {

            context.reserveSpace(edge, labelCount);
          } }
      }
    }
    placing = false;
  }
  
  // grows the box by the margin and makes it contain the given point
  private static NodeRectangle expandBox(NodeRectangle box, Point2 edgePoint) {
    // Example: box (10, 20, 30, 40) and point (0, 70) give the expanded box (5, 15, 40, 50) and
    // then the result (0, 15, 45, 55).
    NodeRectangle expanded = new NodeRectangle(box.getX() - 5.0D, box.getY() - 5.0D, box.getWidth() + 10.0D, box.getHeight() + 10.0D);
    
    double x = Math.min(expanded.getX(), edgePoint.getX());
    double y = Math.min(expanded.getY(), edgePoint.getY());
    double maxX = Math.max(expanded.getX() + expanded.getWidth(), edgePoint.getX());
    double maxY = Math.max(expanded.getY() + expanded.getHeight(), edgePoint.getY());
    
    return new NodeRectangle(x, y, maxX - x, maxY - y);
  }
  

  /**
   * Compacts label nodes against their neighbours and then sets each label's final position.
   * topBoxes holds every obstacle rectangle, and labelBoxes keeps each node's list handle for its
   * box, so a label can take its own box out while it searches and put the moved box back
   * afterwards. Boxes moved in one sweep are obstacles for every later label and sweep.
   */
  public void arrange(BoxProvider boxProvider)
  {
    NodeList horizontalLabels = new NodeList();
    NodeList verticalLabels = new NodeList();
    NodeList2 topBoxes = new NodeList2();
    NodeMap labelBoxes = DataMapFactory.createNodeMap();
    NodeMap labelCoords = DataMapFactory.createNodeMap();
    
    NodeCursor nc = graph.nodes();
    for (; nc.ok(); nc.next())
    {
      Node node = nc.node();
      
      Cursor2 boxCur = boxProvider.boxesOf(graph, node).cursor();
      for (;; boxCur.next())
      {
        if (!boxCur.ok()) {
          break;
        }
        // When a node has several boxes, each set call overwrites the previous handle, so
        // labelBoxes keeps the handle of the last box added.
        labelBoxes.set(node, topBoxes.addLast((NodeRectangle)boxCur.current()));
      }
      
      // Only label nodes have a style; their side decides whether they slide along x (horizontal)
      // or y (vertical), and labelCoords stores that coordinate so one comparator can sort either
      // list.
      LabelStyle style = labelOf(node);
      if (style != null)
      {
        Edge edge = node.firstEdge();
        LabelSide side = context.getSide(edge);
        if (side.isHorizontal())
        {
          horizontalLabels.add(node);
          labelCoords.setDouble(node, graph.getX(node));
        }
        else
        {
          verticalLabels.add(node);
          labelCoords.setDouble(node, graph.getY(node));
        }
      }
    }
    
    // halos of split nodes act as additional obstacles
    NodeMap2 labelBoxes2 = graph.getData("y.layout.orthogonal.cluster.NodeSplitter.HALO_KEY");
    if (labelBoxes2 != null)
    {
      EdgeCursor ec = graph.edges();
      for (; ec.ok(); ec.next())
      {
        Edge edge = ec.edge();
        
        // Halos are read only for edges the context does not mark as reversed.
        if (!context.isReversed(edge))
        {
          Point2 srcC = graph.getMinCorner(edge);
          Point2 dstC = graph.getMaxCorner(edge);
          
          LabelSide side = context.getSide(edge);
          
          LabelLayoutInfo halo = (LabelLayoutInfo)labelBoxes2.get(edge);
          if (halo != null)
          {
            NodeRectangle box = null;
            // The side decides the extra point: left or right of the min corner by halo.left or
            // halo.right, and shifted in y by halo.top or halo.bottom; the box spans both corners
            // and that point.
            if (LabelSide.NORTH_WEST.matches(side))
            {
              box = boundingBox(srcC, dstC, srcC.x - halo.left, srcC.y + halo.top);
            }
            else if (LabelSide.SOUTH_WEST.matches(side))
            {
              box = boundingBox(srcC, dstC, srcC.x - halo.left, srcC.y - halo.bottom);
            }
            else if (LabelSide.SOUTH_EAST.matches(side))
            {
              box = boundingBox(srcC, dstC, srcC.x + halo.right, srcC.y - halo.bottom);
            }
            else if (LabelSide.NORTH_EAST.matches(side))
            {
              box = boundingBox(srcC, dstC, srcC.x + halo.right, srcC.y + halo.top);
            }
            // Halo boxes with zero width or height are not added as obstacles.
            if ((box != null) && (box.getHeight() > 0.0D) && (box.getWidth() > 0.0D))
            {
              topBoxes.add(box);
            }
          }
        }
      }
    }
    
    // horizontal labels in ascending x order: move them towards lower x
    CoordinateComparator comparator = new CoordinateComparator(labelCoords, false);
    
    // Processing labels at lower x first lets them settle before labels further along, which then
    // stop against the boxes already moved.
    horizontalLabels.sort(comparator);
    
    NodeRectangle labelBox = null;
    byte direction;
    boolean orientation;
    Node node;
    nc = horizontalLabels.nodes();
    while (nc.ok())
    {
      node = nc.node();
      LabelStyle style = labelOf(node);
      // boolMap is set to null only by release; then every label passes this check.
      if ((boolMap == null) || (boolMap.getBool(style)))
      {
        EdgePathState state = style.getPathState();
        direction = state.getDirection();
        // isReversed on the first edge decides which of the two edges at the label node leads in
        // from the source and which leads out.
        Edge srcEdge = context.isReversed(node.firstEdge()) ? node.secondEdge() : node.firstEdge();
        
        Edge dstEdge = context.isReversed(node.firstEdge()) ? node.firstEdge() : node.secondEdge();
        

        // Direction code 1 with a '>' symbol on the source edge, or code 2 with '<', slides the
        // label towards lower x, stopping at the right side of the target node of dstEdge or
        // srcEdge respectively.
        if (direction == 1)
        {
          if (context.getSymbol(srcEdge).equals(">"))
          {
            // Taking the label's own box out of topBoxes keeps it from being its own obstacle.
            labelBox = (NodeRectangle)topBoxes.unlink((EdgeBend)labelBoxes.get(node));
            
            double dstX = graph.getX(dstEdge.targetNode()) + graph.getWidth(dstEdge.targetNode());
            
            NodeRectangle box = expandBox(labelBox, graph.getMinCorner(srcEdge));
            // The search strip runs from the stop line to the right side of the label box, grown
            // by the margin and stretched to the source corner.
            double width = box.getX() + box.getWidth() - dstX;
            
            NodeList2 obstacles = intersectingRects(new NodeRectangle(dstX, box.getY(), width, box.getHeight()), topBoxes);
            
            Cursor2 cur = obstacles.cursor();
            for (; cur.ok(); cur.next())
            {
              NodeRectangle r = (NodeRectangle)cur.current();
              dstX = Math.max(dstX, r.getX() + r.getWidth());
            }
            
            dstX = Math.min(dstX + 5.0D, labelBox.getX());
            
            NodeRectangle newRect = new NodeRectangle(dstX, labelBox.getY(), labelBox.getWidth(), labelBox.getHeight());
            
            // The moved box goes back into topBoxes so later labels treat it as an obstacle.
            labelBoxes.set(node, topBoxes.addLast(newRect));
            
            // The label node takes the moved box's corner; placeLabel later reads this position
            // back.
            graph.setNodeLocation(node, newRect.getLocation());
          }
        }
        // Same steps as above, but the stop line is the right side of the source edge's target
        // node.
        if ((direction == 2) && 
          (context.getSymbol(srcEdge).equals("<")))
        {
          labelBox = (NodeRectangle)topBoxes.unlink((EdgeBend)labelBoxes.get(node));
          
          double srcX = graph.getX(srcEdge.targetNode()) + graph.getWidth(srcEdge.targetNode());
          
          NodeRectangle box = expandBox(labelBox, graph.getMinCorner(srcEdge));
          double width = box.getX() + box.getWidth() - srcX;
          
          NodeList2 obstacles = intersectingRects(new NodeRectangle(srcX, box.getY(), width, box.getHeight()), topBoxes);
          
          Cursor2 cur = obstacles.cursor();
          for (; cur.ok(); cur.next())
          {
            NodeRectangle r = (NodeRectangle)cur.current();
            srcX = Math.max(srcX, r.getX() + r.getWidth());
          }
          
          srcX = Math.min(srcX + 5.0D, labelBox.getX());
          
          NodeRectangle newRect = new NodeRectangle(srcX, labelBox.getY(), labelBox.getWidth(), labelBox.getHeight());
          
          labelBoxes.set(node, topBoxes.addLast(newRect));
          
          graph.setNodeLocation(node, newRect.getLocation());
        }
      }
      
      nc.next();
    }
    
    // vertical labels in ascending y order: move them towards lower y
    verticalLabels.sort(comparator);
    nc = verticalLabels.nodes();
    while (nc.ok())
    {
      node = nc.node();
      LabelStyle style = labelOf(node);
      EdgePathState state = style.getPathState();
      direction = state.getDirection();
      Edge srcEdge = context.isReversed(node.firstEdge()) ? node.secondEdge() : node.firstEdge();
      
      Edge dstEdge = context.isReversed(node.firstEdge()) ? node.firstEdge() : node.secondEdge();
      

      if (direction == 1)
      {
        // Code 1 with '_' or code 2 with '^' moves the label towards smaller y, stopping at the
        // larger-y side of the target node of dstEdge or srcEdge, found as in the x sweep.
        if (context.getSymbol(srcEdge).equals("_"))
        {
          labelBox = (NodeRectangle)topBoxes.unlink((EdgeBend)labelBoxes.get(node));
          
          double dstY = graph.getY(dstEdge.targetNode()) + graph.getHeight(dstEdge.targetNode());
          
          NodeRectangle box = expandBox(labelBox, graph.getMinCorner(srcEdge));
          double height = box.getY() + box.getHeight() - dstY;
          
          NodeList2 obstacles = intersectingRects(new NodeRectangle(box.getX(), dstY, box.getWidth(), height), topBoxes);
          
          Cursor2 cur = obstacles.cursor();
          for (; cur.ok(); cur.next())
          {
            NodeRectangle r = (NodeRectangle)cur.current();
            dstY = Math.max(dstY, r.getY() + r.getHeight());
          }
          
          // The min keeps the label from moving to larger y in this sweep.
          dstY = Math.min(dstY + 5.0D, labelBox.getY());
          
          NodeRectangle newRect = new NodeRectangle(labelBox.getX(), dstY, labelBox.getWidth(), labelBox.getHeight());
          
          labelBoxes.set(node, topBoxes.addLast(newRect));
          
          graph.setNodeLocation(node, newRect.getLocation());
        }
      }
      
      if ((direction == 2) && 
        (context.getSymbol(srcEdge).equals("^")))
      {
        labelBox = (NodeRectangle)topBoxes.unlink((EdgeBend)labelBoxes.get(node));
        
        double srcY = graph.getY(srcEdge.targetNode()) + graph.getHeight(srcEdge.targetNode());
        
        NodeRectangle box = expandBox(labelBox, graph.getMinCorner(srcEdge));
        double height = box.getY() + box.getHeight() - srcY;
        
        NodeList2 obstacles = intersectingRects(new NodeRectangle(box.getX(), srcY, box.getWidth(), height), topBoxes);
        
        Cursor2 cur = obstacles.cursor();
        for (; cur.ok(); cur.next())
        {
          NodeRectangle r = (NodeRectangle)cur.current();
          srcY = Math.max(srcY, r.getY() + r.getHeight());
        }
        
        srcY = Math.min(srcY + 5.0D, labelBox.getY());
        
        NodeRectangle newRect = new NodeRectangle(labelBox.getX(), srcY, labelBox.getWidth(), labelBox.getHeight());
        
        labelBoxes.set(node, topBoxes.addLast(newRect));
        
        graph.setNodeLocation(node, newRect.getLocation());
      }
      

      nc.next();
    }
    
    // horizontal labels in descending x order: move them towards higher x
    comparator = new CoordinateComparator(labelCoords, true);
    
    // Sorting by descending x lets labels with the largest x settle first.
    horizontalLabels.sort(comparator);
    nc = horizontalLabels.nodes();
    while (nc.ok())
    {
      node = nc.node();
      LabelStyle style = labelOf(node);
      EdgePathState state = style.getPathState();
      direction = state.getDirection();
      
      orientation = context.isReversed(node.firstEdge());
      
      Edge srcEdge = orientation ? node.secondEdge() : node.firstEdge();
      Edge dstEdge = context.isReversed(node.firstEdge()) ? node.firstEdge() : node.secondEdge();
      

      if (direction == 2)
      {
        // Code 2 with '>' or code 1 with '<' moves the label towards larger x, up to the left side
        // of the target node of srcEdge or dstEdge respectively.
        if (context.getSymbol(srcEdge).equals(">"))
        {
          labelBox = (NodeRectangle)topBoxes.unlink((EdgeBend)labelBoxes.get(node));
          
          double dstX = graph.getX(srcEdge.targetNode());
          
          NodeRectangle box = expandBox(labelBox, graph.getMinCorner(srcEdge));
          // Here the strip runs from the expanded box's left side to the stop line.
          double width = dstX - box.getX();
          
          NodeList2 obstacles = intersectingRects(new NodeRectangle(box.getX(), box.getY(), width, box.getHeight()), topBoxes);
          
          Cursor2 cur = obstacles.cursor();
          for (; cur.ok(); cur.next())
          {
            NodeRectangle r = (NodeRectangle)cur.current();
            dstX = Math.min(dstX, r.getX());
          }
          
          dstX = Math.max(dstX - 5.0D - labelBox.getWidth(), labelBox.getX());
          
          NodeRectangle newRect = new NodeRectangle(dstX, labelBox.getY(), labelBox.getWidth(), labelBox.getHeight());
          
          labelBoxes.set(node, topBoxes.addLast(newRect));
          
          graph.setNodeLocation(node, newRect.getLocation());
        }
      }
      
      if ((direction == 1) && 
        (context.getSymbol(srcEdge).equals("<")))
      {
        labelBox = (NodeRectangle)topBoxes.unlink((EdgeBend)labelBoxes.get(node));
        
        double dstX = graph.getX(dstEdge.targetNode());
        
        NodeRectangle box = expandBox(labelBox, graph.getMinCorner(srcEdge));
        double width = dstX - box.getX();
        
        NodeList2 obstacles = intersectingRects(new NodeRectangle(box.getX(), box.getY(), width, box.getHeight()), topBoxes);
        
        Cursor2 cur = obstacles.cursor();
        for (; cur.ok(); cur.next())
        {
          NodeRectangle r = (NodeRectangle)cur.current();
          dstX = Math.min(dstX, r.getX());
        }
        
        dstX = Math.max(dstX - 5.0D - labelBox.getWidth(), labelBox.getX());
        
        NodeRectangle newRect = new NodeRectangle(dstX, labelBox.getY(), labelBox.getWidth(), labelBox.getHeight());
        
        labelBoxes.set(node, topBoxes.addLast(newRect));
        
        graph.setNodeLocation(node, newRect.getLocation());
      }
      

      nc.next();
    }
    
    // vertical labels in descending y order: move them towards higher y
    verticalLabels.sort(comparator);
    nc = verticalLabels.nodes();
    while (nc.ok())
    {
      node = nc.node();
      LabelStyle style = labelOf(node);
      EdgePathState state = style.getPathState();
      direction = state.getDirection();
      
      orientation = context.isReversed(node.firstEdge());
      
      Edge srcEdge = orientation ? node.secondEdge() : node.firstEdge();
      Edge dstEdge = context.isReversed(node.firstEdge()) ? node.firstEdge() : node.secondEdge();
      

      // Code 1 with '^' or code 2 with '_' moves the label towards larger y, up to the smaller-y
      // side of the target node of dstEdge or srcEdge.
      if (direction == 1)
      {
        if (context.getSymbol(srcEdge).equals("^"))
        {
          labelBox = (NodeRectangle)topBoxes.unlink((EdgeBend)labelBoxes.get(node));
          
          double dstY = graph.getY(dstEdge.targetNode());
          
          NodeRectangle box = expandBox(labelBox, graph.getMinCorner(srcEdge));
          double height = dstY - box.getY();
          
          NodeList2 obstacles = intersectingRects(new NodeRectangle(box.getX(), box.getY(), box.getWidth(), height), topBoxes);
          
          Cursor2 cur = obstacles.cursor();
          for (; cur.ok(); cur.next())
          {
            NodeRectangle r = (NodeRectangle)cur.current();
            dstY = Math.min(dstY, r.getY());
          }
          
          // The label ends one margin plus its own height before the stop line, never at a smaller
          // y than it has now.
          dstY = Math.max(dstY - 5.0D - labelBox.getHeight(), labelBox.getY());
          
          NodeRectangle newRect = new NodeRectangle(labelBox.getX(), dstY, labelBox.getWidth(), labelBox.getHeight());
          
          labelBoxes.set(node, topBoxes.addLast(newRect));
          
          graph.setNodeLocation(node, newRect.getLocation());
        }
      }
      
      if ((direction == 2) && 
        (context.getSymbol(srcEdge).equals("_")))
      {
        labelBox = (NodeRectangle)topBoxes.unlink((EdgeBend)labelBoxes.get(node));
        
        double dstY = graph.getY(srcEdge.targetNode());
        
        NodeRectangle box = expandBox(labelBox, graph.getMinCorner(srcEdge));
        double height = dstY - box.getY();
        
        NodeList2 obstacles = intersectingRects(new NodeRectangle(box.getX(), box.getY(), box.getWidth(), height), topBoxes);
        
        Cursor2 cur = obstacles.cursor();
        for (; cur.ok(); cur.next())
        {
          NodeRectangle r = (NodeRectangle)cur.current();
          dstY = Math.min(dstY, r.getY());
        }
        
        dstY = Math.max(dstY - 5.0D - labelBox.getHeight(), labelBox.getY());
        
        NodeRectangle newRect = new NodeRectangle(labelBox.getX(), dstY, labelBox.getWidth(), labelBox.getHeight());
        
        labelBoxes.set(node, topBoxes.addLast(newRect));
        
        graph.setNodeLocation(node, newRect.getLocation());
      }
      

      nc.next();
    }
    
    // With all sweeps done, each label's center is computed from its node's final position and the
    // context is told the node is finished.
    nc = graph.nodes();
    for (; nc.ok(); nc.next())
    {
      node = nc.node();
      LabelStyle style = labelOf(node);
      if (style != null)
      {
        placeLabel(style, node);
        context.finishNode(node);
      }
      
    }
  }
  
  /**
   * Smallest rectangle holding a, b and (x, y); for example a (0, 0), b (10, 5) and (-3, 8) give
   * (-3, 0, 13, 8).
   */
  private static NodeRectangle boundingBox(Point2 a, Point2 b, double x, double y)
  {
    double minX = Math.min(Math.min(a.x, b.x), x);
    double maxX = Math.max(Math.max(a.x, b.x), x);
    double minY = Math.min(Math.min(a.y, b.y), y);
    double maxY = Math.max(Math.max(a.y, b.y), y);
    
    return new NodeRectangle(minX, minY, maxX - minX, maxY - minY);
  }
  

  /**
   * Collects the rectangles from boxes that overlap box or touch it from either side; each entry
   * is read through Placeable.getRectangle, and the returned list holds those rectangles, not the
   * original entries.
   */
  private NodeList2 intersectingRects(NodeRectangle box, NodeList2 boxes)
  {
    NodeList2 l = new NodeList2();
    Cursor2 cur = boxes.cursor();
    for (; cur.ok(); cur.next())
    {
      NodeRectangle r = ((Placeable)cur.current()).getRectangle();
      if ((NodeRectangle.intersects(r, box)) || (r.touches(box)) || 
        (box.touches(r)))
      {
        l.add(r);
      }
    }
    return l;
  }
  

  /**
   * The placing flag picks the handler: inside applyLabelSpace a split creates label nodes,
   * otherwise it only divides the edge's label list.
   */
  public void onSplit(Edge edge, Edge[] split)
  {
    if (placing)
    {
      layoutRange(edge, split);
    }
    else
    {
      splitLabelLists(edge, split);
    }
  }
  
  public void onBeforeMove(Edge edge, RouteSpec[] oldCoords, RouteSpec[] newCoords) {}
  
  public void onAfterMove(Edge edge, RouteSpec[] oldCoords, RouteSpec[] newCoords) {}
  

  /**
   * Divides an edge's label list over the edges it was split into; nothing happens for a missing
   * or empty list or fewer than two parts.
   */
  public void splitLabelLists(Edge edge, Edge[] split)
  {
    ArrayList list = (ArrayList)nodeLabelLists.get(edge);
    if ((list != null) && (!list.isEmpty()) && (split.length >= 2))
    {

      ArrayList list1 = new ArrayList();
      ArrayList list2 = new ArrayList();
      ArrayList list3 = new ArrayList();
      

      for (Iterator it = list.iterator(); it.hasNext();)
      {
        LabelStyle label = (LabelStyle)it.next();
        label.getPathState().getDirection();
        EdgePathState state = label.getPathState();
        
        // Labels are grouped as in LabelOrderComparator: fixed ones into list2, free ones (neither
        // sticky nor fixed) into list3, and sticky non-fixed ones into list1.
        if (state.isFixed())
        {
          list2.add(label);
        }
        else if ((!state.isSticky()) && (!state.isFixed()))
        {
          list3.add(label);
        }
        else
        {
          list1.add(label);
        }
      }
      
      // With two parts the first takes list1 and the second takes the fixed labels followed by the
      // free ones.
      if (split.length == 2)
      {
        nodeLabelLists.set(split[0], list1);
        list2.addAll(list3);
        nodeLabelLists.set(split[1], list2);
      }
      else
      {
        Edge firstEdge = split[0];
        Edge lastEdge = split[(split.length - 1)];
        // refEdge is the middle part, rounded down: 3 parts give index 1, 4 parts index 1, 5 parts
        // index 2; parts other than first, middle and last are not given a list here.
        Edge refEdge = split[((split.length + 1) / 2 - 1)];
        
        nodeLabelLists.set(firstEdge, list1);
        nodeLabelLists.set(lastEdge, list3);
        nodeLabelLists.set(refEdge, list2);
      }
    }
  }
  

  /**
   * Builds a Spacing with only node spacing set, so layoutRange's formula max(h + v, node) applied
   * to it gives ceil(sz).
   */
  private static Spacing createRange(double sz)
  {
    Spacing r = new Spacing();
    r.setHorizontalSpacing(0.0D);
    r.setVerticalSpacing(0.0D);
    r.setNodeSpacing(sz);
    return r;
  }
  
  /**
   * Handles a split while placing: it updates the label tracker, spreads spare room recorded in
   * rangeMap over the segments, and turns the target node of the i-th segment into the node of the
   * i-th label, sized by labelOffset. res must hold at least as many segments as the edge has
   * labels.
   */
  public void layoutRange(Edge edge, Edge[] res)
  {
    ArrayList list = (ArrayList)nodeLabelLists.get(edge);
    
    EdgeKind side = sideOf(edge);
    
    if ((rangeMap != null) && (rangeMap.get(edge) != null))
    {
      Spacing r = (Spacing)rangeMap.get(edge);
      int len = 0;
      for (int i = 0; i < list.size(); i++)
      {
        LabelStyle label = (LabelStyle)list.get(i);
        if (labelUpdater != null)
        {
          labelUpdater.track(graph, label, side);
        }
        
        double l = side.isVertical() ? label.getHeight() : label.getWidth();
        
        // Label lengths are floored before adding, so widths 30.6 and 20.2 count as 50.
        len += (int)Math.floor(l);
      }
      
      // spread the space left over by the labels across the new segments
      int required = (int)Math.ceil(Math.max(r.getHorizontalSpacing() + r.getVerticalSpacing(), r.getNodeSpacing()));
      if (required > len)
      {
        int unit = spacing != 0 ? spacing : 1;
        // Example: required 80, len 50, spacing 4, two labels: dl = 30 / 12 = 2, avg = 8, rem = 30
        // - 24 = 6, so res[0] gets 14 and every other segment 8.
        int dl = (required - len) / ((list.size() + 1) * unit);
        int avg = unit * dl;
        int rem = (required - len) - avg * (list.size() + 1);
        
        for (int i = 0; i < res.length; i++)
        {
          int val = i == 0 ? avg + rem : avg;
          Spacing range = createRange(val);
          rangeMap.set(res[i], range);
        }
      }
    }
    

    for (int i = 0; i < list.size(); i++)
    {
      Node labelNode = res[i].targetNode();
      layouter.reserveNode(labelNode);
      LabelStyle label = (LabelStyle)list.get(i);
      // This entry makes the node a label node for arrange and placeLabel.
      labelMap.set(labelNode, label);
      

      Size size = labelOffset(label, edge);
      graph.setNodeSize(labelNode, size);
    }
  }
  /**
   * Maps the context's label side to an edge kind: NORTH_WEST to WEST, SOUTH_WEST to SOUTH,
   * SOUTH_EAST to EAST, NORTH_EAST to NORTH, checked in that order; other sides give null.
   */
  private EdgeKind sideOf(Edge edge) { LabelSide side = context.getSide(edge);
    

    if (LabelSide.NORTH_WEST.matches(side))
    {
      return EdgeKind.WEST;
    }
    if (LabelSide.SOUTH_WEST.matches(side))
    {
      return EdgeKind.SOUTH;
    }
    if (LabelSide.SOUTH_EAST.matches(side))
    {
      return EdgeKind.EAST;
    }
    if (LabelSide.NORTH_EAST.matches(side))
    {
      return EdgeKind.NORTH;
    }
    
    return null;
  }
  
  /**
   * Size reserved for a label node: the label's own size, plus a non-negative offset on the width
   * for EAST or WEST and on the height for NORTH or SOUTH, unless the label is centered. Example:
   * width 40, offset 6, side EAST gives width 46; a negative offset adds nothing.
   */
  private Size labelOffset(LabelStyle style, Edge edge) {
    EdgeKind side = sideOf(edge);
    EdgePathState state = style.getPathState();
    
    double w = style.getWidth();
    double h = style.getHeight();
    if (!state.isCentered())
    {
      if ((side == EdgeKind.EAST) || (side == EdgeKind.WEST))
      {
        w += Math.max(0.0D, state.getOffset());
      }
      if ((side == EdgeKind.NORTH) || (side == EdgeKind.SOUTH))
      {
        h += Math.max(0.0D, state.getOffset());
      }
    }
    
    return new Size(w, h);
  }
  
  /**
   * Writes the label's center: classifyPosition picks a case, and cases 0 to 3 place the label
   * against the edge's min corner at the offset along one axis while keeping the node's position
   * on the other; case 4 keeps the node's position. Example for case 3: srcX 100, offset 5, width
   * 40 give x 55 and center x 75.
   */
  private void placeLabel(LabelStyle style, Node labelNode)
  {
    Edge edge = resolveEdge(labelNode);
    
    double srcX = graph.getMinCorner(edge).getX();
    double srcY = graph.getMinCorner(edge).getY();
    EdgePathState state = style.getPathState();
    int labelPos = classifyPosition(edge, state);
    

    double result_x = 0.0D;double result_y = 0.0D;
    
    double width = style.getWidth();
    double height = style.getHeight();
    

    double x_ = graph.getX(labelNode);
    double y_ = graph.getY(labelNode);
    
    double offset = Math.max(0.0D, state.getOffset());
    
    switch (labelPos)
    {
    case 2: 
      result_x = srcX + offset;
      result_y = y_;
      break;
    case 3: 
      result_x = srcX - offset - width;
      result_y = y_;
      break;
    case 1: 
      result_x = x_;
      result_y = srcY + offset;
      break;
    case 0: 
      result_x = x_;
      result_y = srcY - offset - height;
      break;
    default: 
      result_x = x_;
      result_y = y_;
      break;
    }
    
    // the label position is given by its center
    Point2 origin = new Point2(result_x + width * 0.5D, result_y + height * 0.5D);
    
    style.getLayoutInfo().setPosition(origin);
  }
  
  /**
   * The edge stored on the label node, replaced by its opposite when reversed, so corners are read
   * from the non-reversed edge.
   */
  private Edge resolveEdge(Node labelNode)
  {
    Edge edge = labelNode.getEdge();
    
    if (context.isReversed(edge))
    {
      edge = context.opposite(edge);
    }
    return edge;
  }
  
  /**
   * Hands every label collected by initialize to the tracker; nothing is done when no tracker
   * exists.
   */
  public void commit()
  {
    if (labelUpdater != null)
    {
      for (Iterator it = labels.iterator(); it.hasNext();)
      {
        LabelStyle style = (LabelStyle)it.next();
        labelUpdater.commitLabel(graph, style);
      }
    }
  }
  
  /**
   * Turns side and alignment code into placeLabel's case: alignment 8, a null side or any other
   * pairing gives 4; otherwise WEST with 16 or EAST with 32 give 3, WEST with 32 or EAST with 16
   * give 2, NORTH with 32 or SOUTH with 16 give 0, and NORTH with 16 or SOUTH with 32 give 1.
   */
  private int classifyPosition(Edge edge, EdgePathState state) {
    byte alignment = state.getAlignment();
    EdgeKind side = sideOf(edge);
    if (alignment != 8)
    {

      if ((side == EdgeKind.WEST) && (alignment == 16) || (side == EdgeKind.EAST) && (alignment == 32))
      {
        return 3;
      }
      if ((side == EdgeKind.WEST) && (alignment == 32) || (side == EdgeKind.EAST) && (alignment == 16))
      {
        return 2;
      }
      if ((side == EdgeKind.NORTH) && (alignment == 32) || (side == EdgeKind.SOUTH) && (alignment == 16))
      {
        return 0;
      }
      if ((side == EdgeKind.NORTH) && (alignment == 16) || (side == EdgeKind.SOUTH) && (alignment == 32))
      {
        return 1;
      }
    }
    

    return 4;
  }
  

  /**
   * Joins the lists of res in array order into the first non-null one, which is changed in place
   * and stored for into; if none of res has a list, into is set to null.
   */
  public void mergeLabelLists(Edge[] res, Edge into)
  {
    ArrayList list = null;
    for (int i = 0; i < res.length; i++)
    {
      ArrayList list2 = (ArrayList)nodeLabelLists.get(res[i]);
      if (list2 != null)
      {
        if (list == null)
        {
          list = list2;
        }
        else
        {
          list.addAll(list2);
        }
      }
    }
    nodeLabelLists.set(into, list);
  }
  
  /**
   * Null for nodes that are not label nodes.
   */
  private LabelStyle labelOf(Node node)
  {
    return (LabelStyle)labelMap.get(node);
  }
  
  /**
   * Orders labels by category: sticky non-fixed (0) before fixed (1) before free (2); labels
   * within a category compare equal.
   */
  static class LabelOrderComparator implements Comparator {
    private static final int CATEGORY_NONE = 0;
    
    private static final int CATEGORY_FIXED = 1;
    private static final int CATEGORY_FREE = 2;
    
    public int compare(Object o1, Object o2)
    {
      LabelStyle label1 = (LabelStyle)o1;
      LabelStyle label2 = (LabelStyle)o2;
      int cat1 = categoryOf(label1.getPathState());
      int cat2 = categoryOf(label2.getPathState());
      if (cat1 < cat2)
      {
        return -1;
      }
      if (cat1 > cat2)
      {

        return 1;
      }
      

      return 0;
    }
    
    /**
     * isFixed is tested first, so a label that is both fixed and sticky counts as fixed.
     */
    private int categoryOf(EdgePathState state) {
      if (state.isFixed())
      {
        return 1;
      }
      if ((!state.isSticky()) && (!state.isFixed()))
      {
        return 2;
      }
      

      return 0;
    }
  }
  

  /**
   * Orders nodes by the coordinate stored in coords, ascending, or descending when reversed is
   * true.
   */
  static class CoordinateComparator
    implements Comparator
  {
    private NodeMap coords;
    private boolean reversed;
    
    CoordinateComparator(NodeMap coords, boolean reversed)
    {
      this.coords = coords;
      this.reversed = reversed;
    }
    
    public int compare(Object o1, Object o2)
    {
      double c1 = coords.getDouble(o1);
      double c2 = coords.getDouble(o2);
      
      if (c1 < c2)
      {
        return reversed ? 1 : -1;
      }
      if (c1 > c2)
      {
        return reversed ? -1 : 1;
      }
      return 0;
    }
  }
}
