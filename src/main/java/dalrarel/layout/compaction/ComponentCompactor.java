/*
 * Fits the nodes of a layout graph into the columns and rows of the grid that Grid.of finds for
 * it, by moving grid lines or nodes. layout first checks whether the current grid and node
 * positions already agree and returns if so. Otherwise it tries to re-solve the column and row
 * positions from node extents with a small constraint graph (packAxis). If that fails, it either
 * pushes chosen nodes into their cells (adjustNodes) or stacks the columns and rows from zero and
 * moves each cell's nodes as a block to the cell center. ConstraintSet, LayoutContext and the Span
 * and Axis adapters carry the grid and node data that these steps share.
 */
package dalrarel.layout.compaction;

import java.util.HashMap;

import dalrarel.core.algorithms.NegativeCycleDetector;
import dalrarel.core.algorithms.ShortestPaths;
import app.collections.Cursor2;
import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeList2;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.geom.Size;
import dalrarel.layout.labeling.GroupPlacer;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.pairs.CellGroup;
import dalrarel.layout.pairs.Column;
import dalrarel.layout.pairs.Column2;
import dalrarel.layout.pairs.Grid;
import dalrarel.A.G.grouping.NodeSizer;
import dalrarel.A.G.grouping.GroupMembership;
import dalrarel.A.G.grouping.LayerLayouter;
import dalrarel.layout.organic.LayoutOptions;
import dalrarel.graph.util.Converter;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.core.util.ElementFilter;

public class ComponentCompactor {

  private ComponentCompactor() {}

  /**
   * Returns early when the graph has no grid. Every path after the GroupMembership is created
   * calls grouping.release() before returning. Example flow: if the columns and rows already pass
   * the gap checks, nothing moves. If tryPlace with gaps succeeds, only grid lines move. Otherwise
   * nodes move.
   */
  public static void layout(LayoutGraph layoutGraph, boolean continueIfInfeasible, NodeSizer contentLayouter, NodeMap2 originalSize) {
    Grid hierarchy = Grid.of(layoutGraph);
    if (hierarchy == null) {
      // nothing to do
      return;
    }
    // Runs the content layouter before any check, so the feasibility tests see the node sizes it
    // produces.
    if (contentLayouter != null) {
      LayerLayouter layouter = new LayerLayouter(null, contentLayouter);
      layouter.doLayout(layoutGraph);
    }
    GroupMembership grouping = new GroupMembership(layoutGraph);
    ConstraintSet hierarchyBounds = new ConstraintSet(layoutGraph, grouping);
    if (hierarchyBounds.isFeasible()) {
      grouping.release();
      return;
    }
    LayoutContext lc = new LayoutContext(layoutGraph, grouping, hierarchyBounds);
    // First attempt: gaps (insets) are kept as hard spacing, the node subset is ignored, and slack
    // is not used.
    if (tryPlace(lc, null, true, false, null)) {
      grouping.release();
      return;
    }
    NodeMap2 nodeSubset = layoutGraph.getDataProvider(LayoutOptions.NODE_SUBSET);
    boolean fixPositions = continueIfInfeasible;
    // The subset path is taken only when the caller allows continuing and the graph provides a
    // NODE_SUBSET map. Without both, control falls through to the block placement below.
    if (fixPositions && nodeSubset != null) {
      // place the subset nodes first
      final NodeMap2 subset = nodeSubset;
      final NodeMap2 finalSize = originalSize;
      boolean firstPlaced = false;
      // Places only the subset nodes, without gap spacing but with slack. firstPlaced becomes true
      // when this attempt fails, despite its name.
      if (!tryPlace(lc, Converter.asNodeMap(nodeSubset), false, true, null)) {
        // couldn't place the subset nodes
        firstPlaced = true;
      }
      // After a failed subset attempt, the non-group nodes outside the subset are placed next,
      // with their extents taken from the original sizes.
      if (firstPlaced) {
        final GroupMembership grouping1 = grouping;
        ElementFilter filter = new ElementFilter() {
          public boolean getBool(Object node) {
            return !grouping1.isGroupNode((Node) node) && !subset.getBool(node);
          }
        };
        // now place the remaining non-group nodes
        tryPlace(lc, filter, false, true, finalSize);
      }
      // Original sizes are used for the node boxes only when the subset attempt failed. Otherwise
      // the current bounds are used.
      adjustNodes(lc, nodeSubset, firstPlaced ? originalSize : null);
      if (contentLayouter == null) {
        grouping.release();
        return;
      }
      // Runs the content layouter a second time, so group contents follow the nodes that
      // adjustNodes moved.
      new LayerLayouter(null, contentLayouter).doLayout(layoutGraph);
      grouping.release();
      return;
    }
    // Fallback: groups nodes by cell, and assignOffsets stacks the columns and rows. This must run
    // before centerOf, which reads the column and row positions it sets.
    NodeList2 blocks = buildBlocks(lc);
    assignOffsets(lc, blocks);
    for (Cursor2 bc=blocks.cursor(); bc.ok(); bc.next()) {
      Block block = (Block) bc.current();
      Point2 c = centerOf(block);
      // dx and dy move the center of the block's inset-padded box onto the cell center. Example: a
      // block centered at 125 in a column at 200 with width 60 gives dx = 230 - 125 = 105.
      double dx = c.getX() - block.getX();
      double dy = c.getY() - block.getY();
      NodeCursor nc = block.getNodes().nodeCursor();
      GroupPlacer.moveNodesAndEdges(layoutGraph, nc, dx, dy);
    }
    grouping.release();
  }

