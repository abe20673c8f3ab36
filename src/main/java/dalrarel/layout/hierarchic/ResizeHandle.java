package dalrarel.layout.hierarchic;

import java.awt.Cursor;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import dalrarel.graph.geom.Insets2;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.dropsupport.Graph2D;
import dalrarel.dropsupport.Highlight;
import dalrarel.dropsupport.InputEvent;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.dropsupport.Snapshot;
import dalrarel.view.realizer.AutoBoundsFeature;
import dalrarel.view.realizer.ConstraintSolver;

/**
 * Edit mode that resizes rows and columns of a table node by dragging an edge: an outer edge of
 * the node, the bottom edge of a row or the right edge of a column. While dragging only highlights
 * are drawn; the model changes on release.
 */
public class ResizeHandle extends EditMode
{
  // the item group of the table node that is currently resized.
  protected TableNode.ItemGroup table = null;

  // one of the rows that is affected by the resize operation.
  protected TableNode.RowItem topRow = null;

  // the row below topRow that is affected if both sides are resized simultaneously.
  protected TableNode.RowItem bottomRow = null;

  // one of the columns that are affected by the resize operation.
  protected TableNode.ColumnItem leftColumn = null;

  // the column right of leftColumn that is affected if both sides are resized simultaneously.
  protected TableNode.ColumnItem rightColumn = null;

  // the resize edge as it is currently hit. One of NONE, TOP, LEFT, BOTTOM or RIGHT.
  private byte activeEdge = 0;

  // the edge tolerance, i. e., if the mouse cursor is near the edge of a node within a certain distance the edge is
  // counted to be hit.
  private double tolerance = 5.0;
  
  // the mouse pressed position of a resize operation.
  private double pressX;
  
  // see pressX.
  private double pressY;
  
  // the bounds of the active resize area before a resize operation is performed.
  private Rectangle2D primaryBounds;
  
  // the bounds of the secondary active resize area before a resize operation is performed. This field is only set
  // if both sides of a resize area are resized simultaneously.
  private Rectangle2D secondaryBounds;
  
  // the bounds of the table node before a resize operation is performed.
  private Rectangle2D nodeBounds;
  
  // the minimum offset that is needed to ensure the row or column that is affected by the resize operation stays above a
  // given threshold. The offset is used as the translation of the position of the resize handler to infer the new size
  // of a row or column.
  private double minOffset;
  
  // the maximum `offset' value.
  private double maxOffset;
  
  // the current horizontal translation of the resize handler.
  protected double deltaX;
  
  // see deltaX but for the y-axis.
  protected double deltaY;

  // the highlight used to mark the primary row or column that is affected by the resize operation.
  private Highlights.HighlightPainter primaryFeedback;
  
  // the highlight used to mark the secondary row or column that is affected by the resize operation. This field is only
  // used if both sides of a resize area are resized simultaneously.
  private Highlights.HighlightPainter secondaryFeedback;
  
  // the highlight used to mark the outline of the node that will be resized.
  private Highlights.HighlightPainter outlineFeedback;

  // the highlight builder used to create the feedback that is then used as the updated feedback for the primary
  // feedback painter.
  private Highlights.HighlightBuilder primaryMarker;
  
  // the highlight builder used to create the feedback that is then used as the updated feedback for the secondary
  // feedback painter.
  private Highlights.HighlightBuilder secondaryMarker;
  
  // the highlight builder used to create the feedback that is then used as the updated feedback for the table-outline
  // feedback painter.
  private Highlights.HighlightBuilder tableMarker;

  // the layout helper used to resize node when needed.
  private TreeOperator layoutHelper;

  // indicates if the outline of the table node is shown as feedback while resizing.
  private boolean resizeNode = true;

  // indicates if currently two parallel rows or columns are simultaneously resized.
  private boolean bothSides;

  // the resize mode of the edit mode.
  private byte resizeMode;
  
  // the resize mode in which a row or column may shrink until it reaches the centers of its nodes.
  public static final byte ROW_RESIZE = 1;
  
  // the resize mode in which a row or column may shrink until it reaches the bounds of its nodes.
  public static final byte COLUMN_RESIZE = 2;
  
  // the resize mode that changes the rows or columns directly, resizes both neighbours and, if needed, the table node.
  public static final byte BOTH_RESIZE = 3;
  
  // an indicator that none of the area is active.
  private static final byte NONE = 0;
  
  // an indicator for the top edge.
  private static final byte TOP = 1;
  
  // an indicator for the left edge.
  private static final byte LEFT = 2;
  
  // an indicator for the bottom edge.
  private static final byte BOTTOM = 3;
  
  // an indicator for the right edge.
  private static final byte RIGHT = 4;

