package dalrarel.dropsupport;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.event.HyperlinkListener;

import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.geom.Point2;

/**
 * A label of a node or an edge: its text (plain or HTML), font, colours, insets and an optional
 * icon. A renderer ({@link LabelModelBase}) measures and paints the content; the box is the
 * content's size plus the insets, placed by the subclass.
 */
public abstract class LabelModel {
    /** The insets of labels that have none of their own. */
    public static Insets defaultInsets = new Insets(2, 2, 2, 2);

    /** Icon positions: the text right of, left of or below the icon. */
    public static final int TEXT_RIGHT_OF_ICON = 8;
    public static final int TEXT_LEFT_OF_ICON = 16;
    public static final int TEXT_BELOW_ICON = 2;

    /**
     * One renderer instance serves every label that has not been given its own.
     */
    private static final LabelModelBase DEFAULT_RENDERER = new HtmlLabelRenderer();

    /**
     * Never null: setText maps null to the empty string, and paint relies on that.
     */
    protected String text = "";
    protected Font font = new Font("Dialog", Font.PLAIN, 12);
    protected Color textColor = Color.black;
    /** Filled behind the content when not null. */
    protected Color backgroundColor;
    private Insets insets;
    private Icon icon;
    private int iconTextGap = 4;
    private int horizontalTextPosition = TEXT_RIGHT_OF_ICON;
    private boolean visible = true;
    private LabelModelBase renderer = DEFAULT_RENDERER;
    // width and height of the box, null when they must be measured again
    private double[] size;

    protected LabelModel() {
    }

    /** Copies the text, look and renderer of the given label. */
    protected LabelModel(LabelModel other) {
        // Fields are assigned, not copied, so the other label's Insets, Font and Icon objects are
        // shared. The measured size, the configuration name and the model parameter are not taken.
        text = other.text;
        font = other.font;
        textColor = other.textColor;
        backgroundColor = other.backgroundColor;
        insets = other.insets;
        icon = other.icon;
        iconTextGap = other.iconTextGap;
        horizontalTextPosition = other.horizontalTextPosition;
        visible = other.visible;
        renderer = other.renderer;
    }

