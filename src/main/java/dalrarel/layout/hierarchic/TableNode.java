package dalrarel.layout.hierarchic;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.collections.NodeList;
import dalrarel.A.J.GenericNodeRealizer;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.graph.geom.Insets2;

/**
 * The realizer of a table (swimlane) node: its box holds rows stacked from top to bottom and
 * columns side by side, each of which may hold nested rows or columns. A row's left inset is its
 * header and a column's top inset is its header; the rows start below the deepest column header
 * and the columns right of the deepest row header.
 * <p>
 * Row heights and column widths are kept by the items. Adding or moving an item grows or shrinks
 * the box by the change of the content size; changing an item's size does not touch the box, the
 * caller sets it. With auto resize on, a new box size is handed to the last row and column.
 */
public class TableNode extends GenericNodeRealizer {
    // Flags of the obfuscated callers; they stay false.
    public static boolean controlFlag;
    public static boolean singlePass;
    public static boolean stopEarly;

    /** The size of a new row or column. */
    static final double DEFAULT_SIZE = 100;
    /** The smallest size of a new row or column. */
    static final double DEFAULT_MINIMUM_SIZE = 20;
    /** The header of a new row (its left inset) or column (its top inset). */
    static final double DEFAULT_HEADER = 20;

    private final ItemGroup table = new ItemGroup(this);
    private boolean autoResize = true;

    /** A table without rows and columns and with an empty box. */
    public TableNode() {
        // A new table's content size is 0 by 0. Adding one row of height 100 with its 20 header
        // makes the content 20 wide and 100 high, and the box grows to that.
        width = 0;
        height = 0;
    }

    /** A copy of the given realizer; the rows, columns and style of a table are copied too. */
    public TableNode(NodeRealizer r) {
        super(r);
        if (r instanceof TableNode) {
            TableNode t = (TableNode) r;
            autoResize = t.autoResize;
            // Both tables then hold the same Insets2 object; copyInto shares item insets in the
            // same way.
            table.insets = t.table.insets;
            // Copied with copyInto rather than add, so the box taken over by super(r) is not grown
            // again.
            for (int i = 0; i < t.table.rows.size(); i++) {
                ((Item) t.table.rows.get(i)).copyInto(table, table.rows);
            }
            for (int i = 0; i < t.table.columns.size(); i++) {
                ((Item) t.table.columns.get(i)).copyInto(table, table.columns);
            }
            for (Iterator it = t.getStyleProperties().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                setStyleProperty((String) e.getKey(), e.getValue());
            }
        }
    }

    public NodeRealizer createCopy(NodeRealizer r) {
        return new TableNode(r);
    }

    /**
     * Paints the node; a {@link TableNodePainter} paints all of it, labels, ports and selection
     * marks included, so nothing more is painted then.
     */
    public void paint(Graphics2D g) {
        if (!(configuration.painter instanceof TableNodePainter)) {
            super.paint(g);
        } else if (isVisible()) {
            paintNode(g);
        }
    }

    public ItemGroup getTable() {
        return table;
    }

    public ItemGroup getItemGroup() {
        return table;
    }

    public ItemGroup getRootGroup() {
        return table;
    }

    // ---- the space around the rows and columns

    /** From the top of the box to the first row: the table's top inset and the deepest column header. */
    public double getTopInset() {
        // Example: top inset 5, a column with a 20 header holding a column with a 15 header: 5 +
        // 35 = 40.
        return table.insets.top + table.depth(table.columns, true);
    }

    /** From the last row to the bottom of the box. */
    public double getBottomInset() {
        return table.insets.bottom + table.depth(table.columns, false);
    }

    /** From the left of the box to the first column: the table's left inset and the deepest row header. */
    public double getLeftInset() {
        return table.insets.left + table.depth(table.rows, true);
    }

    /** From the last column to the right of the box. */
    public double getRightInset() {
        return table.insets.right + table.depth(table.rows, false);
    }

    public double getColumnHeaderHeight() {
        return getTopInset();
    }

    public double getRowHeaderWidth() {
        return getLeftInset();
    }

    public double getRowsOffset() {
        return getTopInset();
    }

    public double getColumnsOffset() {
        return getLeftInset();
    }

    public double getTableInsetTop() {
        return getTopInset();
    }

    public double getTableInsetLeft() {
        return getLeftInset();
    }

    // ---- the box

    /** Whether a new box size is handed to the last row and column. */
    public boolean isAutoResize() {
        return autoResize;
    }

    public void setAutoResize(boolean autoResize) {
        this.autoResize = autoResize;
    }