  /**
   * Each column's size becomes the larger of its minimum width and its widest block, and likewise
   * for each row. Positions are then laid end to end from 0. Example: column sizes 10, 20 and 15
   * give positions 0, 10 and 30.
   */
  private static void assignOffsets(LayoutContext lc, NodeList2 blocks) {
    ConstraintSet hierarchyBounds = lc.getHierarchy();
    Span[] columns = hierarchyBounds.getColumns();
    Span[] rows = hierarchyBounds.getRows();
    double[] columnSize = new double[columns.length];
    double[] rowSize = new double[rows.length];
    for(int k = 0; k < rows.length; k++){
      rowSize[k] = rows[k].getSize();
    }
    for(int k = 0; k < columns.length; k++){
      columnSize[k] = columns[k].getSize();
    }
    for (Cursor2 c=blocks.cursor(); c.ok(); c.next()) {
      Block block = (Block) c.current();
      int col = block.getColumn();
      int k = col;
      // k and col are the same index here, so the maximum is taken against the running size for
      // this column.
      columnSize[k] = Math.max(columnSize[col], block.getWidth());
      int row = block.getRow();
      k= row;
      rowSize[k] = Math.max(rowSize[k], block.getHeight());
    }
    for (int j = 0; j < columnSize.length; j++) {
      columns[j].setSize(columnSize[j]);
      if (j == 0) {
        columns[j].setPosition(0);
        continue;
      }
      columns[j].setPosition(columns[j-1].getPosition() + columnSize[j-1]);
    }
    for (int j = 0; j < rowSize.length; j++) {
      rows[j].setSize(rowSize[j]);
      if (j == 0) {
        rows[j].setPosition(0);
        continue;
      }
      rows[j].setPosition(rows[j-1].getPosition() + rowSize[j-1]);
    }
  }

  /**
   * The column and row positions read here are the ones assignOffsets just wrote.
   */
  private static Point2 centerOf(Block block) {
    CellKey key = block.getCell();
    Column2 column = key.getColumn();
    Column row = key.getRow();
    return new Point2(column.getPosition() + column.getWidth() / 2, row.getPosition() + row.getHeight() / 2);
  }

  /**
   * Columns are checked without short-circuiting, so rows are still packed even when the columns
   * failed. Each axis is packed only when its check fails. The result is true only if both axes
   * end up valid.
   */
  private static boolean tryPlace(LayoutContext lc, NodeMap2 nodeSubset, boolean includeGaps, boolean includeSlack, NodeMap2 originalSize) {
    boolean done = true;
    LayoutGraph layoutGraph = lc.getGraph();
    ConstraintSet hierarchyBounds = lc.getHierarchy();
    boolean okay = hierarchyBounds.checkColumns(includeGaps);
    if (!okay) {
      // Columns are packed with RowAxis, whose index is the column index and whose extents are x
      // values. Rows are packed with ColumnAxis, which uses y values.
      okay = packAxis(hierarchyBounds.getColumns(), new RowAxis(lc, originalSize),
                     layoutGraph, nodeSubset, includeGaps, includeSlack);
    }
    done = hierarchyBounds.checkRows(includeGaps);
    if(!done) {
      done = packAxis(hierarchyBounds.getRows(), new ColumnAxis(lc, originalSize),
                    layoutGraph, nodeSubset, includeGaps, includeSlack);
    }
    return okay && done;
  }

