package dalrarel.graphml.resources;

/** Reads the SVGNode elements of nodes drawn by SVG images of other applications as rectangles (see {@link ReadOnlyNodeSerializer}). */
public class SVGNodeRealizerSerializer extends ReadOnlyNodeSerializer {
    /**
     * The element name this read-only serializer matches; it writes none.
     */
    public String getName() {
        return "SVGNode";
    }
}
