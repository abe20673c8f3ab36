/*
 * Turns a graph into a GraphML document and reads one back, with the writers, readers and lookups
 * that the setup registers for each run. Writing numbers each registered writer as key "d0", "d1"
 * and so on, gives every node and edge an id before any element is written, then writes the graph
 * tree recursively. Reading keeps its state in a Run: the keys that have a reader, the nodes
 * created with their ids, and the edge elements put off until every node exists. Both directions
 * keep a stack of current objects on the context, and every push is paired with a pop so that data
 * readers and writers see the element they belong to.
 */
package dalrarel.A.H.B;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap;
import dalrarel.A.H.B.A.ElementSerializer;
import dalrarel.A.H.B.A.ElementWriterFactory;
import dalrarel.A.H.B.A.ElementWriterRegistrar;
import dalrarel.A.H.B.A.L;
import dalrarel.A.H.B.A.WriteException;
import dalrarel.A.H.B.A.WriteRegistry;
import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.A.XmlAttribute;
import dalrarel.A.H.B.A.XmlWriter;
import dalrarel.A.H.B.A.d;
import dalrarel.A.H.B.B.DataReader;
import dalrarel.A.H.B.B.GraphElementFactory;
import dalrarel.A.H.B.B.M;
import dalrarel.A.H.B.B.ParseEventSupport;
import dalrarel.A.H.B.B.QueryHandler;
import dalrarel.A.H.B.B.QueryInput;
import dalrarel.A.H.B.B.ReadContext;
import dalrarel.A.H.B.B.ReadException;
import dalrarel.A.H.B.B.ReadRegistry;

/**
 * Reads and writes graphs as GraphML with the handlers of a resource setup.
 * <p>
 * Writing declares a key for each data writer the setup's factories register, then writes the
 * graph: each node (with a nested graph of its children when the setup gives a grouping, see
 * {@link d}) and each edge with its data; data of the document element (such as resources) ends
 * the document. Reading asks the setup's query handlers for the reader of each key, reads the
 * document's own data first (so that resources are known), then creates the nodes, graph by
 * graph, and the edges, reading the data of each in the order of the readers' precedence. The
 * ids of the nodes read are put on the graph under {@link L#NODE_ID_DPKEY}.
 */
public class GraphMLHandler {
    /**
     * Supplies the registries for each run through configureWrite and configureRead, and decides
     * which keys match a scope.
     */
    private final ResourceSetupBase setup;

    public GraphMLHandler(ResourceSetupBase setup) {
        this.setup = setup;
    }

    // ---- writing

