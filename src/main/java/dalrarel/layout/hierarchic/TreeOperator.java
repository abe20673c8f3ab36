/*
 * Edits the column and row structure of a TableNode (reparenting, reordering, inserting and
 * resizing items) and moves the graph nodes and edge bends inside the table so they stay where
 * they were relative to the cells. Each public edit finds the table's graph and opens a
 * beginChange/endChange bracket. It backs up the table node's realizer, then runs an inner method
 * on the realizer the graph now holds; when that is a different TableNode, the target items are
 * first located in it by index path. Inner methods record geometry before and after the model
 * change, gather contents in strips of the table through collectBendsAndEdgesWithin, and move them
 * through shiftBends. A true rtl or fromLeft flag selects the x axis (columns) and false selects
 * the y axis (rows). The static TableNode.stopEarly flag changes control flow throughout: many
 * branches return when it is clear and fall through to further steps when it is set.
 */
package dalrarel.layout.hierarchic;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;

import dalrarel.graph.geom.Insets2;
import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import dalrarel.dropsupport.Bend;
import dalrarel.dropsupport.BendCursor;
import dalrarel.dropsupport.Snapshot;
import dalrarel.dropsupport.EdgeRealizer;
import dalrarel.dropsupport.Canvas;
import dalrarel.dropsupport.HitSelection;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.dropsupport.ProxyNodeRealizer;
import dalrarel.dropsupport.Graph2D;
import dalrarel.view.realizer.AutoBoundsFeature;
import dalrarel.view.realizer.ConstraintSolver;
import dalrarel.layout.hierarchic.TableNode.ColumnItem;
import dalrarel.layout.hierarchic.TableNode.ColumnParent;
import dalrarel.layout.hierarchic.TableNode.ItemGroup;
import dalrarel.layout.hierarchic.TableNode.RowItem;
import dalrarel.layout.hierarchic.TableNode.RowParent;

/**
 * Its only state is the autoBoundsEnabled flag; every other value comes from the table and graph
 * passed to each call.
 */
public class TreeOperator
{

    /**
     * Operator-wide switch read by collectBendsAndEdgesWithin. When true, every bend inside a box
     * is collected; when false, only bends of edges whose two end nodes were both collected. It is
     * separate from the table's own AutoBoundsFeature.
     */
    private boolean autoBoundsEnabled = true;

    /**
     * Despite the name, only collects contents. With rtl true the strip runs from x = ref for
     * length units across the full table height; otherwise it runs from y = ref across the full
     * table width. For example, rtl with ref 150 and length 200 on a table at y 0, height 300
     * collects the box (150, 0, 200, 300).
     */
    private void routeSegment(TableNode table, double ref, double length, NodeList nodes, Snapshot bends, boolean rtl)
    {
        if (rtl) {
            collectBendsAndEdgesWithin(table.getNode(), new Rectangle2D.Double(ref, table.getY(), length, table.getHeight()), nodes, bends);
            // With TableNode.stopEarly clear, only the vertical strip is collected. With it set,
            // the horizontal strip is gathered into the same lists as well.
            if (!TableNode.stopEarly) return;
        }
        collectBendsAndEdgesWithin(table.getNode(), new Rectangle2D.Double(table.getX(), ref, table.getWidth(), length), nodes, bends);
    }

    /**
     * Moves the given nodes and bends by shift along the axis chosen by rtl, recording undo state
     * first. Backing up the realizers can replace the bend objects the caller collected, so the
     * bends to move are looked up again on the realizers the graph holds afterwards.
     */
    private void shiftBends(TableNode table, NodeList nodes, Snapshot bends, double shift, boolean rtl)
    {
        Snapshot shiftBends = new Snapshot();
        Graph2D g = getGraphOf(table);
        // A table not placed in a graph has no contents to move, so nothing happens.
        if (g == null) return;
        // The backups and the later moves run inside one change bracket. endChange in the finally
        // block closes it even if a backup throws.
        g.beginChange();
        try
        {
            // Node realizers are backed up before any node is moved by moveBy below.
            g.backupNodeRealizers(nodes.nodes());
            HashSet srcBends = new HashSet();
            EdgeList newEdges = new EdgeList();
            HashMap src2copy = new HashMap();
            // Seeding a null key means a bend whose getEdge() is null passes the containsKey test,
            // so no null edge is ever added to newEdges.
            src2copy.put(null, null);
            // Records each collected bend by identity and each distinct owning edge once, with the
            // realizer it had before the backup.
            for (BendCursor e = bends.bends(); e.ok(); e.next())
            {
                Bend b = e.bend();
                srcBends.add(b);
                Edge srcEdge = b.getEdge();
                if (!src2copy.containsKey(srcEdge))
                {
                    // Keeps the pre-backup realizer, so its bend cursor can later be paired with
                    // the post-backup one.
                    src2copy.put(srcEdge, g.getEdgeRealizer(srcEdge));
                    newEdges.add(srcEdge);
                }
            }
            g.backupEdgeRealizers(newEdges.edges());
            // the bends were collected on the realizers in place before the backup;
            // find their counterparts on the realizers the graph holds now
            for (EdgeCursor e = newEdges.edges(); e.ok(); e.next())
            {
                Edge srcEdge = e.edge();
                BendCursor tb = g.getEdgeRealizer(srcEdge).bends();
                BendCursor scb = ((EdgeRealizer)src2copy.get(srcEdge)).bends();
                // Walks old and new bend lists in step and stops at the shorter one. The mapping
                // relies on both realizers listing their bends in the same order, so the i-th old
                // bend corresponds to the i-th new bend.
                for (; scb.ok() && tb.ok(); scb.next(), tb.next())
                {
                    if (srcBends.contains(scb.bend())) shiftBends.add(tb.bend());
                }
            }
        }
        finally
        {
            g.endChange();
        }
        // rtl moves along x. Unless TableNode.stopEarly is set, the method returns here, so the y
        // move below runs only for the non-rtl case or when the flag is set.
        if (rtl)
        {
            moveBy(g, nodes, shiftBends, shift, 0.0);
            if (!TableNode.stopEarly) return;
        }
        moveBy(g, nodes, shiftBends, 0.0, shift);
    }

    /**
     * Public helper that translates every node realizer in nodes and every bend in bends by (dx,
     * dy). Empty lists are skipped. A node moved this way carries its own geometry, and bends are
     * set point by point.
     */
    public void moveBy(Graph2D graph, NodeList nodes, Snapshot bends, double dx, double dy)
    {
        if (!nodes.isEmpty())
        {
            for (NodeCursor e = nodes.nodes(); e.ok(); )
            {
                graph.getNodeRealizer(e.node()).moveBy(dx, dy);
                e.next();
                // When TableNode.stopEarly is set, only the first node is moved and the bends are
                // left untouched.
                if (TableNode.stopEarly) return;
            }
        }
        if (!bends.isEmpty())
        {
            for (BendCursor e = bends.bends(); e.ok(); )
            {
                Bend b = e.bend();
                b.setLocation(b.getX() + dx, b.getY() + dy);
                e.next();
                // When TableNode.stopEarly is set, only the first bend is moved.
                if (TableNode.stopEarly) return;
            }
        }
    }