    public boolean isAutoUpdate() {
        return isAutoResize();
    }

    public void setAutoUpdate(boolean autoUpdate) {
        setAutoResize(autoUpdate);
    }

    public boolean isSticky() {
        return isAutoResize();
    }

    public void setSticky(boolean sticky) {
        setAutoResize(sticky);
    }

    /**
     * Sets the box. With auto resize on, the last row takes the change of the height and the last
     * column the change of the width, each chain down to its last leaf, never below a minimum;
     * the box then gets the size that the rows and columns took.
     */
    public void setFrame(double x, double y, double width, double height) {
        // Field initializers run only after the superclass constructor, so table is null during
        // any setFrame it calls, and the box is then set as given.
        if (autoResize && table != null) {
            if (!table.rows.isEmpty()) {
                // Only the last row takes the change; rows above keep their heights. Example:
                // height 300 to 250, last row 60 with minimum 20 and top and bottom insets 0: it
                // takes max(20, 10) - 60 = -40, so the box gets 260, not 250.
                height = this.height + ((Item) table.rows.get(table.rows.size() - 1)).growLast(height - this.height);
            }
            if (!table.columns.isEmpty()) {
                width = this.width + ((Item) table.columns.get(table.columns.size() - 1)).growLast(width - this.width);
            }
        }
        super.setFrame(x, y, width, height);
    }

    /** Width and height that the rows, columns and insets need. */
    double[] contentSize() {
        // Example: row header depth 20, columns 100 and 80, no table insets or trailing insets:
        // width 20 + 180 + 0 = 200.
        return new double[] {getLeftInset() + table.sum(table.columns) + getRightInset(),
            getTopInset() + table.sum(table.rows) + getBottomInset()};
    }

    /** Grows the box, without handing the change on, by how much the content grew since before. */
    void fitContent(double[] before) {
        double[] after = contentSize();
        // Exact comparison: when the content size is unchanged, setFrame is not called at all.
        if (after[0] != before[0] || after[1] != before[1]) {
            boolean a = autoResize;
            // Auto resize is off here because the content has already changed; handing the delta
            // to the last row and column would grow them a second time. The finally restores it
            // even if setFrame throws.
            autoResize = false;
            try {
                setFrame(x, y, width + after[0] - before[0], height + after[1] - before[1]);
            } finally {
                autoResize = a;
            }
        }
    }

    // ---- lookups

    public static TableNode getTableOfRow(RowItem row) {
        return row.table();
    }

    public static TableNode getTableOfColumn(ColumnItem column) {
        return column.table();
    }

    public static TableNode getTableOfRowParent(RowParent parent) {
        // A RowParent is either the table's group or an item; any other implementation fails the
        // cast.
        return parent instanceof ItemGroup ? ((ItemGroup) parent).owner : ((Item) parent).table();
    }

    public static TableNode getTableOfColumnParent(ColumnParent parent) {
        return parent instanceof ItemGroup ? ((ItemGroup) parent).owner : ((Item) parent).table();
    }

    /** What holds rows: the table or a row. */
    public interface RowParent {
        /** Adds a new row at the index and returns it. */
        RowItem addRow(int index);

        RowItem getRow(int index);

        List getRows();

        int getRowCount();

        /** The rows, as {@link #getRows}. */
        List getChildren();
    }

    /** What holds columns: the table or a column. */
    public interface ColumnParent {
        ColumnItem addColumn(int index);

        ColumnItem getColumn(int index);

        List getColumns();

        int getColumnCount();
    }

    /** The top level of a table: its rows, its columns and the insets around them. */
    public static final class ItemGroup implements RowParent, ColumnParent {
        final TableNode owner;
        final List rows = new ArrayList();
        final List columns = new ArrayList();
        Insets2 insets = new Insets2(0, 0, 0, 0);

        ItemGroup(TableNode owner) {
            this.owner = owner;
        }

        public Insets2 getInsets() {
            return insets;
        }

        public RowItem addRow(int index) {
            // Goes through the owner so the table's box grows by the change of the content size.
            return (RowItem) owner.add(new RowItem(), this, rows, index);
        }

        public ColumnItem addColumn(int index) {
            return (ColumnItem) owner.add(new ColumnItem(), this, columns, index);
        }

        public RowItem getRow(int index) {
            return (RowItem) rows.get(index);
        }

        public ColumnItem getColumn(int index) {
            return (ColumnItem) columns.get(index);
        }

        public List getRows() {
            // Read-only views; items are added and moved only through addRow, addColumn and
            // moveTo, which keep the sizes and the box in step.
            return Collections.unmodifiableList(rows);
        }

