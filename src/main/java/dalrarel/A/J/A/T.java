package dalrarel.A.J.A;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import app.collections.Node;
import dalrarel.graph.io.StreamFormatException;
import dalrarel.graph.geom.Insets2;
import dalrarel.A.J.GenericNodeRealizer;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.A.J.PolicySet;
import dalrarel.A.J.SizeConstraintProvider;
import dalrarel.view.realizer.AutoBoundsAware;
import dalrarel.view.realizer.AutoBoundsFeature;
import dalrarel.view.realizer.ConstraintSolver;

/**
 * Specialized node realizer that determines its bounding box automatically
 * using the bounds provider of its configuration.
 * @see #setAutoSize(boolean)
 * @see #getPreferredWidth()
 * @see #getPreferredHeight()
 * @see #isPending()
 */
public class T extends GenericNodeRealizer implements AutoBoundsAware {
  private boolean boundsAutomatic = true;
  private boolean autoSize;
  private boolean pending;
  private double insetRight = 15;
  private double freeRight;
  private double freeLeft;
  private double insetBottom = 15;
  private double insetLeft = 15;
  private double freeTop;
  private double insetTop = 15;
  private double freeBottom;
  private double preferredHeight = 80;
  private double preferredWidth = 100;
  private boolean calculating;
  private AutoBoundsFeatureImpl autoBoundsFeature;

  /**
   * Creates a new <code>T</code>.
   */
  public T() {
    setBoundsAutomatic(true);
  }

  /**
   * Creates a new <code>T</code> that is a copy of
   * the specified original.
   */
  public T(NodeRealizer orig) {
    super(orig);
    if (orig instanceof T) {
      adoptValues((T) orig);
    }
  }

  /**
   * Automatic bounds stay off while the base values are copied, and the source's setting is
   * restored at the end. Free and inset space are copied before the preferred size and auto-size
   * flag, since setAutoSize reads the preferred size.
   */
  protected void adoptValues(GenericNodeRealizer nr) {
    setBoundsAutomatic(false);
    super.adoptValues(nr);
    if (nr instanceof T) {
      T arsr = (T) nr;
      setFreeSpace(arsr.getFreeSpace());
      setInsetSpace(arsr.getInsetSpace());
      setPreferredWidth(arsr.getPreferredWidth());
      setPreferredHeight(arsr.getPreferredHeight());
      setAutoSize(arsr.isAutoSize());
      setBoundsAutomatic(arsr.isBoundsAutomatic());
    }
  }

  /**
   * Creates a new map instance that can be used with the factory as a base
   * for the contract map.
   */
  public static Map createFactoryMap() {
    // The same provider instance is registered under three keys and one constraint handler under
    // four, so these lookups share state. The class objects are resolved on first use and cached
    // in the static fields.
    Map map = getFactory().createDefaultMap();

    PolicySet ps = new PolicySet();

    ConstraintHandler ch = new ConstraintHandler(ps);

    BoundsProviderImpl impl = new BoundsProviderImpl();
    map.put((boundsProviderClass == null)?(boundsProviderClass = class$("dalrarel.A.J.A.T$_B")):boundsProviderClass,
            impl);
    map.put((abstractNodeClassE == null)?(abstractNodeClassE = class$("dalrarel.A.J.HA$_E")):abstractNodeClassE,
            impl);
    map.put((abstractNodeClassB == null)?(abstractNodeClassB = class$("dalrarel.A.J.HA$_B")):abstractNodeClassB,
            impl);
    map.put((abstractNodeClassL == null)?(abstractNodeClassL = class$("dalrarel.A.J.HA$_L")):abstractNodeClassL,
            ch);
    map.put((abstractNodeClassK == null)?(abstractNodeClassK = class$("dalrarel.A.J.HA$_K")):abstractNodeClassK,
            ch);
    map.put((abstractNodeClassM == null)?(abstractNodeClassM = class$("dalrarel.A.J.HA$_M")):abstractNodeClassM,
            ch);
    map.put((abstractNodeClassN == null)?(abstractNodeClassN = class$("dalrarel.A.J.HA$_N")):abstractNodeClassN,
            ch);
    return map;
  }


