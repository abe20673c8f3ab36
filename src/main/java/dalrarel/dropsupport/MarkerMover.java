package dalrarel.dropsupport;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

import dalrarel.layout.geom.Vector2;
import dalrarel.graph.geom.Point2;

/**
 * 
 * An ActionListener that tries to move the view center of a Canvas in a specified direction.
 */
public class MarkerMover implements ActionListener {
  private double speed = 1.0d;
  private double stepLength;
  private double deltaX;
  private double deltaY;
  private Canvas view;
  private boolean active;

  private Highlight marker = new MarkerDrawable();
  private double unitX;
  private double unitY;
  private double offsetX;
  private double offsetY;
  private boolean added;


  /**
   * Creates an object.
   * @param view The canvas for which the view should be moved.
   * @param initialOffsetX The initial x offset.
   * @param initialOffsetY The initial y offset.
   */
  public MarkerMover(final Canvas view, final double initialOffsetX, final double initialOffsetY) {
    attach(view, initialOffsetX, initialOffsetY);
  }


  /**
   * Sets the attached canvas.
   * @param view The canvas for which the view should be moved.
   * @param initialOffsetX The initial x offset.
   * @param initialOffsetY The initial y offset.
   * @see #getPosition()
   */
  public void attach(final Canvas view, final double initialOffsetX, final double initialOffsetY) {
    // A null view is ignored, so the mover keeps its previous canvas and state.
    if (view != null) {
      // Take the marker off the old canvas before switching, or it would stay drawn there. It is
      // not added to the new canvas until show() is called.
      if (added && this.view != null && marker != null) {
        this.view.removeDrawable(marker);
        added = false;
      }
      this.view = view;
      // This must run after the view is assigned, because setDirection repaints the view.
      setDirection(0.0, 0.0);
      active = true;
      // The offset is kept relative to the view center, so the marker moves with the view. For
      // example, start (100, 50) and center (40, 20) give offset (60, 30). After the center moves
      // to (45, 20), getPosition() returns (105, 50).
      offsetY = initialOffsetY - view.getCenter().getY();
      offsetX = initialOffsetX - view.getCenter().getX();
      deltaX = 0.0;
      deltaY = 0.0;
      unitX = 0.0;
      unitY = 0.0;
    }
  }


  /**
   * Sets the speed of this mover. 
   * Note that this is a multiplier.
   * @param speed The speed.
   * The default value is <code>1.0</code>
   * @see #getSpeed()
   * @see #setDirection(double, double)
   */
  public void setSpeed(final double speed) {
    this.speed = speed;
  }


  /**
   * Returns the speed of this mover. 
   * Note that this is a multiplier.
   */
  public double getSpeed() {
    return speed;
  }


  /**
   * Sets the attached marker.
   * @see #getMarker()
   */
  public void setMarker(final Highlight marker) {
    // Remove a marker that is shown before replacing it, so the old one does not stay on the
    // canvas.
    if (added && view != null && this.marker != null) {
      view.removeDrawable(this.marker);
      added = false;
    }
    this.marker = marker;
  }


  /**
   * Returns the attached marker.
   * @see #setMarker(Highlight)
   */
  public Highlight getMarker() {
    return marker;
  }


  /**
   * Makes the current marker visible.
   * @see #setMarker(Highlight) 
   */
  public void show() {
    if (view != null) {
      if (!added && marker != null) {
        view.addDrawable(marker);
        added = true;
      }
      view.updateView();
    }
  }


  /**
   * Hides the current marker.
   * @see #setMarker(Highlight) 
   */
  public void hide() {
    if (view != null) {
      if (added) {
        view.removeDrawable(marker);
        added = false;
      }
      view.updateView();
    }
  }


  /**
   * Sets a direction vector in which the view should be moved.
   * A zero vector will freeze the view.
   * @param x The x coordinate of the vector.
   * @param y The y coordinate of the vector.
   */
  public void setDirection(final double x, final double y) {
    // The raw vector is kept in deltaX/deltaY for drawing. The unit vector sets the direction of
    // movement.
    final double length = Math.sqrt(x * x + y * y);
    this.deltaX = x;
    this.deltaY = y;
    if (length == 0d) {
      unitX = 0.0;
      unitY = 0.0;
    } else {
      unitX = x / length;
      unitY = y / length;
    }
    // The step grows with the square root of the vector length, not linearly. For example, (3, 4)
    // has length 5 and gives speed * sqrt(5), about 2.24 per tick.
    this.stepLength = speed * Math.sqrt(length);
    view.updateView();
  }

  /**
   * Moves the view center one step into the current direction.
   * @param e
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed(ActionEvent e) {
    // Each timer event shifts the center by stepLength along the unit direction, then repaints.
    advance();
    view.updateView();
  }

  private void advance() {
    final Point2D p = view.getCenter();
    view.setCenter(p.getX() + unitX * stepLength, p.getY() + unitY * stepLength);
  }


  /**
   * Returns the unit vector of the current movement direction.
   */
  public Vector2 getDirection() {
    return new Vector2(unitX, unitY);
  }


  /**
   * Returns the current position of the marker. 
   */
  public Point2 getPosition() {
    final double x = view.getCenter().getX() + offsetX;
    final double y = view.getCenter().getY() + offsetY;
    return new Point2(x, y);
  }


  
  /**
   * A graphics object for a marker with an arrow pointing into the movement direction.
   */
  class MarkerDrawable implements Highlight {
    private double startX;
    private double startY;
    private Line2D line = new Line2D.Double();
    private ArrowStyle style = ArrowStyle.STANDARD;
    

    /**
     * Draws this drawable using a line that starts at the current offset and
     * an arrow head at its end.
     */
    public void paint(final Graphics2D g2d) {
      startX = view.getCenter().getX() + offsetX;
      startY = view.getCenter().getY() + offsetY;
      // The line is as long as the raw direction vector, so a longer vector draws a longer arrow.
      // The head points along the unit vector.
      line.setLine(startX, startY, startX + deltaX, startY + deltaY);
      g2d.draw(line);
      style.paintArrow(g2d, startX + deltaX, startY + deltaY, unitX, unitY);
    }


    /**
     * Returns the bounds of this drawable.
     * The bounds are extended by 5 pixels.
     */
    public Rectangle getBounds() {
      // Uses the line from the last paint. The 5-pixel margin on every side (width and height grow
      // by 10) covers the arrow head, which may reach past the line's own bounds.
      final Rectangle bounds = line.getBounds();
      bounds.x -= 5;
      bounds.y -= 5;
      bounds.width += 10;
      bounds.height += 10;
      return bounds;
    }
  }
}
