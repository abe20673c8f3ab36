/*
 * Lays out a graph whose nodes are assigned to cells of a partition grid. It hands node placement
 * to a core layouter and then derives row and column geometry from the result. doLayout marks
 * which group nodes act as groups and installs a cell filter. createCellLayout then builds a grid
 * with rows and columns swapped or mirrored by the orientation and moves every node's cell onto
 * it, after which spanning group nodes are hidden. computeGrid turns each used column into a lane,
 * folding unused columns in, and publishes each node's lane for the core layouter; layoutGroups
 * then turns lane geometry back into column positions. Finally group nodes are restored and sized
 * to their cells, applyOrientation copies the transformed geometry onto the original grid, and the
 * caller's data maps are put back; the instance fields carry state between these steps, so they
 * run in this order within one doLayout call.
 */
package layout.partition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import app.collections.Cursor2;
import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeList2;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.graph.util.ArraySorter;
import dalrarel.graph.util.Converter;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.core.util.ElementFilter;
import dalrarel.graph.util.GroupHider;
import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.layout.labeling.GroupPlacer;
import dalrarel.layout.labeling.Layouter;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.OrientationData;
import dalrarel.layout.pairs.CellGroup;
import dalrarel.layout.pairs.Column;
import dalrarel.layout.pairs.Column2;
import dalrarel.layout.pairs.Grid;
import dalrarel.A.G.grouping.GroupKeys;
import dalrarel.A.G.grouping.GroupMembership;
import dalrarel.graph.layout.tree.TreeLayouter;
import dalrarel.layout.pairs.CellGroup.CellGroupEntry;

/**
 * Computes a layout using table cells.
 * 
 * The grid is transformed according to the orientation, the core layouter
 * places the nodes, and the computed positions are transferred back to the
 * original grid.
 */
public class PartitionLayouter extends AbstractLayouter
{

    /**
     * Key under which the lane of each node is published during the core
     * layout.
     */
    private static final Object groupKey = TreeLayouter.TREE_KEY;

    /**
     * The key of the data provider holding the orientation.
     */
    private static final String orientationKey = "PARTITION_ORIENTATION_DPKEY";

    /**
     * Lanes created for the used columns, keyed by column.
     */
    private HashMap nodeToCell;

    /**
     * The data provider registered under groupKey before the layout.
     */
    private NodeMap2 savedGroups;

    /**
     * The unused columns that precede each lane.
     */
    private HashMap cellToChain;

    /**
     * The unused columns after the last used column.
     */
    private NodeList2 lastChain;

    /**
     * The last used column.
     */
    private Column2 lastRow;

    /**
     * The grid data provider saved before the layout.
     */
    private NodeMap2 orderMap;

    /**
     * The cell data provider saved before the layout.
     */
    private NodeMap2 cellMap;

    /**
     * Stores the desired orientation, 0 if none is given.
     */
    private byte orientation = 0;

    /**
     * Stores whether the orientation should be reversed or not.
     */
    private boolean reversed = false;

    /**
     * Maps the original rows to their counterparts in the transformed grid.
     */
    private HashMap nodeToColumn;

    /**
     * Maps the original columns to their counterparts in the transformed grid.
     */
    private HashMap nodeToRow;

    /**
     * Determines whether or not the <code>Layouter</code> can deal with the
     * <code>LayoutGraph</code> in its current state.
     * 
     * @param graph The graph to layout
     * @return true if there is no core or the core considers the graph to be
     *         layoutable
     */
    public boolean canLayout(final LayoutGraph graph)
    {

        // Accepts every graph when no core layouter is set; otherwise the core decides, since
        // doLayout hands the actual node placement to it.
        final Layouter coreLayouter = getCoreLayouter();
        return coreLayouter == null || coreLayouter.canLayout(graph);
    }

    /**
     * Reports whether node is a group whose children are all groups with a spanning cell in
     * cellMap. A non-group node gives false, while a group with no children gives true because the
     * loop never runs. doLayout uses a true result to stop treating a group with a non-spanning or
     * missing cell as a group.
     */
    private static boolean hasValidChildren(final Node node,
            final GroupMembership membership, final NodeMap2 cellMap)
    {

        if (!membership.isGroup(node))
        {
            return false;
        }
        final NodeCursor children = membership.getChildren(node).cursor();

        while (children.ok())
        {
            final Node child = children.node();
            final CellGroup cell = (CellGroup) cellMap.get(child);
            // One child that is not a group, has no cell or has a non-spanning cell decides the
            // result.
            if (!membership.isGroup(child) || cell == null
                    || !cell.isSpanning())

            {
                return false;
            }
            children.next();
        }
        return true;
    }

