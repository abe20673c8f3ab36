package dalrarel.dropsupport;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.collections.Node;
import dalrarel.A.J.RA;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.io.StreamFormatException;
import dalrarel.graph.view.LineType;
import dalrarel.layout.labeling.NodeLayout;
import dalrarel.view.realizer.AutoBoundsFeature;

/**
 * Draws a node of a {@link Graph2D}: it holds the node's box (upper-left corner and size), its
 * colours, its labels and its node ports, paints them and answers hit tests. It is the layout of
 * its node, so a layouter that moves the node moves the drawing.
 * <p>
 * Subclasses give the shape: {@link #paintNode} and {@link #createCopy(NodeRealizer)}; the
 * default hit test and border intersection use the box, or {@link #contains} of a subclass.
 */
public abstract class NodeRealizer implements NodeLayout {
    // Flags of the obfuscated callers; they stay 0.
    public static int controlFlag;
    public static int FLAG;
    public static int flowFlag;
    public static int branchFlag;
    public static int mode;

    protected double x;
    protected double y;
    protected double width = 30;
    protected double height = 30;

    private Color fillColor = new Color(255, 204, 0);
    private Color lineColor = Color.black;
    private Color fillColor2;
    private LineType lineType = LineType.DEFAULT;
    private boolean selected;
    private boolean visible = true;
    private final List labels = new ArrayList();
    /**
     * ports and portOwners stay parallel: equal length, with entry i of one paired with entry i of
     * the other. Every change edits both.
     */
    private final List ports = new ArrayList();
    // one token per port: edge realizers name the port of an edge end by its token, which a copy
    // of this realizer shares, so an edge keeps its port in a copied realizer
    private final List portOwners = new ArrayList();

    Node node;
    Graph2D graph;

    public NodeRealizer() {
    }

    /** A copy of the box, colours, visibility, labels and ports of the given realizer. */
    public NodeRealizer(NodeRealizer r) {
        // Selection and the graph and node binding are not copied. The copy starts unselected and
        // unbound.
        x = r.x;
        y = r.y;
        width = r.width;
        height = r.height;
        fillColor = r.fillColor;
        fillColor2 = r.fillColor2;
        lineColor = r.lineColor;
        lineType = r.lineType;
        visible = r.visible;
        // Label copies are bound to this realizer but not to any port.
        for (int i = 0; i < r.labels.size(); i++) {
            addLabel(((NodeLabel) r.labels.get(i)).copy());
        }
        for (int i = 0; i < r.ports.size(); i++) {
            // Each port is copied and owned here, but it keeps the token at the same index.
            RA port = ((RA) r.ports.get(i)).copy();
            port.setOwner(this);
            ports.add(port);
            portOwners.add(r.portOwners.get(i));
        }
    }

    /** A new realizer of the same kind with the values of the given one. */
    public abstract NodeRealizer createCopy(NodeRealizer r);

    public NodeRealizer createCopy() {
        return createCopy(this);
    }

    /** Paints the shape of the node; labels, ports and selection marks are painted by {@link #paint}. */
    protected abstract void paintNode(Graphics2D g);

    // ---- graph binding

    void bind(Graph2D graph, Node node) {
        this.graph = graph;
        this.node = node;
    }

    public Node getNode() {
        return node;
    }

    public Graph2D getGraph() {
        return graph;
    }

    // ---- box

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getCenterX() {
        return x + width / 2;
    }

    public double getCenterY() {
        return y + height / 2;
    }

    /** Sets the box; every change of the box goes through here. */
    public void setFrame(double x, double y, double width, double height) {
        // Only a size change dirties label offsets, since offsets are relative to the upper-left
        // corner. boundsChanged runs even when nothing changed.
        boolean resized = width != this.width || height != this.height;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        if (resized) {
            for (int i = 0; i < labels.size(); i++) {
                ((NodeLabel) labels.get(i)).setOffsetDirty();
            }
        }
        boundsChanged();
    }

    public void setLocation(double x, double y) {
        setFrame(x, y, width, height);
    }

    /** Resizes the box; its upper-left corner stays. */
    public void setSize(double width, double height) {
        setFrame(x, y, width, height);
    }

    public void setCenter(double x, double y) {
        // Example: width 30, height 30, centre (100, 50) gives corner (85, 35).
        setFrame(x - width / 2, y - height / 2, width, height);
    }

    /** Called after every change of the box; subclasses adjust what depends on it. */
    protected void boundsChanged() {
    }

    public Rectangle2D.Double getBoundingBox() {
        return new Rectangle2D.Double(x, y, width, height);
    }

