package dalrarel.A.J;

import dalrarel.dropsupport.NodeRealizer;
import dalrarel.graph.geom.Point2;

/**
 * Places node ports: a {@link Locator} of this model holds the port centre's offset from the
 * centre of the owner node, so the port moves with the node.
 */
public class PortLocationModel {
    /** The shared model of offsets from the node centre. */
    public static final PortLocationModel CENTER_OFFSET = new PortLocationModel();

    /** The centre of the port in world coordinates. */
    public Point2 locate(RA port, Locator locator) {
        NodeRealizer owner = port.getOwner();
        Point2 offset = locator.getOffset();
        // Without an owner, the offset itself is used as the world point.
        if (owner == null) {
            return offset;
        }
        // For example, a node centre of (100, 50) and an offset of (10, -5) put the port at (110,
        // 45).
        return new Point2(owner.getCenterX() + offset.x, owner.getCenterY() + offset.y);
    }

    /** The locator that puts a port of the node at the given world point. */
    public Locator createLocator(NodeRealizer owner, Point2 center) {
        // owner must not be null. For a port of this owner, locate on the result gives center
        // back.
        return new Locator(this, new Point2(center.x - owner.getCenterX(), center.y - owner.getCenterY()));
    }

    /**
     * GraphML serializer of port locations of the centre-offset model:
     * {@code <Location dx="10" dy="-5"/>}.
     */
    public static class Serializer extends dalrarel.graphml.resources.ValueSerializer {
        public Serializer() {
            super("Location");
        }

        protected boolean handles(Object value, dalrarel.A.H.B.A.WriterContext context) {
            // Only locators of the shared CENTER_OFFSET instance are handled, compared by
            // identity. Locators of other models are not handled here.
            return value instanceof Locator && ((Locator) value).getStrategy() == CENTER_OFFSET;
        }

        protected void write(Object value, dalrarel.A.H.B.A.XmlWriter writer, dalrarel.A.H.B.A.WriterContext context) {
            Point2 offset = ((Locator) value).getOffset();
            writer.writeAttribute("dx", offset.x);
            writer.writeAttribute("dy", offset.y);
        }

        protected Object read(org.w3c.dom.Element element, dalrarel.A.H.B.B.ReadContext context) {
            // A missing dx or dy reads as 0. The result is always of the centre-offset model.
            return new Locator(dalrarel.A.H.B.XmlNodes.getDouble(element, "dx", 0), dalrarel.A.H.B.XmlNodes.getDouble(element, "dy", 0));
        }
    }
}