    /**
     * Layouts the provided <code>LayoutGraph</code>.
     * 
     * @param graph The graph to layout
     */
    public void doLayout(final LayoutGraph graph)
    {
        // Grid.getGrid returns null when the graph carries no partition grid; the core layouter
        // then runs alone and none of the data maps below are touched.
        Grid grid = Grid.getGrid(graph);
        if (grid == null)
        {
            /*
             * If we have no partition grid, we just call the core and leave...
             */
            getCoreLayouter().doLayout(graph);
            return;
        }

        // The original order and cell maps are kept in fields because later steps replace both on
        // the graph. The end of doLayout and applyOrientation read them back.
        orderMap = graph.getDataMap(Grid.ORDER_KEY);
        cellMap = graph.getDataMap(Grid.CELL_KEY);
        // spanChain becomes true when a node not flagged as a group has a spanning cell. autoCells
        // stays true only when no such node has any cell at all.
        boolean spanChain = false;
        boolean autoCells = true;
        final NodeMap2 currentCells = graph.getDataMap(Grid.CELL_KEY);
        // The caller's group-flag map is kept in prev so it can be restored at the end, because
        // node2IsGroupMap replaces it for the rest of the layout.
        final NodeMap2 prev = graph.getDataMap(GroupKeys.IS_GROUP_KEY);
        final GroupMembership membership = new GroupMembership(graph);
        final NodeMap node2IsGroupMap = DataMapFactory.createNodeMap();
        for (NodeCursor nodes = graph.nodeCursor(); nodes.ok(); nodes.next())
        {
            final Node node = nodes.node();
            // The cell is read from the unfiltered map, before the filter below is installed.
            final CellGroup cell = (CellGroup) currentCells.get(node);
            boolean isGroup = membership.isGroup(node);
            /*
             * A group node is treated as a group if its cell is spanning or if
             * not all of its children are groups with spanning cells.
             */
            if (isGroup && cell != null && cell.isSpanning()
                    || (isGroup && !hasValidChildren(node, membership,
                            currentCells)))
            {
                // Example: a group node with a non-spanning cell and a plain node among its
                // children is flagged here. A group with a non-spanning cell whose children are
                // all spanning groups falls through to the else branch like a plain node.
                node2IsGroupMap.setBool(node, true);
            }
            else if (cell != null)
            {
                if (cell.isSpanning())
                {
                    spanChain = true;
                }
                autoCells = false;
            }
        }
        // The helper is disposed before the flag map is replaced. isGroupNode, buildCellMatrix and
        // computeGrid later read node2IsGroupMap through IS_GROUP_KEY.
        membership.dispose();
        graph.setDataMap(GroupKeys.IS_GROUP_KEY, node2IsGroupMap);
        final boolean needsGroupLayout = graph.needsGroupLayout();
        // Column and row adjustment and the cell filter are applied only when the graph reports
        // that no group layout is needed.
        if (!needsGroupLayout)
        {
            // Adjustment is skipped whenever a spanning cell was found on a node not flagged as a
            // group.
            if (!spanChain && grid.needsColumnAdjust())
            {
                grid.adjustColumns(graph);
            }
            if (!spanChain && grid.needsRowAdjust())
            {
                grid.adjustRows(graph);
            }

            // When no unflagged node had a cell, each of them falls back to the cell at grid
            // position (0, 0); otherwise unflagged nodes without a cell get none.
            final CellGroup defaultCell = autoCells ? grid.getCell(0, 0) : null;

            // group nodes only keep spanning cells, other nodes fall back to
            // the default cell
            final ElementFilter mapper = new ElementFilter()
            {
                // Example: a flagged group with a non-spanning cell maps to null, a flagged group
                // with a spanning cell keeps it, and an unflagged node without a cell gets
                // defaultCell. The filter reads the cellMap field, which still holds the original
                // map, so installing the filter under CELL_KEY does not make it read itself.
                public Object get(Object key)
                {

                    if (cellMap != null && cellMap.get(key) != null)
                    {
                        final CellGroup mappedCell = ((CellGroup) cellMap
                                .get(key));
                        return node2IsGroupMap.getBool(key)
                                && !mappedCell.isSpanning() ? null : mappedCell;
                    }

                    return node2IsGroupMap.getBool(key) ? null : defaultCell;
                }
            };

            graph.setDataMap(Grid.CELL_KEY, mapper);
        }

        // createCellLayout reads CELL_KEY, which may now be the filter above, and replaces both
        // CELL_KEY and ORDER_KEY with maps for the transformed grid. Every later step works on
        // transformed cells until the end restores the originals.
        final Grid cellLayout = createCellLayout(graph, grid);

        // SAVED_MAP is read before collectGroupNodes overwrites it, so the caller's map can be
        // restored at the end.
        final NodeMap2 groupNodeMap = graph.getDataMap(GroupKeys.SAVED_MAP);
        // Only group nodes with spanning cells are returned. They are hidden so the core layouter
        // does not place them, and their geometry is derived from their cells afterwards.
        final NodeList groupNodes = collectGroupNodes(graph);
        final GroupHider hider = new GroupHider(graph);
        hider.hide(groupNodes);

        // The count is taken after hiding, so a graph made only of spanning group nodes takes the
        // else branch.
        if (graph.nodeCount() > 0)
        {
            // computeGrid must run before the core layouter because it publishes each node's lane
            // under groupKey. layoutGroups must run after it, because it reads the lane geometry
            // and removes that map again.
            computeGrid(cellLayout, graph);
            // Now, let the core do all the heavy work...
            getCoreLayouter().doLayout(graph);
            layoutGroups(graph);
        }
        else
        {
            /*
             * If we don't have any nodes left, we just stretch the grid.
             */
            positionCells(cellLayout);
        }
        // And unhide all hidden nodes and edges.
        hider.restore();

        // positioning/sizing group nodes at the outer border of their
        // cells...
        final NodeMap2 finalCells = graph.getDataMap(Grid.CELL_KEY);
        // Each hidden group node gets the bounding box of all columns and rows its cell covers,
        // measured on the transformed grid before applyOrientation copies it back. Example:
        // entries in columns at 0 (size 50) and 50 (size 30) and one row at 10 (size 40) give size
        // 80 by 40 at (0, 10).
        for (NodeCursor cursor = groupNodes.cursor(); cursor.ok(); cursor.next())
        {
            final Node node = cursor.node();

            // These nodes were collected from this same CELL_KEY map because their cell is
            // spanning.
            final CellGroup cell = (CellGroup) finalCells.get(node);
            double minX = Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            for (final Iterator it = cell.getEntries().iterator(); it.hasNext();)
            {
                final CellGroupEntry entry = (CellGroupEntry) it
                        .next();
                final Column2 column = entry.getColumn();
                minX = Math.min(minX, column.getPosition());
                maxX = Math.max(maxX, column.getPosition() + column.getSize());

                final Column row = entry.getRow();
                minY = Math.min(minY, row.getPosition());
                maxY = Math.max(maxY, row.getPosition() + row.getSize());
            }
            graph.setSize(node, maxX - minX, maxY - minY);
            graph.setLocation(node, minX, minY);
        }
        // route the edges of the group nodes
        for (NodeCursor cursor = groupNodes.cursor(); cursor.ok(); cursor.next())
        {
            // Edges are placed only after every group node has its final size and location, so an
            // edge between two group nodes sees both end boxes.
            for (EdgeCursor ec = cursor.node().edges(); ec.ok(); ec.next())
            {
                GroupPlacer.placeEdge(graph, ec.edge());
            }
        }
        /*
         * Apply orientation changes of the grid.
         */
        applyOrientation(graph);
        /*
         * Restore the previous group node data provider, if any.
         */
        if (groupNodeMap != null)
        {
            // The caller's map is put back over the one collectGroupNodes wrote.
            graph.setDataMap(GroupKeys.SAVED_MAP, groupNodeMap);
        }
        else if (graph.getDataMap(GroupKeys.SAVED_MAP) != null)
        {
            // The caller had no such map, so any map collectGroupNodes added is removed.
            graph.removeDataMap(GroupKeys.SAVED_MAP);
        }
        if (prev != null)
        {
            // Group flags return to the caller's map, or are removed when the caller had none.
            graph.setDataMap(GroupKeys.IS_GROUP_KEY, prev);
        }
        else
        {
            graph.removeDataMap(GroupKeys.IS_GROUP_KEY);
        }

        // Cell and order maps go back to the originals saved at the start, undoing both the filter
        // and the replacement made by createCellLayout.
        graph.setDataMap(Grid.CELL_KEY, cellMap);
        graph.setDataMap(Grid.ORDER_KEY, orderMap);
    }