  /**
   * Defaults to COLUMN_RESIZE. The three painters are created once and reused by every drag; the
   * highlight builders are created on first use.
   */
  public ResizeHandle() {
    this.resizeMode = COLUMN_RESIZE;
    this.layoutHelper = new TreeOperator();
    this.primaryFeedback = new Highlights.HighlightPainter();
    this.secondaryFeedback = new Highlights.HighlightPainter();
    this.outlineFeedback = new Highlights.HighlightPainter();
  }

  
  /**
   * Gets the layout helper used to resize node when needed.
   * @return The layout helper used to resize node when needed.
   */
  public TreeOperator getLayoutHelper() {
    return this.layoutHelper;
  }

  
  /**
   * Sets the layout helper used to resize node when needed.
   * @param layoutHelper The layout helper used to resize node when
   * needed.
   */
  public void setLayoutHelper(TreeOperator layoutHelper) {
    this.layoutHelper = layoutHelper;
  }

  
  /**
   * Hit-tests (x, y) against the target node and records which leaf row or column an edge drag
   * would resize. The outer edges of the node are tested first, then the bottom edge of the row
   * under the point, then the right edge of the column under the point. On any miss the mode is
   * reset and false is returned. getCursorFor and canStartResize call this too, so hovering alone
   * replaces the recorded targets.
   */
  public boolean startResize(double x, double y) {
    this.clearTargets();
    if ((this.view != null) && (this.target != null)) {
      Node hitNode = TreeOperator.createHitInfo(this.view, x, y).firstNode();
      if (hitNode != null) {
        Graph2D graph = this.view.getGraph2D();
        if (graph != null) {
          NodeRealizer b = this.getRealizerOf(graph, hitNode);
          if (b == this.target) {
            byte edge = this.hitEdge(new NodeRectangle(this.target.getX(), this.target.getY(), this.target.getWidth(), this.target.getHeight()), x, y, this.getTolerance());
            if (edge != ResizeHandle.NONE) {
              this.activeEdge = edge;
              this.table = this.target.getItemGroup();
              switch (edge) {
                case ResizeHandle.TOP: {
                  TableNode.RowItem ri = this.target.getItemGroup().getRow(0);
                  // Descends into the first sub-row until a row has no sub-rows, since only that
                  // leaf row is resized.
                  while (!ri.getRows().isEmpty()) {
                    ri = ri.getRow(0);
                  }
                  this.topRow = ri;
                  break;
                }
                case ResizeHandle.BOTTOM: {
                  List list = this.target.getItemGroup().getRows();
                  TableNode.RowItem ri = (TableNode.RowItem)list.get(list.size() - 1);
                  // Same descent, but always into the last sub-row, so the leaf touching the
                  // bottom border is chosen.
                  while (!ri.getRows().isEmpty()) {
                    list = ri.getRows();
                    ri = (TableNode.RowItem)list.get(list.size() - 1);
                  }
                  this.topRow = ri;
                  break;
                }
                case ResizeHandle.LEFT: {
                  TableNode.ColumnItem ci = this.target.getItemGroup().getColumn(0);
                  while (!ci.getColumns().isEmpty()) {
                    ci = ci.getColumn(0);
                  }
                  this.leftColumn = ci;
                  break;
                }
                case ResizeHandle.RIGHT: {
                  List list = this.target.getItemGroup().getColumns();
                  TableNode.ColumnItem ci = (TableNode.ColumnItem)list.get(list.size() - 1);
                  while (!ci.getColumns().isEmpty()) {
                    list = ci.getColumns();
                    ci = (TableNode.ColumnItem)list.get(list.size() - 1);
                  }
                  this.leftColumn = ci;
                  break;
                }
                default:
                  break;
              }
              return true;
            }

            // Only the bottom edge of a row starts a row resize here. hitEdge tests the side edges
            // first, so a point within tolerance of the side of the row returns LEFT or RIGHT and
            // falls through to the column test.
            TableNode.RowItem hitRow = this.target.getItemGroup().getRowAt(x, y);
            if (hitRow != null) {
              Rectangle2D bounds = hitRow.getBounds();
              byte newEdge = this.hitEdge(new NodeRectangle(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()), x, y, this.getTolerance());
              if (newEdge == ResizeHandle.BOTTOM) {
                this.activeEdge = ResizeHandle.BOTTOM;
                TableNode.RowItem ri = hitRow;
                while (!ri.getRows().isEmpty()) {
                  List list = ri.getRows();
                  ri = (TableNode.RowItem)list.get(list.size() - 1);
                }
                this.topRow = ri;
                TableNode.RowParent p = ri;
                TableNode.RowItem row = null;
                // Climbs from the leaf until some ancestor has a following sibling, which holds
                // the row below the edge. The loop ends at the item group, which is not a RowItem.
                // row stays null when the edge is the last one at every level.
                while (p instanceof TableNode.RowItem) {
                  TableNode.RowItem r = (TableNode.RowItem)p;
                  int indexInParent = r.getIndex();
                  if (r.getParent().getRowCount() > (indexInParent + 1)) {
                    // there is a following row.
                    row = r.getParent().getRow(indexInParent + 1);
                    break;
                  }
                  p = r.getParent();
                }
                if (row != null) {
                  // The neighbour is the first leaf inside that sibling, i.e. the row directly
                  // below the edge.
                  while (row.getRowCount() > 0) {
                    row = row.getRow(0);
                  }
                  this.bottomRow = row;
                }
                return true;
              }
            }

            TableNode.ColumnItem hitColumn = this.target.getItemGroup().getColumnAt(x, y);
            if (hitColumn != null) {
              Rectangle2D bounds = hitColumn.getBounds();
              byte newEdge = this.hitEdge(new NodeRectangle(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()), x, y, this.getTolerance());
              if (newEdge == ResizeHandle.RIGHT) {
                this.activeEdge = ResizeHandle.RIGHT;
                TableNode.ColumnItem ci = hitColumn;
                while (!ci.getColumns().isEmpty()) {
                  List list = ci.getColumns();
                  ci = (TableNode.ColumnItem)list.get(list.size() - 1);
                }
                this.leftColumn = ci;
                TableNode.ColumnParent p = ci;
                TableNode.ColumnItem column = null;
                // Same climb for columns: finds the column directly right of the edge, or none
                // when the edge is last at every level.
                while (p instanceof TableNode.ColumnItem) {
                  TableNode.ColumnItem c = (TableNode.ColumnItem)p;
                  int indexInParent = c.getIndex();
                  if (c.getParent().getColumnCount() > (indexInParent + 1)) {
                    // there is a following column.
                    column = c.getParent().getColumn(indexInParent + 1);
                    break;
                  }
                  p = c.getParent();
                }
                if (column != null) {
                  while (column.getColumnCount() > 0) {
                    column = column.getColumn(0);
                  }
                  this.rightColumn = column;
                }
                return true;
              }
            }
          }
        }
      }
    }
    this.reset();
    return false;
  }


  protected boolean hasAlternateModifier(InputEvent evt) {
    // A set 0x40 bit in the event modifiers requests resizing both neighbours; see beginDrag.
    return (evt.getModifiers() & 0x40) != 0;
  }
  
  
  /**
   * Tests if the passed area is hit within a tolerance area.
   * @param area The area to test.
   * @param x The x coordinate of the hit test.
   * @param y The y coordinate of the hit test.
   * @param tolerance The hit tolerance.
   * @return One of the edge constants having the following semantics:
   * <ul>
   * <li><code>NONE</code>: tolerance area was not hit.
   * <li><code>TOP</code>: tolerance area was hit near the top edge.
   * <li><code>LEFT</code>: tolerance area was hit near the left edge.
   * <li><code>BOTTOM</code>: tolerance area was hit near the bottom edge.
   * <li><code>RIGHT</code>: tolerance area was hit near the right edge.
   * </ul>
   */
  private byte hitEdge(NodeRectangle area, double x, double y, double tolerance) {
    // access fields
    final double rx = area.x;
    final double ry = area.y;
    final double rw = area.width;
    final double rh = area.height;

    // The side edges are tested before the top and bottom edges. A point in a corner square, where
    // two bands overlap, therefore resolves to LEFT or RIGHT. Each band reaches tolerance beyond
    // both ends of its edge.
    NodeRectangle aux;

    // tests west edge
    aux = new NodeRectangle(rx - tolerance, ry - tolerance, 2 * tolerance, rh + 2 * tolerance);
    // Example: for x 10, y 20, width 100, height 50 and tolerance 5, the west band spans x 5 to 15
    // and y 15 to 75. A point at (12, 18) lies in it, though it is also near the top edge, and is
    // reported as LEFT.
    if (aux.contains(x, y)) {
      return LEFT;
    }

    // tests east edge
    aux = new NodeRectangle(rx + rw - tolerance, ry - tolerance, 2 * tolerance, rh + 2 * tolerance);
    if (aux.contains(x, y)) {
      return RIGHT;
    }

    // tests north edge
    aux = new NodeRectangle(rx - tolerance, ry - tolerance, rw + 2 * tolerance, 2 * tolerance);
    if (aux.contains(x, y)) {
      return TOP;
    }

    // tests south edge
    aux = new NodeRectangle(rx - tolerance, ry + rh - tolerance, rw + 2 * tolerance, rh + 2 * tolerance);
    if (aux.contains(x, y)) {
      return BOTTOM;
    }

    return NONE;
  }