  /**
   * Runs the bounds provider before the union rectangle is computed. The calculating flag makes a
   * re-entrant call from inside arrange() a no-op, so arrange() can't recurse through this method.
   */
  public void calcUnionRect(Rectangle2D box) {
    if (!calculating) {
      if (configuration.boundsProvider != null) {
        setPending(true);
        try {
          calculating = true;
          // The flag is reset in the finally block. If arrange() throws and the flag were left
          // set, every later call would skip both the arrange step and the union calculation.
          configuration.boundsProvider.arrange(this);
        } finally {
          calculating = false;
        }
      }
      super.calcUnionRect(box);
    }
  }

  /**
   * Specifies whether the bounds shall be automatically determined by
   * this realizer, if support is provided by the bounds provider
   * of this realizer.
   * @see #getAutoBoundsFeature
   */
  public boolean isBoundsAutomatic() {
    return boundsAutomatic;
  }

  /**
   * Specifies whether the bounds shall be automatically determined by
   * this realizer, if support is provided by the bounds provider
   * of this realizer.
   * @see #getAutoBoundsFeature
   */
  public void setBoundsAutomatic(boolean boundsAutomatic) {
    this.boundsAutomatic = boundsAutomatic;
  }

  /**
   * Specifies whether this realizer is in automatic size mode.
   */
  public boolean isAutoSize() {
    return autoSize;
  }

  /**
   * Return <code>true</code> if this object is pending to be relayouted
   * @see #setPending(boolean)
   */
  public boolean isPending() {
    return pending;
  }

  public void setPending(boolean pending) {
    this.pending = pending;
  }

  /**
   * Returns the preferred width.
   * This is the width setting that is applied when the realizer is set to autoSize mode.
   * @see #setAutoSize(boolean)
   */
  public double getPreferredWidth() {
    return preferredWidth;
  }

  /**
   * Sets the preferred width.
   * @see #setAutoSize(boolean)
   */
  public void setPreferredWidth(double preferredSize) {
    this.preferredWidth = preferredSize;
  }

  /**
   * Returns the preferred height.
   * This is the height setting that is applied when the realizer is set to autoSize mode.
   * @see #setAutoSize(boolean)
   */
  public double getPreferredHeight() {
    return preferredHeight;
  }

  /**
   * Sets the preferred height.
   * @see #setAutoSize(boolean)
   */
  public void setPreferredHeight(double preferredHeight) {
    this.preferredHeight = preferredHeight;
  }


  /** @inheritDoc */
  public NodeRealizer createCopy(NodeRealizer r) {
    return new T(r);
  }


  /**
   * Sets whether this realizer is in automatic size mode.
   */
  public void setAutoSize(boolean autoSize) {
    if (this.autoSize != autoSize) {
      this.autoSize = autoSize;
      if (autoSize) {
        SizeConstraintProvider cc = getSizeConstraintProvider();
        if (cc != null) {
          double w = cc.getMinimumSize().getWidth();
          double h = cc.getMinimumSize().getHeight();
          if (preferredWidth < w) {
            preferredWidth = w;
          }
          if (preferredHeight < h) {
            preferredHeight = h;
          }
        }

        // setAutoSize applies the preferred size as the frame through the base class. The
        // preferred values were first raised to the minimum size, if a size constraint provider
        // exists. Example: a preferred size of 100x80 with a 120x60 minimum becomes 120x80.
        super.setFrame(x, y, preferredWidth, preferredHeight);
        if (ConstraintSolver.controlFlag != 0) {
          preferredWidth = width;
          preferredHeight = height;
        }
      } else {
        // Leaving auto-size mode keeps the current frame as the new preferred size. Switching back
        // later then restores this size.
        preferredWidth = width;
        preferredHeight = height;
      }
      // Marks the realizer pending so the next getBoundingBox() call runs the bounds provider.
      setPending(true);
      boundsChanged();

    }
  }

  /**
   * The overridden version of this method calls the bounds provider if
   * pending is <code>true</code>.
   */
  public Rectangle2D.Double getBoundingBox() {
    // The bounding box is arranged lazily, only while pending and only when a bounds provider is
    // configured. With no provider, the stored bounds are returned unchanged.
    if (isPending() && configuration.boundsProvider != null) {
      configuration.boundsProvider.arrange(this);
      boundsChanged();
    }
    return super.getBoundingBox();
  }