    /**
     * Transfers the positions and sizes of the transformed grid back to the
     * original grid.
     */
    private void applyOrientation(final LayoutGraph graph)
    {
        // The original grid is read through the saved orderMap field because ORDER_KEY on the
        // graph still points at the transformed grid here. Columns are looked up in nodeToRow and
        // rows in nodeToColumn, the same maps createCellLayout filled; an orientation outside 0 to
        // 3 matches no branch.
        final Grid grid = (Grid) orderMap.get(graph);
        // Orientation 0 keeps both axes. Wherever createCellLayout mirrored an index for this
        // orientation and flag, the original takes the counterpart's far edge, position plus size,
        // instead of its start: a counterpart at 40 with size 20 yields 60. Sizes are always
        // copied unchanged.
        if (orientation == 0)
        {
            for (Cursor2 cursor = grid.getColumns().cursor(); cursor.ok(); cursor
                    .next())
            {
                final Column2 a = (Column2) cursor.current();
                final Column2 b = (Column2) nodeToRow.get(a);
                if (reversed)
                {
                    a.setPosition(b.getPosition() + b.getSize());
                }
                else
                {
                    a.setPosition(b.getPosition());
                }
                a.setSize(b.getSize());
            }
            for (Cursor2 cursor = grid.getRows().cursor(); cursor.ok(); cursor
                    .next())
            {
                final Column a = (Column) cursor.current();
                final Column b = (Column) nodeToColumn.get(a);
                a.setPosition(b.getPosition());
                a.setSize(b.getSize());
            }
        }
        // Orientation 1 swapped axes, so original columns take geometry from transformed rows and
        // original rows from transformed columns. The far edge is used when not reversed, matching
        // the mirrored indices.
        if (orientation == 1)
        {
            for (Cursor2 cursor = grid.getColumns().cursor(); cursor.ok(); cursor
                    .next())
            {
                final Column2 a = (Column2) cursor.current();
                final Column b = (Column) nodeToRow.get(a);
                a.setPosition(b.getPosition());
                a.setSize(b.getSize());
            }
            for (Cursor2 cursor = grid.getRows().cursor(); cursor.ok(); cursor
                    .next())
            {
                final Column a = (Column) cursor.current();
                final Column2 b = (Column2) nodeToColumn.get(a);
                if (reversed)
                {
                    a.setPosition(b.getPosition());
                }
                else
                {
                    a.setPosition(b.getPosition() + b.getSize());
                }
                a.setSize(b.getSize());
            }
        }
        // Orientation 3 mirrored the rows built from columns in every case, so columns always take
        // the far edge; rows take it only when reversed.
        if (orientation == 3)
        {
            for (Cursor2 cursor = grid.getColumns().cursor(); cursor.ok(); cursor
                    .next())
            {
                final Column2 a = (Column2) cursor.current();
                final Column b = (Column) nodeToRow.get(a);
                a.setPosition(b.getPosition() + b.getSize());
                a.setSize(b.getSize());
            }
            for (Cursor2 cursor = grid.getRows().cursor(); cursor.ok(); cursor
                    .next())
            {
                final Column a = (Column) cursor.current();
                final Column2 b = (Column2) nodeToColumn.get(a);
                if (reversed)
                {
                    a.setPosition(b.getPosition() + b.getSize());
                }
                else
                {
                    a.setPosition(b.getPosition());
                }
                a.setSize(b.getSize());
            }
        }
        // Orientation 2 mirrored columns unless reversed and rows in every case, and the far edge
        // follows the same pattern.
        if (orientation == 2)
        {
            for (Cursor2 cursor = grid.getColumns().cursor(); cursor.ok(); cursor
                    .next())
            {
                final Column2 a = (Column2) cursor.current();
                final Column2 b = (Column2) nodeToRow.get(a);
                if (reversed)
                {
                    a.setPosition(b.getPosition());
                }
                else
                {
                    a.setPosition(b.getPosition() + b.getSize());
                }
                a.setSize(b.getSize());
            }
            for (Cursor2 cursor = grid.getRows().cursor(); cursor.ok(); cursor
                    .next())
            {
                final Column a = (Column) cursor.current();
                final Column b = (Column) nodeToColumn.get(a);
                a.setPosition(b.getPosition() + b.getSize());
                a.setSize(b.getSize());
            }
        }
    }

