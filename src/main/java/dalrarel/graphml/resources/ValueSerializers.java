/*
 * Holds the value serializers for references into the graph being read or written, for arrows, and
 * for translucent colours. Each nested class passes its element name to the ValueWriter base,
 * decides in handles whether it writes a value, fills in the element in write, and rebuilds the
 * value in read. Nodes are referred to by the ids the write context assigned, and edges and labels
 * by the ids of their end or owner nodes. On reading, context.getNode must therefore already know
 * those ids.
 */
package dalrarel.graphml.resources;

import java.awt.Color;

import org.w3c.dom.Element;

import app.collections.Edge;
import app.collections.GraphFlags;
import app.collections.Node;
import dalrarel.A.H.B.XmlNodes;
import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.A.XmlWriter;
import dalrarel.A.H.B.B.ReadContext;
import dalrarel.A.H.B.B.ReadException;
import dalrarel.A.J.RA;
import dalrarel.dropsupport.ArrowStyle;
import dalrarel.dropsupport.EdgeLabel;
import dalrarel.dropsupport.Graph2D;
import dalrarel.dropsupport.NodeLabel;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.view.realizer.ConstraintSolver;

/**
 * Serializers of values: references to the graph, its nodes, edges, labels, node ports and group
 * nodes (by the ids written for nodes and edges), arrows by kind, and colours with transparency.
 */
public final class ValueSerializers {
    private ValueSerializers() {
    }

    /** The graph being written: {@code <GraphRef/>}, read as the graph being read. */
    public static class GraphReader extends ValueSerializer {
        public GraphReader() {
            super("GraphRef");
        }

        protected boolean handles(Object value, WriterContext context) {
            // Identity comparison: only the exact graph object of this write run matches, not a
            // graph that is equal to it.
            return value == context.getGraph();
        }

        /**
         * The element carries nothing, because read simply returns whatever graph is being read.
         */
        protected void write(Object value, XmlWriter writer, WriterContext context) {
        }

        protected Object read(Element element, ReadContext context) {
            return context.getGraph();
        }
    }

    /** A node of the graph: {@code <NodeRef id="n3"/>}. */
    public static class NodeReader extends ValueSerializer {
        public NodeReader() {
            this("NodeRef");
        }

        /**
         * Package-level so that GroupReader can reuse the id-based write and read under another
         * element name.
         */
        NodeReader(String name) {
            super(name);
        }

        protected boolean handles(Object value, WriterContext context) {
            // A node that has no id in this write context is declined, and the event is left
            // unhandled.
            return value instanceof Node && context.getId(value) != null;
        }

        protected void write(Object value, XmlWriter writer, WriterContext context) {
            writer.writeAttribute("id", context.getId(value));
        }

        protected Object read(Element element, ReadContext context) throws ReadException {
            Node n = context.getNode(element.getAttribute("id"));
            // An id that names no known node is an error here, whereas EdgeRef returns null in the
            // same case.
            if (n == null) {
                throw new ReadException("unknown node " + element.getAttribute("id"));
            }
            return n;
        }
    }

    /** An edge of the graph, by its end nodes: {@code <EdgeRef source="n1" target="n2"/>}. */
    public static class EdgeReader extends ValueSerializer {
        public EdgeReader() {
            super("EdgeRef");
        }

        protected boolean handles(Object value, WriterContext context) {
            // The check covers the source node's id; write then looks up the ids of both ends.
            return value instanceof Edge && context.getId(((Edge) value).source()) != null;
        }

        protected void write(Object value, XmlWriter writer, WriterContext context) {
            writer.writeAttribute("source", context.getId(((Edge) value).source()));
            writer.writeAttribute("target", context.getId(((Edge) value).target()));
        }

        protected Object read(Element element, ReadContext context) {
            Node s = context.getNode(element.getAttribute("source"));
            Node t = context.getNode(element.getAttribute("target"));
            // A missing end gives null. Between n1 and n2, each EdgeRef reads back as whichever
            // edge s.findEdge(t) returns.
            return s == null || t == null ? null : s.findEdge(t);
        }
    }

    /**
     * A label of another node or edge than the one being written, by its owner and its index:
     * {@code <LabelRef node="n1" index="0"/>} or {@code <LabelRef source="n1" target="n2" index="0"/>}.
     * (The labels of the node or edge being written are written in full with its realizer.)
     */
    public static class LabelReader extends ValueSerializer {
        public LabelReader() {
            super("LabelRef");
        }

        protected boolean handles(Object value, WriterContext context) {
            // The owner is the label's node or edge; any other value gives null and is declined.
            Object owner = value instanceof NodeLabel ? (Object) ((NodeLabel) value).getNode()
                    : value instanceof EdgeLabel ? ((EdgeLabel) value).getEdge() : null;
            // Labels whose owner is the object currently being written are declined, and an edge
            // label needs an id for its edge's source node.
            return owner != null && owner != context.getCurrentObject()
                    && (owner instanceof Node ? context.getId(owner) : context.getId(((Edge) owner).source())) != null;
        }

