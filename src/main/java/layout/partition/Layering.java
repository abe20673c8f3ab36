package layout.partition;

/**
 * The layers of a layered drawing, from the top layer (index 0) down.
 */
public interface Layering {
    /**
     * Layers are indexed from 0 to size() - 1.
     */
    int size();

    Layer getLayer(int index);
}