    /**
     * Moves a column under newParent, which is either a ColumnItem or the table's root group.
     * Graph contents in the column travel with it, and the contents beside it are shifted to close
     * or open the gap.
     */
    public void reparentColumn(ColumnItem column, ColumnParent newParent)
    {
        TableNode table = TableNode.getTableOfColumn(column);
        Graph2D g = getGraphOf(table);
        // Without a graph only the model changes. The table's auto-bounds feature is paused around
        // moveTo and restored in finally, even on failure.
        if (g == null)
        {
            boolean autoBounds = isAutoBoundsActive(table);
            if (autoBounds)
            {
                setAutoBoundsActive(table, false);
            }
            try
            {
                column.moveTo(newParent);
            }
            finally
            {
                if (autoBounds) setAutoBoundsActive(table, true);
            }
            return;
        }
        g.beginChange();
        try
        {
            Node n = table.getNode();
            // Backing up the table node's realizer can leave the graph holding a different
            // realizer object, which is why it is looked up again below.
            g.backupNodeRealizers(new NodeList(n).nodes());
            NodeRealizer r = getRealizerOf(g, n);
            // The graph still holds this very table (directly or behind a proxy), so the edit runs
            // on it. Unless TableNode.stopEarly is set, the method returns here.
            if (r == table)
            {
                reparentColumnInner(table, column, newParent);
                if (!TableNode.stopEarly) return;
            }
            // The graph holds another TableNode. The column and the new parent are mapped to that
            // table by their index paths, and the edit is applied there instead. A realizer of any
            // other type leaves the model unchanged.
            if (r instanceof TableNode)
            {
                TableNode parentTable = (TableNode)r;
                // Scratch list shared by both lookups. Each lookup clears it first, so reuse only
                // saves an allocation. Java evaluates the arguments left to right.
                ArrayList path = new ArrayList();
                reparentColumnInner(parentTable, findHorizontalPeer(column, parentTable, path),
                    findHorizontalParentPeer(newParent, parentTable, path));
            }
        }
        finally
        {
            g.endChange();
        }
    }

    /**
     * Does the actual reparenting on one table with auto-bounds paused. It captures every size the
     * reparenting can change before moveTo and again after. It then passes the differences to
     * relocateAfterReparent and finally corrects for any change in column header height.
     */
    private void reparentColumnInner(TableNode table, ColumnItem column, ColumnParent newParent)
    {
        boolean autoBounds = isAutoBoundsActive(table);
        if (autoBounds)
        {
            setAutoBoundsActive(table, false);
        }
        try
        {
            NodeList nodes = new NodeList();
            Snapshot bends = new Snapshot();
            // Contents are collected from the column's old box before the move, while they still
            // sit inside it.
            Rectangle2D oldBox = column.getBounds();
            collectBendsAndEdgesWithin(table.getNode(), oldBox, nodes, bends);
            double headerHeight = table.getColumnHeaderHeight();
            NodeList contentNodes = new NodeList();
            Snapshot contentBends = new Snapshot();
            // Contents below the column header are recorded now, so they can be shifted vertically
            // if moving the column changes the header height.
            collectBendsAndEdgesWithin(table.getNode(),
                new Rectangle2D.Double(table.getX(), table.getY() + headerHeight, table.getWidth(), table.getHeight() - headerHeight),
                contentNodes, contentBends);
            ColumnParent oldParent = column.getParent();
            double oldParentWidth = 0.0;
            boolean oldParentSingle = false;
            double oldShrink = 0.0;
            // For an old ColumnItem parent, its width and whether the moving column is its only
            // child are taken before moveTo changes them.
            if (oldParent instanceof ColumnItem)
            {
                ColumnItem item = (ColumnItem)oldParent;
                oldParentWidth = item.getWidth();
                oldParentSingle = item.getColumnCount() == 1;
            }
            double newParentWidth = 0.0;
            if (newParent instanceof ColumnItem)
            {
                newParentWidth = ((ColumnItem)newParent).getWidth();
            }
            double oldWidth = column.getWidth();
            // After this call all column bounds reflect the new structure, but graph contents have
            // not moved yet.
            column.moveTo(newParent);
            double newWidth = column.getWidth();
            // Leaving the root group frees the column's full width. Leaving a nested parent frees
            // however much that parent narrowed. For example, a parent 120 wide that becomes 80
            // wide gives oldShrink 40.
            if (oldParent instanceof ItemGroup)
            {
                oldShrink = oldWidth;
            }
            else if (oldParent instanceof ColumnItem)
            {
                oldShrink = oldParentWidth - ((ColumnItem)oldParent).getWidth();
            }
            boolean newParentSingle = false;
            double newGrow = 0.0;
            // Mirrors oldShrink. newGrow is the column's width under the root group, or the amount
            // a nested new parent widened. newParentSingle is tested after the move, so it means
            // the moved column is now the parent's only child.
            if (newParent instanceof ItemGroup)
            {
                newGrow = newWidth;
            }
            else if (newParent instanceof ColumnItem)
            {
                ColumnItem item = (ColumnItem)newParent;
                newGrow = item.getWidth() - newParentWidth;
                newParentSingle = item.getColumnCount() == 1;
            }
            relocateAfterReparent(table, nodes, bends, newParent, newWidth, oldParentSingle, newParentSingle, oldShrink, newGrow,
                column.getBounds(), oldBox, true);
            double headerHeight2 = table.getColumnHeaderHeight();
            // A different header height means everything recorded below the old header moves down
            // by the difference. For example, a header going from 30 to 50 shifts that content by
            // 20.
            if (headerHeight2 != headerHeight)
            {
                shiftBends(table, contentNodes, contentBends, headerHeight2 - headerHeight, false);
            }
        }
        finally
        {
            if (autoBounds) setAutoBoundsActive(table, true);
        }
    }

    /**
     * Row counterpart of reparentColumn. The logic is the same, with row heights, the y axis and
     * the row header in place of widths, x and the column header.
     */
    public void reparentRow(RowItem row, RowParent newParent)
    {
        TableNode table = TableNode.getTableOfRow(row);
        Graph2D g = getGraphOf(table);
        if (g == null)
        {
            boolean autoBounds = isAutoBoundsActive(table);
            if (autoBounds)
            {
                setAutoBoundsActive(table, false);
            }
            try
            {
                row.moveTo(newParent);
            }
            finally
            {
                if (autoBounds) setAutoBoundsActive(table, true);
            }
            return;
        }
        g.beginChange();
        try
        {
            Node n = table.getNode();
            g.backupNodeRealizers(new NodeList(n).nodes());
            NodeRealizer r = getRealizerOf(g, n);
            if (r == table)
            {
                reparentRowInner(table, row, newParent);
                if (!TableNode.stopEarly) return;
            }
            if (r instanceof TableNode)
            {
                TableNode parentTable = (TableNode)r;
                ArrayList path = new ArrayList();
                reparentRowInner(parentTable, findVerticalPeer(row, parentTable, path),
                    findVerticalParentPeer(newParent, parentTable, path));
            }
        }
        finally
        {
            g.endChange();
        }
    }

