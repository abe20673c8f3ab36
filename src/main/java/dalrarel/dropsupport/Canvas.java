package dalrarel.dropsupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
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
    /**
     * Painting and the mouse listeners live on this component; the panel only holds it.
     */
    private final JComponent canvas = new CanvasComponent();
    private final ViewportState viewport = new ViewportState();
    private final List viewModes = new ArrayList();
    private final List drawables = new ArrayList();
    private Graph2D graph;
    private final Graph2DRenderer renderer = new OrderedGraph2DRenderer();
    private double zoom = 1;
    private double viewX;
    private double viewY;
    /**
     * Below zoom 0.3 the graph is painted with paintSloppy.
     */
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
        // Makes the first getTransform build the matrix.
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
        // old is null on the call from the constructor.
        if (old != null) {
            old.removeView(this);
        }
        this.graph = graph;
        // graph must not be null.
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
        // The centre is taken at the old zoom, so the same world point stays centred. For a view
        // 400 wide at zoom 1 with view point x 0, the centre is 200; at zoom 2 the view point x
        // becomes 100.
        Point2D c = getCenter();
        double old = this.zoom;
        this.zoom = zoom;
        setCenter(c.getX(), c.getY());
        // The event comes from the canvas component, not from the panel.
        canvas.firePropertyChange("Zoom", old, zoom);
    }

    /** The world point at the upper-left corner of the view. */
    public Point2D.Double getViewPoint2D() {
        return new Point2D.Double(viewX, viewY);
    }

    public void setViewPoint2D(double x, double y) {
        Point2D.Double old = getViewPoint2D();
        viewX = x;
        viewY = y;
        // Forces getTransform to rebuild the matrix from the new view point.
        viewport.setDirty(true);
        updateView();
        ((CanvasComponent) canvas).fireChange("ViewPoint", old, getViewPoint2D());
    }

    /** The world point at the centre of the view. */
    public Point2D.Double getCenter() {
        // Half the component size divided by zoom is half the view in world units.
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
        // Rounds to the nearest pixel; toWorldCoordX does not round, so a round trip can be off by
        // up to half a pixel.
        return (int) Math.round((x - viewX) * zoom);
    }

    public int toViewCoordY(double y) {
        return (int) Math.round((y - viewY) * zoom);
    }

    /** The transformation from world to view coordinates. */
    public AffineTransform getTransform() {
        // The matrix is cached in the viewport and rebuilt only when marked dirty. setZoom reaches
        // setViewPoint2D through setCenter, which sets the mark.
        if (viewport.getDirty() || viewport.getTransform() == null) {
            // Maps world (x, y) to ((x - viewX) * zoom, (y - viewY) * zoom), as toViewCoordX does
            // without rounding.
            viewport.setTransform(new AffineTransform(zoom, 0, 0, zoom, -viewX * zoom, -viewY * zoom));
            viewport.setDirty(false);
        }
        // A copy, so callers cannot change the cached matrix.
        return new AffineTransform(viewport.getTransform());
    }

    /**
     * Zooms so that the whole drawing fits the view with a margin of 20 pixels, at most to the
     * natural size, and centres it.
     */
    public void fitContent() {
        fitContent(false);
    }

    // ---- painting

    public void updateView() {
        canvas.repaint();
    }

    /** Paints the background and the graph on a context in view coordinates. */
    public void paintGraph(Graphics2D g) {
        // The background is filled in view coordinates, before the world transform is applied.
        g.setColor(canvas.getBackground());
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        g.transform(getTransform());
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                antialiased ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                antialiased ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        // At exactly the threshold the full detail is painted.
        if (zoom >= paintDetailThreshold) {
            renderer.paint(g, graph);
        } else {
            renderer.paintSloppy(g, graph);
        }
        paintDrawables(g);
    }

    // ---- hit tests and modes

    /** What lies at the world point, the topmost part first in the renderer's paint order. */
    public HitSelection getHitInfo(double x, double y) {
        return new HitSelection(this, x, y, true);
    }

    /** Adds a mode that gets the mouse events of the canvas component. */
    public void addViewMode(EditMode mode) {
        viewModes.add(mode);
        // The mode gets its view before it receives events or is activated.
        mode.view = this;
        canvas.addMouseListener(mode);
        canvas.addMouseMotionListener(mode);
        mode.activate(true);
    }

    public Iterator getViewModes() {
        return viewModes.iterator();
    }

    // ---- drawables, hit tests of given kinds, focus, grid

    private boolean gridMode;
    private double gridResolution = 10;
    private int drawingMode;
    private Rectangle worldRect = new Rectangle(0, 0, -1, -1);

    /** Adds something to paint over the graph; a drawable is painted once however often it is added. */
    public void addDrawable(Highlight drawable) {
        if (!drawables.contains(drawable)) {
            drawables.add(drawable);
        }
    }

    public void removeDrawable(Highlight drawable) {
        drawables.remove(drawable);
    }

    /** Repaints the part of the view that shows the world rectangle. */
    public void updateView(Rectangle2D world) {
        int x = toViewCoordX(world.getX());
        int y = toViewCoordY(world.getY());
        // One extra pixel on each side, plus one for the rounded end. World x 10 to 20 at zoom 1
        // with view point x 0 repaints from 9, width 13.
        canvas.repaint(x - 1, y - 1, toViewCoordX(world.getMaxX()) - x + 3, toViewCoordY(world.getMaxY()) - y + 3);
    }

    /** Shows the cursor over the canvas component. */
    public void setViewCursor(Cursor cursor) {
        canvas.setCursor(cursor);
    }

    /** The drawables, in the order they are painted. */
    public List getDrawables() {
        // A copy; changing it does not change what is painted.
        return new ArrayList(drawables);
    }

    /** Paints the drawables on a context in world coordinates, with the line colour black. */
    protected void paintDrawables(Graphics2D g) {
        // Painting works on a snapshot, so changes to the list during painting do not disturb the
        // loop.
        Object[] ds = drawables.toArray();
        for (int i = 0; i < ds.length; i++) {
            // Each drawable paints on its own copy of the context, so its colour or transform does
            // not reach the next one. The copy is disposed even when paint throws.
            Graphics2D dg = (Graphics2D) g.create();
            try {
                dg.setColor(Color.black);
                ((Highlight) ds[i]).paint(dg);
            } finally {
                dg.dispose();
            }
        }
    }

    public JComponent getCanvas() {
        return canvas;
    }

    /**
     * What lies at the world point among the parts of the kinds in the mask ({@link PaintOrder}
     * bits: nodes 1, edges 2, edge ports 4, bends 8, node labels 16, edge labels 32, node ports
     * 64; -1 all kinds), the topmost first; with firstHit only the first part found.
     */
    public HitSelection getHitInfo(double x, double y, int kinds, boolean firstHit) {
        if (kinds == -1) {
            return new HitSelection(this, x, y, firstHit);
        }
        // bits and types are parallel arrays, and their order is the order of the kinds passed to
        // HitSelection.
        int[] bits = {PaintOrder.EDGE_PORTS, PaintOrder.BENDS, PaintOrder.EDGE_LABELS, PaintOrder.EDGES,
                PaintOrder.NODES, PaintOrder.NODE_PORTS, PaintOrder.NODE_LABELS};
        int[] types = {HitSelection.EDGE_PORTS, HitSelection.BENDS, HitSelection.EDGE_LABELS, HitSelection.EDGES,
                HitSelection.NODES, HitSelection.NODE_PORTS, HitSelection.NODE_LABELS};
        // The chosen kinds are packed at the front; the slots after them stay -1.
        int[] t = {-1, -1, -1, -1, -1, -1, -1};
        for (int i = 0, n = 0; i < bits.length; i++) {
            if ((kinds & bits[i]) != 0) {
                t[n++] = types[i];
            }
        }
        return new HitSelection(this, x, y, firstHit, t[0], t[1], t[2], t[3], t[4], t[5], t[6]);
    }

    public HitSelection hitTest(double x, double y, int kinds, boolean firstHit) {
        return getHitInfo(x, y, kinds, firstHit);
    }

    public HitSelection pick(double x, double y, int kinds, boolean firstHit) {
        return getHitInfo(x, y, kinds, firstHit);
    }

    /** The part of the world the view shows. */
    public Rectangle2D getVisibleRect2D() {
        return new Rectangle2D.Double(viewX, viewY, canvas.getWidth() / zoom, canvas.getHeight() / zoom);
    }

    /**
     * Shows the world point at the centre of the view at the zoom; animated, the view moves there
     * in steps (see {@link ViewAnimationFactory}).
     */
    public void focusView(double zoom, Point2D.Double center, boolean animated) {
        if (animated) {
            // A new player on each call. The move takes 500 ms, and on the event thread animate
            // returns before it ends.
            new AnimationPlayer().animate(new ViewAnimationFactory(this).createZoomAnimation(zoom, center, 500));
        } else {
            // The zoom is set first, because setCenter uses it.
            setZoom(zoom);
            setCenter(center.x, center.y);
        }
    }

    /** The zoom at which the whole drawing fits the view (see {@link #fitContent()}); 0 for an empty graph. */
    public double getFitZoom() {
        Rectangle box = graph.getBoundingBox();
        // A negative width marks a graph with nothing to bound.
        if (box.width < 0) {
            return 0;
        }
        // 40 is the 20 pixel margin on both sides. The floor of 1 keeps the size positive in a
        // tiny view.
        double w = Math.max(1, canvas.getWidth() - 40);
        double h = Math.max(1, canvas.getHeight() - 40);
        // The zoom never exceeds 1. A view of 440 by 340 and a box of 800 by 300 give min(400/800,
        // 300/300) = 0.5.
        return Math.min(1, Math.min(w / Math.max(1, box.width), h / Math.max(1, box.height)));
    }

    /** Fits the drawing into the view, in steps when animated. */
    public void fitContent(boolean animated) {
        Rectangle box = graph.getBoundingBox();
        // With an empty graph the view stays as it is.
        if (box.width < 0) {
            return;
        }
        focusView(getFitZoom(), new Point2D.Double(box.getCenterX(), box.getCenterY()), animated);
    }

    /** Whether modes and drops put points on the grid. */
    public boolean getGridMode() {
        return gridMode;
    }

    public void setGridMode(boolean gridMode) {
        this.gridMode = gridMode;
    }

    /** The distance of the grid lines, in world units. */
    public double getGridResolution() {
        return gridResolution;
    }

    public void setGridResolution(double gridResolution) {
        this.gridResolution = gridResolution;
    }

    /** The drawing mode an edit sets while it runs (0 when none runs). */
    public int getDrawingMode() {
        return drawingMode;
    }

    public void setDrawingMode(int drawingMode) {
        this.drawingMode = drawingMode;
    }

    /** The rendering hints of the view's painting. */
    public RenderingHints getRenderingHints() {
        RenderingHints hints = new RenderingHints(null);
        hints.put(RenderingHints.KEY_ANTIALIASING,
                antialiased ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        hints.put(RenderingHints.KEY_TEXT_ANTIALIASING,
                antialiased ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return hints;
    }

    /** The world rectangle of the drawing, as of the last {@link #updateWorldRect()}. */
    public Rectangle getWorldRect() {
        // A copy, so callers cannot change the stored bounds.
        return new Rectangle(worldRect);
    }

    /** Takes the bounds of the drawing again; fires "Bounds" on the canvas component when they changed. */
    public void updateWorldRect() {
        Rectangle old = worldRect;
        worldRect = graph.getBoundingBox();
        // The first call compares with the initial empty rectangle, so it fires unless the drawing
        // is also empty.
        if (!worldRect.equals(old)) {
            ((CanvasComponent) canvas).fireChange("Bounds", old, new Rectangle(worldRect));
        }
    }

    private final class CanvasComponent extends JComponent {
        void fireChange(String name, Object oldValue, Object newValue) {
            firePropertyChange(name, oldValue, newValue);
        }

        protected void paintComponent(Graphics g) {
            // paintGraph changes the transform and hints, so it works on a copy that is disposed
            // even when painting throws.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                paintGraph(g2);
            } finally {
                g2.dispose();
            }
        }
    }
}
