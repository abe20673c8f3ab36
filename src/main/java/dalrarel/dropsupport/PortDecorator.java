package dalrarel.dropsupport;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import dalrarel.graph.geom.NodeRectangle;
import dalrarel.A.J.RA;

/**
 * NodePort.Painter implementation that decorates a port with arrows,
 * a rectangle or a round rectangle drawn around the port's bounds.
 */
public class PortDecorator implements RA._E {

  public static final byte ARROWS = 0;
  public static final byte RECTANGLE = 1;
  public static final byte ROUND_RECTANGLE = 2;  
  
  /** the style used by this decorator, defaults to {@link #ARROWS} */  
  private byte style;

  /** keep reference to the delegate painter set at construction time */ 
  private final RA._E delegate;
  
  /** the stroke used for drawing. */
  private final BasicStroke stroke;

  /**
   * Sole constructor.
   * @param delegate the port painter which is wrapped by this decorator.
   */
  public PortDecorator(final RA._E delegate) {
    this.delegate = delegate;
    this.stroke = new BasicStroke();
  }

  /**
   * @see #setStyle
   */
  public byte getStyle() {
    return style;
  }

  /**
   * Sets the look of the port decoration.
   * The valid values for this property are {@link #ARROWS}, {@link #RECTANGLE}, and {@link #ROUND_RECTANGLE}.
   * @see #getStyle
   */
  public void setStyle(final byte style) {
    // Only the three style constants are accepted; the field keeps its previous value when this
    // throws.
    switch (style) {
      case ARROWS:
      case RECTANGLE:
      case ROUND_RECTANGLE:
        this.style = style;
        return;

      default:
        throw new IllegalArgumentException("Unsupported style: " + style);
    }
  }

  /**
   * Paints this port onto the given graphics.
   */
  public void paint(final RA port, final Graphics2D gfx) {
    // The wrapped painter may be null; the decoration is then drawn alone, always on top of the
    // delegate's output.
    if (delegate != null) {
      delegate.paint(port, gfx);
    }
    paintStyle(port, gfx, false);
  }

  private void paintStyle(final RA port, final Graphics2D gfx, boolean labeled) {
    if (RA.isVisibleOn(port, gfx)) {
      // setup
      final NodeRectangle r = port.getBounds();
      
      // Pad the port bounds by 3 on every side, so a 4x4 port yields a 10x10 box starting 3 units
      // up and left.
      final double x = r.getX() - 3.0d;
      final double y = r.getY() - 3.0d;
      final double w = r.getWidth() + 6.0d;
      final double h = r.getHeight() + 6.0d;

      double radius, dx, dy;
      GeneralPath path;
      final Shape s;

      switch (getStyle()) {
        case ARROWS:
          // Arrow half-width is 20% of the padded side, capped at 3; e.g. w=10, h=40 gives
          // min(2,3,8,3)=2.
          dx = Math.min(Math.min(w * 0.2d, 3.0d), Math.min(h * 0.2d, 3.0d));
          dy = dx;
          path = new GeneralPath();
          path.reset();
          // Four open chevrons, one centred on each side of the padded box, each tipping 3 units
          // outward; path order is top, right, bottom, left.
          path.moveTo((float)(x + (w * 0.5d) - dx), (float)y);
          path.lineTo((float)(x + (w * 0.5d)), (float)(y - 3.0d));
          path.lineTo((float)(x + (w * 0.5d) + dx), (float)y);
          path.moveTo((float)(x + w), (float)(y + (h * 0.5d) - dy));
          path.lineTo((float)(x + w + 3.0d), (float)(y + (h * 0.5d)));
          path.lineTo((float)(x + w), (float)(y + (h * 0.5d) + dy));
          path.moveTo((float)(x + (w * 0.5d) + dx), (float)(y + h));
          path.lineTo((float)(x + (w * 0.5d)), (float)(y + h + 3.0d));
          path.lineTo((float)(x + (w * 0.5d) - dx), (float)(y + h));
          path.moveTo((float)x, (float)(y + (h * 0.5d) + dy));
          path.lineTo((float)(x - 3.0d), (float)(y + (h * 0.5d)));
          path.lineTo((float)x, (float)(y + (h * 0.5d) - dy));
          s = path;
          break;

        case RECTANGLE:
          s = new Rectangle2D.Double(x, y, w, h);
          break;

        case ROUND_RECTANGLE:
          // Arc size is a quarter of the shorter padded side, clamped to [2, 8]; e.g. min(w,h)=10
          // gives 2.5, 40 gives 8.
          radius = Math.min(8.0d, Math.max(2.0d, Math.min(w, h) * 0.25d));
          s = new RoundRectangle2D.Double(x, y, w, h, radius, radius);
          break;

        // Unreachable while setStyle is the only writer of style, since it rejects other values.
        default:
          throw new IllegalStateException("Unsupported style: " + getStyle());
      }

      // save graphics state
      // paint...
      final Color c = gfx.getColor();
      final Stroke st = gfx.getStroke();
      
      if (configurePen(port.getOwner(), port, gfx)) {      
        gfx.draw(s);
      }

      // restore graphics state
      gfx.setStroke(st);
      gfx.setColor(c);
    }
  }

  /**
   * Hook for subclasses: sets color and stroke on gfx and returns false to skip drawing; the
   * caller restores both afterwards.
   */
  protected boolean configurePen(final NodeRealizer owner, final RA port, final Graphics2D gfx) {
    gfx.setColor(Color.BLACK);
    gfx.setStroke(stroke);
    return true;
  }
}