    /** Adds the box, the labels and the ports to the rectangle; an empty rectangle (negative size) is replaced. */
    public void calcUnionRect(Rectangle2D r) {
        // Start with a rectangle of negative size, not zero. A 0 x 0 rectangle at the origin would
        // pull (0, 0) into the union.
        addToRect(r, x, y, width, height);
        for (int i = 0; i < labels.size(); i++) {
            NodeLabel label = (NodeLabel) labels.get(i);
            if (label.isVisible()) {
                label.calcUnionRect(r);
            }
        }
        for (int i = 0; i < ports.size(); i++) {
            // Ports are added whether visible or not. Labels count only when visible.
            NodeRectangle pb = ((RA) ports.get(i)).getBounds();
            addToRect(r, pb.getX(), pb.getY(), pb.getWidth(), pb.getHeight());
        }
    }

    /** Adds a box to a rectangle, replacing the rectangle when it is empty (negative size). */
    static void addToRect(Rectangle2D r, double x, double y, double w, double h) {
        if (r.getWidth() < 0 || r.getHeight() < 0) {
            r.setRect(x, y, w, h);
        } else {
            r.add(new Rectangle2D.Double(x, y, w, h));
        }
    }

    /** Whether the point lies in the node; this default takes the box. */
    public boolean contains(double x, double y) {
        // The box is closed, so points on the border count as inside.
        return x >= this.x && x <= this.x + width && y >= this.y && y <= this.y + height;
    }

    /**
     * Finds where the segment from (x1, y1) to (x2, y2) crosses the border of the node, when one
     * end lies inside the node ({@link #contains}) and the other outside; false otherwise. The
     * crossing is found by halving the segment, so it holds for every shape.
     */
    public boolean findIntersection(double x1, double y1, double x2, double y2, Point2D result) {
        boolean in1 = contains(x1, y1);
        // Both ends inside or both outside gives false, even when the segment enters and leaves
        // the node.
        if (in1 == contains(x2, y2)) {
            return false;
        }
        double ix = in1 ? x1 : x2;
        double iy = in1 ? y1 : y2;
        double ox = in1 ? x2 : x1;
        double oy = in1 ? y2 : y1;
        // ix, iy always stay inside and ox, oy outside. Each step halves the gap: a segment of
        // length 100 falls below the 1.0e-4 tolerance after 20 steps, since 100 / 2^20 is about
        // 9.5e-5. The cap of 60 bounds the loop.
        for (int i = 0; i < 60 && (Math.abs(ox - ix) > 1.0e-4 || Math.abs(oy - iy) > 1.0e-4); i++) {
            double mx = (ix + ox) / 2;
            double my = (iy + oy) / 2;
            if (contains(mx, my)) {
                ix = mx;
                iy = my;
            } else {
                ox = mx;
                oy = my;
            }
        }
        // The result lies between the last inside point and the last outside point.
        result.setLocation((ix + ox) / 2, (iy + oy) / 2);
        return true;
    }

    // ---- colours and state

    public Color getFillColor() {
        return fillColor;
    }

    public void setFillColor(Color color) {
        fillColor = color;
    }

    /** The second fill colour, e.g. the end of a gradient or the fill of inner parts; null when there is none. */
    public Color getFillColor2() {
        return fillColor2;
    }

    public void setFillColor2(Color color) {
        fillColor2 = color;
    }