    /**
     * Places the columns according to the lanes computed by the core layouter.
     */
    private void layoutGroups(final LayoutGraph graph)
    {

        final Grid grid = Grid.getGrid(graph);
        if (grid == null)
        {
            return;
        }
        // The lane map published by computeGrid is removed and the map it displaced is put back,
        // so the key is left as the caller had it.
        graph.removeDataMap(groupKey);

        if (savedGroups != null)
        {
            graph.setDataMap(groupKey, savedGroups);
        }
        final NodeList2 columns = grid.getColumns();
        if (columns != null)
        {
            for (final Iterator cellIt = columns.iterator(); cellIt.hasNext();)
            {
                final Column2 column = (Column2) cellIt.next();
                // Only used columns have a lane. Unused ones are placed through a lane's chain or
                // the trailing chain and are skipped here.
                final Lane cell = (Lane) nodeToCell.get(column);
                if (cell == null)
                {
                    continue;
                }
                // The chain of unused columns before this column takes its preferred sizes from
                // the lane's start, and the used column gets what remains. Example: a lane at 100
                // with size 80 and chain sizes 20 and 10 puts them at 100 and 120, and the column
                // at 130 with size 50.
                double position = cell.getPosition();
                double size = 0.0;
                final NodeList2 chain = (NodeList2) cellToChain.get(cell);
                if (chain != null)
                {
                    for (Cursor2 cur = chain.cursor(); cur.ok(); cur.next())
                    {
                        final Column2 cc = (Column2) cur.current();
                        cc.setPosition(position);
                        cc.setSize(cc.getPreferredSize());
                        size += cc.getSize();
                        position += cc.getSize();
                    }
                }
                column.setPosition(position);
                column.setSize(cell.getSize() - size);
            }
            // Trailing unused columns are laid out backwards from the last used column's far edge,
            // and that column shrinks to make room. Example: last column at 130 with size 50 and
            // one trailing column of preferred size 15 gives position 165 and a last-column size
            // of 35. reverse() changes lastChain in place.
            if (lastChain != null)
            {
                Cursor2 ocur;
                double position = lastRow.getPosition() + lastRow.getSize();
                lastChain.reverse();
                for (ocur = lastChain.cursor(); ocur.ok(); ocur.next())
                {
                    final Column2 cc = (Column2) ocur.current();
                    position -= cc.getPreferredSize();
                    cc.setPosition(position);
                    cc.setSize(cc.getPreferredSize());
                }
                lastRow.setSize(position - lastRow.getPosition());
            }
        }
    }

    /**
     * Simply stretch all rows and columns to their preferred sizes and
     * positions. This operation is used if no nodes are present in the graph.
     * @param grid The grid to layout
     */
    private void positionCells(final Grid grid)
    {

        // Columns and rows are each laid out from 0, one after another at preferred size. Example:
        // preferred sizes 30 and 50 give positions 0 and 30 and a total of 80.
        double position = 0.0d;
        for (int i = 0; i < grid.getColumns().size(); i++)
        {
            final Column2 column = grid.getColumn(i);
            column.setPosition(position);
            column.setSize(column.getPreferredSize());
            position += column.getSize();
        }
        position = 0.0d;
        for (int i = 0; i < grid.getRows().size(); i++)
        {
            final Column row = grid.getRow(i);
            row.setPosition(position);
            row.setSize(row.getPreferredSize());
            position += row.getSize();
        }
    }

    /**
     * Returns the group nodes whose cell is spanning, which doLayout hides. As a side effect it
     * stores under SAVED_MAP, for every other node, its nearest ancestor that is not in a chain of
     * spanning groups, replaced by that ancestor's alias where ALIAS_KEY provides one. Without
     * groups or a cell map the list is empty and SAVED_MAP is left untouched.
     */
    private NodeList collectGroupNodes(final LayoutGraph graph)
    {

        final NodeList nodes = new NodeList();
        if (GroupMembership.hasGroups(graph))
        {
            final NodeMap2 aliasMap = graph.getDataMap(GroupKeys.ALIAS_KEY);
            final NodeMap2 cellMap = graph.getDataMap(Grid.CELL_KEY);
            if (cellMap != null)
            {
                /*
                 * Group nodes with a spanning cell are collected to be hidden.
                 * Every other node is mapped to its outermost ancestor that
                 * does not belong to a chain of spanning groups.
                 */
                final GroupMembership membership = new GroupMembership(graph);
                final NodeMap groupMap = DataMapFactory.createNodeMap();
                for (NodeCursor nc = graph.nodeCursor(); nc.ok(); nc.next())
                {
                    final Node node = nc.node();
                    Node root = node;
                    // first get the cell group, if any, for the node.
                    final CellGroup cell = (CellGroup) cellMap.get(node);
                    if (membership.isGroup(node) && cell != null
                            && cell.isSpanning())
                    {
                        nodes.add(node);
                    }
                    else
                    {
                        // Example: a node whose parent P has a spanning cell and whose grandparent
                        // Q has a non-spanning cell or none maps to Q. If every ancestor is
                        // spanning, the walk ends at null and the node maps to null.
                        root = membership.getParent(node);
                        CellGroup nodeGroup = (root == null) ? null
                                : (CellGroup) cellMap.get(root);
                        while (nodeGroup != null && nodeGroup.isSpanning())
                        {
                            root = membership.getParent(root);
                            nodeGroup = (root == null) ? null
                                    : (CellGroup) cellMap.get(root);
                        }
                        // The alias replaces the ancestor only when the ancestor exists and the
                        // alias map has an entry for it.
                        groupMap.set(node, (aliasMap == null || root == null || aliasMap
                                .get(root) == null) ? root
                                : aliasMap.get(root));
                    }
                }
                membership.dispose();
                graph.setDataMap(GroupKeys.SAVED_MAP, groupMap);
            }
        }
        return nodes;
    }

    /**
     * Reads the flags doLayout installed under IS_GROUP_KEY; without that map every node counts as
     * a non-group.
     */
    private static boolean isGroupNode(final Node node, final LayoutGraph graph)
    {
        final NodeMap2 groups = graph.getDataMap(GroupKeys.IS_GROUP_KEY);
        if (groups == null)
        {
            return false;
        }
        return groups.getBool(node);
    }

