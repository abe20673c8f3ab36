/*
 * Configures GraphML reading and writing of graphs with realizers, labels, ports, folder and group
 * nodes and embedded resources. The constructor fills two front-inserted realizer serializer lists
 * and registers read and write handlers that consult those lists, plus a default serializer, when
 * each event arrives. The protected add* hooks, called with a graph and a registry, then install
 * query handlers, writer factories, serializers, lookups, listeners and properties, many of them
 * only for Graph2D graphs. Resources travel through shared lookups: on write, ResourceWriterList
 * collects objects and ResourcesElementWriter emits them as numbered Resource elements. On read,
 * ResourcesElementParser fills ResourceRegistry, which deserializes each entry the first time it
 * is requested.
 */
package dalrarel.graphml.resources;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import dalrarel.A.H.NameEscaper;
import dalrarel.A.H.B.BinaryCodec;
import dalrarel.A.H.B.ElementNames;
import dalrarel.A.H.B.ResourceSetupBase;
import dalrarel.A.H.B.A.ElementSerializer;
import dalrarel.A.H.B.A.ElementWriter;
import dalrarel.A.H.B.A.ElementWriterFactory;
import dalrarel.A.H.B.A.ElementWriterRegistrar;
import dalrarel.A.H.B.A.SerializationType;
import dalrarel.A.H.B.A.WriteContextEvent;
import dalrarel.A.H.B.A.WriteEvent;
import dalrarel.A.H.B.A.WriteException;
import dalrarel.A.H.B.A.WriteListener;
import dalrarel.A.H.B.A.WriteRegistry;
import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.A.WriteException;
import dalrarel.A.H.B.A.XmlAttribute;
import dalrarel.A.H.B.A.XmlWriter;
import dalrarel.A.H.B.B.DataReader;
import dalrarel.A.H.B.B.GraphElementFactory;
import dalrarel.A.H.B.B.NodeLocator;
import dalrarel.A.H.B.B.ParseContext;
import dalrarel.A.H.B.B.ParseEvent;
import dalrarel.A.H.B.B.ParseListener;
import dalrarel.A.H.B.B.QueryHandler;
import dalrarel.A.H.B.B.QueryInput;
import dalrarel.A.H.B.B.ReadContext;
import dalrarel.A.H.B.B.ReadEvent;
import dalrarel.A.H.B.B.ReadException;
import dalrarel.A.H.B.B.ReadHandler;
import dalrarel.A.H.B.B.ReadPrecedence;
import dalrarel.A.H.B.B.ReadRegistry;
import dalrarel.A.H.B.D.*;

import dalrarel.dropsupport.EdgeLabel;
import dalrarel.A.J.GenericEdgeRealizer;
import dalrarel.A.J.GenericNodeRealizer;
import dalrarel.dropsupport.Graph2D;
import dalrarel.layout.labeling.LabelModel;
import dalrarel.dropsupport.NodeLabel;
import dalrarel.A.J.RA;
import dalrarel.A.J.PortLocationModel;
import dalrarel.A.J.StyleSerializers;
import dalrarel.view.realizer.ConstraintSolver;
import dalrarel.A.J.ports.PortConfigurationSerializer;
import app.collections.Edge;
import app.collections.GraphFlags;
import dalrarel.graph.util.Preloader;
import dalrarel.dropsupport.EdgeRealizer;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.layout.labeling.LabelModel.Serializer;

/**
 * Registers the read and write handlers, serializers, lookups and properties
 * needed for GraphML IO of graphs and their embedded resources.
 */
public class GraphMLResourceSetup extends ResourceSetupBase {
  
  /**
   * Node realizer serializers, newest at index 0. The read and write handlers registered by the
   * constructor iterate this live list at each event, so later add or remove calls change what
   * they pick. Field initializers run before the constructor body, so the list exists when
   * registerRealizerSerializers fills it.
   */
  private List nodeRealizerSerializers = new LinkedList();
  /**
   * Edge counterpart of nodeRealizerSerializers, with the same front-insertion order and the same
   * live use by the edge read and write handlers.
   */
  private List edgeRealizerSerializers = new LinkedList();

  /**
   * Registers the hierarchy data writer, the resource writer list and the resource name coder as lookups.
   */
  protected void addWriteHandlers(GraphFlags graph, WriteRegistry registry) {
    super.addWriteHandlers(graph, registry);
    // Null unless the graph is a Graph2D with a hierarchy manager; only then is the writer
    // published as a lookup under the lazily loaded dalrarel.A.H.B.A.d class.
    dalrarel.A.H.B.A.d hierarchyWriter = createHierarchyData(graph, registry);
    if (hierarchyWriter != null) {
      registry.addLookup((dataWriterClass == null ? (dataWriterClass = classForName("dalrarel.A.H.B.A.d")) : dataWriterClass), hierarchyWriter);
    }
    // createResourcesWriter checks for this lookup and ResourcesElementWriter drains it, so
    // without it no Resources element is written.
    registry.addLookup((resourceWriterRegistryClass == null ? (resourceWriterRegistryClass = classForName("dalrarel.A.H.B.D.a")) : resourceWriterRegistryClass), new ResourceWriterList());
    // The same codec type is registered on the read side in addReadLookups, so names escaped on
    // write are unescaped on read.
    registry.addLookup((resourceNameCoderClass == null ? (resourceNameCoderClass = classForName("dalrarel.A.H.B.F")) : resourceNameCoderClass), new ResourceNameCodec());
  }

  /**
   * Returns a HierarchyDataWriter only for a Graph2D that has a hierarchy manager; every other
   * graph yields null, which addWriteHandlers treats as no lookup.
   */
  protected dalrarel.A.H.B.A.d createHierarchyData(GraphFlags graph, WriteRegistry registry) {
    if (graph instanceof Graph2D) {
      ConstraintSolver hierarchyManager = ConstraintSolver.getHierarchyManager(graph);
      if (hierarchyManager != null) {
        return new HierarchyDataWriter(hierarchyManager, graph);
      }
    }
    return null;
  }

  /**
   * Creates a new resource setup with default serializers.
   */
  public GraphMLResourceSetup() {
    // The lists are filled first, but the handlers registered next only read them when an event
    // arrives, not at registration. registerRealizerSerializers is overridable, and an override
    // called from here runs before a subclass's own field initializers.
    registerRealizerSerializers();
    registerRealizerWriters();
    registerRealizerReaders();
  }

  protected void addReadHandlers(GraphFlags graph, ReadRegistry registry) {
    super.addReadHandlers(graph, registry);
    // Type, element, data and realizer query handlers apply only to Graph2D graphs; the resources
    // query handler is added for any graph.
    if (graph instanceof Graph2D) {
      registry.addQueryHandler(createTypeQueryHandler());
      registry.addQueryHandler(createElementQueryHandler());
      registry.addQueryHandler(createDataQueryHandler());
      registry.addQueryHandler(createRealizerQueryHandler());
    }
    registry.addQueryHandler(createResourceQueryHandler());
  }

  protected QueryHandler createRealizerQueryHandler() {
    return new QueryHandler() {
      // Three readers are tried in order: S, then PathQueryReader, then LabelQueryReader. Each
      // checks isHandled first, so the earliest one whose accepts call succeeds keeps the input
      // and the later ones are skipped.
      public void onQueryInputHandler(QueryInput input) {
        S portReader = new S();
        if (!input.isHandled() && portReader.accepts(input.getElement())) {
          input.setHandler(portReader);
        }
        PathQueryReader pathQueryReader = new PathQueryReader();
        if (!input.isHandled() && pathQueryReader.accepts(input.getElement())) {
          input.setHandler(pathQueryReader);
        }
        LabelQueryReader labelQueryReader = new LabelQueryReader();
        if (!input.isHandled() && labelQueryReader.accepts(input.getElement())) {
          input.setHandler(labelQueryReader);
        }
      }
    };
  }