    /**
     * Row counterpart of reparentColumnInner. Sizes are heights, and the header correction uses
     * the row header width and shifts content along x.
     */
    private void reparentRowInner(TableNode table, RowItem row, RowParent newParent)
    {
        boolean autoBounds = isAutoBoundsActive(table);
        if (autoBounds)
        {
            setAutoBoundsActive(table, false);
        }
        try
        {
            NodeList nodes = new NodeList();
            Snapshot bends = new Snapshot();
            Rectangle2D oldBox = row.getBounds();
            collectBendsAndEdgesWithin(table.getNode(), oldBox, nodes, bends);
            double headerWidth = table.getRowHeaderWidth();
            NodeList contentNodes = new NodeList();
            Snapshot contentBends = new Snapshot();
            // Records the content right of the row header, so it can follow a change in that
            // header's width.
            collectBendsAndEdgesWithin(table.getNode(),
                new Rectangle2D.Double(table.getX() + headerWidth, table.getY(), table.getWidth() - headerWidth, table.getHeight()),
                contentNodes, contentBends);
            RowParent oldParent = row.getParent();
            double oldParentHeight = 0.0;
            boolean oldParentSingle = false;
            double oldShrink = 0.0;
            if (oldParent instanceof RowItem)
            {
                RowItem item = (RowItem)oldParent;
                oldParentHeight = item.getHeight();
                oldParentSingle = item.getRowCount() == 1;
            }
            double newParentHeight = 0.0;
            if (newParent instanceof RowItem)
            {
                newParentHeight = ((RowItem)newParent).getHeight();
            }
            double oldHeight = row.getHeight();
            row.moveTo(newParent);
            double newHeight = row.getHeight();
            if (oldParent instanceof ItemGroup)
            {
                oldShrink = oldHeight;
            }
            else if (oldParent instanceof RowItem)
            {
                oldShrink = oldParentHeight - ((RowItem)oldParent).getHeight();
            }
            boolean newParentSingle = false;
            double newGrow = 0.0;
            if (newParent instanceof ItemGroup)
            {
                newGrow = newHeight;
            }
            else if (newParent instanceof RowItem)
            {
                RowItem item = (RowItem)newParent;
                newGrow = item.getHeight() - newParentHeight;
                newParentSingle = item.getRowCount() == 1;
            }
            // The final false tells relocateAfterReparent to work along y.
            relocateAfterReparent(table, nodes, bends, newParent, newHeight, oldParentSingle, newParentSingle, oldShrink, newGrow,
                row.getBounds(), oldBox, false);
            double headerWidth2 = table.getRowHeaderWidth();
            if (headerWidth2 != headerWidth)
            {
                // A header width change shifts the recorded content horizontally, hence rtl is
                // true here.
                shiftBends(table, contentNodes, contentBends, headerWidth2 - headerWidth, true);
            }
        }
        finally
        {
            if (autoBounds) setAutoBoundsActive(table, true);
        }
    }

    /**
     * Moves graph contents after an item has been reparented. oldBox and newBox are the item's
     * bounds before and after; size is its new extent; oldShrink and newGrow are how much the old
     * area closed and the new area opened. The branch depends on whether the old parent lost its
     * only child, whether the new parent gained its only child, and whether the item moved forward
     * (coord0 > coordOld0) or backward along the axis.
     */
    private void relocateAfterReparent(TableNode table, NodeList nodes, Snapshot bends, Object newParent, double size,
        boolean oldParentSingle, boolean newParentSingle, double oldShrink, double newGrow, Rectangle2D newBox,
        Rectangle2D oldBox, boolean rtl)
    {
        // Start and end coordinates of the item's new and old boxes, plus the table's far edge,
        // along the chosen axis.
        double coord0 = getStartCoord(newBox, rtl);
        double coordOld0 = getStartCoord(oldBox, rtl);
        double icoord = getEndCoord(newBox, rtl);
        double icoord0 = getEndCoord(oldBox, rtl);
        double tableEnd = getFarCoord(table, rtl);
        // The old parent had exactly one child before the move, so its slot does not close up the
        // way a sibling gap would.
        if (oldParentSingle)
        {
            if (newParentSingle)
            {
                // parentEnd is where the new parent ended before it grew: its current end minus
                // newGrow. Everything from there to the table's far edge shifts by newGrow.
                double parentEnd = getEndCoord(getSideRect(newParent, rtl), rtl) - newGrow;
                // Moving forward, the trailing strip is gathered and shifted before the dragged
                // contents move. Collection reads current positions, so this order decides which
                // items land in the strip.
                if (coord0 > coordOld0)
                {
                    NodeList sideNodes = new NodeList();
                    Snapshot sideBends = new Snapshot();
                    routeSegment(table, parentEnd, tableEnd - parentEnd, sideNodes, sideBends, rtl);
                    shiftBends(table, sideNodes, sideBends, newGrow, rtl);
                    shiftBends(table, nodes, bends, coord0 - coordOld0, rtl);
                    if (!TableNode.stopEarly) return;
                }
                // Moving backward, the dragged contents are shifted first and the trailing strip
                // is gathered afterwards.
                shiftBends(table, nodes, bends, coord0 - coordOld0, rtl);
                NodeList sideNodes = new NodeList();
                Snapshot sideBends = new Snapshot();
                routeSegment(table, parentEnd, tableEnd - parentEnd, sideNodes, sideBends, rtl);
                shiftBends(table, sideNodes, sideBends, newGrow, rtl);
                if (!TableNode.stopEarly) return;
            }
            // Only the old parent was single. Moving forward, everything from the item's new start
            // to the table's end is shifted on by size.
            if (coord0 > coordOld0)
            {
                NodeList sideNodes = new NodeList();
                Snapshot sideBends = new Snapshot();
                routeSegment(table, coord0, tableEnd - coord0, sideNodes, sideBends, rtl);
                shiftBends(table, sideNodes, sideBends, size, rtl);
                shiftBends(table, nodes, bends, coord0 - coordOld0, rtl);
                if (!TableNode.stopEarly) return;
            }
            // Moving backward, the strip between new and old starts is gathered and the dragged
            // contents move. The strip after the new end is then added to the same lists, so both
            // strips are shifted together by size.
            NodeList sideNodes = new NodeList();
            Snapshot sideBends = new Snapshot();
            routeSegment(table, coord0, coordOld0 - coord0, sideNodes, sideBends, rtl);
            shiftBends(table, nodes, bends, coord0 - coordOld0, rtl);
            routeSegment(table, icoord, tableEnd - icoord, sideNodes, sideBends, rtl);
            shiftBends(table, sideNodes, sideBends, size, rtl);
            if (!TableNode.stopEarly) return;
        }
        // Only the new parent is single. Its pre-growth end, parentEnd, splits the side contents
        // into the part that closes the old gap and the part that must make room for the growth.
        if (newParentSingle)
        {
            double parentEnd = getEndCoord(getSideRect(newParent, rtl), rtl) - newGrow;
            if (coord0 > coordOld0)
            {
                NodeList sideNodes = new NodeList();
                Snapshot sideBends = new Snapshot();
                // Forward move: contents from the old end up to the shrunken position of parentEnd
                // close the old gap by oldShrink. Contents past it then move by the net change
                // newGrow - oldShrink.
                routeSegment(table, icoord0, parentEnd - icoord0 + oldShrink, sideNodes, sideBends, rtl);
                shiftBends(table, sideNodes, sideBends, -oldShrink, rtl);
                sideNodes.clear();
                routeSegment(table, parentEnd + oldShrink, tableEnd - parentEnd, sideNodes, sideBends, rtl);
                shiftBends(table, sideNodes, sideBends, newGrow - oldShrink, rtl);
                shiftBends(table, nodes, bends, coord0 - coordOld0, rtl);
                if (!TableNode.stopEarly) return;
            }
            NodeList sideNodes = new NodeList();
            Snapshot sideBends = new Snapshot();
            // Backward move: contents between parentEnd and the old start make room by newGrow.
            // After the dragged contents move, those past the old end move by the net change.
            routeSegment(table, parentEnd, coordOld0 - parentEnd, sideNodes, sideBends, rtl);
            shiftBends(table, sideNodes, sideBends, newGrow, rtl);
            shiftBends(table, nodes, bends, coord0 - coordOld0, rtl);
            sideNodes.clear();
            routeSegment(table, icoord0, tableEnd + oldShrink - newGrow - icoord0, sideNodes, sideBends, rtl);
            shiftBends(table, sideNodes, sideBends, newGrow - oldShrink, rtl);
            if (!TableNode.stopEarly) return;
        }
        // Plain sibling-to-sibling case. For example, a column 50 wide moving from 100..150 to
        // 300..350 collects the strip 150..350, moves the dragged contents by +200 and the strip
        // by -50.
        if (coord0 > coordOld0)
        {
            NodeList sideNodes = new NodeList();
            Snapshot sideBends = new Snapshot();
            routeSegment(table, icoord0, icoord - icoord0, sideNodes, sideBends, rtl);
            shiftBends(table, nodes, bends, coord0 - coordOld0, rtl);
            shiftBends(table, sideNodes, sideBends, -size, rtl);
            if (!TableNode.stopEarly) return;
        }
        // Backward counterpart: the strip from the new start to the old start makes room by +size,
        // and the dragged contents move by the (negative) start difference.
        NodeList sideNodes = new NodeList();
        Snapshot sideBends = new Snapshot();
        routeSegment(table, coord0, coordOld0 - coord0, sideNodes, sideBends, rtl);
        shiftBends(table, sideNodes, sideBends, size, rtl);
        shiftBends(table, nodes, bends, coord0 - coordOld0, rtl);
    }

