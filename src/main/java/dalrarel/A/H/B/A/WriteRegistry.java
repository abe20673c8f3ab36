package dalrarel.A.H.B.A;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a write run uses: lookups (objects found by a type), value writers, factories of data
 * writers, properties and listeners. A resource setup fills it before the run.
 */
public class WriteRegistry {
    /**
     * One object per type; adding again for a type replaces the previous one.
     */
    private final Map lookups = new HashMap();
    private final List serializers = new ArrayList();
    private final List factories = new ArrayList();
    private final Map properties = new HashMap();
    private final WriteEventSupport eventSupport = new WriteEventSupport();

    public void addLookup(Class type, Object value) {
        lookups.put(type, value);
    }

    public Object lookup(Class type) {
        return lookups.get(type);
    }

    /** Adds a writer of objects; the most recently added writer is asked first. */
    public void addSerializer(ElementWriter writer) {
        // Order matters, because WriterContext.writeObject walks this list from the end.
        serializers.add(writer);
    }

    public List getSerializers() {
        // Returns the list itself, so changes made through it change the registry.
        return serializers;
    }

    public void addWriterFactory(ElementWriterFactory factory) {
        factories.add(factory);
    }

    public List getWriterFactories() {
        return factories;
    }

    /**
     * Setting a key again replaces its value; a key that was never set reads as null.
     */
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public WriteEventSupport getEventSupport() {
        return eventSupport;
    }
}