  protected QueryHandler createTypeQueryHandler() {
    return new QueryHandler() {
      public void onQueryInputHandler(QueryInput input) {
        final Element element = input.getElement();
        AttributeQueryReader adapter = new AttributeQueryReader();
        // The adapter is used only for elements in scope ElementNames.ALL whose attribute map it
        // accepts, and only when no earlier handler has claimed the input.
        if (!input.isHandled()
            && ResourceSetupBase.matchesScope(element, ElementNames.ALL)
            && adapter.accepts(element.getAttributes())) {
          input.setHandler(adapter);
        }
      }
    };
  }

  protected QueryHandler createElementQueryHandler() {
    return new QueryHandler() {
      public void onQueryInputHandler(QueryInput input) {
        Element element = input.getElement();
        GraphQueryReader graphQueryReader = new GraphQueryReader();
        // A fresh reader is created for every query and installed only if no handler has claimed
        // the input yet.
        if (!input.isHandled() && graphQueryReader.accepts(element)) {
          input.setHandler(graphQueryReader);
        }
      }
    };

  }

  protected QueryHandler createDataQueryHandler() {
    return new QueryHandler() {
      public void onQueryInputHandler(QueryInput input) {
        Element element = input.getElement();
        PortQueryReader portQueryReader = new PortQueryReader();
        // Same pattern as the element query handler: a new reader per query, installed only while
        // the input is unclaimed.
        if (!input.isHandled() && portQueryReader.accepts(element)) {
          input.setHandler(portQueryReader);
        }
      }
    };
  }

  protected QueryHandler createResourceQueryHandler() {
    return new QueryHandler() {
      public void onQueryInputHandler(QueryInput input) {
        Element element = input.getElement();
        ResourcesElementParser resourceDataReader = new ResourcesElementParser();
        // Claims elements whose yfiles.type attribute is resources, the value
        // ResourcesElementWriter.getDataAttributes writes.
        if (!input.isHandled() && resourceDataReader.isResourcesElement(element)) {
          input.setHandler(resourceDataReader);
        }
      }
    };
  }

  protected void addWriteDefaults(GraphFlags graph, WriteRegistry registry) {
    super.addWriteDefaults(graph, registry);
    // Realizer, realizer data and resource data writer factories apply only to Graph2D graphs. The
    // resources writer factory is added for every graph, but it registers its writer only when the
    // lookup exists.
    if (graph instanceof Graph2D) {
      registry.addWriterFactory(createRealizerWriters());
      registry.addWriterFactory(createRealizerDataWriters());
      registry.addWriterFactory(createResourceDataWriters());
    }
    registry.addWriterFactory(createResourcesWriter());
  }

  protected ElementWriterFactory createResourcesWriter() {
    return new ElementWriterFactory() {
      public void register(ElementWriterRegistrar registrar) {
        // the resources element is only written when a resource writer list is available
        if (registrar.getContext().lookup(resourceWriterRegistryClass == null ? (resourceWriterRegistryClass = classForName("dalrarel.A.H.B.D.a")) : resourceWriterRegistryClass) != null) {
          // Registered under ElementNames.GRAPHML, matching the for attribute value graphml that
          // ResourcesElementWriter reports.
          registrar.addWriter(new ResourcesElementWriter(), ElementNames.GRAPHML);
        }
      }
    };
  }

  protected ElementWriterFactory createResourceDataWriters() {
    return new ElementWriterFactory() {
      public void register(ElementWriterRegistrar registrar) {
        registrar.addWriter(new EdgeSerializer(), ElementNames.EDGE);
        registrar.addWriter(new ArrowSerializer(), ElementNames.EDGE);
        registrar.addWriter(new BendSerializer(), ElementNames.EDGE);
      }
    };
  }

  protected ElementWriterFactory createRealizerDataWriters() {
    return new ElementWriterFactory() {
      public void register(ElementWriterRegistrar registrar) {
        registrar.addWriter(new FolderTypeWriter(), ElementNames.NODE);
      }
    };
  }

  protected ElementWriterFactory createRealizerWriters() {
    return new ElementWriterFactory() {
      public void register(ElementWriterRegistrar registrar) {
        registrar.addWriter(new ResourceNodeSerializer(), ElementNames.GRAPH);
      }
    };
  }

  protected void addReadSerializers(GraphFlags graph, ReadRegistry registry) {
    super.addReadSerializers(graph, registry);
    // The same eleven serializers are registered in addWriteSerializers, so the two lists have to
    // be changed together to keep reading and writing symmetric.
    registry.addSerializer(new PropertyWriter());
    registry.addSerializer(new ColorSerializers.ColorWriter());
    registry.addSerializer(new ColorSerializers.ColorReader());
    registry.addSerializer(new ValueSerializers.GraphReader());
    registry.addSerializer(new ValueSerializers.NodeReader());
    registry.addSerializer(new ValueSerializers.EdgeReader());
    registry.addSerializer(new ValueSerializers.LabelReader());
    registry.addSerializer(new ValueSerializers.PortReader());
    registry.addSerializer(new ValueSerializers.GroupReader());
    registry.addSerializer(new ValueSerializers.ArrowReader());
    registry.addSerializer(new ValueSerializers.ColorReader());
  }

  protected void addWriteSerializers(GraphFlags graph, WriteRegistry registry) {
    super.addWriteSerializers(graph, registry);
    registry.addSerializer(new PropertyWriter());
    registry.addSerializer(new ColorSerializers.ColorWriter());
    registry.addSerializer(new ColorSerializers.ColorReader());
    registry.addSerializer(new ValueSerializers.GraphReader());
    registry.addSerializer(new ValueSerializers.NodeReader());
    registry.addSerializer(new ValueSerializers.EdgeReader());
    registry.addSerializer(new ValueSerializers.LabelReader());
    registry.addSerializer(new ValueSerializers.PortReader());
    registry.addSerializer(new ValueSerializers.GroupReader());
    registry.addSerializer(new ValueSerializers.ArrowReader());
    registry.addSerializer(new ValueSerializers.ColorReader());
  }