    /** The box of the label in world coordinates. */
    public abstract NodeRectangle getBox();

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        sizeChanged();
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
        sizeChanged();
    }

    public void setTextColor(Color color) {
        textColor = color;
    }

    public void setBackgroundColor(Color color) {
        backgroundColor = color;
    }

    /** The insets of the label; null when it uses {@link #defaultInsets}. */
    public Insets getInsets() {
        return insets;
    }

    public void setInsets(Insets insets) {
        this.insets = insets;
        sizeChanged();
    }

    /**
     * A label without insets reads defaultInsets when it is measured; changing defaultInsets does
     * not clear sizes already cached.
     */
    Insets getEffectiveInsets() {
        return insets != null ? insets : defaultInsets;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
        sizeChanged();
    }

    public int getIconTextGap() {
        return iconTextGap;
    }

    /** Where the text lies next to the icon: {@link #TEXT_RIGHT_OF_ICON}, {@link #TEXT_LEFT_OF_ICON} or {@link #TEXT_BELOW_ICON}. */
    public int getHorizontalTextPosition() {
        return horizontalTextPosition;
    }

    public void setHorizontalTextPosition(int position) {
        horizontalTextPosition = position;
        sizeChanged();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public LabelModelBase getRenderer() {
        return renderer;
    }

    public void setRenderer(LabelModelBase renderer) {
        this.renderer = renderer;
        sizeChanged();
    }

    /** Drops the measured size; subclasses also drop what depends on it. */
    protected void sizeChanged() {
        // Every setter that changes text, font, insets, icon, text position or renderer comes
        // here; colours and visibility leave the size alone.
        size = null;
    }

    private double[] size() {
        if (size == null) {
            // Example with insets 2 and text 40 by 14: the box is 44 by 18. A 16 by 16 icon with
            // gap 4 beside the text gives 64 by 20; below the text it gives 44 by 38.
            double[] wh = new double[2];
            renderer.computeTextSize(this, wh);
            Insets in = getEffectiveInsets();
            double w = wh[0] + in.left + in.right;
            double h = wh[1] + in.top + in.bottom;
            if (icon != null && horizontalTextPosition == TEXT_BELOW_ICON) {
                h += icon.getIconHeight() + iconTextGap;
                w = Math.max(w, icon.getIconWidth() + in.left + in.right);
            } else if (icon != null) {
                // Any position other than TEXT_BELOW_ICON, left or right, puts the icon beside the
                // text.
                w += icon.getIconWidth() + iconTextGap;
                h = Math.max(h, icon.getIconHeight() + in.top + in.bottom);
            }
            size = new double[] {w, h};
        }
        return size;
    }

    /** The width of the box: the content, the icon and the insets. */
    public double getWidth() {
        return size()[0];
    }

    public double getHeight() {
        return size()[1];
    }

    public boolean contains(double x, double y) {
        // An invisible label is never hit, whatever the renderer says.
        return visible && renderer.contains(this, x, y);
    }

    public void paint(Graphics2D g) {
        // With empty text nothing is painted, neither the background nor the icon, though the size
        // still counts the icon and insets.
        if (visible && text.length() > 0) {
            renderer.paint(this, g);
        }
    }

    /** Adds the box to the rectangle; an empty rectangle (negative size) is replaced. */
    public void calcUnionRect(Rectangle2D r) {
        NodeRectangle box = getBox();
        NodeRealizer.addToRect(r, box.getX(), box.getY(), box.getWidth(), box.getHeight());
    }

    /**
     * Measures and paints label content through a Swing component that shows it: the component
     * is sized to the content and painted at the content's place in the label box.
     */
    public abstract static class LabelModelBase {
        /** A component configured and sized to show the label's content. */
        protected abstract JComponent createComponent(LabelModel model);

        /** Stores the width and height of the content (without insets and icon) in wh. */
        public void computeTextSize(LabelModel label, double[] wh) {
            // createComponent must already have sized the component; its current width and height
            // are taken as they are.
            JComponent c = createComponent(label);
            wh[0] = c.getWidth();
            wh[1] = c.getHeight();
        }

        /**
         * The offset of the content from the upper-left corner of the label box: the insets, and
         * the icon when the text lies right of or below it. The measuring component is not needed
         * for this offset.
         */
        protected double[] computeTextOffset(LabelModel label, JComponent measure) {
            Insets in = label.getEffectiveInsets();
            double[] offset = {in.left, in.top};
            Icon icon = label.getIcon();
            // Only text right of the icon is shifted along x, because for text left of it the icon
            // sits at the box's right end. Insets 2, icon 16 and gap 4 put the text at x 22.
            if (icon != null && label.getHorizontalTextPosition() == TEXT_RIGHT_OF_ICON) {
                offset[0] += icon.getIconWidth() + label.getIconTextGap();
            } else if (icon != null && label.getHorizontalTextPosition() == TEXT_BELOW_ICON) {
                offset[1] += icon.getIconHeight() + label.getIconTextGap();
            }
            return offset;
        }

        /** Whether the point lies in the label's box. */
        public boolean contains(LabelModel label, double x, double y) {
            return label.getBox().contains(x, y);
        }

        /** Paints the background, the icon and the content component at the label's box. */
        public void paint(LabelModel label, Graphics2D g) {
            NodeRectangle box = label.getBox();
            if (label.backgroundColor != null) {
                g.setColor(label.backgroundColor);
                g.fill(new Rectangle2D.Double(box.getX(), box.getY(), box.getWidth(), box.getHeight()));
            }
            Insets in = label.getEffectiveInsets();
            Icon icon = label.getIcon();
            if (icon != null) {
                // Box at x 0, width 64, right inset 2 and icon 16: the icon starts at 46.
                double ix = label.getHorizontalTextPosition() == TEXT_LEFT_OF_ICON
                        ? box.getX() + box.getWidth() - in.right - icon.getIconWidth() : box.getX() + in.left;
                // A copy of the graphics takes the translation, so the caller's transform is
                // untouched; disposing frees the copy.
                Graphics2D ig = (Graphics2D) g.create();
                ig.translate(ix, box.getY() + in.top);
                icon.paintIcon(null, ig, 0, 0);
                ig.dispose();
            }
            // A new component is made for each paint, configured from the label's current state.
            JComponent c = createComponent(label);
            double[] offset = computeTextOffset(label, c);
            Graphics2D cg = (Graphics2D) g.create();
            cg.translate(box.getX() + offset[0], box.getY() + offset[1]);
            c.paint(cg);
            cg.dispose();
        }
    }

    /** A renderer whose content holds links that react to the mouse. */
    public interface LinkAware {
        /** Handles a mouse event at a world point on the label: tells the listener of link changes and clicks. */
        void dispatchLinkEvent(LabelModel label, InputEvent event, HyperlinkListener listener);
    }

    /** A renderer that measures the content. */
    public interface Sized {
        void computeTextSize(LabelModel label, double[] wh);
    }

    /** A renderer that decides which points hit the label. */
    public interface Clickable {
        boolean contains(LabelModel label, double x, double y);
    }

    private static final Factory FACTORY = new Factory();
    private String configuration;

    public Color getTextColor() {
        return textColor;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /** The registry of named label configurations, shared by node and edge labels. */
    public static Factory getFactory() {
        return FACTORY;
    }

    /** The name of the label's configuration; null for none. */
    public String getConfiguration() {
        return configuration;
    }

    /**
     * Switches to the named configuration: the label takes its renderer (the value of the key
     * LabelModelBase.class), if it names one. An unknown name throws IllegalArgumentException.
     */
    public void setConfiguration(String name) {
        // An unknown name throws before anything changes, so the configuration and renderer stay
        // as they were.
        Map map = (Map) FACTORY.configurations.get(name);
        if (map == null) {
            throw new IllegalArgumentException("unknown configuration: " + name);
        }
        configuration = name;
        // A configuration without a LabelModelBase value still becomes the label's configuration,
        // but the current renderer is kept.
        if (map.get(LabelModelBase.class) instanceof LabelModelBase) {
            setRenderer((LabelModelBase) map.get(LabelModelBase.class));
        }
    }

    /** Named label configurations: maps from contract classes to implementations. */
    public static final class Factory {
        private final Map configurations = new HashMap();

        Factory() {
        }

        public Map createDefaultConfiguration() {
            return new HashMap();
        }

        public void addConfiguration(String name, Map configuration) {
            // A second configuration under the same name replaces the first; labels already
            // switched to it keep the renderer they took.
            configurations.put(name, configuration);
        }

        public Set getAvailableConfigurations() {
            // This is a read-only view of the live key set, so names added later show up in it.
            return Collections.unmodifiableSet(configurations.keySet());
        }
    }

    // ---- free placement: a model parameter moves the label from the place its kind gives it

    // the parameter: the shift (Point2) of the box from its place, or a parameter of the label's
    // placement model; null for none
    private Object modelParameter;

    /** The label's box as an oriented box (anchor at the lower-left corner, upright). */
    public OrientedRect getOrientedBox() {
        return new OrientedRect(getBox());
    }

    /** The parameter that puts the label's box where the given box is: the shift from its place. */
    public Object getBestModelParameterForBounds(OrientedRect box) {
        NodeRectangle current = getBox();
        NodeRectangle target = box.getBounds();
        // Taking the present shift off the current box gives the label's own place, so the new
        // shift is measured from there. Place x 10, shift 5 (box at 15) and target 30 give a shift
        // of 20. This holds when getBox returns the shifted box.
        Point2 shift = modelParameter instanceof Point2 ? (Point2) modelParameter : new Point2(0, 0);
        return new Point2(target.getX() - (current.getX() - shift.x), target.getY() - (current.getY() - shift.y));
    }

    /** Places the label by a parameter of {@link #getBestModelParameterForBounds}; null puts it back in its place. */
    public void setModelParameter(Object parameter) {
        modelParameter = parameter;
    }

    public Object getModelParameter() {
        return modelParameter;
    }

    /** The box shifted by the model parameter. */
    protected NodeRectangle placed(NodeRectangle box) {
        // A parameter of another kind leaves the box where its kind puts it.
        if (!(modelParameter instanceof Point2)) {
            return box;
        }
        Point2 shift = (Point2) modelParameter;
        return new NodeRectangle(box.getX() + shift.x, box.getY() + shift.y, box.getWidth(), box.getHeight());
    }

    /** Takes the model parameter of the other label. */
    protected void copyPlacement(LabelModel other) {
        modelParameter = other.modelParameter;
    }
}