    /**
     * Moves a row to another index within its parent and relocates graph contents to match. An
     * unchanged index does nothing.
     */
    public void setVerticalIndex(RowItem rowItem, int newIndex)
    {
        TableNode table = TableNode.getTableOfRow(rowItem);
        int oldIndex = rowItem.getIndex();
        if (oldIndex != newIndex)
        {
            Graph2D g = getGraphOf(table);
            // Without a graph only the model index changes.
            if (g == null)
            {
                rowItem.setIndex(newIndex);
                if (!TableNode.stopEarly) return;
            }

            boolean layerRoot;
            g.beginChange();
            try
            {
                Node n = table.getNode();
                g.backupNodeRealizers(new NodeList(n).nodes());
                NodeRealizer r = getRealizerOf(g, n);
                // True when the graph's realizer for the node, after the backup, is this table
                // itself (possibly behind a proxy).
                layerRoot = r == table;
                if (layerRoot)
                {
                    reindexVertical(table, rowItem, oldIndex, newIndex);
                    if (!TableNode.stopEarly) return;
                }
                if ((r instanceof TableNode))
                {
                    TableNode parentTable = (TableNode)r;
                    // For another TableNode, the row at the same index path is used. The old and
                    // new indices are reused unchanged.
                    rowItem = findVerticalPeer(rowItem, parentTable);
                    reindexVertical(parentTable, rowItem, oldIndex, newIndex);
                }
            }
            finally
            {
                g.endChange();
            }
        }
    }

    /**
     * Applies the index change with the table's auto-bounds paused. It takes the row's bounds on
     * either side of setIndex, so relocateAfterReindex can compute the shifts.
     */
    private void reindexVertical(TableNode table, RowItem rowItem, int oldIndex, int newIndex)
    {
        boolean autoBounds = isAutoBoundsActive(table);
        if (autoBounds)
        {
            setAutoBoundsActive(table, false);
        }
        try
        {
            Rectangle2D oldBox = rowItem.getBounds();
            rowItem.setIndex(newIndex);
            Rectangle2D newBox = rowItem.getBounds();
            relocateAfterReindex(table, rowItem.getHeight(), oldIndex, newIndex, oldBox, newBox, false);
        }
        finally
        {
            // autoBounds is always true inside this branch, so the feature is switched back on.
            if (autoBounds) setAutoBoundsActive(table, autoBounds);
        }
    }

    /**
     * Column counterpart of setVerticalIndex: reorders a column within its parent and moves graph
     * contents along x.
     */
    public void setSideIndex(ColumnItem columnItem, int newIndex)
    {
        TableNode table = TableNode.getTableOfColumn(columnItem);
        int oldIndex = columnItem.getIndex();
        if (oldIndex != newIndex)
        {
            Graph2D g = getGraphOf(table);
            if (g == null)
            {
                columnItem.setIndex(newIndex);
                if (!TableNode.stopEarly) return;
            }

            boolean layerRoot;
            g.beginChange();
            try
            {
                Node n = table.getNode();
                g.backupNodeRealizers(new NodeList(n).nodes());
                NodeRealizer r = getRealizerOf(g, n);
                layerRoot = r == table;
                if (layerRoot)
                {
                    reindexHorizontal(table, columnItem, oldIndex, newIndex);
                    if (!TableNode.stopEarly) return;
                }
                if ((r instanceof TableNode))
                {
                    TableNode parentTable = (TableNode)r;
                    columnItem = findHorizontalPeer(columnItem, parentTable);
                    reindexHorizontal(parentTable, columnItem, oldIndex, newIndex);
                }
            }
            finally
            {
                g.endChange();
            }
        }
    }

    /**
     * Column counterpart of reindexVertical, passing the column's width and working along x.
     */
    private void reindexHorizontal(TableNode table, ColumnItem columnItem, int oldIndex, int newIndex)
    {

        boolean autoBounds = isAutoBoundsActive(table);
        if (autoBounds)
        {
            setAutoBoundsActive(table, false);
        }
        try
        {
            Rectangle2D oldBox = columnItem.getBounds();
            columnItem.setIndex(newIndex);
            Rectangle2D newBox = columnItem.getBounds();
            relocateAfterReindex(table, columnItem.getWidth(), oldIndex, newIndex, oldBox, newBox, true);
        }
        finally
        {
            if (autoBounds) setAutoBoundsActive(table, autoBounds);
        }
    }

    /**
     * Moves the contents of a reordered item and the siblings it passed. Contents are collected
     * from oldBox before anything moves. Side strips span only oldBox's extent across the axis,
     * via createSideRect.
     */
    private void relocateAfterReindex(TableNode table, double size, int oldIndex, int newIndex, Rectangle2D oldBox, Rectangle2D newBox, boolean rtl)
    {
        double coord0 = getStartCoord(newBox, rtl);
        double coordOld0 = getStartCoord(oldBox, rtl);
        double icoord0 = getEndCoord(oldBox, rtl);
        double icoord = getEndCoord(newBox, rtl);

        NodeList nodes = new NodeList();
        Snapshot bends = new Snapshot();
        collectBendsAndEdgesWithin(table.getNode(), oldBox, nodes, bends);
        // Forward move, for example a column 40 wide at 0..40 moved past a 60-wide sibling so it
        // now spans 60..100. The strip 40..100 shifts by -40 and the moved contents by +60.
        if (newIndex > oldIndex)
        {
            NodeList sideNodes = new NodeList();
            Snapshot sideBends = new Snapshot();
            collectBendsAndEdgesWithin(table.getNode(), createSideRect(oldBox, icoord0, icoord - icoord0, rtl), sideNodes, sideBends);
            shiftBends(table, sideNodes, sideBends, -size, rtl);
            // Unless TableNode.stopEarly is set, the moved contents shift and the method returns.
            // Otherwise control continues to the final shift below.
            if (!TableNode.stopEarly) {
                shiftBends(table, nodes, bends, coord0 - coordOld0, rtl);
                return;
            }
        }
        // Backward move: the siblings between the new start and the old start shift forward by
        // size, making room for the moved item.
        if (newIndex < oldIndex) {
            NodeList sideNodes = new NodeList();
            Snapshot sideBends = new Snapshot();
            collectBendsAndEdgesWithin(table.getNode(), createSideRect(oldBox, coord0, coordOld0 - coord0, rtl), sideNodes, sideBends);
            shiftBends(table, sideNodes, sideBends, size, rtl);
        }
        shiftBends(table, nodes, bends, coord0 - coordOld0, rtl);
    }