    /**
     * Builds a matrix indexed by column and row holding the cell of each
     * non-group node.
     */
    private static CellGroup[][] buildCellMatrix(final LayoutGraph graph)
    {
        // Called from computeGrid after createCellLayout, so the cells read from CELL_KEY belong
        // to the transformed grid. Returns null when no grid is found.
        final Grid grid = Grid.getGrid(graph);
        if (grid == null)
        {
            return null;
        }
        // Indexed by column index, then row index. Flagged group nodes are skipped, so only cells
        // of other nodes claim slots.
        final CellGroup[][] matrix = new CellGroup[grid.getColumns().size()][grid
                .getRows().size()];
        final NodeMap2 cells = graph.getDataMap(Grid.CELL_KEY);
        for (NodeCursor nc = graph.nodeCursor(); nc.ok(); nc.next())
        {
            final Node node = nc.node();
            final CellGroup cell = (CellGroup) cells.get(node);
            if (cell == null || isGroupNode(node, graph))
            {
                continue;
            }
            for (final Iterator it = cell.getEntries().iterator(); it.hasNext();)
            {
                final CellGroupEntry entry = (CellGroupEntry) it
                        .next();
                // One cell may claim a slot repeatedly, for instance through several nodes that
                // share it. Two unequal cells on the same column and row make the assignment
                // invalid and abort the layout with an IllegalArgumentException.
                final CellGroup existing = matrix[entry.getColumn().getIndex()][entry
                        .getRow().getIndex()];
                if (existing == null)
                {
                    matrix[entry.getColumn().getIndex()][entry.getRow().getIndex()] = cell;
                }
                else if (!existing.equals(cell))
                {
                    throw new IllegalArgumentException("Grid assignment is not valid!");
                }
            }
        }
        return matrix;
    }

    /**
     * Creates a lane for every used column. Unused columns are merged into the
     * lane of the next used column, trailing ones into the last lane.
     */
    private void computeGrid(final Grid grid, final LayoutGraph graph)
    {
        // The matrix is built before any lanes exist; createSpans reads it per column once every
        // lane has been made.
        final CellGroup[][] cellMatrix = buildCellMatrix(graph);
        nodeToCell = new HashMap();
        cellToChain = new HashMap();
        final CellBuilder builder = new CellBuilder();
        lastChain = null;
        final HashSet usedColumns = new HashSet();
        usedColumns.add(null);
        final NodeMap2 cells = graph.getDataMap(Grid.CELL_KEY);
        // A column counts as used when an unflagged node, or a flagged group whose cell is not
        // spanning, has its cell anchored there. Spanning group cells do not make their column
        // used.
        for (NodeCursor nc = graph.nodeCursor(); nc.ok(); nc.next())
        {
            final Node node = nc.node();
            final CellGroup cell = (CellGroup) cells.get(node);
            if (cell != null && (!isGroupNode(node, graph) || !cell.isSpanning()))
            {
                usedColumns.add(cell.getColumnAnchor());
            }
        }
        final HashMap laneToColumn = new HashMap();
        final NodeList2 columns = grid.getColumns();
        if (columns != null && !columns.isEmpty())
        {
            // The columns are sorted before chains are formed, because a chain is the run of
            // unused columns met while walking the list up to the next used one.
            ArraySorter.sort(columns, null);
            final Iterator it = columns.iterator();
            while (it.hasNext())
            {
                // collect the unused columns up to the next used one
                final NodeList2 chain = new NodeList2();
                double chainSize = 0.0;
                Column2 column = (Column2) it.next();
                boolean used;
                // Example with columns A used, B and C unused, D used and E unused: the first pass
                // makes lane 0 for A with an empty chain, and the second collects B and C and
                // makes lane 1 for D with that chain. The third collects E and runs out of columns
                // with E still unused, so used stays false and [E] becomes the trailing chain.
                while (true)
                {
                    if (!usedColumns.contains(column))
                    {
                        chainSize += column.getPreferredSize();
                        chain.add(column);
                        if (it.hasNext())
                        {
                            column = (Column2) it.next();
                            continue;
                        }
                    }
                    // Checked again because the loop also exits on the last column while it is
                    // still unused.
                    used = usedColumns.contains(column);
                    break;
                }
                if (used)
                {
                    // The lane is shifted by the preferred sizes of the chain before it. Column,
                    // lane and chain are linked in nodeToCell, laneToColumn and cellToChain for
                    // layoutGroups and createSpans, and lastRow ends as the last used column.
                    final Lane lane = builder.createCell(column);
                    lane.setMinX(lane.getMinX() + chainSize);
                    lane.setMaxX(lane.getMaxX() + chainSize);
                    cellToChain.put(lane, chain);
                    nodeToCell.put(column, lane);
                    laneToColumn.put(lane, column);
                    lastRow = column;
                }
                else
                {
                    // Only the final pass can end here, so this chain becomes lastChain. Its
                    // preferred size is added to the MinY and MaxX of the last used column's lane.
                    lastChain = chain;
                    final Lane lane = (Lane) nodeToCell.get(lastRow);
                    lane.setMinY(lane.getMinY() + chainSize);
                    lane.setMaxX(lane.getMaxX() + chainSize);
                }
            }
            // Spans are set only after all lanes exist, since a span names the lanes of other
            // columns.
            for (final Iterator laneIt = builder.getCells().iterator(); laneIt
                    .hasNext();)
            {
                final Lane lane = (Lane) laneIt.next();
                lane.setSpans(createSpans((Column2) laneToColumn.get(lane),
                        nodeToCell, cellMatrix));
            }
            // Each unflagged node with a cell gets the lane of its cell's anchor column, which is
            // always a used column; flagged group nodes get no entry.
            final NodeMap laneMap = DataMapFactory.createNodeMap();
            for (NodeCursor nc = graph.nodeCursor(); nc.ok(); nc.next())
            {
                final Node node = nc.node();
                final CellGroup cell = (CellGroup) cells.get(node);
                if (cell != null && !isGroupNode(node, graph))
                {
                    laneMap.set(node, (Lane) nodeToCell.get(cell.getColumnAnchor()));
                }
            }
            // The previous map under groupKey is kept in savedGroups so layoutGroups can restore
            // it once the core layouter has read the lanes.
            savedGroups = graph.getDataMap(groupKey);
            graph.setDataMap(groupKey, laneMap);
        }
    }

