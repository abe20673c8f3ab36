/*
 * Models a port on a node realizer that edge ends can be bound to, and keeps those edges, labels
 * and geometry in step with it. Binding stores the port's owner object, taken from the node
 * realizer's getPortOwner, in the edge realizer's sourceOwner or targetOwner and moves that end
 * point to the port center's offset from the node center. Finding a port from an edge runs the
 * other way, through the end realizer's findPort. Painting, hit tests, bounds, refresh and
 * user-data copying go through the port's named Configuration from the shared PortConfigurations
 * registry, with PortDefaults used for any empty slot. A port must have an owner before edges are
 * bound to it or its geometry is changed.
 */
package dalrarel.A.J;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.Node;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.Point2;
import dalrarel.A.model.ports.Portable;
import dalrarel.dropsupport.EdgeRealizer;
import dalrarel.dropsupport.Graph2D;
import dalrarel.dropsupport.GraphicsUtil;
import dalrarel.dropsupport.NodeLabel;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.dropsupport.ProxyNodeRealizer;

public class RA implements Portable {
   /**
    * Shared by all ports. Its default configuration has every slot null, so PortDefaults does all
    * the work for new ports. It is not put into the registry, so configure finds it by name only
    * if a configuration of that name is registered.
    */
   private static final PortConfigurations factory = new PortConfigurations();
   /**
    * Fallback used by contains, intersects, paint, getBounds and setBounds whenever the matching
    * configuration slot is null.
    */
   private static final PortDefaults defaults = new PortDefaults();
   /**
    * Null until setOwner is called. Helpers such as offsetFromCenter and translateCenter
    * dereference it without a check, so they need an attached port.
    */
   NodeRealizer owner;
   Locator location;
   /**
    * Never null in the shown code: the constructors take it from the default or from the copied
    * port, and configure assigns only a registered, non-null entry.
    */
   Configuration configuration;
   boolean selected;
   Object userData;
   // lazily resolved class objects of the configuration interfaces
   static Class painterClass;
   static Class containsTesterClass;
   static Class intersectsTesterClass;
   static Class boundsProviderClass;
   static Class refresherClass;
   static Class dataTransferClass;
   static Class boundsSetterClass;

   public RA() {
      this.owner = null;
      this.location = PortStyles.DEFAULT_LOCATION;
      this.configuration = getFactory().getDefaultConfiguration();
      this.selected = false;
      this.userData = null;
   }

   /**
    * The copy gets no owner and shares the locator and Configuration objects by reference. With no
    * dataTransfer the user data reference is copied as is (returning here in mode 0); otherwise
    * transfer builds the new data from the source port, its data and the new port.
    */
   public RA(RA other) {
      this.owner = null;
      this.location = other.location;
      this.configuration = other.configuration;
      this.selected = other.selected;
      if(this.configuration.dataTransfer == null) {
         this.userData = other.userData;
         if(NodeRealizer.mode == 0) {
            return;
         }
      }

      this.userData = this.configuration.dataTransfer.transfer(other, other.userData, this);
   }

   /**
    * Routes through copyOf, so every copy is built by the copy constructor.
    */
   public RA copy() {
      return this.copyOf(this);
   }

   public RA copyOf(RA other) {
      return new RA(other);
   }

   public void setOwner(NodeRealizer newOwner) {
      this.owner = newOwner;
   }

   public NodeRealizer getOwner() {
      return this.owner;
   }

   /**
    * The edge's realizer is found through the edge's graph, which realizerOf casts to Graph2D.
    */
   public void attachSource(Edge edge) {
      this.applySource(realizerOf(edge));
   }

   public void applySource(EdgeRealizer realizer) {
      applySource(this, realizer);
   }

   public static void applySource(RA port, Edge edge) {
      applySource(port, realizerOf(edge));
   }

