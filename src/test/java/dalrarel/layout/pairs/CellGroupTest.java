/*
 * Checks CellGroup equality in a Grid. A single cell equals any CellGroup on the same row and
 * column. A spanning cell equals another spanning cell over the same rows and columns given in any
 * order, and both have the same hash code. Its anchors are its lowest row and column.
 */
package dalrarel.layout.pairs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CellGroupTest {
    @Test
    void cellsMatchByTheirRowsAndColumns() {
        Grid grid = new Grid(2, 3);
        CellGroup cell = grid.createCell(grid.getRow(0), grid.getColumn(1));
        assertSame(cell, grid.getCell(0, 1));
        assertEquals(cell, new CellGroup(grid.getRow(0), grid.getColumn(1)));
        assertNotEquals(cell, grid.getCell(1, 1));
        assertFalse(cell.isSpanning());

        CellGroup span = grid.createSpanningCell(Arrays.asList(grid.getRow(1), grid.getRow(0)),
                Arrays.asList(grid.getColumn(2), grid.getColumn(1)));
        CellGroup same = grid.createSpanningCell(Arrays.asList(grid.getRow(0), grid.getRow(1)),
                Arrays.asList(grid.getColumn(1), grid.getColumn(2)));
        assertEquals(span, same);
        assertEquals(span.hashCode(), same.hashCode());
        assertTrue(span.isSpanning());
        // Both lists for span begin with row 1 and column 2, yet the anchors are row 0 and column
        // 1, so the lowest index wins over the order in which they are given.
        assertSame(grid.getRow(0), span.getRowAnchor());
        assertSame(grid.getColumn(1), span.getColumnAnchor());
        // Two rows by two columns give 4 entries.
        assertEquals(4, span.getEntries().size());
        // a spanning cell over one row and column is another cell than the single one there
        assertNotEquals(cell, grid.createSpanningCell(Arrays.asList(grid.getRow(0)), Arrays.asList(grid.getColumn(1))));
    }
}