    /**
     * Determines for each row the first and last lane covered by the cell
     * occupying the given column in that row.
     */
    private static Lane.Span[] createSpans(final Column2 column,
            final HashMap columnToLane, final CellGroup[][] cellMatrix)
    {
        // Builds one span per row of the given column: for the cell in that slot, the lowest- and
        // highest-indexed of its columns that have a lane become lane indices. Example: a cell
        // covering columns 1 to 3 with column 2 unused yields the span from the lane of column 1
        // to the lane of column 3. Rows without a cell keep a null span.
        final CellGroup[] rowCells = cellMatrix[column.getIndex()];
        final Lane.Span[] spans = new Lane.Span[rowCells.length];
        for (int i = 0; i < rowCells.length; i++)
        {
            final CellGroup cell = rowCells[i];
            if (cell != null)
            {
                Column2 first = null;
                Column2 last = null;
                for (final Iterator it = cell.getEntries().iterator(); it.hasNext();)
                {
                    final Column2 entryColumn = ((CellGroupEntry) it
                            .next()).getColumn();
                    // Unused columns have no lane, so they cannot bound a span.
                    if (!columnToLane.containsKey(entryColumn))
                    {
                        continue;
                    }
                    if (first == null || first.getIndex() > entryColumn.getIndex())
                    {
                        first = entryColumn;
                    }
                    if (last == null || last.getIndex() < entryColumn.getIndex())
                    {
                        last = entryColumn;
                    }
                }
                final Lane firstLane = (Lane) columnToLane.get(first);
                final Lane lastLane = (Lane) columnToLane.get(last);
                spans[i] = new Lane.Span(firstLane.getIndex(), lastLane.getIndex());
            }
        }
        return spans;
    }

    /**
     * The orientation data sits in a map registered under orientationKey and keyed by the graph
     * itself; null when that map is absent.
     */
    private static OrientationData getOrientation(final LayoutGraph graph)
    {
        final NodeMap2 provider = graph.getDataMap(orientationKey);
        return provider == null ? null : (OrientationData) provider.get(graph);
    }

