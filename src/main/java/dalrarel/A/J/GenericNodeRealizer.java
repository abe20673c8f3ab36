package dalrarel.A.J;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import dalrarel.A.J.A.T;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.graph.geom.Insets2;

/**
 * A node realizer whose behaviour comes from a named configuration: a map from contract
 * interfaces ({@link Painter}, {@link T._B} and those of {@link HA}) to their implementations,
 * registered with the shared {@link Factory}. A contract left out of the map keeps the default
 * behaviour: a filled rectangle with an outline and no size limits.
 */
public class GenericNodeRealizer extends NodeRealizer {
    /**
     * All generic node realizers share this one registry.
     */
    private static final Factory FACTORY = new Factory();

    protected Configuration configuration;
    private Map styleProperties;

    public GenericNodeRealizer() {
        // The default configuration comes from an empty map, so every contract is null and the
        // default painting applies. It is not in the map of names.
        configuration = FACTORY.defaultConfiguration;
    }

    /** A copy of the given realizer, with its configuration when it is a generic one. */
    public GenericNodeRealizer(NodeRealizer r) {
        super(r);
        // A copy of any realizer that is not generic gets the default configuration.
        configuration = r instanceof GenericNodeRealizer
                ? ((GenericNodeRealizer) r).configuration : FACTORY.defaultConfiguration;
        if (r instanceof GenericNodeRealizer && ((GenericNodeRealizer) r).styleProperties != null) {
            // The copy gets its own map, so setting a property on it does not reach the source;
            // the values themselves are shared.
            styleProperties = new LinkedHashMap(((GenericNodeRealizer) r).styleProperties);
        }
    }

    public NodeRealizer createCopy(NodeRealizer r) {
        return new GenericNodeRealizer(r);
    }

    public static Factory getFactory() {
        return FACTORY;
    }

    /** Switches to the named configuration; an unknown name throws IllegalArgumentException. */
    public void setConfiguration(String name) {
        // The realizer holds the Configuration object, not the name, so registering the same name
        // again does not change realizers that already use it.
        Configuration c = (Configuration) FACTORY.configurations.get(name);
        if (c == null) {
            throw new IllegalArgumentException("unknown configuration: " + name);
        }
        configuration = c;
        // The bounds are reported as changed because the new configuration may paint or constrain
        // the node differently.
        boundsChanged();
    }

    /** Takes the configuration, box and colours of the given realizer. */
    protected void adoptValues(GenericNodeRealizer nr) {
        // The configuration must be taken before setFrame, so the frame passes through the adopted
        // configuration's constraints.
        configuration = nr.configuration;
        setFillColor(nr.getFillColor());
        setLineColor(nr.getLineColor());
        setLineType(nr.getLineType());
        setVisible(nr.isVisible());
        setFrame(nr.getX(), nr.getY(), nr.getWidth(), nr.getHeight());
    }

    /** The size limits of the configuration; null when it sets none. */
    public SizeConstraintProvider getSizeConstraintProvider() {
        if (configuration.minimumSize == null && configuration.maximumSize == null) {
            return null;
        }
        return new SizeConstraintProvider(this, configuration.minimumSize, configuration.maximumSize);
    }

    /** The bounds that the content needs, by the configuration; null when it does not say. */
    public Rectangle2D getContentBounds() {
        return configuration.contentBounds == null ? null : configuration.contentBounds.getBounds(this);
    }

    /** The space between the border and the content, by the configuration; none when it does not say. */
    public Insets2 getContentInsets() {
        return configuration.insetSpace == null ? new Insets2(0, 0, 0, 0) : configuration.insetSpace.getInsetSpace(this);
    }

    /** Sets the frame after the configuration's size and location constraints adjusted it. */
    public void setFrame(double x, double y, double width, double height) {
        // The size is constrained first, so the location constraint sees the final width and
        // height in frame[2] and frame[3].
        double[] frame = {x, y, width, height};
        if (configuration.sizeConstraint != null) {
            double[] size = {width, height};
            configuration.sizeConstraint.constrainSize(this, size);
            frame[2] = size[0];
            frame[3] = size[1];
        }
        if (configuration.locationConstraint != null) {
            configuration.locationConstraint.constrainLocation(this, frame);
        }
        super.setFrame(frame[0], frame[1], frame[2], frame[3]);
    }

