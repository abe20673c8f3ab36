/*
 * Paints a table node in two passes over its table, columns and rows, with one painter per
 * PainterType. paint and paintSloppy both call paintAll, which paints hot spots, then the table,
 * then ports and labels. paintTableNode copies the node's style onto a separate state realizer,
 * which carries as style properties the node, its table, the current column or row, a reusable
 * bounds rectangle and the accumulated insets. paintTable sets the state frame for the table and
 * for each top-level column and row, and paintColumns and paintRows recurse into child items,
 * using the flags to decide whether children reach into their parent's insets. The inner painters
 * read that state back through getContext, getColumnOf, getRowOf and getBounds, and look up Style
 * objects under the public style keys.
 */
package dalrarel.layout.hierarchic;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import dalrarel.graph.geom.Insets2;
import dalrarel.A.J.GenericNodeRealizer;
import dalrarel.dropsupport.GraphicsUtil;
import dalrarel.graph.view.LineType;
import dalrarel.graph.view.NodePainterBase;
import dalrarel.dropsupport.NodeRealizer;

/**
 * Painter for table nodes that paints the table, its columns and its rows.
 *
 * @see TableNode
 */
public class TableNodePainter implements GenericNodeRealizer.Painter {
    /**
     * Keys under which Style objects are looked up in the state realizer's style properties.
     * copyStyleTo copies the table node's style properties onto that realizer, so a Style set on
     * the node under one of these keys is the one the inner painters use. The selection variants
     * apply when the table, column or row is selected. A missing key falls back to InsetStyle,
     * FallbackStyle or the node's own line settings.
     */
    public static final String tableSelectionStyle = "y.view.tabular.TableNodePainter.TABLE_SELECTION_STYLE";
    public static final String tableStyle = "y.view.tabular.TableNodePainter.TABLE_STYLE";
    public static final String alternateColumnSelectionStyle = "y.view.tabular.TableNodePainter.ALTERNATE_COLUMN_SELECTION_STYLE";
    public static final String alternateColumnStyle = "y.view.tabular.TableNodePainter.ALTERNATE_COLUMN_STYLE";
    public static final String columnSelectionStyle = "y.view.tabular.TableNodePainter.COLUMN_SELECTION_STYLE";
    public static final String columnStyle = "y.view.tabular.TableNodePainter.COLUMN_STYLE";
    public static final String rowSelectionStyle = "y.view.tabular.TableNodePainter.ROW_SELECTION_STYLE";
    public static final String rowStyle = "y.view.tabular.TableNodePainter.ROW_STYLE";
    public static final String alternateRowSelectionStyle = "y.view.tabular.TableNodePainter.ALTERNATE_ROW_SELECTION_STYLE";
    public static final String alternateRowStyle = "y.view.tabular.TableNodePainter.ALTERNATE_ROW_STYLE";

    /**
     * Identifies the painter that is used for a part of the table.
     * The available types are the constants of this class.
     *
     * @see #tableInsetType
     * @see #tableType
     * @see #columnInsetType
     * @see #columnType
     * @see #rowInsetType
     * @see #rowType
     */
    public static final class PainterType {
        /**
         * Distinguishes the six constants and also serves as their hash code, since they are the
         * keys of typeStyles.
         */
        private final int value;

        /**
         * The constructor is private, so the six public constants are the only instances.
         */
        private PainterType(final int value) {
            this.value = value;
        }

        /**
         * {@inheritDoc}
         */
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final PainterType type = (PainterType)o;

            if (value != type.value) {
                return false;
            }

            return true;
        }