        protected void write(Object value, XmlWriter writer, WriterContext context) {
            if (value instanceof NodeLabel) {
                NodeLabel label = (NodeLabel) value;
                writer.writeAttribute("node", context.getId(label.getNode()));
                // The index is found by identity in the owner realizer's label list, so the second
                // label gets index 1. A label missing from the list gets no index attribute and
                // reads back as index 0.
                for (int i = 0; i < label.getRealizer().labelCount(); i++) {
                    if (label.getRealizer().getLabel(i) == label) {
                        writer.writeAttribute("index", String.valueOf(i));
                    }
                }
            } else {
                EdgeLabel label = (EdgeLabel) value;
                writer.writeAttribute("source", context.getId(label.getEdge().source()));
                writer.writeAttribute("target", context.getId(label.getEdge().target()));
                for (int i = 0; i < label.getOwner().labelCount(); i++) {
                    if (label.getOwner().getLabel(i) == label) {
                        writer.writeAttribute("index", String.valueOf(i));
                    }
                }
            }
        }

        protected Object read(Element element, ReadContext context) {
            Graph2D graph = (Graph2D) context.getGraph();
            int index = XmlNodes.getInt(element, "index", 0);
            // A node attribute selects a node label; otherwise the element is read as an edge
            // label named by source and target.
            if (element.hasAttribute("node")) {
                return graph.getRealizer(context.getNode(element.getAttribute("node"))).getLabel(index);
            }
            Node s = context.getNode(element.getAttribute("source"));
            return graph.getRealizer(s.findEdge(context.getNode(element.getAttribute("target")))).getLabel(index);
        }
    }

    /**
     * A node port of another node than the one being written, by its node and its index:
     * {@code <PortRef node="n1" index="0"/>}. (The ports of the node being written are written
     * in full with its realizer.)
     */
    public static class PortReader extends ValueSerializer {
        public PortReader() {
            super("PortRef");
        }

        protected boolean handles(Object value, WriterContext context) {
            // A port without an owning realizer has no node to name, so it is declined.
            if (!(value instanceof RA) || ((RA) value).getOwner() == null) {
                return false;
            }
            Node node = ((RA) value).getOwner().getNode();
            return node != null && node != context.getCurrentObject() && context.getId(node) != null;
        }

        protected void write(Object value, XmlWriter writer, WriterContext context) {
            RA port = (RA) value;
            writer.writeAttribute("node", context.getId(port.getOwner().getNode()));
            // indexInOwner gives the port's position among its owner's ports, which read passes to
            // getPort.
            writer.writeAttribute("index", String.valueOf(RA.indexInOwner(port)));
        }

        protected Object read(Element element, ReadContext context) throws ReadException {
            Node n = context.getNode(element.getAttribute("node"));
            if (n == null) {
                throw new ReadException("unknown node " + element.getAttribute("node"));
            }
            NodeRealizer r = ((Graph2D) context.getGraph()).getRealizer(n);
            // A missing index reads as 0; an index at or past portCount, such as 2 on a node with
            // two ports, yields null instead of failing.
            int index = XmlNodes.getInt(element, "index", 0);
            return index < r.portCount() ? r.getPort(index) : null;
        }
    }

    /** A group node of the graph's hierarchy: {@code <GroupRef id="n3"/>}. */
    public static class GroupReader extends NodeReader {
        public GroupReader() {
            super("GroupRef");
        }

        protected boolean handles(Object value, WriterContext context) {
            // A graph without a hierarchy manager gives null here, and handles then returns false
            // for every node.
            ConstraintSolver hierarchy = ConstraintSolver.getHierarchyManager(context.getGraph());
            return super.handles(value, context) && hierarchy != null && hierarchy.isGroupNode((Node) value);
        }
    }

    /** An arrow by its kind: {@code <Arrow type="standard"/>} (or "none"). */
    public static class ArrowReader extends ValueSerializer {
        public ArrowReader() {
            super("Arrow");
        }

        protected boolean handles(Object value, WriterContext context) {
            // Only the two shared constants NONE and STANDARD match, compared by identity.
            return value == ArrowStyle.NONE || value == ArrowStyle.STANDARD;
        }

        protected void write(Object value, XmlWriter writer, WriterContext context) {
            writer.writeAttribute("type", value == ArrowStyle.STANDARD ? "standard" : "none");
        }

        protected Object read(Element element, ReadContext context) {
            // Any type other than "standard", a missing one included, reads as NONE.
            return "standard".equals(element.getAttribute("type")) ? ArrowStyle.STANDARD : ArrowStyle.NONE;
        }
    }

    /** A colour that is not opaque: {@code <Color value="#FFCC00" alpha="128"/>}. */
    public static class ColorReader extends ValueSerializer {
        public ColorReader() {
            super("Color");
        }

        protected boolean handles(Object value, WriterContext context) {
            // Opaque colours, with alpha 255, are declined; only translucent ones get a Color
            // element from this serializer.
            return value instanceof Color && ((Color) value).getAlpha() < 255;
        }

        protected void write(Object value, XmlWriter writer, WriterContext context) {
            Color c = (Color) value;
            // The mask drops the alpha byte from getRGB, and %06X pads to six hex digits, so pure
            // blue 0x0000FF is written as #0000FF and not #FF.
            writer.writeAttribute("value", String.format("#%06X", Integer.valueOf(c.getRGB() & 0xFFFFFF)));
            writer.writeAttribute("alpha", String.valueOf(c.getAlpha()));
        }

        protected boolean reads(Element element, ReadContext context) {
            // A Color element without an alpha attribute gets no result from this serializer.
            return element.hasAttribute("alpha");
        }

        protected Object read(Element element, ReadContext context) {
            // substring(1) drops the leading '#', and the 24-bit value is split into red, green
            // and blue bytes: 0xFFCC00 gives 255, 204 and 0.
            int rgb = Integer.parseInt(element.getAttribute("value").substring(1), 16);
            return new Color((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, XmlNodes.getInt(element, "alpha", 255));
        }
    }
}
