package dalrarel.layout.overlap;

import java.util.BitSet;

/**
 * The cells of an occupancy grid, one bit a cell in row order.
 */
class BitMask extends BitSet {
    /**
     * The size only sets the initial room; the bit set grows when a higher cell is set.
     */
    BitMask(int size) {
        super(size);
    }
}
