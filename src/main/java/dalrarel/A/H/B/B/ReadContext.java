package dalrarel.A.H.B.B;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Node;

import app.collections.GraphFlags;

/**
 * The state of a read run: the graph, the element being read (the current object: a node, an
 * edge or the graph, with the node whose nested graph holds it) and the nodes by their ids.
 */
public class ReadContext {
    private final ReadRegistry registry;
    private final GraphFlags graph;
    /**
     * The stacks and the node table are shared, not copied, with contexts made by the protected
     * constructor, so pushes and ids made through a ParseContext change the run's state.
     */
    private final LinkedList objects;
    /**
     * Stack of enclosing nodes with its top at the front; each push needs one pop.
     */
    private final LinkedList parents;
    private final java.util.Map nodes;

    public ReadContext(ReadRegistry registry, GraphFlags graph) {
        this.registry = registry;
        this.graph = graph;
        this.objects = new LinkedList();
        this.parents = new LinkedList();
        this.nodes = new java.util.HashMap();
    }

    /** A context of the same run as the given one. */
    protected ReadContext(ReadContext context) {
        // Same registry, graph and state as the given context; a subclass adds only its own
        // properties.
        registry = context.registry;
        graph = context.graph;
        objects = context.objects;
        parents = context.parents;
        nodes = context.nodes;
    }

    public GraphFlags getGraph() {
        return graph;
    }

    public Object getCurrentObject() {
        return objects.isEmpty() ? null : objects.getFirst();
    }

    public void pushCurrentObject(Object o) {
        objects.addFirst(o);
    }

    public void popCurrentObject() {
        // Throws NoSuchElementException when nothing has been pushed.
        objects.removeFirst();
    }

    /** The node whose nested graph is being read; null at the top level. */
    public app.collections.Node getParentNode() {
        return parents.isEmpty() ? null : (app.collections.Node) parents.getFirst();
    }

    public void pushParentNode(app.collections.Node node) {
        parents.addFirst(node);
    }

    public void popParentNode() {
        parents.removeFirst();
    }

    /** The node read with the id; null when there is none. */
    public app.collections.Node getNode(String id) {
        return (app.collections.Node) nodes.get(id);
    }

    public void putNode(String id, app.collections.Node node) {
        // Ids are matched exactly as strings; putting an id again replaces its node.
        nodes.put(id, node);
    }

    public Object lookup(Class type) {
        return registry.lookup(type);
    }

    public Object getProperty(String key) {
        // Reads only the registry's properties; ParseContext overrides this to put its own
        // properties on top.
        return registry.getProperty(key);
    }

    /**
     * Reads the XML node with the first of the registry's readers, most recently added first,
     * that gives a result; the given context is the one the reader sees.
     */
    public Object deserialize(ReadContext context, Node node, Class targetType) throws ReadException {
        List readers = registry.getSerializers();
        // Walks from the end, so the most recently added reader wins.
        for (int i = readers.size() - 1; i >= 0; i--) {
            // The event carries the given context, so a ParseContext's properties reach the
            // reader; this context is only the source.
            ReadEvent e = new ReadEvent(this, context, node, targetType);
            ((ReadHandler) readers.get(i)).read(e);
            // A reader that sets a null result still counts as having given a result.
            if (e.hasResult()) {
                return e.getResult();
            }
        }
        // Reached when no reader gave a result, including when there are no readers.
        throw new ReadException("no reader for " + node.getNodeName());
    }
}
