package dalrarel.dropsupport;

import app.collections.Cursor2;

/**
 * A cursor over bends.
 */
public interface BendCursor extends Cursor2 {
    Bend current();

    Bend bend();
}