  /**
   * Returns a new Insets2 on each call. Changing the result does not change this realizer.
   */
  public Insets2 getFreeSpace() {
    return new Insets2(freeTop, freeLeft, freeBottom, freeRight);
  }

  public Insets2 getInsetSpace() {
    return new Insets2(insetTop, insetLeft, insetBottom, insetRight);
  }

  /**
   * Returns a new default feature factory.
   */
  public static FeatureFactory createDefaultFeature() {
    return new FeatureFactories.DefaultFeatureFactory();
  }

  /**
   * The feature is created lazily and cached only while a bounds provider exists. It is dropped
   * when the provider is missing, so a stale feature is never returned.
   */
  public AutoBoundsFeature getAutoBoundsFeature() {
    if (configuration.boundsProvider != null) {
      if (autoBoundsFeature == null) {
        autoBoundsFeature = new AutoBoundsFeatureImpl(this);
      }
      return autoBoundsFeature;
    } else {
      // no longer valid
      autoBoundsFeature = null;
    }
    return super.getAutoBoundsFeature();
  }

  public void setInsetSpace(Insets insets) {
    setInsetSpace(new Insets2(insets));
  }

  /**
   * Storing the new insets triggers an immediate arrange when a bounds provider is configured.
   */
  public void setInsetSpace(Insets2 insets) {
    insetBottom = insets.bottom;
    insetTop = insets.top;
    insetLeft = insets.left;
    insetRight = insets.right;
    if (configuration.boundsProvider != null) {
      configuration.boundsProvider.arrange(this);
    }
  }

  public void setFreeSpace(Insets insets) {
    setFreeSpace(new Insets2(insets));
  }

  /**
   * Same as setInsetSpace: the new free space is applied at once through the bounds provider, if
   * any.
   */
  public void setFreeSpace(Insets2 insets) {
    freeTop = insets.top;
    freeBottom = insets.bottom;
    freeRight = insets.right;
    freeLeft = insets.left;
    if (configuration.boundsProvider != null) {
      configuration.boundsProvider.arrange(this);
    }
  }

  /**
   * Adapter that exposes the owner's automatic-bounds settings. It reads and writes the owner's
   * private fields directly.
   */
  static final class AutoBoundsFeatureImpl implements AutoBoundsFeature {
    final T owner;

    public AutoBoundsFeatureImpl(T r) {
      this.owner = r;
    }

    /**
     * Before turning automatic bounds on, the free space is measured so that arrange() keeps the
     * current frame. For each side this is the part of the frame outside the provider's target
     * bounds, or 0 if that side lies inside. Example: frame x=0, width=200 against target x=20,
     * width=150 gives freeLeft=20 and freeRight=30.
     */
    public void update(boolean newValue) {
      if (!owner.boundsAutomatic && newValue) {
        // switching to automatic bounds: keep the current free space around the target bounds
        if (owner.isAutoSize() || isConstrained()) {
          // In auto-size mode, or when constrained, only the flag changes and no free space is
          // recomputed.
          owner.boundsAutomatic = newValue;
        } else {
          _B bp = owner.configuration.boundsProvider;
          Rectangle2D rect = bp.getBounds(owner);
          double max_x = rect.getX() + rect.getWidth();
          double max_y = rect.getY() + rect.getHeight();

          owner.freeRight = owner.x + owner.width > max_x ? owner.x + owner.width - max_x : 0;
          owner.freeTop = owner.y < rect.getY() ? rect.getY() - owner.y : 0;
          owner.freeBottom = owner.y + owner.height > max_y ? owner.y + owner.height - max_y : 0;
          owner.freeLeft = owner.x < rect.getX() ? rect.getX() - owner.x : 0;
          owner.boundsAutomatic = newValue;
          // The flag is set before arrange() so the provider sees automatic mode.
          bp.arrange(owner);
        }
      } else {
        owner.boundsAutomatic = newValue;
      }
    }

    public boolean isAdjustable() {
      return owner.isBoundsAutomatic() && !owner.isAutoSize();
    }

    public Rectangle2D getTargetBounds() {
      _B bp = owner.configuration.boundsProvider;
      if (bp != null) {
        return bp.getBounds(owner);
      } else {
        // A rectangle with negative size is empty. calcUnionRect then sets it to the first bounds
        // it adds instead of joining them with the origin.
        Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, -1, -1);    // empty rectangle to collect the union
        owner.calcUnionRect(rect);
        return rect;
      }
    }