    /** Moves the box by the offset. */
    public void moveBy(double dx, double dy) {
        setLocation(x + dx, y + dy);
    }

    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color color) {
        lineColor = color;
    }

    public LineType getLineType() {
        return lineType;
    }

    public void setLineType(LineType type) {
        lineType = type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The automatic-bounds support of this realizer; null when it has none. */
    public AutoBoundsFeature getAutoBoundsFeature() {
        return null;
    }

    // ---- labels

    public int labelCount() {
        return labels.size();
    }

    public NodeLabel getLabel(int i) {
        return (NodeLabel) labels.get(i);
    }

    /** The first label; an empty one is added when the node has none. */
    public NodeLabel getLabel() {
        // This has a side effect: setLabelText adds a label too. getLabelText checks for an empty
        // list first so that it never adds one.
        if (labels.isEmpty()) {
            addLabel(new NodeLabel());
        }
        return (NodeLabel) labels.get(0);
    }

    public void addLabel(NodeLabel label) {
        label.bind(this);
        labels.add(label);
    }

    public void removeLabel(NodeLabel label) {
        // Only a label held here is unbound.
        if (labels.remove(label)) {
            label.bind(null);
        }
    }

    /** The text of the first label, empty when there is none. */
    public String getLabelText() {
        return labels.isEmpty() ? "" : getLabel().getText();
    }

    public void setLabelText(String text) {
        getLabel().setText(text);
    }

    // ---- node ports

    public int portCount() {
        return ports.size();
    }

    public RA getPort(int i) {
        return (RA) ports.get(i);
    }

    public Iterator portIterator() {
        return ports.iterator();
    }

    public void addPort(RA port) {
        port.setOwner(this);
        ports.add(port);
        // A new Object equals only itself, so each token is unique to this port and the copies of
        // it.
        portOwners.add(new Object());
    }

    public void removePort(RA port) {
        int i = ports.indexOf(port);
        if (i >= 0) {
            ports.remove(i);
            portOwners.remove(i);
            // The token goes with the port, so edge ends that name it then get null from portOf.
            port.setOwner(null);
        }
    }

    /** The token by which edge ends name the port; null when the port is not one of this realizer's. */
    public Object getPortOwner(RA port) {
        int i = ports.indexOf(port);
        return i < 0 ? null : portOwners.get(i);
    }

    /** The port with the given token; null when there is none. */
    public RA portOf(Object owner) {
        // A null token finds nothing without searching.
        int i = owner == null ? -1 : portOwners.indexOf(owner);
        return i < 0 ? null : (RA) ports.get(i);
    }

    public RA findPort(Object owner) {
        return portOf(owner);
    }

    // ---- painting

    /** Paints the node, its ports and its labels, and the selection marks when it is selected. */
    public void paint(Graphics2D g) {
        // A hidden node paints nothing, not even its labels or ports.
        if (!visible) {
            return;
        }
        // Shape first, then ports, then labels, so labels lie on top. PaintOrder's hit-test order
        // relies on this.
        paintNode(g);
        paintPorts(g);
        paintText(g);
        if (selected && GraphicsUtil.isVisible(g)) {
            paintHotSpots(g);
        }
    }

    /** Paints the box only, for small zoom levels. */
    public void paintSloppy(Graphics2D g) {
        if (visible) {
            // With no fill colour, the line colour is used instead.
            g.setColor(fillColor != null ? fillColor : lineColor);
            g.fill(getBoundingBox());
        }
    }

    public void paintPorts(Graphics2D g) {
        for (int i = 0; i < ports.size(); i++) {
            ((RA) ports.get(i)).paint(g);
        }
    }

    public void paintText(Graphics2D g) {
        for (int i = 0; i < labels.size(); i++) {
            ((NodeLabel) labels.get(i)).paint(g);
        }
    }

    /** Paints the selection marks: small squares at the corners and side centres of the box. */
    public void paintHotSpots(Graphics2D g) {
        g.setColor(EdgeRealizer.getSelectionColor());
        Rectangle2D.Double r = Scratch.instance().rectangle;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // The centre is skipped, giving eight marks. Example: at x 0 with width 30, marks
                // start at x -3, 12 and 27, each 6 wide and centred on its point.
                if (i != 1 || j != 1) {
                    r.setRect(x + i * width / 2 - 3, y + j * height / 2 - 3, 6, 6);
                    g.fill(r);
                }
            }
        }
    }

    // ---- serialization

    /** Writes the box, the colours, the visibility and the label texts. */
    public void write(ObjectOutputStream out) throws IOException {
        // Format byte 0. read rejects any other value. fillColor2, selection, label looks and
        // ports are not written.
        out.writeByte(0);
        out.writeDouble(x);
        out.writeDouble(y);
        out.writeDouble(width);
        out.writeDouble(height);
        out.writeObject(fillColor);
        out.writeObject(lineColor);
        // Only the width of the line type is stored. read restores width 1.0 as DEFAULT and any
        // other width as a new LineType of that width.
        out.writeFloat(lineType.getLineWidth());
        out.writeBoolean(visible);
        out.writeInt(labels.size());
        for (int i = 0; i < labels.size(); i++) {
            out.writeUTF(getLabel(i).getText());
        }
    }

    /** Reads what {@link #write} wrote; the labels read replace the current ones. */
    public void read(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Values must be read in exactly the order write wrote them.
        if (in.readByte() != 0) {
            throw new StreamFormatException();
        }
        double nx = in.readDouble();
        double ny = in.readDouble();
        double nw = in.readDouble();
        double nh = in.readDouble();
        fillColor = (Color) in.readObject();
        lineColor = (Color) in.readObject();
        float lw = in.readFloat();
        lineType = lw == 1.0f ? LineType.DEFAULT : new LineType(lw);
        visible = in.readBoolean();
        // Old labels go through removeLabel so that each one is unbound.
        while (!labels.isEmpty()) {
            removeLabel((NodeLabel) labels.get(0));
        }
        // A count of zero or less reads no labels.
        for (int i = in.readInt(); i > 0; i--) {
            NodeLabel label = new NodeLabel();
            label.setText(in.readUTF());
            addLabel(label);
        }
        // The box is set last through setFrame, so boundsChanged runs with the read box.
        setFrame(nx, ny, nw, nh);
    }

    // ---- box edits of the view modes and animations

    public void setCenterX(double x) {
        setCenter(x, getCenterY());
    }

    public void setCenterY(double y) {
        setCenter(getCenterX(), y);
    }

    public void setWidth(double width) {
        setSize(width, height);
    }

    public void setHeight(double height) {
        setSize(width, height);
    }
}
