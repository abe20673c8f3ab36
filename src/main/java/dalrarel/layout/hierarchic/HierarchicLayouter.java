/*
 * Lays out the top-level table group nodes of a graph (those whose realizer is a TableNode) on one
 * shared Grid, and afterwards writes the solved line sizes back into their row heights and column
 * widths. layout first switches off auto-update on table nodes, then measures each table's row and
 * column hierarchies into LayerInfo records. It builds a grid in which the tables sit one after
 * another along one axis and share the lines of the other axis. Child nodes get cells by comparing
 * their coordinates with the placed lines, and the grid and cell map are registered as graph data
 * providers. finish must follow: it reads each line's computed size, which nothing in this class
 * sets, into the items, restores the earlier providers and turns auto-update back on.
 */
package dalrarel.layout.hierarchic;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.collections.EdgeBend;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList2;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Insets2;
import dalrarel.layout.pairs.CellGroup;
import dalrarel.layout.pairs.Column;
import dalrarel.layout.pairs.Column2;
import dalrarel.layout.pairs.Grid;
import dalrarel.dropsupport.Graph2D;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.view.realizer.ConstraintSolver;
import dalrarel.graph.util.ArraySorter;
import dalrarel.graph.util.Converter;

/**
 * All fields below hold the state of one layout run and are overwritten by the next layout call,
 * so one instance serves one layout/finish cycle at a time.
 */