  /**
   * Returns false when nodes of neighboring spans overlap, when the constraint graph has a
   * negative cycle, or when a root edge is not tight. Otherwise it writes integer positions and
   * sizes into every span and returns true. Nodes outside nodeSubset are ignored when the subset
   * is non-null.
   */
  private static boolean packAxis(Span[] spans, Axis axis, LayoutGraph layoutGraph, NodeMap2 nodeSubset, boolean includeGaps, boolean includeSlack) {
    double[] minPos = new double[spans.length];
    double[] maxPos = new double[spans.length];
    for(int k = 0; k < spans.length; k++){
      // The sentinels mark spans that hold no node. Such spans keep MAX_VALUE as their minimum and
      // are skipped in the order check and when root edges are added.
      minPos[k] = Double.MAX_VALUE;
      maxPos[k] = - Double.MAX_VALUE;
    }
    NodeCursor nc = layoutGraph.nodes();
    for(; nc.ok(); nc.next()) {
      Node node = nc.node();
      if (nodeSubset != null && !nodeSubset.getBool(node)) {
        continue;
      }
      // The index must be a valid span index. It comes from the cell stored for the node in
      // ConstraintSet.
      int col = axis.getIndex(node);
      minPos[col] = Math.min(minPos[col], axis.getMin(node));
      maxPos[col] = Math.max(maxPos[col], axis.getMax(node));
    }

    // check order of columns corresponds to node positions
    double max = -Double.MAX_VALUE;
    for (int j = 0; j < spans.length; j++) {
      // Occupied spans must hold node ranges in span order. Example: span 0 reaching x = 80 and
      // span 1 starting at x = 75 overlap, so the method returns false.
      if (minPos[j] < Double.MAX_VALUE) {
        if (max > minPos[j])
          return false;
        max = maxPos[j];
      }
    }

    // constraint graph: shortest distances from the root yield the span positions
    GraphFlags flow = new GraphFlags();
    EdgeData capacity = DataMapFactory.createEdgeMap();
    EdgeData weight = DataMapFactory.createEdgeMap();
    // cost starts at 1 and, in no-gap mode, grows by every size and gap capacity added. It
    // therefore exceeds their sum. Example: sizes 31 and 40 with gaps 5 and 5 give cost 82. In gap
    // mode it stays 1.
    int cost = 1;

    Node root = flow.createNode();
    // blockEdges[j] runs from span j's start node to its end node. The end node becomes the next
    // span's start, so the spans form one chain.
    Edge[] blockEdges = new Edge[spans.length];
    Node prev = flow.createNode();
    for (int j = 0; j < spans.length; j++) {
      Span span = spans[j];
      Node next = flow.createNode();
      blockEdges[j] = flow.createEdge(prev, next);
      int non = 0;
      // Sizes are rounded up to whole units. With slack, the current size is used when it is
      // larger. Example: minimum 30.2 and current 28 give 31.
      int bare = (int) Math.ceil(includeSlack ? Math.max(span.getSize(), span.getSlack()) : span.getSize());
      // With gaps, the span's size is a capacity on the chain edge itself. Without gaps, it goes
      // on a side edge to an extra node, which the end node reaches with weight 1.
      if (includeGaps) {
        capacity.setInt(blockEdges[j], bare);
      } else {
        Node node = flow.createNode();
        Edge edge = flow.createEdge(prev, node);
        capacity.setInt(edge, bare);

        non = capacity.getInt(edge);
        cost += non;
        weight.setInt(flow.createEdge(next, node), 1);
      }
      if (minPos[j] < Double.MAX_VALUE) {
        non = 0;
        Node node = flow.createNode();
        // Node extents become integer distances from the root. The minimum is floored and the
        // maximum ceiled, so the span encloses the nodes: 12.4 and 57.2 become 12 and 58, -12.4
        // becomes -13.
        capacity.setInt(flow.createEdge(root, node), (int) Math.floor(minPos[j]));
        Edge edge = flow.createEdge(prev, node);
        // With gaps, the leading and trailing insets are capacities between the span's ends and
        // its node extents. Otherwise they go on side edges that carry weight 1, as with the size.
        if (includeGaps) {
          capacity.setInt(edge, (int) Math.ceil(span.getLeadingGap()));
        } else {
          Node node2 = flow.createNode();
          edge = flow.createEdge(prev, node2);
          capacity.setInt(edge, (int) Math.ceil(span.getLeadingGap()));
          non = capacity.getInt(edge);
          cost += non;
          weight.setInt(flow.createEdge(node, node2), 1);
        }

        node = flow.createNode();
        // The maximum is ceiled, while the minimum above is floored.
        capacity.setInt(flow.createEdge(root, node), (int) Math.ceil(maxPos[j]));
        Edge e2 = flow.createEdge(node, next);
        if (includeGaps) {
          capacity.setInt(e2, (int) Math.ceil(span.getTrailingGap()));
        } else {
          Node node2 = flow.createNode();
          edge = flow.createEdge(node, node2);
          capacity.setInt(edge, (int) Math.ceil(span.getTrailingGap()));
          non = capacity.getInt(edge);
          cost += non;
          weight.setInt(flow.createEdge(next, node2), 1);
        }
      }
      prev = next;
    }

    // A negative cycle makes the constraints contradictory, so the axis is left unchanged.
    boolean hasNegCycle = ((boolean) NegativeCycleDetector.hasNegativeCycle(flow));
    if (hasNegCycle) {
      return false;
    }

    {
      // Root out-edges get weight cost only after the cycle check, so the check runs before they
      // are weighted.
      EdgeCursor cycleEdges = root.outEdges();
      for(;cycleEdges.ok(); cycleEdges.next()) {
        Edge edge = cycleEdges.edge();
        weight.setInt(edge, cost);
      }
    }

    NodeMap distances = DataMapFactory.createNodeMap();
    // distances is filled from the weight and capacity maps over the constraint graph that has
    // root as its first node.
    ShortestPaths.compute(flow, distances, weight, capacity);
    {
      EdgeCursor cycleEdges = root.outEdges();
      for (;cycleEdges.ok(); cycleEdges.next()) {
        Edge e = cycleEdges.edge();
        // Every root out-edge must be tight, meaning its capacity equals the distance difference
        // of its ends; otherwise the axis counts as failed.
        boolean ok = isTight(e, distances, capacity);
        if (!ok) {
          return false;
        }
      }
    }
    // Positions are measured from the root's distance, so the result is shifted by the root's own
    // value.
    int offset = distances.getInt(root);
    for (int j = 0; j < spans.length; j++) {
      Span span = spans[j];
      Edge edge = blockEdges[j];
      // Each span starts at its chain edge's source and ends at its target. Example: source 112,
      // target 150 and offset 100 give position 12 and size 38.
      int start = distances.getInt(edge.source()) - offset;
      span.setPosition(start);
      int end = distances.getInt(edge.target()) - offset;
      span.setSize(end - start);
    }
    return true;
  }

