package dalrarel.A.H.B;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import app.collections.GraphFlags;
import dalrarel.A.H.B.A.ElementWriter;
import dalrarel.A.H.B.A.WriteRegistry;
import dalrarel.A.H.B.B.GraphElementFactory;
import dalrarel.A.H.B.B.ReadHandler;
import dalrarel.A.H.B.B.ReadRegistry;

/**
 * Sets up the registries of GraphML read and write runs. {@link #configureRead} and
 * {@link #configureWrite} call the hooks in a fixed order; a subclass adds its handlers,
 * serializers, lookups, listeners and properties by overriding them (calling the base first).
 * The readers and writers of objects given to {@link #addDeserializer} and {@link #addSerializer}
 * are added to every run.
 */
public abstract class ResourceSetupBase {
    /**
     * These lists are kept across runs: every run adds all entries again, and an entry added after
     * a run reaches only later runs.
     */
    private final List deserializers = new ArrayList();
    private final List serializers = new ArrayList();

    /** Fills the registry of a run that reads into the graph. */
    public void configureRead(GraphFlags graph, ReadRegistry registry) {
        // The hooks run in this fixed order on every read run, so an override of a later hook runs
        // after the earlier hooks have filled the registry.
        addReadProperties(graph, registry);
        addReadLookups(graph, registry);
        addReadSerializers(graph, registry);
        addReadHandlers(graph, registry);
        addReadListeners(graph, registry);
        // The element factory is set last, after every other hook, so an override of
        // createGraphElementFactory is handed a registry that is already filled.
        registry.setElementFactory(createGraphElementFactory(registry, graph));
    }

    /** Fills the registry of a run that writes the graph. */
    public void configureWrite(GraphFlags graph, WriteRegistry registry) {
        // The hooks run in this fixed order on every write run; the defaults come after the
        // handlers and listeners.
        addWriteProperties(graph, registry);
        addWriteSerializers(graph, registry);
        addWriteHandlers(graph, registry);
        addWriteListeners(graph, registry);
        addWriteDefaults(graph, registry);
    }

    /** Adds a reader of objects to every read run. */
    protected void addDeserializer(ReadHandler reader) {
        deserializers.add(reader);
    }

    /** Adds a writer of objects to every write run. */
    protected void addSerializer(ElementWriter writer) {
        serializers.add(writer);
    }

    protected void addReadProperties(GraphFlags graph, ReadRegistry registry) {
    }

    protected void addReadLookups(GraphFlags graph, ReadRegistry registry) {
    }

    /** Adds the readers given to {@link #addDeserializer}, in their order. */
    protected void addReadSerializers(GraphFlags graph, ReadRegistry registry) {
        // The registry gets the readers in the order they were given to addDeserializer, once per
        // run.
        for (int i = 0; i < deserializers.size(); i++) {
            registry.addSerializer((ReadHandler) deserializers.get(i));
        }
    }

    protected void addReadHandlers(GraphFlags graph, ReadRegistry registry) {
    }

    protected void addReadListeners(GraphFlags graph, ReadRegistry registry) {
    }

    protected void addWriteProperties(GraphFlags graph, WriteRegistry registry) {
    }

    /** Adds the writers given to {@link #addSerializer}, in their order. */
    protected void addWriteSerializers(GraphFlags graph, WriteRegistry registry) {
        for (int i = 0; i < serializers.size(); i++) {
            registry.addSerializer((ElementWriter) serializers.get(i));
        }
    }

    protected void addWriteHandlers(GraphFlags graph, WriteRegistry registry) {
    }

    protected void addWriteListeners(GraphFlags graph, WriteRegistry registry) {
    }

    /** Adds the factories of the data writers every run of the graph needs; none here. */
    protected void addWriteDefaults(GraphFlags graph, WriteRegistry registry) {
    }

    /** The factory of the nodes and edges of a read run: plain nodes and edges of the graph. */
    protected GraphElementFactory createGraphElementFactory(ReadRegistry registry, GraphFlags graph) {
        return new GraphElementFactory();
    }

    /**
     * Whether the key element is for the scope ({@link ElementNames}): the scope is ALL, the key
     * is for all elements (or names none), or it names the scope.
     */
    public static boolean matchesScope(Element key, String scope) {
        // DOM getAttribute gives an empty string, not null, for a missing attribute, so a key
        // without "for" falls under the length check.
        String f = key.getAttribute("for");
        // If the scope asked is not ALL and the key names a different scope, the result is false;
        // a key with no "for" or with ALL matches every scope.
        return ElementNames.ALL.equals(scope) || f.length() == 0 || ElementNames.ALL.equals(f) || f.equals(scope);
    }
}