        /**
         * {@inheritDoc}
         */
        public int hashCode() {
            return value;
        }
    }

    /**
     * Identifies the table painter used in the second painting pass.
     */
    public static final PainterType tableInsetType = new PainterType(0);
    /**
     * Identifies the table painter used in the first painting pass.
     */
    public static final PainterType tableType = new PainterType(1);
    /**
     * Identifies the column painter used in the second painting pass.
     */
    public static final PainterType columnInsetType = new PainterType(2);
    /**
     * Identifies the column painter used in the first painting pass.
     */
    public static final PainterType columnType = new PainterType(3);
    /**
     * Identifies the row painter used in the second painting pass.
     */
    public static final PainterType rowInsetType = new PainterType(4);
    /**
     * Identifies the row painter used in the first painting pass.
     */
    public static final PainterType rowType = new PainterType(5);

    /**
     * Private keys under which paintTableNode and the recursive methods store painting state on
     * the state realizer; the static getters below read it back.
     */
    private static final String boundsKey = "y.view.tabular.TableNodePainter.BOUNDS";
    private static final String columnKey = "y.view.tabular.TableNodePainter.COLUMN";
    private static final String contextKey = "y.view.tabular.TableNodePainter.CONTEXT";
    private static final String rowKey = "y.view.tabular.TableNodePainter.ROW";
    private static final String tableKey = "y.view.tabular.TableNodePainter.TABLE";
    /**
     * Holds the Insets2 that a parent column or row hands to the child being painted. It is set
     * just before the recursive call and removed right after, so top-level items find no
     * accumulated insets.
     */
    private static final String accumulatedInsetsKey = "y.view.tabular.TableNodePainter.ACCUMULATED_INSETS_ID";
    /** Template for the realizer that carries the painting state. */
    private static final NodeRealizer templateNode = createTemplateNode();
    /**
     * Bitmask with all flags set.
     */
    public static final int allFlags = -1;
    /**
     * Bitmask with no flags set.
     */
    public static final int noFlags = 0;
    /**
     * Flag for {@link #setFlags(int)} that lets child columns extend into the
     * top insets of their parent column.
     */
    public static final int flagOne = 1;
    /**
     * Flag for {@link #setFlags(int)} that lets the first child column extend into the
     * left insets of its parent column.
     */
    public static final int flagTwo = 2;
    /**
     * Flag for {@link #setFlags(int)} that lets child columns extend into the
     * bottom insets of their parent column.
     */
    public static final int flagFour = 4;
    /**
     * Flag for {@link #setFlags(int)} that lets the last child column extend into the
     * right insets of its parent column.
     */
    public static final int flagEight = 8;
    /**
     * Flag for {@link #setFlags(int)} that lets the first child row extend into the
     * top insets of its parent row.
     */
    public static final int flagSixteen = 16;
    /**
     * Flag for {@link #setFlags(int)} that lets child rows extend into the
     * left insets of their parent row.
     */
    public static final int flagThirtyTwo = 32;
    /**
     * Flag for {@link #setFlags(int)} that lets the last child row extend into the
     * bottom insets of its parent row.
     */
    public static final int flagSixtyFour = 64;
    /**
     * Flag for {@link #setFlags(int)} that lets child rows extend into the
     * right insets of their parent row.
     */
    public static final int flagOneTwentyEight = 128;
    /**
     * Bitmask of all flags that apply to columns.
     */
    public static final int flagsColumnMask = flagOne | flagTwo | flagFour | flagEight;
    /**
     * Bitmask of all flags that apply to rows.
     */
    public static final int flagsRowMask = flagSixteen | flagThirtyTwo | flagSixtyFour | flagOneTwentyEight;
    /**
     * Maps each PainterType to its painter. A null value or an absent key makes paintTable skip
     * that part, which createArrowPainter uses to skip the first pass.
     */
    private final Map typeStyles = new HashMap();
    /**
     * Bitmask of the flag constants. It starts at 0, so no child column or row extends into its
     * parent's insets until flags are set; hasFlag reads it during every paint.
     */
    private int flags;

    /**
     * Creates a painter without any registered type painters.
     *
     * @see #createDefaultPainter()
     * @see #createFilledPainter()
     * @see #createOutlinePainter()
     * @see #createSelectionPainter()
     * @see #createArrowPainter()
     */
    protected TableNodePainter() {
    }

    /**
     * Creates a <code>TableNodePainter</code> instance that uses the same style
     * for all columns and for all rows.
     *
     * @return a painter instance to draw table node instances.
     */
    public static TableNodePainter createDefaultPainter() {
        // Every factory gives each part a non-outlined painter for the first pass, which fills,
        // and an outlined one (argument true) for the second pass, which draws lines. Here neither
        // columns nor rows alternate.
        final TableNodePainter painter = new TableNodePainter();
        painter.typeStyles.put(tableType, new TablePainter(false));
        painter.typeStyles.put(tableInsetType, new TablePainter(true));
        painter.typeStyles.put(columnType, new ColumnPainter(false, false));
        painter.typeStyles.put(columnInsetType, new ColumnPainter(true, false));
        painter.typeStyles.put(rowType, new RowPainter(false, false));
        painter.typeStyles.put(rowInsetType, new RowPainter(true, false));

        return painter;
    }

    /**
     * Creates a <code>TableNodePainter</code> instance that alternates the styles
     * of columns and of rows.
     *
     * @return a painter instance to draw table node instances.
     */
    public static TableNodePainter createFilledPainter() {
        // Both the column and row painters alternate, so items at odd indices use the alternate
        // style keys.
        final TableNodePainter painter = new TableNodePainter();
        painter.typeStyles.put(tableType, new TablePainter(false));
        painter.typeStyles.put(tableInsetType, new TablePainter(true));
        painter.typeStyles.put(columnType, new ColumnPainter(false, true));
        painter.typeStyles.put(columnInsetType, new ColumnPainter(true, true));
        painter.typeStyles.put(rowType, new RowPainter(false, true));
        painter.typeStyles.put(rowInsetType, new RowPainter(true, true));

        return painter;
    }

    /**
     * Creates a <code>TableNodePainter</code> instance that alternates the styles
     * of columns only.
     *
     * @return a painter instance to draw table node instances.
     */
    public static TableNodePainter createOutlinePainter() {
        // Only the column painters alternate; rows use rowStyle or rowSelectionStyle at every
        // index.
        final TableNodePainter painter = new TableNodePainter();
        painter.typeStyles.put(tableType, new TablePainter(false));
        painter.typeStyles.put(tableInsetType, new TablePainter(true));
        painter.typeStyles.put(columnType, new ColumnPainter(false, true));
        painter.typeStyles.put(columnInsetType, new ColumnPainter(true, true));
        painter.typeStyles.put(rowType, new RowPainter(false, false));
        painter.typeStyles.put(rowInsetType, new RowPainter(true, false));

        return painter;
    }

    /**
     * Creates a <code>TableNodePainter</code> instance that alternates the styles
     * of rows only.
     *
     * @return a painter instance to draw table node instances.
     */
    public static TableNodePainter createSelectionPainter() {
        // Only the row painters alternate; columns use columnStyle or columnSelectionStyle at
        // every index.
        final TableNodePainter painter = new TableNodePainter();
        painter.typeStyles.put(tableType, new TablePainter(false));
        painter.typeStyles.put(tableInsetType, new TablePainter(true));
        painter.typeStyles.put(columnType, new ColumnPainter(false, false));
        painter.typeStyles.put(columnInsetType, new ColumnPainter(true, false));
        painter.typeStyles.put(rowType, new RowPainter(false, true));
        painter.typeStyles.put(rowInsetType, new RowPainter(true, true));

        return painter;
    }

    /**
     * Creates a <code>TableNodePainter</code> instance that draws arrow-shaped
     * outlines for the table, its columns and its rows.
     *
     * @return a painter instance to draw table node instances.
     */
    public static TableNodePainter createArrowPainter() {
        // The first-pass entries are null, so nothing is filled and only the second pass draws
        // arrow outlines. The table's right inset sets the arrow head's width and its top inset
        // sets the head's height.
        final TableNodePainter painter = new TableNodePainter();
        painter.typeStyles.put(tableType, null);
        painter.typeStyles.put(tableInsetType, new TableArrowPainter());
        painter.typeStyles.put(columnType, null);
        painter.typeStyles.put(columnInsetType, new ColumnArrowPainter());
        painter.typeStyles.put(rowType, null);
        painter.typeStyles.put(rowInsetType, new RowArrowPainter());

        return painter;
    }

    public GenericNodeRealizer.Painter getPainter(final PainterType type) {
        // Returns null for an unregistered type, which paintTable treats as nothing to paint for
        // that part.
        return (GenericNodeRealizer.Painter)typeStyles.get(type);
    }

    public void setPainter(final PainterType type, final GenericNodeRealizer.Painter painter) {
        // A null painter is accepted and disables that part; only the type must be non-null.
        if (type == null) {
            throw new IllegalArgumentException("Type may not be null.");
        }

        typeStyles.put(type, painter);
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(final int value) {
        // The value is not validated. Only the eight flag bits are ever tested, so other bits have
        // no effect here.
        flags = value;
    }

    /**
     * Paints the given table node with its columns, rows, ports and labels.
     *
     * @param node     The node to render.
     * @param graphics The graphics context to paint to.
     */
    public void paint(final NodeRealizer node, final Graphics2D graphics) {
        // Full-quality painting: hot spots are included and the antialiasing checks are lenient
        // (see paintAll).
        paintAll(node, graphics, false);
    }

    protected void paintSelectionHotSpots(final NodeRealizer node, final Graphics2D graphics) {
        // Hot spots are painted only for a selected node on a graphics context that reports hot
        // spot capability.
        if (isSelectedWithHints(node, graphics)) {
            node.paintHotSpots(graphics);
        }
    }

    static boolean isSelectedWithHints(final NodeRealizer node, final Graphics2D graphics) {
        // The same test decides the state realizer's selection, so the table selection style
        // applies under the same condition.
        return node.isSelected() && GraphicsUtil.isHotSpotCapable(graphics);
    }

    static boolean isTextAntialiased(final Graphics2D graphics, final boolean sloppy) {
        // In sloppy mode, text counts as antialiased only when the hint is explicitly on.
        // Otherwise anything but an explicit off counts, including an unset hint. For example, a
        // null hint gives false when sloppy and true otherwise.
        final Object hint = graphics.getRenderingHint(GraphicsUtil.TEXT_ANTIALIASING_KEY);
        return sloppy ? GraphicsUtil.TEXT_ANTIALIASING_ON.equals(hint) : !GraphicsUtil.TEXT_ANTIALIASING_OFF.equals(hint);
    }

    static boolean isShapeAntialiased(final Graphics2D graphics, final boolean sloppy) {
        // Applies the same rule to shape antialiasing; paintAll uses the result to decide whether
        // ports are painted.
        final Object hint = graphics.getRenderingHint(GraphicsUtil.ANTIALIASING_KEY);
        return sloppy ? GraphicsUtil.ANTIALIASING_ON.equals(hint) : !GraphicsUtil.ANTIALIASING_OFF.equals(hint);
    }

    protected void paintPorts(final NodeRealizer node, final Graphics2D graphics) {
        node.paintPorts(graphics);
    }

    protected void paintLabels(final NodeRealizer node, final Graphics2D graphics) {
        // paintText is skipped when the node has no labels.
        if (node.labelCount() > 0) {
            node.paintText(graphics);
        }
    }

    public void paintSloppy(final NodeRealizer node, final Graphics2D graphics) {
        // Sloppy painting skips hot spots and paints ports and labels only when the antialiasing
        // hints are explicitly on.
        paintAll(node, graphics, true);
    }

    protected void paintTableNode(final NodeRealizer node, final Graphics2D graphics, final boolean sloppy) {
        // Realizers of other types get no table painting, though paintAll still paints their ports
        // and labels.
        if (node instanceof TableNode) {
            // Painters set stroke and color on this copy, leaving the caller's graphics context as
            // it was; the copy is disposed after both passes.
            final Graphics2D copy = (Graphics2D)graphics.create();
            // Each call builds a new state realizer from this painter and the shared template. The
            // painting state and the arrow info cached on it therefore belong to this call only.
            final GenericNodeRealizer aux = new CClosure(this, templateNode);
            final TableNode context = (TableNode)node;
            // Copies the frame, colors, line type and the node's style properties; this is how the
            // named Style objects reach the inner painters.
            copyStyleTo(context, aux);
            aux.setSelected(isSelectedWithHints(node, graphics));
            // A single rectangle that getBounds refills for every part, instead of a new rectangle
            // per column or row.
            aux.setStyleProperty(boundsKey, new Rectangle2D.Double());
            aux.setStyleProperty(contextKey, context);
            aux.setStyleProperty(tableKey, context.getTable());

            // The first pass fills the table, columns and rows. The second pass below draws the
            // inset painters on top, so lines end up above fills.
            this.paintTableBody(aux, copy, sloppy);
            // Resets the state frame to the node bounds, because the first pass leaves it at the
            // last column or row it painted.
            aux.setFrame(context.getX(), context.getY(), context.getWidth(), context.getHeight());
            paintTableWithInsets(aux, copy, sloppy);
            copy.dispose();
        }
    }

    protected void paintTableBody(final GenericNodeRealizer context, final Graphics2D graphics, final boolean sloppy) {
        paintTable(context, graphics, sloppy, false);
    }

    protected void paintTableWithInsets(final GenericNodeRealizer context, final Graphics2D graphics, final boolean sloppy) {
        paintTable(context, graphics, sloppy, true);
    }

    private void paintAll(
        final NodeRealizer node,
        final Graphics2D graphics,
        final boolean sloppy
    ) {
        // Hot spots are painted before the table, so the table passes draw over them.
        if (!sloppy) {
            paintSelectionHotSpots(node, graphics);
        }
        paintTableNode(node, graphics, sloppy);

        // Ports and labels follow both table passes, so they are drawn above the cells.
        if (isShapeAntialiased(graphics, sloppy)) {
            paintPorts(node, graphics);
        }

        if (isTextAntialiased(graphics, sloppy)) {
            paintLabels(node, graphics);
        }
    }

    private void paintTable(
        final GenericNodeRealizer state,
        final Graphics2D graphics,
        final boolean sloppy,
        final boolean forInsets
    ) {
        // While TableNode.singlePass is set, each loop below stops after its first item, and
        // sloppy painting also calls paint after paintSloppy.
        final boolean singlePass = TableNode.singlePass;
        final TableNode node = getContext(state);
        final TableNode.ItemGroup table = node.getTable();
        // Paint the table separately..
        final double tx1 = node.getX();
        final double ty1 = node.getY();
        final double th = node.getHeight();
        final double tw = node.getWidth();

        // forInsets picks the second-pass painter type; otherwise the first-pass type is used.
        final GenericNodeRealizer.Painter tablePainter = this.getPainter(forInsets ? tableInsetType : tableType);
        if (tablePainter != null) {
            state.setFrame(tx1, ty1, tw, th);
            if (sloppy) {
                tablePainter.paintSloppy(state, graphics);
                if (singlePass) {
                    tablePainter.paint(state, graphics);
                }
            } else {
                tablePainter.paint(state, graphics);
            }
        }

        final GenericNodeRealizer.Painter columnPainter = this.getPainter(forInsets ? columnInsetType : columnType);
        if (columnPainter != null) {
            // Columns start after the node's left table inset and span the node height minus the
            // table's top and bottom insets. Example: a node at (10, 0) of height 100, with table
            // inset left 5 and table insets top 20 and bottom 10, gives a first column frame at
            // (15, 20) of height 70. The next column starts at 15 plus the first column's width.
            double cx1 = tx1 + node.getTableInsetLeft();
            double cy1 = ty1;
            double ch = th;
            final Insets2 insets = table.getInsets();
            cy1 += insets.top;
            ch -= insets.top + insets.bottom;
            final Iterator columns = table.getColumns().iterator();
            while (columns.hasNext()) {
                final TableNode.ColumnItem column = (TableNode.ColumnItem)columns.next();
                // Publishes the current column under columnKey, where paintColumns and the
                // painters read it through getColumnOf.
                state.setStyleProperty(columnKey, column);
                final double cw = column.getWidth();
                state.setFrame(cx1, cy1, cw, ch);
                this.paintColumns(state, graphics, sloppy, columnPainter);
                cx1 += cw;
                if (singlePass) {
                    break;
                }
            }
            // The column entry is removed once all columns are done, so the row phase starts
            // without a column in the state.
            state.removeStyleProperty(columnKey);
        }

        final GenericNodeRealizer.Painter rowPainter = this.getPainter(forInsets ? rowInsetType : rowType);
        if (rowPainter != null) {
            double rx1 = tx1;
            // Rows mirror columns: they start below the node's top table inset and span the node
            // width minus the table's left and right insets.
            double ry1 = ty1 + node.getTableInsetTop();
            double rw = tw;
            final Insets2 insets = table.getInsets();
            rx1 += insets.left;
            rw -= insets.left + insets.right;
            final Iterator rows = table.getRows().iterator();
            while (rows.hasNext()) {
                final TableNode.RowItem row = (TableNode.RowItem)rows.next();
                // Publishes the current row under rowKey, where paintRows and the painters read it
                // through getRowOf.
                state.setStyleProperty(rowKey, row);
                final double rh = row.getHeight();
                state.setFrame(rx1, ry1, rw, rh);
                this.paintRows(state, graphics, sloppy, rowPainter);
                ry1 += rh;
                if (singlePass) {
                    break;
                }
            }
            state.removeStyleProperty(rowKey);
        }
    }


    /**
     * Paints the column in the current state frame, then lays out its children left to right
     * inside it and recurses into each child.
     */
    private void paintColumns(
        final GenericNodeRealizer state,
        final Graphics2D graphics,
        final boolean sloppy,
        final GenericNodeRealizer.Painter painter
    ) {
        final boolean singlePass = TableNode.singlePass;

        final TableNode.ColumnItem node = getColumnOf(state);
        double x1 = state.getX();
        double y1 = state.getY();
        double h = state.getHeight();
        // The column's own insets plus, on each side whose flag is set, the insets its parent
        // passed down. This total decides where the children sit.
        final Insets2 insets = columnInsets(state, node.getInsets());
        // Without flagOne, children start below the top inset; without flagFour, they also stop
        // above the bottom inset. Example: a column at y 0 of height 100 with top inset 10 and
        // bottom inset 5 gives children y 10 and height 85 when neither flag is set.
        if (lacksFlag(flagOne)) {
            y1 += insets.top;
            h -= insets.top;
        }
        if (lacksFlag(flagFour)) {
            h -= insets.bottom;
        }

        // The column is painted before its children, so the children are drawn over it.
        if (sloppy) {
            painter.paintSloppy(state, graphics);
            if (singlePass) {
                painter.paint(state, graphics);
            }
        } else {
            painter.paint(state, graphics);
        }

        final Iterator children = node.getChildren().iterator();
        while (children.hasNext()) {
            final TableNode.ColumnItem child = (TableNode.ColumnItem)children.next();
            state.setStyleProperty(columnKey, child);
            double childInsetLeft = 0;
            double childInsetRight = 0;
            double w0 = child.getWidth();

            // With flagTwo, the first child starts at the parent's left edge and absorbs the left
            // inset into its width; otherwise it is shifted right past the inset. Example: parent
            // x 0, left inset 8, child width 40 gives a frame at x 0 of width 48 with the flag,
            // and at x 8 of width 40 without it.
            if (child.getIndex() == 0) {
                if (hasFlag(flagTwo)) {
                    w0 += insets.left;
                    childInsetLeft = insets.left;
                    if (singlePass) {
                        x1 += insets.left;
                    }
                } else {
                    x1 += insets.left;
                }
            }
            // Only the last child can absorb the right inset, and only with flagEight; without the
            // flag the child keeps its own width.
            if (child.getIndex() + 1 == child.getSiblingCount()) {
                if (hasFlag(flagEight)) {
                    w0 += insets.right;
                    childInsetRight = (insets.right);
                }
            }

            state.setFrame(x1, y1, w0, h);
            // Top and bottom are always handed down. Left and right are nonzero only for a first
            // or last child that absorbed them. accumulateInsets adds each side only when its flag
            // is set, so a grandchild is placed past both its parent's insets and its
            // grandparent's insets.
            state.setStyleProperty(accumulatedInsetsKey, new Insets2(insets.top, childInsetLeft, insets.bottom, childInsetRight));
            this.paintColumns(state, graphics, sloppy, painter);
            // The entry is removed right after the recursive call, so the next sibling does not
            // see this child's values.
            state.removeStyleProperty(accumulatedInsetsKey);
            // The next sibling starts at the right edge of this child's frame, including any inset
            // it absorbed.
            x1 += w0;
            if (singlePass) {
                break;
            }
        }
    }


    /**
     * Mirrors paintColumns for rows: paints the row in the state frame, then stacks its children
     * top to bottom inside it.
     */
    private void paintRows(
        final GenericNodeRealizer state,
        final Graphics2D graphics,
        final boolean sloppy,
        final GenericNodeRealizer.Painter painter
    ) {
        final boolean singlePass = TableNode.singlePass;

        final TableNode.RowItem node = getRowOf(state);
        double x1 = state.getX();
        double y1 = state.getY();
        double w = state.getWidth();
        // The row's own insets plus, on each side whose flag is set, the insets its parent passed
        // down.
        final Insets2 insets = rowInsets(state, node.getInsets());
        // Without flagThirtyTwo, children start right of the left inset; without
        // flagOneTwentyEight, they also stop before the right inset.
        if (lacksFlag(flagThirtyTwo)) {
            x1 += insets.left;
            w -= insets.left;
        }
        if (lacksFlag(flagOneTwentyEight)) {
            w -= insets.right;
        }

        if (sloppy) {
            painter.paintSloppy(state, graphics);
            if (singlePass) {
                painter.paint(state, graphics);
            }
        } else {
            painter.paint(state, graphics);
        }

        final Iterator children = node.getChildren().iterator();
        while (children.hasNext()) {
            final TableNode.RowItem child = (TableNode.RowItem)children.next();
            state.setStyleProperty(rowKey, child);
            double childInsetTop = 0;
            double childInsetBottom = 0;
            double h0 = child.getHeight();
            // With flagSixteen, the first child starts at the parent's top and grows by the top
            // inset; otherwise it is moved down past the inset. Example: top inset 6, child height
            // 30 gives y at the parent top with height 36, or y 6 lower with height 30.
            if (child.getIndex() == 0) {
                if (hasFlag(flagSixteen)) {
                    h0 += insets.top;
                    childInsetTop = insets.top;
                    if (singlePass) {
                        y1 += insets.top;
                    }
                } else {
                    y1 += insets.top;
                }
            }
            // Only the last child can absorb the bottom inset, and only with flagSixtyFour.
            if (child.getIndex() + 1 == child.getSiblingCount()) {
                if (hasFlag(flagSixtyFour)) {
                    h0 += insets.bottom;
                    childInsetBottom = insets.bottom;
                }
            }
            state.setFrame(x1, y1, w, h0);
            // Left and right are always handed down; top and bottom only come from a first or last
            // row that absorbed them.
            state.setStyleProperty(accumulatedInsetsKey, new Insets2(childInsetTop, insets.left, childInsetBottom, insets.right));
            this.paintRows(state, graphics, sloppy, painter);
            state.removeStyleProperty(accumulatedInsetsKey);
            y1 += h0;
            if (singlePass) {
                break;
            }
        }
    }

    private Insets2 columnInsets(final GenericNodeRealizer state, final Insets2 given) {
        // The mask order top, left, bottom, right matches the order in which accumulateInsets
        // checks the sides.
        return accumulateInsets(state, given, new int[] { flagOne, flagTwo, flagFour, flagEight });
    }

    private Insets2 rowInsets(final GenericNodeRealizer state, final Insets2 given) {
        return accumulateInsets(state, given, new int[] { flagSixteen, flagThirtyTwo, flagSixtyFour, flagOneTwentyEight });
    }

    /**
     * Adds each side of the passed-down insets only when that side's flag is set. Example: own top
     * 5, passed top 10, flagOne set gives top 15; with flagOne unset the top stays 5.
     */
    private Insets2 accumulateInsets(final GenericNodeRealizer state, final Insets2 given, final int[] mask) {
        final Object insetsProperty = state.getStyleProperty(accumulatedInsetsKey);

        if (insetsProperty instanceof Insets2) {
            double top = given.top;
            if (hasFlag(mask[0])) {
                top += ((Insets2)insetsProperty).top;
            }
            double left = given.left;
            if (hasFlag(mask[1])) {
                left += ((Insets2)insetsProperty).left;
            }
            double bottom = given.bottom;
            if (hasFlag(mask[2])) {
                bottom += ((Insets2)insetsProperty).bottom;
            }
            double right = given.right;
            if (hasFlag(mask[3])) {
                right += ((Insets2)insetsProperty).right;
            }

            return new Insets2(top, left, bottom, right);
        }

        // Top-level items carry no passed-down insets and use their own insets unchanged.
        return given;
    }

    private boolean hasFlag(final int flagValue) {
        // All bits of flagValue must be set, so with allFlags (-1) every flag counts as set.
        return (flags & flagValue) == flagValue;
    }

    private boolean lacksFlag(final int flagValue) {
        return !hasFlag(flagValue);
    }

    /**
     * Builds the shared template: located at the origin, with no fill or line colors and no
     * labels.
     */
    private static NodeRealizer createTemplateNode() {
        final GenericNodeRealizer node = new GenericNodeRealizer();
        node.setLocation(0.0, 0.0);
        node.setFillColor(null);
        node.setFillColor2(null);
        node.setLineColor(null);

        // Removes labels one at a time from index 0 until none remain.
        while (node.labelCount() > 0) {
            node.removeLabel(node.getLabel(0));
        }

        return node;
    }

    private void copyStyleTo(final GenericNodeRealizer root, final GenericNodeRealizer realizer) {
        final boolean singlePass = TableNode.singlePass;
        realizer.setFrame(root.getX(), root.getY(), root.getWidth(), root.getHeight());
        realizer.setFillColor(root.getFillColor());
        realizer.setFillColor2(root.getFillColor2());
        realizer.setLineColor(root.getLineColor());
        realizer.setLineType(root.getLineType());
        // Entries are cast to Map.Entry with String keys. While TableNode.singlePass is set, only
        // the first entry is copied.
        final Iterator properties = root.getStyleProperties().iterator();
        while (properties.hasNext()) {
            final Map.Entry entry = (Map.Entry)properties.next();
            realizer.setStyleProperty((String)entry.getKey(), entry.getValue());
            if (singlePass) {
                break;
            }
        }
    }

    /**
     * Returns the table node that is painted with the given painting state.
     *
     * @param node the realizer that carries the painting state.
     * @return the table node stored in the painting state.
     */
    public static TableNode getContext(final NodeRealizer node) {
        // The cast requires a GenericNodeRealizer; the state realizer built in paintTableNode
        // carries the node under contextKey.
        return (TableNode)((GenericNodeRealizer)node).getStyleProperty(contextKey);
    }

    /**
     * Returns the table that is painted with the given painting state.
     *
     * @param node the realizer that carries the painting state.
     * @return the table stored in the painting state.
     */
    public static TableNode.ItemGroup getTableOf(final NodeRealizer node) {
        return (TableNode.ItemGroup)((GenericNodeRealizer)node).getStyleProperty(tableKey);
    }

    public static TableNode.ColumnItem getColumnOf(final NodeRealizer state) {
        // Reflects the column being painted: paintTable sets each top-level column, and
        // paintColumns replaces it with each child before recursing.
        return (TableNode.ColumnItem)((GenericNodeRealizer)state).getStyleProperty(columnKey);
    }

    public static TableNode.RowItem getRowOf(final NodeRealizer state) {
        // Reflects the row being painted, set the same way by paintTable and paintRows.
        return (TableNode.RowItem)((GenericNodeRealizer)state).getStyleProperty(rowKey);
    }

    /**
     * Refills the shared rectangle from the state frame, so each call returns the current part's
     * frame; callers may change the rectangle, because the next call overwrites it. It requires
     * the rectangle that paintTableNode stores under boundsKey.
     */
    private static Rectangle2D getBounds(final NodeRealizer state) {
        final Rectangle2D bounds = (Rectangle2D)((GenericNodeRealizer)state).getStyleProperty(boundsKey);
        bounds.setFrame(state.getX(), state.getY(), state.getWidth(), state.getHeight());

        return bounds;
    }

    /**
     * Returns the style stored under the given key, or <code>null</code> if there is none.
     *
     * @param state       used to search for inline style.
     * @param styleHintId the key of the style property.
     */
    private static Style getNamedStyle(final NodeRealizer state, final String styleHintId) {
        // The property must be a Style or absent; absent gives null, which the callers replace
        // with a fallback.
        return (Style)((GenericNodeRealizer)state).getStyleProperty(styleHintId);
    }

    /**
     * Draws the table outline from the node's top to its bottom. When the arrow is filled, an
     * arrow head pointing right fills the top-right inset.
     */
    private static final class TableArrowPainter extends AbstractArrowPainter {
        private TableArrowPainter() {
            super();
        }

        void drawShape(final NodeRealizer context, final Graphics2D graphics, final boolean sloppy) {
            final ArrowInfo info = getArrowInfo(context);
            final Rectangle2D bounds = getBounds(context);
            final double x1 = bounds.getX();
            // When filled, the box ends arrowWidth short of the right edge so the head fits.
            // Example: x 0, width 200, right inset 20 gives x2 180 and a tip at x 200.
            final double x2 = x1 + bounds.getWidth() - (info.filled ? info.arrowWidth : 0);

            final double y1 = info.originY;
            final double y2 = info.bottomY;
            final GeneralPath shape = info.path;
            shape.reset();
            shape.moveTo((float)x2, (float)y2);
            shape.lineTo((float)x1, (float)y2);
            shape.lineTo((float)x1, (float)y1);
            shape.lineTo((float)x2, (float)y1);
            if (info.filled) {
                // The tip sits at half the arrow height and the outline returns at the full arrow
                // height; closePath then runs straight down to the starting corner. Example: top
                // inset 30 puts the tip 15 below the top and the return point 30 below it.
                shape.lineTo((float)(x2 + info.arrowWidth), (float)(y1 + info.arrowHeight * 0.5));
                shape.lineTo((float)x2, (float)(y1 + info.arrowHeight));
            }
            shape.closePath();
            graphics.draw(shape);
        }

        Style selectStyle(final NodeRealizer context) {
            // Uses the named table style only; when it is null, paintWithStyle falls back to the
            // node's line settings.
            return getNamedStyle(context, context.isSelected() ? tableSelectionStyle : tableStyle);
        }
    }

    private static final class ColumnArrowPainter extends AbstractArrowPainter {
        private ColumnArrowPainter() {
            super();
        }

        /**
         * Column outlines span the full node height taken from ArrowInfo, not the column frame's
         * own top and bottom.
         */
        void drawShape(final NodeRealizer context, final Graphics2D graphics, final boolean sloppy) {
            final boolean singlePass = TableNode.singlePass;
            final ArrowInfo info = getArrowInfo(context);
            final Rectangle2D bounds = getBounds(context);
            final double x1 = bounds.getX();
            final double x2 = x1 + bounds.getWidth();
            final double y1 = info.originY;
            final double y2 = info.bottomY;

            final GeneralPath shape = info.path;
            shape.reset();
            shape.moveTo((float)x2, (float)y2);
            shape.lineTo((float)x1, (float)y2);
            // The first top-level column draws a plain box, with an arrow head on its right when
            // filled. While singlePass is unset, it returns here.
            if (isFirstColumnOfTable(context)) {
                shape.lineTo((float)x1, (float)y1);
                shape.lineTo((float)x2, (float)y1);
                if (!info.filled) {
                    shape.closePath();
                    graphics.draw(shape);

                    return;
                }

                shape.lineTo((float)(x2 + info.arrowWidth), (float)(y1 + info.arrowHeight * 0.5));
                shape.lineTo((float)x2, (float)(y1 + info.arrowHeight));
                if (!singlePass) {
                    shape.closePath();
                    graphics.draw(shape);

                    return;
                }
            }

            // Other columns become a chevron when filled: an inward notch on the left edge at half
            // the arrow height and an arrow head on the right, both arrowWidth deep. Example: x1
            // 0, x2 100, arrow 20 by 30 at top y 0 gives the notch point (20, 15) and the tip
            // (120, 15).
            if (info.filled) {
                // Draw the box with an arrow notch on the left and an arrow head on the right
                final double yMiddle = y1 + info.arrowHeight * 0.5;
                final double y3 = y1 + info.arrowHeight;
                shape.lineTo((float)x1, (float)y3);
                shape.lineTo((float)(x1 + info.arrowWidth), (float)yMiddle);
                shape.lineTo((float)x1, (float)y1);
                shape.lineTo((float)x2, (float)y1);
                shape.lineTo((float)(x2 + info.arrowWidth), (float)yMiddle);
                shape.lineTo((float)x2, (float)y3);
                if (singlePass) {
                    shape.lineTo((float)x1, (float)y1);
                    shape.lineTo((float)x2, (float)y1);
                }
            } else {
                // When not filled, the column is a plain rectangle.
                shape.lineTo((float)x1, (float)y1);
                shape.lineTo((float)x2, (float)y1);
            }

            shape.closePath();
            graphics.draw(shape);
        }

        Style selectStyle(final NodeRealizer context) {
            // A selected column uses columnSelectionStyle, otherwise columnStyle; there is no
            // alternation here.
            return getNamedStyle(context, getColumnOf(context).isSelected() ? columnSelectionStyle : columnStyle);
        }

        /**
         * True only for index 0 directly under the table group, so first columns of nested groups
         * get the chevron shape.
         */
        private static boolean isFirstColumnOfTable(final NodeRealizer context) {
            final TableNode.ColumnItem node = getColumnOf(context);
            return (node.getParent() instanceof TableNode.ItemGroup) && node.getIndex() == 0;
        }
    }

    private static final class RowArrowPainter extends AbstractArrowPainter {
        private RowArrowPainter() {
            super();
        }

        /**
         * Rows span from their own left edge to originX, the node's right edge minus the right
         * inset, which leaves that strip for the arrow head.
         */
        void drawShape(final NodeRealizer context, final Graphics2D graphics, final boolean sloppy) {
            final ArrowInfo info = getArrowInfo(context);
            final Rectangle2D bounds = getBounds(context);

            final GeneralPath shape = info.path;
            shape.reset();

            final double x2 = bounds.getX();
            final double x1 = info.originX;
            // The last top-level row reaches down to the node's bottom instead of its own bottom
            // edge.
            final double y2 = isLastRow(context) ? info.bottomY : bounds.getY() + bounds.getHeight();

            // The first top-level row reaches up to the node's top and carries an arrow head at
            // its right end, in the top-right corner. While singlePass is unset, it returns here.
            if (isFirstRowOfTable(context)) {
                // Draw the box with an arrow head at the top of the table
                final double arrowY = info.originY;
                shape.moveTo((float)x1, (float)y2);
                shape.lineTo((float)x2, (float)y2);
                shape.lineTo((float)x2, (float)arrowY);
                shape.lineTo((float)x1, (float)arrowY);
                shape.lineTo((float)(x1 + info.arrowWidth), (float)(arrowY + info.arrowHeight * 0.5));
                shape.lineTo((float)x1, (float)(arrowY + info.arrowHeight));
                if (!TableNode.singlePass) {
                    shape.closePath();
                    graphics.draw(shape);

                    return;
                }
            }

            // Every other row is a rectangle from its own top down to y2.
            final double y1 = bounds.getY();

            shape.moveTo((float)x1, (float)y2);
            shape.lineTo((float)x2, (float)y2);
            shape.lineTo((float)x2, (float)y1);
            shape.lineTo((float)x1, (float)y1);
            shape.closePath();
            graphics.draw(shape);
        }

        Style selectStyle(final NodeRealizer context) {
            return getNamedStyle(context, getRowOf(context).isSelected() ? rowSelectionStyle : rowStyle);
        }

        private static boolean isFirstRowOfTable(final NodeRealizer context) {
            final TableNode.RowItem node = getRowOf(context);
            return (node.getParent() instanceof TableNode.ItemGroup) && node.getIndex() == 0;
        }

        /**
         * Compares the row's position among its parent's children, and counts only rows whose
         * parent is the table group.
         */
        private static boolean isLastRow(final NodeRealizer context) {
            final TableNode.RowItem node = getRowOf(context);
            final TableNode.RowParent parent = node.getParent();
            final List siblings = parent.getChildren();

            return parent instanceof TableNode.ItemGroup && siblings.indexOf(node) == siblings.size() - 1;
        }
    }

    /**
     * Resolves a line color and stroke, then lets the subclass draw its path; the arrow geometry
     * is derived from the table insets and cached on the state realizer.
     */
    private abstract static class AbstractArrowPainter implements GenericNodeRealizer.Painter {
        private static final String bpmnInfoKey = "y.view.tabular.TableNodePainter.AbstractBpmnPainter.BPMN_INFO";

        public void paint(final NodeRealizer context, final Graphics2D graphics) {
            paintWithStyle(context, graphics, false);
        }

        public void paintSloppy(final NodeRealizer context, final Graphics2D graphics) {
            paintWithStyle(context, graphics, true);
        }

        private void paintWithStyle(final NodeRealizer context, final Graphics2D graphics, final boolean sloppy) {
            Color lineColor;
            Stroke lineType;

            // Without a named style, the node's line color and type are used. With one, the
            // style's line values are preferred and its default values fill in any that are null.
            final TableNode node = getContext(context);
            final Style style = selectStyle(context);
            if (style == null) {
                lineColor = node.getLineColor();
                lineType = node.getLineType();
            } else {
                lineColor = style.getLineColor(node);
                lineType = style.getLineStroke(node);

                if (lineColor == null) {
                    lineColor = style.getDefaultLineColor(node);
                }
                if (lineType == null) {
                    lineType = style.getDefaultLineStroke(node);
                }
            }

            // Nothing is drawn unless both a color and a stroke were resolved.
            if (lineColor != null && lineType != null) {
                graphics.setColor(lineColor);
                graphics.setStroke(lineType);
                drawShape(context, graphics, sloppy);
            }
        }

        abstract Style selectStyle(NodeRealizer context);

        abstract void drawShape(NodeRealizer context, Graphics2D graphics, boolean sloppy);

        /**
         * Cached under bpmnInfoKey, so every part painted with this state shares one ArrowInfo and
         * one path. Example: a node at (0, 0) of size 200 by 100 with right inset 20 and top inset
         * 30 gives originX 180, originY 0, bottomY 100 and a filled arrow of 20 by 30.
         */
        static ArrowInfo getArrowInfo(final NodeRealizer context) {
            ArrowInfo info = (ArrowInfo)((GenericNodeRealizer)context).getStyleProperty(bpmnInfoKey);
            if (info == null) {
                final TableNode node = getContext(context);
                final Insets2 insets = node.getTable().getInsets();
                info = new ArrowInfo(
                    node.getX() + node.getWidth() - insets.right,
                    node.getY(),
                    node.getY() + node.getHeight(),
                    insets.right,
                    insets.top);
                ((GenericNodeRealizer)context).setStyleProperty(bpmnInfoKey, info);
            }

            return info;
        }

        static final class ArrowInfo {
            /**
             * Reset and refilled by each drawShape call rather than reallocated.
             */
            final GeneralPath path;
            /**
             * Origin and bottom coordinates and the size of the arrow head.
             */
            final double originX, originY, bottomY, arrowWidth, arrowHeight;
            final boolean filled;

            ArrowInfo(
                final double xOrigin,
                final double yOrigin,
                final double yBottom,
                final double iconWidth,
                final double iconHeight
            ) {
                this.originX = xOrigin;
                this.originY = yOrigin;
                this.bottomY = yBottom;
                this.arrowWidth = iconWidth;
                this.arrowHeight = iconHeight;
                // Filled only when both sizes are positive; with a zero right or top inset, the
                // table and columns draw plain boxes.
                this.filled = iconWidth > 0 && iconHeight > 0;

                path = new GeneralPath();
            }
        }
    }

    /**
     * Paints the table using the table's insets, with InsetStyle as the fallback when no named
     * table style is set.
     */
    private static final class TablePainter extends AbstractNodePainter {
        TablePainter(final boolean forInsets) {
            super(forInsets);
        }

        Insets2 getInsets(final NodeRealizer context) {
            return getTableOf(context).getInsets();
        }

        Style getStyle(final NodeRealizer context) {
            final Style style = selectTableStyle(context);
            if (style == null) {
                return new InsetStyle(context.isSelected());
            }

            return style;
        }

        private Style selectTableStyle(final NodeRealizer context) {
            return getNamedStyle(context, context.isSelected() ? tableSelectionStyle : tableStyle);
        }
    }

    /**
     * When the table has insets, the inset-area values carry the line and the default line is
     * null, so the outlined pass draws only the outer border. Without insets the roles swap, and
     * the plain frame is drawn with the default line. Both fill getters return the node's fill
     * color.
     */
    private static class InsetStyle implements Style {
        private final boolean selected;

        InsetStyle(final boolean selected) {
            this.selected = selected;
        }

        public Stroke getLineStroke(final NodeRealizer context) {
            if (hasInsets(context)) {
                return createStroke(context);
            }

            return null;
        }

        public Color getLineColor(final NodeRealizer context) {
            return hasInsets(context) ? context.getLineColor() : null;
        }

        public Color getFillColor(final NodeRealizer context) {
            return context.getFillColor();
        }

        public Stroke getDefaultLineStroke(final NodeRealizer context) {
            if (hasInsets(context)) {
                return null;
            }

            return createStroke(context);
        }

        public Color getDefaultLineColor(final NodeRealizer context) {
            return hasInsets(context) ? null : context.getLineColor();
        }

        public Color getDefaultFillColor(final NodeRealizer context) {
            return context.getFillColor();
        }

        private Stroke createStroke(final NodeRealizer context) {
            final LineType lType = context.getLineType();
            if (selected) {
                // A selected table gets a stroke of the rounded-up width plus 2, with the same
                // dash pattern. Example: width 1.5 gives 4.
                return LineType.createStroke((int)Math.ceil(lType.getLineWidth()) + 2, lType.getDashArray());
            } else {
                return lType;
            }
        }

        private boolean hasInsets(final NodeRealizer context) {
            final Insets2 insets = getInsetsOf(context);
            return insets.top > 0 || insets.left > 0 || insets.bottom > 0 || insets.right > 0;
        }

        /**
         * Insets are read from the table of a TableNode; paintNode passes the node from
         * getContext.
         */
        private Insets2 getInsetsOf(final NodeRealizer context) {
            if (context instanceof TableNode) {
                return ((TableNode)context).getTable().getInsets();
            }

            return null;
        }
    }

    /**
     * Every inset-area value is null, so paintNode skips the inset block. The default line comes
     * from the node's line settings and the default fill from its second fill color.
     */
    private static class FallbackStyle implements Style {
        private final boolean outlined;

        /**
         * Callers pass the column's or row's selection state, which widens the default stroke.
         */
        FallbackStyle(final boolean outlined) {
            this.outlined = outlined;
        }

        public Stroke getLineStroke(final NodeRealizer context) {
            return null;
        }

        public Color getLineColor(final NodeRealizer context) {
            return null;
        }

        public Color getFillColor(final NodeRealizer context) {
            return null;
        }

        public Stroke getDefaultLineStroke(final NodeRealizer context) {
            final LineType lType = context.getLineType();
            // When the flag is set, the stroke is the rounded-up width plus 2 with the same dashes
            // (width 1 gives 3); otherwise it is the node's line type.
            return outlined ? LineType.createStroke((int)Math.ceil(lType.getLineWidth()) + 2, lType.getDashArray()) : lType;
        }

        public Color getDefaultLineColor(final NodeRealizer context) {
            return context.getLineColor();
        }

        public Color getDefaultFillColor(final NodeRealizer context) {
            return context.getFillColor2();
        }
    }

    /**
     * Paints columns with the column's own insets, optionally alternating style keys by index.
     */
    private static class ColumnPainter extends AbstractNodePainter {
        private final boolean alternating;

        ColumnPainter(final boolean forInset, final boolean alternating) {
            super(forInset);
            this.alternating = alternating;
        }

        Insets2 getInsets(final NodeRealizer context) {
            return getColumnOf(context).getInsets();
        }

        Style getStyle(final NodeRealizer context) {
            final Style style = selectColumnStyle(context);
            if (style == null) {
                return new FallbackStyle(getColumnOf(context).isSelected());
            }

            return style;
        }

        private Style selectColumnStyle(final NodeRealizer context) {
            if (alternating) {
                // An even index uses the regular keys and an odd index the alternate ones.
                // Example: index 3 with the column selected uses alternateColumnSelectionStyle.
                if (getColumnOf(context).getIndex() % 2 == 0) {
                    return getNamedStyle(context, getColumnOf(context).isSelected() ? columnSelectionStyle : columnStyle);
                } else {
                    return getNamedStyle(context, getColumnOf(context).isSelected() ? alternateColumnSelectionStyle : alternateColumnStyle);
                }
            } else {
                return getNamedStyle(context, getColumnOf(context).isSelected() ? columnSelectionStyle : columnStyle);
            }
        }
    }

    /**
     * Paints rows with the row's own insets, optionally alternating style keys by index.
     */
    private static class RowPainter extends AbstractNodePainter {
        private final boolean alternating;

        RowPainter(final boolean forInset, final boolean alternating) {
            super(forInset);
            this.alternating = alternating;
        }

        Insets2 getInsets(final NodeRealizer context) {
            return getRowOf(context).getInsets();
        }

        Style getStyle(final NodeRealizer context) {
            final Style style = selectRowStyle(context);
            if (style == null) {
                return new FallbackStyle(getRowOf(context).isSelected());
            }

            return style;
        }

        private Style selectRowStyle(final NodeRealizer context) {
            if (alternating) {
                // An even index uses the regular row keys and an odd index the alternate ones;
                // selection picks the selection variant of either.
                if (getRowOf(context).getIndex() % 2 == 0) {
                    return getNamedStyle(context, getRowOf(context).isSelected() ? rowSelectionStyle : rowStyle);
                } else {
                    return getNamedStyle(context, getRowOf(context).isSelected() ? alternateRowSelectionStyle : alternateRowStyle);
                }
            } else {
                return getNamedStyle(context, getRowOf(context).isSelected() ? rowSelectionStyle : rowStyle);
            }
        }
    }

    /**
     * Shared painting for the table, column and row painters: outlined is true for the second
     * pass, which draws lines, and false for the first pass, which fills.
     */
    private abstract static class AbstractNodePainter extends NodePainterBase {
        private final boolean outlined;

        AbstractNodePainter(final boolean outlined) {
            this.outlined = outlined;
        }

        public void paint(final NodeRealizer context, final Graphics2D graphics) {
            // Invisible items are skipped, and restoreGraphics runs even if painting throws.
            if (context.isVisible()) {
                backupGraphics(graphics);
                try {
                    paintNode(context, graphics, false);
                } finally {
                    restoreGraphics(graphics);
                }
            }
        }

        protected void paintNode(final NodeRealizer context, final Graphics2D graphics, final boolean sloppy) {
            final boolean singlePass = TableNode.singlePass;
            final Rectangle2D bounds = getBounds(context);
            final double x1 = bounds.getX();
            final double y1 = bounds.getY();
            // x2 and y2 hold the width and height, not the right and bottom coordinates.
            final double x2 = bounds.getWidth();
            final double y2 = bounds.getHeight();

            final TableNode node = getContext(context);
            final Style style = getStyle(context);

            // Paint the insets area if there are insets set
            final Insets2 insets = getInsets(context);
            // The inset block runs only when at least one inset is positive and the style gives a
            // fill or a complete line (stroke and color).
            if ((insets.top > 0 || insets.left > 0 || insets.bottom > 0 || insets.right > 0)
                && (style.getFillColor(node) != null || (style.getLineStroke(node) != null && style.getLineColor(node) != null))) {
                final double innerX = x1 + insets.left;
                final double innerY = y1 + insets.top;
                final double w = x2 - insets.left - insets.right;
                final double h = y2 - insets.top - insets.bottom;

                insetArea:
                {
                    // The outlined pass draws the full frame with the inset-area line, then leaves
                    // the block before the fill unless singlePass is set.
                    if (outlined) {
                        if (style.getLineStroke(node) == null || style.getLineColor(node) == null) {
                            break insetArea;
                        }
                        bounds.setFrame(x1, y1, x2, y2);
                        graphics.setStroke(style.getLineStroke(node));
                        graphics.setColor(style.getLineColor(node));
                        graphics.draw(bounds);
                        if (!singlePass) {
                            break insetArea;
                        }
                    }

                    // Fills the ring between the frame and the inner rectangle. Example: a 100 by
                    // 50 frame with only a top inset of 20 fills the 100 by 20 band at the top.
                    if (style.getFillColor(node) != null) {
                        // Fill the border rectangle without the inner rectangle
                        final Area fill = new Area(bounds);
                        bounds.setFrame(innerX, innerY, w, h);
                        fill.subtract(new Area(bounds));
                        graphics.setColor(style.getFillColor(node));
                        graphics.fill(fill);
                    }
                }

                // From here on, bounds is the inner rectangle for the default outline or fill,
                // even when the block was left early.
                bounds.setFrame(innerX, innerY, w, h);
            }

            // The outlined pass draws the default line around the current bounds and returns
            // unless singlePass is set; it returns early when the stroke or color is missing.
            if (outlined) {
                if (style.getDefaultLineStroke(node) == null || style.getDefaultLineColor(node) == null) {
                    return;
                }
                graphics.setStroke(style.getDefaultLineStroke(node));
                graphics.setColor(style.getDefaultLineColor(node));
                graphics.draw(bounds);
                if (!singlePass) {
                    return;
                }
            }

            // The fill pass fills the current bounds with the default fill. Together with the ring
            // above, this can give the inset area and the content different colors.
            if (style.getDefaultFillColor(node) != null) {
                graphics.setColor(style.getDefaultFillColor(node));
                graphics.fill(bounds);
            }
        }

        /**
         * The item's own insets, not the accumulated ones used for child layout.
         */
        abstract Insets2 getInsets(NodeRealizer context);

        abstract Style getStyle(NodeRealizer context);
    }
}
