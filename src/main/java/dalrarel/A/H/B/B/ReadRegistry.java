package dalrarel.A.H.B.B;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a read run uses: lookups (objects found by a type), the query handlers that choose the
 * readers of keys, value readers, properties, listeners and the factory of nodes and edges. A
 * resource setup fills it before the run.
 */
public class ReadRegistry {
    /**
     * One object per type; adding again for a type replaces the previous one.
     */
    private final Map lookups = new HashMap();
    private final List queryHandlers = new ArrayList();
    private final List serializers = new ArrayList();
    private final Map properties = new HashMap();
    private final ParseEventSupport eventSupport = new ParseEventSupport();
    /**
     * By default it creates nodes and edges directly in the context's graph; setElementFactory
     * replaces it.
     */
    private GraphElementFactory elementFactory = new GraphElementFactory();

    public void addLookup(Class type, Object value) {
        lookups.put(type, value);
    }

    public Object lookup(Class type) {
        return lookups.get(type);
    }

    /** Adds a query handler; the handlers are asked in the order they were added. */
    public void addQueryHandler(QueryHandler handler) {
        queryHandlers.add(handler);
    }

    public List getQueryHandlers() {
        // Returns the list itself, so changes made through it change the registry.
        return queryHandlers;
    }

    /** Adds a reader of objects; the most recently added reader is asked first. */
    public void addSerializer(ReadHandler reader) {
        // ReadContext.deserialize walks this list from the end.
        serializers.add(reader);
    }

    public List getSerializers() {
        // Returns the list itself, so changes made through it change the registry.
        return serializers;
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        // Null for a key that was never set.
        return properties.get(key);
    }

    public ParseEventSupport getEventSupport() {
        return eventSupport;
    }

    public GraphElementFactory getElementFactory() {
        return elementFactory;
    }

    public void setElementFactory(GraphElementFactory factory) {
        elementFactory = factory;
    }
}
