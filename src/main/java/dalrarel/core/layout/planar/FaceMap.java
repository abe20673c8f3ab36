package dalrarel.core.layout.planar;

import java.util.HashMap;
import java.util.Map;

import app.collections.Node;

/**
 * A value for each face, for example the node that stands for the face in a network.
 */
public class FaceMap {
    /**
     * Face does not override equals, so faces are keys by identity. Two faces with the same edges
     * are different keys.
     */
    private final Map values = new HashMap();

    public Object get(Face face) {
        return values.get(face);
    }

    public void set(Face face, Object value) {
        values.put(face, value);
    }

    public void setNode(Face face, Node node) {
        values.put(face, node);
    }
}