    /**
     * Builds a strip that starts at ref and runs length units along the chosen axis. Across the
     * axis it keeps sourceBox's extent: rtl keeps its y and height, and otherwise keeps its x and
     * width.
     */
    private static Rectangle2D createSideRect(Rectangle2D sourceBox, double ref, double length, boolean rtl)
    {
        return rtl ?
            new Rectangle2D.Double(ref, sourceBox.getY(), length, sourceBox.getHeight()) :
            new Rectangle2D.Double(sourceBox.getX(), ref, sourceBox.getWidth(), length);
    }

    /**
     * Inserts a new column at index under parent and shifts graph contents to make room. It
     * returns the created column, mapped into the graph's current TableNode when that differs from
     * this one.
     */
    public ColumnItem createHorizontalSide(ColumnParent parent, int index)
    {
        TableNode table = TableNode.getTableOfColumnParent(parent);
        Graph2D g = getGraphOf(table);
        if (g == null) return createHorizontalSideInner(table, parent, index);
        g.beginChange();
        try
        {
            Node n = table.getNode();
            g.backupNodeRealizers(new NodeList(n).nodes());
            NodeRealizer r = getRealizerOf(g, n);
            boolean layerRoot = r == table;
            if (layerRoot) return createHorizontalSideInner(table, parent, index);
            if ((r instanceof TableNode))
            {
                TableNode parentTable = (TableNode)r;
                parent = findHorizontalParentPeer(parent, parentTable);
                return createHorizontalSideInner(parentTable, parent, index);
            }
        }
        finally
        {
            g.endChange();
        }
        // Reached when the graph's realizer for the table node is neither this table nor any
        // TableNode.
        throw new IllegalStateException();
    }

    /**
     * Inserts the column with auto-bounds paused, measuring the table's right edge, the header
     * height and the parent's width before and after addColumn.
     */
    private ColumnItem createHorizontalSideInner(TableNode table, ColumnParent parent, int index)
    {
        boolean autoBounds = isAutoBoundsActive(table);
        if (autoBounds)
        {
            setAutoBoundsActive(table, false);
        }
        try
        {
            double tableMaxX, parentMaxX, parentMaxX2, dy;
            // tableMaxX is the table's right edge before insertion, so shifting strips end where
            // the old contents ended.
            tableMaxX = table.getX() + table.getWidth();
            dy = table.getColumnHeaderHeight();
            // Despite the names, parentMaxX and parentMaxX2 hold the parent's width; they are 0
            // for the root group.
            parentMaxX = parent instanceof ColumnItem ? ((ColumnItem)parent).getWidth() : 0;
            ColumnItem result = parent.addColumn(index);
            parentMaxX2 = parent instanceof ColumnItem ? ((ColumnItem)parent).getWidth() : 0;
            double dy2 = table.getColumnHeaderHeight();
                if (getGraphOf(table) != null)
                {
                    // With siblings present, the new column pushes everything from its left edge
                    // onward right by its own width. For example, a column at x 200, 80 wide, in a
                    // table ending at 500 shifts the strip 200..500 by +80.
                    if (parent.getColumnCount() > 1)
                    {
                        Rectangle2D newSideRect = result.getBounds();
                        NodeList nodes = new NodeList();
                        Snapshot bends = new Snapshot();
                        double x2 = newSideRect.getX();
                        collectBendsAndEdgesWithin(table.getNode(),
                            new Rectangle2D.Double(x2, table.getY(), tableMaxX - x2, table.getHeight()), nodes, bends);
                        shiftBends(table, nodes, bends, result.getWidth(), true);
                    }
                    else
                    {
                        // The new column is the parent's only child. Contents right of the new
                        // column's right edge shift by however much the parent widened.
                        Rectangle2D newSideRect = result.getBounds();
                        NodeList nodes = new NodeList();
                        Snapshot bends = new Snapshot();
                        double x2 = newSideRect.getMaxX();
                        collectBendsAndEdgesWithin(table.getNode(),
                            new Rectangle2D.Double(x2, table.getY(), tableMaxX - x2, table.getHeight()), nodes, bends);
                        shiftBends(table, nodes, bends, parentMaxX2 - parentMaxX, true);
                    }
                    // Inserting a column can deepen the column header. Contents below the old
                    // header then move down by the difference.
                    if (dy2 != dy)
                    {
                        NodeList nodes = new NodeList();
                        Snapshot bends = new Snapshot();
                        double y2 = table.getY() + dy;
                        collectBendsAndEdgesWithin(table.getNode(),
                            new Rectangle2D.Double(table.getX(), y2, table.getWidth(), table.getHeight() - dy), nodes, bends);
                        shiftBends(table, nodes, bends, dy2 - dy, false);
                    }
                }
                return result;
        }
        finally
        {
            if (autoBounds) setAutoBoundsActive(table, autoBounds);
        }
    }

    /**
     * Row counterpart of createHorizontalSide: inserts a row and returns it, mapped into the
     * graph's current TableNode when needed.
     */
    public RowItem createVerticalSide(RowParent parent, int index)
    {
        TableNode table = TableNode.getTableOfRowParent(parent);
        Graph2D g = getGraphOf(table);
        if (g == null) return createVerticalSideInner(table, parent, index);
        g.beginChange();
        try
        {
            Node n = table.getNode();
            g.backupNodeRealizers(new NodeList(n).nodes());
            NodeRealizer r = getRealizerOf(g, n);
            boolean layerRoot = r == table;
            if (layerRoot) return createVerticalSideInner(table, parent, index);
            if ((r instanceof TableNode))
            {
                TableNode parentTable = (TableNode)r;
                parent = findVerticalParentPeer(parent, parentTable);
                return createVerticalSideInner(parentTable, parent, index);
            }
        }
        finally
        {
            g.endChange();
        }
        throw new IllegalStateException();
    }

    /**
     * Row counterpart of createHorizontalSideInner, working on y for row insertion and on x for a
     * change in row header width.
     */
    private RowItem createVerticalSideInner(TableNode table, RowParent parent, int index)
    {

        boolean autoBounds = isAutoBoundsActive(table);
        if (autoBounds)
        {
            setAutoBoundsActive(table, false);
        }
        try
        {
            double tableMaxY = table.getY() + table.getHeight();
            double dx = table.getRowHeaderWidth();
            double parentMaxY = parent instanceof RowItem ? ((RowItem)parent).getHeight() : 0;
            RowItem result = parent.addRow(index);
            double parentMaxY2 = parent instanceof RowItem ? ((RowItem)parent).getHeight() : 0;
            double dx2 = table.getRowHeaderWidth();
                if (getGraphOf(table) != null)
                {
                    // Sibling insert: everything from the new row's top to the old table bottom
                    // moves down by the new row's height.
                    if (parent.getRowCount() > 1)
                    {

                        Rectangle2D newSideRect = result.getBounds();
                        NodeList nodes = new NodeList();
                        Snapshot bends = new Snapshot();
                        double y2 = newSideRect.getY();
                        collectBendsAndEdgesWithin(table.getNode(),
                            new Rectangle2D.Double(table.getX(), y2, table.getWidth(), tableMaxY - y2), nodes, bends);
                        shiftBends(table, nodes, bends, result.getHeight(), false);
                    }
                    else
                    {
                        Rectangle2D newSideRect = result.getBounds();
                        NodeList nodes = new NodeList();
                        Snapshot bends = new Snapshot();
                        double y3 = newSideRect.getMaxY();
                        collectBendsAndEdgesWithin(table.getNode(),
                            new Rectangle2D.Double(table.getX(), y3, table.getWidth(), tableMaxY - y3), nodes, bends);
                        shiftBends(table, nodes, bends, parentMaxY2 - parentMaxY, false);
                    }
                    // A wider row header pushes content right of the old header along x.
                    if (dx2 != dx)
                    {
                        NodeList nodes = new NodeList();
                        Snapshot bends = new Snapshot();
                        double x2 = table.getX() + dx;
                        collectBendsAndEdgesWithin(table.getNode(),
                            new Rectangle2D.Double(x2, table.getY(), table.getWidth() - dx, table.getHeight()), nodes, bends);
                        shiftBends(table, nodes, bends, dx2 - dx, true);
                    }
                }
                return result;
        }
        finally
        {
            if (autoBounds) setAutoBoundsActive(table, autoBounds);
        }
    }