  /**
   * The weight parameter receives the capacity map. Example: capacity 12 with end distances 5 and
   * 17 gives slack 12 - 12 = 0, so the edge is tight.
   */
  private static boolean isTight(Edge e, NodeMap2 distances, NodeMap2 weight) {
    int l = weight.getInt(e);
    double slack = l - (distances.getInt(e.target()) - distances.getInt(e.source()));
    return slack == 0;
  }

  /**
   * With an original size, the box keeps the node's current center but uses that size. Example:
   * center (50, 40) and size 20x10 give (40, 35, 20, 10).
   */
  private static NodeRectangle boundsOf(Node node, LayoutGraph lg, NodeMap2 originalSize) {
    Size orig = originalSize == null ? null : (Size) originalSize.get(node);
    if (orig == null)
      return lg.getBounds(node);
    Point2 center = lg.getCenter(node);
    return new NodeRectangle(center.getX() - orig.getWidth() / 2,
                     center.getY() - orig.getHeight() / 2,
                     orig.getWidth(), orig.getHeight());
  }

  /**
   * Group nodes and nodes outside the subset are skipped. A node with no cell group is checked
   * against the whole grid's bounds. Only boxes that do not intersect their allowed area are
   * moved.
   */
  private static void adjustNodes(LayoutContext lc, NodeMap2 nodeSubset, NodeMap2 originalSize) {
    LayoutGraph layoutGraph = lc.getGraph();
    GroupMembership grouping = lc.getGrouping();
    ConstraintSet hierarchyBounds = lc.getHierarchy();
    NodeRectangle fullRect = hierarchyBounds.getBounds();
    for(NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      if (grouping.isGroupNode(node))
        continue;
      if (nodeSubset != null && !nodeSubset.getBool(node))
        continue;
      NodeRectangle bBox = boundsOf(node, layoutGraph, originalSize);
      NodeRectangle nodeBounds = hierarchyBounds.getNodeBounds(node);
      if (nodeBounds == null)
        nodeBounds = fullRect;
      if (nodeBounds == null || nodeBounds.intersects(bBox))
        continue;

      // The rule on x is this. If the area is narrower than the box, the box is centered in it. If
      // the box lies left of it, the left edges are aligned. If it extends past the right, the
      // right edges are aligned. Example: area x 100 width 50 and box x 40 width 20 give center
      // 110. The y axis follows the same rule.
      double x = bBox.getWidth() / 2 + bBox.getX();
      if (nodeBounds.getWidth() < bBox.getWidth())
        x = nodeBounds.getX() + nodeBounds.getWidth() / 2.0;
      else if (nodeBounds.getX() > bBox.getX())
        x = nodeBounds.getX() + bBox.getWidth() / 2;
      else if (nodeBounds.getX() + nodeBounds.getWidth() < bBox.getX() + bBox.getWidth())
         x = nodeBounds.getX() + nodeBounds.getWidth() - bBox.getWidth() / 2;
      double y = bBox.getHeight() / 2 + bBox.getY();
      if (nodeBounds.getHeight() < bBox.getHeight())
        y = nodeBounds.getY() + nodeBounds.getHeight() / 2.0;
      else if (nodeBounds.getY() > bBox.getY())
        y = nodeBounds.getY() + bBox.getHeight() / 2;
      else if (nodeBounds.getY() + nodeBounds.getHeight() < bBox.getY() + bBox.getHeight())
        y = nodeBounds.getY() + nodeBounds.getHeight() - bBox.getHeight() / 2;
      // Only the center is set, so the node keeps its size.
      layoutGraph.setCenter(node, x, y);
    }
  }

