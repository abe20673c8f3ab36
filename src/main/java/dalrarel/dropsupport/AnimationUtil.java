/*
 * Builds the animations and highlight drawables for a graph view. The Animation types blend node
 * sizes, centres and colours, edge styles and paths, canvas zoom and panning, blur and particle
 * effects. Each animation reads its start state in initAnimation, gets fractions from zero to one
 * in calcFrame, and restores or finishes state in disposeAnimation. AbstractAnimation wraps those
 * calls with an optional AnimationListener and the setUp and tearDown hooks. Image-based effects
 * render a drawable off screen, add a wrapping highlight to the host graph for the run, and report
 * it to an optional AnimationObserver. Path-based effects flatten a GeneralPath and write
 * positions and tangents into AxisSetter targets such as node centres or the canvas centre.
 */
package dalrarel.dropsupport;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ConvolveOp;
import java.awt.image.ImagingOpException;
import java.awt.image.Kernel;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import dalrarel.graph.anim.Animation;
import app.collections.EdgeCursor;
import app.collections.Node;
import dalrarel.graph.geom.Geometry;
import dalrarel.graph.motion.AxisSetter;
import dalrarel.graph.motion.MutablePosition;
import dalrarel.graph.motion.Position;
import dalrarel.graph.motion.Positions;
import dalrarel.graph.motion.Progress;
import dalrarel.graph.motion.Scalar;
import dalrarel.graph.motion.Value;

/**
 * Holds only static helpers and nested types; the private constructor prevents instances.
 */
final class AnimationUtil
{
  
  
  /**
   * AxisSetter that discards every value; EdgeMorphAnimation passes it as the tangent target
   * because it only uses the position along the path.
   */
  final static AxisSetter NO_OP_LISTENER = new AxisSetter()
  {
    public void setX(double x) { }

    public void setY(double y) { }
  };
  
  /**
   * Factor applied to off-screen image sizes, the render scale, morph scale and several constants;
   * at 1.0 each use leaves sizes unchanged, so a 40 by 20 rectangle stays 40 by 20.
   */
  final static double UNIT_SCALE = 1.0d;
  
  private AnimationUtil()
  {
    
  }
  
  /**
   * Runs one convolution pass. When the op throws ImagingOpException, the source is copied
   * unchanged so the frame still has pixels. With a null out, ConvolveOp.filter creates a
   * compatible destination itself.
   */
  static BufferedImage convolve(ConvolveOp op, BufferedImage in, BufferedImage out) {
    try {
      return op.filter(in, out);
    } catch (ImagingOpException e) {
      // Fall back to a plain copy if the filter cannot process the image.
      return copyImage(in, out);
    }
  }
  
