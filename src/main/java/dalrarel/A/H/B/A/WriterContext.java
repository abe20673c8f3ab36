package dalrarel.A.H.B.A;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.collections.GraphFlags;

/**
 * The state of a write run: the XML writer, the graph, the element being written (the current
 * object: a node, an edge or the graph) and the ids written for nodes and edges.
 */
public class WriterContext {
    private final WriteRegistry registry;
    private final XmlWriter writer;
    private final GraphFlags graph;
    /**
     * A stack with its top at the front. Push and pop bracket each nested element, so after a pop
     * the enclosing element is current again.
     */
    private final LinkedList objects = new LinkedList();
    /**
     * Keyed by the node or edge object itself; setting an id again replaces the old one.
     */
    private final Map ids = new HashMap();

    public WriterContext(WriteRegistry registry, XmlWriter writer, GraphFlags graph) {
        this.registry = registry;
        this.writer = writer;
        this.graph = graph;
    }

    public XmlWriter getWriter() {
        return writer;
    }

    public GraphFlags getGraph() {
        return graph;
    }

    public Object getCurrentObject() {
        // Null when nothing has been pushed.
        return objects.isEmpty() ? null : objects.getFirst();
    }

    public void pushCurrentObject(Object o) {
        objects.addFirst(o);
    }

    public void popCurrentObject() {
        // Throws NoSuchElementException when nothing has been pushed; each push needs exactly one
        // pop.
        objects.removeFirst();
    }

    public Object lookup(Class type) {
        return registry.lookup(type);
    }

    public Object getProperty(String key) {
        return registry.getProperty(key);
    }

    /** The id written for the node or edge; null when it has not been given one. */
    public String getId(Object element) {
        return (String) ids.get(element);
    }

    public void setId(Object element, String id) {
        ids.put(element, id);
    }

    /**
     * Writes the object at the current place with the first of the registry's writers, most
     * recently added first, that handles it.
     */
    public void writeObject(Object item) throws WriteException {
        List serializers = registry.getSerializers();
        // Walks from the end, so later writers override earlier ones for the same kind of item.
        for (int i = serializers.size() - 1; i >= 0; i--) {
            // A fresh event for each writer, so the handled flag never carries over from one
            // writer to the next.
            WriteEvent e = new WriteEvent(this, this, item);
            ((ElementWriter) serializers.get(i)).writeResource(e);
            if (e.isHandled()) {
                return;
            }
        }
        // Reached when no writer handled the item, including when there are no writers at all.
        throw new WriteException("no writer for " + (item == null ? "null" : item.getClass().getName()));
    }
}