    public void write(GraphFlags graph, OutputStream out) throws WriteException {
        WriteRegistry registry = new WriteRegistry();
        setup.configureWrite(graph, registry);
        // Registering the registry under its own class lets fireWriting reach its event support
        // through the context alone.
        registry.addLookup(WriteRegistry.class, registry);
        XmlWriter writer = new XmlWriter();
        WriterContext context = new WriterContext(registry, writer, graph);
        ElementWriterRegistrar registrar = new ElementWriterRegistrar(context);
        for (Iterator it = registry.getWriterFactories().iterator(); it.hasNext();) {
            ((ElementWriterFactory) it.next()).register(registrar);
        }
        writer.writeStartElement(ElementNames.GRAPHML, ElementNames.GRAPHML_NS);
        // The position of a writer in the registrar is its key id; writeData builds the same "d" +
        // i, so three writers declare d0, d1 and d2.
        for (int i = 0; i < registrar.size(); i++) {
            writer.writeStartElement(ElementNames.KEY, ElementNames.GRAPHML_NS);
            writer.writeAttribute("id", "d" + i);
            writer.writeAttribute("for", registrar.getScope(i));
            for (Iterator it = registrar.getWriter(i).getDataAttributes().iterator(); it.hasNext();) {
                writer.writeAttribute((XmlAttribute) it.next());
            }
            writer.writeEndElement();
        }
        // The graph is the current object for the data of the document element, both before the
        // graph (early) and after it (late); it is popped at the end.
        context.pushCurrentObject(graph);
        writeData(context, registrar, ElementNames.GRAPHML, true);
        L ids = (L) context.lookup(L.class);
        d hierarchy = (d) context.lookup(d.class);
        // counts[0] numbers nodes and counts[1] edges; without an id lookup they get "n0", "n1" …
        // and "e0", "e1" …. The ids are set before writing so that edges can name their ends
        // wherever those nodes sit in the tree.
        int[] counts = new int[2];
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            context.setId(nc.node(), ids != null ? ids.getId(nc.node(), counts[0], context) : "n" + counts[0]);
            counts[0]++;
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            context.setId(ec.edge(), ids != null ? ids.getId(ec.edge(), counts[1], context) : "e" + counts[1]);
            counts[1]++;
        }
        // The top graph has the id "G" and no parent node.
        writeGraph(context, registrar, hierarchy, null, "G");
        writeData(context, registrar, ElementNames.GRAPHML, false);
        context.popCurrentObject();
        writer.writeEndElement();
        writer.writeTo(out);
    }

    private void writeGraph(WriterContext context, ElementWriterRegistrar registrar, d hierarchy, Node parent, String id)
            throws WriteException {
        XmlWriter writer = context.getWriter();
        GraphFlags graph = context.getGraph();
        writer.writeStartElement(ElementNames.GRAPH, ElementNames.GRAPHML_NS);
        writer.writeAttribute("id", id);
        writer.writeAttribute("edgedefault", "directed");
        // Only the top graph writes graph data; nested graphs hold nothing but nodes.
        if (parent == null) {
            context.pushCurrentObject(graph);
            fireWriting(context);
            writeData(context, registrar, ElementNames.GRAPH, true);
            writeData(context, registrar, ElementNames.GRAPH, false);
            context.popCurrentObject();
        }
        NodeCursor nodes = hierarchy != null ? hierarchy.getChildren(parent) : graph.nodes();
        for (; nodes.ok(); nodes.next()) {
            Node n = nodes.node();
            writer.writeStartElement(ElementNames.NODE, ElementNames.GRAPHML_NS);
            writer.writeAttribute("id", context.getId(n));
            context.pushCurrentObject(n);
            fireWriting(context);
            writeData(context, registrar, ElementNames.NODE, true);
            // The nested graph lies between the early and the late data of its node, and its id is
            // the node's id plus ":", so node "n3" holds graph "n3:".
            if (hierarchy != null && hierarchy.getChildren(n).ok()) {
                writeGraph(context, registrar, hierarchy, n, context.getId(n) + ":");
            }
            writeData(context, registrar, ElementNames.NODE, false);
            context.popCurrentObject();
            writer.writeEndElement();
        }
        if (parent == null) {
            // Every edge is written in the top graph, even when its ends are nested nodes.
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                writer.writeStartElement(ElementNames.EDGE, ElementNames.GRAPHML_NS);
                writer.writeAttribute("id", context.getId(e));
                writer.writeAttribute("source", context.getId(e.source()));
                writer.writeAttribute("target", context.getId(e.target()));
                context.pushCurrentObject(e);
                fireWriting(context);
                writeData(context, registrar, ElementNames.EDGE, true);
                writeData(context, registrar, ElementNames.EDGE, false);
                context.popCurrentObject();
                writer.writeEndElement();
            }
        }
        writer.writeEndElement();
    }

    private static void fireWriting(WriterContext context) {
        ((WriteRegistry) context.lookup(WriteRegistry.class)).getEventSupport().fireElementWriting(context);
    }

    /** Writes the data of the scope's writers whose {@link ElementSerializer#shouldSerialize} is early. */
    private void writeData(WriterContext context, ElementWriterRegistrar registrar, String scope, boolean early)
            throws WriteException {
        XmlWriter writer = context.getWriter();
        for (int i = 0; i < registrar.size(); i++) {
            ElementSerializer s = registrar.getWriter(i);
            // A writer is written only for its exact scope, and only in the pass whose early flag
            // equals its shouldSerialize result, so over the two passes each one is written once.
            if (!scope.equals(registrar.getScope(i)) || s.shouldSerialize(context) != early) {
                continue;
            }
            writer.writeStartElement(ElementNames.DATA, ElementNames.GRAPHML_NS);
            writer.writeAttribute("key", "d" + i);
            // The element is kept so that it can be removed when the writer wrote nothing into it;
            // a document then carries no empty data elements.
            Element data = writer.getCurrentElement();
            s.writeResources(context);
            writer.writeEndElement();
            if (!data.hasChildNodes()) {
                data.getParentNode().removeChild(data);
            }
        }
    }

    // ---- reading

    public void read(GraphFlags graph, InputStream in) throws ReadException {
        ReadRegistry registry = new ReadRegistry();
        setup.configureRead(graph, registry);
        // The properties are shared through the lookup and emptied before each node and each edge
        // is read.
        M properties = new M();
        registry.addLookup(M.class, properties);
        Element root = parse(in).getDocumentElement();
        // The parser is namespace aware, so only the local name "graphml" is checked, not the
        // namespace.
        if (!ElementNames.GRAPHML.equals(root.getLocalName())) {
            throw new ReadException("not a GraphML document: " + root.getNodeName());
        }
        Run run = new Run(new ReadContext(registry, graph), registry, properties);
        List keys = XmlNodes.children(root, ElementNames.KEY);
        for (int i = 0; i < keys.size(); i++) {
            Element key = (Element) keys.get(i);
            QueryInput input = new QueryInput(run.context, key);
            // The first query handler that handles the key wins. Keys that no handler takes stay
            // out of keys and readers, and their data elements are skipped when read.
            for (Iterator it = registry.getQueryHandlers().iterator(); it.hasNext() && !input.isHandled();) {
                ((QueryHandler) it.next()).onQueryInputHandler(input);
            }
            if (input.isHandled()) {
                run.keys.put(key.getAttribute("id"), key);
                run.readers.put(key.getAttribute("id"), input.getHandler());
            }
        }
        run.context.pushCurrentObject(graph);
        // Document data is read before the graph, so that what it registers exists when nodes and
        // edges are read.
        run.readData(root, ElementNames.GRAPHML);
        List graphs = XmlNodes.children(root, ElementNames.GRAPH);
        // Only the first graph element of the document is read.
        if (!graphs.isEmpty()) {
            run.readData((Element) graphs.get(0), ElementNames.GRAPH);
            run.readGraph((Element) graphs.get(0));
        }
        run.context.popCurrentObject();
        // Edges are created after every node of every level, so that an edge may name a node that
        // is nested or comes later.
        run.readEdges();
        F codec = (F) run.context.lookup(F.class);
        NodeMap ids = graph.createNodeMap();
        for (Iterator it = run.ids.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String id = (String) entry.getValue();
            // Without a codec the ids are stored as they appear in the document.
            ids.set(entry.getKey(), codec != null ? codec.decodeName(id, run.context) : id);
        }
        graph.addDataProvider(L.NODE_ID_DPKEY, ids);
    }

    private static Document parse(InputStream in) throws ReadException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            // External general and parameter entities, external DTDs and XInclude are all turned
            // off for this parser.
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setXIncludeAware(false);
            return f.newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException e) {
            throw new ReadException("cannot parse", e);
        } catch (SAXException e) {
            throw new ReadException("not well-formed XML: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new ReadException("cannot read: " + e.getMessage(), e);
        }
    }

    /** One read run: its context, the keys and their readers, the nodes read and the edges still to read. */
    private static final class Run {
        final ReadContext context;
        final ParseEventSupport events;
        final GraphElementFactory factory;
        final M properties;
        final Map keys = new HashMap();
        final Map readers = new HashMap();
        /**
         * A linked map, so the ids keep the order in which the nodes were created.
         */
        final Map ids = new java.util.LinkedHashMap();
        /**
         * Edge elements are gathered from every graph level and read only by readEdges.
         */
        final List edges = new ArrayList();

        Run(ReadContext context, ReadRegistry registry, M properties) {
            this.context = context;
            this.events = registry.getEventSupport();
            this.factory = registry.getElementFactory();
            this.properties = properties;
        }

        void readGraph(Element graph) throws ReadException {
            for (org.w3c.dom.Node c = graph.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
                    continue;
                }
                Element e = (Element) c;
                if (ElementNames.NODE.equals(e.getLocalName())) {
                    properties.clear();
                    // The parsing event comes before the node exists; the created event follows
                    // only once its data has been read.
                    events.fireNodeParsing(context, e);
                    Node n = factory.createNode(context);
                    String id = e.getAttribute("id");
                    // Registers the id so that readEdges can find this node as the source or
                    // target of an edge.
                    context.putNode(id, n);
                    ids.put(n, id);
                    context.pushCurrentObject(n);
                    readData(e, ElementNames.NODE);
                    events.fireNodeCreated(context, e);
                    context.popCurrentObject();
                    // Only the first nested graph is read, with n pushed as parent node on the
                    // context while it is read.
                    List nested = XmlNodes.children(e, ElementNames.GRAPH);
                    if (!nested.isEmpty()) {
                        context.pushParentNode(n);
                        readGraph((Element) nested.get(0));
                        context.popParentNode();
                    }
                } else if (ElementNames.EDGE.equals(e.getLocalName())) {
                    edges.add(e);
                }
            }
        }

        void readEdges() throws ReadException {
            for (int i = 0; i < edges.size(); i++) {
                Element e = (Element) edges.get(i);
                Node source = context.getNode(e.getAttribute("source"));
                Node target = context.getNode(e.getAttribute("target"));
                // An edge naming an id that no node has stops the whole read; the nodes created so
                // far stay in the graph.
                if (source == null || target == null) {
                    throw new ReadException("edge of unknown nodes: " + e.getAttribute("source") + " " + e.getAttribute("target"));
                }
                properties.clear();
                Edge edge = factory.createEdge(context, source, target);
                context.pushCurrentObject(edge);
                readData(e, ElementNames.EDGE);
                events.fireEdgeCreated(context, e);
                context.popCurrentObject();
            }
        }

        /**
         * Reads the element's data with the readers of their keys, in the order of the readers'
         * precedence; a reader of the scope whose key has no data here applies its default.
         */
        void readData(Element element, String scope) throws ReadException {
            List data = new ArrayList();
            List seen = new ArrayList();
            // Data elements whose key has no reader are dropped here; a key used twice on one
            // element is read twice.
            for (Iterator it = XmlNodes.children(element, ElementNames.DATA).iterator(); it.hasNext();) {
                Element d = (Element) it.next();
                if (readers.containsKey(d.getAttribute("key"))) {
                    data.add(d);
                    seen.add(d.getAttribute("key"));
                }
            }
            // The sort is stable, so data of equal precedence is read in document order. A reader
            // with LAST precedence, such as the one for separate node ports, runs after the
            // realizer data of the same node.
            Collections.sort(data, new Comparator() {
                public int compare(Object a, Object b) {
                    return reader((Element) a).getPrecedence().compareTo(reader((Element) b).getPrecedence());
                }
            });
            for (int i = 0; i < data.size(); i++) {
                reader((Element) data.get(i)).parseData(context, (Element) data.get(i));
            }
            // Each key of the scope that has no data on this element gets its default applied,
            // including keys of the document element when the root is read.
            for (Iterator it = keys.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                if (!seen.contains(entry.getKey()) && ResourceSetupBase.matchesScope((Element) entry.getValue(), scope)
                        && !ElementNames.ALL.equals(scope)) {
                    ((DataReader) readers.get(entry.getKey())).applyDefault(context);
                }
            }
        }

        /**
         * Never null for the data that readData passes, since it holds only keys with a reader.
         */
        DataReader reader(Element data) {
            return (DataReader) readers.get(data.getAttribute("key"));
        }
    }
}