  /**
   * Blocks are created in order of the first node met in each cell. Each block gets a node right
   * away, so no block is left with empty bounds. CellKey equality is what merges nodes of the same
   * cell.
   */
  private static NodeList2 buildBlocks(LayoutContext lc) {
    ConstraintSet hierarchyBounds = lc.getHierarchy();
    LayoutGraph lg = lc.getGraph();
    NodeList2 result = new NodeList2();
    HashMap cellMap = new HashMap();
    NodeCursor nc = lg.nodes();
    for (;nc.ok(); nc.next()) {
      Node node = nc.node();
      CellKey cell = hierarchyBounds.getCell(node);
      Block block = (Block) cellMap.get(cell);
      if (block == null) {
        block = new Block(cell, lg);
        cellMap.put(cell, block);
        result.add(block);
      }
      block.addNode(node);
    }
    return result;
  }

  /**
   * Gives packAxis and the checks one view of a column or a row. getSize is the minimum extent,
   * getSlack is the current extent, and setSize writes the current extent.
   */
  private interface Span {
    double getLeadingGap();
    double getTrailingGap();
    double getPosition();
    void   setPosition(double pos);
    double getSize();
    void   setSize(double size);
    double getSlack();
  }
  /**
   * Maps a node to a span index and to its extent along one axis.
   */
  private interface Axis {
    double getMin(Node node);
    double getMax(Node node);
    int getIndex(Node node);
  }

  /**
   * Holds the nodes of one cell and the running union of their bounds. Width and height add the
   * cell's insets. Example: minX 100, maxX 140 and insets 5 and 15 give width 60 and getX() = 100
   * - 5 + 30 = 125.
   */
  private static class Block {
    private final CellKey cell;
    private final NodeList nodes;
    private final LayoutGraph layoutGraph;
    private double minX;
    private double maxX;
    private double minY;
    private double maxY;

    Block(CellKey cell, LayoutGraph lg) {
      minX = minY = Double.MAX_VALUE;
      maxX = maxY = -Double.MAX_VALUE;
      this.cell = cell;
      this.nodes = new NodeList();
      this.layoutGraph = lg;
    }

    public CellKey getCell() {
      return cell;
    }

    public NodeList getNodes() {
      return nodes;
    }

    public void addNode(Node node) {
      nodes.add(node);
      NodeRectangle rect = layoutGraph.getBounds(node);
      minX = Math.min(minX, rect.getX());
      maxX = Math.max(maxX, rect.getX() + rect.getWidth());
      minY = Math.min(minY, rect.getY());
      maxY = Math.max(maxY, rect.getY() + rect.getHeight());
    }

    public int getColumn() {
      return cell.getColumn().getIndex();
    }

    public int getRow() {
      return cell.getRow().getIndex();
    }

    public double getWidth() {
      Column2 column = cell.getColumn();
      return this.maxX - this.minX + column.getLeftInset() + column.getRightInset();
    }

    public double getHeight() {
      Column row = cell.getRow();
      return this.maxY - this.minY + row.getTopInset() + row.getBottomInset();
    }

    public double getX() {
      Column2 column = cell.getColumn();
      return this.minX - column.getLeftInset() + this.getWidth() / 2.0;
    }

    public double getY() {
      Column row = cell.getRow();
      return this.minY - row.getTopInset() + this.getHeight() / 2.0;
    }
  }

  /**
   * Indexes nodes by row and measures them along y, using the original height around the center
   * when originalSize has an entry for the node.
   */
  private static class ColumnAxis implements Axis {
    private final NodeMap2 bounds;
    private final LayoutContext context;

    ColumnAxis(LayoutContext lc, NodeMap2 originalSize) {
      this.context = lc;
      this.bounds = originalSize;
    }