    public void applyFreeSpace(Insets2 insets) {
      owner.setFreeSpace(insets);
    }

    public Insets2 getInsetSpace() {
      _B bp = owner.configuration.boundsProvider;
      if (bp != null) {
        return bp.getInsetSpace(owner);
      } else {
        return new Insets2(0, 0, 0, 0);
      }
    }

    /**
     * A realizer with no node, no solver for its graph, or a node whose solver state is not ok
     * counts as constrained.
     */
    private boolean isConstrained() {
      Node n = owner.getNode();
      if (n == null) {
        return true;
      }
      ConstraintSolver absol = findOwnerGraph();
      return absol == null || !absol.getState(n).ok();
    }

    private ConstraintSolver findOwnerGraph() {
      Node n = owner.getNode();
      if (n == null) {
        return null;
      }
      return ConstraintSolver.forGraph(n.getGraph());
    }
  }


  /**
   * Reads contents from an <code>ObjectInputStream</code> into this object.
   * This implementation reads the values from the stream that have been
   * previously written by a call to
   * {@link #write(ObjectOutputStream)}.
   * Values from this object not part of the
   * <code>ObjectInputStream</code> will stay unchanged.
   * @param in The <code>ObjectInputStream</code> this object shall read its
   * contents from.
   * @throws IOException thrown by called methods.
   * @throws ClassNotFoundException thrown by the respective super methods.
   * @throws StreamFormatException if the <code>ObjectInputStream</code> does
   *   not represent valid contents of this object.
   */
  public void read(ObjectInputStream in)
          throws IOException, ClassNotFoundException {

    // A version byte comes first, and only 0 is accepted. The fields must be read in exactly the
    // order write() uses. Any other leading byte raises StreamFormatException.
    switch (in.readByte()) {
      case 0:
        super.read(in);
        boundsAutomatic = in.readBoolean();
        preferredHeight = in.readDouble();
        preferredWidth = in.readDouble();
        freeBottom = in.readDouble();
        freeLeft = in.readDouble();
        freeTop = in.readDouble();
        freeRight = in.readDouble();
        insetBottom = in.readDouble();
        insetLeft = in.readDouble();
        insetTop = in.readDouble();
        insetRight = in.readDouble();
        autoSize = in.readBoolean();
        if (ConstraintSolver.controlFlag != 0) {
          throw new StreamFormatException();
        }
        break;
      default:
        throw new StreamFormatException();
    }
  }

  /**
   * Writes contents of this object to an <code>ObjectOutputStream</code>.
   * @param out The <code>ObjectOutputStream</code> this object shall write its
   * contents to.
   * @throws IOException thrown by called methods.
   */
  public void write(ObjectOutputStream out) throws IOException {
    // Writes version 0. Any change to the field order here must be matched in read().
    out.writeByte(0);
    super.write(out);
    out.writeBoolean(boundsAutomatic);
    out.writeDouble(preferredHeight);
    out.writeDouble(preferredWidth);
    out.writeDouble(freeBottom);
    out.writeDouble(freeLeft);
    out.writeDouble(freeTop);
    out.writeDouble(freeRight);
    out.writeDouble(insetBottom);
    out.writeDouble(insetLeft);
    out.writeDouble(insetTop);
    out.writeDouble(insetRight);
    out.writeBoolean(autoSize);
  }

  // resolves the classes cached in the static class fields
  static Class class$(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException x) {
      // Turns a checked lookup failure into an error, since the cached class names must resolve.
      throw new NoClassDefFoundError(x.getMessage());
    }
  }

  /**
   * The bounds provider contract: target bounds and insets for a realizer, plus arrange(), which
   * recomputes its layout.
   */
  public interface _B {
    Rectangle2D getBounds(NodeRealizer r);
    Insets2 getInsetSpace(NodeRealizer r);

    void arrange(NodeRealizer nodeRealizer);
  }

  static Class boundsProviderClass;
  static Class abstractNodeClassE;
  static Class abstractNodeClassB;
  static Class abstractNodeClassL;
  static Class abstractNodeClassK;
  static Class abstractNodeClassM;
  static Class abstractNodeClassN;
}
