/*
 * Keeps an edge port as an offset from its node's center, so its absolute position is always the
 * node center plus the offset and follows the node when it moves. The owning EdgeRealizer is set
 * from within the package; offset setters tell it the edge is dirty, and hit testing and location
 * lookups use it to pick the source or target node. Offsets are saved as a tagged pair of floats.
 */
package dalrarel.dropsupport;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import dalrarel.graph.io.StreamFormatException;
import dalrarel.graph.geom.Point2;

/**
 * A port of an EdgeRealizer, given as an offset to the center of its node.
 */
public class Port {
  protected double offsetX;
  protected double offsetY;
  protected EdgeRealizer owner;

  public Port() {
    this(0, 0);
  }
  
  public Port(final double x, final double y) {
    this.offsetX = x;
    this.offsetY = y;
  }

  public Port(final Port port) {
    this(port.offsetX, port.offsetY);
  }
  
  public Port copy() {
     // hook point for subclasses
    return new Port(offsetX, offsetY);
  }

  /**
   * Rotates the offset a quarter turn: an offset of (2, 5) becomes (5, -2).
   */
  public Port flipped() {
    return new Port(getOffsetY(), -getOffsetX());
  }
  
  void setOwner(final EdgeRealizer owner) {
    this.owner = owner;
  }
  
  public EdgeRealizer getOwner() {
    return owner;
  }
  
  public boolean findIntersection(final NodeRealizer node, 
                                  final double nx1, final double ny1,
                                  final double nx2, final double ny2, final Point2D result) {
    return node.findIntersection(nx1, ny1, nx2, ny2, result);
  }

  public void paint(final Graphics2D g, final NodeRealizer node) {
    if (EdgeRealizer.isVisibleOn(owner, g)) {
      // Reuses a shared scratch rectangle instead of allocating one, drawing a 6 by 6 square
      // centered on the port.
      final Rectangle2D.Double r = Scratch.instance().rectangle;
      
      r.height = 6;
      r.width = 6;
      r.x = getX(node) - 3;
      r.y = getY(node) - 3;

      g.setColor(Color.black);
      g.fill(r);
    }
  }
  
  /**
   * With no owner yet, offset changes need no notification.
   */
  protected void markDirty() {
    if (owner != null) {
      owner.setDirty();
    }
  }

  /**
   * Hits only while the owning edge is selected; the test square is 6 by 6 with inclusive edges,
   * so a port at (10, 10) accepts x and y from 7 to 13.
   */
  public boolean hitTest(final double x, final double y) {
    if (owner.isSelected()) {
      NodeRealizer nr;
      // A nonzero NodeRealizer.branchFlag makes the source port measure against the target node.
      if (owner.getSourcePort() == this) {
        nr = owner.getSourceRealizer();
        if (NodeRealizer.branchFlag != 0) {
          nr = owner.getTargetRealizer();
        }
      } else {
        nr = owner.getTargetRealizer();
      }
      final double cx = getX(nr);
      final double cy = getY(nr);
      return cx - 3 <= x && cx + 3 >= x && cy - 3 <= y && cy + 3 >= y;
    }
    
    return false;
  }
  
  Point2 getLocation() {
    NodeRealizer nr;
    if (owner.getSourcePort() == this) {
      nr = owner.getSourceRealizer();
      if (NodeRealizer.branchFlag != 0) {
        nr = owner.getTargetRealizer();
      }
    } else {
      nr = owner.getTargetRealizer();
    }
    return new Point2(getX(nr), getY(nr));
  }

  public void addToBounds(final Rectangle2D box, final NodeRealizer odev) {
    box.add(getX(odev), getY(odev));
  }

  public double getOffsetX() {
    return offsetX;
  }

  public double getOffsetY() {
    return offsetY;
  }

  public double getX(final NodeRealizer odev) {
    return odev.getCenterX() + offsetX;
  }

  public double getY(final NodeRealizer odev) {
    return odev.getCenterY() + offsetY;
  }

  public void setOffsetX(final double ofx) {
    // The owner is flagged before the value changes.
    this.markDirty();
    this.offsetX = ofx;
  }

  public void setOffsetY(final double ofy) {
    this.markDirty();
    this.offsetY = ofy;
  }

  public void setOffset(final double ofx, final double ofy) {
    this.markDirty();
    offsetX = ofx;
    offsetY = ofy;
  }

  public void write(final ObjectOutputStream out) throws IOException {
    // Tag 1 marks the current layout; casting to float may round the double offsets.
    out.writeByte(1);
    out.writeFloat((float)offsetX);
    out.writeFloat((float)offsetY);
  }

  public void read(final ObjectInputStream in) throws IOException, ClassNotFoundException {
    switch (in.readByte()) {
      case 1: {
        offsetX = in.readFloat();
        offsetY = in.readFloat();
        return;
      }
      case 0: {
        // Tag 0 has one extra byte before the offsets, which is read and discarded.
        in.readByte();
        offsetX = in.readFloat();
        offsetY = in.readFloat();
        return;
      }
      default: {
        // Any other tag means the stream is not a port record.
        throw new StreamFormatException();
      }
    }
  }
  
  public String toString() {
    final StringBuffer buff = new StringBuffer("Port: (");
    buff.append(getOffsetX()).append(',').append(getOffsetY()).append(')');
    return buff.toString();
  }
}