  /**
   * Draws src into dst at the origin, first creating a dst with src's colour model and size when
   * none is given; the Graphics2D is disposed in finally even if drawing throws.
   */
  private static BufferedImage copyImage(BufferedImage src, BufferedImage dst) {
    if (dst == null) {
        final ColorModel cm = src.getColorModel();
        dst = new BufferedImage(cm,
                                cm.createCompatibleWritableRaster(src.getWidth(), src.getHeight()),
                                cm.isAlphaPremultiplied(), null);
    }
    final Graphics2D g2 = dst.createGraphics();
    try {
        g2.drawImage(src, 0, 0, null);
    } finally {
        g2.dispose();
    }
    return dst;
  }
  
  
  /**
   * Calls observer.begin for the realizers of the node's edges, walked with an EdgeCursor; callers
   * pair it with endEdges so that each begin gets a matching end.
   */
  private static void startEdges( 
          final NodeRealizer node, 
          final AnimationObserver observer)
  {
    // The node's graph maps each Edge back to the EdgeRealizer the observer works with.
    final Graph2D graph = node.getGraph();
    for (final EdgeCursor ec = node.getNode().edges(); ec.ok(); ec.next())
    {
      final EdgeRealizer er = graph.getRealizer(ec.current());
      observer.begin(er);
      if (NodeRealizer.FLAG != 0)
        break;
    }
  }

  
  /**
   * Mirror of startEdges that reports the same edges to observer.end; callers run it before ending
   * the node, which undoes begin in reverse order.
   */
  private static void endEdges( 
          final NodeRealizer node, 
          final AnimationObserver observer)
  {
    final Graph2D graph = node.getGraph();
    for (final EdgeCursor ec = node.getNode().edges(); ec.ok(); ec.next())
    {
      final EdgeRealizer er = graph.getRealizer(ec.current());
      observer.end(er);
      if (NodeRealizer.FLAG != 0)
        break;
    }
  }
  
  
  /**
   * Creates a translucent image compatible with the default screen device, sized from r after
   * applying UNIT_SCALE. The passed rectangle's width and height are changed in place, so callers
   * hand over their own copy; x and y are left as they are.
   */
  static BufferedImage createScreenImage(final Rectangle r)
  {
     r.width  = (int)( r.width  * UNIT_SCALE );
     r.height = (int)( r.height * UNIT_SCALE );
     
    // A new image's pixels start at zero, which for a TRANSLUCENT image means fully transparent,
    // so the area the drawable does not paint stays clear.
    return GraphicsEnvironment.
                getLocalGraphicsEnvironment().
                getDefaultScreenDevice().
                getDefaultConfiguration().
                createCompatibleImage(
                        r.width,r.height,Transparency.TRANSLUCENT);
    
  }
  
  
  /**
   * Paints d into a fresh translucent image covering bounds, so the point bounds.x, bounds.y of
   * the drawable lands at pixel (0,0). Example: bounds (100, 50, 40, 20) give a 40 by 20 image and
   * a translate of (-100, -50). Rendering hints come from the view when one is given; otherwise
   * antialiasing is switched on.
   */
  static BufferedImage renderDrawable(
          final SloppyHighlight d, 
          final Rectangle bounds, 
          final Canvas ygview)
  {
    // createScreenImage resizes bounds in place, which is why every caller passes a copied
    // rectangle.
    final BufferedImage res = createScreenImage(bounds);
    final Graphics2D g = res.createGraphics();
    try {
      if (ygview != null) {
        if (ygview.isAntialiasedPainting()) {
          g.setRenderingHint(
                  RenderingHints.KEY_TEXT_ANTIALIASING,
                  RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
          g.setRenderingHint(
                  RenderingHints.KEY_ANTIALIASING,
                  RenderingHints.VALUE_ANTIALIAS_ON);
        }
        
        // setRenderingHints replaces the whole hint set, so the view's own hints take over from
        // the two set just above.
        g.setRenderingHints(ygview.getRenderingHints());
        
        if (NodeRealizer.FLAG != 0) {
          g.setRenderingHint(
                  RenderingHints.KEY_TEXT_ANTIALIASING, 
                  RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
          g.setRenderingHint(
                  RenderingHints.KEY_ANTIALIASING, 
                  RenderingHints.VALUE_ANTIALIAS_ON);
        }

      } 
      else {
        g.setRenderingHint(
            RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      }
      
      // Scaling comes before the translation, so the translation is in unscaled drawable
      // coordinates and the painted area matches the image size that createScreenImage scaled.
      g.scale(UNIT_SCALE, UNIT_SCALE);
      g.translate(-bounds.x, -bounds.y);
      d.paint(g);
    } finally {
      g.dispose();
    }
    return res;
  }
  
  
  /**
   * Pairs a blank, transparent image of the bounds' size with the drawable and paints nothing into
   * it; BlurAnimation fills those pixels itself on every frame.
   */
  static ImageDrawable renderToImage(final SloppyHighlight d, final Rectangle bounds)
  {
    BufferedImage bi = createScreenImage(bounds);
    return new ImageDrawable(d, bi, bounds);
  }
  
  
  /**
   * Snapshot variant: the image holds d as painted by renderDrawable with the view's hints, and
   * ImageDrawable keeps that snapshot centred on d's live bounds.
   */
  static ImageDrawable renderToImageWithView(
          final SloppyHighlight d, 
          final Rectangle bounds, 
          final Canvas ygview)
  {
    final BufferedImage bi = renderDrawable(d, bounds, ygview);
    return new ImageDrawable(d, bi, bounds);
  }
  
  
  /**
   * Returns d itself when it already is a SloppyHighlight. Otherwise it returns an adapter whose
   * sloppy painting is the same full paint and whose bounds are read from d on each call.
   */
  static SloppyHighlight asDrawable(final Highlight d)
  {
    if (d instanceof SloppyHighlight)
      return ((SloppyHighlight)d);
      
    /* Make a wrapper for the Highlight, to mimic a SloppyHighlight */
    return new SloppyHighlight() 
    {
      public void paintSloppy(Graphics2D gfx) {
        d.paint(gfx);
      }

      public void paint(Graphics2D gfx) {
        d.paint(gfx);
      }

      public Rectangle getBounds() {
        return d.getBounds();
      }
    };
  }
  
  
  /**
   * Precomputes ten Gaussian blur strengths as ConvolveOps when the class is first used.
   * KERNELS_2D[i] holds a separable pair: a row kernel at [0] and a column kernel at [1].
   * KERNELS_1D[i] holds the matching full square kernel. Index 0 is the weakest blur and index 9
   * the strongest.
   */
  static final class BlurKernels
  {

    static ConvolveOp KERNELS_2D[][];
    static ConvolveOp KERNELS_1D[];
    
    static {
      // Kernel size and spread rise together, and the loop indexes both arrays by i, so they must
      // keep the same length. Level 4, for example, uses an 11 pixel window with spread 2.33.
      int k_sizes[] = { 5, 7, 9, 9, 11, 11, 13, 13, 15, 15 };
      double k_var[] = { 0.5, 1.0, 1.5, 2.0, 2.33, 2.66, 3.0, 3.33, 3.66, 4.0 };
      KERNELS_2D = new ConvolveOp[k_sizes.length][2];
      KERNELS_1D = new ConvolveOp[k_sizes.length];

      for (int i = 0; i < KERNELS_2D.length; i++) {
        // A Kernel of width k and height 1 filters along rows only; the height-k column kernel
        // stored at index 1 completes the separable blur.
        KERNELS_2D[i][0] = new ConvolveOp(new Kernel(
                k_sizes[i], 1,
                kernel1D(k_var[i], k_sizes[i])
        ));
        KERNELS_2D[i][1] = new ConvolveOp(new Kernel(
                1, k_sizes[i],
                kernel1D(k_var[i], k_sizes[i])
        ));
        KERNELS_1D[i] = new ConvolveOp(new Kernel(
                k_sizes[i], k_sizes[i],
                kernel2D(k_var[i], k_sizes[i])
        ));
      }
    }

    /**
     * Approximates the Gaussian over one pixel cell. It sums samples from x - 0.5 towards x + 0.5
     * in steps of 0.1 and divides by 11, the intended sample count. The variance argument serves
     * as the standard deviation in both the coefficient and the exponent. The absolute scale does
     * not matter because kernel1D normalises the weights.
     */
    static double gaussian1D(double variance, double x) {
      double sum = 0;
      double coeff = 1.0 / (Math.sqrt(2.0 * Math.PI) * variance);
      for (double i = x - 0.5; i < x + 0.6; i += 0.1)
        sum += coeff * Math.pow(Math.E, -(i * i) / (2.0 * variance * variance));
      return sum / 11;
    }

    /**
     * Two-dimensional counterpart: samples an 11 by 11 grid over the cell around (x, y) and
     * divides by 121.
     */
    static double gaussian2D(double variance, double x, double y) {
      double sum = 0;
      double coeff = 1.0 / (2.0 * Math.PI * variance * variance);
      for (double j = y - 0.5; j < y + 0.6; j += 0.1)
        for (double i = x - 0.5; i < x + 0.6; i += 0.1)
          sum += coeff * Math.pow(Math.E, -((i * i + j * j) / (2.0 * variance * variance)));
      return sum/121;
    }

    /**
     * Builds dim weights sampled at offsets i - dim/2, then divides each by their sum so the
     * weights add up to one and the blur keeps overall brightness and opacity. For dim 5 the
     * offsets are -2.5, -1.5, -0.5, 0.5 and 1.5.
     */
    static float[] kernel1D(double variance, int dim) {
      float[] res = new float[dim];
      float sum = 0;
      for (int i = 0; i < res.length; i++) {
        res[i] = (float) gaussian1D(variance, i - dim * 0.5);
        sum += res[i];
      }
      /* Normalize */
      for (int i = 0; i < res.length; i++)
        res[i] /= sum;
      return res;
    }

    /**
     * Row-major dim by dim kernel: entry (x, y) sits at x + y * dim, the layout
     * java.awt.image.Kernel reads. It is normalised to a total of one like kernel1D.
     */
    static float[] kernel2D(double variance, int dim) {
      float[] res = new float[dim * dim];
      float sum = 0;
      for (int y = 0; y < dim; y++)
        for (int x = 0; x < dim; x++) {
          res[x + y * dim] = (float) gaussian2D(variance, x - dim * 0.5, y - dim * 0.5);
          sum += res[x + y * dim];
        }
      /* Normalize */
      for (int i = 0; i < res.length; i++)
        res[i] /= sum;
      return res;
    }
    
  }
  
  /**
   * Paints a delegate rotated about a movable centre so it can follow a path. offset holds the
   * centre and reference a direction vector. Both are exposed as AxisSetters, so a PathAnimation
   * can write the path position into one and the tangent into the other. The angle is recomputed
   * from reference on every paint and bounds query.
   */
  static final class RotatingDrawable implements SloppyHighlight
  {

    private final static double HALF_PI = Math.PI * 0.5d;

    /**
     * When set, angles are folded into -pi/2..pi/2, so the content is not drawn upside down while
     * it moves leftwards.
     */
    private final boolean verticalFlip;

    private final SloppyHighlight delegate;

    /**
     * Reused rectangle returned by getBounds; callers must not keep it across calls.
     */
    private final Rectangle target;

    private MutablePosition offset;

    private MutablePosition reference;

    RotatingDrawable(
            final SloppyHighlight delegate, 
            final boolean verticalFlip)
    {
      this.delegate = delegate;
      this.verticalFlip = verticalFlip;

      final Rectangle r = delegate.getBounds();
      // Starts centred where the delegate currently is, with a zero direction, for which atan2(0,
      // 0) gives an angle of zero.
      offset = Positions.of(r.getCenterX(), r.getCenterY());
      reference = Positions.zero();
      target = new Rectangle(r);
    }

    /**
     * Rotates a box of the delegate's size, rounded up and centred on offset, about that centre,
     * and passes the reused target to Geometry.transformRect for the result. The delegate's own
     * position is ignored; only its width and height count.
     */
    @Override
    public Rectangle getBounds()
    {
      final Rectangle r = delegate.getBounds();
      final double w = Math.ceil(r.getWidth());
      final double h = Math.ceil(r.getHeight());
      final double cx = offset.getX();
      final double cy = offset.getY();
      AffineTransform transform = new AffineTransform();
      transform.translate(cx, cy);
      transform.rotate(currentAngle());
      transform.translate(-cx, -cy);
      Geometry.transformRect(cx - w * 0.5, cy - h * 0.5, w, h, transform, target);
      return target;
    }

    @Override
    public void paint(Graphics2D g)
    {
      paintRotated(g, false);
    }

    @Override
    public void paintSloppy(Graphics2D g)
    {
      paintRotated(g, true);
    }

    /**
     * Maps the delegate's centre onto offset and rotates around it: after the three transform
     * steps a point at the delegate's centre ends up at (cx, cy). The saved transform is put back
     * afterwards, so later painting on g is unaffected.
     */
    private void paintRotated(Graphics2D g, boolean sloppy)
    {
      final AffineTransform og = g.getTransform();

      final Rectangle r = delegate.getBounds();
      final double cx = offset.getX();
      final double cy = offset.getY();
      g.translate(cx, cy);
      g.rotate(currentAngle());
      g.translate(-r.x - r.getWidth() * 0.5, -r.y - r.getHeight() * 0.5);
      if (sloppy)
      {
        delegate.paintSloppy(g);
        if (NodeRealizer.FLAG != 0)
          delegate.paint(g);
      }
      else
        delegate.paint(g);
      g.setTransform(og);
    }

    /**
     * Setter for the centre; writes go straight into offset.
     */
    AxisSetter getPositionAnchor()
    {
      return offset;
    }

    /**
     * Setter for the direction vector the angle is taken from; only its direction matters, not its
     * length.
     */
    AxisSetter getTargetAnchor()
    {
      return reference;
    }

    /**
     * Angle of the reference vector from atan2, in -pi..pi. With verticalFlip, angles past a
     * quarter turn are shifted by pi. Reference (-1, 0.1) gives about 3.04, which becomes about
     * -0.10; reference (-1, -0.1) gives about -3.04, which becomes about 0.10.
     */
    private double currentAngle()
    {
      double a = Math.atan2(reference.getY(), reference.getX());
      if (!verticalFlip)
        return a;

      if (a < -HALF_PI)
      {
        a += Math.PI;
        if (NodeRealizer.FLAG == 0)
          return a;
      }
      if (a > HALF_PI)
        a = a - Math.PI;
      return a;
    }
  }
  
  
  /**
   * Paints a node realizer whatever its visibility. Each paint call forces it visible, paints, and
   * then restores the previous flag, so the node's own visible state is unchanged afterwards.
   */
  static final class NodeBoundsDrawable implements SloppyHighlight
  {
    private final NodeRealizer node;
    private final Rectangle all;

    NodeBoundsDrawable(final NodeRealizer node)
    {
      this.node = node;
      this.all = new Rectangle();
    }

    public void paintSloppy(final Graphics2D g)
    {
      final boolean wasVisible = node.isVisible();
      node.setVisible(true);
      node.paintSloppy(g);
      node.setVisible(wasVisible);
    }

    public void paint(final Graphics2D g)
    {
      final boolean wasVisible = node.isVisible();
      node.setVisible(true);
      node.paint(g);
      node.setVisible(wasVisible);
    }

    public Rectangle getBounds()
    {
      // Negative width and height put the reused rectangle into java.awt.Rectangle's empty state
      // before calcUnionRect adds the realizer's extent.
      all.width = all.height = -1;
      node.calcUnionRect(all);
      return all;
    }

  }
  
  
  /**
   * Label counterpart of NodeBoundsDrawable: paint forces the label visible for the call, and
   * getBounds resets and reuses one rectangle.
   */
  static final class LabelDrawable implements SloppyHighlight
  {
    private final LabelModel label;

    private final Rectangle all;

    LabelDrawable(final LabelModel label)
    {
      this.label = label;
      this.all = new Rectangle();
    }

    public void paintSloppy(Graphics2D g)
    {

    }

    public void paint(Graphics2D g)
    {
      final boolean wasVisible = label.isVisible();
      label.setVisible(true);
      label.paint(g);
      label.setVisible(wasVisible);
    }

    public Rectangle getBounds()
    {
      all.width = all.height = -1;
      label.calcUnionRect(all);
      return all;
    }
  }
  
  
  /**
   * Edge counterpart: both paint modes force the edge visible for the call and restore the
   * previous flag.
   */
  static final class EdgeDrawable implements SloppyHighlight
  {
    private final EdgeRealizer edge;

    private final Rectangle all;

    EdgeDrawable(final EdgeRealizer edge)
    {
      this.edge = edge;
      this.all = new Rectangle();
    }

    public void paintSloppy(Graphics2D g)
    {
      final boolean wasVisible = edge.isVisible();
      edge.setVisible(true);
      edge.paintSloppy(g);
      edge.setVisible(wasVisible);
    }

    public void paint(Graphics2D g)
    {
      final boolean wasVisible = edge.isVisible();
      edge.setVisible(true);
      edge.paint(g);
      edge.setVisible(wasVisible);
    }

    public Rectangle getBounds()
    {
      all.width = all.height = -1;
      edge.calcUnionRect(all);
      return all;
    }

  }
  
  
  /**
   * Private scratch graph used as a highlight. It owns helper nodes and edges, and only the edges
   * are painted, so EdgeMorphAnimation can draw intermediate edge shapes without touching the real
   * graph. New nodes and edges get EllipseNode and EllipseEdge realizers by default.
   */
  static final class GroupDrawable extends Graph2D implements SloppyHighlight
  {
    GroupDrawable()
    {
      setDefaultNodeRealizer(new EllipseNode());
      setDefaultEdgeRealizer(new EllipseEdge());
    }


    /**
     * Only edges are painted; the helper nodes' paintNode is empty in any case.
     */
    public void paint(Graphics2D g)
    {
      for (final EdgeCursor ec = this.edges(); ec.ok(); ec.next())
      {
        getRealizer(ec.current()).paint(g);
        if (NodeRealizer.FLAG != 0)
          break;
      }
    }

    public void paintSloppy(Graphics2D g)
    {
      for (final EdgeCursor ec = this.edges(); ec.ok(); ec.next())
      {
        getRealizer(ec.current()).paintSloppy(g);
        if (NodeRealizer.FLAG != 0)
          break;
      }
    }

    /**
     * Uses the graph's own bounding box, which covers the helper nodes and edge bends.
     */
    public Rectangle getBounds()
    {
      return this.getBoundingBox();
    }

    Node nodeAt(Point2D p)
    {
      return this.nodeAt(p.getX(), p.getY());
    }


    /**
     * Node realizer that paints nothing. When an edge's source point lies inside it, its
     * intersection point is its centre, so helper edges attach exactly at the node centre.
     */
    final static class EllipseNode extends NodeRealizer
    {

      EllipseNode()
      {

      }

      EllipseNode(final NodeRealizer nr)
      {
        super(nr);
      }


      /**
       * createCopy must return the same subclass so that copies made by the graph keep the empty
       * painting and the centre attachment.
       */
      @Override
      public NodeRealizer createCopy(NodeRealizer nr)
      {
        return new EllipseNode(nr);
      }

      @Override
      public boolean findIntersection(
              double sx, double sy, 
              double tx, double ty, Point2D outPt)
      {
        if (contains(sx, sy))
        {
          outPt.setLocation(getCenterX(), getCenterY());
          return true;
        }
        return super.findIntersection(sx, sy, tx, ty, outPt);
      }

      @Override
      protected void paintNode(Graphics2D g)
      {
      }
    }


    /**
     * Polyline edge that paints no ports, leaving only the line and arrows visible.
     */
    final static class EllipseEdge extends PolyLineRealizer
    {

      EllipseEdge()
      {

      }

      EllipseEdge(final EdgeRealizer er)
      {
        super(er);
      }


      @Override
      public EdgeRealizer createCopy(EdgeRealizer er)
      {
        return new EllipseEdge(er);
      }

      @Override
      protected void paintPorts(Graphics2D g)
      {
      }
    }
  }
  
  
  /**
   * Pairs a pre-rendered image with the drawable it came from. The image is painted centred on the
   * source's current centre, which NodeCenterPoint reads live. Sloppy painting hands over to the
   * source directly.
   */
  static class ImageDrawable implements SloppyHighlight
  {
    private final SloppyHighlight d;

    private final BufferedImage i;

    private final Rectangle bounds;

    /**
     * Half the image size, fixed at construction; subtracting it from the live centre gives the
     * top-left corner.
     */
    private final Position half_size;

    private Position ref;

    ImageDrawable(
            final SloppyHighlight d, 
            final BufferedImage i, 
            final Rectangle bounds)
    {
      super();
      this.d = d;
      this.i = i;
      // Copied so later changes to the caller's rectangle do not move or resize the image.
      this.bounds = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
      this.half_size = Positions.of(bounds.getWidth() * 0.5, bounds.getHeight() * 0.5);
      // The reference point is the source drawable's centre, read again on each query.
      this.ref = new NodeCenterPoint(d);
    }

    /**
     * Reports the bounds' size, which matches the image because createScreenImage sized the image
     * from the same rectangle.
     */
    int getImageWidth()
    {
      return bounds.width;
    }

    int getImageHeight()
    {
      return bounds.height;
    }

    public void paint(Graphics2D gfx)
    {
      // Refreshes bounds.x and bounds.y from the source's centre before drawing, so the image
      // follows the source if it moved.
      getBounds();
      gfx.drawImage(i, bounds.x, bounds.y, null);
    }

    public void paintSloppy(Graphics2D gfx)
    {
      d.paintSloppy(gfx);
    }

    /**
     * Example: for a 40 by 20 image whose source is centred at (100, 50), the top-left lands at
     * (80, 40); the int casts truncate towards zero.
     */
    public Rectangle getBounds()
    {
      bounds.x = (int)(ref.getX() - half_size.getX());
      bounds.y = (int)(ref.getY() - half_size.getY());
      return bounds;
    }

  }
  
  
  /**
   * Paints an inner drawable with alpha, rotation, shear and scale applied about the centre of the
   * inner bounds. The six params slots are indexed by the constants below and are written from
   * outside before painting, as AbstractMorphAnimation.applyParams does.
   */
  final static class TransformedDrawable implements SloppyHighlight
  {
    /**
     * Parameter index for alpha blending effect. Legal values for this alpha
     * range from zero to one.
     */
    final static int ALPHA = 0;
    /**
     * Parameter index for rotation effect.
     */
    final static int ROTATION = 1;
    /**
     * Parameter index for shear effect along x-axis.
     */
    final static int SHEAR_X = 2;
    /**
     * Parameter index for shear effect along y-axis .
     */
    final static int SHEAR_Y = 3;
    /**
     * Parameter index for scaling effect along x-axis.
     */
    final static int SCALE_X = 4;
    /**
     * Parameter index for scaling effect along y-axis.
     */
    final static int SCALE_Y = 5;

    private final SloppyHighlight inner;
    private final double params[];
    private final Rectangle frame;

    public TransformedDrawable(SloppyHighlight inner)
    {
      super();
      this.inner = inner;
      // The initial slots are alpha 1, rotation 0, shear 1 and 1, and scale 0 and 0. With a zero
      // scale, paintTransformed draws nothing until the params are overwritten.
      this.params = new double[] { 1,0,1,1,0,0 };
      this.frame = new Rectangle(inner.getBounds());
    }

    /**
     * Builds the same centre-based transform as paintTransformed and returns the transformed inner
     * rectangle in the reused frame, so the reported area matches what is painted.
     */
    public Rectangle getBounds()
    {
      Rectangle r = inner.getBounds();
      final double x_center = r.getCenterX();
      final double y_center = r.getCenterY();
      AffineTransform transform = new AffineTransform();
      transform.translate(x_center, y_center);
      transform.rotate(params[ROTATION]);
      transform.shear(params[SHEAR_X], params[SHEAR_Y]);
      transform.scale(params[SCALE_X], params[SCALE_Y]);
      transform.translate(-x_center, -y_center);
      Geometry.transformRect(r.getX(), r.getY(), r.width, r.height, transform, frame);
      return frame;
    }

    public void paint(Graphics2D gfx)
    {
      paintTransformed(gfx, false);
    }

    public void paintSloppy(Graphics2D gfx)
    {
      paintTransformed(gfx, true);
    }

    /**
     * Skips painting when either scale is zero, since that transform collapses the drawable.
     * Otherwise it sets a SRC_OVER composite, composes the transform onto gfx, and restores both
     * composite and transform afterwards. The alpha must lie in 0..1, because
     * AlphaComposite.getInstance rejects other values.
     */
    private void paintTransformed(Graphics2D gfx, boolean sloppy)
    {
      if ((0.0 == params[SCALE_X]) || (0.0 == params[SCALE_Y]))
        return;

      final AffineTransform oldTransform = gfx.getTransform();
      final Composite oldComposite = gfx.getComposite();

      gfx.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                                                  (float)params[ALPHA]));
      Rectangle r = inner.getBounds();
      final double x_center = r.getCenterX();
      final double y_center = r.getCenterY();
      // The steps act on each point from last to first: move the centre to the origin, scale,
      // shear, rotate, move back. A scale of (2, 2) with no rotation or shear therefore doubles
      // the drawable around its own centre.
      AffineTransform transform = new AffineTransform();
      transform.translate(x_center, y_center);
      transform.rotate(params[ROTATION]);
      transform.shear(params[SHEAR_X], params[SHEAR_Y]);
      transform.scale(params[SCALE_X], params[SCALE_Y]);
      transform.translate(-x_center, -y_center);
      gfx.transform(transform);
      if (sloppy)
      {
        inner.paintSloppy(gfx);
        if (NodeRealizer.FLAG != 0)
          inner.paint(gfx);
      }
      else
      {
        inner.paint(gfx);
      }
      gfx.setComposite(oldComposite);
      gfx.setTransform(oldTransform);
    }    
  }
  
  
  /**
   * Pans the canvas by moving its centre in a straight line from where it was at initAnimation to
   * destination, which is read again each frame.
   */
  static final class CenterMoveAnimation extends AbstractAnimation
  {
    private final Canvas ygview;
    private final Position destination;
    private final AnimationObserver observer;
    private Position origin;

    public CenterMoveAnimation(
            final Position destination,
            final Canvas ygview,
            final AnimationListener listener, 
            final long duration, 
            final AnimationObserver observer)
    {
      super(listener, duration);
      this.ygview = ygview;
      this.destination = destination;
      this.observer = observer;
    }

    public void initAnimation()
    {
      // Copied so that the animation's own panning cannot change the starting point it blends
      // from.
      origin = Positions.copyOf(ygview.getCenter());
      super.initAnimation();
    }

    public void calcFrame(final double state)
    {
      // Linear blend: from (0, 0) to (100, 40), state 0.25 sets the centre to (25, 10).
      final double remaining = 1 - state;
      ygview.setCenter(
            remaining*origin.getX() + state*destination.getX(),
            remaining*origin.getY() + state*destination.getY());
      if (observer != null)
        observer.update();
    }

    /**
     * super.disposeAnimation runs first, so a tearDown it triggers still sees origin before the
     * field is cleared.
     */
    public void disposeAnimation()
    {
      super.disposeAnimation();
      origin = null;
    }

    /**
     * Puts the canvas back at the starting centre; initAnimation must have run first so that
     * origin is set.
     */
    void tearDown()
    {
      ygview.setCenter(origin.getX(), origin.getY());
    }
  }
  
  
  /**
   * Fades the opacity of an edge's line colour while keeping its red, green and blue. Each frame
   * first pushes the fraction into progressGuard and then reads the alpha Scalar, so an alpha
   * derived from that progress reflects the current frame.
   */
  static final class EdgeColorAnimation extends AbstractAnimation
  {
    private final EdgeRealizer edge;

    private final Scalar opacity;

    private final Progress progressGuard;

    private final AnimationObserver listener;

    private Color originColor;

    private boolean wasVisible;

    public EdgeColorAnimation(
            final EdgeRealizer edge, 
            final Scalar alpha, 
            final Progress progressGuard, 
            final AnimationListener animationListener, 
            final long duration,
            final AnimationObserver listener)
    {
      super(animationListener, duration);
      this.edge = edge;
      this.opacity = alpha;
      this.progressGuard = progressGuard;
      this.listener = listener;
      // Read here and again in initAnimation; the later read is the one that tearDown restores.
      this.originColor = edge.getLineColor();
      this.wasVisible = edge.isVisible();
    }

    public void initAnimation()
    {
      originColor = edge.getLineColor();
      wasVisible = edge.isVisible();
      if (listener != null)
        listener.begin(edge);
      super.initAnimation();
    }

    public void calcFrame(final double state)
    {
      progressGuard.setFraction(state);
      // opacity.get() must stay within 0..1, because Color rejects channel values outside 0..255.
      // Example: 0.5 gives alpha 127 after truncation.
      edge.setLineColor(new Color(
              originColor.getRed(),
              originColor.getGreen(),
              originColor.getBlue(),
              (int)(opacity.get() * 255)));
    }

    public void disposeAnimation()
    {
      if (listener != null)
        listener.end(edge);
      super.disposeAnimation();
    }

    /**
     * Starts fully transparent but visible, so the fade can build up from nothing even for an edge
     * that was hidden.
     */
    void setUp()
    {
      edge.setLineColor(new Color(
              originColor.getRed(),
              originColor.getGreen(),
              originColor.getBlue(),
              0));
      edge.setVisible(true);
    }

    /**
     * Restores the colour and visibility recorded at initAnimation.
     */
    void tearDown()
    {
      edge.setLineColor(originColor);
      edge.setVisible(wasVisible);
    }
    
  }
  
  
  /**
   * Zooms the canvas to targetZoom while moving its centre to targetCenter. The zoom is blended in
   * log2 space, so each frame changes it by the same factor. When the zoom changes, the centre
   * follows a curve derived from the zoom instead of a straight line.
   */
  static class ZoomAnimation implements Animation
  {

    private final static double LOG2 = Math.log(2.0d);

    private final double targetZoom;

    private double startZoom;

    private Point2D startCenter;

    private final Position targetCenter;

    private final Canvas ygview;

    private final long duration;

    private final AnimationObserver observer;

    private double logEndZoom;

    private double log2End;

    private double logStartZoom;

    private double log2Start;

    private double zoomCurveStart;

    private double zoomCurveRange;

    private boolean samePosition;

    public ZoomAnimation(
            final Canvas ygview,
            final double targetZoom,
            final Position targetCenter,
            final long duration, 
            final AnimationObserver observer)
    {
      this.targetZoom = targetZoom;
      this.targetCenter = targetCenter;
      this.ygview = ygview;
      this.duration = duration;
      this.observer = observer;
      // Zoom levels must be positive since their logarithms are taken; a zero target gives
      // negative infinity.
      logEndZoom = Math.log(targetZoom);
      log2End = logEndZoom / LOG2;
    }

    public long preferredDuration()
    {
      return duration;
    }

    /**
     * The start values are read here rather than in the constructor, so the run starts from the
     * canvas state at the moment it begins.
     */
    public void initAnimation()
    {
      startZoom = ygview.getZoom();
      startCenter = ygview.getCenter();
      logStartZoom = Math.log(startZoom);
      log2Start = logStartZoom / LOG2;
      zoomCurveStart = zoomCurve(0.0d);
      zoomCurveRange = zoomCurve(1.0d) - zoomCurveStart;
      // Flags equal start and end zoom. zoomCurve divides by the difference of their logarithms,
      // which is zero in that case.
      samePosition = Math.abs(startZoom - targetZoom) < 1.0E-8d;
    }

    public void calcFrame(double fraction)
    {
      final double oneMinus = 1 - fraction;
      // Geometric blend: from zoom 1 to 4, log2 runs from 0 to 2, so fraction 0.5 gives 2^1 = 2
      // rather than the linear 2.5.
      ygview.setZoom(Math.pow(2.0, 
              oneMinus * log2Start + fraction * log2End));
      if (samePosition) {
        ygview.setCenter(
                oneMinus*startCenter.getX() + fraction * targetCenter.getX(),
                oneMinus*startCenter.getY() + fraction * targetCenter.getY());
      }
      if (!samePosition || NodeRealizer.FLAG != 0) {
        // Normalises the curve so that fraction 0 maps to 0 and 1 maps to 1. From zoom 1 to 4 this
        // is (1 - 2^(-2f)) / 0.75, so at f = 0.5 the centre is already about two thirds of the
        // way.
        fraction = (zoomCurve(fraction) - zoomCurveStart) / zoomCurveRange;
        double st = 1.0 - fraction;
        ygview.setCenter(
                st*startCenter.getX() + fraction * targetCenter.getX(),
                st*startCenter.getY() + fraction * targetCenter.getY());
      }
      if (observer != null)
        observer.update();
    }

    public void disposeAnimation()
    {
    }

    /**
     * Exponential in the fraction with the same log2 slope as the zoom change; the constant
     * divisor cancels once calcFrame normalises the result.
     */
    private double zoomCurve(final double fraction)
    {
      return Math.pow(2.0d, 
              (log2Start - log2End)*fraction - log2Start) 
              / (logStartZoom - logEndZoom);
    }
    
  }
  
  
  /**
   * Zoom-only variant with no centre movement; it blends log2 of the zoom like ZoomAnimation.
   */
  static final class ZoomToAnimation extends AbstractAnimation
  {

    private final static double LOG2 = Math.log(2.0);

    private final Canvas ygview;

    private final double targetZoom;

    private final AnimationObserver observer;

    private final double log2End;

    private double log2Start;

    private double startZoom;

    public ZoomToAnimation(
            final Canvas ygview,
            final double targetZoom, 
            final AnimationListener listener, 
            final long duration,
            final AnimationObserver observer)
    {
      super(listener, duration);
      this.ygview = ygview;
      this.targetZoom = targetZoom;
      this.observer = observer;
      log2End = Math.log(targetZoom) / LOG2;
      startZoom = ygview.getZoom();
    }
    public void initAnimation()
    {
      startZoom = ygview.getZoom();
      log2Start = Math.log(startZoom) / LOG2;
      super.initAnimation();
    }

    public void calcFrame(double fraction)
    {
      // Below 1 the geometric blend applies. Exactly 1 sets targetZoom directly, so the final zoom
      // carries no rounding error from pow and log. Fractions above 1 leave the zoom unchanged.
      if (fraction < 1.0) {
        ygview.setZoom(Math.pow(2.0, (1.0 - fraction) * log2Start + fraction * log2End));
      } else if (fraction == 1.0) {
        ygview.setZoom(targetZoom);
      }
      if (observer != null)
        observer.update();
    }

    /**
     * Restores the zoom read in initAnimation, or the one read by the constructor if initAnimation
     * has not run.
     */
    void tearDown()
    {
      ygview.setZoom(startZoom);
    }
  }
  
  
  /**
   * Animates an edge from one style to another by sweeping a split point along the edge's path. A
   * private GroupDrawable holds three 1 by 1 helper nodes: the two path ends and a moving node
   * ns[2]. Helper edge first runs from the start node to the moving node in the from style; helper
   * edge second runs on to the end node in the to style. PathAnimation moves ns[2] through a
   * NodeCenterAdapter, and bends pass from the second helper to the first as the split point
   * reaches them.
   */
  static final class EdgeMorphAnimation extends PathAnimation
  {
    
    private static final int SLOT_COUNT = 2;

    private final EdgeRealizer edge;
    
    private final boolean morphforwards;

    private final EdgeRealizer from;

    private final EdgeRealizer to;

    private final AnimationObserver observer;

    private final GroupDrawable drawable;

    /**
     * Slot indices into ns and helpers: 0 and 1 forwards, swapped backwards. Helper first is
     * thereby always attached to the node at the path's start point.
     */
    private final int second;
    private final int first;
    
    private EdgeRealizer[] helpers;
    /**
     * ns[0] and ns[1] sit at the path ends; ns[2] is the moving split point.
     */
    private final NodeRealizer ns[];
    /**
     * Number of bends already handed over; it is compared with PathAnimation.index, the segment
     * the split point is on.
     */
    private int bendsMoved;
    /**
     * Graph of the real edge; the drawable is registered there as a highlight during the run.
     */
    private Graph2D derived;
    private boolean wasVisible;


    EdgeMorphAnimation(
            final EdgeRealizer edge, 
            final EdgeRealizer from,
            final EdgeRealizer to, 
            final boolean morphforwards, 
            final AnimationListener animationListener,
            final long duration, 
            final AnimationObserver observer)
    {
      // reverse order for reverse direction
      super(
              null, 
              !morphforwards, 
              new NodeCenterAdapter(null), 
              NO_OP_LISTENER, animationListener,
              duration);

      this.edge  = edge;
      // Copies are taken so that swapping arrows for a backward morph does not change the callers'
      // realizers.
      this.from  = from.createCopy();
      this.to    = to.createCopy();
      this.observer  = observer;
      this.drawable = new GroupDrawable();
      this.morphforwards = morphforwards;

      this.first = morphforwards ? 0 : 1;
      this.second  = morphforwards ? 1 : 0;

      ns = new NodeRealizer[3];
      for (int i = 0; i < ns.length; ++i)
      {
        ns[i] = drawable.getRealizer(drawable.createNode());
        // Helper nodes are 1 by 1, so they stay out of sight at the edge ends.
        ns[i].setSize(1, 1);
        if (NodeRealizer.FLAG!=0)
          return ;
      }
      ((NodeCenterAdapter)positionTarget).setNode(ns[2]);

      helpers = new EdgeRealizer[SLOT_COUNT];
      // Helper first joins ns[first] to ns[2], and helper second joins ns[2] to ns[second], so
      // together they span the whole path through the moving node.
      helpers[first] = drawable.getRealizer(
              drawable.createEdge(ns[first].getNode(), ns[2].getNode()));
      helpers[second]  = drawable.getRealizer(
              drawable.createEdge(ns[2].getNode(), ns[second].getNode()));
    }
    /**
     * Extracts the GeneralPath from the supplied EdgeRealizer.
     *
     * @return a GeneralPath that represents all bends of the supplied
     *         EdgeRealizer
     */
    protected GeneralPath getCurvePath()
    {
      if ((edge.getSourceArrow() == ArrowStyle.NONE) &&
              (edge.getTargetArrow() == ArrowStyle.NONE))
      {
        // The path is stored in curvePath as well, so the field matches the path initAnimation
        // flattens.
        return curvePath = edge.getPath();
      }
      
      // Arrows are cleared only around getPath and then restored, so the path is computed as for
      // an edge without arrows while the edge keeps its own.
      ArrowStyle bsource = edge.getSourceArrow();
      ArrowStyle btarget = edge.getTargetArrow();
      edge.setSourceArrow(ArrowStyle.NONE);
      edge.setTargetArrow(ArrowStyle.NONE);
      GeneralPath val = edge.getPath();
      curvePath = val;
      edge.setSourceArrow(bsource);
      edge.setTargetArrow(btarget);
      return val;
    }

    public void initAnimation()
    {
      // An empty path has no current point. Nothing is prepared then, super.initAnimation is not
      // called, and the points checks keep calcFrame and disposeAnimation away from the helpers.
      if (getCurvePath().getCurrentPoint() == null)
        return;

      this.wasVisible = edge.isVisible();
      // The real edge is hidden while the helper edges stand in for it, and disposeAnimation
      // restores the recorded visibility.
      if (this.wasVisible)
        edge.setVisible(false);

      // PathAnimation runs reversed in this case, so the copies' arrows are swapped to keep them
      // pointing the same way on the reversed path.
      if (!morphforwards) {
        ArrowStyle style = from.getSourceArrow();
        from.setSourceArrow(from.getTargetArrow());
        from.setTargetArrow(style);
        style = to.getSourceArrow();
        to.setSourceArrow(to.getTargetArrow());
        to.setTargetArrow(style);
      }

      copyStyle(from, helpers[first]);
      copyStyle(to, helpers[second]);
      // Flattens the path into points; it must run before the lines below, which read points.
      super.initAnimation();

      ns[first].setCenter(points[0].getX(), points[0].getY());
      ns[second].setCenter(points[points.length - 1].getX(), points[points.length - 1].getY());
      // The split point starts on the start node, so helper first starts with zero length.
      ns[2].setCenter(ns[first].getCenterX(), ns[first].getCenterY());
      prepare:
      {
        for (int i = 1, count = points.length - 1; i < count; i++) {
          // The inner path points start as bends of helper second, so at first the whole line is
          // drawn in its style.
          helpers[second].appendBend(points[i].getX(), points[i].getY());
          if (NodeRealizer.FLAG != 0)
            break prepare;
        }
        bendsMoved = 0;
        derived = edge.getGraph();
        derived.addHighlight(drawable);
      }
      if (observer != null) {
        observer.attach(drawable);
      }
    }

    /**
     * After PathAnimation has moved ns[2] and advanced index, bends up to index move from the
     * front of helper second to the end of helper first, one per path vertex passed. Example: with
     * path points p0 to p4 and the split point on segment 2, bends p1 and p2 have moved. At state
     * 1 or above the remaining bends are moved.
     */
    public void calcFrame(final double state)
    {
      if (points == null)
        return;
      super.calcFrame(state);

      if (state < 1.0) {
        // move the bends passed so far from the second helper to the first
        do {
          // index only grows during a run, so bends are never moved back; a falling state leaves
          // them where they are.
          if (bendsMoved >= index)
            return;
          final Bend c = helpers[second].removeBend(helpers[second].getBend(0));
          // Inserting after helper first's last bend keeps path order: bends leave the start of
          // second and join the end of first.
          helpers[first].reInsertBend(c, helpers[first].lastBend(), 0);
          bendsMoved++;
        } while (NodeRealizer.FLAG == 0);
      }

      while (helpers[second].bendCount() > 0)
      {
        final Bend c = helpers[second].removeBend(helpers[second].getBend(0));
        helpers[first].reInsertBend(c, helpers[first].lastBend(), 0);
        if (NodeRealizer.FLAG != 0)
          break;
      }

    }

    /**
     * Undoes initAnimation in reverse order: edge visibility, observer, highlight, then the helper
     * bends.
     */
    public void disposeAnimation()
    {
      if (points == null) {
        super.disposeAnimation();
        return;
      }

      edge.setVisible(wasVisible);
      if (observer != null) {
        observer.detach(drawable);
      }
      derived.removeHighlight(drawable);
      derived = null;
      for (int i = 0; i < helpers.length; i++)
      {
        helpers[i].clearBends();
        if (NodeRealizer.FLAG != 0)
          return;
      }
      super.disposeAnimation();
    }
    
    /**
     * Copies visual properties, not geometry, from a realizer onto a helper edge.
     */
    private static void copyStyle(
            final EdgeRealizer from, 
            final EdgeRealizer to)
    {
      to.setLineColor(from.getLineColor());
      to.setLineType(from.getLineType());
      to.setSourceArrow(from.getSourceArrow());
      to.setTargetArrow(from.getTargetArrow());
      to.setVisible(from.isVisible());
      to.setSelected(from.isSelected());
    }
    
  }
  
  
  /**
   * Moves a point along a GeneralPath at constant speed. initAnimation flattens the path into
   * points and records each vertex's share of the total length in lengths and each segment's unit
   * direction in slopes. calcFrame maps a fraction to a segment, blends within it, and writes the
   * position and tangent into the two AxisSetters.
   */
  static class PathAnimation extends AbstractAnimation
  {

    /**
     * Segment in use. It starts at 0 in initAnimation and only increases, so fractions passed to
     * calcFrame must not decrease within one run.
     */
    int index;

    /**
     * When true, the flattened points are stored end first, so the motion runs from the path's end
     * to its start.
     */
    final boolean reversed;

    final AxisSetter positionTarget;

    final AxisSetter tangentTarget;

    /**
     * Flattened path vertices in travel order; null when the path was empty or the run has been
     * disposed.
     */
    Position[] points;

    /**
     * lengths[i] is the fraction of the total length reached at points[i]: 0 at the first point, 1
     * at the last, and nondecreasing in between.
     */
    double[] lengths;

    /**
     * Scratch array for PathIterator.currentSegment, which writes up to six coordinates.
     */
    final double[] coords;

    /**
     * slopes[i] is the unit direction from points[i] to points[i + 1]; a zero-length segment keeps
     * its zero vector.
     */
    Position[] slopes;

    GeneralPath curvePath;

    PathAnimation(
            GeneralPath p, 
            final boolean reversed,
            final AxisSetter positionTarget, 
            final AxisSetter tangentTarget, 
            final AnimationListener animationListener,
            final long duration)
    {
      super(animationListener, duration);
      this.curvePath = p;
      this.reversed = reversed;
      this.positionTarget = positionTarget;
      this.tangentTarget = tangentTarget;
      this.coords = new double[6];
    }

    public void initAnimation()
    {
        // A null path, or one without any segment, leaves points null, which calcFrame and
        // EdgeMorphAnimation treat as nothing to animate; super.initAnimation is then skipped too.
        GeneralPath p = getCurvePath();
        if (p != null && p.getCurrentPoint() != null) {
            index = 0;
            double totalLength = 0.0;
            double partialLength = 0.0;

            Position last = null;
            Position moveto = null;
            List segments = new ArrayList();

            // The flattening iterator replaces curves with line segments within a flatness of 0.5,
            // so the motion follows curved edges closely.
            for (PathIterator i = p.getPathIterator(null, 0.5); !i.isDone(); i.next()) {
                final int code = i.currentSegment(this.coords);
                if (NodeRealizer.FLAG != 0)
                    break;
                if (!segments.isEmpty()) {
                    // Adds the distance from the previous point to this segment's first coordinate
                    // pair. SEG_CLOSE writes no coordinates, so for it coords still hold the
                    // previous point; this adds zero and records that point again.
                    totalLength += hypot(coords[0] - last.getX(), coords[1] - last.getY());
                }
                if (!reversed) {
                    segments.add(last = Positions.ofArray(this.coords));
                    if (NodeRealizer.FLAG != 0) {
                        segments.add(0, last = Positions.ofArray(this.coords));
                    }
                } else {
                    // Inserting at the front builds the reversed order directly.
                    segments.add(0, last = Positions.ofArray(this.coords));
                }
                // Code 0 is PathIterator.SEG_MOVETO: remember where this sub path began.
                if (0 == code) {
                    moveto = last;
                    if (NodeRealizer.FLAG == 0)
                        continue;
                }
                // Code 4 is PathIterator.SEG_CLOSE. The start point is appended again and its
                // distance counted, so the motion also travels the closing side.
                if (4 == code) {
                    // a closed sub path returns to its start point
                    totalLength += distance(moveto, last);
                    if (!reversed) {
                        segments.add(moveto);
                        if (NodeRealizer.FLAG != 0) {
                            segments.add(0, moveto);
                        }
                    } else {
                        segments.add(0, moveto);
                    }
                    last = moveto;
                }
            }
            // A path with a current point yields at least one point, so index 0 exists.
            lengths = new double[segments.size()];
            lengths[0] = 0;
            points = (Position[]) segments.toArray(new Position[segments.size()]);
            if (points.length > 1) {
                slopes = new Position[points.length - 1];
                if (NodeRealizer.FLAG != 0) {
                    slopes = new Position[1];
                    slopes[0] = Positions.of(0, 0);
                }
            } else {
                (slopes = new Position[1])[0] = Positions.of(0, 0);
            }
            // Example: points (0,0), (3,4) and (3,10) give segment lengths 5 and 6, total 11.
            // lengths are then 0, 5/11 and 1, and slopes (0.6, 0.8) and (0, 1).
            for (int i = 1; i < points.length; ++i) {
                MutablePosition slope = difference(points[i], points[i - 1]);
                double sqLength = vectorLength(slope);
                partialLength += sqLength;
                // Clamped into 0..1 against rounding. A zero total length gives NaN here, which
                // the comparisons leave unchanged; the last entry is set to 1 below in any case.
                lengths[i] = partialLength / totalLength;
                if (0.0d > lengths[i])
                    lengths[i] = 0.0d;
                else if (1.0d < lengths[i])
                    lengths[i] = 1.0d;
                if (0.0d < sqLength) {
                    slope.setX(slope.getX() / sqLength);
                    slope.setY(slope.getY() / sqLength);
                }
                slopes[i - 1] = slope;
            }
            // The last entry is set to exactly 1, so a fraction just below 1 still falls inside
            // the final segment despite rounding.
            lengths[lengths.length - 1] = 1.0d;
            if (points.length > 0) {
                // The targets start at the first point, facing along the first segment, before any
                // frame is computed.
                positionTarget.setX(points[0].getX());
                positionTarget.setY(points[0].getY());
                if (points.length == 1) {
                    tangentTarget.setX(0.0);
                    tangentTarget.setY(0.0);
                    if (NodeRealizer.FLAG != 0) {
                        tangentTarget.setX(points[1].getX() - points[0].getX());
                        tangentTarget.setY(points[1].getY() - points[0].getY());
                    }
                } else {
                    tangentTarget.setX(points[1].getX() - points[0].getX());
                    tangentTarget.setY(points[1].getY() - points[0].getY());
                }
            }
            super.initAnimation();
        } else {
            points = null;
        }
    }

    /**
     * EdgeMorphAnimation overrides this to take the path from its edge each time initAnimation
     * runs.
     */
    protected GeneralPath getCurvePath() {
      return this.curvePath;
    }

    /**
     * Clearing points makes later calcFrame calls do nothing until the next initAnimation.
     */
    public void disposeAnimation()
    {
      points = null;
      super.disposeAnimation();
    }

    /**
     * Finds the segment whose lengths range contains state by advancing index, then blends its two
     * end points linearly. With the example points above, state 0.7 advances index to 1 (0.7 >
     * 5/11). local_state is then (0.7 - 0.4545) / 0.5455 = 0.45, giving position (3, 4 + 0.45 * 6)
     * = (3, 6.7) and tangent (0, 1).
     */
    public void calcFrame(double state)
    {
        if (points == null) {
            return;
        }
        if (points.length == 1) {
            positionTarget.setX(points[0].getX());
            positionTarget.setY(points[0].getY());
            tangentTarget.setX(0.0);
            tangentTarget.setY(0.0);
            if (NodeRealizer.FLAG == 0) return;
        }
        if (0.0 < state && 1.0 > state) {
            while (state > lengths[index + 1]) {
                index = index + 1;
                if (NodeRealizer.FLAG!=0) return;
            }
            // Position of state within the current segment, from 0 at points[index] to 1 at
            // points[index + 1].
            double local_state = (state - lengths[index]) / (lengths[index + 1] - lengths[index]);
            if (0.0d > local_state)
                local_state = 0.0d;
            else if (local_state > 1.0)
                local_state = 1.0;
            double state_rest = 1 - local_state;
            positionTarget.setX(
                 state_rest * points[index].getX() + local_state * points[index + 1].getX());
            positionTarget.setY(
                    state_rest * points[index].getY() + local_state * points[index + 1].getY());
            if (0.0 < local_state && 1.0 > local_state) {
                tangentTarget.setX(slopes[index].getX());
                tangentTarget.setY(slopes[index].getY());
                if (NodeRealizer.FLAG == 0) return;
            }
            // Exactly on a vertex, the tangent is the average of the incoming and outgoing
            // directions, which smooths the turn of a following drawable; the first vertex has
            // only the first direction.
            if (0.0 == local_state) {
                if (0 < index) {
                    final Position pos = midpoint(slopes[index], slopes[index - 1]);
                    tangentTarget.setX(pos.getX());
                    tangentTarget.setY(pos.getY());
                    if (NodeRealizer.FLAG == 0) return;
                }
                tangentTarget.setX(slopes[0].getX());
                tangentTarget.setY(slopes[0].getY());
                if (NodeRealizer.FLAG == 0) return;
            }
            // At a segment's end, the next segment's direction is averaged in when there is one;
            // otherwise the last direction is used.
            if (1.0 == local_state) {
                if (slopes.length > index + 1) {
                    final Position pos = midpoint(slopes[index + 1], slopes[index]);
                    tangentTarget.setX(pos.getX());
                    tangentTarget.setY(pos.getY());
                    if (NodeRealizer.FLAG == 0) return;
                }
                tangentTarget.setX(slopes[slopes.length - 1].getX());
                tangentTarget.setY(slopes[slopes.length - 1].getY());
                if (NodeRealizer.FLAG == 0) return;
            }
        }
        // Fractions at or beyond either end pin the target to the first or last point, with the
        // end segment's direction.
        if (0.0 >= state) {
            positionTarget.setX(points[0].getX());
            positionTarget.setY(points[0].getY());
            tangentTarget.setX(slopes[0].getX());
            tangentTarget.setY(slopes[0].getY());
            if (NodeRealizer.FLAG == 0) return;
        }
        if (1.0 <= state) {
            positionTarget.setX(points[points.length - 1].getX());
            positionTarget.setY(points[points.length - 1].getY());
            tangentTarget.setX(slopes[slopes.length - 1].getX());
            tangentTarget.setY(slopes[slopes.length - 1].getY());
        }
    }
    
    /**
     * Average of two vectors; for two unit directions it points between them but is shorter than 1
     * unless they agree.
     */
    private static MutablePosition midpoint(final Position p1, final Position p2) {
      return Positions.of((p1.getX() + p2.getX()) * 0.5, (p1.getY() + p2.getY()) * 0.5);
    }

    private static MutablePosition difference(final Position p1, final Position p2) {
      return Positions.of(p1.getX() - p2.getX(), p1.getY() - p2.getY());
    }

    private static double vectorLength(final Position p) {
      return hypot(p.getX(), p.getY());
    }
    
    private static double hypot(final double x, final double y) {
      return Math.sqrt(x * x + y * y);
    }
    
    private static double distance(final Position p1, final Position p2)
    {
      return hypot(p1.getX() - p2.getX(), p1.getY() - p2.getY());
    }
  }
  
  
  /**
   * Moves square tiles of a drawable's snapshot: forwards they gather from scattered positions
   * into place, backwards they scatter from place, spinning and fading. initAnimation snapshots
   * the drawable with a 10 pixel margin, cuts it into tiles through ParticleImage.create and
   * registers the result as a highlight. Each frame then only sets the particle progress.
   */
  static final class ExplosionAnimation extends AbstractAnimation
  {
    private final SloppyHighlight drawable;

    private final Graph2D derived;

    private final boolean forwards;

    private final AnimationObserver listener;

    private final Canvas ygview;

    private ParticleImage particleDrawable;

    public ExplosionAnimation(
            final SloppyHighlight drawable, 
            final Graph2D derived, 
            final boolean forwards, 
            final AnimationListener animationListener,
            final long duration, 
            final AnimationObserver listener, 
            final Canvas ygview)
    {
      super(animationListener, duration);
      this.drawable = drawable;
      this.derived = derived;
      this.forwards = forwards;
      this.listener = listener;
      this.ygview = ygview;
    }

    public void initAnimation()
    {
      // Copied because grow and createScreenImage change the rectangle in place.
      final Rectangle bounds = new Rectangle(drawable.getBounds());
      bounds.grow(10,10);
      
      // The tile count per side is a quarter of the longer side, capped at 16. Example: a 60 by 40
      // drawable grows to 80 by 60, giving max(20, 15) = 20, capped to 16, so 16 by 16 = 256
      // tiles.
      final int numParticles = 
            Math.min(16, 
                    Math.max(
              (int)Math.rint(bounds.getWidth()/4), 
              (int)Math.rint(bounds.getHeight()/4)));
      
      particleDrawable = ParticleImage.create(
              renderToImageWithView(drawable, bounds, ygview), 
              bounds, numParticles, forwards);
      
      derived.addHighlight(particleDrawable);
      if (listener != null)
        listener.attach(particleDrawable);
      super.initAnimation();
    }

    public void calcFrame(final double state)
    {
      particleDrawable.setProgress(state);
    }

    /**
     * Unregisters the particles in the reverse order of initAnimation.
     */
    public void disposeAnimation()
    {
      if (listener != null)
        listener.detach(particleDrawable);
      derived.removeHighlight(particleDrawable);
      particleDrawable = null;
      super.disposeAnimation();
    }
    
    
    /**
     * Highlight holding the tiles and five numbers per tile. SLOT_0 and SLOT_1 hold the tile's
     * offset from the image centre, SLOT_2 and SLOT_3 its drift per unit of spread, and SLOT_4 the
     * time at which its fade starts or ends. Each tile's place is computed from the shared state
     * alone, so frames can be drawn in any order.
     */
    final static class ParticleImage implements Highlight
    {
      private final static int SLOT_0 = 0, SLOT_1 = 1, SLOT_2 = 2, SLOT_3 = 3, SLOT_4 = 4;

      private static final Random RANDOM = new Random();

      private final Rectangle bounds;

      private final BufferedImage[] frames;

      private final double[][] p;

      private final boolean forwards;

      private double state;

      ParticleImage(
              final Rectangle bounds, 
              final BufferedImage[] frames, 
              final double[][] p,
              final boolean forwards)
      {
        this.bounds = bounds;
        this.frames = frames;
        this.p = p;
        this.forwards = forwards;
        this.state = 0.0d;
      }

      public double getProgress()
      {
        return state;
      }

      public void setProgress(double v)
      {
        this.state = v;
      }

      public void paint(Graphics2D gfx)
      {
        final double x = bounds.getCenterX();
        final double y = bounds.getCenterY();

        // Spread runs from 0 when assembled to 55 when fully scattered: forwards it starts at 55
        // and ends at 0, backwards the reverse.
        final double effectiveProgress = (forwards ? (1.0 - state) : state) * 55.0;

        for (int i = 0; i < frames.length; i++)
        {
          // Tile position is the image centre plus the tile's home offset plus drift times spread.
          // At spread 0 each tile sits exactly where it was cut, rebuilding the snapshot at
          // bounds.
          final int fx = (int)(x + (effectiveProgress * p[i][SLOT_2] + p[i][SLOT_0]));
          final int fy = (int)(y + (effectiveProgress * p[i][SLOT_3] + p[i][SLOT_1]));

          final AffineTransform oldTransform = gfx.getTransform();
          // Each tile spins about its own centre by 0.035 radians per unit of spread, about 1.9
          // radians at full spread.
          gfx.rotate((effectiveProgress * 0.035d),
                                  fx + frames[i].getWidth() * 0.5, 
                                  fy + frames[i].getHeight() * 0.5);
          
          /* Determine base alpha */
          final Composite oldComposite = gfx.getComposite();
          // Backwards, a tile stays opaque until its SLOT_4 time and then fades linearly to zero
          // at state 1; for SLOT_4 0.8 and state 0.9 the alpha is 0.1 / 0.2 = 0.5.
          if (!forwards) {
            if (state >= p[i][SLOT_4])
              gfx.setComposite(AlphaComposite.getInstance(
                      AlphaComposite.SRC_OVER,
                      1 > p[i][SLOT_4] ? (float)((1.0-state)/(1.0-p[i][SLOT_4])) :0));
          } else if (state <= p[i][SLOT_4]) {
                gfx.setComposite(AlphaComposite.getInstance(
                        AlphaComposite.SRC_OVER,
                        0 >= p[i][SLOT_4] ? (float)((p[i][SLOT_4] - state)/ p[i][SLOT_4]): 1));
          }
          gfx.drawImage(frames[i], fx, fy, null);
          gfx.setComposite(oldComposite);
          gfx.setTransform(oldTransform);
          if (NodeRealizer.FLAG != 0) break;
        }
      }

      /**
       * Collects the extent of the tiles at the current state, each shifted by 10 pixels, into a
       * new rectangle, so the reported area follows the drifting tiles.
       */
      public Rectangle getBounds()
      {
        final Rectangle x = new Rectangle();
        final double cx = bounds.getCenterX();
        final double cy = bounds.getCenterY();

        final double effectiveProgress = (forwards ? (1.0 - state) : state) * 55.0;

        for (int i = 0; i < frames.length; ++i)
        {
          final int fx = (int)(cx + (effectiveProgress * p[i][SLOT_2] + p[i][SLOT_0])) + 10;
          final int fy = (int)(cy + (effectiveProgress * p[i][SLOT_3] + p[i][SLOT_1])) + 10;
          if (fx < x.x)
            x.x = fx;
          if (fy < x.y)
            x.y = fy;

          final int w = fx + frames[i].getWidth();
          if (w > x.x + x.width)
            x.width += w - x.x - x.width;
          final int h = fy + frames[i].getHeight();
          if (h > x.y + x.height)
            x.height += h - x.y - x.height;
          if (NodeRealizer.FLAG!=0)
            break;
        }

        return x;
      }


      /**
       * Cuts the image held by d into tiles by tiles pieces and gives each a random drift and
       * timing. When the image is too small for the requested count, tiles is halved until both
       * sides have at least one pixel per tile; a 6 pixel high image with 16 requested tiles drops
       * to 4.
       */
      static ParticleImage create(final ImageDrawable d, final Rectangle bounds, int tiles, final boolean forwards)
      {
        int w, h;
        /* halve the tile count until every tile is at least one pixel wide and high */

        final int wi = d.getImageWidth();
        final int hi = d.getImageHeight();
        for (; 0 == wi / tiles || 0 == hi / tiles; tiles /= 2) {
        }

        /*
         * Evenly distribute the x and y remainder pixels (if any) over all the
         * particles
         */
        final int wxc = wi % tiles;
        // Leftover pixels go one each to the first rows and columns. For a height of 60 and 16
        // tiles, hc is 3 and hxc is 12, so the first 12 rows are 4 pixels high and the last 4 are
        // 3: 48 + 12 = 60.
        final int wc = wi / tiles;
        final int hxc = hi % tiles;
        final int hc = hi / tiles;

        final double hw = bounds.getWidth() * 0.5;
        final double hh = bounds.getHeight() * 0.5;

        final BufferedImage[] frames = new BufferedImage[tiles * tiles];
        final double[][] p = new double[frames.length][5];

        int y = 0;
        final BufferedImage bi = d.i;
        for (int ty = 0; ty < tiles; ty++)
        {
          int x = 0;
          h = ty < hxc ? (hc + 1) : hc;

          for (int tx = 0; tx < tiles; tx++)
          {
            w = tx < wxc ? (wc + 1) : wc;
            final int off = (ty * tiles + tx);
            // getSubimage shares its pixel data with the snapshot, so the tiles need no copy.
            frames[off] = bi.getSubimage(x, y, w, h);

            // Offset of the tile's top-left corner from the centre of bounds.
            p[off][SLOT_0] = x - hw;
            p[off][SLOT_1] = y - hh;

            /* Make tile float away "naturally" (simple model) */
            for (int i = 0; i < 2; ++i) {
              // Drift is a random share of the offset, so tiles further from the centre tend to
              // fly further outwards. A tile whose offset is exactly zero on an axis gets a random
              // drift of 1 or -1 there instead.
              p[off][SLOT_2 + i] = RANDOM.nextDouble() * p[off][i];
              if (0.0 == p[off][i]) {
                p[off][i + 2] = RANDOM.nextBoolean() ? 1.0d : -1.0d;
              }
            }

            /* Make particle hide at different times within animation */
            p[off][SLOT_4] = RANDOM.nextDouble() * 0.5;
            if (!forwards) {
                p[off][SLOT_4] = 1.0 - p[off][SLOT_4];
            }

            x = x + w;
          }
          y = y + h;
          if (NodeRealizer.FLAG != 0) break;
        }

        return new ParticleImage(bounds, frames, p, forwards);
      }

      static double hypot(final double x, final double y)
      {
        return Math.sqrt(x * x + y * y);
      }   
    }
    
  }
  
  
  /**
   * Live Position that reads the centre of a highlight's current bounds on every call, so anything
   * placed by it follows the highlight as it moves.
   */
  static final class NodeCenterPoint implements Position
  {
    private final Highlight drawable;

    NodeCenterPoint(Highlight drawable)
    {
      this.drawable = drawable;
    }

    public double getX()
    {
      return drawable.getBounds().getCenterX();
    }

    public double getY()
    {
      return drawable.getBounds().getCenterY();
    }
  }
  
  
  /**
   * Animates a change of width and height of a specified node.
   */  
  static final class SizeScaleAnimation extends SizeAnimation
  {
    /**
     * Initializes a new instance of this class.
     *
     * @param node the NodeRealizer of the node whose sizes shall change as the
     *     animation evolves.
     * @param targetSize the target width and height that the node should have
     *     when the animation ends.
     * @param listener the listener notified before and after the animation.
     * @param duration the preferred duration of the animation.
     */    
    public SizeScaleAnimation(
            final NodeRealizer node, 
            final Position targetSize,
            final AnimationListener listener, 
            final long duration,
            AnimationObserver observer)
    {
      super(node, targetSize, listener, duration, observer);
    }

    /**
     * Linear blend from the size at start to target's absolute width and height: from 40 by 20 to
     * 80 by 80, state 0.25 gives 50 by 35.
     */
    public void calcFrame(final double state)
    {
      final double x_scale_factor = 1 - state;
      node.setSize(
              x_scale_factor * startWidth + state * target.getX(),
              x_scale_factor * startHeight + state * target.getY());
    }
  }
  
  
  /**
   * Resizes a node towards a multiple of its starting size rather than an absolute size.
   */
  static final class SizeMultiplyAnimation extends SizeAnimation
  {
    /**
     * Initializes a new instance of this class.
     *
     * @param node the NodeRealizer of the node whose sizes shall change as the
     *     animation evolves.
     * @param targetScale the target width and height that the node should have
     *     when the animation ends as a quotient to its original size.
     * @param listener the listener notified before and after the animation.
     * @param duration the preferred duration of the animation.
     */
    public SizeMultiplyAnimation(
            final NodeRealizer node, 
            final Position targetScale,
            final AnimationListener listener, 
            final long duration,
            final AnimationObserver observer)
    {
      super(node, targetScale, listener, duration, observer);
    }

    /**
     * Example: start 40 by 20, target factors (2, 0.5), state 0.5: width 0.5*40 + 0.5*80 = 60 and
     * height 0.5*20 + 0.5*10 = 15.
     */
    public void calcFrame(final double state)
    {
      final double remaining_state = 1.0 - state;
      node.setSize(
              remaining_state*startWidth + state*(target.getX() * startWidth),
              remaining_state*startHeight + state*(target.getY() * startHeight));
    }
  }
  
  
  /**
   * Shared base for the size animations. It records the node's size when the run starts, wraps the
   * run in observer begin and end calls for the node and its edges, and restores the recorded size
   * in tearDown.
   */
  private static abstract class SizeAnimation extends AbstractAnimation
  {
    final NodeRealizer node;

    final Position target;

    double startWidth;

    double startHeight;

    private final AnimationObserver observer;

    SizeAnimation(
            final NodeRealizer node, 
            final Position target,
            final AnimationListener listener, 
            final long duration,
            final AnimationObserver observer)
    {
      super(listener, duration);
      this.node = node;
      this.target = target;
      this.observer = observer;

      // Read here and again in initAnimation; the later read is the one the blend starts from.
      startWidth = node.getWidth();
      startHeight = node.getHeight();
    }

    public void initAnimation()
    {
      super.initAnimation();
      startWidth = node.getWidth();
      startHeight = node.getHeight();
      if (observer != null)
      {
        observer.begin(node);
        // Edges are reported after the node, and disposeAnimation runs endEdges before
        // observer.end, so the notifications are nested.
        startEdges(node, observer);
      }
    }

    public void disposeAnimation()
    {
      if (observer != null) {
        endEdges(node, observer);
        observer.end(node);
      }
      super.disposeAnimation();
    }

    void tearDown()
    {
      node.setSize(startWidth, startHeight);
    }
  }
  
  
  /**
   * Moves a node's centre in a straight line from its position at initAnimation to destination,
   * which is read again each frame, so a moving target is followed.
   */
  final static class CenterAnimation extends AbstractAnimation
  {
    private final NodeRealizer node;

    private final Position destination;

    private final AnimationObserver observer;

    private double startX;

    private double startY;

    CenterAnimation(final NodeRealizer node, 
            final Position destination,
            final AnimationListener listener, 
            final long duration, 
            final AnimationObserver observer)
    {
      super(listener, duration);
      this.node = node;
      this.destination = destination;
      this.observer = observer;
    }

    public void initAnimation()
    {
      startX = node.getCenterX();
      startY = node.getCenterY();
      if (observer != null)
      {
        observer.begin(node);
        startEdges(node, observer);
      }
      super.initAnimation();
    }

    public void calcFrame(final double state)
    {
      final double oneMinus = 1 - state;
      node.setCenter(
              oneMinus*startX + state * destination.getX(), 
              oneMinus*startY + state * destination.getY());
    }

    public void disposeAnimation()
    {
      if (observer != null)
      {
        endEdges(node, observer);
        observer.end(node);
      }
      super.disposeAnimation();
    }

    void tearDown()
    {
      node.setCenter(startX, startY);
    }

  }
  
  
  
  /**
   * Start and end RGBA values for a linear colour blend, channel by channel.
   */
  private final static class ColorPair
  {
    final static int RED = 0, GREEN = 1, BLUE = 2, ALPHA = 3;
    final int rgba[], drgba[];

    public ColorPair(Color a, Color b)
    {
      super();
      this.rgba = new int[] { a.getRed(), a.getGreen(), a.getBlue(), a.getAlpha() };
      this.drgba = new int[] { b.getRed(), b.getGreen(), b.getBlue(), b.getAlpha() };
    }

    /**
     * Each channel is blended and then truncated; red 200 to 100 at progress 0.5 gives 150.
     * progress must stay within 0..1, or Color may reject the resulting channel values.
     */
    public Color interpolate(final double progress)
    {
      final double irp = 1 - progress;
      return new Color(
              (int)(irp * rgba[RED] + progress * drgba[RED]),
              (int)(irp * rgba[GREEN] + progress * drgba[GREEN]),
              (int)(irp * rgba[BLUE] + progress * drgba[BLUE]),
              (int)(irp * rgba[ALPHA] + progress * drgba[ALPHA]));
    }
    

    /**
     * A missing colour is replaced by a fully transparent copy of the other, so the blend becomes
     * a fade with the same hue; both null gives null, which callers skip. Example: opaque red to
     * null gives (255, 0, 0, 127) at 0.5.
     */
    static ColorPair of(final Color a, final Color b)
    {
      if (null != a)
      {
        if (null != b)
          return new ColorPair(a, b);

        final Color c = transparentOf(a);
        return new ColorPair(a, c);
      }
      else if (null != b)
      {
        final Color c = transparentOf(b);
        return new ColorPair(c, b);
      }
      return null;
    }

    private static Color transparentOf(final Color a)
    {
      return new Color(a.getRed(), a.getGreen(), a.getBlue(), 0);
    }
  }
  

  /**
   * Morphs a node realizer towards another. First fill, second fill and line colour blend between
   * the two, and with interpolateGeometry the centre and size do too. The start state is a copy of
   * res taken in the constructor, so the blend starts from res as it was at construction.
   */
  final static class FillAnimation extends AbstractAnimation
  {
    private final NodeRealizer origin;
    private final NodeRealizer stop;
    private final NodeRealizer res;
    private final boolean interpolateGeometry;
    private ColorPair[] colors;
    private final AnimationObserver listener;

    public FillAnimation(
            final NodeRealizer res, 
            final NodeRealizer dst,
            final boolean interpolateGeometry,
            final AnimationListener animationListener, 
            final long duration, 
            final AnimationObserver listener)
    {
      super(animationListener, duration);
      this.listener = listener;
      this.origin = res.createCopy();
      this.stop = dst;
      this.res = res;
      this.interpolateGeometry = interpolateGeometry;
      this.colors = null;
    }

    public void initAnimation()
    {
      final Color df1 = origin.getFillColor();
      final Color df2 = origin.getFillColor2();
      final Color dt1 = stop.getFillColor();
      final Color dt2 = stop.getFillColor2();

      // The second fill colour counts only when its side has a first fill colour, and if either
      // side then has one, a missing second colour falls back to that side's first. Example: from
      // fill A with no second, to fill B with second C, gives c1 = A and c2 = C, so the second
      // fill blends from A to C.
      Color c1, c2;
      c1 = df1 == null ? null : df2;
      c2 = dt1 == null ? null : dt2;
      if (c1 != null || c2 != null) {
        c1 = c1 == null ? df1 : c1;
        c2 = c2 == null ? dt1 : c2;
      }

      // Slots: 0 is the first fill, 1 the second fill and 2 the line colour; calcFrame skips a
      // null slot.
      colors = new ColorPair[] { 
          ColorPair.of(df1, dt1), 
          ColorPair.of(c1, c2),
          ColorPair.of(origin.getLineColor(), stop.getLineColor())
      };

      if (listener != null)
      {
        listener.begin(res);
        if (interpolateGeometry)
          startEdges(res, listener);
      }
      super.initAnimation();
    }

    public void calcFrame(final double state)
    {
      if (interpolateGeometry) {
        res.setCenterX((1.0 - state) * origin.getCenterX() + state * stop.getCenterX());
        res.setCenterY((1.0 - state) * origin.getCenterY() + state * stop.getCenterY());
        res.setWidth((1.0 - state) * origin.getWidth() + state * stop.getWidth());
        res.setHeight((1.0 - state) * origin.getHeight() + state * stop.getHeight());
      }
      if (null != colors[0])
        res.setFillColor(colors[0].interpolate(state));
      if (null != colors[1])
        res.setFillColor2(colors[1].interpolate(state));
      if (null != colors[2])
        res.setLineColor(colors[2].interpolate(state));
    }

    /**
     * Ends on the target's colours exactly, even for a slot that was null and never blended; the
     * geometry keeps the value of the last frame.
     */
    public void disposeAnimation()
    {
      if (listener != null)
      {
        if (interpolateGeometry)
          endEdges(res, listener);
        listener.end(res);
      }

      colors = null;
      res.setFillColor(stop.getFillColor());
      res.setFillColor2(stop.getFillColor2());
      res.setLineColor(stop.getLineColor());

      super.disposeAnimation();
    }

    /**
     * Puts back the colours and, when they were animated, the geometry of the copy made at
     * construction.
     */
    void tearDown()
    {
      if (interpolateGeometry)
      {
        res.setCenterX(origin.getCenterX());
        res.setCenterY(origin.getCenterY());
        res.setWidth(origin.getWidth());
        res.setHeight(origin.getHeight());
      }
      res.setFillColor(origin.getFillColor());
      res.setFillColor2(origin.getFillColor2());
      res.setLineColor(origin.getLineColor());
    }
  }  
  
  
  /**
   * Blends an edge's line colour from its colour at start to dstColor, fading through ColorPair
   * when one side is null.
   */
  final static class LineColorAnimation extends AbstractAnimation
  {
    private final EdgeRealizer edge;
    private final Color dstColor;
    private Color originColor;
    private ColorPair pair;
    private final AnimationObserver listener;

    LineColorAnimation(
            final EdgeRealizer edge, 
            final Color dstColor,
            final AnimationListener animationListener, 
            final long duration,
            final AnimationObserver listener)
    {
      super(animationListener, duration);
      this.edge = edge;
      this.dstColor = dstColor;
      this.listener = listener;
    }

    public void initAnimation()
    {
      originColor = edge.getLineColor();
      pair = ColorPair.of(originColor, dstColor);

      if (listener != null)
        listener.begin(edge);
      super.initAnimation();
    }

    public void calcFrame(double state)
    {
      if (pair != null)
        edge.setLineColor(pair.interpolate(state));
    }

    public void disposeAnimation()
    {
      if (listener != null)
        listener.end(edge);

      pair = null;

      // Ends on dstColor exactly rather than on the last blended frame.
      edge.setLineColor(dstColor);

      super.disposeAnimation();
    }

    void tearDown()
    {
      edge.setLineColor(originColor);
    }
  }
  
  
  /**
   * Blurs a snapshot of a drawable more as the run advances, or less when reverse is set. The
   * view-rendered snapshot in blurred is not changed. Each frame convolves it at one blur level
   * into the image of an ImageDrawable, which a TransformedDrawable paints with the current alpha.
   */
  final static class BlurAnimation extends AbstractMorphAnimation
  {
    private final boolean reverse;
    private BufferedImage blurred;

    BlurAnimation(
            SloppyHighlight startDrawable, 
            Graph2D host, 
            Scalar alpha, 
            Progress guard,
            boolean reverse, 
            AnimationListener animationListener, 
            long duration,
            AnimationObserver listener, 
            Canvas ygview)
    {
      // Rotation and shear are zero and scale is one, so the morph changes alpha only.
      super(startDrawable, host, alpha, ConstantValue.ZERO, 
              ConstantPoint.ZERO, ConstantPoint.ONE, guard, animationListener, 
              duration, listener, ygview);
      this.reverse = reverse;
    }

    @Override
    public void initAnimation()
    {
      final Rectangle bounds = new Rectangle(startDrawable.getBounds());
      // The 20 pixel margin leaves room for the blur to spread past the drawable's edges.
      bounds.grow(20,20);
      blurred = renderDrawable(startDrawable, bounds, ygview);
      // Blank image of the same size; its pixels come from the convolutions in calcFrame.
      final ImageDrawable image = renderToImage(startDrawable, bounds);
      morph = new TransformedDrawable(image);
      applyParams(morph);
      host.addHighlight(morph);
      if (listener != null)
        listener.attach(morph);
      super.initAnimation();
    }

    @Override
    public void calcFrame(final double state)
    {
      super.calcFrame(state);

      // Maps state onto the ten levels with Math.rint, which rounds halves to even: state 0.5
      // gives rint(4.5) = 4, and state 1 gives 9. reverse mirrors this, so state 1 then gives
      // level 0.
      int i = (int) Math.rint(state * (BlurKernels.KERNELS_2D.length - 1));
      if (reverse) {
        i = BlurKernels.KERNELS_2D.length - 1 - i;
      }
      final ImageDrawable drawable = (ImageDrawable)morph.inner;
      // Two separable passes: row blur from blurred into a new image, then column blur into the
      // displayed image. Source and destination differ in both passes, as ConvolveOp requires.
      convolve(BlurKernels.KERNELS_2D[i][1], 
              convolve(BlurKernels.KERNELS_2D[i][0], blurred, null), 
              drawable.i);
    }

    public void disposeAnimation()
    {
      super.disposeAnimation();
      blurred = null;
    }
  }
  
  
  /**
   * Morph that transforms a view-rendered snapshot of the drawable, taken with a 10 pixel margin,
   * rather than the live drawable.
   */
  static class ScaledMorphAnimation extends AbstractMorphAnimation
  {

    ScaledMorphAnimation(
            SloppyHighlight startDrawable, 
            Graph2D host, 
            MorphParts morph,
            AnimationListener animationListener, 
            long duration, 
            AnimationObserver listener, 
            Canvas ygview)
    {
      // MorphParts supplies the four values and also serves as the Progress guard, so each frame's
      // setFraction on it updates all four.
      this(startDrawable, host, 
              morph.first, morph.second, morph.firstPos, morph.secondPos, morph, 
              animationListener, duration, 
              listener, ygview);
    }

    ScaledMorphAnimation(
            SloppyHighlight startDrawable, 
            Graph2D host, 
            Scalar alpha,
            Scalar deg, 
            Position pivot, 
            Position scale, 
            Progress guard, 
            AnimationListener animationListener, 
            long duration,
            AnimationObserver listener, 
            Canvas ygview)
    {
      super(startDrawable, host, alpha, deg, pivot, scale, guard, 
              animationListener, duration, listener, ygview);
    }

    @Override
    public void initAnimation()
    {
      // Copied because grow and createScreenImage change the rectangle in place.
      final Rectangle bounds = new Rectangle(startDrawable.getBounds());
      bounds.grow(10, 10);
      ImageDrawable d = renderToImageWithView(
              startDrawable, bounds, ygview
      );
      morph = new TransformedDrawable(d);
      applyParams(morph);
      host.addHighlight(morph);
      if (listener != null)
        listener.attach(morph);
      super.initAnimation();
    }
  }
  
  
  /**
   * Morph that transforms the live drawable directly, so the drawable's current look is painted on
   * every frame.
   */
  static class PlainMorphAnimation extends AbstractMorphAnimation
  {

    PlainMorphAnimation(
            SloppyHighlight startDrawable, 
            Graph2D host, 
            MorphParts morph, 
            AnimationListener animationListener, 
            long duration,
            AnimationObserver listener, 
            Canvas ygview)
    {
      this(startDrawable,host,morph.first,morph.second,morph.firstPos,
              morph.secondPos,morph,animationListener,duration,listener,ygview);
    }

    PlainMorphAnimation(
            SloppyHighlight startDrawable, 
            Graph2D host, 
            Scalar alpha,
            Scalar deg, 
            Position pivot, 
            Position scale, 
            Progress guard, 
            AnimationListener animationListener, 
            long duration,
            AnimationObserver listener, 
            Canvas ygview)
    {
      super(startDrawable, host, alpha, deg, pivot, scale, guard, animationListener, duration, listener, ygview);
    }

    @Override
    public void initAnimation()
    {
      morph = new TransformedDrawable(startDrawable);
      applyParams(morph);
      host.addHighlight(morph);
      if (listener != null)
        listener.attach(morph);
      super.initAnimation();
    }
  }
  
  
  /**
   * Base for the morphs. Subclasses create morph in initAnimation and register it with host. Each
   * frame the guard receives the fraction and applyParams copies the resulting values into the
   * drawable's params. disposeAnimation unregisters morph and clears it.
   */
  private static abstract class AbstractMorphAnimation extends AbstractAnimation
  {
    final SloppyHighlight startDrawable;

    final Graph2D host;

    final Scalar alpha;

    final Scalar deg;

    final Position pivot;

    final Position scaleGuard;

    final Progress guard;

    final AnimationObserver listener;

    TransformedDrawable morph;

    boolean autosize;

    Canvas ygview;

    AbstractMorphAnimation(
            SloppyHighlight startDrawable, 
            Graph2D host, 
            Scalar alpha,
            Scalar deg, 
            Position pivot, 
            final Position scale, 
            Progress guard,
            AnimationListener animationListener, 
            long duration,
            AnimationObserver listener, 
            Canvas ygview)
    {
      super(animationListener, duration);
      this.startDrawable = startDrawable;
      this.host = host;
      this.alpha = alpha;
      this.deg = deg;
      this.pivot = pivot;
      // Wraps scale so that each read divides it by UNIT_SCALE.
      this.scaleGuard = new Position()
      {

        public double getX()
        {
          return scale.getX() / UNIT_SCALE;
        }

        public double getY()
        {
          return scale.getY() / UNIT_SCALE;
        }
      };
      this.guard = guard;
      this.listener = listener;

      this.autosize = true;
      this.ygview = ygview;
    }

    /**
     * The guard must be updated before applyParams reads the values that follow from it.
     */
    public void calcFrame(double state)
    {
      guard.setFraction(state);
      applyParams(morph);
    }

    public void disposeAnimation()
    {
      if (listener != null)
        listener.detach(morph);
      host.removeHighlight(morph);
      morph = null;
      super.disposeAnimation();
    }

    /**
     * pivot feeds the shear slots and scaleGuard the scale slots; alpha must end up within 0..1
     * for the composite in TransformedDrawable.
     */
    void applyParams(final TransformedDrawable target)
    {
      target.params[TransformedDrawable.ALPHA] = alpha.get();
      target.params[TransformedDrawable.ROTATION] = deg.get();
      target.params[TransformedDrawable.SHEAR_X] = pivot.getX();
      target.params[TransformedDrawable.SHEAR_Y] = pivot.getY();
      target.params[TransformedDrawable.SCALE_X] = scaleGuard.getX();
      target.params[TransformedDrawable.SCALE_Y] = scaleGuard.getY();
    }


  }
  
  
  /**
   * Briefly enlarges a node and shifts its fill color, then restores both.
   */
  static final class PulseAnimation implements Animation
  {
    private final NodeRealizer node;

    private final long duration;

    private final AnimationObserver observer;

    private Color originColor;

    private double startWidth;

    private double startHeight;

    private int blueDelta;

    private int greenDelta;

    private int redDelta;

    PulseAnimation(
            final NodeRealizer node, 
            final long duration, 
            final AnimationObserver observer)
    {
      this.node = node;
      this.duration = duration;
      this.observer = observer;
    }

    public void initAnimation()
    {
      startWidth = node.getWidth();
      startHeight = node.getHeight();
      // The node must have a fill colour, since its channels are read right away.
      originColor = node.getFillColor();
      final int red = originColor.getRed();
      final int green = originColor.getGreen();
      final int blue = originColor.getBlue();
      // darken bright channels, brighten dark ones
      if (red > 128) {
        redDelta = -100;
        if (NodeRealizer.FLAG != 0)
          redDelta = 100;
      } else {
        redDelta = 100;
      }
      if (green > 128) {
        greenDelta = -100;
        if (NodeRealizer.FLAG != 0)
          greenDelta = 100;
      } else {
        greenDelta = 100;
      }
      if (blue > 128) {
        blueDelta = -100;
        if (NodeRealizer.FLAG != 0)
          blueDelta = 100;
      } else {
        blueDelta = 100;
      }
      if (observer != null)
        observer.begin(node);
    }

    public void calcFrame(double state)
    {
      // peak at half time, then return to the start values
      if (0.5 <= state)
        state = 1.0 - state;
      // Example: red 200 with delta -100 gives 160 at state 0.4 and 150 at the peak, state 0.5.
      // Alpha is not carried over, so the pulse colour is opaque.
      final Color color = new Color(
              clamp(originColor.getRed() + (int)(state * redDelta)),
              clamp(originColor.getGreen() + (int)(state * greenDelta)),
              clamp(originColor.getBlue() + (int)(state * blueDelta)));
      node.setFillColor(color);
      // Grows by up to 5 in width and height at the peak and returns towards the start size as
      // state nears 1.
      node.setSize(startWidth + state * 10.0, startHeight + state * 10.0);
    }

    /**
     * Restores colour and size exactly, whatever the last frame left.
     */
    public void disposeAnimation()
    {
      if (observer != null)
        observer.end(node);
      node.setFillColor(originColor);
      node.setSize(startWidth, startHeight);
    }

    public long preferredDuration()
    {
      return duration;
    }

    private int clamp(final int value)
    {
      if (value < 0)
        return 0;
      if (value > 255)
        return 255;
      return value;
    }
  }
  
  
  /**
   * Base that stores the duration and the optional AnimationListener, whose beforeAnimation and
   * afterAnimation are called from initAnimation and disposeAnimation. setUp and tearDown are
   * empty hooks that subclasses override to prepare and restore state. Subclasses call super at
   * the point where those calls should happen.
   */
  private static abstract class AbstractAnimation implements Animation
  {
    AnimationListener animationListener;

    long duration;

    AbstractAnimation(
            final AnimationListener animationListener, 
            final long duration)
    {
      this.animationListener = animationListener;
      this.duration = duration;
    }

    public long preferredDuration()
    {
      return duration;
    }

    public void initAnimation()
    {
      if (animationListener != null)
      {
        animationListener.beforeAnimation();
        if (NodeRealizer.FLAG == 0)
          return;
      }
      setUp();
    }

    public void disposeAnimation()
    {
      if (animationListener != null)
      {
        animationListener.afterAnimation();
        if (NodeRealizer.FLAG == 0)
          return;
      }
      tearDown();
    }

    void setUp()
    {
    }

    void tearDown()
    {
    }
  }
  
  
  /**
   * Bundles the four morph inputs and advances them together: setFraction passes one fraction to
   * the alpha, rotation and both position interpolators.
   */
  final static class MorphParts implements Progress
  {
    
    private final Value first;   
    private final Value second;
    private final Interpolator2D firstPos;
    private final Interpolator2D secondPos;

    /**
     * Default morph: a fade through ToggleValue, with no rotation, zero in the pivot slots and
     * unit scale. With reverse false alpha runs from 1 to 0; with reverse true it runs from 0 to
     * 1.
     */
    public MorphParts(final boolean reverse)
    {
      this(new ToggleValue(reverse), ConstantValue.ZERO, ConstantPoint.ZERO, ConstantPoint.ONE);
    }

    public MorphParts(
            final Value alpha, 
            final Value deg,
        final Interpolator2D pivot, 
        final Interpolator2D scale)
    {
      this.first = alpha;
      this.second = deg;
      this.firstPos = pivot;
      this.secondPos = scale;
    }
    
    public void setFraction(final double state)
    {
      first.set(state);
      second.set(state);
      firstPos.setFraction(state);
      secondPos.setFraction(state);
    }
  }
  
  
  /**
   * Listener that hides r1 during the run and afterwards gives it r2's visibility, line colour,
   * line type and arrows, so r1 ends up looking like r2.
   */
  static final class EdgeVisibilityAnimation implements AnimationListener
  {
    private final EdgeRealizer r1;
    private final EdgeRealizer r2;

    public EdgeVisibilityAnimation(
            final EdgeRealizer r1, 
            final EdgeRealizer r2)
    {
      super();
      this.r1 = r1;
      this.r2 = r2;
    }

    public void beforeAnimation()
    {
      r1.setVisible(false);
    }

    public void afterAnimation()
    {
      r1.setVisible(r2.isVisible());
      r1.setLineColor(r2.getLineColor());
      r1.setLineType(r2.getLineType());
      r1.setSourceArrow(r2.getSourceArrow());
      r1.setTargetArrow(r2.getTargetArrow());
    }
  }
  
  
  /**
   * Listener that sets the node to workVisible for the run, then restores its earlier visibility
   * and calls restoreNode on the node's graph.
   */
  static final class NodeHideAnimation implements AnimationListener
  {
    private final NodeRealizer nr;

    private final boolean workVisible;

    private boolean wasVisible;

    NodeHideAnimation(NodeRealizer nr)
    {
      this(nr, false);
    }

    NodeHideAnimation(NodeRealizer nr, boolean workVisible)
    {
      super();
      this.nr = nr;
      this.workVisible = workVisible;
    }

    public void beforeAnimation()
    {
      wasVisible = nr.isVisible();
      nr.setVisible(workVisible);
    }

    public void afterAnimation()
    {
      nr.setVisible(wasVisible);
      nr.getNode().getGraph().restoreNode(nr.getNode());
    }
  }
  
  
  /**
   * Edge counterpart: the edge is hidden during the run, then its visibility is restored and
   * restoreEdge is called on the graph captured at construction.
   */
  static final class EdgeHideAnimation implements AnimationListener
  {
    private final EdgeRealizer r1;

    private final Graph2D g;

    private boolean wasVisible;

    EdgeHideAnimation(final EdgeRealizer r1)
    {
      this.r1 = r1;
      this.g = r1.getGraph();
    }

    public void beforeAnimation()
    {
      wasVisible = r1.isVisible();
      r1.setVisible(false);
    }

    public void afterAnimation()
    {
      r1.setVisible(wasVisible);
      g.restoreEdge(r1.getEdge());
    }
  }
  
  
  /**
   * Sets one fixed visibility before the run and another after it; the two-argument constructor
   * starts hidden.
   */
  static final class NodeVisibilityAnimation implements AnimationListener
  {
    private final NodeRealizer from;
    private final boolean initialVisible;
    private final boolean finalVisible;

    NodeVisibilityAnimation(
            final NodeRealizer from, 
            final boolean finalVisible)
    {
      this(from, false, finalVisible);
    }

    NodeVisibilityAnimation(
            final NodeRealizer from,
            final boolean initialVisible, 
            final boolean finalVisible)
    {
      this.from = from;
      this.initialVisible = initialVisible;
      this.finalVisible = finalVisible;
    }

    public void beforeAnimation()
    {
      from.setVisible(initialVisible);
    }

    public void afterAnimation()
    {
      from.setVisible(finalVisible);
    }
  }
  
  
  /**
   * Hides the label for the run and gives it the chosen visibility afterwards.
   */
  static final class LabelVisibilityAnimation implements AnimationListener
  {
    private final LabelModel label;

    private final boolean visible;

    LabelVisibilityAnimation(
            final LabelModel from, 
            final boolean visible)
    {
      this.label = from;
      this.visible = visible;
    }

    public void beforeAnimation()
    {
      label.setVisible(false);
    }

    public void afterAnimation()
    {
      label.setVisible(visible);
    }
  }
  
  
  /**
   * Hides the edge for the run and gives it the chosen visibility afterwards.
   */
  static final class EdgeVisibilityToggle implements AnimationListener
  {
    private final EdgeRealizer er;

    private final boolean visibility;

    EdgeVisibilityToggle(
            final EdgeRealizer er, 
            final boolean visibility)
    {
      this.er = er;
      this.visibility = visibility;
    }

    public void beforeAnimation()
    {
      er.setVisible(false);
    }

    public void afterAnimation()
    {
      er.setVisible(visibility);
    }
  }
  
  
  /**
   * Listener with no effect, usable where a listener is required but nothing should change.
   */
  static class NoOpAnimation implements AnimationListener
  {
    @Override
    public void beforeAnimation()
    {
    }

    @Override
    public void afterAnimation()
    {
    }
  }
  
  
  /**
   * Callbacks around a run, invoked by AbstractAnimation from initAnimation and disposeAnimation.
   */
  static interface AnimationListener
  {
    void beforeAnimation();
    void afterAnimation();
  }
  
  
  /**
   * AxisSetter that pans a canvas one axis at a time, keeping the other coordinate of the current
   * centre, so a PathAnimation can drive the viewport. Each call sets the centre once, so one
   * position update pans twice.
   */
  final static class ViewportAnimation implements AxisSetter
  {
    private final Canvas canvas;

    ViewportAnimation(Canvas canvas)
    {
      this.canvas = canvas;
    }

    public void setX(double x)
    {
      canvas.setCenter(x, canvas.getCenter().getY());
    }

    public void setY(double y)
    {
      canvas.setCenter(canvas.getCenter().getX(), y);
    }

  }
  
  
  /**
   * AxisSetter that writes into a node's centre. The node can be set after construction, as
   * EdgeMorphAnimation does, but must be set before the first write.
   */
  static final class NodeCenterAdapter implements AxisSetter
  {

    private NodeRealizer node;

    public NodeCenterAdapter(final NodeRealizer node)
    {
      this.node = node;
    }

    public void setX(final double value)
    {
      node.setCenterX(value);
    }

    public void setY(final double value)
    {
      node.setCenterY(value);

    }

    public NodeRealizer getNode()
    {
      return node;
    }

    public void setNode(NodeRealizer node)
    {
      this.node = node;
    }
    
  }
  
  
  /**
   * Value whose reading is the last value set times scale; with scale 2, set(0.5) reads 1.0.
   */
  final static class ScaledValue implements Value
  {
    
    private final double scale;

    private double underlying;

    public ScaledValue(double scale)
    {
      super();
      this.scale = scale;
    }

    public double get()
    {
      return this.underlying * scale;
    }

    public void set(final double state)
    {
      underlying = state;
    }
    
  }
  
  
  /**
   * Value that runs from 1 to 0 over a fraction, or from 0 to 1 when reverse is set; the
   * constructor presets the matching start value.
   */
  final static class ToggleValue implements Value
  {

    private final boolean invert;

    private double underlying;

    public ToggleValue(final boolean reverse)
    {
      this.invert = reverse;
      this.underlying = reverse ? 0 : UNIT_SCALE;
    }

    public double get()
    {
      return underlying;
    }

    public void set(final double v)
    {
      // Example: without reverse, set(0.25) reads 0.75; with reverse it reads 0.25.
      this.underlying = invert ? v : 1 - v;
    }
  }
  
  
  /**
   * Fixed point with equal coordinates that ignores fraction and coordinate writes, so it can be
   * passed wherever an interpolator or mutable position is expected.
   */
  final static class ConstantPoint implements MutablePosition, Interpolator2D
  {
    public final static ConstantPoint ZERO = new ConstantPoint(0.0d);
    public final static ConstantPoint ONE  = new ConstantPoint(UNIT_SCALE);

    private final double value;

    public ConstantPoint(final double value)
    {
      super();
      this.value = value;
    }

    public void setFraction(final double v)
    {
    }

    public void setX(final double x)
    {
    }

    public void setY(final double y)
    {
    }

    public double getX()
    {
      return value;
    }

    public double getY()
    {
      return value;
    }
  }
  
  
  /**
   * Value that ignores set and always reads its fixed value.
   */
  final static class ConstantValue implements Value
  {
    
    public final static ConstantValue ZERO = new ConstantValue(0.0d);
    public final static ConstantValue ONE  = new ConstantValue(UNIT_SCALE);

    private final double value;

    public ConstantValue(final double value)
    {
      super();
      this.value = value;
    }

    public void set(final double v)
    {
    }

    public double get()
    {
      return value;
    }
  }
  
  
  /**
   * Blends one pair of numbers by the last fraction set and reports the same result on both axes;
   * from 1 to 3 at 0.25, getX and getY both return 1.5.
   */
  final static class LinearInterpolator implements Interpolator2D
  {
    private final double from;
    private final double to;
    private double u = 0;

    public LinearInterpolator(final double a, final double b)
    {
      super();
      from = a;
      to = b;
    }

    public void setFraction(double v)
    {
      this.u = v;
    }

    public double getX()
    {
      final double irp = 1.0 - u;
      return irp*from + u*to;
    }

    public double getY()
    {
      final double irp = 1.0 - u;
      return irp*from + u*to;
    }
    
  }
  
  
  /**
   * Position whose coordinates follow a fraction passed in through Progress.setFraction.
   */
  static interface Interpolator2D extends Position, Progress
  {
    
  }
}