public class HierarchicLayouter {
  // state
  private ComponentSet components;
  /**
   * Maps each table node, each of its leaf child nodes and each non-table node to its CellGroup in
   * the grid; it is registered under CELL_DP_KEY and disposed in applyPositions.
   */
  private NodeMap cellMap;
  /**
   * Provider that was registered under GRID_DP_KEY before layoutComponents replaced it;
   * applyPositions puts it back if it was not null.
   */
  private NodeMap2 savedHorizontal;
  /**
   * Provider that was registered under CELL_DP_KEY before the cell map replaced it; restored the
   * same way as savedHorizontal.
   */
  private NodeMap2 savedVertical;
  /**
   * Maps each leaf row or column item to a SlotInfo holding its grid line and the extra inset on
   * each side; placeBoxes and placeBoxesAt fill it, applyPositions adjusts the first and last
   * entries of each table, and assignX/assignY read it.
   */
  private Map slots;
  /**
   * When true, a slot's length starts from the item's minimum size (getCrossExtent); when false,
   * it starts from the item's current size.
   */
  private boolean useGrid;
  private Grid grid;
  /**
   * Per ItemGroup, the LayerInfo measured over its rows; it is kept from measuring until
   * applyPositions clears it.
   */
  private Map verticalBoxes;
  /**
   * Per ItemGroup, the LayerInfo measured over its columns.
   */
  private Map horizontalBoxes;
  /**
   * False makes the tables sit next to each other in grid columns and share the grid rows; true
   * stacks them in grid rows and makes them share the grid columns.
   */
  private boolean reversed;
  /**
   * When true, groups are ordered by their nodes' positions before slot indices are handed out, so
   * the grid order follows the drawing.
   */
  private boolean sortNodes = false;
  /**
   * Minimum size of the gap line between two tables and of the spacing line placed before the cell
   * for non-table nodes.
   */
  private double spacing;
  /**
   * TableNodes whose auto-update markDeferredNodes switched off; releaseDeferred switches exactly
   * these back on and then sets the field to null.
   */
  private HashSet deferredNodes;
  /**
   * Defaults: grid mode on, 30 units of spacing; reversed and sortNodes start false.
   */
  public HierarchicLayouter() {
    useGrid = true;
    spacing = 30.0d;
  }
  public boolean getSortNodes() { return sortNodes; }
  public void setSortNodes(boolean newSort) { sortNodes = newSort; }
  public double getSpacing() { return spacing; }
  public void setSpacing(double newValue) { spacing = newValue; }
  public boolean getReversed() { return reversed; }
  public void setReversed(boolean newValue) { reversed = newValue; }
  public boolean getUseGrid() { return useGrid; }
  public void setUseGrid(boolean newValue) { useGrid = newValue; }
  /**
   * Only the first half of a run; finish must be called afterwards to apply sizes, restore
   * providers and re-enable auto-update.
   */
  public void layout(Graph2D graph) {
    markDeferredNodes(graph);
    prepare(graph);
  }
  /**
   * Scans only the solver's top-level children (getChildren(null)). A table group counts only if
   * its auto-update is currently on, so nodes that were already off stay off after
   * releaseDeferred. Without a solver the set stays empty.
   */
  public void markDeferredNodes(Graph2D graph) {
    deferredNodes = new HashSet();
    ConstraintSolver solver = graph.getConstraintSolver();
    if (solver == null) {
      return;
    }
    for (NodeCursor nc = solver.getChildren((Node)null); nc.ok(); nc.next()) {
      Node node = nc.node();
      if (solver.isGroupNode(node)) {
        NodeRealizer nr = nodeInfo(graph, node);
        if (nr instanceof TableNode) {
          TableNode ln = (TableNode)nr;
          if (ln.isAutoUpdate()) {
            ln.setAutoUpdate(false);
            deferredNodes.add(ln);
          }
        }
      }
    }
  }
  /**
   * build returns null when there is no solver or no table group; components then stays null, no
   * grid is built and restoreGraph later does nothing.
   */
  public void prepare(Graph2D graph) {
    components = ComponentSet.build(graph);
    if (components != null) {
      layoutComponents(graph);
    }
  }
  // Builds a grid from the rows and columns of all tables and registers it on the graph.
  private void layoutComponents(final Graph2D graph) {
    // Per-run maps are created fresh, so nothing from a previous run is reused.
    cellMap = graph.createNodeMap();
    slots = new HashMap();
    verticalBoxes = new HashMap();
    horizontalBoxes = new HashMap();
    // Per group, the index of that table's opening line along the axis on which tables follow each
    // other.
    Map slotIndices = new HashMap();
    final boolean vertical = !getReversed();
    int groupCount = 0;
    int columnCount = 0;
    int rowCount = 0;
    int startSlot = 0;
    double leadingSize = 0.0d;
    double trailingSize = 0.0d;
    // A copy of the groups, so that the optional sort does not touch the unmodifiable collection
    // held by ComponentSet.
    ArrayList groups = new ArrayList(components.getGroups());
    if (sortNodes) {
      Collections.sort(groups, new NodeOrderComparator(vertical, components, graph));
    }
    for (Iterator itr = groups.iterator(); itr.hasNext();) {
      TableNode.ItemGroup group = (TableNode.ItemGroup)itr.next();
      // Each table is measured twice, once over its rows and once over its columns, with accessors
      // that have no bounds, because measuring never asks for a start or end coordinate.
      LayerInfo vbox = new LayerInfo();
      NodeAccessor vacc = new VerticalAccessor(null, vbox);
      measureLayer(group.getRows(), vacc, vbox);
      verticalBoxes.put(group, vbox);
      LayerInfo hbox = new LayerInfo();
      NodeAccessor hacc = new HorizontalAccessor(null, hbox);
      measureLayer(group.getColumns(), hacc, hbox);
      horizontalBoxes.put(group, hbox);
      ++groupCount;
      LayerInfo crossBox;
      NodeAccessor crossAccessor;
      // Along the shared axis the grid needs as many lines as the largest table has leaves, while
      // along the other axis the tables' leaf counts add up.
      if (vertical) {
        if (rowCount < vbox.members.size()) rowCount = vbox.members.size();
        columnCount += hbox.members.size();
        crossBox = hbox;
        crossAccessor = vacc;
      } else {
        if (columnCount < hbox.members.size()) columnCount = hbox.members.size();
        rowCount += vbox.members.size();
        crossBox = vbox;
        crossAccessor = hacc;
      }
      slotIndices.put(group, new Integer(startSlot));
      startSlot += crossBox.members.size() + 3;
      Insets2 groupInsets = group.getInsets();
      // leadingSize and trailingSize keep, over all tables, the largest header depth of the cross
      // hierarchy plus the table's own inset on that side; they become the sizes of the first and
      // last shared lines.
      if (leadingSize < crossBox.width + crossAccessor.getAfter(groupInsets)) {
        leadingSize = crossBox.width + crossAccessor.getAfter(groupInsets);
      }
      if (trailingSize < crossBox.height + crossAccessor.getBefore(groupInsets)) {
        trailingSize = crossBox.height + crossAccessor.getBefore(groupInsets);
      }
    }
    if (vertical) {
      // The shared axis gets rowCount leaf lines plus a first and a last line. The other axis gets
      // columnCount + 3 * groupCount - 1 lines, because the last table has no gap after it; for
      // the 2- and 3-column example that is 5 + 6 - 1 = 10 lines.
      grid = new Grid(rowCount + 2, columnCount + 3 * groupCount - 1);
      Column first = grid.getRow(0);
      first.setMinSize(leadingSize);
      first.setFixed(true);
      Column last = grid.getRow(rowCount + 1);
      last.setMinSize(trailingSize);
      last.setFixed(true);
    } else {
      grid = new Grid(rowCount + 3 * groupCount - 1, columnCount + 2);
      Column2 first = grid.getColumn(0);
      first.setMinSize(leadingSize);
      first.setFixed(true);
      Column2 last = grid.getColumn(columnCount + 1);
      last.setMinSize(trailingSize);
      last.setFixed(true);
    }
    // Tables with more members on the shared axis come first. placeBoxes overwrites the offsets
    // and extents of shared lines on each call, while lengths and insets only grow, so smaller
    // tables set the final offsets.
    ArrayList ordered = new ArrayList(components.getGroups());
    ArraySorter.sort(ordered, new Comparator() {
      public int compare(Object o1, Object o2) {
        TableNode.ItemGroup g1 = (TableNode.ItemGroup)o1;
        TableNode.ItemGroup g2 = (TableNode.ItemGroup)o2;
        int size1;
        int size2;
        if (vertical) {
          size1 = ((LayerInfo)verticalBoxes.get(g1)).members.size();
          size2 = ((LayerInfo)verticalBoxes.get(g2)).members.size();
        } else {
          size1 = ((LayerInfo)horizontalBoxes.get(g1)).members.size();
          size2 = ((LayerInfo)horizontalBoxes.get(g2)).members.size();
        }
        return ArraySorter.compare(size2, size1);
      }
    });
    for (Iterator itr = ordered.iterator(); itr.hasNext();) {
      TableNode.ItemGroup group = (TableNode.ItemGroup)itr.next();
      int slotIndex = ((Integer)slotIndices.get(group)).intValue();
      // Every table except the one at slot 0 has a gap line just before its opening line.
      if (slotIndex > 0) {
        if (vertical) {
          grid.getColumn(slotIndex - 1).setMinSize(getSpacing());
        } else {
          grid.getRow(slotIndex - 1).setMinSize(getSpacing());
        }
      }
      Node node = components.nodeFor(group);
      List children = new ArrayList();
      // Gathers the table's leaf descendants; nested groups that have children are flattened, and
      // empty groups count as leaves.
      collectNodes(ConstraintSolver.getSolver(graph), node, children);
      NodeRealizer nr = graph.getRealizer(node);
      // The table realizer's current bounds give the accessors their start and end coordinates
      // along each axis.
      Rectangle2D.Double bounds = new Rectangle2D.Double(nr.getX(), nr.getY(), nr.getWidth(), nr.getHeight());
      LayerInfo vbox = (LayerInfo)verticalBoxes.get(group);
      LayerInfo hbox = (LayerInfo)horizontalBoxes.get(group);
      // Sorting by y, then x, lets the row pass walk the children in a single forward sweep along
      // y.
      ArraySorter.sort(children, new Comparator() {
        public int compare(Object o1, Object o2) {
          double y1 = graph.getY((Node)o1);
          double y2 = graph.getY((Node)o2);
          if (y1 > y2) {
            return 1;
          }
          if (y1 < y2) {
            return -1;
          }
          double x1 = graph.getX((Node)o1);
          double x2 = graph.getX((Node)o2);
          if (x1 > x2) {
            return 1;
          }
          if (x1 < x2) {
            return -1;
          }
          return 0;
        }
      });
      Map rowAssignments = new HashMap();
      VerticalAccessor vacc = new VerticalAccessor(bounds, vbox);
      // In vertical mode the rows are shared grid lines, so the table's rows are placed over the
      // whole grid with its top inset plus column-header depth as the first margin; otherwise they
      // go into the table's own slot range.
      if (vertical) {
        placeBoxes(vacc, new RowAccessor(grid), group.getInsets().top + hbox.width, children, rowAssignments, graph);
      } else {
        placeBoxesAt(vacc, new RowAccessor(grid), group, slotIndex, children, hbox, rowAssignments, graph);
      }
      // Re-sorted by x, then y, for the column pass, which sweeps along x.
      ArraySorter.sort(children, new Comparator() {
        public int compare(Object o1, Object o2) {
          double x1 = graph.getX((Node)o1);
          double x2 = graph.getX((Node)o2);
          if (x1 > x2) {
            return 1;
          }
          if (x1 < x2) {
            return -1;
          }
          double y1 = graph.getY((Node)o1);
          double y2 = graph.getY((Node)o2);
          if (y1 > y2) {
            return 1;
          }
          if (y1 < y2) {
            return -1;
          }
          return 0;
        }
      });
      Map columnAssignments = new HashMap();
      HorizontalAccessor hacc = new HorizontalAccessor(bounds, hbox);
      if (vertical) {
        placeBoxesAt(hacc, new ColumnAccessor(grid), group, slotIndex, children, vbox, columnAssignments, graph);
      } else {
        placeBoxes(hacc, new ColumnAccessor(grid), group.getInsets().left + vbox.width, children, columnAssignments, graph);
      }
      if (vertical) {
        // The table node's cell group covers every shared line and its own slot range including
        // the opening and closing lines; with slotIndex 5 and 3 columns, that is columns 5..9.
        cellMap.set(node, grid.createCellGroup(0, slotIndex, rowCount + 1, slotIndex + hbox.members.size() + 1));
      } else {
        cellMap.set(node, grid.createCellGroup(slotIndex, 0, slotIndex + vbox.members.size() + 1, columnCount + 1));
      }
      // Each child's cell is built from the row line and the column line that the two passes
      // assigned to it.
      for (Iterator childItr = children.iterator(); childItr.hasNext();) {
        Node child = (Node)childItr.next();
        cellMap.set(child, grid.createCell((Column)rowAssignments.get(child), (Column2)columnAssignments.get(child)));
      }
    }
    // let the spacing box between two tables fill the gap between them
    for (Iterator itr = ordered.iterator(); itr.hasNext();) {
      // Slot indices grow by at least 3 per table, so this skips only the first table, which has
      // no gap line before it.
      int slotIndex = ((Integer)slotIndices.get(itr.next())).intValue();
      if (slotIndex <= 1) {
        continue;
      }
      if (vertical) {
        Column2 previous = grid.getColumn(slotIndex - 2);
        // The gap starts where the previous table's closing line ends and reaches the next table's
        // opening line; a negative distance from overlapping tables becomes 0.
        double start = previous.getOffset() + previous.getExtent();
        double end = grid.getColumn(slotIndex).getOffset();
        Column2 gap = grid.getColumn(slotIndex - 1);
        gap.setOffset(start);
        gap.setExtent(Math.max(0.0d, end - start));
      } else {
        Column previous = grid.getRow(slotIndex - 2);
        double start = previous.getOffset() + previous.getExtent();
        double end = grid.getRow(slotIndex).getOffset();
        Column gap = grid.getRow(slotIndex - 1);
        gap.setOffset(start);
        gap.setExtent(Math.max(0.0d, end - start));
      }
    }
    // all other nodes share one cell behind an extra spacing line
    if (!components.getNodes().isEmpty()) {
      if (vertical) {
        // The spacing row comes first, then one more row whose single cell in column 1 is shared
        // by every non-table node.
        grid.addRow().setMinSize(getSpacing());
        CellGroup cell = grid.createCell(grid.addRow(), grid.getColumn(1));
        for (Iterator itr = components.getNodes().iterator(); itr.hasNext();) {
          cellMap.set(itr.next(), cell);
        }
      } else {
        grid.addColumn().setMinSize(getSpacing());
        CellGroup cell = grid.createCell(grid.getRow(1), grid.addColumn());
        for (Iterator itr = components.getNodes().iterator(); itr.hasNext();) {
          cellMap.set(itr.next(), cell);
        }
      }
    }
    // Existing providers are saved before being replaced, so applyPositions can put them back.
    savedHorizontal = graph.getDataProvider(Grid.GRID_DP_KEY);
    graph.addDataProvider(Grid.GRID_DP_KEY, Converter.toDataProvider(grid));
    savedVertical = graph.getDataProvider(Grid.CELL_DP_KEY);
    graph.addDataProvider(Grid.CELL_DP_KEY, cellMap);
  }
  /**
   * Places one table's rows or columns along the main axis, starting at box 0 and ending at the
   * final box of the grid. Each member gets one fixed grid line, and the sorted child nodes
   * are assigned to the line their coordinate falls into. `start` is added once, to the first
   * step.
   */
  private void placeBoxes(NodeAccessor accessor, GridAccessor boxes, double start, List nodes, Map cellAssignments, Graph2D graph) {
    // pos runs along the table's extent on this axis, starting at its bounds' start coordinate.
    double pos = accessor.getStart();
    // The header margin is added only to the first step, after which it is reset to 0.
    double pendingMargin = start;
    // The first line of the grid is placed at the table's start with its fixed minimum size.
    Object box = boxes.getBox(0);
    if (box instanceof Column2) {
      Column2 col = (Column2)box;
      col.setExtent(col.getMinSize());
      col.setOffset(pos);
    } else {
      Column col = (Column)box;
      col.setExtent(col.getMinSize());
      col.setOffset(pos);
    }
    int nodeIndex = 0;
    int boxIndex = 1;
    for (Iterator nodeItr = accessor.getMembers().iterator(); nodeItr.hasNext(); ++boxIndex) {
      Object node = nodeItr.next();
      Object slot = boxes.getBox(boxIndex);
      boxes.setFixed(slot, true);
      Insets2 slotInsets = accessor.getInsets(node);
      // Negative item insets count as 0.
      double leading = Math.max(accessor.getAfter(slotInsets), 0.0d);
      double trailing = Math.max(accessor.getBefore(slotInsets), 0.0d);
      double slotLength;
      // The slot is never shorter than the item's two insets together. Example: minimum height 10
      // with insets 4 and 8 gives 12.
      if (getUseGrid()) {
        slotLength = Math.max(accessor.getCrossExtent(node), leading + trailing);
      } else {
        slotLength = Math.max(accessor.getExtent(node), leading + trailing);
      }
      if (!nodeItr.hasNext()) {
        // the boxes between the last slot and the closing box count towards the last slot
        for (int i = boxIndex + 1, n = boxes.count() - 1; i < n; ++i) {
          slotLength -= boxes.getLength(boxes.getBox(i));
        }
      }
      // The leading line is shared and sized for the largest header, so the first member gives up
      // the part of it that exceeds this table's own margin. Example: leading size 40 and start 25
      // take 15 off.
      if (boxIndex == 1) {
        slotLength -= boxes.getLength(boxes.getBox(0)) - start;
      }
      double afterInsets = leading;
      double beforeInsets = trailing;
      // Child insets come from measureNode: the insets of ancestors this leaf starts or ends. They
      // widen the slot and are recorded so that assignX/assignY can subtract them again.
      Insets2 childInsets = accessor.getSlotInsets(node);
      if (childInsets != null) {
        double afterChildInsets = accessor.getAfter(childInsets);
        double beforeChildInsets = accessor.getBefore(childInsets);
        afterInsets += afterChildInsets;
        beforeInsets += beforeChildInsets;
        slotLength += afterChildInsets + beforeChildInsets;
        slots.put(node, new SlotInfo(slot, afterChildInsets, beforeChildInsets));
      } else {
        slots.put(node, new SlotInfo(slot, 0.0d, 0.0d));
      }
      // Inset and length are only raised, so a shared line keeps the largest demand of all tables
      // placed on it.
      if (boxes.getMinimumSize(slot) < afterInsets) boxes.setMinimumSize(slot, afterInsets);
      if (boxes.getMaximumSize(slot) < beforeInsets) boxes.setMaximumSize(slot, beforeInsets);
      if (boxes.getLength(slot) < slotLength) boxes.setLength(slot, slotLength);
      double oldPos = pos;
      if (nodeItr.hasNext()) {
        // The formula reduces to margin + near child inset + extent + far child inset. Example:
        // extent 20, child insets 3 and 2 and a first-step margin of 25 move pos by 50.
        pos += pendingMargin + afterInsets - leading + accessor.getExtent(node) + beforeInsets - trailing;
        pendingMargin = 0.0d;
      } else {
        // The last member ends exactly at the table's end coordinate, whatever the extents add up
        // to.
        pos = accessor.getEnd();
      }
      if (slot instanceof Column2) {
        Column2 col = (Column2)slot;
        double dim = accessor.getExtent(node);
        col.setExtent(dim);
        // The line is placed so that it ends just before the far child inset that ends at pos.
        col.setOffset(pos - dim - beforeInsets + trailing);
      } else {
        Column col = (Column)slot;
        double dim = accessor.getExtent(node);
        col.setExtent(dim);
        col.setOffset(pos - dim - beforeInsets + trailing);
      }
      // Children are sorted along this axis and consumed from nodeIndex while their coordinate
      // lies in [oldPos, pos). The first member also takes anything before it and the last
      // anything after it. The first child outside the range stops the scan for this member.
      for (int k = nodeIndex, count = nodes.size(); k < count; ++k) {
        Node nd = (Node)nodes.get(k);
        double coord = accessor.coordinate(graph, nd);
        if (((boxIndex == 1) || (oldPos <= coord)) && (!nodeItr.hasNext() || (coord < pos))) {
          cellAssignments.put(nd, slot);
          ++nodeIndex;
        } else {
          break;
        }
      }
    }
    // The closing line of the grid is placed at the final pos with its fixed minimum size.
    Object last = boxes.getBox(boxes.count() - 1);
    boolean spreadBox = last instanceof Column2;
    if (spreadBox) {
      Column2 col = (Column2)last;
      col.setExtent(col.getMinSize());
      col.setOffset(pos);
    } else {
      Column col = (Column)last;
      col.setExtent(col.getMinSize());
      col.setOffset(pos);
    }
  }
  /**
   * Same placement as placeBoxes, but on the table's own slot range startIndex..startIndex +
   * members + 1. The opening line gets the near group inset plus the cross hierarchy's header
   * depth, and the closing line gets the far inset plus its height. Because these lines belong to
   * one table only, sizes and insets are set outright instead of only being raised, and no
   * trailing lines are subtracted from the last member.
   */
  private void placeBoxesAt(NodeAccessor accessor, GridAccessor boxes, TableNode.ItemGroup nodeGroup, int startIndex, List nodes, LayerInfo hBox, Map cellAssignments, Graph2D graph) {
    double width = hBox.width;
    // This amount is both the opening line's size and the margin added to the first member's step.
    double pendingInsets = accessor.getAfter(nodeGroup.getInsets()) + width;
    double pos = accessor.getStart();
    Object box = boxes.getBox(startIndex);
    boxes.setLength(box, pendingInsets);
    boxes.setFixed(box, true);
    if (box instanceof Column2) {
      Column2 col = (Column2)box;
      col.setExtent(pendingInsets);
      col.setOffset(pos);
    } else {
      Column col = (Column)box;
      col.setExtent(pendingInsets);
      col.setOffset(pos);
    }
    int nodeIndex = 0;
    int boxIndex = startIndex + 1;
    for (Iterator nodeItr = accessor.getMembers().iterator(); nodeItr.hasNext(); ++boxIndex) {
      Object node = nodeItr.next();
      Object slot = boxes.getBox(boxIndex);
      boxes.setFixed(slot, true);
      Insets2 slotInsets = accessor.getInsets(node);
      double leading = Math.max(accessor.getAfter(slotInsets), 0.0d);
      double trailing = Math.max(accessor.getBefore(slotInsets), 0.0d);
      double slotLength;
      if (getUseGrid()) {
        slotLength = Math.max(accessor.getCrossExtent(node), leading + trailing);
      } else {
        slotLength = Math.max(accessor.getExtent(node), leading + trailing);
      }
      double afterInsets = leading;
      double beforeInsets = trailing;
      Insets2 childInsets = accessor.getSlotInsets(node);
      if (childInsets != null) {
        double afterChildInsets = accessor.getAfter(childInsets);
        double beforeChildInsets = accessor.getBefore(childInsets);
        afterInsets += afterChildInsets;
        beforeInsets += beforeChildInsets;
        slotLength += afterChildInsets + beforeChildInsets;
        slots.put(node, new SlotInfo(slot, afterChildInsets, beforeChildInsets));
      } else {
        slots.put(node, new SlotInfo(slot, 0.0d, 0.0d));
      }
      boxes.setMinimumSize(slot, afterInsets);
      boxes.setMaximumSize(slot, beforeInsets);
      boxes.setLength(slot, slotLength);
      double oldPos = pos;
      if (nodeItr.hasNext()) {
        pos += pendingInsets + afterInsets - leading + accessor.getExtent(node) + beforeInsets - trailing;
        pendingInsets = 0.0d;
      } else {
        pos = accessor.getEnd();
      }
      if (slot instanceof Column2) {
        Column2 col = (Column2)slot;
        double dim = accessor.getExtent(node);
        col.setExtent(dim);
        col.setOffset(pos - dim - beforeInsets + trailing);
      } else {
        Column col = (Column)slot;
        double dim = accessor.getExtent(node);
        col.setExtent(dim);
        col.setOffset(pos - dim - beforeInsets + trailing);
      }
      for (int k = nodeIndex, count = nodes.size(); k < count; ++k) {
        Node nd = (Node)nodes.get(k);
        double coord = accessor.coordinate(graph, nd);
        if (((boxIndex == startIndex + 1) || (oldPos <= coord)) && (!nodeItr.hasNext() || (coord < pos))) {
          cellAssignments.put(nd, slot);
          ++nodeIndex;
        } else {
          break;
        }
      }
    }
    // After the loop boxIndex is startIndex + members + 1, the table's closing line.
    Object last = boxes.getBox(boxIndex);
    width = hBox.height;
    pendingInsets = accessor.getBefore(nodeGroup.getInsets()) + width;
    boxes.setLength(last, pendingInsets);
    boxes.setFixed(last, true);
    if (last instanceof Column2) {
      Column2 col = (Column2)last;
      col.setExtent(pendingInsets);
      col.setOffset(pos);
    } else {
      Column col = (Column)last;
      col.setExtent(pendingInsets);
      col.setOffset(pos);
    }
  }
  /**
   * width and height end up as the largest value over the top-level items, so they give the header
   * depth of the deepest branch on each side.
   */
  private void measureLayer(Collection nodes, NodeAccessor accessor, LayerInfo info) {
    double width = 0.0d;
    double height = 0.0d;
    for (Iterator nodeItr = nodes.iterator(); nodeItr.hasNext();) {
      Object node = nodeItr.next();
      measureNode(node, accessor, info);
      if (width < info.width) width = info.width;
      if (height < info.height) height = info.height;
    }
    info.width = width;
    info.height = height;
  }
  /**
   * Recursively appends leaves to info.members in depth-first order and records for each leaf the
   * inset it inherits. info.x and info.y carry the accumulated inset between calls, and width and
   * height return the depth of the branch measured. Example: a group with top inset 5 and bottom
   * inset 7 holding two leaves gives the first leaf (5, 0) and the second (0, 7).
   */
  private void measureNode(Object node, NodeAccessor accessor, LayerInfo info) {
    Insets2 nodeInsets = accessor.getInsets(node);
    if (accessor.childCount(node) == 0) {
      info.members.add(node);
      info.positions.put(node, accessor.makeInsets(info.x, info.y));
      // A leaf's depth is just its own leading and trailing inset.
      info.width = accessor.getLeading(nodeInsets);
      info.height = accessor.getTrailing(nodeInsets);
      return;
    }
    double maxWidth = 0.0d;
    double maxHeight = 0.0d;
    double x = info.x;
    double y = info.y;
    Iterator itr;
    boolean first = true;
    for (itr = accessor.getChildren(node).iterator(); itr.hasNext();) {
      Object child = itr.next();
      // Only the first child continues the near-side inset chain; later children start from 0.
      if (first) {
        info.x = x + accessor.getAfter(nodeInsets);
        first = false;
      } else {
        info.x = 0.0d;
      }
      // Only the last child continues the far-side inset chain.
      if (itr.hasNext()) {
        info.y = 0.0d;
      } else {
        info.y = y + accessor.getBefore(nodeInsets);
      }
      measureNode(child, accessor, info);
      if (maxWidth < info.width) maxWidth = info.width;
      if (maxHeight < info.height) maxHeight = info.height;
    }
    // The entry offsets are restored so siblings of this node see the values they were called
    // with.
    info.x = x;
    info.y = y;
    // Example: a group with left inset 30 whose deepest child measures 20 reports width 50.
    info.width = maxWidth + accessor.getLeading(nodeInsets);
    info.height = maxHeight + accessor.getTrailing(nodeInsets);
  }
  /**
   * Descends into groups that have at least one child; leaves and empty groups are added to items
   * in solver order.
   */
  private static void collectNodes(ConstraintSolver solver, Node node, Collection items) {
    for (NodeCursor itr = solver.getChildren(node); itr.ok(); itr.next()) {
      Node child = itr.node();
      if (solver.isGroupNode(child) && solver.getChildren(child).ok()) {
        collectNodes(solver, child, items);
      } else {
        items.add(child);
      }
    }
  }
  /**
   * Sizes are applied before auto-update is turned back on.
   */
  public void finish(Graph2D graph) {
    restoreGraph(graph);
    releaseDeferred(graph);
  }
  /**
   * Safe to call repeatedly: after the first call deferredNodes is null and the loop is skipped.
   */
  public void releaseDeferred(Graph2D graph) {
    if (deferredNodes != null) {
      for (Iterator itr = deferredNodes.iterator(); itr.hasNext();) {
        ((TableNode)itr.next()).setAutoUpdate(true);
      }
    }
    deferredNodes = null;
  }
  /**
   * components is set to null after applying, so a second call does nothing.
   */
  public void restoreGraph(Graph2D graph) {
    if (components != null) {
      applyPositions(graph);
      components = null;
    }
  }
  private void applyPositions(Graph2D graph) {
    boolean vertical = !getReversed();
    double start;
    if (vertical) {
      // Size of the first shared line, which holds the largest header of all tables.
      start = grid.getRow(0).getComputedHeight();
    } else {
      start = grid.getColumn(0).getComputedWidth();
    }
    NodeList2 lines = vertical ? grid.getRows() : grid.getColumns();
    if (!components.getNodes().isEmpty()) {
      // drop the two lines added for the remaining nodes
      lines.remove(lines.size() - 1);
      lines.remove(lines.size() - 1);
    }
    for (Iterator itr = components.getGroups().iterator(); itr.hasNext();) {
      TableNode.ItemGroup group = (TableNode.ItemGroup)itr.next();
      Node node = components.nodeFor(group);
      if (vertical) {
        List rows = ((LayerInfo)verticalBoxes.get(group)).members;
        int rowCount = rows.size();
        TableNode node2 = asLayerNode(graph, node);
        double before = node2.getTopInset();
        // When the shared first line is larger than this table's top inset, the first leaf row
        // absorbs the difference. Example: start 40 and top inset 30 lower its near inset by 10,
        // so the row becomes 10 taller.
        if (before < start) {
          TableNode.RowItem first = (TableNode.RowItem)rows.get(0);
          SlotInfo insets = (SlotInfo)slots.get(first);
          slots.put(first, new SlotInfo(insets.owner, insets.before - start + before, insets.after));
        }
        EdgeBend lcn = lines.firstNode();
        // Skips the first line and this table's rows; the remaining lines lie below the table and
        // their sizes are added up.
        for (int i = 0, count = rowCount + 1; i < count; ++i) {
          lcn = lcn.next();
        }
        double length = 0.0d;
        while (lcn != null) {
          length += ((Column)lcn.getValue()).getComputedHeight();
          lcn = lcn.next();
        }
        double after = node2.getBottomInset();
        // When the lines below this table exceed its bottom inset, the last leaf row absorbs the
        // difference in the same way.
        if (after < length) {
          TableNode.RowItem last = (TableNode.RowItem)rows.get(rowCount - 1);
          SlotInfo insets = (SlotInfo)slots.get(last);
          slots.put(last, new SlotInfo(insets.owner, insets.before, insets.after - length + after));
        }
      } else {
        List columns = ((LayerInfo)horizontalBoxes.get(group)).members;
        int columnCount = columns.size();
        TableNode node2 = asLayerNode(graph, node);
        double before = node2.getLeftInset();
        if (before < start) {
          TableNode.ColumnItem first = (TableNode.ColumnItem)columns.get(0);
          SlotInfo insets = (SlotInfo)slots.get(first);
          slots.put(first, new SlotInfo(insets.owner, insets.before - start + before, insets.after));
        }
        EdgeBend lcn = lines.firstNode();
        for (int i = 0, count = columnCount + 1; i < count; ++i) {
          lcn = lcn.next();
        }
        double length = 0.0d;
        while (lcn != null) {
          length += ((Column2)lcn.getValue()).getComputedWidth();
          lcn = lcn.next();
        }
        double after = node2.getRightInset();
        if (after < length) {
          TableNode.ColumnItem last = (TableNode.ColumnItem)columns.get(columnCount - 1);
          SlotInfo insets = (SlotInfo)slots.get(last);
          slots.put(last, new SlotInfo(insets.owner, insets.before, insets.after - length + after));
        }
      }
      // Row heights and column widths are written recursively from the leaves up.
      for (Iterator rowItr = group.getRows().iterator(); rowItr.hasNext();) {
        assignY((TableNode.RowItem)rowItr.next());
      }
      for (Iterator columnItr = group.getColumns().iterator(); columnItr.hasNext();) {
        assignX((TableNode.ColumnItem)columnItr.next());
      }
    }
    // The box maps are dropped. Each provider key is removed, and the saved provider is put back
    // only if one existed.
    horizontalBoxes = null;
    verticalBoxes = null;
    graph.removeDataProvider(Grid.GRID_DP_KEY);
    if (savedHorizontal != null) {
      graph.addDataProvider(Grid.GRID_DP_KEY, savedHorizontal);
      savedHorizontal = null;
    }
    graph.removeDataProvider(Grid.CELL_DP_KEY);
    graph.disposeNodeMap(cellMap);
    cellMap = null;
    if (savedVertical != null) {
      graph.addDataProvider(Grid.CELL_DP_KEY, savedVertical);
      savedVertical = null;
    }
  }
  /**
   * A leaf row's height is its line's computed height minus the two recorded insets; example: 50 -
   * 5 - 0 = 45. A parent's height is the sum of its children's heights plus its own top and bottom
   * insets.
   */
  private void assignY(TableNode.RowItem item) {
    if (item.getChildCount() == 0) {
      SlotInfo insets = (SlotInfo)slots.get(item);
      item.setHeight(((Column)insets.owner).getComputedHeight() - insets.before - insets.after);
    } else {
      double sum = 0.0d;
      Iterator itr;
      for (itr = item.getChildren().iterator(); itr.hasNext();) {
        TableNode.RowItem tri = (TableNode.RowItem)itr.next();
        assignY(tri);
        sum += tri.getHeight();
      }
      item.setHeight(((((item.getInsets().top + sum) + item.getInsets().bottom)) ));
    }
  }
  /**
   * Mirrors assignY for columns: a leaf takes its line's computed width minus the two recorded
   * insets, and a parent takes the sum of its children plus its left and right insets.
   */
  private void assignX(TableNode.ColumnItem item) {
    if (item.getChildCount() == 0) {
      SlotInfo insets = (SlotInfo)slots.get(item);
      item.setWidth(((Column2)insets.owner).getComputedWidth() - insets.before - insets.after);
    } else {
      double sum = 0.0d;
      Iterator itr;
      for (itr = item.getChildren().iterator(); itr.hasNext();) {
        TableNode.ColumnItem tri = (TableNode.ColumnItem)itr.next();
        assignX(tri);
        sum += tri.getWidth();
      }
      item.setWidth(((((item.getInsets().left + sum) + item.getInsets().right)) ));
    }
  }
  /**
   * Casts without checking; callers pass only nodes that build recorded as table groups.
   */
  private static TableNode asLayerNode(Graph2D graph, Node node) {
    return (TableNode)nodeInfo(graph, node);
  }
  private static NodeRealizer nodeInfo(Graph2D graph, Node node) {
    return TreeOperator.getRealizerOf(graph, node);
  }
  /**
   * Splits the graph's top-level nodes, those without a solver parent, into table groups and all
   * other nodes. Other nodes include every descendant of a non-table group. Descendants of table
   * groups are not listed here; layoutComponents gathers them through collectNodes.
   */
  private static final class ComponentSet {
    private final Collection nodes;
    private final Collection groups;
    private final Map nodeMap;
    ComponentSet(Collection nodes, Collection groups, Map nodeMap) {
      // Node and group collections are exposed only as unmodifiable views; nodeMap stays private
      // to this class.
      this.nodes = Collections.unmodifiableCollection(nodes);
      this.groups = Collections.unmodifiableCollection(groups);
      this.nodeMap = nodeMap;
    }
    public Collection getNodes() {
      return nodes;
    }
    Collection getGroups() {
      return groups;
    }
    Node nodeFor(TableNode.ItemGroup group) {
      return (Node)nodeMap.get(group);
    }
    /**
     * Returns null when the graph has no solver or no top-level table group, which makes prepare
     * skip the whole layout.
     */
    static ComponentSet build(Graph2D graph) {
      Collection nodes = new ArrayList();
      Collection groups = new ArrayList();
      Map nodeMap = new HashMap();
      ConstraintSolver solver = ConstraintSolver.getSolver(graph);
      if (solver == null) {
        return null;
      }
      nodeSearch:
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node node = nc.node();
        if (solver.getParentNode(node) != null) continue nodeSearch;
        if (solver.isGroupNode(node)) {
          NodeRealizer nr = nodeInfo(graph, node);
          if (nr instanceof TableNode) {
            TableNode.ItemGroup group = ((TableNode)nr).getItemGroup();
            groups.add(group);
            nodeMap.put(group, node);
          } else {
            nodes.add(node);
            // Depth-first walk with an explicit stack over non-table groups, adding every
            // descendant and pushing each nested group.
            List workList = new ArrayList();
            workList.add(node);
            while (!workList.isEmpty()) {
              Node next = (Node)workList.remove(workList.size() - 1);
              for (NodeCursor ic = solver.getChildren(next); ic.ok(); ic.next()) {
                nodes.add(ic.node());
                if (solver.isGroupNode(ic.node())) {
                  workList.add(ic.node());
                }
              }
            }
          }
        } else {
          nodes.add(node);
        }
      }
      if (groups.isEmpty()) {
        return null;
      }
      return new ComponentSet(nodes, groups, nodeMap);
    }
  }
  /**
   * The grid line a leaf item sits on, plus the space to subtract on its near and far side when
   * the line's computed size is turned into the item's size.
   */
  private static final class SlotInfo {
    final Object owner;
    final double before;
    final double after;
    SlotInfo(Object owner, double before, double after) {
      this.owner = owner;
      this.before = before;
      this.after = after;
    }
  }
  /**
   * Maps the axis-neutral operations onto rows: extent is height, cross extent is minimum height,
   * after/before are top/bottom, leading/trailing are left/right, and the coordinate is y.
   * getStart and getEnd need the bounds given during placement; measuring passes null and never
   * calls them.
   */
  private static final class VerticalAccessor implements NodeAccessor {
    private final Rectangle2D bounds;
    private final LayerInfo box;
    VerticalAccessor(Rectangle2D bounds, LayerInfo box) {
      this.bounds = bounds;
      this.box = box;
    }
    public double getExtent(Object node) {
      return ((TableNode.RowItem)node).getHeight();
    }
    public void setExtent(Object node, double value) {
      ((TableNode.RowItem)node).setHeight(value);
    }
    public double getCrossExtent(Object node) {
      return ((TableNode.RowItem)node).getMinimumHeight();
    }
    public Insets2 getInsets(Object node) {
      return ((TableNode.RowItem)node).getInsets();
    }
    public int childCount(Object node) {
      return ((TableNode.RowItem)node).getChildCount();
    }
    public Collection getChildren(Object node) {
      return ((TableNode.RowItem)node).getChildren();
    }
    /**
     * Stores the near inset as top and the far inset as bottom, so getAfter and getBefore read
     * them back in the same order.
     */
    public Insets2 makeInsets(double before, double after) {
      return new Insets2(before, 0.0d, after, 0.0d);
    }
    public double getLeading(Insets2 i) {
      return i.left;
    }
    public double getTrailing(Insets2 i) {
      return i.right;
    }
    public double getAfter(Insets2 i) {
      return i.top;
    }
    public double getBefore(Insets2 i) {
      return i.bottom;
    }
    public double getStart() {
      return bounds.getY();
    }
    public double getEnd() {
      return bounds.getMaxY();
    }
    public double coordinate(Graph2D graph, Node node) {
      return graph.getY(node);
    }
    public Collection getMembers() {
      return box.members;
    }
    public Insets2 getSlotInsets(Object owner) {
      return (Insets2)box.positions.get(owner);
    }
  }
  /**
   * Mirror of VerticalAccessor for columns: width, minimum width, left/right as after/before,
   * top/bottom as leading/trailing, and x as the coordinate.
   */
  private static final class HorizontalAccessor implements NodeAccessor {
    private final Rectangle2D bounds;
    private final LayerInfo box;
    HorizontalAccessor(Rectangle2D bounds, LayerInfo box) {
      this.bounds = bounds;
      this.box = box;
    }
    public double getExtent(Object node) {
      return ((TableNode.ColumnItem)node).getWidth();
    }
    public void setExtent(Object node, double value) {
      ((TableNode.ColumnItem)node).setWidth(value);
    }
    public double getCrossExtent(Object node) {
      return ((TableNode.ColumnItem)node).getMinimumWidth();
    }
    public Insets2 getInsets(Object node) {
      return ((TableNode.ColumnItem)node).getInsets();
    }
    public int childCount(Object node) {
      return ((TableNode.ColumnItem)node).getChildCount();
    }
    public Collection getChildren(Object node) {
      return ((TableNode.ColumnItem)node).getChildren();
    }
    /**
     * Stores the near inset as left and the far inset as right, matching getAfter and getBefore
     * here.
     */
    public Insets2 makeInsets(double before, double after) {
      return new Insets2(0.0d, before, 0.0d, after);
    }
    public double getLeading(Insets2 i) {
      return i.top;
    }
    public double getTrailing(Insets2 i) {
      return i.bottom;
    }
    public double getAfter(Insets2 i) {
      return i.left;
    }
    public double getBefore(Insets2 i) {
      return i.right;
    }
    public double getStart() {
      return bounds.getX();
    }
    public double getEnd() {
      return bounds.getMaxX();
    }
    public double coordinate(Graph2D graph, Node node) {
      return graph.getX(node);
    }
    public Collection getMembers() {
      return box.members;
    }
    public Insets2 getSlotInsets(Object owner) {
      return (Insets2)box.positions.get(owner);
    }
  }
  /**
   * Lets measuring and placement code run unchanged on either axis.
   */
  private interface NodeAccessor {
    double getExtent(Object node);
    void setExtent(Object node, double value);
    double getCrossExtent(Object node);
    Insets2 getInsets(Object node);
    int childCount(Object node);
    Collection getChildren(Object node);
    Insets2 makeInsets(double before, double after);
    double getLeading(Insets2 i);
    double getTrailing(Insets2 i);
    double getAfter(Insets2 i);
    double getBefore(Insets2 i);
    double getStart();
    double getEnd();
    double coordinate(Graph2D graph, Node node);
    Collection getMembers();
    Insets2 getSlotInsets(Object owner);
  }
  /**
   * Maps GridAccessor onto grid rows: length is the row's minimum size, and the minimum/maximum
   * sizes read and write its leading and trailing insets.
   */
  private static final class RowAccessor implements GridAccessor {
    private final Grid grid;
    RowAccessor(Grid grid) {
      this.grid = grid;
    }
    public void setFixed(Object box, boolean value) {
      ((Column)box).setFixed(value);
    }
    public double getLength(Object box) {
      return ((Column)box).getMinSize();
    }
    public void setLength(Object box, double value) {
      ((Column)box).setMinSize(value);
    }
    public double getMinimumSize(Object box) {
      return ((Column)box).getLeadingInset();
    }
    public void setMinimumSize(Object box, double value) {
      ((Column)box).setLeadingInset(value);
    }
    public double getMaximumSize(Object box) {
      return ((Column)box).getTrailingInset();
    }
    public void setMaximumSize(Object box, double value) {
      ((Column)box).setTrailingInset(value);
    }
    public Object getBox(int index) {
      return grid.getRow(index);
    }
    public int count() {
      return grid.getRows().size();
    }
  }
  /**
   * Same mapping as RowAccessor, applied to grid columns.
   */
  private static final class ColumnAccessor implements GridAccessor {
    private final Grid grid;
    ColumnAccessor(Grid grid) {
      this.grid = grid;
    }
    public void setFixed(Object box, boolean value) {
      ((Column2)box).setFixed(value);
    }
    public double getLength(Object box) {
      return ((Column2)box).getMinSize();
    }
    public void setLength(Object box, double value) {
      ((Column2)box).setMinSize(value);
    }
    public double getMinimumSize(Object box) {
      return ((Column2)box).getLeadingInset();
    }
    public void setMinimumSize(Object box, double value) {
      ((Column2)box).setLeadingInset(value);
    }
    public double getMaximumSize(Object box) {
      return ((Column2)box).getTrailingInset();
    }
    public void setMaximumSize(Object box, double value) {
      ((Column2)box).setTrailingInset(value);
    }
    public Object getBox(int index) {
      return grid.getColumn(index);
    }
    public int count() {
      return grid.getColumns().size();
    }
  }
  /**
   * Axis-neutral view of grid lines for placeBoxes and placeBoxesAt, with lines addressed by
   * index.
   */
  private interface GridAccessor {
    void setFixed(Object box, boolean value);
    double getLength(Object box);
    void setLength(Object box, double value);
    double getMinimumSize(Object box);
    void setMinimumSize(Object box, double value);
    double getMaximumSize(Object box);
    void setMaximumSize(Object box, double value);
    Object getBox(int index);
    int count();
  }
  /**
   * x and y are running inset offsets during measuring; width and height are the measured header
   * depths. members lists leaf items in depth-first order, and positions maps each leaf to its
   * inherited insets.
   */
  private static final class LayerInfo {
    double x, width, y, height;
    final List members = new ArrayList();
    final Map positions = new HashMap();
    LayerInfo() {
    }
  }
  /** Orders table groups by the x or y coordinate of their nodes.
   */
  static class NodeOrderComparator implements Comparator {
    private boolean vertical;
    private ComponentSet componentSet;
    private Graph2D graph;
    NodeOrderComparator(boolean vertical, ComponentSet componentSet, Graph2D graph) {
      this.vertical = vertical;
      this.componentSet = componentSet;
      this.graph = graph;
    }
    /**
     * In vertical mode the tables follow each other horizontally, so they are ordered by x;
     * otherwise they are ordered by y.
     */
    public int compare(Object a, Object b) {
      TableNode.ItemGroup ag = (TableNode.ItemGroup)a;
      TableNode.ItemGroup bg = (TableNode.ItemGroup)b;
      Node an = this.componentSet.nodeFor(ag);
      Node bn = this.componentSet.nodeFor(bg);
      if (vertical)
      {
        return ArraySorter.compare(this.graph.getX(an), this.graph.getX(bn));
      }
      else
      {
        return ArraySorter.compare(this.graph.getY(an), this.graph.getY(bn));
      }
    }
  }
}