  /**
   * Forgets the targets of the previous hit test. Called at the start of every startResize and by
   * clearFeedback.
   */
  private void clearTargets() {
    this.topRow = null;
    this.bottomRow = null;
    this.leftColumn = null;
    this.rightColumn = null;
    this.activeEdge = ResizeHandle.NONE;
    this.table = null;
    this.bothSides = false;
  }
  
  
  /**
   * Computes the allowed range of the drag offset for the active edge. A positive offset moves the
   * edge right or down. A TOP or LEFT drag therefore shrinks its row or column only for positive
   * offsets and is capped by maxOffset. A BOTTOM or RIGHT drag shrinks it for negative offsets and
   * is capped by minOffset. The unlimited side lets the item grow.
   */
  private void computeLimits(Graph2D g, TableNode table) {
    this.minOffset = -Double.MAX_VALUE;
    this.maxOffset = Double.MAX_VALUE;

    switch (this.activeEdge) {
      case TOP:
        if (this.topRow != null) {
          this.maxOffset = this.topLimit(g, table, this.topRow);
        }
        break;
      case BOTTOM:
        if (this.topRow != null) {
          this.minOffset = -this.bottomLimit(g, table, this.topRow);
        }
        // With both sides, the neighbour below the edge shrinks for positive offsets, so its own
        // top limit becomes maxOffset.
        if (this.bothSides && (this.bottomRow != null)) {
          this.maxOffset = this.topLimit(g, table, this.bottomRow);
        }
        break;
      case LEFT:
        if (this.leftColumn != null) {
          this.maxOffset = this.leftLimit(g, table, this.leftColumn);
        }
        break;
      case RIGHT:
        if (this.leftColumn != null) {
          this.minOffset = -this.rightLimit(g, table, this.leftColumn);
        }
        if (this.bothSides && (this.rightColumn != null)) {
          this.maxOffset = this.leftLimit(g, table, this.rightColumn);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Returns how far the top edge of the row may move down. The base is the current height minus
   * the minimum height from the layout helper. In BOTH_RESIZE it is further limited only when the
   * row lies on the top border of the table, by the top of the union of the child nodes. In the
   * other modes it is limited by the nearest node of the row, measured at its center for
   * ROW_RESIZE or its top for COLUMN_RESIZE. Example: a row at y 100 with top inset 10 gives a
   * reference of 110. With a node top at 130 and a base of 50, COLUMN_RESIZE yields 20.
   */
  private double topLimit(Graph2D graph, TableNode table, TableNode.RowItem row) {
    double limit = row.getHeight() - this.layoutHelper.computeVerticalMinSize(row);
    
    Insets2 insets = row.getInsets();
    
    if (graph == null || table == null) {
      return limit;
    }

    // Distances are measured from the inner line below the top inset, not from the row border.
    final double y = row.getBounds().getMinY() + ((insets != null) ? insets.top : 0);

    byte mode = this.getResizeMode();
    if (ResizeHandle.BOTH_RESIZE == mode) {
      // start recursion
      boolean until_top = true;
      TableNode.RowParent p = row;
      // The walk climbs while every level is the first child and stops at the item group, which is
      // not a RowItem. until_top stays true only if the row touches the top border at every
      // nesting level.
      while (until_top && p instanceof TableNode.RowItem) {
        TableNode.RowItem r = (TableNode.RowItem)p;
        p = r.getParent();
        until_top &= r.getIndex() == 0;
      }

      if (until_top) {
        Rectangle2D table_outline = ResizeHandle.unionRect(graph, table);

        // An empty union has non-positive size and leaves the limit unchanged. It is empty when
        // there is no constraint solver, the node is not a group, or the group has no children.
        if (table_outline.getWidth() > 0 && table_outline.getHeight() > 0) {
          // Content above the reference line leaves no room, so the edge may not move down at all.
          if (table_outline.getY() < y) {
            // There is no row at top or the distance is too low.
            return 0.0d;
          }
          if (limit > table_outline.getY() - y) {
            limit = table_outline.getY() - y;
          }
        }
      }
      return limit;
    }

    NodeCursor nc = row.getNodes().nodes();
    while (nc.ok()) {
      NodeRealizer r = graph.getRealizer(nc.node());
      double b = 0.0d;

      if (ResizeHandle.ROW_RESIZE == mode) {
        b = r.getCenterY();
      } else if (mode == ResizeHandle.COLUMN_RESIZE) {
        b = r.getY();
      }

      // One node above the reference line is enough to make the result 0, regardless of the other
      // nodes.
      if (b < y) {
        // the element is the topmost one or the resize area is too small (>= radius).
        return 0.0d;
      }

      if (b - y < limit) {
        limit = b - y;
      }
      nc.next();
    }
    return limit;
  }

  /**
   * Mirror of topLimit for the bottom edge: how far the bottom edge may move up. It is measured
   * from the inner line above the bottom inset, against node centers for ROW_RESIZE or node
   * bottoms for COLUMN_RESIZE.
   */
  private double bottomLimit(Graph2D graph, TableNode table, TableNode.RowItem row) {
    double limit = row.getHeight() - this.layoutHelper.computeVerticalMinSize(row);

    Insets2 insets = row.getInsets();

    if (graph == null || table == null) {
      return limit;
    }

    final double y = row.getBounds().getMaxY() - ((insets != null) ? insets.bottom : 0);

    byte mode = this.getResizeMode();
    if (ResizeHandle.BOTH_RESIZE == mode) {
      // start recursion
      boolean until_bottom = true;
      TableNode.RowParent p = row;
      while (until_bottom && (p instanceof TableNode.RowItem)) {
        TableNode.RowItem ri = (TableNode.RowItem)p;
        p = ri.getParent();
        // p is advanced before the test on purpose. The index is compared with the row count of
        // the parent, so the check means the row is the last child at this level.
        until_bottom &= ri.getIndex() == p.getRowCount() - 1;
      }

      if (until_bottom) {
        Rectangle2D table_outline = ResizeHandle.unionRect(graph, table);

        if (table_outline.getWidth() > 0 && table_outline.getHeight() > 0) {
          // Content reaching below the reference line allows no upward movement.
          if (table_outline.getMaxY() > y) {
            return 0.0d;
          }
          if (limit > y - table_outline.getMaxY()) {
            limit = y - table_outline.getMaxY();
          }
        }
      }
      return limit;
    }

    NodeCursor nc = row.getNodes().nodes();
    while (nc.ok()) {
      NodeRealizer r = graph.getRealizer(nc.node());
      double b = 0.0d;

      if (mode == ResizeHandle.ROW_RESIZE) {
        b = r.getCenterY();
      } else if (mode == ResizeHandle.COLUMN_RESIZE) {
        b = r.getY() + r.getHeight();
      }

      if (b > y) {
        // the element is the bottommost one or the resize area is too small (>= radius).
        return 0.0d;
      }

      if (y - b < limit) {
        limit = y - b;
      }
      nc.next();
    }
    return limit;
  }

  /**
   * Horizontal counterpart of topLimit: how far the left edge of the column may move right. It
   * uses node centers for ROW_RESIZE or node left sides for COLUMN_RESIZE.
   */
  private double leftLimit(Graph2D graph, TableNode table, TableNode.ColumnItem column) {
    double limit = column.getWidth() - this.layoutHelper.computeHorizontalMinSize(column);

    Insets2 insets = column.getInsets();

    if (graph == null || table == null) {
      return limit;
    }

    final double x = column.getBounds().getMinX() + ((insets != null) ? insets.left : 0);

    byte mode = this.getResizeMode();
    if (ResizeHandle.BOTH_RESIZE == mode) {
      // start recursion
      boolean until_left = true;
      TableNode.ColumnParent cp = column;
      while (until_left && cp instanceof TableNode.ColumnItem) {
        TableNode.ColumnItem ci = (TableNode.ColumnItem)cp;
        cp = ci.getParent();
        until_left &= ci.getIndex() == 0;
      }

      if (until_left) {
        Rectangle2D table_outline = ResizeHandle.unionRect(graph, table);

        if (table_outline.getWidth() > 0 && table_outline.getHeight() > 0) {
          if (table_outline.getX() < x) {
            // There is no column at left or the distance is too low.
            return 0.0d;
          }
          if (limit > table_outline.getX() - x) {
            limit = table_outline.getX() - x;
          }
        }
      }
      return limit;
    }

    NodeCursor nc = column.getNodes().nodes();
    while (nc.ok()) {
      Node n = nc.node();
      double b = 0.0d;

      if (mode == ResizeHandle.ROW_RESIZE) {
        b = graph.getRealizer(n).getCenterX();
      } else if (mode == ResizeHandle.COLUMN_RESIZE) {
        b = graph.getRealizer(n).getX();
      }

      if (b < x) {
        // the element is the leftmost one or the resize area is too small (>= radius).
        return 0.0d;
      }

      if (b - x < limit) {
        limit = b - x;
      }
      nc.next();
    }
    return limit;
  }

  /**
   * Horizontal counterpart of bottomLimit: how far the right edge may move left. It uses node
   * centers for ROW_RESIZE or node right sides for COLUMN_RESIZE.
   */
  private double rightLimit(Graph2D graph, TableNode table, TableNode.ColumnItem column) {
    double limit = column.getWidth() - this.layoutHelper.computeHorizontalMinSize(column);

    Insets2 insets = column.getInsets();

    if (graph == null || table == null) {
      return limit;
    }

    final double x = column.getBounds().getMaxX() - ((insets != null) ? insets.right : 0);

    byte mode = this.getResizeMode();
    if (ResizeHandle.BOTH_RESIZE == mode) {
      // start recursion
      boolean until_right = true;
      TableNode.ColumnParent cp = column;
      while (until_right && cp instanceof TableNode.ColumnItem) {
        TableNode.ColumnItem ci = (TableNode.ColumnItem)cp;
        cp = ci.getParent();
        // As in bottomLimit, cp is already the parent when its column count is read.
        until_right &= ci.getIndex() == (cp.getColumnCount() - 1);
      }

      if (until_right) {
        Rectangle2D table_outline = ResizeHandle.unionRect(graph, table);

        if (table_outline.getWidth() > 0 && table_outline.getHeight() > 0) {
          if (table_outline.getMaxX() > x) {
            // There is no column at right or the distance is too low.
            return 0.0d;
          }
          if (limit > x - table_outline.getMaxX()) {
            limit = x - table_outline.getMaxX();
          }
        }
      }
      return limit;
    }

    NodeCursor nc = column.getNodes().nodes();
    while (nc.ok()) {
      Node n = nc.node();
      double b = 0.0d;

      if (mode == ResizeHandle.ROW_RESIZE) {
        b = graph.getRealizer(n).getCenterX();
      } else if (mode == ResizeHandle.COLUMN_RESIZE) {
        b = graph.getRealizer(n).getX() + graph.getRealizer(n).getWidth();
      }

      if (b > x) {
        // the element is the rightmost one or the resize area is too small (>= radius).
        return 0.0d;
      }

      if (x - b < limit) {
        limit = x - b;
      }
      nc.next();
    }
    return limit;
  }

  /**
   * Computes the union of the bounds of all child nodes of the given table's node. If the node is no group node of
   * the given graph, an empty rectangle (negative width and height) is returned.
   *
   * @param graph the graph of the table node.
   * @param table the table node to be measured.
   */
  private static Rectangle2D unionRect(Graph2D graph, TableNode table) {
    // The rectangle starts with negative size. Every early return hands it back unchanged, and
    // callers treat it as empty through their width and height checks.
    Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, -1, -1);
    final ConstraintSolver c = graph.getConstraintSolver();
    if (c == null) {
      return rect;
    }

    Node n = table.getNode();
    if (n == null || n.getGraph() != graph || !c.isGroup(n)) {
      return rect;
    }

    NodeCursor groupNodes = c.getChildren(n);
    while (groupNodes.ok()) {
      NodeRealizer r = graph.getRealizer(groupNodes.node());
      r.calcUnionRect(rect);
      groupNodes.next();
    }
    return rect;
  }

  /**
   * Starts a drag: records the press point, fixes the targets and limits, captures the start
   * bounds and installs the feedback drawables. If no edge is hit, any leftover feedback is
   * removed instead.
   */
  protected void beginDrag(double x, double y, boolean all) {
    if (!this.startResize(x, y)) {
      this.clearFeedback();
      return;
    }
    if (this.target == null) {
      this.clearFeedback();
      return;
    }

    this.pressX = x;
    this.pressY = y;

    this.deltaX = 0.0d;
    this.deltaY = 0.0d;

    // Both neighbours are resized when the 0x40 modifier bit is set or the mode is BOTH_RESIZE,
    // but only if startResize found a following row or column. At any outer edge of the node
    // neither neighbour is set, so this stays false. It must be set before computeLimits, which
    // reads it for the BOTTOM and RIGHT cases.
    this.bothSides = (all || ResizeHandle.BOTH_RESIZE == this.getResizeMode()) && ((this.rightColumn != null) || (this.bottomRow != null));

    this.computeLimits(this.view.getGraph2D(), this.target);

    // topRow is set only for row edges and leftColumn only for column edges, so at most one branch
    // applies.
    if (this.topRow != null) {
      this.primaryBounds = this.topRow.getBounds();
      this.primaryFeedback.setHighlight(this.getRowMarker(this.topRow, this.primaryBounds));
      if (this.bothSides) {
        this.secondaryBounds = this.bottomRow.getBounds();
        this.secondaryFeedback.setHighlight(this.getRowMarker(this.bottomRow, this.secondaryBounds));
      }
    } else if (this.leftColumn != null) {
      this.primaryBounds = this.leftColumn.getBounds();
      this.primaryFeedback.setHighlight(this.getColumnMarker(this.leftColumn, this.primaryBounds));
      if (this.bothSides) {
        this.secondaryBounds = this.rightColumn.getBounds();
        this.secondaryFeedback.setHighlight(this.getColumnMarker(this.rightColumn, this.secondaryBounds));
      }
    } else {
      // Not reached after a true startResize, since every true return sets topRow or leftColumn.
      throw new IllegalStateException("A resize action was started although no row or column was set to be resized.");
    }

    this.view.addDrawable(this.primaryFeedback);
    if (this.bothSides) {
      this.view.addDrawable(this.secondaryFeedback);
    }

    if (this.isResizeNode()) {
      this.nodeBounds = new Rectangle2D.Double(this.target.getX(), this.target.getY(), this.target.getWidth(), this.target.getHeight());
      this.outlineFeedback.setHighlight(this.getTableMarker(this.target.getItemGroup(), this.nodeBounds));
      this.view.addDrawable(this.outlineFeedback);
      this.view.updateView(this.outlineFeedback.getBounds());
      return;
    }

    this.view.updateView(this.primaryFeedback.getBounds());
    if (this.bothSides) {
      this.view.updateView(this.secondaryFeedback.getBounds());
    }
  }

  protected void updateDrag(double x, double y) {
    // first, compute useful offsets to be reused later.
    this.deltaX = Math.min(Math.max(x - this.pressX, this.minOffset), this.maxOffset);
    // The pointer offset from the press point is clamped to [minOffset, maxOffset] on both axes
    // with the same limits. Only the axis of activeEdge is used afterwards. Example: with
    // minOffset -30 and maxOffset 20, a pointer moved 50 down gives deltaY 20. Each event
    // recomputes the feedback from the bounds captured in beginDrag, not from the previous event.
    this.deltaY = Math.min(Math.max(y - this.pressY, this.minOffset), this.maxOffset);

    switch (this.activeEdge) {
      // For TOP the start moves by deltaY and the height shrinks by the same amount, so the bottom
      // of the row stays put.
      case ResizeHandle.TOP:
        // change the heights of the rows
        this.primaryFeedback.setHighlight(this.getRowMarker(this.topRow, new Rectangle2D.Double(this.primaryBounds.getX(), this.primaryBounds.getY() + this.deltaY, this.primaryBounds.getWidth(), this.primaryBounds.getHeight() - this.deltaY)));

        if (this.isResizeNode()) {
          this.outlineFeedback.setHighlight(this.getTableMarker(this.table, new Rectangle2D.Double(this.nodeBounds.getX(), this.nodeBounds.getY() + this.deltaY, this.nodeBounds.getWidth(), this.nodeBounds.getHeight() - this.deltaY)));
        }
        break;
      case ResizeHandle.BOTTOM:
        // change the heights of the rows.
        this.primaryFeedback.setHighlight(this.getRowMarker(this.topRow, new Rectangle2D.Double(this.primaryBounds.getX(), this.primaryBounds.getY(), this.primaryBounds.getWidth(), this.primaryBounds.getHeight() + this.deltaY)));

        // With both sides the neighbour absorbs the change, so the table outline keeps its size
        // and is not updated.
        if (this.bothSides) {
          this.secondaryFeedback.setHighlight(this.getRowMarker(this.bottomRow, new Rectangle2D.Double(this.secondaryBounds.getX(), this.secondaryBounds.getY() + this.deltaY, this.secondaryBounds.getWidth(), this.secondaryBounds.getHeight() - this.deltaY)));
        } else if (this.isResizeNode()) {
          this.outlineFeedback.setHighlight(this.getTableMarker(this.table, new Rectangle2D.Double(this.nodeBounds.getX(), this.nodeBounds.getY(), this.nodeBounds.getWidth(), this.nodeBounds.getHeight() + this.deltaY)));
        }
        break;
      case ResizeHandle.LEFT:
        // change the widths of the columns
        this.primaryFeedback.setHighlight(this.getColumnMarker(this.leftColumn, new Rectangle2D.Double(this.primaryBounds.getX() + this.deltaX, this.primaryBounds.getY(), this.primaryBounds.getWidth() - this.deltaX, this.primaryBounds.getHeight())));

        if (this.isResizeNode()) {
          this.outlineFeedback.setHighlight(this.getTableMarker(this.table, new Rectangle2D.Double(this.nodeBounds.getX() + this.deltaX, this.nodeBounds.getY(), this.nodeBounds.getWidth() - this.deltaX, this.nodeBounds.getHeight())));
        }
        break;
      case ResizeHandle.RIGHT:
        // change the widths of the columns.
        this.primaryFeedback.setHighlight(this.getColumnMarker(this.leftColumn, new Rectangle2D.Double(this.primaryBounds.getX(), this.primaryBounds.getY(), this.primaryBounds.getWidth() + this.deltaX, this.primaryBounds.getHeight())));
        if (this.bothSides) {
          this.secondaryFeedback.setHighlight(this.getColumnMarker(this.rightColumn, new Rectangle2D.Double(this.secondaryBounds.getX() + this.deltaX, this.secondaryBounds.getY(), this.secondaryBounds.getWidth() - this.deltaX, this.secondaryBounds.getHeight())));
        } else if (this.isResizeNode()) {
          this.outlineFeedback.setHighlight(this.getTableMarker(this.table, new Rectangle2D.Double(this.nodeBounds.getX(), this.nodeBounds.getY(), this.nodeBounds.getWidth() + this.deltaX, this.nodeBounds.getHeight())));
        }
        break;
      default:
        break;
    }
    this.view.getGraph2D().updateViews();
    
  }
  
  protected void finishDrag(double x, double y) {
    // Must run before clearFeedback, which clears the targets that applyResize reads.
    this.applyResize();
    this.clearFeedback();
  }

  /**
   * Writes the dragged offset into the model inside one graph update. The finally block ends the
   * update on every path, including the early returns and exceptions.
   */
  protected void applyResize() {
    // retrieve the selected rectangular node.
    if (this.target == null) {
      return;
    }
    Node rectNode = this.target.getNode();

    Graph2D graph = (Graph2D)rectNode.getGraph();
    if (graph == null) {
      return;
    }
    if ((this.topRow == null) && (this.leftColumn == null)) {
      return;
    }

    // Realizers of the table node are backed up before any row or column changes.
    graph.beginUpdate();
    try {
      // first, collect all changes of the rectangular node.
      graph.backupRealizers((new NodeList(rectNode)).nodes());

      // now resize the rectangle itself if it is part of the selection.
      NodeRealizer r = this.getRealizerOf(graph, rectNode);

      if (r == this.target) {
        if (this.topRow != null) {
          this.resizeRows(graph, this.target, this.topRow, this.bottomRow);
        } else if (this.leftColumn != null) {
          this.resizeColumns(graph, this.target, this.leftColumn, this.rightColumn);
        }
        return;
      }

      // and resize its linked table nodes. As initial step find all linked rows and columns.
      if (r instanceof TableNode) {
        // For a linked table node, the rows or columns matching the dragged ones are looked up
        // first and resized instead.
        TableNode tn = (TableNode)r;
        if (this.topRow != null) {
          List rows = new ArrayList();
          TableNode.RowItem sRow = TreeOperator.findVerticalPeer(this.topRow, tn, rows);
          {
            TableNode.RowItem sRow2 = (this.bottomRow == null) ? null : TreeOperator.findVerticalPeer(this.bottomRow, tn, rows);
            this.resizeRows(graph, tn, sRow, sRow2);
            return;
          }
        }
        if (this.leftColumn != null) {
          List columns = new ArrayList();
          TableNode.ColumnItem sCol = TreeOperator.findHorizontalPeer(this.leftColumn, tn, columns);
          {
            TableNode.ColumnItem sCol2 = (this.rightColumn == null) ? null : TreeOperator.findHorizontalPeer(this.rightColumn, tn, columns);
            this.resizeColumns(graph, tn, sCol, sCol2);
          }
        }
      }
    } finally {
      graph.endUpdate();
    }
  }

  /**
   * In BOTH_RESIZE the widths are set directly, and the node frame follows when the edge lies on
   * the outer border. In the other modes the layout helper changes the width; for LEFT, the table
   * and its peers are also shifted.
   */
  private void resizeColumns(Graph2D graph, TableNode table, TableNode.ColumnItem primaryColumn, TableNode.ColumnItem secondaryColumn) {
    if (ResizeHandle.BOTH_RESIZE == this.getResizeMode()) {
      // direct resize mode.
      TableNode.ColumnParent p;

      switch (this.activeEdge) {
        case ResizeHandle.LEFT:
          primaryColumn.setWidth(primaryColumn.getWidth() - this.deltaX);
          // A positive deltaX moves the left edge right and narrows the column. If the column is
          // first in its parent, the enclosing columns are narrowed too.
          if (primaryColumn.getIndex() == 0) {
            boolean until_left = true;
            p = primaryColumn.getParent();
            while (p instanceof TableNode.ColumnItem) {
              TableNode.ColumnItem ci = (TableNode.ColumnItem)p;
              ci.setWidth(ci.getWidth() - this.deltaX);
              p = ci.getParent();
              until_left &= ci.getIndex() == 0;
            }
            // Example: deltaX 15 with the table at x 100 and width 300 gives x 115 and width 285,
            // so the right border stays in place.
            if (until_left) {
              // the bounds of the table node must take the change into account.
              ResizeHandle.setNodeFrame(table, table.getX() + this.deltaX, table.getY(), table.getWidth() - this.deltaX, table.getHeight());
            }
          }
          break;
        case ResizeHandle.RIGHT:
          primaryColumn.setWidth(primaryColumn.getWidth() + this.deltaX);
          if (primaryColumn.getIndex() == primaryColumn.getParent().getColumnCount() - 1) {
            boolean until_right = true;
            p = primaryColumn.getParent();
            while (p instanceof TableNode.ColumnItem) {
              TableNode.ColumnItem ci = (TableNode.ColumnItem)p;
              ci.setWidth(ci.getWidth() + this.deltaX);
              p = ci.getParent();
              until_right &= ci.getIndex() == (p.getColumnCount() - 1);
            }
            if (until_right) {
              // the bounds of the table node must take the change into account.
              ResizeHandle.setNodeFrame(table, table.getX(), table.getY(), table.getWidth() + this.deltaX, table.getHeight());
            }
          }

          // shrink the other column
          if (this.bothSides) {
            // The neighbour gets the opposite change. For deltaX 10 the left column widens by 10
            // and the right one narrows by 10.
            secondaryColumn.setWidth(secondaryColumn.getWidth() - this.deltaX);
            if (secondaryColumn.getIndex() == 0) {
              p = secondaryColumn.getParent();
              while (p instanceof TableNode.ColumnItem) {
                TableNode.ColumnItem ci = (TableNode.ColumnItem)p;
                ci.setWidth(ci.getWidth() - this.deltaX);
                p = ci.getParent();
              }
            }
          }
          break;
        default:
          break;
      }
      return;
    }

    // layout resize mode.
    switch (this.activeEdge) {
      case ResizeHandle.LEFT: {
        this.layoutHelper.resizeHorizontalSide(primaryColumn, primaryColumn.getWidth() - this.deltaX, true);

        // now compute the new position of the peer nodes.
        NodeList peers = new NodeList();
        // Peers and the snapshot are taken from the bounding box before the frame is moved below.
        this.layoutHelper.collectNodesWithin(table.getNode(), table.getBoundingBox(), peers);
        Snapshot snapshot = new Snapshot();
        this.layoutHelper.collectBendsWithin(graph, table.getBoundingBox(), snapshot);
  
        // correctly resize the table itself by adjusting its bounds.
        table.setFrame(table.getX() + this.deltaX, table.getY(), table.getWidth(), table.getHeight());
  
        // Peers move by the same offset as the table, keeping their relative position.
        this.layoutHelper.moveBy(graph, peers, snapshot, this.deltaX, 0.0d);
        break;
      }
      case ResizeHandle.RIGHT:
        this.layoutHelper.resizeHorizontalSide(primaryColumn, primaryColumn.getWidth() + this.deltaX, false);
        if (this.bothSides) {
          this.layoutHelper.resizeHorizontalSide(secondaryColumn, secondaryColumn.getWidth() - this.deltaX, true);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Vertical counterpart of resizeColumns, using deltaY, TOP and BOTTOM, and row heights.
   */
  private void resizeRows(Graph2D graph, TableNode table, TableNode.RowItem primaryRow, TableNode.RowItem secondaryRow) {
    if (ResizeHandle.BOTH_RESIZE == this.getResizeMode()) {
      // direct resize mode.
      TableNode.RowParent p;

      switch (this.activeEdge) {
        case ResizeHandle.TOP:
          primaryRow.setHeight(primaryRow.getHeight() - this.deltaY);
          if (primaryRow.getIndex() == 0) {
            boolean until_top = true;
            p = primaryRow.getParent();
            while (p instanceof TableNode.RowItem) {
              TableNode.RowItem r = (TableNode.RowItem)p;
              r.setHeight(r.getHeight() - this.deltaY);
              p = r.getParent();
              until_top &= r.getIndex() == 0;
            }
            // Example: deltaY -20 with the table at y 50 and height 200 gives y 30 and height 220,
            // so the table grows upward.
            if (until_top) {
              // bounds of the table node must take the change into account.
              ResizeHandle.setNodeFrame(table, table.getX(), table.getY() + this.deltaY, table.getWidth(), table.getHeight() - this.deltaY);
            }
          }
          break;
        case ResizeHandle.BOTTOM:
          primaryRow.setHeight(primaryRow.getHeight() + this.deltaY);
          if (primaryRow.getIndex() == primaryRow.getParent().getRowCount() - 1) {
            boolean until_bottom = true;
            p = primaryRow.getParent();
            while (p instanceof TableNode.RowItem) {
              TableNode.RowItem r = (TableNode.RowItem)p;
              r.setHeight(r.getHeight() + this.deltaY);
              p = r.getParent();
              until_bottom &= r.getIndex() == (p.getRowCount() - 1);
            }
            if (until_bottom) {
              // bounds of the table node must take the change into account.
              ResizeHandle.setNodeFrame(table, table.getX(), table.getY(), table.getWidth(), table.getHeight() + this.deltaY);
            }
          }

          // shrink the other row
          if (this.bothSides) {
            secondaryRow.setHeight(secondaryRow.getHeight() - this.deltaY);
            if (secondaryRow.getIndex() == 0) {
              p = secondaryRow.getParent();
              while (p instanceof TableNode.RowItem) {
                TableNode.RowItem r = (TableNode.RowItem)p;
                r.setHeight(r.getHeight() - this.deltaY);
                p = r.getParent();
              }
            }
          }
          break;
        default:
          break;
      }
      return;
    }

    // layout resize mode.
    switch (this.activeEdge) {
      case ResizeHandle.TOP: {
        this.layoutHelper.resizeVerticalSide(primaryRow, primaryRow.getHeight() - this.deltaY, true);

        // now compute the new position of the peer nodes.
        NodeList peers = new NodeList();
        this.layoutHelper.collectNodesWithin(table.getNode(), table.getBoundingBox(), peers);
        Snapshot snapshot = new Snapshot();
        this.layoutHelper.collectBendsWithin(graph, table.getBoundingBox(), snapshot);
  
        // correctly resize the table itself by adjusting its bounds.
        table.setFrame(table.getX(), table.getY() + this.deltaY, table.getWidth(), table.getHeight());
  
        // Peers shift by deltaY together with the table.
        this.layoutHelper.moveBy(graph, peers, snapshot, 0.0d, this.deltaY);
        break;
      }
      case ResizeHandle.BOTTOM:
        this.layoutHelper.resizeVerticalSide(primaryRow, primaryRow.getHeight() + this.deltaY, false);
        if (this.bothSides) {
          this.layoutHelper.resizeVerticalSide(secondaryRow, secondaryRow.getHeight() - this.deltaY, true);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Switches off automatic bounds and stickiness around setFrame. Each is restored in a finally
   * block, and only if it was on before, so a failing setFrame cannot leave either disabled.
   */
  private static void setNodeFrame(TableNode node, double x, double y, double w, double h) {
    final AutoBoundsFeature autoBoundsFeature = node.getAutoBoundsFeature();
    boolean automatic_bounds = autoBoundsFeature != null && autoBoundsFeature.isEnabled();
    if (automatic_bounds) {
      autoBoundsFeature.setEnabled(false);
    }
    try {
      final boolean sticky_node_size = node.isSticky();
      if (sticky_node_size) {
        node.setSticky(false);
      }
      try {
        node.setFrame(x, y, w, h);
      } finally {
        if (sticky_node_size) {
          node.setSticky(sticky_node_size);
        }
      }
    } finally {
      if (automatic_bounds) {
        autoBoundsFeature.setEnabled(automatic_bounds);
      }
    }
  }

  /**
   * Ends any drag or hover state: clears targets, removes each feedback drawable that has a
   * highlight, repaints and restores the cursor. A null highlight marks a drawable as not
   * installed.
   */
  private void clearFeedback() {
    this.clearTargets();
    if (this.primaryFeedback.getHighlight() != null) {
      this.primaryFeedback.setHighlight(null);
      this.view.removeDrawable(this.primaryFeedback);
    }
    if (this.secondaryFeedback.getHighlight() != null) {
      this.secondaryFeedback.setHighlight(null);
      this.view.removeDrawable(this.secondaryFeedback);
    }
    if (this.outlineFeedback.getHighlight() != null) {
      this.outlineFeedback.setHighlight(null);
      this.view.removeDrawable(this.outlineFeedback);
    }
    this.view.getGraph2D().updateViews();
    this.resetCursor();
  }


  /**
   * One builder serves all outline markers, so each call changes and returns the same object. The
   * larger of the top and left insets is drawn, on the left side on ties. A null group keeps the
   * previous inset.
   */
  protected Highlight getTableMarker(TableNode.ItemGroup group, Rectangle2D box) {
    if (this.tableMarker == null) {
      this.tableMarker = new Highlights.HighlightBuilder();
    }

    if (group != null) {
      Insets2 i = group.getInsets();
      if (i.top > i.left) {
        this.tableMarker.setInsetOnLeft(false);
        this.tableMarker.setInset(i.top);
      } else {
        this.tableMarker.setInsetOnLeft(true);
        this.tableMarker.setInset(i.left);
      }
    }

    this.tableMarker.setFrame(box.getX(), box.getY(), box.getWidth(), box.getHeight());
    return this.tableMarker;
  }

  protected Highlight getRowMarker(TableNode.RowItem row, Rectangle2D box) {
    Highlights.HighlightBuilder painter;

    // The marker slot is chosen by identity with topRow or bottomRow; any other row gets null. The
    // primary and secondary builders are shared with the column markers.
    if ((row != null) && (row == this.topRow)) {
      if (this.primaryMarker == null) {
        this.primaryMarker = new Highlights.HighlightBuilder();
      }
      painter = this.primaryMarker;
    } else if ((row != null) && (row == this.bottomRow)) {
      if (this.secondaryMarker == null) {
        this.secondaryMarker = new Highlights.HighlightBuilder();
      }
      painter = this.secondaryMarker;
    } else {
      return null;
    }

    // Rows draw their left inset, columns their top inset.
    if (row.getInsets() != null) {
      painter.setInsetOnLeft(true);
      painter.setInset(row.getInsets().left);
    }
    painter.setFrame(box.getX(), box.getY(), box.getWidth(), box.getHeight());
    return painter;
  }

  protected Highlight getColumnMarker(TableNode.ColumnItem column, Rectangle2D box) {
    Highlights.HighlightBuilder painter;

    if ((column != null) && (column == this.leftColumn)) {
      if (this.primaryMarker == null) {
        this.primaryMarker = new Highlights.HighlightBuilder();
      }
      painter = this.primaryMarker;
    } else if ((column != null) && (column == this.rightColumn)) {
      if (this.secondaryMarker == null) {
        this.secondaryMarker = new Highlights.HighlightBuilder();
      }
      painter = this.secondaryMarker;
    } else {
      return null;
    }

    if (column.getInsets() != null) {
      painter.setInsetOnLeft(false);
      painter.setInset(column.getInsets().top);
    }
    painter.setFrame(box.getX(), box.getY(), box.getWidth(), box.getHeight());
    return painter;
  }

  /**
   * Gets the resize mode of the edit mode.
   * @return The resize mode of the edit mode. The value returned is one of {@link #ROW_RESIZE}, {@link
   * #COLUMN_RESIZE} or {@link #BOTH_RESIZE}.
   */
  public byte getResizeMode() {
    return this.resizeMode;
  }

  /**
   * Sets the resize mode. Default is {@link #COLUMN_RESIZE}.
   * @param resizeMode The new resize mode.
   * @throws IllegalArgumentException If the resizeMode is not one of {@link #ROW_RESIZE}, {@link #COLUMN_RESIZE} or
   * {@link #BOTH_RESIZE}.
   */
  public void setResizeMode(byte resizeMode) {
    // The valid cases fall through to one shared assignment. Any other value is rejected and the
    // current mode is kept.
    switch (resizeMode) {
      case ResizeHandle.COLUMN_RESIZE:
        // enable column resize mode.
      case ResizeHandle.ROW_RESIZE:
        // enable row resize mode.
      case ResizeHandle.BOTH_RESIZE:
        // enable combined resize.
        this.resizeMode = resizeMode;
        return;
      default:
        throw new IllegalArgumentException();
    }
  }
  
  
  /**
   * Indicates, if the outline of the table node is shown as feedback while resizing.
   * @return <code>true</code>, if the outline of the table node is shown and <code>false</code> otherwise.
   */
  public boolean isResizeNode() {
    return this.resizeNode;
  }

  
  /**
   * Specifies, if the outline of the table node is shown as feedback while resizing.
   * @param resizeNode Specify <code>true</code>, if the outline of the table node is shown and <code>false</code>
   * otherwise.
   */
  public void setResizeNode(boolean resizeNode) {
    this.resizeNode = resizeNode;
  }
  
  
  /**
   * Gets the resize tolerance. The resize tolerance is the distance from an edge of the table node or of a
   * row/column within which that edge counts as hit.
   * @return The resize tolerance.
   */
  public double getTolerance() {
    return this.tolerance;
  }
  
  
  /**
   * Sets the resize tolerance. The resize tolerance is the distance from an edge of the table node or of a
   * row/column within which that edge counts as hit.
   * @param tolerance The resize tolerance.
   */
  public void setTolerance(double tolerance) {
    this.tolerance = tolerance;
  }


  public void resetCursor() {
    this.view.setViewCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
    super.resetCursor();
  }
  
  public boolean canStartResize(InputEvent event) {
    return this.accepts(event) && this.startResize(event.getX(), event.getY());
  }

  public void handleEvent(InputEvent event) {
    switch (event.getType()) {
      // Only press and release check the trigger. Drag events always update the feedback from the
      // targets set by beginDrag.
      case 501:
        // mouse pressed
        if (this.isTrigger(event)) {
          this.beginDrag(event.getX(), event.getY(), this.hasAlternateModifier(event));
        }
        return;
      case 502:
        // mouse released
        if (this.isTrigger(event)) {
          this.finishDrag(event.getX(), event.getY());
        }
        return;
      case 506:
        // mouse dragged
        this.updateDrag(event.getX(), event.getY());
        return;
      default:
        // Any other event type removes feedback and targets without applying the resize.
        this.clearFeedback();
    }
  }
  
  public Cursor getCursorFor(InputEvent event) {
    // The hit test also sets activeEdge. Top and bottom share the vertical-arrow cursor; left and
    // right share the horizontal one.
    if (this.startResize(event.getX(), event.getY())) {
      switch (this.activeEdge) {
        case ResizeHandle.TOP:
        case ResizeHandle.BOTTOM:
          return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
        case ResizeHandle.LEFT:
        case ResizeHandle.RIGHT:
          return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
        default:
          return null;
      }
    }
    return null;
  }
  
  void reset() {
    // Clears the row and column targets in addition to the state of the base class.
    super.reset();
    this.table = null;
    this.topRow = null;
    this.bottomRow = null;
    this.leftColumn = null;
    this.rightColumn = null;
  }
}