   /**
    * In mode 0 a null port just clears sourceOwner. A port with an owner object stores it as
    * sourceOwner and sets the source point to the port's offset from the node center, e.g. port
    * center (110,50) on node center (100,40) gives (10,10). A port with no owner object ends in
    * IllegalArgumentException.
    */
   public static void applySource(RA port, EdgeRealizer realizer) {
      int mode = NodeRealizer.mode;
      if(port == null) {
         realizer.sourceOwner = null;
         if(mode == 0) {
            return;
         }
      }

      Object portOwner = getOwnerObject(port);
      if(portOwner != null) {
         realizer.sourceOwner = portOwner;
         realizer.setSourcePoint(offsetFromCenter(port));
         if(mode == 0) {
            return;
         }
      }

      throw new IllegalArgumentException("NodePort not in NodeRealizer.");
   }

   public static RA sourceOf(Edge edge) {
      return sourceOf(realizerOf(edge));
   }

   public static RA sourceOf(EdgeRealizer realizer) {
      return portOf(realizer, true);
   }

   public void attachTarget(Edge edge) {
      this.applyTarget(realizerOf(edge));
   }

   public void applyTarget(EdgeRealizer realizer) {
      applyTarget(this, realizer);
   }

   public static void applyTarget(RA port, Edge edge) {
      applyTarget(port, realizerOf(edge));
   }

   /**
    * Mirror of the source case, writing targetOwner and the target point.
    */
   public static void applyTarget(RA port, EdgeRealizer realizer) {
      int mode = NodeRealizer.mode;
      if(port == null) {
         realizer.targetOwner = null;
         if(mode == 0) {
            return;
         }
      }

      Object portOwner = getOwnerObject(port);
      if(portOwner != null) {
         realizer.targetOwner = portOwner;
         realizer.setTargetPoint(offsetFromCenter(port));
         if(mode == 0) {
            return;
         }
      }

      throw new IllegalArgumentException("NodePort not in NodeRealizer.");
   }

   public static RA targetOf(Edge edge) {
      return targetOf(realizerOf(edge));
   }

   public static RA targetOf(EdgeRealizer realizer) {
      return portOf(realizer, false);
   }

   /**
    * Reads the owner object stored for the chosen end and asks that end's node realizer to find
    * the port for it. Returns null when nothing is bound or the realizer has no edge.
    */
   private static RA portOf(EdgeRealizer realizer, boolean source) {
      Object portOwner = source?realizer.sourceOwner:realizer.targetOwner;
      return portOwner != null && realizer.getEdge() != null?((source?realizer.getSourceRealizer():realizer.getTargetRealizer()).findPort(portOwner)):null;
   }

   public EdgeCursor getIncidentEdges() {
      return this.collectEdges(true, true).cursor();
   }

   /**
    * Edges that end at this port, i.e. incoming edges only.
    */
   public EdgeCursor getTargetEdges() {
      return this.collectEdges(true, false).cursor();
   }

   /**
    * Edges that start at this port, i.e. outgoing edges only.
    */
   public EdgeCursor getSourceEdges() {
      return this.collectEdges(false, true).cursor();
   }

   // collects the edges of the owner's node that end and/or start at this port
   private EdgeList collectEdges(boolean incoming, boolean outgoing) {
      EdgeList result = new EdgeList();
      NodeRealizer realizer = this.getOwner();
      if(realizer != null) {
         Object portOwner = getOwnerObject(this);
         Node node = realizer.getNode();
         if(node != null && node.degree() > 0 && node.getGraph() != null) {
            Graph2D graph = realizer.getGraph();
            HashSet seen = new HashSet();
            EdgeCursor cursor;
            if(incoming) {
               cursor = node.inEdges();

               while(true) {
                  if(!cursor.ok()) {
                     break;
                  }

                  // An incoming edge counts only if its target end is bound to this port.
                  if(portOwner == graph.getRealizer(cursor.current()).targetOwner && seen.add(cursor.current())) {
                     result.add(cursor.current());
                  }

                  cursor.next();
               }
            }

            if(outgoing) {
               cursor = node.outEdges();

               while(true) {
                  if(!cursor.ok()) {
                     break;
                  }

                  // An outgoing edge counts only if its source end is bound to this port.
                  if(portOwner == graph.getRealizer(cursor.current()).sourceOwner && seen.add(cursor.current())) {
                     result.add(cursor.current());
                  }

                  cursor.next();
               }
            }
         }
      }

      return result;
   }

