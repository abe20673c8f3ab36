package layout.partition;

import java.util.ArrayList;
import java.util.List;

/**
 * The layers of a layered drawing, from the top layer (index 0) down.
 */
public class Layers implements Layering {
    /**
     * Holds only Layer objects, since get casts each element.
     */
    private final List groups = new ArrayList();

    public int size() {
        return groups.size();
    }

    public Layer get(int index) {
        return (Layer) groups.get(index);
    }

    public Layer groupAt(int index) {
        return get(index);
    }

    public Layer getLayer(int index) {
        return get(index);
    }

    /** Inserts the layer so that it gets the index; later layers move down by one. */
    public void insertGroup(Layer group, int index) {
        // index may run from 0 to size(), and size() appends at the bottom. Anything beyond throws
        // IndexOutOfBoundsException.
        groups.add(index, group);
    }
}
