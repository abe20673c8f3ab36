package dalrarel.layout.pairs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.collections.Cursor2;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList2;
import app.collections.NodeMap2;
import dalrarel.graph.util.ArraySorter;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * A partition grid (swimlanes): rows ({@link Column}) and columns ({@link Column2}), each numbered
 * from 0, whose crossings are the cells the nodes are put into. A graph carries its grid under
 * {@link #GRID_KEY} (the value for the graph is the grid) and the cell of each node under
 * {@link #CELL_KEY} (a {@link CellGroup}; several rows and columns for a cell that spans them).
 * Layouters that honour the grid place every node inside the rows and columns of its cell and
 * write the positions and sizes of the rows and columns back.
 */
public class Grid {
    /** Key of the graph data provider whose value for the graph is its grid. */
    public static final Object GRID_KEY = "dalrarel.layout.pairs.Grid.GRID_KEY";
    /**
     * Each alias is the same object as its key, so data stored under one is found under the
     * others.
     */
    public static final Object ORDER_KEY = GRID_KEY;

    /** Key of the node data provider whose value is the node's {@link CellGroup}, or null. */
    public static final Object CELL_KEY = "dalrarel.layout.pairs.Grid.CELL_KEY";
    public static final Object CELL_GROUP_KEY = CELL_KEY;

    private final NodeList2 rows = new NodeList2();
    private final NodeList2 columns = new NodeList2();
    // the single cells made so far, by row and column, so that one cell is one object
    private final Map cells = new HashMap();
    private boolean columnOrderOptimized;
    private boolean rowOrderOptimized;

    /**
     * Indices run from 0 up to count - 1 and match the list positions.
     */
    public Grid(int rowCount, int columnCount) {
        for (int i = 0; i < rowCount; i++) {
            rows.add(new Column(i));
        }
        for (int i = 0; i < columnCount; i++) {
            columns.add(new Column2(i));
        }
    }

    /** The grid the graph carries under {@link #GRID_KEY}, or null. */
    public static Grid of(LayoutGraph graph) {
        NodeMap2 provider = graph.getDataProvider(GRID_KEY);
        // The provider is asked with the graph itself as the key.
        return provider == null ? null : (Grid) provider.get(graph);
    }

    public static Grid getGrid(LayoutGraph graph) {
        return of(graph);
    }

    /** The rows, in index order. */
    public NodeList2 getRows() {
        return rows;
    }

    public NodeList2 rows() {
        return rows;
    }

    public NodeList2 getSpans() {
        return rows;
    }

    /** The columns, in index order. */
    public NodeList2 getColumns() {
        return columns;
    }

    public NodeList2 columns() {
        return columns;
    }

    public NodeList2 getPairs() {
        return columns;
    }

    public Column getRow(int index) {
        return (Column) rows.get(index);
    }

    public Column rowAt(int index) {
        return getRow(index);
    }

    public Column2 getColumn(int index) {
        return (Column2) columns.get(index);
    }

    public Column2 columnAt(int index) {
        return getColumn(index);
    }

    /** The cell where the row and the column cross; the same object for the same two. */
    public CellGroup createCell(Column row, Column2 column) {
        // The cell is made on the first request and returned again for the same pair afterwards.
        List key = java.util.Arrays.asList(new Object[] {row, column});
        CellGroup cell = (CellGroup) cells.get(key);
        if (cell == null) {
            cell = new CellGroup(row, column);
            cells.put(key, cell);
        }
        return cell;
    }

    public CellGroup addCell(Column row, Column2 column) {
        return createCell(row, column);
    }

    public CellGroup getCell(int row, int column) {
        return createCell(getRow(row), getColumn(column));
    }

    /** A cell that spans every given row and column (a spanning cell, see {@link CellGroup#isSpanning()}). */
    public CellGroup createSpanningCell(Collection rows, Collection columns) {
        // Spanning cells are not cached; each call makes a new object.
        return new CellGroup(rows, columns);
    }

    public CellGroup addCell(NodeList2 rows, NodeList2 columns) {
        return createSpanningCell(rows, columns);
    }

    /** Lets {@link #adjustColumns} reorder the columns. */
    public void setColumnOrderOptimized(boolean optimized) {
        columnOrderOptimized = optimized;
    }

    /** Lets {@link #adjustRows} reorder the rows. */
    public void setRowOrderOptimized(boolean optimized) {
        rowOrderOptimized = optimized;
    }

    public boolean needsColumnAdjust() {
        return columnOrderOptimized;
    }

    public boolean hasColumns() {
        return needsColumnAdjust();
    }

    public boolean needsRowAdjust() {
        return rowOrderOptimized;
    }

    public boolean hasRows() {
        return needsRowAdjust();
    }

    /**
     * Renumbers the columns that hold nodes so that they follow the mean x of their nodes' centres;
     * they share the indices they had, and a column without nodes keeps its index.
     */
    public void adjustColumns(LayoutGraph graph) {
        reorder(graph, columns, false);
    }

    public void layoutColumns(LayoutGraph graph) {
        adjustColumns(graph);
    }

    /** As {@link #adjustColumns} for the rows, by the mean y of their nodes' centres. */
    public void adjustRows(LayoutGraph graph) {
        reorder(graph, rows, true);
    }

    public void layoutRows(LayoutGraph graph) {
        adjustRows(graph);
    }

    /**
     * Example: columns 0, 1 and 2, with node means of 50 in column 0 and 10 in column 2, and no
     * nodes in column 1. The used slots are {0, 2}. Sorted by mean, column 2 gets index 0 and
     * column 0 gets index 2, while column 1 keeps 1.
     */
    private void reorder(LayoutGraph graph, NodeList2 bands, boolean vertical) {
        NodeMap2 cellMap = graph.getDataProvider(CELL_KEY);
        // Without a cell provider the order stays as it is.
        if (cellMap == null) {
            return;
        }
        final Map sum = new HashMap();
        Map count = new HashMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            CellGroup cell = (CellGroup) cellMap.get(n);
            if (cell == null) {
                continue;
            }
            Band band = vertical ? (Band) cell.getRow() : (Band) cell.getColumn();
            // Cells whose band belongs to another grid, or to the other direction, are skipped.
            if (!bands.contains(band)) {
                continue;
            }
            double c = vertical ? graph.getCenterY(n) : graph.getCenterX(n);
            Double s = (Double) sum.get(band);
            sum.put(band, Double.valueOf(s == null ? c : s.doubleValue() + c));
            Integer k = (Integer) count.get(band);
            count.put(band, Integer.valueOf(k == null ? 1 : k.intValue() + 1));
        }
        final Map mean = new HashMap();
        List used = new ArrayList();
        List slots = new ArrayList();
        for (Cursor2 c = bands.cursor(); c.ok(); c.next()) {
            Band band = (Band) c.current();
            if (count.containsKey(band)) {
                // Only bands that hold nodes get a mean, so the division never has a zero count.
                mean.put(band, Double.valueOf(((Double) sum.get(band)).doubleValue() / ((Integer) count.get(band)).intValue()));
                used.add(band);
                slots.add(Integer.valueOf(band.index));
            }
        }
        ArraySorter.sort(used, new java.util.Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(((Double) mean.get(a)).doubleValue(), ((Double) mean.get(b)).doubleValue());
            }
        });
        // The i-th band by mean takes the i-th smallest of the old indices, so the set of indices
        // stays the same.
        for (int i = 0; i < used.size(); i++) {
            ((Band) used.get(i)).index = ((Integer) slots.get(i)).intValue();
        }
        // The list is sorted again by the new indices, so a band is looked up at the position of
        // its index.
        ArraySorter.sort(bands, null);
    }

    public static final Object GRID_DP_KEY = GRID_KEY;
    public static final Object CELL_DP_KEY = CELL_KEY;

    /** Adds a row after the last one and returns it. */
    public Column addRow() {
        // The index is the current count, so indices stay contiguous.
        Column row = new Column(rows.size());
        rows.add(row);
        return row;
    }

    /** Adds a column after the last one and returns it. */
    public Column2 addColumn() {
        Column2 column = new Column2(columns.size());
        columns.add(column);
        return column;
    }

    /** A cell that spans the rows and the columns between the given indices, both included. */
    public CellGroup createCellGroup(int firstRow, int firstColumn, int lastRow, int lastColumn) {
        // Both ends are included. A first index above the last gives an empty list, and an index
        // out of range fails on get.
        List r = new ArrayList();
        for (int i = firstRow; i <= lastRow; i++) {
            r.add(getRow(i));
        }
        List c = new ArrayList();
        for (int i = firstColumn; i <= lastColumn; i++) {
            c.add(getColumn(i));
        }
        return createSpanningCell(r, c);
    }
}