   /**
    * The port must not be null. A detached port returns at once. In mode 0, every edge bound to
    * the port is removed, then every label LabelCollector gathers for it, and only then the port
    * itself. The edge cursor walks a list built up front, so removing edges from the graph does
    * not disturb the loop.
    */
   public static void remove(RA port) {
      int mode = NodeRealizer.mode;
      NodeRealizer realizer = port.getOwner();
      if(realizer == null) {
         return;
      }

      Graph2D graph = realizer.getGraph();
      Node node = realizer.getNode();
      if(graph != null && node.degree() > 0) {
         EdgeCursor edges = port.getIncidentEdges();

         do {
            if(!edges.ok()) {
               break;
            }

            graph.removeEdge(edges.current());
            edges.next();
         } while(mode == 0);
      }

      Iterator labels = LabelCollector.collectLabels(port).iterator();

      while(labels.hasNext()) {
         NodeLabel label = (NodeLabel)labels.next();
         realizer.removeLabel(label);
         if(mode != 0) {
            return;
         }
      }

      realizer.removePort(port);
   }

   public boolean isSelected() {
      return this.selected;
   }

   /**
    * Does nothing when the value is unchanged. Otherwise it notifies the owner's graph through
    * portChanged and then the configured refresher; the default configuration has no refresher.
    */
   public void setSelected(boolean newSelected) {
      if(this.selected != newSelected) {
         this.selected = newSelected;
         NodeRealizer realizer = this.getOwner();
         if(realizer != null) {
            Graph2D graph = realizer.getGraph();
            if(graph != null) {
               graph.portChanged(this);
            }
         }

         if(this.configuration.refresher != null) {
            this.configuration.refresher.refresh(this);
         }
      }
   }

   public Locator getLocation() {
      return this.location;
   }

   /**
    * Setting a location also re-places bound edge ends and marks label offsets dirty, but only
    * while the port has an owner object.
    */
   public void setLocation(Locator newLocation) {
      this.location = newLocation;
      this.updateGeometry();
   }

   /**
    * The absolute center is computed by the locator's own strategy from this port and the locator.
    */
   public Point2 getCenter() {
      Locator locator = this.getLocation();
      return locator.getStrategy().locate(this, locator);
   }

   /**
    * Label offsets are marked dirty before edge points move, and nothing happens for a port whose
    * owner gives no owner object.
    */
   void updateGeometry() {
      if(getOwnerObject(this) != null) {
         this.markOffsetDirty();
         this.updatePortPoints();
      }

   }

   private void markOffsetDirty() {
      Iterator labels = LabelCollector.collectLabels(this).iterator();

      while(labels.hasNext()) {
         NodeLabel label = (NodeLabel)labels.next();
         label.setOffsetDirty();
      }

   }

   /**
    * The offset is computed once and written as the source point of edges starting here and the
    * target point of edges ending here. A self-loop bound at both ends gets both.
    */
   private void updatePortPoints() {
      Graph2D graph = this.getOwner().getGraph();
      if(graph != null) {
         Point2 offset = offsetFromCenter(this);
         EdgeCursor cursor = this.getSourceEdges();

         while(cursor.ok()) {
            graph.getRealizer(cursor.current()).setSourcePoint(offset);
            cursor.next();
         }

         cursor = this.getTargetEdges();

         while(cursor.ok()) {
            graph.getRealizer(cursor.current()).setTargetPoint(offset);
            cursor.next();
         }
      }

   }

   public Object getUserData() {
      return this.userData;
   }

   public void setUserData(Object data) {
      this.userData = data;
   }

   public String getConfigurationName() {
      return this.configuration.name;
   }

   /**
    * Throws IllegalArgumentException for names that are not registered; see configure.
    */
   public void setConfigurationName(String name) {
      getFactory().configure(this, name);
   }

   public static PortConfigurations getFactory() {
      return factory;
   }

   static RA portOf(Graph2D graph, Edge edge, boolean source) {
      return portOf(graph.getRealizer(edge), source);
   }