    protected void paintNode(Graphics2D g) {
        // A configured painter replaces the default painting entirely.
        if (configuration.painter != null) {
            configuration.painter.paint(this, g);
            return;
        }
        Rectangle2D box = getBoundingBox();
        // A null fill colour means no fill; a null line colour means no outline.
        if (getFillColor() != null) {
            g.setColor(getFillColor());
            g.fill(box);
        }
        if (getLineColor() != null) {
            g.setColor(getLineColor());
            g.setStroke(getLineType());
            g.draw(box);
        }
    }

    public void paintSloppy(Graphics2D g) {
        // An invisible realizer falls back to the base sloppy painting even when there is a
        // painter.
        if (configuration.painter != null && isVisible()) {
            configuration.painter.paintSloppy(this, g);
        } else {
            super.paintSloppy(g);
        }
    }

    /** A named value kept with the realizer, e.g. a style of a painter; null when there is none. */
    public Object getStyleProperty(String key) {
        return styleProperties == null ? null : styleProperties.get(key);
    }

    public void setStyleProperty(String key, Object value) {
        if (styleProperties == null) {
            styleProperties = new LinkedHashMap();
        }
        styleProperties.put(key, value);
    }

    public void removeStyleProperty(String key) {
        if (styleProperties != null) {
            styleProperties.remove(key);
        }
    }

    /** The style properties as a set of Map.Entry, in the order they were first set. */
    public Set getStyleProperties() {
        // This is a read-only live view: it shows later changes, and setValue on an entry throws.
        return styleProperties == null ? Collections.EMPTY_SET : Collections.unmodifiableMap(styleProperties).entrySet();
    }

    /** Paints the node of a realizer in a configuration. */
    public interface Painter {
        void paint(NodeRealizer r, Graphics2D g);

        void paintSloppy(NodeRealizer r, Graphics2D g);
    }

    /** A named set of contract implementations; null where the configuration has none. */
    public static final class Configuration {
        public final String name;
        public final Painter painter;
        public final T._B boundsProvider;
        public final HA._B contentBounds;
        public final HA._E insetSpace;
        public final HA._K minimumSize;
        public final HA._L maximumSize;
        public final HA._M sizeConstraint;
        public final HA._N locationConstraint;

        Configuration(String name, Map map) {
            this.name = name;
            // The keys must be the interface Class objects. A value of the wrong type throws
            // ClassCastException here, so addConfiguration fails for it.
            painter = (Painter) map.get(Painter.class);
            boundsProvider = (T._B) map.get(T._B.class);
            contentBounds = (HA._B) map.get(HA._B.class);
            insetSpace = (HA._E) map.get(HA._E.class);
            minimumSize = (HA._K) map.get(HA._K.class);
            maximumSize = (HA._L) map.get(HA._L.class);
            sizeConstraint = (HA._M) map.get(HA._M.class);
            locationConstraint = (HA._N) map.get(HA._N.class);
        }
    }

    /** The registry of named configurations. */
    public static final class Factory {
        private final Map configurations = new HashMap();
        final Configuration defaultConfiguration = new Configuration("", new HashMap());

        Factory() {
        }

        /** An empty map, to be filled with contract interfaces and their implementations. */
        public Map createDefaultMap() {
            return new HashMap();
        }

        /** Registers a configuration under the name, replacing one of the same name for new realizers. */
        public void addConfiguration(String name, Map map) {
            // The map is read once here, so changing it afterwards has no effect on the
            // configuration.
            configurations.put(name, new Configuration(name, map));
        }

        public Set getAvailableConfigurations() {
            return Collections.unmodifiableSet(configurations.keySet());
        }

        public Map createDefaultConfiguration() {
            // This is the same as createDefaultMap: a new empty map.
            return createDefaultMap();
        }
    }

    /** The name of the configuration; empty for the default one. */
    public String getConfigurationName() {
        return configuration.name;
    }
}