    public int getIndex(Node node) {
      ConstraintSet hierarchyBounds = context.getHierarchy();
      return hierarchyBounds.getCell(node).getRow().getIndex();
    }

    public double getMin(Node node) {
      Size orig = bounds == null ? null : (Size) bounds.get(node);
      if (orig != null)
        return context.getGraph().getCenterY(node) - orig.getHeight() / 2.0;
      
      return context.getGraph().getY(node);
    }

    public double getMax(Node node) {
      Size orig = bounds == null ? null : (Size) bounds.get(node);
      if (orig != null)
        return context.getGraph().getCenterY(node) + orig.getHeight() / 2.0;

      return context.getGraph().getY(node) + context.getGraph().getHeight(node);
    }
  }

  /**
   * Builds the spans, indexed by each column's and row's getIndex, and a cell for every node
   * present at construction. getCell returns null for nodes added later.
   */
  private static class ConstraintSet {
    private final LayoutGraph graph;
    private final Grid hierarchy;
    private final GroupMembership grouping;
    private final Span[] columns;
    private final Span[] rows;
    private final NodeMap cellMap;
    private final NodeMap2 boundsMap;

    ConstraintSet(LayoutGraph lg, GroupMembership grouping) {
      this.graph = lg;
      this.hierarchy = Grid.of(lg);
      this.grouping = grouping;
      boundsMap = lg.getDataProvider(Grid.CELL_GROUP_KEY);

      NodeList2 cols = hierarchy.getColumns();
      columns = new Span[cols.size()];
      for (Cursor2 c = cols.cursor(); c.ok(); c.next()) {
        Column2 col = (Column2) c.current();
        columns[col.getIndex()] = new NodeSpan(col);
      }
      NodeList2 rs = hierarchy.getRows();
      rows = new Span[rs.size()];
      for (Cursor2 c = rs.cursor(); c.ok(); c.next()) {
        Column row = (Column) c.current();
        rows[row.getIndex()] = new EdgeSpan(row);
      }

      cellMap = DataMapFactory.createNodeMap();
      for(NodeCursor nc = lg.nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
        cellMap.set(node, computeCell(node));
      }
    }

    public Span[] getColumns() {
      return columns;
    }

    public Span[] getRows() {
      return rows;
    }

    /**
     * Spans the union of every column and row from its position to its position plus its current
     * extent.
     */
    public NodeRectangle getBounds() {
      if (hierarchy == null) {
        return null;
      }
      double minX = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE;
      for (int k = 0; k < columns.length; k++) {
        Span column = columns[k];
        minX = Math.min(minX, column.getPosition());
        maxX = Math.max(maxX, column.getPosition() + column.getSlack());
      }
      double minY = Double.MAX_VALUE;
      double maxY = -Double.MAX_VALUE;
      for (int k = 0; k < rows.length; k++) {
        Span row = rows[k];
        minY = Math.min(minY, row.getPosition());
        maxY = Math.max(maxY, row.getPosition() + row.getSlack());
      }
      return new NodeRectangle(minX, minY, maxX - minX, maxY - minY); 
    }

    /**
     * The range is half-open. Example: a column at 40 with width 10 holds x = 40 but not x = 50.
     */
    private static boolean containsColumn(Column2 column, Point2 pos) {
      return pos.x >= column.getPosition() && pos.x < column.getPosition() + column.getWidth();
    }

    private static boolean containsRow(Column row, Point2 pos) {
      return pos.y >= row.getPosition() && pos.y < row.getPosition() + row.getHeight();
    }

    /**
     * Takes the first column and the first row that contain the point, falling back to index 0
     * when none does.
     */
    private static CellKey findCell(Point2 pos, Grid hierarchy) {
      Column2 targetColumn = hierarchy.columnAt(0);
      for (Cursor2 c = hierarchy.getColumns().cursor(); c.ok(); c.next()) {
        Column2 col = (Column2) c.current();
        if (containsColumn(col, pos)) {
          targetColumn = col;
          break;
        }
      }
      Column targetRow = hierarchy.rowAt(0);
      for (Cursor2 c = hierarchy.getRows().cursor(); c.ok(); c.next()) {
        Column row = (Column) c.current();
        if (containsRow(row, pos)) {
          targetRow = row;
          break;
        }
      }
      return new CellKey(targetColumn, targetRow);
    }

    public CellKey getCell(Node node) {
      return (CellKey)cellMap.get(node);
    }

