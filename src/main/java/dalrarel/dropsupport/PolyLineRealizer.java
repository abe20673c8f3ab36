package dalrarel.dropsupport;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * An edge realizer that draws its edge as straight segments from the source port over the bends
 * to the target port.
 */
public class PolyLineRealizer extends EdgeRealizer {
    public PolyLineRealizer() {
    }

    public PolyLineRealizer(EdgeRealizer r) {
        super(r);
    }

    /**
     * The copy is always a polyline realizer, whatever kind of edge realizer r is.
     */
    public EdgeRealizer createCopy(EdgeRealizer r) {
        return new PolyLineRealizer(r);
    }

    protected byte calcPath(GeneralPath path, Point2D sourceClip, Point2D targetClip) {
        return EdgePathBuilder.buildPolylinePath(this, path, sourceClip, targetClip);
    }
}