        public List getColumns() {
            return Collections.unmodifiableList(columns);
        }

        public List getChildren() {
            return getRows();
        }

        public int getRowCount() {
            return rows.size();
        }

        public int getColumnCount() {
            return columns.size();
        }

        /** The deepest row at the point; null when no row holds it. */
        public RowItem getRowAt(double x, double y) {
            return (RowItem) deepest(rows, x, y);
        }

        /** The deepest column at the point; null when no column holds it. */
        public ColumnItem getColumnAt(double x, double y) {
            return (ColumnItem) deepest(columns, x, y);
        }

        private static Item deepest(List items, double x, double y) {
            Item found = null;
            for (int i = 0; i < items.size(); i++) {
                Item item = (Item) items.get(i);
                Rectangle2D b = item.getBounds();
                // Bounds are half-open, so a point on the line between two neighbours belongs to
                // the later one. Where siblings overlap, the last one that holds the point wins.
                if (x >= b.getX() && x < b.getMaxX() && y >= b.getY() && y < b.getMaxY()) {
                    Item inner = deepest(item.children, x, y);
                    found = inner != null ? inner : item;
                }
            }
            return found;
        }

        /** The largest sum of header (lead) or trailing insets down the items' nesting. */
        double depth(List items, boolean lead) {
            // Zero when there are no items.
            double d = 0;
            for (int i = 0; i < items.size(); i++) {
                d = Math.max(d, ((Item) items.get(i)).depth(lead));
            }
            return d;
        }

        double sum(List items) {
            double s = 0;
            for (int i = 0; i < items.size(); i++) {
                s += ((Item) items.get(i)).size;
            }
            return s;
        }
    }

    /** Adds a new item to a parent and fits the box; returns the item. */
    Item add(Item item, Object parent, List list, int index) {
        // The content size is taken before attach, since fitContent grows the box by the
        // difference.
        double[] before = contentSize();
        item.attach(parent, list, index);
        fitContent(before);
        return item;
    }

    /**
     * A row or a column. Rows lie along y with their header on the left; columns along x with
     * their header on top. A parent row's height is its insets and the heights of its rows.
     */
    abstract static class Item {
        private final boolean row;
        Object parent;
        final List children = new ArrayList();
        double size = DEFAULT_SIZE;
        double minimumSize = DEFAULT_MINIMUM_SIZE;
        Insets2 insets;
        boolean draggable = true;
        boolean selected;

        Item(boolean row) {
            this.row = row;
            // A row's header is its left inset and a column's its top inset, each DEFAULT_HEADER
            // wide.
            insets = row ? new Insets2(0, DEFAULT_HEADER, 0, 0) : new Insets2(DEFAULT_HEADER, 0, 0, 0);
        }

        abstract Item create();

        /** Copies this item and its children into the parent's list. */
        void copyInto(Object newParent, List list) {
            // Sizes are copied directly rather than through attach, so the parents of the copy do
            // not grow.
            Item copy = create();
            copy.parent = newParent;
            copy.size = size;
            copy.minimumSize = minimumSize;
            copy.insets = insets;
            copy.draggable = draggable;
            copy.selected = selected;
            list.add(copy);
            for (int i = 0; i < children.size(); i++) {
                ((Item) children.get(i)).copyInto(copy, copy.children);
            }
        }

        /**
         * Walks up through parent items to the group; null for an item that is not attached.
         */
        TableNode table() {
            Object p = parent;
            while (p instanceof Item) {
                p = ((Item) p).parent;
            }
            return p instanceof ItemGroup ? ((ItemGroup) p).owner : null;
        }

        List siblings() {
            if (parent instanceof ItemGroup) {
                ItemGroup g = (ItemGroup) parent;
                return row ? g.rows : g.columns;
            }
            // Only valid while the item has a parent; getIndex and getSiblingCount check that
            // first.
            return ((Item) parent).children;
        }

        public int getIndex() {
            return parent == null ? -1 : siblings().indexOf(this);
        }

        /** Moves the item to the index among its siblings. */
        public void setIndex(int index) {
            // The index counts the siblings without this item, so it runs from 0 to the sibling
            // count minus one. Sizes do not change, so neither the parents nor the box do.
            List s = siblings();
            s.remove(this);
            s.add(index, this);
        }

        /** How many items its parent holds, itself included. */
        public int getSiblingCount() {
            return parent == null ? 0 : siblings().size();
        }

        public int getChildCount() {
            return children.size();
        }

        public List getChildren() {
            return Collections.unmodifiableList(children);
        }

        public Insets2 getInsets() {
            return insets;
        }