    /**
     * A group node takes its first member's cell group when that member has one. Otherwise the
     * node's own cell group is used, and then its center decides.
     */
    private CellKey computeCell(Node node) {
      if (grouping.isGroupNode(node)) {
        // use the first member node to determine the cell
        NodeList x = grouping.membersOf(node);
        if (!x.isEmpty() && boundsMap.get(x.first()) != null) {
          CellGroup cg = (CellGroup) boundsMap.get(x.first());
          return new CellKey(cg);
        }
      }
      CellGroup cg = (CellGroup) boundsMap.get(node);
      if (cg != null)
        return new CellKey(cg);
      return findCell(graph.getCenter(node), hierarchy);
    }

    /**
     * The cell interior is the cell minus its insets, clamped at zero. When nothing is left, a
     * zero-size point splits the cell by the inset ratio. Example: position 100, width 20 and
     * insets 30 and 10 give relPos 0.75 and x = 115.
     */
    public NodeRectangle getNodeBounds(Node node) {
      if (boundsMap == null || boundsMap.get(node) == null)
        return null;
      CellGroup cg = (CellGroup) boundsMap.get(node);
      Column2 column = cg.getTarget();
      Column row = cg.getSource();
      // shrink bounds by the insets
      double width = Math.max(0, column.getWidth() - column.getLeftInset() - column.getRightInset());
      double height = Math.max(0, row.getHeight() - row.getTopInset() - row.getBottomInset());
      double x;
      if (width == 0) {
        // no free space: split the column by the ratio of its insets
        double relPos = column.getLeftInset() / (column.getLeftInset() + column.getRightInset());
        x = column.getPosition() + column.getWidth() * relPos;
      } else {
        x = column.getPosition() + column.getLeftInset();
      }
      double y;
      if (height == 0) {
        // no free space: split the row by the ratio of its insets
        double relPos = row.getTopInset() / (row.getTopInset() + row.getBottomInset());
        y = row.getPosition() + row.getHeight() * relPos;
      } else {
        y = row.getPosition() + row.getTopInset();
      }
      return new NodeRectangle(x, y, width, height); 
    }

    /**
     * There are three tests. With gaps, each row's current height must reach its minimum. Each row
     * must start where the previous one ends, within EPSILON. Each node with a cell group must lie
     * inside its row, shrunk by the insets when gaps are included. Example: a row at 0 with top
     * inset 5 rejects a node at y = 3.
     */
    public boolean checkRows(boolean includeGaps) {
      if (hierarchy == null)
        return true;
      final double epsilon = ComponentCompactor.EPSILON;
      if (includeGaps) {
        for (int k = 0; k < rows.length; k++) {
          Span span = rows[k];
          if (span.getSlack() + epsilon < span.getSize())
            return false;
        }
      }
      for (int j = 1; j < rows.length; j++) {
        double start = rows[j].getPosition();
        double prevStart = rows[j-1].getPosition();
        double prevSlack = rows[j-1].getSlack();
        // equality allowed
        if (start + epsilon < prevStart)
          return false;
        if (Math.abs(start -  prevStart - prevSlack) > epsilon) {
          return false;
        }
      }
      
      NodeMap2 cellBounds = graph.getDataProvider(Grid.CELL_GROUP_KEY);
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
        CellGroup cellGroup = (CellGroup) cellBounds.get(node);
        if (cellGroup == null)
          continue;
        Column row = cellGroup.getSource();
        double y = graph.getY(node);
        double startY = row.getPosition();
        double startGap = includeGaps ? row.getTopInset() : 0.0;
        double endGap = includeGaps ? row.getBottomInset() : 0.0;
        if (startY + startGap > y + epsilon || startY + row.getHeight() - endGap + epsilon < y + graph.getHeight(node))
          return false;
      }
      return true;
    }