   /**
    * Needs an owned port. A center of (105,37) on a node centered at (100,40) yields (5,-3).
    */
   public static Point2 offsetFromCenter(RA port) {
      Point2 center = port.getCenter();
      NodeRealizer realizer = port.getOwner();
      return new Point2(center.getX() - realizer.getCenterX(), center.getY() - realizer.getCenterY());
   }

   /**
    * Inverse of offsetFromCenter: offset (5,-3) on node center (100,40) becomes absolute (105,37).
    * The current strategy turns it into a new locator, and setLocation then updates the bound
    * edges.
    */
   static void setCenterPoint(RA port, Point2 offset) {
      translateCenter(port, offset.getX(), offset.getY());
   }

   static void translateCenter(RA port, double dx, double dy) {
      NodeRealizer realizer = port.getOwner();
      setCenter(port, realizer.getCenterX() + dx, realizer.getCenterY() + dy);
   }

   static void setCenter(RA port, double x, double y) {
      port.setLocation(port.getLocation().getStrategy().createLocator(port.getOwner(), new Point2(x, y)));
   }

   /**
    * Copies the configured or default bounds into a new Rectangle2D.Double.
    */
   static Rectangle2D getBoundsOf(RA port) {
      NodeRectangle bounds = port.getBounds();
      return new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
   }

   /**
    * This object, not the port, is what edge realizers store as their source or target owner. It
    * is null for a detached port.
    */
   static Object getOwnerObject(RA port) {
      NodeRealizer realizer = port.getOwner();
      return realizer == null?null:realizer.getPortOwner(port);
   }

   /**
    * Position of the port in the owner's portIterator order, compared by identity. Returns -1 when
    * the port is detached or, in mode 0, not found.
    */
   public static int indexInOwner(RA port) {
      int mode = NodeRealizer.mode;
      NodeRealizer realizer = port.getOwner();
      int index;
      if(realizer != null) {
         index = 0;
         Iterator ports = realizer.portIterator();

         while(true) {
            if(!ports.hasNext()) {
               return -1;
            }

            if(ports.next() == port) {
               return index;
            }

            ++index;
            if(mode != 0) {
               break;
            }
         }
      }

      return -1;
   }

   /**
    * Scans from the last port down and replaces the best match only on a strictly smaller
    * distance, so ties keep the higher index. Example: ports 0 and 1 both at squared distance 4
    * give port 1. Returns null when the realizer has no ports.
    */
   public static RA findClosestPort(NodeRealizer realizer, double x, double y) {
      int mode = NodeRealizer.mode;
      RA closest = null;
      int index = realizer.portCount();
      if(index > 0) {
         double bestDistance = Double.POSITIVE_INFINITY;

         while(index-- > 0) {
            RA port = realizer.getPort(index);
            Point2 center = port.getCenter();
            double distance = squaredDistance(center.getX(), center.getY(), x, y);
            if(bestDistance > distance) {
               bestDistance = distance;
               closest = port;
               if(mode != 0) {
                  break;
               }
            }
         }
      }

      return closest;
   }

   /**
    * Squared distance is enough for comparisons because it orders points the same way as true
    * distance, without a square root.
    */
   static double squaredDistance(double x1, double y1, double x2, double y2) {
      double dx = x1 - x2;
      double dy = y1 - y2;
      return dx * dx + dy * dy;
   }

   static boolean isOwnedBy(RA port, NodeRealizer realizer) {
      return matchesOwner(port.getOwner(), realizer);
   }

   /**
    * True for the same realizer, or when the second is a ProxyNodeRealizer delegating to the
    * first. The check is not symmetric: a proxy passed first does not match its delegate.
    */
   static boolean matchesOwner(NodeRealizer first, NodeRealizer second) {
      return first == second || second instanceof ProxyNodeRealizer && first == ((ProxyNodeRealizer)second).getDelegate();
   }

   /**
    * Throws ClassCastException if the edge's graph is not a Graph2D.
    */
   static EdgeRealizer realizerOf(Edge edge) {
      return ((Graph2D)edge.getGraph()).getRealizer(edge);
   }