    /**
     * Sets a row's height to size and moves contents below it. It returns false, changing nothing,
     * when size is below the smallest height the row and its ancestors allow; it returns true
     * after a resize.
     */
    public boolean resizeVerticalSide(RowItem side2Resize, double size, boolean minSize)
    {
        TableNode table = TableNode.getTableOfRow(side2Resize);
        double minHeight = computeVerticalMinSize(side2Resize);
        // For example, with a computed minimum of 70, a request for 60 is refused.
        if (minHeight > size)
        {
            return false;
        }
        Graph2D g = getGraphOf(table);
        if (g == null)
        {
            resizeVerticalSideInner(table, side2Resize, size, minSize);
            if (!TableNode.stopEarly) return true;
        }
        g.beginChange();
        try
        {
            Node n = table.getNode();
            g.backupNodeRealizers(new NodeList(n).nodes());
            NodeRealizer r = getRealizerOf(g, n);
            if (r == table) {
                resizeVerticalSideInner(table, side2Resize, size, minSize);
                if (!TableNode.stopEarly) return true;
            }
            if ((r instanceof TableNode)) {
                TableNode parentTable = (TableNode)r;
                side2Resize = findVerticalPeer(side2Resize, parentTable);
                resizeVerticalSideInner(parentTable, side2Resize, size, minSize);
                if (!TableNode.stopEarly) return true;
            }
            // Reached when the graph's realizer is not a TableNode; endChange still runs.
            throw new IllegalStateException();
        }
        finally
        {
            g.endChange();
        }
    }

    /**
     * Grows or shrinks the row by dy = size - current height. Every ancestor RowItem changes by
     * the same dy, so nesting stays consistent. The table frame changes by dy as well.
     */
    private void resizeVerticalSideInner(TableNode table, RowItem side2Resize, double size, boolean minSize)
    {

        boolean autoBounds = isAutoBoundsActive(table);
        if (autoBounds)
        {
            setAutoBoundsActive(table, false);
        }
        try
        {
            double dy = size - side2Resize.getHeight();
            Rectangle2D r = side2Resize.getBounds();
            // Walks up through RowItem parents until the root group. When TableNode.stopEarly is
            // set, only the row itself is resized.
            for (RowParent parent = side2Resize; parent instanceof RowItem; parent = ((RowItem)parent).getParent())
            {
                RowItem item = (RowItem)parent;
                item.setHeight(item.getHeight() + dy);
                if (TableNode.stopEarly) break;
            }
            NodeList nodes = new NodeList();
            Snapshot bends = new Snapshot();
            // minSize picks the strip start. True takes everything from the row's old top,
            // including the row's own contents; false takes only what lies below its old bottom.
            // For example, a row at y 100, 50 tall, grown to 80 with minSize false shifts
            // everything from 150 to the table bottom by 30.
            double y = minSize ? r.getY() : r.getY() + r.getHeight();
            collectBendsAndEdgesWithin(table.getNode(),
                new Rectangle2D.Double(table.getX(), y, table.getWidth(), table.getHeight() - y + table.getY()), nodes, bends);
            shiftBends(table, nodes, bends, dy, false);
            // Auto-resize is switched off just for setFrame, so the explicit height change is
            // applied as given, then the previous setting is restored.
            boolean autoResize = table.isAutoResize();
            table.setAutoResize(false);
            table.setFrame(table.getX(), table.getY(), table.getWidth(), table.getHeight() + dy);
            table.setAutoResize(autoResize);
        }
        finally
        {
            if (autoBounds) setAutoBoundsActive(table, autoBounds);
        }
    }

    /**
     * Returns the smallest height the row may take. minSize here holds the slack, meaning how much
     * the row may still shrink; it starts at the row's height minus its own minimum. Each ancestor
     * caps the slack by how far it can shrink without going below its children's total plus
     * insets, or below its own minimum.
     */
    double computeVerticalMinSize(RowItem side2Resize)
    {

        double minSize = side2Resize.getHeight() - side2Resize.getMinimumHeight();
        for (RowParent parent = side2Resize; parent instanceof RowItem; parent = ((RowItem)parent).getParent())
        {
            RowItem deepest = (RowItem)parent;
            Insets2 insets = deepest.getInsets();
            Iterator it = deepest.getChildren().iterator();
            // When TableNode.stopEarly is set, the method returns 0 on its first pass.
            if (TableNode.stopEarly) return 0.0D;
            double containedSize = 0.0D;
            while (it.hasNext()) {
                containedSize += ((RowItem)it.next()).getHeight();
            }

            if (insets != null) containedSize += insets.bottom + insets.top;
            // For ancestors, the children's total is reduced by the current slack, because the row
            // shrinking by that much shrinks the ancestor's content too. For example, with a row
            // 100 tall (minimum 30) inside a parent 150 tall with children totalling 150 and a
            // minimum of 120, the slack starts at 70.
            if (deepest != side2Resize) containedSize -= minSize;
            containedSize = Math.max(deepest.getMinimumHeight(), containedSize);
            // Continuing the example, the parent's contained size is 150 - 70 = 80, raised to its
            // minimum of 120. The slack becomes min(70, 150 - 120) = 30, so the method returns 100
            // - 30 = 70.
            minSize = Math.max(0.0D, Math.min(minSize, deepest.getHeight() - containedSize));
            if (TableNode.stopEarly) return side2Resize.getHeight() - minSize;
        }
        return side2Resize.getHeight() - minSize;
    }

    /**
     * Column counterpart of resizeVerticalSide. It returns false without changes when size is
     * below computeHorizontalMinSize, and true after the resize.
     */
    public boolean resizeHorizontalSide(ColumnItem side2Resize, double size, boolean minSize)
    {
        TableNode table = TableNode.getTableOfColumn(side2Resize);
        double minWidth = computeHorizontalMinSize(side2Resize);
        if (minWidth > size)
        {
            return false;
        }
        Graph2D g = getGraphOf(table);
        if (g == null)
        {
            resizeHorizontalSideInner(table, side2Resize, size, minSize);
            if (!TableNode.stopEarly) return true;
        }
        g.beginChange();
        try
        {
            Node n = table.getNode();
            g.backupNodeRealizers(new NodeList(n).nodes());
            NodeRealizer r = getRealizerOf(g, n);
            if (r == table) {
                resizeHorizontalSideInner(table, side2Resize, size, minSize);
                if (!TableNode.stopEarly) return true;
            }
            if ((r instanceof TableNode)) {
                TableNode parentTable = (TableNode)r;
                side2Resize = findHorizontalPeer(side2Resize, parentTable);
                resizeHorizontalSideInner(parentTable, side2Resize, size, minSize);
                if (!TableNode.stopEarly) return true;
            }
            throw new IllegalStateException();
        }
        finally
        {
            g.endChange();
        }
    }