    /**
     * Creates a grid transformed according to the current orientation and
     * reassigns the cells of all nodes to it.
     * 
     * @param graph The graph to be laid out.
     * 
     * @param oldLayout The original grid.
     * @return the transformed grid with cell assignments.
     */
    private Grid createCellLayout(final LayoutGraph graph, final Grid oldLayout)
    {

        Grid newLayout = null;

        final OrientationData orientationData = getOrientation(graph);
        // Without orientation data the orientation is 0 and not reversed. Both maps are refilled
        // on each call: nodeToRow takes each original column to its transformed counterpart, and
        // nodeToColumn each original row, whichever axis the counterpart ends up on.
        orientation = orientationData == null ? (byte) 0
                : orientationData.orientation();
        reversed = (orientationData == null) ? false : orientationData
                .isReversed(orientationData.orientation());
        nodeToColumn = new HashMap();
        nodeToRow = new HashMap();

        final NodeMap2 currentCells = graph.getDataMap(Grid.CELL_KEY);
        final NodeMap newCells = DataMapFactory.createNodeMap();

        // Orientation 0 keeps columns as columns and rows as rows. When reversed, the column index
        // is mirrored and trailing inset and max size trade places: with 4 columns, index 1
        // becomes 3 - 1 = 2.
        if (orientation == 0)
        {
            final int maxColumns = oldLayout.getColumns().size() - 1;
            newLayout = new Grid(oldLayout.getRows().size(), oldLayout
                    .getColumns().size());
            for (Cursor2 cursor = oldLayout.getColumns().cursor(); cursor.ok(); cursor
                    .next())
            {
                final Column2 column = (Column2) cursor.current();
                final Column2 newColumn;
                if (reversed)
                {
                    newColumn = newLayout.getColumn(maxColumns - column.getIndex());
                    newColumn.setTrailingInset(column.getMaxSize());
                    newColumn.setMaxSize(column.getTrailingInset());
                }
                else
                {
                    newColumn = newLayout.getColumn(column.getIndex());
                    newColumn.setTrailingInset(column.getTrailingInset());
                    newColumn.setMaxSize(column.getMaxSize());
                }
                newColumn.setGroupId(column.getGroupId());
                newColumn.setPreferredSize(column.getPreferredSize());
                newColumn.setOrigin(column.getOrigin());
                nodeToRow.put(column, newColumn);
            }

            for (Cursor2 cursor = oldLayout.getRows().cursor(); cursor.ok(); cursor
                    .next())
            {
                final Column row = (Column) cursor.current();
                final Column newRow = newLayout.getRow(row.getIndex());
                newRow.setGroupId(row.getGroupId());
                newRow.setPreferredSize(row.getPreferredSize());
                newRow.setTrailingInset(row.getTrailingInset());
                newRow.setMaxSize(row.getMaxSize());
                newRow.setOrigin(row.getOrigin());
                nodeToColumn.put(row, newRow);
            }

            for (NodeCursor nodeCursor = graph.nodeCursor(); nodeCursor.ok(); nodeCursor
                    .next())
            {
                final Node node = nodeCursor.node();
                final CellGroup cell = (CellGroup) currentCells.get(node);
                if (cell != null)
                {

                    // For a spanning cell the mapped rows and columns are collected without
                    // duplicates, in the order the entries first name them, and a new cell over
                    // them is added to the transformed grid. The set detects repeats while the
                    // list keeps the order.
                    if (cell.isSpanning())
                    {
                        final Set columnLookup = new HashSet();
                        final NodeList2 columnList = new NodeList2();
                        final Set rowLookup = new HashSet();
                        final NodeList2 rowList = new NodeList2();
                        for (final Iterator iter = cell.getEntries().iterator(); iter
                                .hasNext();)
                        {
                            final CellGroupEntry entry = (CellGroupEntry) iter
                                    .next();

                            final Column rowindex = (Column) nodeToColumn
                                    .get(entry.getRow());
                            if (rowLookup.add(rowindex))
                            {
                                rowList.add(rowindex);
                            }
                            final Column2 columnindex = (Column2) nodeToRow
                                    .get(entry.getColumn());
                            if (columnLookup.add(columnindex))
                            {
                                columnList.add(columnindex);
                            }
                        }

                        newCells.set(node, newLayout.addCell(rowList,
                                columnList));
                    }
                    else
                    {
                        // A non-spanning cell is rebuilt from its row and column anchors alone.
                        newCells.set(node, newLayout.addCell((Column) nodeToColumn
                                .get(cell.getRowAnchor()), (Column2) nodeToRow
                                .get(cell.getColumnAnchor())));
                    }
                }
            }
        }
        else if (orientation == 1)
        {
            // Orientation 1 swaps axes: each original column becomes the row with the same index,
            // with trailing inset and max size traded. Each original row becomes a column,
            // mirrored when not reversed and with the two values traded when reversed.
            newLayout = new Grid(oldLayout.getColumns().size(), oldLayout
                    .getRows().size());

            for (Cursor2 cursor = oldLayout.getColumns().cursor(); cursor.ok(); cursor
                    .next())
            {
                final Column2 column = (Column2) cursor.current();
                final Column newRow = newLayout.getRow(column.getIndex());
                newRow.setGroupId(column.getGroupId());
                newRow.setPreferredSize(column.getPreferredSize());
                newRow.setTrailingInset(column.getMaxSize());
                newRow.setMaxSize(column.getTrailingInset());
                newRow.setOrigin(column.getOrigin());
                nodeToRow.put(column, newRow);
            }

            final int maxColumns = oldLayout.getRows().size() - 1;
            for (Cursor2 cursor = oldLayout.getRows().cursor(); cursor.ok(); cursor
                    .next())
            {
                final Column row = (Column) cursor.current();
                final Column2 newColumn;
                if (reversed)
                {
                    newColumn = newLayout.getColumn(row.getIndex());
                    newColumn.setTrailingInset(row.getMaxSize());
                    newColumn.setMaxSize(row.getTrailingInset());
                }
                else
                {
                    newColumn = newLayout.getColumn(maxColumns - row.getIndex());
                    newColumn.setTrailingInset(row.getTrailingInset());
                    newColumn.setMaxSize(row.getMaxSize());
                }

                newColumn.setGroupId(row.getGroupId());
                newColumn.setPreferredSize(row.getPreferredSize());
                newColumn.setOrigin(row.getOrigin());
                nodeToColumn.put(row, newColumn);

            }

            for (NodeCursor nodeCursor = graph.nodeCursor(); nodeCursor.ok(); nodeCursor
                    .next())
            {
                final Node node = nodeCursor.node();
                final CellGroup cell = (CellGroup) currentCells.get(node);
                if (cell != null)
                {

                    if (cell.isSpanning())
                    {
                        final Set columnLookup = new HashSet();
                        final NodeList2 columnList = new NodeList2();
                        final Set rowLookup = new HashSet();
                        final NodeList2 rowList = new NodeList2();
                        for (final Iterator iter = cell.getEntries().iterator(); iter
                                .hasNext();)
                        {
                            final CellGroupEntry entry = (CellGroupEntry) iter
                                    .next();

                            // With swapped axes, an entry's column selects the new row and its row
                            // selects the new column.
                            final Column rowindex = (Column) nodeToRow
                                    .get(entry.getColumn());
                            if (rowLookup.add(rowindex))
                            {
                                rowList.add(rowindex);
                            }
                            final Column2 columnindex = (Column2) nodeToColumn
                                    .get(entry.getRow());
                            if (columnLookup.add(columnindex))
                            {
                                columnList.add(columnindex);
                            }
                        }
                        newCells.set(node, newLayout.addCell(rowList,
                                columnList));
                    }
                    else
                    {
                        // not spanning.
                        newCells.set(node, newLayout.addCell((Column) nodeToRow
                                .get(cell.getColumnAnchor()), (Column2) nodeToColumn
                                .get(cell.getRowAnchor())));
                    }
                }
            }

        }
        else if (orientation == 3)
        {
            // Orientation 3 also swaps axes: original columns become rows with a mirrored index in
            // every case. Original rows become columns, mirrored only when reversed, with trailing
            // inset and max size traded only when not reversed.
            newLayout = new Grid(oldLayout.getColumns().size(), oldLayout
                    .getRows().size());
            final int maxRows = oldLayout.getColumns().size() - 1;
            for (Cursor2 cursor = oldLayout.getColumns().cursor(); cursor.ok(); cursor
                    .next())
            {
                final Column2 column = (Column2) cursor.current();
                final Column newrow = newLayout.getRow(maxRows
                        - column.getIndex());
                newrow.setGroupId(column.getGroupId());
                newrow.setPreferredSize(column.getPreferredSize());
                newrow.setTrailingInset(column.getTrailingInset());
                newrow.setMaxSize(column.getMaxSize());
                newrow.setOrigin(column.getOrigin());
                nodeToRow.put(column, newrow);
            }

            final int maxColumns = oldLayout.getRows().size() - 1;
            for (Cursor2 cursor = oldLayout.getRows().cursor(); cursor.ok(); cursor
                    .next())
            {
                final Column row = (Column) cursor.current();
                final Column2 newcolumn;
                if (reversed)
                {
                    newcolumn = newLayout.getColumn(maxColumns
                            - row.getIndex());
                    newcolumn.setTrailingInset(row.getTrailingInset());
                    newcolumn.setMaxSize(row.getMaxSize());
                }
                else
                {
                    newcolumn = newLayout.getColumn(row.getIndex());
                    newcolumn.setTrailingInset(row.getMaxSize());
                    newcolumn.setMaxSize(row.getTrailingInset());
                }

                newcolumn.setGroupId(row.getGroupId());
                newcolumn.setPreferredSize(row.getPreferredSize());
                newcolumn.setOrigin(row.getOrigin());

                nodeToColumn.put(row, newcolumn);
            }

            for (NodeCursor nodeCursor = graph.nodeCursor(); nodeCursor.ok(); nodeCursor
                    .next())
            {
                final Node node = nodeCursor.node();
                final CellGroup cell = (CellGroup) currentCells.get(node);
                if (cell != null)
                {

                    if (cell.isSpanning())
                    {
                        final Set columnLookup = new HashSet();
                        final NodeList2 columnList = new NodeList2();
                        final Set rowLookup = new HashSet();
                        final NodeList2 rowList = new NodeList2();
                        for (final Iterator iter = cell.getEntries().iterator(); iter
                                .hasNext();)
                        {
                            final CellGroupEntry entry = (CellGroupEntry) iter
                                    .next();

                            final Column rowindex = (Column) nodeToRow
                                    .get(entry.getColumn());
                            if (rowLookup.add(rowindex))
                            {
                                rowList.add(rowindex);
                            }
                            final Column2 columnindex = (Column2) nodeToColumn
                                    .get(entry.getRow());
                            if (columnLookup.add(columnindex))
                            {
                                columnList.add(columnindex);
                            }
                        }

                        newCells.set(node, newLayout.addCell(rowList,
                                columnList));
                    }
                    else
                    {
                        // not spanning.
                        newCells.set(node, newLayout.addCell((Column) nodeToRow
                                .get(cell.getColumnAnchor()), (Column2) nodeToColumn
                                .get(cell.getRowAnchor())));
                    }
                }
            }
        }
        else if (orientation == 2)
        {
            // Orientation 2 keeps both axes. Columns are mirrored and have trailing inset and max
            // size traded unless reversed, and rows are always mirrored with the two values
            // traded.
            newLayout = new Grid(oldLayout.getRows().size(), oldLayout
                    .getColumns().size());
            final int maxRows = oldLayout.getColumns().size() - 1;
            for (Cursor2 cursor = oldLayout.getColumns().cursor(); cursor.ok(); cursor
                    .next())
            {
                final Column2 column = (Column2) cursor.current();
                final Column2 newColumn;
                if (reversed)
                {
                    newColumn = newLayout.getColumn(column.getIndex());
                    newColumn.setTrailingInset(column.getTrailingInset());
                    newColumn.setMaxSize(column.getMaxSize());
                }
                else
                {
                    newColumn = newLayout.getColumn(maxRows - column.getIndex());
                    newColumn.setTrailingInset(column.getMaxSize());
                    newColumn.setMaxSize(column.getTrailingInset());
                }
                newColumn.setGroupId(column.getGroupId());
                newColumn.setPreferredSize(column.getPreferredSize());
                newColumn.setOrigin(column.getOrigin());
                nodeToRow.put(column, newColumn);
            }
            final int maxColumns = oldLayout.getRows().size() - 1;
            for (Cursor2 cursor = oldLayout.getRows().cursor(); cursor.ok(); cursor
                    .next())
            {
                final Column row = (Column) cursor.current();
                final Column newRow = newLayout.getRow(maxColumns
                        - row.getIndex());
                newRow.setGroupId(row.getGroupId());
                newRow.setPreferredSize(row.getPreferredSize());
                newRow.setTrailingInset(row.getMaxSize());
                newRow.setMaxSize(row.getTrailingInset());
                newRow.setOrigin(row.getOrigin());
                nodeToColumn.put(row, newRow);
            }

            for (NodeCursor nodeCursor = graph.nodeCursor(); nodeCursor.ok(); nodeCursor
                    .next())
            {
                final Node node = nodeCursor.node();
                final CellGroup cell = (CellGroup) currentCells.get(node);
                if (cell != null)
                {

                    if (cell.isSpanning())
                    {
                        final Set columnLookup = new HashSet();
                        final NodeList2 columnList = new NodeList2();
                        final Set rowLookup = new HashSet();
                        final NodeList2 rowList = new NodeList2();
                        for (final Iterator iter = cell.getEntries().iterator(); iter
                                .hasNext();)
                        {
                            final CellGroupEntry entry = (CellGroupEntry) iter
                                    .next();

                            final Column rowindex = (Column) nodeToColumn
                                    .get(entry.getRow());
                            if (rowLookup.add(rowindex))
                            {
                                rowList.add(rowindex);
                            }
                            final Column2 columnindex = (Column2) nodeToRow
                                    .get(entry.getColumn());
                            if (columnLookup.add(columnindex))
                            {
                                columnList.add(columnindex);
                            }
                        }
                        newCells.set(node, newLayout.addCell(rowList,
                                columnList));
                    }
                    else
                    {
                        // not spanning.
                        newCells
                                .set(node, newLayout.addCell((Column) nodeToColumn
                                        .get(cell.getRowAnchor()),
                                        (Column2) nodeToRow.get(cell
                                                .getColumnAnchor())));
                    }
                }
            }
        }

        // Both replacements are published on the graph, so every later step of doLayout sees
        // transformed cells; doLayout puts the originals back at its end.
        graph.setDataMap(Grid.CELL_KEY, newCells);
        graph.setDataMap(Grid.ORDER_KEY, Converter.toNodeMap(newLayout));
        return newLayout;
    }