   public boolean contains(double x, double y) {
      return this.configuration.containsTester == null?defaults.contains(this, x, y):this.configuration.containsTester.contains(this, x, y);
   }

   public boolean intersects(double x1, double y1, double x2, double y2, Point2D intersection) {
      return this.configuration.intersectsTester == null?defaults.intersects(this, x1, y1, x2, y2, intersection):this.configuration.intersectsTester.intersects(this, x1, y1, x2, y2, intersection);
   }

   /**
    * In mode 0 the default painter is used alone when no painter is configured.
    */
   public void paint(Graphics2D graphics) {
      if(this.configuration.painter == null) {
         defaults.paint(this, graphics);
         if(NodeRealizer.mode == 0) {
            return;
         }
      }

      this.configuration.painter.paint(this, graphics);
   }

   public NodeRectangle getBounds() {
      return this.configuration.boundsProvider == null?defaults.computeBounds(this):this.configuration.boundsProvider.computeBounds(this);
   }

   public void setBounds(Rectangle2D bounds) {
      if(this.configuration.boundsSetter == null) {
         defaults.setBounds(this, bounds);
         if(NodeRealizer.mode == 0) {
            return;
         }
      }

      this.configuration.boundsSetter.setBounds(this, bounds);
   }

   /**
    * Needs both the port to be selected and the graphics to pass GraphicsUtil.isVisible.
    */
   public static boolean isVisibleOn(RA port, Graphics2D graphics) {
      return port.isSelected() && GraphicsUtil.isVisible(graphics);
   }

