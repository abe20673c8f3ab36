/*
 * Builds a see-through panel of navigation controls for a Canvas view: four arrow buttons around a
 * fit-content toggle, zoom in and zoom out buttons, and a zoom slider on a base 10 log scale,
 * placed by a GridBagLayout in one of four orientations. Each option setter that changes layout
 * calls updateComponents, which drops all children and builds new buttons, actions and slider, so
 * values fixed inside an action when it is made (zoom factor, icons) take effect only after that
 * rebuild. Each button runs an Action that changes the view's zoom or view point and then calls
 * updateView; the scroll and zoom buttons repeat while held, through a timer in a mouse listener.
 * The slider and the view's "Zoom" property follow each other both ways, and the shared
 * syncingSlider flag keeps each side from echoing the other's change.
 */
package dalrarel.dropsupport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NavigationComponent extends JPanel {
  /**
   * These values set where the zoom group sits next to the arrow cross: 0 below it, 2 above it, 1
   * to its right, 3 to its left. updateComponents compares against the raw numbers, not these
   * names.
   */
  public static final byte ORIENTATION_TOP_TO_BOTTOM = (byte)0;
  public static final byte ORIENTATION_LEFT_TO_RIGHT = (byte)1;
  public static final byte ORIENTATION_BOTTOM_TO_TOP = (byte)2;
  public static final byte ORIENTATION_RIGHT_TO_LEFT = (byte)3;
  /**
   * Client property keys read by RepeatClickListener on each mouse press; a value counts only if
   * it is a Number, taken as milliseconds, and anything else leaves the timer's current delay in
   * place.
   */
  public static final String CLIENT_PROPERTY_KEY_SCROLL_TIMER_DELAY = "NavigationComponent.ScrollTimerDelay";
  public static final String CLIENT_PROPERTY_KEY_SCROLL_TIMER_INITIAL_DELAY = "NavigationComponent.ScrollTimerInitialDelay";
  public static final String CLIENT_PROPERTY_KEY_ZOOM_TIMER_DELAY = "NavigationComponent.ZoomTimerDelay";
  public static final String CLIENT_PROPERTY_KEY_ZOOM_TIMER_INITIAL_DELAY = "NavigationComponent.ZoomTimerInitialDelay";
  /**
   * Direction codes that updateComponents passes as the literals 1, 4, 2 and 8, one per arrow
   * button; they are never combined.
   */
  protected static final byte SCROLL_DIRECTION_UP = (byte)1;
  protected static final byte SCROLL_DIRECTION_DOWN = (byte)2;
  protected static final byte SCROLL_DIRECTION_RIGHT = (byte)4;
  protected static final byte SCROLL_DIRECTION_LEFT = (byte)8;
  /**
   * The navigated view, shared by every action and listener through their navigation reference.
   */
  protected final Canvas view;
  private boolean showNavigationControls = true;
  private boolean showZoomButtons = true;
  private boolean showZoomSlider = true;
  private boolean showLabelsOnSlider = false;
  private boolean showFitContentButton = true;
  private double scrollStepSize = 10.0D;
  private boolean considerZoomLevel = true;
  private byte orientation = 0;
  /**
   * Set while either slider listener is changing the other side, so the change that comes back
   * through the slider's ChangeEvent or the view's "Zoom" event is ignored instead of looping.
   */
  private boolean syncingSlider = false;
  /**
   * Both bounds clamp ZoomAction results on every press and set the slider range; ZoomAction reads
   * them at run time, so new bounds apply at once.
   */
  private double maxZoomLevel = 15.0D;
  private double minZoomLevel = 0.1D;
  /**
   * Multiplier for one zoom-in step and divisor for one zoom-out step; setButtonZoomFactor keeps
   * it above 1.
   */
  private double buttonZoomFactor = 1.1D;
  private final int zoomPrecision = 100;
  /**
   * The slider from the latest rebuild; it stays non-null after the slider is hidden, and the zoom
   * level setters use a non-null value to mean the range can be updated in place.
   */
  private javax.swing.JSlider zoomSlider;

  /**
   * The view must be assigned before updateComponents runs, because createZoomSlider reads the
   * view's current zoom for the slider's start value.
   */
  public NavigationComponent(Canvas view) {
    this.view = view;
    this.setCursor(Cursor.getDefaultCursor());
    this.setLayout(new GridBagLayout());
    this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    this.setOpaque(false);
    // The look-and-feel background is kept but its alpha is set to 0, so by default paintComponent
    // fills with a fully see-through colour.
    Color background = this.getBackground();
    this.setBackground(new Color(background.getRed(), background.getGreen(), background.getBlue(), 0));
    this.updateComponents();
  }

  /**
   * The panel is not opaque, so the superclass fills nothing; this fill paints whatever background
   * is set, letting a caller choose a half-see-through colour as a tint behind the controls.
   */
  protected void paintComponent(Graphics graphics) {
    super.paintComponent(graphics);
    if(this.getBackground() != null) {
      graphics.setColor(this.getBackground());
      graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
    }

  }

  /**
   * Rebuilds every child from the current options. One constraints object is reused for all adds,
   * which works because GridBagLayout copies the constraints when a component is added; weights,
   * span and fill are set only for the slider, the last child added.
   */
  protected void updateComponents() {
    this.removeAll();
    byte orientation = this.getOrientation();
    GridBagConstraints constraints = new GridBagConstraints();
    // With orientation 0 the arrows form a cross in cells 0 to 2: up at (1,0), right at (2,1),
    // down at (1,2), left at (0,1) and the fit button in the centre (1,1). Orientation 3 shifts
    // the columns by 4 and orientation 2 shifts the rows by 4, freeing room for the zoom group.
    if(this.showNavigationControls) {
      constraints.gridx = orientation == 3?5:1;
      constraints.gridy = orientation == 2?4:0;
      this.add(this.createScrollButton((byte)1), constraints);
      constraints.gridx = orientation == 3?6:2;
      constraints.gridy = orientation == 2?5:1;
      this.add(this.createScrollButton((byte)4), constraints);
      constraints.gridx = orientation == 3?5:1;
      constraints.gridy = orientation == 2?6:2;
      this.add(this.createScrollButton((byte)2), constraints);
      constraints.gridx = orientation == 3?4:0;
      constraints.gridy = orientation == 2?5:1;
      this.add(this.createScrollButton((byte)8), constraints);
      if(this.showFitContentButton) {
        constraints.gridx = orientation == 3?5:1;
        constraints.gridy = orientation == 2?5:1;
        this.add(this.createFitContentButton(), constraints);
      }
    }

    // An empty spacer fills the cell between the cross and the zoom group. With orientation 0 the
    // zoom-in button goes to (1,4), the slider to (1,5) and zoom-out to (1,6); with 1 they run
    // left to right as zoom-out (4,1), slider (5,1), zoom-in (6,1).
    if(this.showZoomButtons) {
      constraints.gridx = orientation != 3 && orientation != 1?1:3;
      constraints.gridy = orientation != 2 && orientation != 0?4:3;
      JPanel spacer = new JPanel();
      spacer.setOpaque(false);
      spacer.setBackground((Color)null);
      this.add(spacer, constraints);
      constraints.gridx = orientation == 3?2:(orientation == 1?6:1);
      constraints.gridy = orientation == 0?4:(orientation == 2?0:1);
      this.add(this.createZoomButton(true), constraints);
      constraints.gridx = orientation == 3?0:(orientation == 1?4:1);
      constraints.gridy = orientation == 0?6:(orientation == 2?2:1);
      this.add(this.createZoomButton(false), constraints);
    }

    // The slider takes all spare space along its own axis: weighty 1 for orientations 0 and 2,
    // where it is vertical, and weightx 1 for 1 and 3. When labels are shown it spans three cells
    // across so the labels have room; fill 1 is BOTH.
    if(this.showZoomSlider) {
      constraints.gridx = orientation == 3?1:(orientation == 1?5:1);
      constraints.gridy = orientation == 0?5:1;
      constraints.weighty = orientation != 0 && orientation != 2?0.0D:1.0D;
      constraints.weightx = orientation != 1 && orientation != 3?0.0D:1.0D;
      constraints.gridwidth = orientation != 1 && orientation != 3?(this.showLabelsOnSlider?3:1):1;
      constraints.gridheight = orientation != 0 && orientation != 2?(this.showLabelsOnSlider?3:1):1;
      constraints.fill = 1;
      this.zoomSlider = this.createZoomSlider(orientation);
      this.add(this.zoomSlider, constraints);
    }

  }

  /**
   * The button's own action handles a single click; the added listener only adds repeating while
   * the button is held, with delays taken from the scroll client properties.
   */
  protected JButton createScrollButton(byte direction) {
    Action action = this.createScrollAction(direction);
    JButton button = new JButton(action);
    button.addMouseListener(new NavigationComponent.RepeatClickListener(action, "NavigationComponent.ScrollTimerDelay", "NavigationComponent.ScrollTimerInitialDelay"));
    button.setContentAreaFilled(false);
    button.setMargin(new Insets(0, 0, 0, 0));
    return button;
  }

  protected Action createScrollAction(byte direction) {
    return new NavigationComponent.ScrollAction(this, direction, this.createScrollIcon(direction));
  }

  /**
   * Picks an image resource per direction, and any code other than 4, 2 or 8 gets the up arrow;
   * when the image is not found, a drawn 16 by 16 icon is used instead.
   */
  protected Icon createScrollIcon(byte direction) {
    int flag = Flags.value;
    String path;
    // a set flag falls through the directions in the order up, right, down, left
    switch(direction) {
    default:
      path = "resource/nav_up.png";
      if(flag == 0) {
        break;
      }
    case 4:
      path = "resource/nav_right.png";
      if(flag == 0) {
        break;
      }
    case 2:
      path = "resource/nav_down.png";
      if(flag == 0) {
        break;
      }
    case 8:
      path = "resource/nav_left.png";
    }

    // A null URL means no image at any place findResource checks, which selects the drawn fallback
    // icon.
    URL url = this.findResource(path);
    return (Icon)(url != null?new ImageIcon(url):new Icon() {
      public void paintIcon(Component component, Graphics graphics, int x, int y) {
        int iconFlag = Flags.value;
        Graphics g = graphics.create();
        g.setColor(Color.white);
        g.fillRect(x + 1, y + 1, 14, 14);
        g.setColor(Color.black);
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Each arrow is a filled triangle within the white square; for up the base runs from
        // (4,12) to (12,12) and the tip is at (8,2), relative to the icon's origin.
        Polygon arrow = new Polygon();
        switch(direction) {
        default:
          arrow.addPoint(x + 4, y + 12);
          arrow.addPoint(x + 12, y + 12);
          arrow.addPoint(x + 8, y + 2);
          if(iconFlag == 0) {
            break;
          }
        case 4:
          arrow.addPoint(x + 4, y + 4);
          arrow.addPoint(x + 4, y + 12);
          arrow.addPoint(x + 14, y + 8);
          if(iconFlag == 0) {
            break;
          }
        case 2:
          arrow.addPoint(x + 4, y + 4);
          arrow.addPoint(x + 12, y + 4);
          arrow.addPoint(x + 8, y + 14);
          if(iconFlag == 0) {
            break;
          }
        case 8:
          arrow.addPoint(x + 12, y + 4);
          arrow.addPoint(x + 12, y + 12);
          arrow.addPoint(x + 2, y + 8);
        }

        g.fillPolygon(arrow);
        g.dispose();
      }

      public int getIconWidth() {
        return 16;
      }

      public int getIconHeight() {
        return 16;
      }
    });
  }

  protected JButton createFitContentButton() {
    Action action = this.createFitContentAction();
    JButton button = new JButton(action);
    button.setContentAreaFilled(false);
    button.setMargin(new Insets(0, 0, 0, 0));
    return button;
  }

  protected Action createFitContentAction() {
    return new NavigationComponent.FitContentAction(this, this.createFitContentIcon());
  }

  /**
   * The fallback icon is a black disc on a white square, 16 pixels on each side.
   */
  protected Icon createFitContentIcon() {
    URL url = this.findResource("resource/nav_fit.png");
    return (Icon)(url != null?new ImageIcon(url):new Icon() {
      public void paintIcon(Component component, Graphics graphics, int x, int y) {
        Graphics g = graphics.create();
        g.setColor(Color.white);
        g.fillRect(x + 1, y + 1, 14, 14);
        g.setColor(Color.black);
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.fillOval(x + 2, y + 2, 12, 12);
        g.dispose();
      }

      public int getIconWidth() {
        return 16;
      }

      public int getIconHeight() {
        return 16;
      }
    });
  }

  /**
   * Same as the scroll buttons but with the zoom delay client properties, so holding a zoom button
   * zooms step after step.
   */
  protected JButton createZoomButton(boolean zoomIn) {
    Action action = this.createZoomAction(zoomIn);
    JButton button = new JButton(action);
    button.addMouseListener(new NavigationComponent.RepeatClickListener(action, "NavigationComponent.ZoomTimerDelay", "NavigationComponent.ZoomTimerInitialDelay"));
    button.setContentAreaFilled(false);
    button.setMargin(new Insets(0, 0, 0, 0));
    return button;
  }

  /**
   * Zoom-out uses the reciprocal of the zoom-in factor, so with the default 1.1, in multiplies by
   * 1.1 and out by about 0.909, and one of each gives the starting zoom back unless a bound
   * clamped a step.
   */
  protected Action createZoomAction(boolean zoomIn) {
    double zoomFactor = this.getButtonZoomFactor();
    double factor = zoomIn?zoomFactor:1.0D / zoomFactor;
    return new NavigationComponent.ZoomAction(this, factor, this.createZoomIcon(zoomIn));
  }

  /**
   * The drawn fallback is a plus sign for zoom in and a minus sign for zoom out.
   */
  protected Icon createZoomIcon(boolean zoomIn) {
    String path = "";
    path = zoomIn?(Flags.value == 0?"resource/nav_plus.png":"resource/nav_minus.png"):"resource/nav_minus.png";
    URL url = this.findResource(path);
    return (Icon)(url != null?new ImageIcon(url):new Icon() {
      public void paintIcon(Component component, Graphics graphics, int x, int y) {
        Graphics g = graphics.create();
        g.setColor(Color.white);
        g.fillRect(x + 1, y + 1, 14, 14);
        g.setColor(Color.black);
        if(zoomIn) {
          g.drawLine(x + 8, y + 4, x + 8, y + 12);
          g.drawLine(x + 4, y + 8, x + 12, y + 8);
          if(Flags.value != 0) {
            g.drawLine(x + 4, y + 8, x + 12, y + 8);
          }
        } else {
          g.drawLine(x + 4, y + 8, x + 12, y + 8);
        }

        g.dispose();
      }

      public int getIconWidth() {
        return 16;
      }

      public int getIconHeight() {
        return 16;
      }
    });
  }

  /**
   * With the default bounds 0.1 and 15 the range is about -100 to 118, since log10(15) is about
   * 1.176; a slider value of 0 means zoom 1.0. Flooring the minimum and rounding the maximum up
   * keeps both bounds inside the range.
   */
  protected JSlider createZoomSlider(byte orientation) {
    double minZoom = this.getMinZoomLevel();
    double maxZoom = this.getMaxZoomLevel();
    // slider values are the base 10 logarithm of the zoom level times 100
    int sliderMin = (int)Math.floor(Math.log(minZoom) / Math.log(10.0D) * 100.0D);
    int sliderMax = (int)Math.ceil(Math.log(maxZoom) / Math.log(10.0D) * 100.0D);
    // The first argument 1 makes the slider vertical. The start value follows the current zoom,
    // kept within the slider's range.
    int sliderValue = (int)(Math.log(this.view.getZoom()) / Math.log(10.0D) * 100.0D);
    JSlider slider = new JSlider(1, sliderMin, sliderMax, Math.max(sliderMin, Math.min(sliderMax, sliderValue)));
    slider.setOpaque(false);
    slider.setBackground((Color)null);
    // In slider units a minor tick of 100 is one factor of ten in zoom and a major tick of 1000 is
    // ten such factors.
    slider.setMajorTickSpacing(1000);
    slider.setMinorTickSpacing(100);
    slider.setSnapToTicks(false);
    slider.setOpaque(false);
    slider.setPaintTicks(this.showLabelsOnSlider);
    slider.setPaintLabels(this.showLabelsOnSlider);
    if(this.showLabelsOnSlider) {
      Hashtable labels = new Hashtable();
      // Labels mark zoom 1.0 at value 0 and each bound at its end value, shown as the plain double
      // values.
      labels.put(new Integer(0), new JLabel("1.0"));
      labels.put(new Integer(sliderMin), new JLabel(String.valueOf(minZoom)));
      labels.put(new Integer(sliderMax), new JLabel(String.valueOf(maxZoom)));
      slider.setLabelTable(labels);
    }

    // Horizontal orientations turn the slider to HORIZONTAL (0) and fix its preferred length at
    // 100 pixels; vertical ones fix the preferred height at 100.
    if(orientation == 1 || orientation == 3) {
      slider.setOrientation(0);
      slider.setPreferredSize(new Dimension(100, (int)slider.getPreferredSize().getHeight()));
    }

    if(!(orientation == 1 || orientation == 3) || Flags.value != 0) {
      slider.setPreferredSize(new Dimension((int)slider.getPreferredSize().getWidth(), 100));
    }

    // One listener turns slider moves into zoom changes; the other follows the view's "Zoom"
    // property back to the slider. The sync listener is added to the canvas component each time a
    // slider is built.
    slider.addChangeListener(new NavigationComponent.ZoomSliderListener());
    NavigationComponent.SliderZoomSyncListener syncListener = new NavigationComponent.SliderZoomSyncListener(slider);
    this.view.getCanvasComponent().addPropertyChangeListener("Zoom", syncListener);
    return slider;
  }

  /**
   * Looks for a resource in three places in turn: relative to this class, then under "y/view/"
   * from the class loader, then under this package's path, or the root when there is no package.
   * For "resource/nav_fit.png" the last try is "dalrarel/dropsupport/resource/nav_fit.png".
   * Returns null if none is found.
   */
  private URL findResource(String path) {
    Class type = NavigationComponent.class;
    URL resource = type.getResource(path);
    if(resource == null) {
      ClassLoader loader = type.getClassLoader();
      URL viewResource = loader.getResource("y/view/" + path);
      if(viewResource == null) {
        Package pkg = type.getPackage();
        String packageName = pkg == null?"":pkg.getName();
        if(packageName.length() == 0) {
          resource = loader.getResource(path);
        } else {
          resource = loader.getResource(packageName.replace('.', '/') + "/" + path);
        }
      } else {
        resource = viewResource;
      }
    }

    return resource;
  }

  public boolean isShowNavigationControls() {
    return this.showNavigationControls;
  }

  /**
   * This setter and the other show setters rebuild only when the value really changes, so setting
   * the same value again costs nothing.
   */
  public void setShowNavigationControls(boolean show) {
    if(this.showNavigationControls != show) {
      this.showNavigationControls = show;
      this.updateComponents();
    }

  }

  public boolean isShowFitContentButton() {
    return this.showFitContentButton;
  }

  public void setShowFitContentButton(boolean show) {
    if(this.showFitContentButton != show) {
      this.showFitContentButton = show;
      this.updateComponents();
    }

  }

  public boolean isShowZoomButtons() {
    return this.showZoomButtons;
  }

  public void setShowZoomButtons(boolean show) {
    if(this.showZoomButtons != show) {
      this.showZoomButtons = show;
      this.updateComponents();
    }

  }

  public boolean isShowZoomSlider() {
    return this.showZoomSlider;
  }

  public void setShowZoomSlider(boolean show) {
    if(this.showZoomSlider != show) {
      this.showZoomSlider = show;
      this.updateComponents();
    }

  }

  public double getScrollStepSize() {
    return this.scrollStepSize;
  }

  /**
   * ScrollAction reads the step size on each run, so a new value applies to the next scroll step.
   */
  public void setScrollStepSize(double stepSize) {
    if(stepSize != this.scrollStepSize) {
      this.scrollStepSize = stepSize;
      this.updateComponents();
    }

  }

  /**
   * Values of 1 or less are rejected, since a factor of 1 would not zoom and one below 1 would
   * reverse the buttons. The rebuild is needed because each ZoomAction keeps the factor it was
   * made with.
   */
  public void setButtonZoomFactor(double zoomFactor) {
    if(zoomFactor <= 1.0D) {
      throw new IllegalArgumentException("zoom factor must be greater than 1");
    } else {
      if(this.buttonZoomFactor != zoomFactor) {
        this.buttonZoomFactor = zoomFactor;
        this.updateComponents();
      }

    }
  }

  public double getButtonZoomFactor() {
    return this.buttonZoomFactor;
  }

  public void setShowLabelsOnSlider(boolean show) {
    if(this.showLabelsOnSlider != show) {
      this.showLabelsOnSlider = show;
      this.updateComponents();
    }

  }

  public boolean isShowLabelsOnSlider() {
    return this.showLabelsOnSlider;
  }

  /**
   * If no slider has been built yet, a rebuild makes one with the new range; otherwise the
   * existing slider's range is changed in place.
   */
  public void setMaxZoomLevel(double zoomLevel) {
    if(this.maxZoomLevel != zoomLevel) {
      this.maxZoomLevel = zoomLevel;
      if(this.zoomSlider == null) {
        this.updateComponents();
        if(Flags.value == 0) {
          return;
        }
      }

      this.updateSliderRange(this.getMinZoomLevel(), zoomLevel);
    }

  }

  public double getMaxZoomLevel() {
    return this.maxZoomLevel;
  }

  public void setMinZoomLevel(double zoomLevel) {
    if(this.minZoomLevel != zoomLevel) {
      this.minZoomLevel = zoomLevel;
      if(this.zoomSlider == null) {
        this.updateComponents();
        if(Flags.value == 0) {
          return;
        }
      }

      this.updateSliderRange(zoomLevel, this.getMaxZoomLevel());
    }

  }

  public double getMinZoomLevel() {
    return this.minZoomLevel;
  }

  /**
   * Uses the same log10 times 100 mapping as createZoomSlider and rebuilds the label table when
   * labels are shown, since the end labels hold the bound values.
   */
  private void updateSliderRange(double minZoom, double maxZoom) {
    int sliderMin = (int)Math.floor(Math.log(minZoom) / Math.log(10.0D) * 100.0D);
    int sliderMax = (int)Math.ceil(Math.log(maxZoom) / Math.log(10.0D) * 100.0D);
    this.zoomSlider.setMinimum(sliderMin);
    this.zoomSlider.setMaximum(sliderMax);
    if(this.showLabelsOnSlider) {
      Hashtable labels = new Hashtable();
      labels.put(new Integer(0), new JLabel("1.0"));
      labels.put(new Integer(sliderMin), new JLabel(String.valueOf(minZoom)));
      labels.put(new Integer(sliderMax), new JLabel(String.valueOf(maxZoom)));
      this.zoomSlider.setLabelTable(labels);
    }

  }

  public byte getOrientation() {
    return this.orientation;
  }

  /**
   * Any orientation change rebuilds, because every grid cell depends on it.
   */
  public void setOrientation(byte orientation) {
    if(this.orientation != orientation) {
      this.orientation = orientation;
      this.updateComponents();
    }

  }

  public boolean isConsiderZoomLevel() {
    return this.considerZoomLevel;
  }

  /**
   * No rebuild is needed, as ScrollAction reads this flag through the navigation field on each
   * step.
   */
  public void setConsiderZoomLevel(boolean consider) {
    this.considerZoomLevel = consider;
  }

  /**
   * A toggle: the first press saves the zoom and centre and fits the content; the next press
   * returns to the saved zoom and centre. Any "Zoom", "ViewPoint" or "Bounds" change from
   * elsewhere in between clears the toggle, so the next press fits again instead of restoring.
   */
  private static class FitContentAction extends AbstractAction implements PropertyChangeListener {
    private boolean fitActive;
    private double savedZoom;
    private Point2D savedCenter;
    private boolean ignoreChange;
    private boolean animate;
    private final NavigationComponent navigation;

    public FitContentAction(NavigationComponent navigation, Icon icon) {
      this.navigation = navigation;
      if(icon != null) {
        // Uses the standard Action key names for the small icon and the tooltip.
        this.putValue("SmallIcon", icon);
      }

      this.putValue("ShortDescription", "Toggle Fit Content");
      // Listens to the canvas for every property; propertyChange filters for the three names that
      // end the fitted state.
      navigation.view.getCanvas().addPropertyChangeListener(this);
    }

    /**
     * ignoreChange stays true while this action moves the view, so the property events it causes
     * do not clear fitActive. The "NavigationComponent.AnimateFitContent" client property turns
     * animation on when its text equals "true" in any case; if the property is absent, the last
     * value is kept, starting as false.
     */
    public void actionPerformed(ActionEvent event) {
      this.ignoreChange = true;
      Object animateProperty = this.navigation.getClientProperty("NavigationComponent.AnimateFitContent");
      if(animateProperty != null) {
        this.animate = "True".equalsIgnoreCase(String.valueOf(animateProperty));
      }

      if(this.fitActive) {
        // A new point is passed rather than the saved one itself, so the view never gets the
        // object this action keeps.
        this.navigation.view.focusView(this.savedZoom, new Point2D.Double(this.savedCenter.getX(), this.savedCenter.getY()), this.animate);
        this.fitActive = false;
        this.navigation.view.updateView();
        if(Flags.value == 0) {
          this.ignoreChange = false;
          return;
        }
      }

      this.fitActive = true;
      // The zoom and centre are saved before fitContent changes them, so the next press can return
      // to them.
      this.savedZoom = this.navigation.view.getZoom();
      this.savedCenter = this.navigation.view.getCenter();
      this.navigation.view.fitContent(this.animate);
      this.navigation.view.updateView();
      this.ignoreChange = false;
    }

    public void propertyChange(PropertyChangeEvent event) {
      if(!"Zoom".equals(event.getPropertyName()) && !"ViewPoint".equals(event.getPropertyName()) && !"Bounds".equals(event.getPropertyName())) {
        return;
      }

      if(!this.ignoreChange) {
        this.fitActive = false;
      }

    }
  }

  /**
   * Applies one zoom step per run, multiplying by the factor and clamping to the navigation's
   * bounds. A factor above 1 is labelled as zoom in and one in (0,1] as zoom out; 0 or less
   * throws.
   */
  private static class ZoomAction extends AbstractAction {
    final Timer timer;
    private final double factor;
    private final NavigationComponent navigation;

    public ZoomAction(NavigationComponent navigation, double factor, Icon icon) {
      this.navigation = navigation;
      this.factor = factor;
      if(icon != null) {
        this.putValue("SmallIcon", icon);
      }

      if(factor > 0.0D && factor <= 1.0D) {
        this.putValue("ShortDescription", "Zoom Out");
      } else if(factor > 1.0D) {
        if(Flags.value != 0) {
          this.putValue("ShortDescription", "Zoom Out");
        } else {
          this.putValue("ShortDescription", "Zoom In");
        }
      } else {
        if(factor <= 0.0D) {
          throw new IllegalArgumentException("Zoom factor must be greater than 0. Factors between 0 and 1 will cause a zoom out, a factor greater than 1 will lead to a zoom in..");
        }

        this.putValue("ShortDescription", "Zoom Out");
      }

      this.timer = new Timer(60, this);
      this.timer.setInitialDelay(300);
    }

    /**
     * With zoom 14, factor 1.1 and max 15, 14 times 1.1 gives 15.4, which is cut to 15; further
     * presses stay at 15.
     */
    public void actionPerformed(ActionEvent event) {
      double zoom = this.navigation.view.getZoom() * this.factor;
      double limit = this.navigation.getMaxZoomLevel();
      if(zoom > limit) {
        zoom = limit;
      }

      limit = this.navigation.getMinZoomLevel();
      if(zoom < limit) {
        zoom = limit;
      }

      this.navigation.view.setZoom(zoom);
      this.navigation.view.updateView();
    }
  }

  /**
   * Moves the view point one step per run in its fixed direction. Codes 1, 4 and 8 mean up, right
   * and left, and any other code means down.
   */
  private static class ScrollAction extends AbstractAction {
    final Timer timer;
    private final byte direction;
    private final NavigationComponent navigation;

    public ScrollAction(NavigationComponent navigation, byte direction, Icon icon) {
      int flag = Flags.value;
      this.navigation = navigation;
      this.direction = direction;
      if(icon != null) {
        this.putValue("SmallIcon", icon);
      }

      switch(direction) {
      case 1:
        this.putValue("ShortDescription", "Navigate Up");
        if(flag == 0) {
          break;
        }
      case 4:
        this.putValue("ShortDescription", "Navigate Right");
        if(flag == 0) {
          break;
        }
      default:
        this.putValue("ShortDescription", "Navigate Down");
        if(flag == 0) {
          break;
        }
      case 8:
        this.putValue("ShortDescription", "Navigate Left");
      }

      this.timer = new Timer(30, this);
      this.timer.setRepeats(true);
      this.timer.setInitialDelay(300);
    }

    public void actionPerformed(ActionEvent event) {
      double dx;
      double dy;
      int flag = Flags.value;
      Point2D viewPoint = this.navigation.view.getViewPoint2D();
      double stepSize = this.navigation.getScrollStepSize();
      switch(this.direction) {
      case 1:
        dx = 0.0D;
        dy = -stepSize;
        if(flag == 0) {
          break;
        }
      case 4:
        dx = stepSize;
        dy = 0.0D;
        if(flag == 0) {
          break;
        }
      default:
        dx = 0.0D;
        dy = stepSize;
        if(flag == 0) {
          break;
        }
      case 8:
        dx = -stepSize;
        dy = 0.0D;
      }

      // Dividing by the zoom keeps a step the same size on screen: with step 10 and zoom 2 the
      // view point moves by 5, and with zoom 0.5 it moves by 20.
      if(this.navigation.considerZoomLevel) {
        dx /= this.navigation.view.getZoom();
        dy /= this.navigation.view.getZoom();
      }

      this.navigation.view.setViewPoint2D(viewPoint.getX() + dx, viewPoint.getY() + dy);
      this.navigation.view.updateView();
    }

    public byte getDirection() {
      return this.direction;
    }

    public Timer getTimer() {
      return this.timer;
    }
  }

  /**
   * Follows the view's "Zoom" property back onto one slider. The new value must be a Double, and
   * it is turned into slider units as log10(zoom) times 100.
   */
  private class SliderZoomSyncListener implements PropertyChangeListener {
    private final JSlider slider;

    public SliderZoomSyncListener(JSlider slider) {
      this.slider = slider;
    }

    public void propertyChange(PropertyChangeEvent event) {
      int flag = Flags.value;
      if("Zoom".equals(event.getPropertyName())) {
        double value = Math.log(((Double) event.getNewValue()).doubleValue()) / Math.log(10.0D) * 100.0D;
        if(!NavigationComponent.this.syncingSlider) {
          NavigationComponent.this.syncingSlider = true;
          // Values outside the slider's range are clamped to its nearest end; with max 118, zoom
          // 20 gives about 130.1, so the slider goes to 118. Values inside are cut to int, so zoom
          // 2 (about 30.1) gives 30.
          if(value < (double)this.slider.getMaximum()) {
            if(value > (double)this.slider.getMinimum() && flag == 0) {
              this.slider.setValue((int)value);
            } else {
              if(value > (double)this.slider.getMinimum()) {
                this.slider.setValue((int)value);
              }

              this.slider.setValue(this.slider.getMinimum());
              if(flag != 0) {
                this.slider.setValue(this.slider.getMaximum());
              }
            }
          } else {
            this.slider.setValue(this.slider.getMaximum());
          }

          NavigationComponent.this.syncingSlider = false;
        }

      }
    }
  }

  /**
   * Turns a slider value back into a zoom as 10 to the power of value over 100, so 30 gives about
   * 1.995 and -100 gives 0.1.
   */
  private class ZoomSliderListener implements ChangeListener {
    public void stateChanged(ChangeEvent event) {
      if(!NavigationComponent.this.syncingSlider) {
        NavigationComponent.this.syncingSlider = true;
        double zoom = ((JSlider)event.getSource()).getValue();
        zoom /= 100.0D;
        zoom = Math.pow(10.0D, zoom);
        NavigationComponent.this.view.setZoom(zoom);
        NavigationComponent.this.view.updateView();
        NavigationComponent.this.syncingSlider = false;
      }

    }
  }

  /**
   * A single click runs the action once, through the button the action belongs to, so mouseClicked
   * does not run it again. Holding the button also starts a timer that repeats the action after the
   * initial delay (300 ms by default) and then every delay (60 ms by default) until release.
   */
  private class RepeatClickListener implements MouseListener {
    /**
     * A timer per listener that fires the button's action; pressing starts it and releasing stops
     * it, so only a held press repeats.
     */
    Timer timer;
    private final Action action;
    private final String delayKey;
    private final String initialDelayKey;
    private final int repeatDelay = 60;
    private final int initialDelay = 300;

    /**
     * With null keys, mousePressed reads no client properties and the default delays stay in use.
     */
    public RepeatClickListener(Action action) {
      this(action, (String)null, (String)null);
    }

    public RepeatClickListener(Action action, String delayKey, String initialDelayKey) {
      this.action = action;
      this.delayKey = delayKey;
      this.initialDelayKey = initialDelayKey;
      this.timer = new Timer(60, action);
      this.timer.setInitialDelay(300);
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    /**
     * Delays are read again on every press, so changing a client property affects the next press;
     * blank keys are skipped, as are non-numeric values.
     */
    public void mousePressed(MouseEvent event) {
      Number number;
      Object property;
      if(this.delayKey != null && this.delayKey.trim().length() > 0) {
        property = NavigationComponent.this.getClientProperty(this.delayKey);
        if(property != null && property instanceof Number) {
          number = (Number)property;
          this.timer.setDelay(number.intValue());
        }
      }

      if(this.initialDelayKey != null && this.initialDelayKey.trim().length() > 0) {
        property = NavigationComponent.this.getClientProperty(this.initialDelayKey);
        if(property != null && property instanceof Number) {
          number = (Number)property;
          this.timer.setInitialDelay(number.intValue());
        }
      }

      this.timer.start();
    }

    public void mouseClicked(MouseEvent event) {
    }

    /**
     * Stops the repeat when the mouse is released. If it is released before the initial delay runs
     * out, the timer never fires and only the button's own click has run.
     */
    public void mouseReleased(MouseEvent event) {
      this.timer.stop();
    }
  }
}