    /**
     * Creates and collects the lanes.
     */
    private static final class CellBuilder
    {

        /**
         * Lanes in creation order; a lane's index equals its position in this list.
         */
        private final ArrayList cells = new ArrayList();
        /**
         * A read-only view over cells that reflects later additions, handed out by getCells.
         */
        private final Collection cellView = Collections.unmodifiableCollection(cells);

        CellBuilder()
        {

        }

        /**
         * Creates a new lane for the given column.
         * @param c the column of the lane.
         * @return the constructed lane.
         */
        Lane createCell(final Column2 c)
        {
            // The index is the number of lanes made so far, so lanes are numbered 0, 1, 2 in the
            // order computeGrid meets used columns. MaxX, MinX, MinY and MaxY are seeded from the
            // column's preferred size, max size, trailing inset and origin, and computeGrid may
            // then shift them by chain sizes.
            final int pos = cells.size();
            final Lane cell = new Lane(new Integer(pos));
            cell.setIndex(pos);
            cell.setSpanning(true);
            cell.setMaxX(c.getPreferredSize());
            cell.setMinX(c.getMaxSize());
            cell.setMinY(c.getTrailingInset());
            cell.setMaxY(c.getOrigin());
            cells.add(cell);
            return cell;
        }

        Collection getCells()
        {

            return cellView;
        }
    }
}