   /**
    * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so the lazy
    * Class lookups can sit inside expressions.
    */
   static Class classForName(String name) {
      try {
         Class result = Class.forName(name);
         return result;
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * Each of these interfaces fills one Configuration slot and is matched by its Class object in
    * register and lookup.
    */
   public interface _D {
      Object transfer(RA source, Object data, RA target);
   }

   public interface _I {
      void setBounds(RA port, Rectangle2D bounds);
   }

   public interface _F {
      void refresh(RA port);
   }

   public interface _H {
      NodeRectangle computeBounds(RA port);
   }

   public interface _E {
      void paint(RA port, Graphics2D graphics);
   }

   public interface _C {
      boolean intersects(RA port, double x1, double y1, double x2, double y2, Point2D intersection);
   }

   public interface _A {
      boolean contains(RA port, double x, double y);
   }

   /**
    * Slots are assigned only in register, and a slot left null means PortDefaults is used.
    */
   private static final class Configuration {
      final String name;
      _E painter;
      _A containsTester;
      _C intersectsTester;
      _H boundsProvider;
      _F refresher;
      _D dataTransfer;
      _I boundsSetter;

      Configuration(String name) {
         this.name = name;
      }
   }

   /**
    * registry maps names to Configuration objects. names is a live unmodifiable view of its keys,
    * so it reflects later register and unregister calls.
    */
   public static final class PortConfigurations {
      final Map registry;
      final Set names;
      final Configuration defaultConfiguration;

      private PortConfigurations() {
         this.registry = new HashMap();
         this.names = Collections.unmodifiableSet(this.registry.keySet());
         this.defaultConfiguration = new Configuration("DEFAULT");
      }

      public Map newMap() {
         return new HashMap();
      }

      /**
       * Each slot is read from the map using the interface's Class as key, and a missing key
       * leaves the slot null. Registering an existing name replaces the entry, but ports already
       * using the old Configuration keep their reference to it, and unregister likewise leaves
       * them unchanged.
       */
      public void register(String name, Map implementations) {
         Configuration config = new Configuration(name);
         config.painter = (_E)implementations.get(RA.painterClass == null?(RA.painterClass = classForName("dalrarel.A.J.RA$_E")):RA.painterClass);
         config.containsTester = (_A)implementations.get(RA.containsTesterClass == null?(RA.containsTesterClass = classForName("dalrarel.A.J.RA$_A")):RA.containsTesterClass);
         config.intersectsTester = (_C)implementations.get(RA.intersectsTesterClass == null?(RA.intersectsTesterClass = classForName("dalrarel.A.J.RA$_C")):RA.intersectsTesterClass);
         config.boundsProvider = (_H)implementations.get(RA.boundsProviderClass == null?(RA.boundsProviderClass = classForName("dalrarel.A.J.RA$_H")):RA.boundsProviderClass);
         config.refresher = (_F)implementations.get(RA.refresherClass == null?(RA.refresherClass = classForName("dalrarel.A.J.RA$_F")):RA.refresherClass);
         config.dataTransfer = (_D)implementations.get(RA.dataTransferClass == null?(RA.dataTransferClass = classForName("dalrarel.A.J.RA$_D")):RA.dataTransferClass);
         config.boundsSetter = (_I)implementations.get(RA.boundsSetterClass == null?(RA.boundsSetterClass = classForName("dalrarel.A.J.RA$_I")):RA.boundsSetterClass);
         this.registry.put(name, config);
      }

      public void unregister(String name) {
         this.registry.remove(name);
      }

      public Set names() {
         return this.names;
      }

      public Set getAvailableConfigurations() {
         return names();
      }

      public Map createDefaultConfiguration() {
         return newMap();
      }

      public void addConfiguration(String name, Map implementations) {
         register(name, implementations);
      }

      /**
       * Unknown names throw IllegalArgumentException. Switching configuration only swaps the
       * reference; it neither refreshes the port nor recomputes geometry.
       */
      public void configure(RA port, String name) {
         Configuration config = (Configuration)this.registry.get(name);
         if(config == null) {
            throw new IllegalArgumentException((new StringBuffer()).append("NodePort configuration does not exist: \"").append(name).append("\"").toString());
         } else {
            if(port.configuration != config) {
               port.configuration = config;
            }

         }
      }

      /**
       * Returns the implementation in the slot matching the given interface Class. Gives null for
       * an unknown name, a type that is none of the seven interfaces, or an empty slot.
       */
      public Object lookup(String name, Class type) {
         Configuration config = (Configuration)this.registry.get(name);
         if(config != null) {
            if(type == (RA.painterClass == null?(RA.painterClass = RA.classForName("dalrarel.A.J.RA$_E")):RA.painterClass)) {
               return config.painter;
            }

            if(type == (RA.containsTesterClass == null?(RA.containsTesterClass = RA.classForName("dalrarel.A.J.RA$_A")):RA.containsTesterClass)) {
               return config.containsTester;
            }

            if(type == (RA.intersectsTesterClass == null?(RA.intersectsTesterClass = RA.classForName("dalrarel.A.J.RA$_C")):RA.intersectsTesterClass)) {
               return config.intersectsTester;
            }

            if(type == (RA.boundsProviderClass == null?(RA.boundsProviderClass = RA.classForName("dalrarel.A.J.RA$_H")):RA.boundsProviderClass)) {
               return config.boundsProvider;
            }

            if(type == (RA.refresherClass == null?(RA.refresherClass = RA.classForName("dalrarel.A.J.RA$_F")):RA.refresherClass)) {
               return config.refresher;
            }

            if(type == (RA.dataTransferClass == null?(RA.dataTransferClass = RA.classForName("dalrarel.A.J.RA$_D")):RA.dataTransferClass)) {
               return config.dataTransfer;
            }

            if(type == (RA.boundsSetterClass == null?(RA.boundsSetterClass = RA.classForName("dalrarel.A.J.RA$_I")):RA.boundsSetterClass)) {
               return config.boundsSetter;
            }
         }

         return null;
      }

      Configuration getDefaultConfiguration() {
         return this.defaultConfiguration;
      }
   }

   /**
    * Same as getOwner.
    */
   public NodeRealizer getRealizer() {
      return getOwner();
   }

   /**
    * Same as setConfigurationName, so it throws for unregistered names.
    */
   public void setConfiguration(String name) {
      setConfigurationName(name);
   }

   /** Binds the source end of the edge of the realizer to this port. */
   public void bindSourcePort(EdgeRealizer realizer) {
      applySource(realizer);
   }

   /** Binds the target end of the edge of the realizer to this port. */
   public void bindTargetPort(EdgeRealizer realizer) {
      applyTarget(realizer);
   }
}