    /**
     * Applies the same three tests as checkRows, along x.
     */
    public boolean checkColumns(boolean includeGaps) {
      if (hierarchy == null)
        return true;
      final double epsilon = ComponentCompactor.EPSILON;
      if (includeGaps) {
        for (int k = 0; k < columns.length; k++) {
          Span span = columns[k];
          if (span.getSlack() + epsilon < span.getSize())
            return false;
        }
      }
      for (int j = 1; j < columns.length; j++) {
        double start = columns[j].getPosition();
        double prevStart = columns[j-1].getPosition();
        double prevSlack = columns[j-1].getSlack();
        // equality allowed
        if (start + epsilon < prevStart)
          return false;
        if (Math.abs(start -  prevStart - prevSlack) > epsilon)
          return false;
      }
      
      NodeMap2 cellBounds = graph.getDataProvider(Grid.CELL_GROUP_KEY);
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
        CellGroup cellGroup = (CellGroup) cellBounds.get(node);
        if (cellGroup == null)
          continue;
        Column2 column = cellGroup.getTarget();
        double x = graph.getX(node);
        double startX = column.getPosition();
        double startGap = includeGaps ? column.getLeftInset() : 0.0;
        double endGap = includeGaps ? column.getRightInset() : 0.0;
        if (startX + startGap > x + epsilon || startX + column.getWidth() - endGap + epsilon < x + graph.getWidth(node))
          return false;
      }
      return true;
    }

    /**
     * Feasible means both axes pass with their insets in force.
     */
    public boolean isFeasible() {
      return checkColumns(true) && checkRows(true);
    }

  }

  /**
   * Cells are equal when both column and row are equal, so a cell group and a point lookup that
   * hit the same lines give equal keys.
   */
  private static class CellKey {
    private final Column2 column;
    private final Column row;

    CellKey(CellGroup cg) {
      this.column = cg.getTarget();
      this.row = cg.getSource();
    }

    CellKey(Column2 column, Column row) {
      this.column = column;
      this.row = row;
    }

    public Column2 getColumn() {
      return column;
    }

    public Column getRow() {
      return row;
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      final CellKey cellKey = (CellKey) o;

      if (column != null ? !column.equals(cellKey.column) : cellKey.column != null) return false;
      if (row != null ? !row.equals(cellKey.row) : cellKey.row != null) return false;

      return true;
    }

    public int hashCode() {
      int result;
      result = (column != null ? column.hashCode() : 0);
      result = 31 * result + (row != null ? row.hashCode() : 0);
      return result;
    }
  }

  /**
   * Bundles the graph, grouping and constraints shared by all steps of one layout call.
   */
  private static class LayoutContext {
    private final LayoutGraph graph;
    private final ConstraintSet hierarchy;
    private final GroupMembership grouping;

    LayoutContext(LayoutGraph graph, GroupMembership gm, ConstraintSet hb) {
      this.graph = graph;
      this.hierarchy = hb;
      this.grouping = gm;
    }

    public LayoutGraph getGraph() {
      return graph;
    }

    public ConstraintSet getHierarchy() {
      return hierarchy;
    }

    public GroupMembership getGrouping() {
      return grouping;
    }
  }

  /**
   * Indexes nodes by column and measures them along x, with the same original-size rule as
   * ColumnAxis.
   */
  private static class RowAxis implements Axis {
    private final LayoutContext context;
    private final NodeMap2 bounds;
    RowAxis(LayoutContext lc, NodeMap2 originalSize) {
      context = lc;
      bounds = originalSize;
    }

    public int getIndex(Node node) {
      ConstraintSet hierarchyBounds = context.getHierarchy();
      return hierarchyBounds.getCell(node).getColumn().getIndex();
    }

    public double getMin(Node node) {
      Size orig = bounds == null ? null : (Size) bounds.get(node);
      if (orig != null)
        return context.getGraph().getCenterX(node) - orig.getWidth() / 2.0;

      return context.getGraph().getX(node);
    }

    public double getMax(Node node) {
      Size orig = bounds == null ? null : (Size) bounds.get(node);
      if (orig != null)
        return context.getGraph().getCenterX(node) + orig.getWidth() / 2.0;

      return context.getGraph().getX(node) + context.getGraph().getWidth(node);
    }
  }

  /**
   * Adapts a row: gaps are the top and bottom insets, size is the minimum height, and slack is the
   * current height.
   */
  private static class EdgeSpan implements Span {
    private final Column row;

    EdgeSpan(Column row) {
      this.row = row;
    }

    public double getPosition() {
      return row.getPosition();
    }

    public double getLeadingGap() {
      return row.getTopInset();
    }

    public double getTrailingGap() {
      return row.getBottomInset();
    }

    public void setPosition(double pos) {
      row.setPosition(pos);
    }

    public double getSize() {
      return row.getMinimumHeight();
    }

    public void setSize(double size) {
      row.setHeight(size);
    }

    public double getSlack() {
      return row.getHeight();
    }
  }

  /**
   * Adapts a column: gaps are the left and right insets, size is the minimum width, and slack is
   * the current width.
   */
  private static class NodeSpan implements Span {
    private final Column2 node;

    NodeSpan(Column2 node) {
      this.node = node;
    }

    public double getPosition() {
      return node.getPosition();
    }

    public double getLeadingGap() {
      return node.getLeftInset();
    }

    public double getTrailingGap() {
      return node.getRightInset();
    }

    public void setPosition(double pos) {
      node.setPosition(pos);
    }

    public double getSize() {
      return node.getMinimumWidth();
    }

    public void setSize(double size) {
      node.setWidth(size);
    }

    public double getSlack() {
      return node.getWidth();
    }
  }

  // tolerance for position comparisons
  private final static double EPSILON = 0.000001;

}