  private void registerRealizerReaders() {
    try {
      // StyleSerializers.Serializer, PortLocationModel.Serializer and the label model Serializer
      // are cast to ReadHandler here and to ElementWriter in registerRealizerWriters, so one class
      // serves each side.
      super.addDeserializer((ReadHandler) new StyleSerializers.Serializer());
      super.addDeserializer(new C());
      super.addDeserializer(new C.ModelReader());
      super.addDeserializer(new D());
      super.addDeserializer(new D.ModelReader());
      super.addDeserializer(new D.ParameterReader());
      super.addDeserializer(new D.StyleReader());
      super.addDeserializer(new D.IconReader());
      super.addDeserializer(new PortConfigurationSerializer.Reader());
      super.addDeserializer((ReadHandler) new PortLocationModel.Serializer());
      // Serializer here is the imported LabelModel.Serializer from the layout labeling package.
      super.addDeserializer((ReadHandler) new Serializer());
      // default node realizer serializer
      super.addDeserializer(new ReadHandler() {
        public void read(ReadEvent event) throws ReadException {
          ReadContext context = event.getContext();
          Node node = event.getNode();
          // A new ParseContext wraps the read context for each event; the skip-assignment flag
          // below is read from it.
          ParseContext parseContext = new ParseContext(context);
          NodeRealizerSerializer serializer = NodeRealizerSerializers.getDefault();
          // && binds tighter than ||, so the default serializer runs either when it can handle the
          // node, or when the target type is exactly NodeRealizer and IGNORE_UNKNOWN_REALIZERS is
          // set (addReadProperties sets it to true). The second case makes it a fallback for
          // realizer elements it does not recognize.
          if (event.getTargetType() == (nodeRealizerClass == null ? (nodeRealizerClass = classForName("dalrarel.dropsupport.NodeRealizer")) : nodeRealizerClass)
              && ProcessingFlags.isSet(context, "y.io.graphml.input.DeserializationProperties.IGNORE_UNKNOWN_REALIZERS")
              || serializer.canHandle(node, parseContext)) {
            NodeRealizer realizer = serializer.createRealizerInstance(node, parseContext);
            Object item = context.getCurrentObject();
            GraphFlags graph = context.getGraph();
            // The realizer is attached to the current graph node before parse runs. This is
            // skipped when SKIP_REALIZER_ASSIGNMENT is set or the current object is not a node of
            // a Graph2D; either way the realizer becomes the event result.
            if (!ProcessingFlags.isSet(parseContext, NodeRealizerOptions.SKIP_REALIZER_ASSIGNMENT) && item instanceof app.collections.Node && graph instanceof Graph2D) {
              app.collections.Node graphNode = (app.collections.Node) item;
              ((Graph2D) graph).setRealizer(graphNode, realizer);
            }
            serializer.parse(realizer, node, parseContext);
            event.setResult(realizer);
          }
        }
      });
      // default edge realizer serializer
      super.addDeserializer(new ReadHandler() {
        public void read(ReadEvent event) throws ReadException {
          ReadContext context = event.getContext();
          Node node = event.getNode();
          ParseContext parseContext = new ParseContext(context);
          EdgeRealizerSerializer serializer = EdgeRealizerSerializers.getDefault();
          // Same precedence as the node handler: the default edge serializer also takes any node
          // when the target type is exactly EdgeRealizer and unknown realizers are ignored.
          if (event.getTargetType() == (edgeRealizerClass == null ? (edgeRealizerClass = classForName("dalrarel.dropsupport.EdgeRealizer")) : edgeRealizerClass)
              && ProcessingFlags.isSet(context, "y.io.graphml.input.DeserializationProperties.IGNORE_UNKNOWN_REALIZERS")
              || serializer.canHandle(node, parseContext)) {
            EdgeRealizer realizer = serializer.createRealizerInstance(node, parseContext);
            Object item = context.getCurrentObject();
            GraphFlags graph = context.getGraph();
            // The realizer is assigned to the current edge before parsing. Assignment is skipped
            // under SKIP_REALIZER_ASSIGNMENT or outside a Graph2D.
            if (!ProcessingFlags.isSet(parseContext, EdgeRealizerOptions.SKIP_REALIZER_ASSIGNMENT) && item instanceof Edge && graph instanceof Graph2D) {
              Edge edge = (Edge) item;
              ((Graph2D) graph).setRealizer(edge, realizer);
            }
            serializer.parse(realizer, node, parseContext);
            event.setResult(realizer);
          }
        }
      });
      // installed node realizer serializers, most recently added first
      super.addDeserializer(new ReadHandler() {
        public void read(ReadEvent event) throws ReadException {
          ReadContext context = event.getContext();
          Node node = event.getNode();
          ParseContext parseContext = new ParseContext(context);
          // Walks the installed node serializers front to back. The first whose canHandle accepts
          // the node creates, attaches and parses the realizer, and the break ends the search; if
          // none accepts, the event gets no result. Example: if P and then Q were added and both
          // accept, Q is used because it sits at index 0.
          for (Iterator iterator = nodeRealizerSerializers.iterator(); iterator.hasNext();) {
            NodeRealizerSerializer serializer = (NodeRealizerSerializer) iterator.next();
            if (!serializer.canHandle(node, parseContext)) {
              continue;
            }
            NodeRealizer realizer = serializer.createRealizerInstance(node, parseContext);
            Object item = context.getCurrentObject();
            GraphFlags graph = context.getGraph();
            if (!ProcessingFlags.isSet(parseContext, NodeRealizerOptions.SKIP_REALIZER_ASSIGNMENT) && item instanceof app.collections.Node && graph instanceof Graph2D) {
              app.collections.Node graphNode = (app.collections.Node) item;
              ((Graph2D) graph).setRealizer(graphNode, realizer);
            }
            serializer.parse(realizer, node, parseContext);
            event.setResult(realizer);
            break;
          }
        }
      });
      // installed edge realizer serializers, most recently added first
      super.addDeserializer(new ReadHandler() {
        public void read(ReadEvent event) throws ReadException {
          ReadContext context = event.getContext();
          Node node = event.getNode();
          ParseContext parseContext = new ParseContext(context);
          // Edge version of the loop above: the first accepting serializer in newest-first order
          // wins, and no match leaves the event without a result.
          for (Iterator iterator = edgeRealizerSerializers.iterator(); iterator.hasNext();) {
            EdgeRealizerSerializer serializer = (EdgeRealizerSerializer) iterator.next();
            if (!serializer.canHandle(node, parseContext)) {
              continue;
            }
            EdgeRealizer realizer = serializer.createRealizerInstance(node, parseContext);
            Object item = context.getCurrentObject();
            GraphFlags graph = context.getGraph();
            if (!ProcessingFlags.isSet(parseContext, EdgeRealizerOptions.SKIP_REALIZER_ASSIGNMENT) && item instanceof Edge && graph instanceof Graph2D) {
              Edge edge = (Edge) item;
              ((Graph2D) graph).setRealizer(edge, realizer);
            }
            serializer.parse(realizer, node, parseContext);
            event.setResult(realizer);
            break;
          }
        }
      });
    } catch (Throwable thrown) {
      // rethrow passes any Throwable on unchanged, checked ones included, without wrapping. The
      // throw keyword only satisfies the compiler, since rethrow never returns.
      throw rethrow(thrown);
    }
  }