    /**
     * Column counterpart of resizeVerticalSideInner: the column and all its ancestor ColumnItems
     * widen by dx, contents from the chosen x onward shift along x, and the table frame widens by
     * dx.
     */
    private void resizeHorizontalSideInner(TableNode table, ColumnItem side2Resize, double size, boolean minSize)
    {

        boolean autoBounds = isAutoBoundsActive(table);
        if (autoBounds)
        {
            setAutoBoundsActive(table, false);
        }
        try
        {
            double dx = size - side2Resize.getWidth();
            Rectangle2D r = side2Resize.getBounds();
            for (ColumnParent parent = side2Resize; parent instanceof ColumnItem; parent = ((ColumnItem)parent).getParent())
            {
                ColumnItem item = (ColumnItem)parent;
                item.setWidth(item.getWidth() + dx);
                if (TableNode.stopEarly) break;
            }
            NodeList nodes = new NodeList();
            Snapshot bends = new Snapshot();
            // minSize true starts the strip at the column's old left edge; false starts it at its
            // old right edge.
            double x = minSize ? r.getX() : r.getX() + r.getWidth();
            collectBendsAndEdgesWithin(table.getNode(),
                new Rectangle2D.Double(x, table.getY(), table.getWidth() - x + table.getX(), table.getHeight()), nodes, bends);
            shiftBends(table, nodes, bends, dx, true);
            boolean autoResize = table.isAutoResize();
            table.setAutoResize(false);
            table.setFrame(table.getX(), table.getY(), table.getWidth() + dx, table.getHeight());
            table.setAutoResize(autoResize);
        }
        finally
        {
            if (autoBounds) setAutoBoundsActive(table, autoBounds);
        }
    }

    /**
     * Column counterpart of computeVerticalMinSize, using widths, minimum widths and left plus
     * right insets. It returns the smallest width the column may take.
     */
    double computeHorizontalMinSize(ColumnItem side2Resize)
    {

        double minSize = side2Resize.getWidth() - side2Resize.getMinimumWidth();
        for (ColumnParent parent = side2Resize; parent instanceof ColumnItem; parent = ((ColumnItem)parent).getParent())
        {
            ColumnItem deepest = (ColumnItem)parent;
            Insets2 insets = deepest.getInsets();
            Iterator it = deepest.getChildren().iterator();
            if (TableNode.stopEarly) return 0.0D;
            double containedSize = 0.0D;
            while (it.hasNext()) {
                containedSize += ((ColumnItem)it.next()).getWidth();
            }

            if (insets != null) containedSize += insets.right + insets.left;
            if (deepest != side2Resize) containedSize -= minSize;
            containedSize = Math.max(deepest.getMinimumWidth(), containedSize);
            minSize = Math.max(0.0D, Math.min(minSize, deepest.getWidth() - containedSize));
            if (TableNode.stopEarly) return side2Resize.getWidth() - minSize;
        }
        return side2Resize.getWidth() - minSize;
    }

    /**
     * Reports the operator-wide flag, not the table's AutoBoundsFeature.
     */
    public boolean isAutoBoundsEnabled()
    {
        return autoBoundsEnabled;
    }

    public void setAutoBoundsEnabled(boolean autoBoundsEnabled)
    {
        this.autoBoundsEnabled = autoBoundsEnabled;
    }

    /**
     * Returns the bounds of a ColumnItem when rtl is true and of a RowItem otherwise. The cast
     * fails if sideItem is of the other kind, including the root group.
     */
    private static Rectangle2D getSideRect(Object sideItem, boolean rtl)
    {
        return rtl ?
            ((ColumnItem)sideItem).getBounds() :
            ((RowItem)sideItem).getBounds();
    }

    /**
     * The table's right edge for the x axis, or its bottom edge for the y axis.
     */
    private static double getFarCoord(NodeRealizer table, boolean rtl)
    {
        return rtl ?
            table.getX() + table.getWidth() :
            table.getY() + table.getHeight();
    }

    /**
     * Left edge when fromLeft is true, otherwise the top edge.
     */
    private static double getStartCoord(Rectangle2D box, boolean fromLeft)
    {
        return fromLeft ?
            box.getX() :
            box.getY();
    }

    /**
     * Right edge when fromRight is true, otherwise the bottom edge.
     */
    private static double getEndCoord(Rectangle2D box, boolean fromRight)
    {
        return fromRight ?
            box.getMaxX() :
            box.getMaxY();
    }

    /**
     * Returns null when the table has no node, which callers treat as having no graph contents to
     * move.
     */
    private Graph2D getGraphOf(TableNode table)
    {
        Node node = table.getNode();
        return node == null ? null : (Graph2D)node.getGraph();
    }

    /**
     * False when the table has no AutoBoundsFeature, so callers then neither pause nor restore
     * anything.
     */
    private boolean isAutoBoundsActive(TableNode table)
    {
        AutoBoundsFeature customFeature = table.getAutoBoundsFeature();
        return (customFeature != null) && customFeature.isAutoBoundsEnabled();
    }

    /**
     * Does nothing for a table without an AutoBoundsFeature.
     */
    private void setAutoBoundsActive(TableNode table, boolean active)
    {
        AutoBoundsFeature customFeature = table.getAutoBoundsFeature();
        if (customFeature != null) customFeature.setAutoBoundsEnabled(active);
    }

    /**
     * Adds to result every bend of every edge in the graph whose point lies inside box. A null
     * argument makes it return without adding anything.
     */
    public void collectBendsWithin(Graph2D graph, Rectangle2D box, Collection result)
    {
        if ((graph == null) || (box == null) || (result == null)) return;
        for (EdgeCursor e = graph.edges(); e.ok(); e.next())
        {
            Edge edge = e.edge();
            BendCursor bl = graph.getEdgeRealizer(edge).bends();
            while (bl.ok())
            {
                Bend bend = bl.bend();
                boolean inside = box.contains(bend.getX(), bend.getY());
                // When TableNode.stopEarly is set, the method returns at the first bend examined,
                // before adding it.
                if (TableNode.stopEarly) return;
                if (inside) result.add(bend);
                bl.next();
            }
        }
    }

    /**
     * Collects the nodes nested under rootNode in the graph's ConstraintSolver hierarchy whose
     * centers lie in box. Nothing is added when any input is null or the graph has no solver.
     */
    public void collectNodesWithin(Node rootNode, Rectangle2D box, Collection result)
    {
        Graph2D graph = rootNode == null ? null : (Graph2D)rootNode.getGraph();
        ConstraintSolver layerGraph = graph == null ? null : ConstraintSolver.getInstance(graph);
        if ((layerGraph != null) && (box != null) && (result != null))
        {
            collectNodeChildBends(layerGraph, rootNode, box, result);
        }
    }

