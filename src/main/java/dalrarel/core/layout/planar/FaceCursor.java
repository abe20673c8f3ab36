/*
 * Walks a list of faces by an index that starts at the first face; stepping past either end makes
 * ok() false and face() return null, and toFirst() or toLast() bring it back.
 */
package dalrarel.core.layout.planar;

import java.util.List;

import app.collections.Cursor2;

/**
 * A cursor over a list of faces.
 */
public class FaceCursor implements Cursor2 {
    private final List faces;
    private int at;

    public FaceCursor(List faces) {
        this.faces = faces;
    }

    public boolean ok() {
        return at >= 0 && at < faces.size();
    }

    public void next() {
        at++;
    }

    public void prev() {
        at--;
    }

    public void toFirst() {
        at = 0;
    }

    /**
     * On an empty list this sets the index to -1, so ok() stays false.
     */
    public void toLast() {
        at = faces.size() - 1;
    }

    public int size() {
        return faces.size();
    }

    public Face face() {
        return ok() ? (Face) faces.get(at) : null;
    }

    public Object current() {
        return face();
    }
}
