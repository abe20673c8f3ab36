package layout.labeling;

import java.util.BitSet;

/**
 * The set cells of an occupancy grid, by cell index.
 */
class CellSet extends BitSet {
    /**
     * The size is only the initial capacity; the set grows past it when needed.
     */
    CellSet(int cells) {
        super(cells);
    }
}