    /**
     * Fills result with nodes under rootNode centred in box, then fills bendResult with bends
     * inside box. The bends are either all such bends in the graph, or only those on edges running
     * between two collected nodes, depending on isAutoBoundsEnabled.
     */
    private void collectBendsAndEdgesWithin(Node rootNode, Rectangle2D box, Collection result, Collection bendResult)
    {
        collectNodesWithin(rootNode, box, result);
        Graph2D graph = rootNode == null ? null : (Graph2D)rootNode.getGraph();
        if (isAutoBoundsEnabled())
        {
            collectBendsWithin(graph, box, bendResult);
            // Unless TableNode.stopEarly is set, the all-bends pass is the only one. With the flag
            // set, the edge-filtered pass also runs.
            if (!TableNode.stopEarly) return;
        }
        if ((graph == null) || (box == null) || (result == null) || (bendResult == null)) return;
        // The set holds everything in result, including anything the caller put there before this
        // call.
        HashSet nodeSet = new HashSet(result);
        for (EdgeCursor e = graph.edges(); e.ok(); e.next())
        {
            Edge edge = e.edge();
            // An edge qualifies only if both its ends were collected, so edges leaving the box
            // keep their bends.
            if ((nodeSet.contains(edge.source())) &&
                (nodeSet.contains(edge.target())))
            {
                BendCursor bl = graph.getEdgeRealizer(edge).bends();
                while (bl.ok())
                {
                    Bend bend = bl.bend();
                    boolean inside = box.contains(bend.getX(), bend.getY());
                    if (TableNode.stopEarly) return;
                    if (inside) bendResult.add(bend);
                    bl.next();
                }
            }
        }
    }

    /**
     * Despite the name, collects nodes rather than bends. Ordinary children and empty groups are
     * taken when their realizer's center lies in box. Non-empty groups are searched recursively
     * first.
     */
    private void collectNodeChildBends(ConstraintSolver layerGraph, Node parentNode, Rectangle2D box, Collection result)
    {
        Graph2D rootGraph = (Graph2D)parentNode.getGraph();
        NodeCursor e = layerGraph.getChildren(parentNode);
        while (e.ok())
        {
            Node rowOrNode = e.node();
            if (!layerGraph.isGroupNode(rowOrNode))
            {
                NodeRealizer r = rootGraph.getNodeRealizer(rowOrNode);
                if (box.contains(r.getCenterX(), r.getCenterY())) result.add(rowOrNode);
            }
            else
            {
                // A group is treated as empty when its child cursor starts out not ok.
                NodeCursor childNodes = layerGraph.getChildren(rowOrNode);
                if (!childNodes.ok())
                {
                    NodeRealizer r = rootGraph.getNodeRealizer(rowOrNode);
                    if (box.contains(r.getCenterX(), r.getCenterY())) result.add(rowOrNode);
                }
                else
                {
                    // The recursion fills a separate insertion-ordered set, so the group's direct
                    // children can be checked against it before anything reaches result.
                    LinkedHashSet tempResult = new LinkedHashSet();
                    collectNodeChildBends(layerGraph, rowOrNode, box, tempResult);
                    // the group itself is taken only if all of its children were taken
                    boolean ownerOnly = true;

                    for (; childNodes.ok(); childNodes.next()) {
                        if (!tempResult.contains(childNodes.node()))
                        {
                            ownerOnly = false;
                            break;
                        }
                    }

                    if (ownerOnly) result.add(rowOrNode);
                    // Descendants found in the group are added after the group itself, whether or
                    // not the group was taken.
                    result.addAll(tempResult);
                }
            }
            e.next();
            if (TableNode.stopEarly) break;
        }
    }

    /**
     * Finds the column in newTable at the same index path as oldItem. The path runs from oldItem
     * up to its top-level ancestor and is then replayed from newTable's root group downwards. For
     * example, a column at index 0 under a top-level column at index 2 maps to
     * root.getColumn(2).getColumn(0). It relies on newTable having a column at each of those
     * indices.
     */
    static TableNode.ColumnItem findHorizontalPeer(ColumnItem oldItem, TableNode newTable, List path)
    {
        path.clear();
        path.add(oldItem);
        ColumnParent parent;
        for (parent = oldItem.getParent(); (parent instanceof ColumnItem); parent = ((ColumnItem)parent).getParent()) {
            path.add(parent);
            if (TableNode.stopEarly) break;
        }
        // The path is walked from its end, so the top-level index is applied first.
        parent = newTable.getRootGroup();
        for (ListIterator it = path.listIterator(path.size()); it.hasPrevious(); ) {
            ColumnItem item = (ColumnItem)it.previous();
            parent = parent.getColumn(item.getIndex());
            if (TableNode.stopEarly) return (ColumnItem)parent;
        }

        return (ColumnItem)parent;
    }

    /**
     * Row counterpart of findHorizontalPeer, following row indices from newTable's root group.
     */
    static TableNode.RowItem findVerticalPeer(RowItem oldItem, TableNode newTable, List path)
    {
        path.clear();
        path.add(oldItem);
        RowParent parent;
        for (parent = oldItem.getParent(); (parent instanceof RowItem); parent = ((RowItem)parent).getParent()) {
            path.add(parent);
            if (TableNode.stopEarly) break;
        }
        parent = newTable.getRootGroup();
        for (ListIterator it = path.listIterator(path.size()); it.hasPrevious(); ) {
            RowItem item = (RowItem)it.previous();
            parent = parent.getRow(item.getIndex());
            if (TableNode.stopEarly) return (RowItem)parent;
        }

        return (RowItem)parent;
    }

    /**
     * The root group maps to newTable's root group; any other parent must be a ColumnItem and is
     * mapped by index path.
     */
    static ColumnParent findHorizontalParentPeer(ColumnParent parent, TableNode newTable, List path)
    {
        if ((parent instanceof ItemGroup)) return newTable.getRootGroup();
        return findHorizontalPeer((ColumnItem)parent, newTable, path);
    }

    static RowParent findVerticalParentPeer(RowParent parent, TableNode newTable, List path)
    {
        if ((parent instanceof ItemGroup)) return newTable.getRootGroup();
        return findVerticalPeer((RowItem)parent, newTable, path);
    }

    /**
     * Convenience overload that supplies its own scratch path.
     */
    static TableNode.ColumnItem findHorizontalPeer(ColumnItem oldItem, TableNode newTable)
    {
        return findHorizontalPeer(oldItem, newTable, new ArrayList());
    }

    static TableNode.RowItem findVerticalPeer(RowItem oldItem, TableNode newTable)
    {
        return findVerticalPeer(oldItem, newTable, new ArrayList());
    }

    static ColumnParent findHorizontalParentPeer(ColumnParent parent, TableNode newTable)
    {
        return findHorizontalParentPeer(parent, newTable, new ArrayList());
    }

    static RowParent findVerticalParentPeer(RowParent parent, TableNode newTable)
    {
        return findVerticalParentPeer(parent, newTable, new ArrayList());
    }

    /**
     * Returns the graph's realizer for the node, unwrapped to its delegate when it is a
     * ProxyNodeRealizer. The public edits compare this result with the table.
     */
    static NodeRealizer getRealizerOf(Graph2D table, Node tableNode)
    {
        NodeRealizer r = table.getNodeRealizer(tableNode);
        return (r instanceof ProxyNodeRealizer) ? ((ProxyNodeRealizer)r).getDelegate() : r;
    }

    /**
     * Hit test at (x, y) that includes targets in the search.
     */
    static HitSelection createHitInfo(Canvas canvas, double x, double y)
    {
        return createHitInfo(canvas, x, y, true);
    }

    /**
     * Delegates to the canvas, passing -1 as the third argument and the search4Targets flag
     * through.
     */
    static HitSelection createHitInfo(Canvas canvas, double x, double y, boolean search4Targets)
    {
        return canvas.getHitInfo(x, y, -1, search4Targets);
    }

    /**
     * Holds no setup; autoBoundsEnabled starts as true from its initializer.
     */
    public TreeOperator()
    {
    }
}