  private void registerRealizerWriters() {
    try {
      // Writer-side twins of the reader registrations, in the same order, with the same three
      // classes cast to ElementWriter.
      super.addSerializer((ElementWriter) new StyleSerializers.Serializer());
      super.addSerializer(new EdgeLabelWriter());
      super.addSerializer(new EdgeLabelWriter.ModelWriter());
      super.addSerializer(new NodeLabelWriter());
      super.addSerializer(new NodeLabelWriter.ModelWriter());
      super.addSerializer(new NodeLabelWriter.ParameterWriter());
      super.addSerializer(new NodeLabelWriter.StyleWriter());
      super.addSerializer(new NodeLabelWriter.IconWriter());
      super.addSerializer(new PortConfigurationSerializer.Writer());
      super.addSerializer((ElementWriter) new PortLocationModel.Serializer());
      super.addSerializer((ElementWriter) new Serializer());
      // default node realizer serializer
      super.addSerializer(new ElementWriter() {
        public void writeResource(WriteEvent event) throws WriteException {
          WriterContext context = event.getContext();
          Object item = event.getItem();
          // Only NodeRealizer items are considered; any other item leaves the event unhandled.
          if (item instanceof NodeRealizer) {
            NodeRealizer realizer = (NodeRealizer) item;
            XmlWriter writer = context.getWriter();
            NodeRealizerSerializer serializer = NodeRealizerSerializers.getDefault();
            if (serializer.canHandle(realizer, context)) {
              // Attributes are written right after the start element and before write emits
              // content, because XML requires attributes before any child content.
              writer.writeStartElement(serializer.getNamespacePrefix(), serializer.getName(), serializer.getNamespaceURI());
              serializer.writeAttributes(realizer, writer, context);
              serializer.write(realizer, writer, context);
              writer.writeEndElement();
              // Handled is set only after the element is closed. When canHandle refuses, nothing
              // is written and the event stays unhandled.
              event.setHandled(true);
            }
          }
        }
      });
      // default edge realizer serializer
      super.addSerializer(new ElementWriter() {
        public void writeResource(WriteEvent event) throws WriteException {
          WriterContext context = event.getContext();
          Object item = event.getItem();
          // Edge variant of the default writer: only EdgeRealizer items, written with the default
          // edge serializer's element name and namespace.
          if (item instanceof EdgeRealizer) {
            EdgeRealizer realizer = (EdgeRealizer) item;
            XmlWriter writer = context.getWriter();
            EdgeRealizerSerializer serializer = EdgeRealizerSerializers.getDefault();
            if (serializer.canHandle(realizer, context)) {
              writer.writeStartElement(serializer.getNamespacePrefix(), serializer.getName(), serializer.getNamespaceURI());
              serializer.writeAttributes(realizer, writer, context);
              serializer.write(realizer, writer, context);
              writer.writeEndElement();
              event.setHandled(true);
            }
          }
        }
      });
      // installed node realizer serializers, most recently added first
      super.addSerializer(new ElementWriter() {
        public void writeResource(WriteEvent event) throws WriteException {
          WriterContext context = event.getContext();
          Object item = event.getItem();
          if (item instanceof NodeRealizer) {
            NodeRealizer realizer = (NodeRealizer) item;
            XmlWriter writer = context.getWriter();
            // The do-while advances until a serializer accepts the realizer; running out of
            // serializers returns without writing anything or marking the event handled. Example:
            // with the list [P, Q] where only Q accepts, P is skipped and Q writes the element.
            Iterator iterator = nodeRealizerSerializers.iterator();
            NodeRealizerSerializer serializer;
            do {
              if (!iterator.hasNext()) {
                return;
              }
              serializer = (NodeRealizerSerializer) iterator.next();
            } while (!serializer.canHandle(realizer, context));
            writer.writeStartElement(serializer.getNamespacePrefix(), serializer.getName(), serializer.getNamespaceURI());
            serializer.writeAttributes(realizer, writer, context);
            serializer.write(realizer, writer, context);
            writer.writeEndElement();
            event.setHandled(true);
          }
        }
      });
      // installed edge realizer serializers, most recently added first
      super.addSerializer(new ElementWriter() {
        public void writeResource(WriteEvent event) throws WriteException {
          WriterContext context = event.getContext();
          Object item = event.getItem();
          if (item instanceof EdgeRealizer) {
            EdgeRealizer realizer = (EdgeRealizer) item;
            XmlWriter writer = context.getWriter();
            // Same newest-first search as the node writer; no accepting edge serializer means
            // nothing is written.
            Iterator iterator = edgeRealizerSerializers.iterator();
            EdgeRealizerSerializer serializer;
            do {
              if (!iterator.hasNext()) {
                return;
              }
              serializer = (EdgeRealizerSerializer) iterator.next();
            } while (!serializer.canHandle(realizer, context));
            writer.writeStartElement(serializer.getNamespacePrefix(), serializer.getName(), serializer.getNamespaceURI());
            serializer.writeAttributes(realizer, writer, context);
            serializer.write(realizer, writer, context);
            writer.writeEndElement();
            event.setHandled(true);
          }
        }
      });
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Registers the resource registry, the configuration post processors and the resource name coder as lookups.
   */
  protected void addReadLookups(GraphFlags graph, ReadRegistry registry) {
    super.addReadLookups(graph, registry);
    // ResourcesElementParser.parseData fills this ResourceRegistry and getResource reads it; both
    // find it through this lookup under the dalrarel.A.H.B.D.V class.
    registry.addLookup((resourceProviderClass == null ? (resourceProviderClass = classForName("dalrarel.A.H.B.D.V")) : resourceProviderClass), new ResourceRegistry());
    registry.addLookup((genericNodeRealizerPostprocessorClass == null ? (genericNodeRealizerPostprocessorClass = classForName("dalrarel.A.H.B.D.Y$_A")) : genericNodeRealizerPostprocessorClass), new Y._A() {
      public void postProcess(Node node, GenericNodeRealizer realizer, ReadContext context) {
        // Only element nodes are inspected. DOM getAttribute returns an empty string for an absent
        // attribute, so the length check also skips elements without a configuration.
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          String attribute = ((Element) node).getAttribute("configuration");
          if (attribute.length() > 0) {
            GenericNodeRealizer.Factory factory = GenericNodeRealizer.getFactory();
            // An unknown name is logged, registered with the factory's default configuration and
            // set on the realizer, so reading continues and later lookups of that name succeed.
            // Example: a configuration named Fancy missing from the factory becomes mapped to
            // createDefaultConfiguration's result. Known names are left untouched here.
            if (!factory.getAvailableConfigurations().contains(attribute)) {
              Preloader.log((Object) ("Configuration " + attribute + " not found, substituting default configuration"));
              factory.addConfiguration(attribute, factory.createDefaultConfiguration());
              realizer.setConfiguration(attribute);
            }
          }
        }
      }
    });
    // Same substitution for generic edge realizers, using GenericEdgeRealizer's factory.
    registry.addLookup((genericEdgeRealizerPostprocessorClass == null ? (genericEdgeRealizerPostprocessorClass = classForName("dalrarel.A.H.B.D.__$_A")) : genericEdgeRealizerPostprocessorClass), new __._A() {
      public void postProcess(Node node, GenericEdgeRealizer realizer, ReadContext context) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          String attribute = ((Element) node).getAttribute("configuration");
          if (attribute.length() > 0) {
            GenericEdgeRealizer.Factory factory = GenericEdgeRealizer.getFactory();
            if (!factory.getAvailableConfigurations().contains(attribute)) {
              Preloader.log((Object) ("Configuration " + attribute + " not found, substituting default configuration"));
              factory.addConfiguration(attribute, factory.createDefaultConfiguration());
              realizer.setConfiguration(attribute);
            }
          }
        }
      }
    });
    // Same substitution for RA objects, using RA.getFactory and setting the configuration on the
    // RA.
    registry.addLookup((nodePortPostprocessorClass == null ? (nodePortPostprocessorClass = classForName("dalrarel.A.H.B.D.S$_A")) : nodePortPostprocessorClass), new S._A() {
      public void postProcess(RA port, Node node, ReadContext context) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          String attribute = ((Element) node).getAttribute("configuration");
          if (attribute.length() > 0) {
            RA.PortConfigurations factory = RA.getFactory();
            if (!factory.getAvailableConfigurations().contains(attribute)) {
              Preloader.log((Object) ("Configuration " + attribute + " not found, substituting default configuration"));
              factory.addConfiguration(attribute, factory.createDefaultConfiguration());
              port.setConfiguration(attribute);
            }
          }
        }
      }
    });
    // Same substitution for node labels via NodeLabel.getFactory. The factory type is
    // dalrarel.dropsupport.LabelModel.Factory, not the imported layout LabelModel.
    registry.addLookup((nodeLabelPostprocessorClass == null ? (nodeLabelPostprocessorClass = classForName("dalrarel.A.H.B.D.D$_E")) : nodeLabelPostprocessorClass), new D._E() {
      public void postProcess(NodeLabel label, Node node, ReadContext context) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          String attribute = ((Element) node).getAttribute("configuration");
          if (attribute.length() > 0) {
            dalrarel.dropsupport.LabelModel.Factory factory = NodeLabel.getFactory();
            if (!factory.getAvailableConfigurations().contains(attribute)) {
              Preloader.log((Object) ("Configuration " + attribute + " not found, substituting default configuration"));
              factory.addConfiguration(attribute, factory.createDefaultConfiguration());
              label.setConfiguration(attribute);
            }
          }
        }
      }
    });
    // Edge label variant, using EdgeLabel.getFactory.
    registry.addLookup((edgeLabelPostprocessorClass == null ? (edgeLabelPostprocessorClass = classForName("dalrarel.A.H.B.D.C$_C")) : edgeLabelPostprocessorClass), new C._C() {
      public void postProcess(EdgeLabel label, Node node, ReadContext context) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          String attribute = ((Element) node).getAttribute("configuration");
          if (attribute.length() > 0) {
            dalrarel.dropsupport.LabelModel.Factory factory = EdgeLabel.getFactory();
            if (!factory.getAvailableConfigurations().contains(attribute)) {
              Preloader.log((Object) ("Configuration " + attribute + " not found, substituting default configuration"));
              factory.addConfiguration(attribute, factory.createDefaultConfiguration());
              label.setConfiguration(attribute);
            }
          }
        }
      }
    });
    // Mirrors the write-side codec registration in addWriteHandlers.
    registry.addLookup((resourceNameCoderClass == null ? (resourceNameCoderClass = classForName("dalrarel.A.H.B.F")) : resourceNameCoderClass), new ResourceNameCodec());
  }

  /**
   * Marks folder and group nodes with the "yfiles.foldertype" attribute.
   */
  protected void addWriteListeners(GraphFlags graph, WriteRegistry registry) {
    super.addWriteListeners(graph, registry);
    registry.getEventSupport().addWriteListener(new WriteListener() {
      public void onElementWriting(WriteContextEvent event) {
        // Runs as each element is written. Without a hierarchy manager, or when the current object
        // is not a node, no attribute is added.
        ConstraintSolver hierarchyManager = ConstraintSolver.getHierarchyManager(event.getContext().getGraph());
        if (hierarchyManager != null) {
          Object item = event.getContext().getCurrentObject();
          if (item instanceof app.collections.Node) {
            app.collections.Node node = (app.collections.Node) item;
            if (hierarchyManager.isFolderNode(node)) {
              // onNodeParsing in addReadListeners turns the folder and group values into
              // IS_FOLDER_NODE and IS_GROUP_NODE. With NodeRealizerOptions.state at 0, a folder
              // node returns here and never also receives the group value.
              event.getContext().getWriter().writeAttribute("yfiles.foldertype", "folder");
              if (NodeRealizerOptions.state == 0) {
                return;
              }
            }
            if (hierarchyManager.isGroupNode(node)) {
              event.getContext().getWriter().writeAttribute("yfiles.foldertype", "group");
            }
          }
        }
      }
    });
    // A DefaultWriteLookup is published under the dalrarel.A.H.B.A.L class for any graph,
    // independent of the hierarchy manager check above.
    registry.addLookup((folderDataClass == null ? (folderDataClass = classForName("dalrarel.A.H.B.A.L")) : folderDataClass), new DefaultWriteLookup());
  }

  /**
   * Handles the folder type of nodes and the ports stored in the creation properties.
   */
  protected void addReadListeners(GraphFlags graph, ReadRegistry registry) {
    super.addReadListeners(graph, registry);
    registry.getEventSupport().addParseListener(new ParseListener() {
      public void onNodeParsing(ParseEvent event) {
        // Without a creation properties lookup, the folder type attribute is ignored. A missing
        // attribute reads as an empty string and matches neither value.
        dalrarel.A.H.B.B.M properties = (dalrarel.A.H.B.B.M) event.getContext().lookup(creationPropertiesClass == null ? (creationPropertiesClass = classForName("dalrarel.A.H.B.B.M")) : creationPropertiesClass);
        if (properties != null) {
          String attribute = event.getElement().getAttribute("yfiles.foldertype");
          if ("folder".equals(attribute)) {
            properties.put("y.io.graphml.input.CreationPropertyKeys.IS_FOLDER_NODE", Boolean.TRUE);
            if (NodeRealizerOptions.state == 0) {
              return;
            }
          }
          if ("group".equals(attribute)) {
            properties.put("y.io.graphml.input.CreationPropertyKeys.IS_GROUP_NODE", Boolean.TRUE);
          }
        }
      }

      public void onNodeCreated(ParseEvent event) {
        int flowState = NodeRealizerOptions.state;
        ReadContext context = event.getContext();
        if (context.getGraph() instanceof Graph2D) {
          dalrarel.A.H.B.B.M properties = (dalrarel.A.H.B.B.M) context.lookup(creationPropertiesClass == null ? (creationPropertiesClass = classForName("dalrarel.A.H.B.B.M")) : creationPropertiesClass);
          if (properties != null) {
            // NODE_PORTS is used only when it holds a non-empty Collection. Its elements are cast
            // to RA, which is a precondition on whatever put them there.
            Object ports = properties.get("y.io.graphml.input.CreationPropertyKeys.NODE_PORTS");
            if (ports instanceof Collection) {
              Collection portCollection = (Collection) ports;
              if (!portCollection.isEmpty()) {
                Graph2D graph = (Graph2D) context.getGraph();
                app.collections.Node node = (app.collections.Node) context.getCurrentObject();
                for (Iterator iterator = portCollection.iterator(); iterator.hasNext();) {
                  RA port = (RA) iterator.next();
                  // only ports that are not yet bound to a realizer are added
                  if (port.getRealizer() == null) {
                    // Each unbound RA is added to the realizer of the current node. With
                    // NodeRealizerOptions.state at 0, the loop continues over every element.
                    graph.getRealizer(node).addPort(port);
                    if (flowState != 0) {
                      return;
                    }
                  }
                }
                return;
              }
            }
          }
        }
      }

      public void onEdgeCreated(ParseEvent event) {
        int flowState = NodeRealizerOptions.state;
        ReadContext context = event.getContext();
        if (context.getGraph() instanceof Graph2D) {
          dalrarel.A.H.B.B.M properties = (dalrarel.A.H.B.B.M) context.lookup(creationPropertiesClass == null ? (creationPropertiesClass = classForName("dalrarel.A.H.B.B.M")) : creationPropertiesClass);
          if (properties != null) {
            Graph2D graph = (Graph2D) context.getGraph();
            Edge edge = (Edge) context.getCurrentObject();
            ConstraintSolver hierarchyManager = graph.getHierarchyManager();
            Object sourcePort = properties.get("y.io.graphml.input.CreationPropertyKeys.SOURCE_PORT");
            // ports of inter-edges are kept in the inter-edge data, keyed by the real end node
            sourcePortBlock:
            if (sourcePort instanceof RA) {
              // A direct bind happens when there is no hierarchy manager, the edge is not an
              // inter-edge, or getRealSource equals edge.source(). With NodeRealizerOptions.state
              // at 0, the labeled break then skips the inter-edge storage.
              if (hierarchyManager == null || !hierarchyManager.isInterEdge(edge) || hierarchyManager.getRealSource(edge) == edge.source()) {
                ((RA) sourcePort).bindSourcePort(graph.getRealizer(edge));
                if (flowState == 0) {
                  break sourcePortBlock;
                }
              }
              Map portMap = (Map) hierarchyManager.getInterEdgeData(edge).getData("HierarchyManager.InterEdgeData.SOURCE_PORT");
              if (portMap == null) {
                // The map is created on first use and stored back into the inter-edge data, so
                // later ports for the same edge reuse it under another real-source key.
                portMap = new HashMap();
                hierarchyManager.getInterEdgeData(edge).setData("HierarchyManager.InterEdgeData.SOURCE_PORT", portMap);
              }
              portMap.put(hierarchyManager.getRealSource(edge), sourcePort);
            }
            Object targetPort = properties.get("y.io.graphml.input.CreationPropertyKeys.TARGET_PORT");
            if (targetPort instanceof RA) {
              // The target side mirrors the source side with getRealTarget, bindTargetPort and the
              // TARGET_PORT key. The return after a direct bind ends the method, because the
              // target block is the last step.
              if (hierarchyManager == null || !hierarchyManager.isInterEdge(edge) || hierarchyManager.getRealTarget(edge) == edge.target()) {
                ((RA) targetPort).bindTargetPort(graph.getRealizer(edge));
                if (flowState == 0) {
                  return;
                }
              }
              Map portMap = (Map) hierarchyManager.getInterEdgeData(edge).getData("HierarchyManager.InterEdgeData.TARGET_PORT");
              if (portMap == null) {
                portMap = new HashMap();
                hierarchyManager.getInterEdgeData(edge).setData("HierarchyManager.InterEdgeData.TARGET_PORT", portMap);
              }
              portMap.put(hierarchyManager.getRealTarget(edge), targetPort);
            }
          }
        }
      }
    });
  }

  protected GraphElementFactory createGraphElementFactory(ReadRegistry registry, GraphFlags graph) {
    if (graph instanceof Graph2D) {
      // Hierarchy-aware Graph2D graphs get HierarchicGraphElementFactory, other Graph2D graphs
      // Graph2DElementFactory, and any other graph the base class's factory.
      if (ConstraintSolver.getHierarchyManager(graph) != null) {
        return new HierarchicGraphElementFactory();
      }
      return new Graph2DElementFactory();
    }
    return super.createGraphElementFactory(registry, graph);
  }

  protected void registerRealizerSerializers() {
    // Each call inserts at the front of the list chosen by the argument's static type, so later
    // additions here are consulted before earlier ones. A subclass can override this to replace
    // the default set.
    addRealizerSerializer(new ShapeNodeRealizerSerializer());
    addRealizerSerializer(new ImageNodeRealizerSerializer());
    addRealizerSerializer(new GroupNodeRealizerSerializer());
    addRealizerSerializer(new Y());
    addRealizerSerializer(new PolyLineEdgeRealizerSerializer());
    addRealizerSerializer(new ArcEdgeRealizerSerializer());
    addRealizerSerializer(new BezierEdgeRealizerSerializer());
    addRealizerSerializer(new SplineEdgeRealizerSerializer());
    addRealizerSerializer(new QuadCurveEdgeRealizerSerializer());
    addRealizerSerializer(new GenericGroupNodeRealizerSerializer());
    addRealizerSerializer(new TableGroupNodeRealizerSerializer());
    addRealizerSerializer(new ProxyShapeNodeRealizerSerializer());
    addRealizerSerializer(new __());
    addRealizerSerializer(new SVGNodeRealizerSerializer());
  }

  protected void addWriteProperties(GraphFlags graph, WriteRegistry registry) {
    super.addWriteProperties(graph, registry);
    // With this flag set, ImageResourceWriter logs and drops an image whose PNG encoding fails
    // instead of throwing.
    registry.setProperty("y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS", Boolean.TRUE);
  }

  protected void addReadProperties(GraphFlags graph, ReadRegistry registry) {
    super.addReadProperties(graph, registry);
    // IGNORE_UNKNOWN_REALIZERS lets the default realizer reader handlers take nodes targeted at
    // NodeRealizer or EdgeRealizer even when canHandle refuses them. IGNORE_RESOURCE_ERRORS makes
    // ImageResourceReader return null for an unreadable embedded image.
    registry.setProperty("y.io.graphml.input.DeserializationProperties.IGNORE_UNKNOWN_REALIZERS", Boolean.TRUE);
    registry.setProperty("y.io.graphml.input.DeserializationProperties.IGNORE_RESOURCE_ERRORS", Boolean.TRUE);
    registry.setProperty("y.io.graphml.graph2d.PostprocessorInputHandler.IGNORE_POSTPROCESSOR_ERRORS", Boolean.TRUE);
  }

  /**
   * Installs a serializer for a node realizer type.
   * 
   * The most recently added serializer is considered first.
   * 
   * @param serializer the serializer to add.
   */
  public void addRealizerSerializer(NodeRealizerSerializer serializer) {
    if (serializer == null) throw new IllegalArgumentException("serializer may not be null");
    // Front insertion gives newest-first order. Adding the same instance twice keeps two entries,
    // and the first one found is used.
    nodeRealizerSerializers.add(0, serializer);
  }

  /**
   * Installs a serializer for an edge realizer type.
   * 
   * The most recently added serializer is considered first.
   * 
   * @param serializer the serializer to add.
   */
  public void addRealizerSerializer(EdgeRealizerSerializer serializer) {
    if (serializer == null) throw new IllegalArgumentException("serializer may not be null");
    // Same null check and newest-first insertion as the node overload.
    edgeRealizerSerializers.add(0, serializer);
  }

  /**
   * Removes a serializer for a node realizer type.
   * 
   * @param serializer the serializer to remove.
   */
  public void removeRealizerSerializer(NodeRealizerSerializer serializer) {
    // List.remove drops only the first equal element: a serializer added twice stays registered
    // once, and an unknown one is ignored.
    nodeRealizerSerializers.remove(serializer);
  }

  /**
   * Removes a serializer for an edge realizer type.
   * 
   * @param serializer the serializer to remove.
   */
  public void removeRealizerSerializer(EdgeRealizerSerializer serializer) {
    // Same single-occurrence removal as the node overload.
    edgeRealizerSerializers.remove(serializer);
  }
  /**
   * Lazily filled caches for classForName. Each use site loads its class the first time and reuses
   * the field afterwards.
   */
  static Class dataWriterClass;
  static Class resourceWriterRegistryClass;
  static Class resourceNameCoderClass;
  static Class nodeRealizerClass;
  static Class edgeRealizerClass;
  static Class resourceProviderClass;
  static Class genericNodeRealizerPostprocessorClass;
  static Class genericEdgeRealizerPostprocessorClass;
  static Class nodePortPostprocessorClass;
  static Class nodeLabelPostprocessorClass;
  static Class edgeLabelPostprocessorClass;
  static Class folderDataClass;
  static Class creationPropertiesClass;

  /**
   * Turns a missing class into NoClassDefFoundError carrying the original message. The error is
   * unchecked, so the caching expressions can sit inside ordinary expressions.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * The cast to the type variable T is erased, so the throw passes any Throwable through unchanged
   * and no throws clause is needed for checked exceptions. The RuntimeException return type only
   * lets callers write throw rethrow(x).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Resource name coder that escapes and unescapes resource names.
   */
  private static class ResourceNameCodec implements dalrarel.A.H.B.F {
    /**
     * Encoding and decoding both delegate to NameEscaper; the context arguments are not used.
     */
    public String encodeName(String name, WriterContext writer) {
      return NameEscaper.encode(name);
    }

    public String decodeName(String name, ReadContext context) {
      return NameEscaper.decode(name);
    }
  }

  /**
   * Reads images that are embedded as encoded text in GraphML resources.
   */
  static final class ImageResourceReader implements ReadHandler {
    /**
     * Single shared instance, so its cached screen fields are shared by every caller of
     * getInstance.
     */
    private static final ImageResourceReader INSTANCE = new ImageResourceReader();

    /**
     * Cached graphics environment and its default screen configuration. createOptimizedImage
     * refreshes both when the local environment object changes.
     */
    private GraphicsEnvironment screenEnvironment;
    private GraphicsConfiguration screenConfiguration;

    private ImageResourceReader() {
    }

    public static ImageResourceReader getInstance() {
      return INSTANCE;
    }

    protected Object decodeImageNode(Node current, ReadContext ctx) throws ReadException {
      if (current == null) {
        return null;
      }
      // BinaryCodec turns the text node's value into bytes, which ImageIO reads in whatever format
      // it recognizes.
      String data = current.getNodeValue();
      byte[] imageBuffer = BinaryCodec.decode(data);
      BufferedImage bufferedImage = null;
      ByteArrayInputStream imageIn = null;
      try {
        imageIn = new ByteArrayInputStream(imageBuffer);
        bufferedImage = ImageIO.read(imageIn);
        // A headless environment has no screen device, so the decoded image is returned without
        // conversion.
        if (GraphicsEnvironment.isHeadless()) {
          return bufferedImage;
        }
        try {
          // ImageIO.read yields null for unrecognized data. Then getWidth throws, the catch logs
          // it and returns the null raw image, so the result is null whether headless or not.
          return createOptimizedImage(bufferedImage.getWidth(null), bufferedImage.getHeight(null), bufferedImage);
        } catch (Exception e) {
          Preloader.log((Object) ("Creating optimized image failed, returning raw image IO image: " + e.getMessage()));
          return bufferedImage;
        }
      } catch (IOException e) {
        String msg = "Cannot load image from embedded location: " + e.getMessage();
        // addReadProperties sets this flag to true; it turns an IOException into a logged null
        // result, and without it the read fails with ReadException.
        if (ProcessingFlags.isSet(ctx, "y.io.graphml.input.DeserializationProperties.IGNORE_RESOURCE_ERRORS")) {
          // ignore unreadable resources
          Preloader.log((Object) (msg + ", ignoring"));
          return null;
        } else {
          throw new ReadException(msg, e);
        }
      } finally {
        if (imageIn != null) {
          try {
            imageIn.close();
          } catch (IOException ex) {
            // ignore, not recoverable
          }
        }
      }
    }

    protected Image createOptimizedImage(int width, int height, BufferedImage img) {
      GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
      // The cached configuration is reused while the environment is the same object. The default
      // screen device is queried only on first use or after the environment changes.
      if (screenEnvironment != env || screenConfiguration == null) {
        screenEnvironment = env;
        GraphicsDevice device = screenEnvironment.getDefaultScreenDevice();
        screenConfiguration = device.getDefaultConfiguration();
      }
      // The compatible image takes the source's transparency mode, so alpha survives the
      // conversion.
      BufferedImage image = screenConfiguration.createCompatibleImage(width, height, img.getColorModel().getTransparency());
      Graphics2D g = (Graphics2D) image.getGraphics();
      try {
        // Clearing with fully transparent white before drawing keeps pixels the source leaves
        // uncovered transparent instead of opaque. The finally block disposes the graphics even if
        // drawing throws.
        Color transparentWhite = new Color(255, 255, 255, 0);
        g.setBackground(transparentWhite);
        g.clearRect(0, 0, width, height);
        g.drawImage(img, 0, 0, null);
      } finally {
        g.dispose();
      }
      return image;
    }

    public void read(ReadEvent event) throws ReadException {
      Node current = event.getNode();
      // Only a text node is decoded; for any other node type the event gets no result.
      if (current.getNodeType() == Node.TEXT_NODE) {
        Object result = decodeImageNode(current, event.getContext());
        event.setResult(result);
      }
    }
  }

  /**
   * Writes images as encoded PNG data.
   */
  static final class ImageResourceWriter implements ElementWriter {
    private static final ImageResourceWriter INSTANCE = new ImageResourceWriter();

    private ImageResourceWriter() {
    }

    public static ImageResourceWriter getInstance() {
      return INSTANCE;
    }

    protected void writeImageData(Image image, XmlWriter writer, WriterContext ctx) throws WriteException {
      String base64ImageData = null;
      // draw the image into a buffered image that can be written as PNG
      ImageWriter imgWriter = (ImageWriter) ImageIO.getImageWritersBySuffix("png").next();
      if (imgWriter != null) {
        // TYPE_INT_ARGB keeps the alpha channel, and copying into this canvas gives the PNG writer
        // a BufferedImage whatever Image subclass was passed in.
        BufferedImage canvas = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics g = canvas.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream ims = null;
        try {
          // The PNG bytes collect in memory, and BinaryCodec turns them into the text that
          // ImageResourceReader decodes with BinaryCodec.decode.
          ims = ImageIO.createImageOutputStream(out);
          imgWriter.setOutput(ims);
          imgWriter.write(canvas);
          base64ImageData = BinaryCodec.encode(out.toByteArray());
        } catch (IOException e) {
          // Checks the output IGNORE_UNKNOWN_REALIZERS flag, which addWriteProperties sets to
          // true. With it, an encoding failure writes no text; without it, the write aborts with
          // WriteException.
          if (ProcessingFlags.isSet(ctx, "y.io.graphml.output.SerializationProperties.IGNORE_UNKNOWN_REALIZERS")) {
            Preloader.log((Object) ("Unable to encode image resource: " + e.getMessage()));
            base64ImageData = null;
          } else {
            throw new WriteException("Error serializing image content", e);
          }
        } finally {
          try {
            if (ims != null) {
              ims.close();
            }
          } catch (IOException ignored) {
            // ignored
          }
        }
      }
      // When encoding failed, no text is emitted and the enclosing element stays empty.
      if (base64ImageData != null) {
        writer.writeText(base64ImageData);
      }
    }

    public void writeResource(WriteEvent event) throws WriteException {
      Object data = event.getItem();
      if (data instanceof Image) {
        // Only Image items are handled; the event's writer receives the encoded text.
        writeImageData((Image) data, event.getWriter(), event.getContext());
        event.setHandled(true);
      }
    }
  }

  /**
   * Reads the resources element of a GraphML file and hands each resource element to the
   * resource registry.
   * 
   * @see GraphMLResourceSetup#createResourceQueryHandler()
   */
  private static class ResourcesElementParser implements DataReader {

    /**
     * Scans every attribute, lowercases each name to compare it with yfiles.type, and keeps the
     * value of the last match. Only the exact lowercase value resources qualifies. Example:
     * YFILES.TYPE='resources' matches, yfiles.type='Resources' does not.
     */
    public boolean isResourcesElement(Element element) {
      int flowState = NodeRealizerOptions.state;
      NamedNodeMap eMap = element.getAttributes();
      String type = null;
      boolean applies;
      for (int i = 0; i < eMap.getLength(); i++) {
        Node attribute = eMap.item(i);
        applies = "yfiles.type".equals(attribute.getNodeName().toLowerCase());
        if (flowState != 0) {
          return applies;
        }
        if (applies) {
          type = attribute.getNodeValue();
        }
      }
      if (type != null && "resources".equals(type)) {
        return true;
      } else {
        return false;
      }
    }

    public ReadPrecedence getPrecedence() {
      return ReadPrecedence.DEFAULT;
    }

    /**
     * Does nothing, so a graph without a resources element simply leaves the registry empty.
     */
    public void applyDefault(ReadContext ctx) {
    }

    public void parseData(ReadContext ctx, Node element) {
      int flowState = NodeRealizerOptions.state;
      // Without a registry lookup, which addReadLookups registers, the element is ignored.
      final V registry = (V) ctx.lookup(resourceProviderClass == null ? (resourceProviderClass = classForName("dalrarel.A.H.B.D.V")) : resourceProviderClass);
      if (registry != null) {
        Node aData = null;
        // Only the first Resources child in the namespace compared below is used; the break stops
        // the scan at it.
        for (int i = 0; i < element.getChildNodes().getLength(); i++) {
          Node saxElement = element.getChildNodes().item(i);
          if (flowState != 0) {
            return;
          }
          if (saxElement.getNodeType() == Node.ELEMENT_NODE) {
            if ("Resources".equals(saxElement.getLocalName())) {
              if ("http://www.yworks.com/xml/graphml".equals(saxElement.getNamespaceURI())) {
                aData = saxElement;
                break;
              }
            }
          }
        }
        if (aData == null) return; // no optional resources
        NodeList resources = aData.getChildNodes();
        for (int i = 0; i < resources.getLength(); i++) {
          Node resource = resources.item(i);
          if (resource.getNodeType() == Node.ELEMENT_NODE) {
            if ("Resource".equals(resource.getLocalName())) {
              if ("http://www.yworks.com/xml/graphml".equals(resource.getNamespaceURI())) {
                // Each Resource element is registered under its id attribute. With
                // ResourceRegistry, a repeated id replaces the earlier element because putResource
                // overwrites the map entry.
                String id = resource.getAttributes().getNamedItem("id").getNodeValue();
                registry.putResource(id, resource);
              }
            }
          }
          if (flowState != 0) {
            return;
          }
        }
      }
    }
  }

  /**
   * Writes the resources entry in the GraphML file. The resources entry contains a Data element that 
   * stores generic resources of this graph.
   * 
   * @see GraphMLResourceSetup#createResourcesWriter()
   */
  private static class ResourcesElementWriter implements ElementSerializer {
    public SerializationType getSerializationType() {
      return SerializationType.XML;
    }

    /**
     * The yfiles.type value resources is what ResourcesElementParser.isResourcesElement looks for
     * when reading.
     */
    public Collection getDataAttributes() {
      Collection dataAttributes = new ArrayList();
      dataAttributes.add(new XmlAttribute("yfiles.type", null, "resources"));
      dataAttributes.add(new XmlAttribute("for", null, "graphml"));
      return dataAttributes;
    }

    public Collection getChildElements() {
      // Resources are not Nested
      return new ArrayList();
    }

    /**
     * Returns false for every context.
     */
    public boolean shouldSerialize(WriterContext context) {
      return false;
    }

    public void writeResources(WriterContext context) throws WriteException {
      XmlWriter writer = context.getWriter();

      // The Resources element is written even when no registry lookup exists, in which case it
      // stays empty.
      writer.writeStartElement("Resources", "http://www.yworks.com/xml/graphml");
      a registry = (a) context.lookup(resourceWriterRegistryClass == null ? (resourceWriterRegistryClass = classForName("dalrarel.A.H.B.D.a")) : resourceWriterRegistryClass);
      if (registry != null) {
        // writes out all resources of this graph
        registry.writeEntries(context, writer);
      }

      writer.writeEndElement();
    }

    public void writeChildren(WriterContext context) {
    // children not supported
    }
  }

  /**
   * Stores the resource elements read from a GraphML file by id and deserializes them on first access.
   */
  private static class ResourceRegistry implements V {

    /**
     * Maps each resource id to an entry holding its DOM element, its decoded value and a loaded
     * flag.
     */
    private HashMap resources = new HashMap();

    public Object getResource(String path, ReadHandler serializer, Class additionalTypeInfo, ReadContext ctx) throws ReadException {
      // An unknown path returns null without creating an entry.
      ResourceRegistryEntry entry = (ResourceRegistryEntry) resources.get(path);
      if (entry == null) {
        return null;
      }

      // Decoding happens once per entry. The first call that finds a data node stores the value
      // and sets loaded, and later calls return it whatever handler or type they pass. If
      // NodeLocator finds no data node, null is returned and loaded stays false, so the next call
      // searches again.
      if (!entry.loaded) {
        Node aData = NodeLocator.findDataNode(entry.node);
        if (aData == null) {
          entry.value = null;
          return null;
        }
        // A supplied handler's result is used when it sets one; if it sets none, the value stays
        // null but is still marked loaded. Without a handler, ctx.deserialize gets the data node
        // and additionalTypeInfo.
        if (serializer != null) {
          ReadEvent evnt = new ReadEvent(this, ctx, aData, additionalTypeInfo);
          serializer.read(evnt);
          if (evnt.hasResult()) {
            entry.value = evnt.getResult();
            if (NodeRealizerOptions.state != 0) {
              entry.value = ctx.deserialize(ctx, aData, additionalTypeInfo);
            }
          }
        } else {
          entry.value = ctx.deserialize(ctx, aData, additionalTypeInfo);
        }

        entry.loaded = true;
      }
      return entry.value;
    }

    /**
     * Replaces any entry already stored under the same path, which resets it to unloaded.
     */
    public void putResource(String path, Node resource) {
      ResourceRegistryEntry registryEntry = new ResourceRegistryEntry();
      registryEntry.node = resource;
      resources.put(path, registryEntry);
    }

    private static class ResourceRegistryEntry {
      private Object value;
      private Node node;
      private boolean loaded;
    }
  }

  /**
   * Resource writer registry that keeps its entries in a sequential list and assigns each
   * resource a numeric id and an optional type.
   */
  private static class ResourceWriterList implements a {

    /**
     * Last id handed out; the pre-increment in addEntry makes ids start at 1.
     */
    private int nextId;

    /**
     * Keyed by the resource object with HashMap equality, so equal objects share one entry and one
     * id.
     */
    private HashMap entriesByKey = new HashMap();
    /**
     * Entries in insertion order, which is also the order in which writeEntries emits them.
     */
    private List entries = new LinkedList();

    public ResourceEntry addEntry(Object data, ElementWriter writer) {
      return addEntry(data, writer, null);
    }
    
    public ResourceEntry addEntry(Object data, ElementWriter writer, String type) {
      // A resource already present returns its existing entry unchanged, ignoring the new writer
      // and type. Example: adding image X, then Y, then X again yields ids 1, 2 and 1.
      if (containsEntry(data)) {
        return (ResourceEntry) entriesByKey.get(data);
      }

      nextId++;
      String id = String.valueOf(nextId);
      ResourceWriterEntry entry = new ResourceWriterEntry(id, type, writer, data);
      entriesByKey.put(data, entry);
      entries.add(entry);
      return entry;
    }

    public Collection getEntries() {
      // Returns the live list, not a copy.
      return entries;
    }

    public boolean containsEntry(Object object) {
      return entriesByKey.containsKey(object);
    }

    public void writeEntries(WriterContext ctx, XmlWriter writer) throws WriteException {
      int flowState = NodeRealizerOptions.state;
      int i = 0;
      // The outer loop repeats until every entry has been written, including entries added while
      // writing; i counts the entries written so far.
      while (i < entries.size()) {
        // serialize the new resources, that may have been added to the registries meanwhile.
        for (Iterator iter = (new LinkedList(entries)).listIterator(i); iter.hasNext();) {
          // Iterating a copy from index i lets writers call addEntry during the pass without
          // disturbing this iterator, and the next outer pass picks up the additions. Example:
          // with entries 1 and 2, writing 1 adds 3; this pass ends at i = 2, and since 2 < 3 a new
          // copy starting at index 2 writes entry 3.
          ResourceEntry entry = (ResourceEntry) iter.next();
          ElementWriter serializer = entry.getWriter();
          writer.writeStartElement("Resource", "http://www.yworks.com/xml/graphml");
          // This id attribute is the key ResourcesElementParser later passes to putResource.
          writer.writeAttribute("id", entry.getId());
          String type = entry.getType();
          if (flowState != 0) {
            return;
          }
          if (type != null && type.length() > 0) {
            writer.writeAttribute("type", type);
          }
          // An entry without its own ElementWriter is handed to the context's generic writeObject.
          if (serializer != null) {
            serializer.writeResource(new WriteEvent(this, ctx, entry.getResource()));
            if (flowState != 0) {
              ctx.writeObject(entry.getResource());
            }
          } else {
            ctx.writeObject(entry.getResource());
          }
          writer.writeEndElement();
          i++;
          if (flowState != 0) {
            return;
          }
        }
      }
    }

    /**
     * One resource entry: its id, optional type, writer and the object itself. The fields are set
     * only in the constructor.
     */
    private static class ResourceWriterEntry implements ResourceEntry {
      private String id;
      private ElementWriter writer;
      private String type;
      private Object resource;

      public String getType() {
        return type;
      }

      public ResourceWriterEntry(String id, String type, ElementWriter writer, Object resource) {
        this.resource = resource;
        this.id = id;
        this.writer = writer;
        this.type = type;
      }

      public String getId() {
        return id;
      }

      public ElementWriter getWriter() {
        return writer;
      }

      public Object getResource() {
        return resource;
      }
    }
  }
}
