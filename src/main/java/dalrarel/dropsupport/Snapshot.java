package dalrarel.dropsupport;

import app.collections.EdgeBend;
import app.collections.NodeList2;

/**
 * A list of bends, in path order from the source to the target; its cells are the list's
 * {@link EdgeBend} cells, whose value is the {@link Bend}.
 */
public class Snapshot extends NodeList2 {
    public Snapshot() {
    }

    public BendCursor bends() {
        return new Cursor();
    }

    /** The first cell, null when the list is empty. */
    public EdgeBend getFirstBend() {
        return firstNode();
    }

    public EdgeBend getLastBend() {
        return lastNode();
    }

    /** The first cell, from which a walk over the cells starts. */
    public EdgeBend getBends() {
        // The same cell as getFirstBend.
        return firstNode();
    }

    /** The last bend, null when the list is empty. */
    public Bend getLast() {
        // Unlike getLastBend this gives the bend itself, the value of the last cell.
        return isEmpty() ? null : (Bend) last();
    }

    /**
     * current and bend give the same Bend, cast from the value of the current cell.
     */
    class Cursor extends NodeList2.NodeCursor implements BendCursor {
        public Bend current() {
            return (Bend) super.current();
        }

        public Bend bend() {
            return (Bend) super.current();
        }
    }
}