        public boolean isDraggable() {
            return draggable;
        }

        public void setDraggable(boolean draggable) {
            this.draggable = draggable;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        /** The insets before and after the item's children along its axis. */
        private double lead(Insets2 i) {
            return row ? i.top : i.left;
        }

        private double trail(Insets2 i) {
            return row ? i.bottom : i.right;
        }

        /** The header (lead) or trailing insets across its axis, down to its deepest child. */
        double depth(boolean lead) {
            double d = 0;
            for (int i = 0; i < children.size(); i++) {
                d = Math.max(d, ((Item) children.get(i)).depth(lead));
            }
            // Example: a row with a left inset 20 holding rows with left insets 15 and 30 gives 20
            // + 30 = 50.
            return d + (row ? (lead ? insets.left : insets.right) : (lead ? insets.top : insets.bottom));
        }

        /** The item's box in world coordinates. */
        public Rectangle2D getBounds() {
            // Top-level rows span the table between its own left and right insets, so their
            // headers lie inside them; top-level columns begin after the deepest row header. Each
            // call walks up through every parent.
            double start;
            double crossStart;
            double crossSize;
            if (parent instanceof ItemGroup) {
                ItemGroup g = (ItemGroup) parent;
                TableNode t = g.owner;
                if (row) {
                    start = t.getY() + t.getTopInset();
                    crossStart = t.getX() + g.insets.left;
                    crossSize = t.getWidth() - g.insets.left - g.insets.right;
                } else {
                    start = t.getX() + t.getLeftInset();
                    crossStart = t.getY() + g.insets.top;
                    crossSize = t.getHeight() - g.insets.top - g.insets.bottom;
                }
            } else if (parent instanceof Item) {
                Item p = (Item) parent;
                Rectangle2D pb = p.getBounds();
                if (row) {
                    start = pb.getY() + p.insets.top;
                    crossStart = pb.getX() + p.insets.left;
                    crossSize = pb.getWidth() - p.insets.left - p.insets.right;
                } else {
                    start = pb.getX() + p.insets.left;
                    crossStart = pb.getY() + p.insets.top;
                    crossSize = pb.getHeight() - p.insets.top - p.insets.bottom;
                }
            } else {
                // A detached item lies at the origin with only its own size along its axis.
                return new Rectangle2D.Double(0, 0, row ? 0 : size, row ? size : 0);
            }
            List s = siblings();
            for (int i = 0; i < s.size() && s.get(i) != this; i++) {
                // The start is pushed past every sibling before this one. Example: table at y 0
                // with column header depth 20 and rows 60 and 80: the second row starts at 0 + 20
                // + 60 = 80.
                start += ((Item) s.get(i)).size;
            }
            return row ? new Rectangle2D.Double(crossStart, start, crossSize, size)
                : new Rectangle2D.Double(start, crossStart, size, crossSize);
        }

        /** The nodes of the table's group whose centres lie in the item's box. */
        public NodeList getNodes() {
            NodeList result = new NodeList();
            TableNode t = table();
            if (t != null) {
                // A detached item, which has no table, gives an empty list.
                new TreeOperator().collectNodesWithin(t.getNode(), getBounds(), result);
            }
            return result;
        }

        /** Adds the change to the size of this item and of every item above it. */
        void growChain(double d) {
            // The loop ends at the group, so the table's box is never touched here.
            for (Object p = this; p instanceof Item; p = ((Item) p).parent) {
                ((Item) p).size += d;
            }
        }

        /**
         * Adds the change to this item and its last child chain, a leaf staying at least at its
         * minimum and insets; returns the change taken.
         */
        double growLast(double d) {
            double taken;
            if (children.isEmpty()) {
                // A leaf never shrinks below both its minimum and the sum of its insets along its
                // axis; the clamp can make it take less, or more, than was asked.
                taken = Math.max(Math.max(minimumSize, lead(insets) + trail(insets)), size + d) - size;
            } else {
                // A parent takes exactly what its last leaf took, so its size stays its insets
                // plus its children.
                taken = ((Item) children.get(children.size() - 1)).growLast(d);
            }
            size += taken;
            return taken;
        }

        /**
         * Puts the item into the parent's list at the index. A parent item grows by the item's
         * size; a parent that had no children is filled by the item, and grows only when the
         * item is larger.
         */
        void attach(Object newParent, List list, int index) {
            // Added before the size check, so a size of 1 means the item is the parent's only
            // child. The index must lie from 0 to the list's size.
            list.add(index, this);
            parent = newParent;
            if (newParent instanceof Item) {
                Item p = (Item) newParent;
                if (list.size() == 1) {
                    // Example: a parent of 100 with a top inset of 30 has 70 inside; a first child
                    // of 100 grows the chain by 30 to 130, a second child of 100 grows it to 230.
                    double inner = p.size - lead(p.insets) - trail(p.insets);
                    if (size < inner) {
                        size = inner;
                    } else {
                        p.growChain(size - inner);
                    }
                } else {
                    p.growChain(size);
                }
            }
        }

        /** Takes the item out of its parent, which shrinks by its size unless it is left empty. */
        void detach() {
            Object p = parent;
            // siblings() depends on parent, so it runs before parent is cleared.
            siblings().remove(this);
            parent = null;
            // A parent left without children keeps its size, mirroring attach, where a first child
            // fills the parent.
            if (p instanceof Item && !((Item) p).children.isEmpty()) {
                ((Item) p).growChain(-size);
            }
        }

        /**
         * Moves the item to the end of the new parent, which may lie in another table; the
         * tables' boxes follow their content.
         */
        void moveTo(Object newParent, List list) {
            // Moving an item into itself or one of its descendants would make a cycle, so this is
            // refused before anything changes.
            for (Object p = newParent; p instanceof Item; p = ((Item) p).parent) {
                if (p == this) {
                    throw new IllegalArgumentException("an item cannot move into itself");
                }
            }
            TableNode from = table();
            TableNode to = newParent instanceof ItemGroup ? ((ItemGroup) newParent).owner : ((Item) newParent).table();
            // Both content sizes are read before the item moves, because detach and attach change
            // them.
            double[] fromBefore = from.contentSize();
            double[] toBefore = to.contentSize();
            detach();
            attach(newParent, list, list.size());
            from.fitContent(fromBefore);
            // Within one table the box is fitted only once, since fromBefore already covers both
            // steps.
            if (to != from) {
                to.fitContent(toBefore);
            }
        }
    }

