package dalrarel.A.G.P.partition;

import java.util.List;

/**
 * Hears of the changes of a partition: a cell split into new cells, a cell added or removed.
 */
public interface Listener {
    /**
     * cell is the cell that was split, and newCells holds the cells that replace it.
     */
    void onSplit(GridConfigurable cell, List newCells);

    void onCellRemoved(GridConfigurable cell);

    void onCellAdded(GridConfigurable cell);
}
