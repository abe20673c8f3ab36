package dalrarel.dropsupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A Swing view of a {@link Graph2D}. An inner canvas component paints the graph through a
 * {@link Graph2DRenderer} in world coordinates: the view shows the world from its view point (the
 * world point at the upper-left corner) at its zoom. View modes ({@link EditMode}) listen to the
 * mouse on the canvas component and work in world coordinates.
 */
public class Canvas extends JPanel implements View {
    private final JComponent canvas = new CanvasComponent();
    private final ViewportState viewport = new ViewportState();
    private final List viewModes = new ArrayList();
    private Graph2D graph;
    private final Graph2DRenderer renderer = new OrderedGraph2DRenderer();
    private double zoom = 1;
    private double viewX;
    private double viewY;
    private final double paintDetailThreshold = 0.3;
    private final boolean antialiased = true;

    public Canvas() {
        this(new Graph2D());
    }

    public Canvas(Graph2D graph) {
        super(new BorderLayout());
        canvas.setBackground(Color.white);
        canvas.setOpaque(true);
        add(canvas, BorderLayout.CENTER);
        viewport.setView(this);
        viewport.setDirty(true);
        setGraph2D(graph);
    }

    /** The component that shows the graph and gets the mouse events. */
    public JComponent getCanvasComponent() {
        return canvas;
    }

    public Graph2D getGraph2D() {
        return graph;
    }

    /** Shows another graph; fires the property change "Graph2D". */
    public void setGraph2D(Graph2D graph) {
        Graph2D old = this.graph;
        if (old != null) {
            old.removeView(this);
        }
        this.graph = graph;
        graph.registerView(this);
        firePropertyChange("Graph2D", old, graph);
        updateView();
    }

    public Graph2DRenderer getGraph2DRenderer() {
        return renderer;
    }

    /** Below this zoom the graph is painted sloppily and hit tests follow the sloppy paint order. */
    public double getPaintDetailThreshold() {
        return paintDetailThreshold;
    }

    public boolean isAntialiasedPainting() {
        return antialiased;
    }

    // ---- world and view coordinates

    public double getZoom() {
        return zoom;
    }

    /** Zooms about the centre of the view; fires the property change "Zoom" on the canvas component. */
    public void setZoom(double zoom) {
        Point2D c = getCenter();
        double old = this.zoom;
        this.zoom = zoom;
        setCenter(c.getX(), c.getY());
        canvas.firePropertyChange("Zoom", old, zoom);
    }

    /** The world point at the upper-left corner of the view. */
    public Point2D.Double getViewPoint2D() {
        return new Point2D.Double(viewX, viewY);
    }

    public void setViewPoint2D(double x, double y) {
        viewX = x;
        viewY = y;
        viewport.setDirty(true);
        updateView();
    }

    /** The world point at the centre of the view. */
    public Point2D.Double getCenter() {
        return new Point2D.Double(viewX + canvas.getWidth() / (2 * zoom), viewY + canvas.getHeight() / (2 * zoom));
    }

    public void setCenter(double x, double y) {
        setViewPoint2D(x - canvas.getWidth() / (2 * zoom), y - canvas.getHeight() / (2 * zoom));
    }

    public double toWorldCoordX(int x) {
        return viewX + x / zoom;
    }

    public double toWorldCoordY(int y) {
        return viewY + y / zoom;
    }

    public int toViewCoordX(double x) {
        return (int) Math.round((x - viewX) * zoom);
    }

    public int toViewCoordY(double y) {
        return (int) Math.round((y - viewY) * zoom);
    }

    /** The transformation from world to view coordinates. */
    public AffineTransform getTransform() {
        if (viewport.getDirty() || viewport.getTransform() == null) {
            viewport.setTransform(new AffineTransform(zoom, 0, 0, zoom, -viewX * zoom, -viewY * zoom));
            viewport.setDirty(false);
        }
        return new AffineTransform(viewport.getTransform());
    }

    /**
     * Zooms so that the whole drawing fits the view with a margin of 20 pixels, at most to the
     * natural size, and centres it.
     */
    public void fitContent() {
        Rectangle box = graph.getBoundingBox();
        if (box.width < 0) {
            return;
        }
        double w = Math.max(1, canvas.getWidth() - 40);
        double h = Math.max(1, canvas.getHeight() - 40);
        zoom = Math.min(1, Math.min(w / Math.max(1, box.width), h / Math.max(1, box.height)));
        setCenter(box.getCenterX(), box.getCenterY());
    }

    // ---- painting

    public void updateView() {
        canvas.repaint();
    }

    /** Paints the background and the graph on a context in view coordinates. */
    public void paintGraph(Graphics2D g) {
        g.setColor(canvas.getBackground());
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        g.transform(getTransform());
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                antialiased ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                antialiased ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        if (zoom >= paintDetailThreshold) {
            renderer.paint(g, graph);
        } else {
            renderer.paintSloppy(g, graph);
        }
    }

    // ---- hit tests and modes

    /** What lies at the world point, the topmost part first in the renderer's paint order. */
    public HitSelection getHitInfo(double x, double y) {
        return new HitSelection(this, x, y, true);
    }

    /** Adds a mode that gets the mouse events of the canvas component. */
    public void addViewMode(EditMode mode) {
        viewModes.add(mode);
        mode.view = this;
        canvas.addMouseListener(mode);
        canvas.addMouseMotionListener(mode);
        mode.activate(true);
    }

    public Iterator getViewModes() {
        return viewModes.iterator();
    }

    private final class CanvasComponent extends JComponent {
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                paintGraph(g2);
            } finally {
                g2.dispose();
            }
        }
    }
}
