/*
 * Pairs the element name PolyLineEdge with the PolyLineRealizer class and leaves all reading and
 * writing to EdgeRealizerSerializer.
 */
package dalrarel.graphml.resources;

import dalrarel.dropsupport.PolyLineRealizer;

/** Polyline realizers: element PolyLineEdge. */
public class PolyLineEdgeRealizerSerializer extends EdgeRealizerSerializer {
    public String getName() {
        return "PolyLineEdge";
    }

    public Class getRealizerClass() {
        return PolyLineRealizer.class;
    }
}
