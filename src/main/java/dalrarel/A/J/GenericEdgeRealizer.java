package dalrarel.A.J;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import dalrarel.dropsupport.EdgeRealizer;
import dalrarel.dropsupport.PolyLineRealizer;

/**
 * An edge realizer that carries the name of a configuration registered with the shared
 * {@link Factory}; it draws its edge as a polyline.
 */
public class GenericEdgeRealizer extends PolyLineRealizer {
    /**
     * All generic edge realizers share this one registry.
     */
    private static final Factory FACTORY = new Factory();

    private String configuration;

    public GenericEdgeRealizer() {
    }

    public GenericEdgeRealizer(EdgeRealizer r) {
        super(r);
        if (r instanceof GenericEdgeRealizer) {
            // A copy of a generic realizer keeps its configuration name; a copy of any other
            // realizer has none.
            configuration = ((GenericEdgeRealizer) r).configuration;
        }
    }

    public EdgeRealizer createCopy(EdgeRealizer r) {
        return new GenericEdgeRealizer(r);
    }

    public static Factory getFactory() {
        return FACTORY;
    }

    /**
     * This is the same object that getFactory returns.
     */
    public static Factory getRegistry() {
        return FACTORY;
    }

    public String getDescriptor() {
        return configuration;
    }

    /** The name of the configuration; null for none. */
    public String getConfiguration() {
        return configuration;
    }

    /** Switches to the named configuration; an unknown name throws IllegalArgumentException. */
    public void setConfiguration(String name) {
        // A name that was never registered, null included, throws, so null cannot be set back here
        // unless it was registered.
        if (!FACTORY.configurations.containsKey(name)) {
            throw new IllegalArgumentException("unknown configuration: " + name);
        }
        configuration = name;
    }

    /** The registry of named configurations: maps from contract interfaces to implementations. */
    public static final class Factory {
        private final Map configurations = new HashMap();

        Factory() {
        }

        public Map createDefaultConfiguration() {
            return new HashMap();
        }

        public void addConfiguration(String name, Map configuration) {
            // The map is kept as given, not copied, so later changes to it are seen by lookup. A
            // second call with the same name replaces the map.
            configurations.put(name, configuration);
        }

        public Set getAvailableConfigurations() {
            // The set is a read-only live view of the names and shows later additions.
            return Collections.unmodifiableSet(configurations.keySet());
        }

        /** The implementation of the contract in the named configuration; null when it has none. */
        public Object lookup(String name, Class contract) {
            Map map = (Map) configurations.get(name);
            return map == null ? null : map.get(contract);
        }
    }
}