    /** A row: a height and, when it holds rows, their stack below its top inset. */
    public static final class RowItem extends Item implements RowParent {
        RowItem() {
            super(true);
        }

        Item create() {
            return new RowItem();
        }

        public double getHeight() {
            return size;
        }

        /** Sets the height alone; neither the rows above it nor the table's box change. */
        public void setHeight(double height) {
            size = height;
        }

        public double getMinimumHeight() {
            return minimumSize;
        }

        public void setMinimumHeight(double height) {
            minimumSize = height;
        }

        public RowParent getParent() {
            return (RowParent) parent;
        }

        public RowParent getRowParent() {
            return getParent();
        }

        public int getRowIndex() {
            return getIndex();
        }

        public RowItem addRow(int index) {
            // Goes through the owning table so its box grows by the change of the content size.
            return (RowItem) table().add(new RowItem(), this, children, index);
        }

        public RowItem getRow(int index) {
            return (RowItem) children.get(index);
        }

        public List getRows() {
            return getChildren();
        }

        public int getRowCount() {
            return children.size();
        }

        /** Moves the row to the end of the new parent. */
        public void moveTo(RowParent newParent) {
            moveTo(newParent, newParent instanceof ItemGroup ? ((ItemGroup) newParent).rows : ((Item) newParent).children);
        }
    }

    /** A column: a width and, when it holds columns, their sequence right of its left inset. */
    public static final class ColumnItem extends Item implements ColumnParent {
        ColumnItem() {
            super(false);
        }

        Item create() {
            return new ColumnItem();
        }

        public double getWidth() {
            return size;
        }

        /** Sets the width alone; neither the columns above it nor the table's box change. */
        public void setWidth(double width) {
            size = width;
        }

        public double getMinimumWidth() {
            return minimumSize;
        }

        public void setMinimumWidth(double width) {
            minimumSize = width;
        }

        public ColumnParent getParent() {
            return (ColumnParent) parent;
        }

        public ColumnParent getColumnParent() {
            return getParent();
        }

        public int getColumnIndex() {
            return getIndex();
        }

        public ColumnItem addColumn(int index) {
            return (ColumnItem) table().add(new ColumnItem(), this, children, index);
        }

        public ColumnItem getColumn(int index) {
            return (ColumnItem) children.get(index);
        }

        public List getColumns() {
            return getChildren();
        }

        public int getColumnCount() {
            return children.size();
        }

        /** Moves the column to the end of the new parent. */
        public void moveTo(ColumnParent newParent) {
            moveTo(newParent, newParent instanceof ItemGroup ? ((ItemGroup) newParent).columns : ((Item) newParent).children);
        }
    }
}
