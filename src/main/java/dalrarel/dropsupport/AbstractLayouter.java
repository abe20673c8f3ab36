/*
 * Lays out a chosen part of a source graph by copying it into a separate target graph and running
 * a layout algorithm on the copy, driven by the current node or edge selection. runLayout clears
 * the target and its copy maps, lets the subclass's layoutElements pick and copy elements, applies
 * the configured Layouter when the target is not empty, and then fits and repaints the target's
 * views. Copies pass through a TrackingCopier that records each original/copy pair in the weak
 * two-way maps of a CopyMaps, so the original and copy lookups answer only for the latest run.
 * SelectionAwareLayouter holds either selected nodes or selected edges, fixed by its mode, and can
 * refill that set and rerun the layout from selection events or mouse hovering after a short
 * one-shot timer. When the group hierarchy must be kept, CopyDelegate copies ancestors too, then
 * re-nests the copies and moves inter-edge ends to the nearest copied real end nodes.
 */
package dalrarel.dropsupport;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Timer;

import dalrarel.shortestpath.NeighborhoodComputer;
import app.collections.Cursor2;
import app.collections.NodeMap2;
import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.EdgeLayoutKeys;
import dalrarel.layout.labeling.GroupIdCopier;
import dalrarel.layout.labeling.Layouter;
import dalrarel.graph.layout.PartitionLayouter;
import dalrarel.layering.TreeLayouter;
import dalrarel.graph.util.Cursors;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.graph.util.GraphCopier;
import dalrarel.graph.util.GraphCopier.GraphCopyHandler;
import dalrarel.view.realizer.AutoBoundsAware;
import dalrarel.view.realizer.ConstraintSolver;
import dalrarel.view.realizer.FeatureFactories;

/**
 * Base of the layouters in this file; a subclass supplies the two graphs, the copy step run by
 * layoutElements and the lookups between originals and copies, while this class owns the layout
 * configuration and the order of the run.
 */
public abstract class AbstractLayouter {
   /**
    * Layout algorithm applied to the target graph after copying; null is allowed and makes
    * layoutWithConfig skip the layout step, so only copying and view fitting happen.
    */
   private Layouter config;

   public Layouter getConfig() {
      return this.config;
   }

   public void setConfig(Layouter config) {
      this.config = config;
   }

   /**
    * Called from the constructor, so an override runs before the subclass's own fields are set and
    * must not read them.
    */
   protected Layouter createDefaultConfig() {
      TreeLayouter layouter = new TreeLayouter();
      layouter.setCompactionEnabled(true);
      layouter.setMinimalNodeDistance(5.0D);
      layouter.setEdgeRoutingEnabled(true);
      layouter.setLabelingEnabled(true);
      return layouter;
   }

   /**
    * config starts as the default, which subclasses change by overriding createDefaultConfig.
    */
   protected AbstractLayouter() {
      this.config = this.createDefaultConfig();
   }

   /**
    * Each run rebuilds the target from scratch: reset, copy and layout all happen inside one
    * update batch of the target graph, and views are fitted only after endUpdate so they see the
    * final geometry.
    */
   public void runLayout() {
      Graph2D graph = this.getTargetGraph();
      // beginUpdate must be matched by endUpdate, which is why the steps below sit in a try with
      // endUpdate in finally; an exception in copying or layout still closes the batch but skips
      // fitViews.
      graph.beginUpdate();

      try {
         // Clearing first removes the previous run's copies; resetModel in the bases also clears
         // the copy maps, so later lookups only know the new copies.
         this.resetModel(graph);
         this.layoutElements();
         this.layoutWithConfig();
      } finally {
         graph.endUpdate();
      }

      this.fitViews();
   }

   /**
    * Skipped when no config is set or nothing was copied, for example when the selection is empty
    * and layoutElements copied nothing.
    */
   protected void layoutWithConfig() {
      Layouter layouter = this.getConfig();
      if (layouter != null) {
         Graph2D graph = this.getTargetGraph();
         if (!graph.isEmpty()) {
            this.applyLayout(graph, layouter);
         }
      }

   }

   /**
    * Package-private hook that FolderLayouter overrides; this version turns on port intersection
    * calculation and hands the configured layouter to the engine wrapped in a GroupIdCopier rather
    * than directly.
    */
   void applyLayout(Graph2D graph, Layouter layouter) {
      LayoutEngine engine = new LayoutEngine();
      engine.setPortIntersectionCalculatorEnabled(true);
      engine.doLayout(graph, new GroupIdCopier(layouter));
   }

   /**
    * Visits the views registered on the target graph; canvas views are first fitted to the new
    * content, then each view is asked to update.
    */
   protected void fitViews() {
      int flag = NodeRealizer.controlFlag;
      Cursor2 views = this.getTargetGraph().views();

      while(views.ok()) {
         View view = (View)views.current();
         if (view instanceof Canvas) {
            ((Canvas)view).fitContent();
         }

         view.updateView();
         views.next();
         if (flag != 0) {
            break;
         }
      }

   }

   public abstract Graph2D getSourceGraph();

   public abstract Graph2D getTargetGraph();

   protected abstract void layoutElements();

   /**
    * The four lookups map between source elements and their copies in the target graph; they
    * return null for an element that was not copied in the latest run or whose weakly held partner
    * is gone.
    */
   public abstract Node getOriginalNode(Node node);

   public abstract Node getCopiedNode(Node node);

   public abstract Edge getOriginalEdge(Edge edge);

   public abstract Edge getCopiedEdge(Edge edge);

   /**
    * Subclasses extend this and call super first; the bases use it to clear their copy maps
    * together with the graph.
    */
   void resetModel(Graph2D graph) {
      graph.clear();
   }

   /**
    * Copy handler that lets a wrapped handler make each copy and then records the original/copy
    * pair in the CopyMaps, which is what makes getCopiedNode and the other lookups work after
    * GraphCopier runs.
    */
   private static final class TrackingCopier implements GraphCopyHandler {
      private final CopyMaps maps;
      private final GraphCopyHandler delegate;

      TrackingCopier(CopyMaps maps) {
         this.maps = maps;
         GraphCopyHandler copier = maps.copier;
         // When CopyMaps was built without a handler, the default copy handler of Graph2DCopier is
         // used instead.
         this.delegate = copier == null ? createDefaultCopier() : copier;
      }

      private static GraphCopyHandler createDefaultCopier() {
         return new Graph2DCopier.DefaultCopyHandler();
      }

      /**
       * The pair is stored after the copy exists, in both directions; copyEdge does the same for
       * edges.
       */
      public Node copyNode(GraphFlags graph, Node node) {
         Node copy = this.delegate.copyNode(graph, node);
         this.maps.storeNodePair(node, copy);
         return copy;
      }

      public Edge copyEdge(GraphFlags graph, Node source, Node target, Edge edge) {
         Edge copy = this.delegate.copyEdge(graph, source, target, edge);
         this.maps.storeEdgePair(edge, copy);
         return copy;
      }

      /**
       * Graph creation and graph-level data pass straight through; no pairs are recorded for them.
       */
      public GraphFlags createGraph() {
         return this.delegate.createGraph();
      }

      public void preCopyGraphData(GraphFlags source, GraphFlags target) {
         this.delegate.preCopyGraphData(source, target);
      }

      public void postCopyGraphData(GraphFlags source, GraphFlags target, Map nodeMap, Map edgeMap) {
         this.delegate.postCopyGraphData(source, target, nodeMap, edgeMap);
      }
   }

   /**
    * Copy handler used when layouters keep the group hierarchy; node and edge copies go through
    * the owner's TrackingCopier so pairs are still recorded, and postCopyGraphData then rebuilds
    * nesting in the target.
    */
   private static final class CopyDelegate implements GraphCopyHandler {
      private final SelectionAwareLayouter owner;
      private final GraphCopyHandler copier;

      CopyDelegate(NeighborhoodLayouter layouter) {
         // Both public constructors take the copier from the layouter's own CopyMaps; accepting
         // only these two types is what lets createNodeRealizer cast the owner by its mode.
         this(layouter, layouter.delegate.createCopier());
      }

      CopyDelegate(NodeRealizerLayouter layouter) {
         this(layouter, layouter.delegate.createCopier());
      }

      private CopyDelegate(SelectionAwareLayouter owner, GraphCopyHandler copier) {
         this.owner = owner;
         this.copier = copier;
      }

      public Node copyNode(GraphFlags graph, Node node) {
         return this.copier.copyNode(graph, node);
      }

      public Edge copyEdge(GraphFlags graph, Node source, Node target, Edge edge) {
         return this.copier.copyEdge(graph, source, target, edge);
      }

      public GraphFlags createGraph() {
         return this.copier.createGraph();
      }

      public void preCopyGraphData(GraphFlags source, GraphFlags target) {
         this.copier.preCopyGraphData(source, target);
      }

      // Rebuilds the group hierarchy among the copied nodes and reattaches copied
      // inter-edges to the nearest copied ancestors of their real end nodes.
      public void postCopyGraphData(GraphFlags source, GraphFlags target, Map nodeMap, Map edgeMap) {
         int flag = NodeRealizer.controlFlag;
         // The wrapped handler finishes first, so graph data of the copies is in place before the
         // hierarchy is changed.
         this.copier.postCopyGraphData(source, target, nodeMap, edgeMap);
         // Both graphs need a hierarchy manager; the callers check the source one and create one
         // for the target before copying.
         ConstraintSolver sourceHierarchy = ((Graph2D)source).getHierarchyManager();
         ConstraintSolver targetHierarchy = ((Graph2D)target).getHierarchyManager();
         Graph2D targetGraph = (Graph2D)target;
         Iterator iterator = nodeMap.entrySet().iterator();
         Map.Entry entry = null;
         Object current = null;
         int pending;
         while(true) {
            if (iterator.hasNext()) {
               entry = (Map.Entry)iterator.next();
               Node original = (Node)entry.getKey();
               Node copy = (Node)entry.getValue();
               // A copy whose original has no parent stays at top level in the target.
               Node parent = sourceHierarchy.getParentNode(original);
               if (parent == null) {
                  continue;
               }

               // nodeMap holds originals as keys and their copies as values, so this is null when
               // the parent itself was not among the copied nodes; the child copy then stays at
               // top level.
               Node parentCopy = (Node)nodeMap.get(parent);
               current = parentCopy;
               if (flag != 0) {
                  pending = 1;
                  break;
               }

               if (current == null) {
                  continue;
               }

               int converted = 0;
               convert: {
                  // A copied parent that is a plain node or a folder in the target is turned into
                  // a group node so it can hold the child, and its realizer is then offered to the
                  // owner for adjustment.
                  if (targetHierarchy.isNormalNode(parentCopy)) {
                     targetHierarchy.convertToGroupNode(parentCopy);
                     converted = 1;
                     if (flag == 0) {
                        break convert;
                     }
                  }

                  if (targetHierarchy.isFolderNode(parentCopy)) {
                     targetHierarchy.convertFolderToGroupNode(parentCopy);
                     converted = 1;
                  }
               }

               if (converted != 0) {
                  // The owner's hook may return the copy's current realizer; setRealizer is only
                  // called when a different one comes back.
                  NodeRealizer realizer = this.createNodeRealizer(parent, parentCopy);
                  if (realizer != null && realizer != targetGraph.getRealizer(parentCopy)) {
                     targetGraph.setRealizer(parentCopy, realizer);
                  }
               }

               // Runs for every child whose parent has a copy, whether or not the parent was
               // converted just now.
               targetHierarchy.setParentNode(copy, parentCopy);
               if (flag == 0) {
                  continue;
               }
            }

            // Second phase: copied edges are checked only after all nodes are nested.
            iterator = edgeMap.entrySet().iterator();
            pending = 0;
            break;
         }

         edgeLoop:
         while(true) {
            if (pending != 0) {
               Edge originalEdge = (Edge)current;
               Object value = entry.getValue();

               retry:
               while(true) {
                  Edge copiedEdge = (Edge)value;
                  // Edges that are not inter-edges in the source keep the ends the copier gave
                  // them.
                  if (!sourceHierarchy.isInterEdge(originalEdge)) {
                     break;
                  }

                  int changed = 0;
                  Node newSource = copiedEdge.source();
                  // Starting at the real source, the walk goes up the source hierarchy until it
                  // finds a node that has a copy; that nearest copied ancestor becomes the new
                  // source, and nothing changes when it already is the source. Example: real
                  // source A with parent F, copied edge starting at F's copy: if A was copied the
                  // source moves to A's copy; otherwise the walk reaches F and nothing changes.
                  Node endpoint = sourceHierarchy.getRealSource(originalEdge);
                  Node candidate;
                  while(true) {
                     sourceSearch: {
                        if (endpoint != null) {
                           Node ancestorCopy = (Node)nodeMap.get(endpoint);
                           candidate = ancestorCopy;
                           if (flag != 0) {
                              break;
                           }

                           if (candidate != null) {
                              if (newSource == ancestorCopy) {
                                 break sourceSearch;
                              }

                              newSource = ancestorCopy;
                              changed = 1;
                              if (flag == 0) {
                                 break sourceSearch;
                              }
                           }

                           // No copy at this level, so the next parent is tried; a null parent
                           // ends the walk and leaves the source as copied.
                           endpoint = sourceHierarchy.getParentNode(endpoint);
                           if (flag == 0) {
                              continue;
                           }
                        }
                     }

                     // From here the same search runs for the target end, with endpoint holding
                     // the current target copy and candidate the real target.
                     endpoint = copiedEdge.target();
                     candidate = sourceHierarchy.getRealTarget(originalEdge);
                     break;
                  }

                  Node ancestor = candidate;
                  while(ancestor != null) {
                     Node ancestorCopy = (Node)nodeMap.get(ancestor);
                     value = ancestorCopy;
                     if (flag != 0) {
                        continue retry;
                     }

                     if (value != null) {
                        if (endpoint == ancestorCopy) {
                           break;
                        }

                        endpoint = ancestorCopy;
                        changed = 1;
                        if (flag == 0) {
                           break;
                        }
                     }

                     ancestor = sourceHierarchy.getParentNode(ancestor);
                     if (flag != 0) {
                        break;
                     }
                  }

                  // changeEdge is called once with both ends, and only when at least one end
                  // moved.
                  if (changed != 0) {
                     target.changeEdge(copiedEdge, newSource, endpoint);
                     if (flag != 0) {
                        return;
                     }

                     pending = 0;
                     continue edgeLoop;
                  }

                  pending = 0;
                  continue edgeLoop;
               }

               pending = 0;
               continue;
            }

            if (!iterator.hasNext()) {
               return;
            }

            entry = (Map.Entry)iterator.next();
            current = entry.getKey();
            pending = 1;
         }
      }

      /**
       * Mode 1 owners are NeighborhoodLayouter and mode 2 owners NodeRealizerLayouter, matching
       * the two public constructors.
       */
      private NodeRealizer createNodeRealizer(Node original, Node copy) {
         if (1 == this.owner.getMode()) {
            return ((NeighborhoodLayouter)this.owner).createNodeRealizer(original, copy);
         }
         return ((NodeRealizerLayouter)this.owner).createNodeRealizer(original, copy);
      }

      /**
       * Returns the copy's current realizer after adjusting it in place, so the caller's identity
       * check finds nothing to replace.
       */
      static NodeRealizer copyNodeRealizer(Node original, Node copy) {
         NodeRealizer realizer = ((Graph2D)copy.getGraph()).getRealizer(copy);
         // For a proxy realizer the first wrapped realizer becomes the active one and takes over
         // the proxy's selection state; automatic bounds are then switched off on it if it
         // supports them.
         if (realizer instanceof ProxyNodeRealizer) {
            ProxyNodeRealizer proxy = (ProxyNodeRealizer)realizer;
            NodeRealizer first = proxy.getRealizer(0);
            first.setSelected(proxy.isSelected());
            proxy.setActiveRealizer(first);
            if (!(first instanceof AutoBoundsAware)) {
               return realizer;
            }

            ((AutoBoundsAware)first).setAutoBoundsEnabled(false);
            if (NodeRealizer.controlFlag == 0) {
               return realizer;
            }
         }

         // A plain realizer gets automatic bounds switched off directly when it supports them.
         if (realizer instanceof AutoBoundsAware) {
            ((AutoBoundsAware)realizer).setAutoBoundsEnabled(false);
         }

         return realizer;
      }
   }

   /**
    * Weak two-way helper: keys are held weakly by the WeakHashMap and values through a
    * WeakReference, so an entry never keeps its value alive; a lookup returns null both for an
    * absent key and for a value already collected.
    */
   private static final class IdentityWeakMap {
      private final WeakHashMap entries = new WeakHashMap();

      IdentityWeakMap() {
      }

      void storeEntry(Object key, Object value) {
         // Storing the same key again replaces the earlier value.
         this.entries.put(key, new WeakReference(value));
      }

      Object lookupEntry(Object key) {
         WeakReference reference = (WeakReference)this.entries.get(key);
         return reference == null ? null : reference.get();
      }

      void clearEntries() {
         this.entries.clear();
      }
   }

   /**
    * State of one layouter: source and target graph, an optional copy handler, and four weak maps
    * from originals to copies and back for nodes and edges. It is filled through TrackingCopier
    * and storeNodePair, and emptied by resetModel.
    */
   private static final class CopyMaps {
      final Graph2D sourceGraph;
      /**
       * May be null; TrackingCopier then falls back to a default handler.
       */
      final GraphCopyHandler copier;
      final Graph2D targetGraph;
      private final IdentityWeakMap copiedEdges;
      private final IdentityWeakMap copiedNodes;
      private final IdentityWeakMap originalEdges;
      private final IdentityWeakMap originalNodes;

      CopyMaps(Graph2D sourceGraph, GraphCopyHandler copier, Graph2D targetGraph) {
         this.sourceGraph = sourceGraph;
         this.copier = copier;
         this.targetGraph = targetGraph;
         this.copiedEdges = new IdentityWeakMap();
         this.copiedNodes = new IdentityWeakMap();
         this.originalEdges = new IdentityWeakMap();
         this.originalNodes = new IdentityWeakMap();
      }

      Node findOriginalNode(Node copy) {
         return (Node)this.originalNodes.lookupEntry(copy);
      }

      Node findCopiedNode(Node original) {
         return (Node)this.copiedNodes.lookupEntry(original);
      }

      Edge findOriginalEdge(Edge copy) {
         return (Edge)this.originalEdges.lookupEntry(copy);
      }

      Edge findCopiedEdge(Edge original) {
         return (Edge)this.copiedEdges.lookupEntry(original);
      }

      /**
       * Copies the given nodes and edges from source to target through a fresh TrackingCopier, so
       * each copy made here is entered in the maps.
       */
      void copyGraph(Collection nodes, Collection edges) {
         (new GraphCopier(this.createCopier())).copy(this.sourceGraph, Cursors.nodeCursor(nodes), Cursors.edgeCursor(edges), this.targetGraph);
      }

      /**
       * Called on reset after the target graph is cleared, so lookups never return elements of an
       * earlier run.
       */
      void clearMaps() {
         this.copiedEdges.clearEntries();
         this.copiedNodes.clearEntries();
         this.originalEdges.clearEntries();
         this.originalNodes.clearEntries();
      }

      /**
       * Stores the pair in both directions so either side can be looked up; storeEdgePair does the
       * same for edges.
       */
      void storeNodePair(Node original, Node copy) {
         this.copiedNodes.storeEntry(original, copy);
         this.originalNodes.storeEntry(copy, original);
      }

      void storeEdgePair(Edge original, Edge copy) {
         this.copiedEdges.storeEntry(original, copy);
         this.originalEdges.storeEntry(copy, original);
      }

      GraphCopyHandler createCopier() {
         return new TrackingCopier(this);
      }
   }

   /**
    * Adds a selection to a layouter: mode 1 keeps nodes and mode 2 keeps edges in the one
    * selectedElements set, and node methods do nothing, return false or give an empty iterator in
    * edge mode, and the edge methods likewise in node mode.
    */
   public abstract static class SelectionAwareLayouter extends AbstractLayouter {
      /**
       * Values passed by subclasses to the constructor; any other value is rejected there.
       */
      public static final byte NODE_MODE = 1;
      public static final byte EDGE_MODE = 2;
      final byte mode;
      Graph2DSelectionListener selectionListener;
      /**
       * When true each add replaces the whole selection, so at most one element is held.
       */
      boolean selectionSingle;
      /**
       * Delay in milliseconds before a selection or hover change triggers a layout; it is read
       * when the listener or edit mode is created, so later changes don't affect timers made
       * earlier.
       */
      int selectionDelay;
      final Set selectedElements;

      /**
       * Only 1 and 2 are accepted; the delay starts at 100 ms and the selection empty.
       */
      protected SelectionAwareLayouter(byte type) {
         switch(type) {
         case 1:
         case 2:
            this.mode = type;
            if (NodeRealizer.controlFlag != 0) {
               break;
            }

            this.selectionDelay = 100;
            this.selectedElements = new HashSet();
            return;
         default:
            break;
         }

         throw new IllegalArgumentException("Unsupported type: " + type);
      }

      public byte getMode() {
         return this.mode;
      }

      public boolean isSelectionSingle() {
         return this.selectionSingle;
      }

      public void setSelectionSingle(boolean selectionSingle) {
         this.selectionSingle = selectionSingle;
      }

      public int getSelectionDelay() {
         return this.selectionDelay;
      }

      public void setSelectionDelay(int selectionDelay) {
         this.selectionDelay = selectionDelay;
      }

      /**
       * Ignored in node mode, even for null; in edge mode a null edge or one from a graph other
       * than the source graph raises IllegalArgumentException.
       */
      public void addSelectedEdge(Edge edge) {
         if (2 == this.mode) {
            if (edge != null && edge.getGraph() == this.getSourceGraph()) {
               if (this.selectionSingle) {
                  this.selectedElements.clear();
               }

               this.selectedElements.add(edge);
            } else {
               if (edge == null) {
                  throw new IllegalArgumentException("null");
               }

               throw new IllegalArgumentException("edge not in model graph");
            }
         }
      }

      /**
       * No checks: removing null or an edge not held has no effect.
       */
      public void removeSelectedEdge(Edge edge) {
         if (2 == this.mode) {
            this.selectedElements.remove(edge);
         }

      }

      public boolean isEdgeSelected(Edge edge) {
         return 2 == this.mode && this.selectedElements.contains(edge);
      }

      public void clearSelectedEdges() {
         if (2 == this.mode) {
            this.selectedElements.clear();
         }

      }

      /**
       * Read-only view over the live set, so changing the selection while iterating makes the
       * HashSet iterator fail; order is that of the HashSet, not of selection.
       */
      public Iterator selectedEdgeIterator() {
         return 2 == this.mode ? Collections.unmodifiableCollection(this.selectedElements).iterator() : Collections.EMPTY_LIST.iterator();
      }

      /**
       * Node counterpart of addSelectedEdge with the same rules: ignored in edge mode, otherwise
       * null or foreign nodes are rejected.
       */
      public void addSelectedNode(Node node) {
         if (1 == this.mode) {
            if (node != null && node.getGraph() == this.getSourceGraph()) {
               if (this.selectionSingle) {
                  this.selectedElements.clear();
               }

               this.selectedElements.add(node);
            } else {
               if (node == null) {
                  throw new IllegalArgumentException("null");
               }

               throw new IllegalArgumentException("node not in model graph");
            }
         }
      }

      public void removeSelectedNode(Node node) {
         if (1 == this.mode) {
            this.selectedElements.remove(node);
         }

      }

      public boolean isNodeSelected(Node node) {
         return 1 == this.mode && this.selectedElements.contains(node);
      }

      public void clearSelectedNodes() {
         if (1 == this.mode) {
            this.selectedElements.clear();
         }

      }

      public Iterator selectedNodeIterator() {
         return 1 == this.mode ? Collections.unmodifiableCollection(this.selectedElements).iterator() : Collections.EMPTY_LIST.iterator();
      }

      /**
       * The listener is made once and reused, so installing after an uninstall adds the same
       * listener again; it must be installed for selection changes to drive layouts.
       */
      public void installSelectionListener() {
         if (this.selectionListener == null) {
            this.selectionListener = this.createSelectionListener();
         }

         this.getSourceGraph().addSelectionListener(this.selectionListener);
      }

      /**
       * Does nothing before the first install.
       */
      public void uninstallSelectionListener() {
         if (this.selectionListener != null) {
            this.getSourceGraph().removeSelectionListener(this.selectionListener);
         }

      }

      /**
       * Debounces selection changes: each matching event replaces the pending one and restarts a
       * one-shot Swing timer, so only the last event of a burst is handled once the delay passes
       * without new events. Example with the default 100 ms: three events 30 ms apart lead to one
       * layout about 100 ms after the third.
       */
      protected Graph2DSelectionListener createSelectionListener() {
         return new Graph2DSelectionListener() {
            // The timer uses the delay current at creation and, like any Swing timer, fires on the
            // event dispatch thread.
            private final Timer timer = new Timer(SelectionAwareLayouter.this.getSelectionDelay(), new ActionListener() {
               public void actionPerformed(ActionEvent event) {
                  // pendingEvent is cleared after handling, so a firing with nothing pending does
                  // nothing.
                  if (pendingEvent != null) {
                     switch(SelectionAwareLayouter.this.mode) {
                     case 1:
                        handleNodeSelection(pendingEvent);
                        if (NodeRealizer.controlFlag == 0) {
                           break;
                        }
                     case 2:
                        handleEdgeSelection(pendingEvent);
                     }

                     pendingEvent = null;
                  }

               }

               private void handleEdgeSelection(SelectionEvent event) {
                  int flag = NodeRealizer.controlFlag;
                  if (event.isEdgeEvent()) {
                     Graph2D graph = event.getGraph2D();
                     // In single mode only the event's subject counts and only if it is now
                     // selected, so deselection events neither change the selection nor rerun the
                     // layout; addSelectedEdge then replaces the previous edge.
                     if (SelectionAwareLayouter.this.isSelectionSingle()) {
                        Edge edge = (Edge)event.getSubject();
                        if (!graph.isEdgeSelected(edge)) {
                           return;
                        }

                        SelectionAwareLayouter.this.addSelectedEdge(edge);
                        SelectionAwareLayouter.this.runLayout();
                        if (flag == 0) {
                           return;
                        }
                     }

                     // Otherwise the held set is rebuilt from all edges now selected in the graph
                     // and the layout rerun, even when none are selected, which leaves the target
                     // empty.
                     SelectionAwareLayouter.this.clearSelectedEdges();
                     EdgeCursor edges = graph.selectedEdges();
                     while(edges.ok()) {
                        SelectionAwareLayouter.this.addSelectedEdge(edges.edge());
                        edges.next();
                        if (flag != 0) {
                           return;
                        }

                        if (flag != 0) {
                           break;
                        }
                     }

                     SelectionAwareLayouter.this.runLayout();
                  }

               }

               // Node counterpart of handleEdgeSelection with the same single and multiple rules.
               private void handleNodeSelection(SelectionEvent event) {
                  int flag = NodeRealizer.controlFlag;
                  if (event.isNodeEvent()) {
                     Graph2D graph = event.getGraph2D();
                     if (SelectionAwareLayouter.this.isSelectionSingle()) {
                        Node node = (Node)event.getSubject();
                        if (!graph.isNodeSelected(node)) {
                           return;
                        }

                        SelectionAwareLayouter.this.addSelectedNode(node);
                        SelectionAwareLayouter.this.runLayout();
                        if (flag == 0) {
                           return;
                        }
                     }

                     SelectionAwareLayouter.this.clearSelectedNodes();
                     NodeCursor nodes = graph.selectedNodes();
                     while(nodes.ok()) {
                        SelectionAwareLayouter.this.addSelectedNode(nodes.node());
                        nodes.next();
                        if (flag != 0) {
                           return;
                        }

                        if (flag != 0) {
                           break;
                        }
                     }

                     SelectionAwareLayouter.this.runLayout();
                  }

               }
            });
            private SelectionEvent pendingEvent;

            {
               // One firing per restart; a repeating timer would rerun the layout every delay.
               this.timer.setRepeats(false);
            }

            // Only events from the source graph that match the mode's element kind start the
            // timer; all others are ignored.
            public void onGraph2DSelectionEvent(SelectionEvent event) {
               if (event.getGraph2D() == SelectionAwareLayouter.this.getSourceGraph() && (event.isNodeEvent() && SelectionAwareLayouter.this.getMode() == 1 || event.isEdgeEvent() && SelectionAwareLayouter.this.getMode() == 2)) {
                  this.pendingEvent = event;
                  this.timer.restart();
               }

            }
         };
      }

      /**
       * Edit mode that follows the mouse: each move stores the point and restarts a one-shot
       * timer, and when the mouse rests for the delay the element under the last point becomes the
       * only selected element and the layout runs. It belongs on a view of the source graph, since
       * the add methods reject elements of other graphs.
       */
      public EditMode createEditMode() {
         return new EditMode() {
            private final Timer timer = new Timer(SelectionAwareLayouter.this.getSelectionDelay(), new ActionListener() {
               public void actionPerformed(ActionEvent event) {
                  // A hit test at the stored point decides; a point over empty space changes
                  // nothing.
                  if (pendingPoint != null) {
                     switch(SelectionAwareLayouter.this.mode) {
                     case 1:
                        handleNodeHit(getHitInfo(pendingPoint.x, pendingPoint.y));
                        if (NodeRealizer.controlFlag == 0) {
                           break;
                        }
                     case 2:
                        handleEdgeHit(getHitInfo(pendingPoint.x, pendingPoint.y));
                     }

                     pendingPoint = null;
                  }

               }

               // The selection is cleared first so the hovered edge ends up as the sole entry even
               // when selectionSingle is false.
               private void handleEdgeHit(HitSelection hit) {
                  if (hit.hasEdge()) {
                     SelectionAwareLayouter.this.clearSelectedEdges();
                     SelectionAwareLayouter.this.addSelectedEdge(hit.getEdge());
                     SelectionAwareLayouter.this.runLayout();
                  }

               }

               private void handleNodeHit(HitSelection hit) {
                  if (hit.hasNode()) {
                     SelectionAwareLayouter.this.clearSelectedNodes();
                     SelectionAwareLayouter.this.addSelectedNode(hit.getNode());
                     SelectionAwareLayouter.this.runLayout();
                  }

               }
            });
            private Point2 pendingPoint;

            {
               this.timer.setRepeats(false);
            }

            // super keeps the normal edit mode behavior for mouse moves.
            public void mouseMoved(double x, double y) {
               super.mouseMoved(x, y);
               this.pendingPoint = new Point2(x, y);
               this.timer.restart();
            }
         };
      }
   }

   /**
    * Node-mode layouter that copies the inner graphs of selected folder nodes into the target and
    * records, per copied node, the index of the folder it came from in folderIndex; applyLayout
    * hands that index to a PartitionLayouter. Selected nodes that are not folders are ignored.
    */
   public static class FolderLayouter extends LayouterBase {
      public static final byte POLICY_SINGLE = 1;
      public static final byte POLICY_MULTI = 2;
      public static final byte POLICY_MIXED = 3;
      /**
       * Partition id per target node, an Integer counting folders from 0 in the order they were
       * collected; weak keys, cleared on reset.
       */
      private final WeakHashMap folderIndex;
      /**
       * Decides in layoutElements whether each folder's copy is wrapped in a new group node;
       * starts at 2.
       */
      private byte folderPolicy;
      private boolean organizeChildren;

      public FolderLayouter(Graph2D sourceGraph) {
         this(sourceGraph, sourceGraph.getGraphCopyHandler());
      }

      public FolderLayouter(Graph2D sourceGraph, GraphCopyHandler copyHandler) {
         this(sourceGraph, copyHandler, (Graph2D)copyHandler.createGraph());
      }

      public FolderLayouter(Graph2D sourceGraph, GraphCopyHandler copyHandler, Graph2D targetGraph) {
         super(sourceGraph, copyHandler, targetGraph);
         this.folderIndex = new WeakHashMap();
         this.folderPolicy = 2;
      }

      public byte getFolderPolicy() {
         return this.folderPolicy;
      }

      /**
       * Accepts 1 to 3; any other value throws IllegalArgumentException.
       */
      public void setFolderPolicy(byte policy) {
         switch(policy) {
         case 1:
         case 2:
         case 3:
            this.folderPolicy = policy;
            if (NodeRealizer.controlFlag == 0) {
               return;
            }
         default:
            throw new IllegalArgumentException("Unsupported folder policy: " + policy);
         }
      }

      /**
       * A partition layout is the default here, so the folder index serves as the partition id
       * unless another config is set.
       */
      protected Layouter createDefaultConfig() {
         return new PartitionLayouter();
      }

      protected void layoutWithConfig() {
         super.layoutWithConfig();
      }

      /**
       * With a PartitionLayouter the folder index is registered on the target graph under the
       * partition id key only for the duration of the layout; any provider already there is put
       * back in finally, even when the layout throws. Other layouters run plainly, without the
       * port intersection setting or GroupIdCopier wrapping of the base version.
       */
      void applyLayout(Graph2D graph, Layouter layouter) {
         if (layouter instanceof PartitionLayouter) {
            Object key = PartitionLayouter.PARTITION_ID_KEY;
            // Saved before it is replaced so it can be restored afterwards.
            NodeMap2 previous = graph.getDataProvider(key);
            graph.addDataProvider(key, DataMapFactory.fromMap(this.folderIndex));

            try {
               (new LayoutEngine()).doLayout(graph, layouter);
            } finally {
               graph.removeDataProvider(key);
               if (previous != null) {
                  graph.addDataProvider(key, previous);
               }

            }
         } else {
            (new LayoutEngine()).doLayout(graph, layouter);
         }

      }

      /**
       * Does nothing without a selection or when the source graph has no hierarchy manager.
       * Distinct folder nodes are gathered in the set's iteration order and their contents copied
       * either flat or each inside its own group node, depending on the policy and the folder
       * count.
       */
      protected void layoutElements() {
         int flag = NodeRealizer.controlFlag;
         if (!this.selectedElements.isEmpty()) {
            ConstraintSolver hierarchy = this.getSourceGraph().getHierarchyManager();
            if (hierarchy != null) {
               HashSet seen = new HashSet();
               ArrayList folders = new ArrayList(this.selectedElements.size());
               Iterator iterator = this.selectedElements.iterator();
               int added;
               while(true) {
                  if (iterator.hasNext()) {
                     Node node = (Node)iterator.next();
                     // Non-folder entries are skipped; a selection without folders copies nothing.
                     if (!hierarchy.isFolderNode(node)) {
                        continue;
                     }

                     added = seen.add(node) ? 1 : 0;
                     if (flag != 0) {
                        break;
                     }

                     if (added == 0) {
                        continue;
                     }

                     folders.add(node);
                     if (flag == 0) {
                        continue;
                     }
                  }

                  // After the loop the variable is reused to carry the folder policy.
                  added = this.getFolderPolicy();
                  break;
               }

               int policy = added;
               flat: {
                  // Folder contents are copied side by side without wrapping group nodes.
                  if (policy == 3 || policy == 2 && folders.size() == 1) {
                     int index = 0;
                     for (Node folder : (ArrayList<Node>)folders) {
                        // copyAll takes the folder's inner graph as source, through a
                        // TrackingCopier so each inner node is mapped to its copy.
                        NodeList copied = (new GraphCopier(this.delegate.createCopier())).copyAll(hierarchy.getInnerGraph(folder), this.getTargetGraph());
                        // Every node copied from one folder shares that folder's index, for
                        // example all nodes of the second folder get 1.
                        Integer folderId = new Integer(index);
                        NodeCursor nodes = copied.nodes();
                        while(true) {
                           if (nodes.ok()) {
                              this.folderIndex.put(nodes.node(), folderId);
                              nodes.next();
                              if (flag != 0) {
                                 break;
                              }

                              if (flag == 0) {
                                 continue;
                              }
                           }

                           index++;
                           break;
                        }

                        if (flag != 0) {
                           break flat;
                        }
                     }

                     return;
                  }
               }

               // Each folder's contents are copied into a new group node of the target graph.
               int index = 0;
               outer:
               for (Node folder : (ArrayList<Node>)folders) {
                  retry:
                  while(true) {
                     Node original = folder;
                     // Same copy and indexing as the flat case, followed by wrapping in a group.
                     NodeList copied = (new GraphCopier(this.delegate.createCopier())).copyAll(hierarchy.getInnerGraph(original), this.getTargetGraph());
                     Integer folderId = new Integer(index);
                     NodeCursor nodes = copied.nodes();
                     while(nodes.ok()) {
                        this.folderIndex.put(nodes.node(), folderId);
                        nodes.next();
                        if (flag != 0) {
                           continue outer;
                        }

                        if (flag != 0) {
                           break;
                        }
                     }

                     // Without a hierarchy manager on the target no group is made; the copies keep
                     // their index and the loop goes on with the next folder.
                     ConstraintSolver targetHierarchy = this.getTargetGraph().getHierarchyManager();
                     if (targetHierarchy == null) {
                        break;
                     }

                     // A fresh group node in the target receives this folder's copies.
                     Node group = targetHierarchy.createGroupNode(this.getTargetGraph());
                     NodeCursor copiedNodes = copied.nodes();
                     while(copiedNodes.ok()) {
                        // Only copies that have no parent in the target are moved into the group,
                        // so nesting copied from inside the folder stays as it is.
                        folder = targetHierarchy.getParentNode(copiedNodes.node());
                        if (flag != 0) {
                           continue retry;
                        }

                        if (folder == null) {
                           targetHierarchy.setParentNode(copiedNodes.node(), group);
                        }

                        copiedNodes.next();
                        if (flag != 0) {
                           break;
                        }
                     }

                     // The group's realizer takes selection state and label from the original
                     // folder.
                     NodeRealizer realizer = this.createTargetRealizer(original, group);
                     if (realizer != null && realizer != this.getTargetGraph().getRealizer(group)) {
                        this.getTargetGraph().setRealizer(group, realizer);
                     }

                     // The original folder is mapped to the group, so getCopiedNode returns the
                     // group for it, and the group shares the folder's partition index.
                     this.delegate.storeNodePair(original, group);
                     this.folderIndex.put(group, folderId);
                     this.getTargetGraph().getRealizer(group).calcUnionRect(new Rectangle2D.Double(0.0D, 0.0D, -1.0D, -1.0D));
                     break;
                  }

                  index++;
                  if (flag != 0) {
                     return;
                  }
               }

               return;
            }
         }

      }

      /**
       * Adjusts the copy's current realizer in place and returns it, so the caller keeps that
       * realizer. Selection state is copied; when the original has a label its text is copied and
       * made visible if the realizer supports that, otherwise every label of the copy is removed.
       */
      protected NodeRealizer createTargetRealizer(Node original, Node copy) {
         int flag = NodeRealizer.controlFlag;
         NodeRealizer originalRealizer = this.getSourceGraph().getRealizer(original);
         NodeRealizer copyRealizer = this.getTargetGraph().getRealizer(copy);
         copyRealizer.setSelected(originalRealizer.isSelected());
         if (originalRealizer.labelCount() > 0) {
            copyRealizer.setLabelText(originalRealizer.getLabelText());
            if (!(copyRealizer instanceof FeatureFactories)) {
               return copyRealizer;
            }

            ((FeatureFactories)copyRealizer).setLabelVisible(true);
            if (flag == 0) {
               return copyRealizer;
            }
         }

         // Labels are removed one at a time until none remain.
         while(copyRealizer.labelCount() > 0) {
            if (flag != 0) {
               return copyRealizer;
            }

            copyRealizer.removeLabel(copyRealizer.getLabel());
            if (flag != 0) {
               break;
            }
         }

         return copyRealizer;
      }

      public boolean isOrganizeChildren() {
         return this.organizeChildren;
      }

      public void setOrganizeChildren(boolean organizeChildren) {
         this.organizeChildren = organizeChildren;
      }

      /**
       * The folder index is cleared along with graph and maps, so indices never refer to an
       * earlier run.
       */
      void resetModel(Graph2D graph) {
         super.resetModel(graph);
         this.folderIndex.clear();
      }
   }

   /**
    * Node-mode layouter that copies all ancestors of the selected nodes in the hierarchy, the
    * selected nodes themselves unless includeSelected is off, and the edges whose two ends are
    * both copied. Nothing is copied without a selection or a source hierarchy manager.
    */
   public static class ComponentLayouter extends LayouterBase {
      /**
       * Example: for A selected inside group G inside group H, true copies A, G and H and false
       * copies only G and H.
       */
      private boolean includeSelected = true;

      public ComponentLayouter(Graph2D sourceGraph) {
         this(sourceGraph, sourceGraph.getGraphCopyHandler());
      }

      public ComponentLayouter(Graph2D sourceGraph, GraphCopyHandler copyHandler) {
         this(sourceGraph, copyHandler, (Graph2D)copyHandler.createGraph());
      }

      public ComponentLayouter(Graph2D sourceGraph, GraphCopyHandler copyHandler, Graph2D targetGraph) {
         super(sourceGraph, copyHandler, targetGraph);
      }

      public boolean isIncludeSelected() {
         return this.includeSelected;
      }

      public void setIncludeSelected(boolean includeSelected) {
         this.includeSelected = includeSelected;
      }

      protected void layoutElements() {
         int flag = NodeRealizer.controlFlag;
         if (!this.selectedElements.isEmpty()) {
            ConstraintSolver hierarchy = this.getSourceGraph().getHierarchyManager();
            if (hierarchy != null) {
               HashSet nodes = new HashSet();
               HashSet edges = new HashSet();
               if (this.isIncludeSelected()) {
                  nodes.addAll(this.selectedElements);
               }

               // Walks up the hierarchy level by level, collecting all ancestors.
               HashSet level = new HashSet();
               HashSet parents = new HashSet();
               // Level-by-level walk: each round maps the current level to its parents, adds them,
               // and makes them the next level; it ends when a level has no parents, which relies
               // on the hierarchy having no cycles.
               level.addAll(this.selectedElements);
               Iterator iterator;
               while(true) {
                  if (!level.isEmpty()) {
                     iterator = level.iterator();
                     if (flag != 0) {
                        break;
                     }

                     Iterator levelIterator = iterator;
                     while(true) {
                        if (levelIterator.hasNext()) {
                           // Top-level nodes have no parent and give null entries, which are
                           // removed before the parents are added.
                           parents.add(hierarchy.getParentNode((Node)levelIterator.next()));
                           if (flag != 0) {
                              break;
                           }

                           if (flag == 0) {
                              continue;
                           }
                        }

                        parents.remove(null);
                        nodes.addAll(parents);
                        level.clear();
                        break;
                     }

                     // The two sets swap roles, so the parents just found become the next level
                     // and the emptied set is reused to gather the following parents.
                     HashSet swap = level;
                     level = parents;
                     parents = swap;
                     if (flag == 0) {
                        continue;
                     }
                  }

                  iterator = nodes.iterator();
                  break;
               }

               // An edge incident to a collected node is kept when its opposite end is also
               // collected; each such edge is met from both ends, which the set absorbs.
               Iterator nodeIterator = iterator;
               nodeLoop:
               while(true) {
                  boolean hasNext = nodeIterator.hasNext();
                  edgeLoop:
                  while(hasNext) {
                     Node node = (Node)nodeIterator.next();
                     EdgeCursor cursor = node.edges();
                     do {
                        if (!cursor.ok()) {
                           continue nodeLoop;
                        }

                        Edge edge = cursor.edge();
                        if (flag != 0) {
                           return;
                        }

                        hasNext = nodes.contains(edge.opposite(node));
                        if (flag != 0) {
                           continue edgeLoop;
                        }

                        if (hasNext) {
                           edges.add(edge);
                        }

                        cursor.next();
                     } while(flag == 0);
                     break;
                  }

                  // Copies the collected nodes and edges through the tracking copier.
                  this.delegate.copyGraph(nodes, edges);
                  return;
               }
            }
         }

      }
   }

   /**
    * Node-mode layouter that copies, for each selected node, all children of its parent, that is
    * the node and its siblings, and when transitive is set all descendants of those nodes too,
    * plus the edges whose two ends are both copied. Its default config is null, so no layout
    * algorithm runs unless one is set.
    */
   public static class TransitiveLayouter extends LayouterBase {
      /**
       * Off by default, which copies siblings only.
       */
      private boolean transitive;

      public TransitiveLayouter(Graph2D sourceGraph) {
         this(sourceGraph, sourceGraph.getGraphCopyHandler());
      }

      public TransitiveLayouter(Graph2D sourceGraph, GraphCopyHandler copyHandler) {
         this(sourceGraph, copyHandler, (Graph2D)copyHandler.createGraph());
      }

      public TransitiveLayouter(Graph2D sourceGraph, GraphCopyHandler copyHandler, Graph2D targetGraph) {
         super(sourceGraph, copyHandler, targetGraph);
      }

      public boolean isTransitive() {
         return this.transitive;
      }

      public void setTransitive(boolean transitive) {
         this.transitive = transitive;
      }

      /**
       * Null disables the layout step in layoutWithConfig.
       */
      protected Layouter createDefaultConfig() {
         return null;
      }

      protected void layoutElements() {
         int flag = NodeRealizer.controlFlag;
         if (!this.selectedElements.isEmpty()) {
            ConstraintSolver hierarchy = this.getSourceGraph().getHierarchyManager();
            if (hierarchy != null) {
               HashSet nodes = new HashSet();
               HashSet edges = new HashSet();
               collected: {
                  siblingsCollected: {
                     // Collects the siblings of each selected node and, transitively, all their descendants.
                     if (this.transitive) {
                        Iterator iterator = this.selectedElements.iterator();
                        selectedLoop:
                        while(true) {
                           boolean hasNext = iterator.hasNext();
                           nextSelected:
                           while(hasNext) {
                              // The siblings of a selected node are the children of its parent in
                              // the source hierarchy.
                              NodeCursor siblings = hierarchy.getChildren(hierarchy.getParentNode((Node)iterator.next()));
                              siblingLoop:
                              while(true) {
                                 boolean ok = siblings.ok();
                                 nextSibling:
                                 while(ok) {
                                    // Each sibling starts a depth-first walk over its descendants,
                                    // using a list as stack.
                                    ArrayList stack = new ArrayList();
                                    hasNext = stack.add(siblings.node());
                                    if (flag != 0) {
                                       continue nextSelected;
                                    }

                                    if (flag != 0) {
                                       break collected;
                                    }

                                    descend:
                                    while(true) {
                                       if (!stack.isEmpty()) {
                                          Node node = (Node)stack.remove(stack.size() - 1);
                                          // A node already collected is not expanded again, so
                                          // subtrees reached from several selected nodes are
                                          // walked once.
                                          if (!nodes.add(node)) {
                                             continue;
                                          }

                                          ok = hierarchy.hasChildren(node);
                                          if (flag != 0) {
                                             continue nextSibling;
                                          }

                                          if (!ok) {
                                             continue;
                                          }

                                          NodeCursor children = hierarchy.getChildren(node);
                                          do {
                                             if (!children.ok()) {
                                                continue descend;
                                             }

                                             stack.add(children.node());
                                             children.next();
                                             if (flag != 0) {
                                                break descend;
                                             }
                                          } while(flag == 0);
                                       }

                                       siblings.next();
                                       break;
                                    }

                                    if (flag != 0) {
                                       break selectedLoop;
                                    }

                                    continue siblingLoop;
                                 }

                                 continue selectedLoop;
                              }
                           }

                           break siblingsCollected;
                        }
                     }

                     // Non-transitive path: only the siblings are collected.
                     selectedNodes:
                     for (Node node : (Set<Node>)this.selectedElements) {
                        NodeCursor siblings = hierarchy.getChildren(hierarchy.getParentNode(node));
                        do {
                           if (!siblings.ok()) {
                              continue selectedNodes;
                           }

                           nodes.add(siblings.node());
                           siblings.next();
                           if (flag != 0 || flag != 0) {
                              break collected;
                           }
                        } while(flag == 0);
                        break;
                     }
                  }

                  // Any null entry is dropped before the nodes are used for edges and copying.
                  nodes.remove(null);
               }

               Iterator iterator = nodes.iterator();
               nodeLoop:
               while(true) {
                  boolean hasNext = iterator.hasNext();
                  edgeLoop:
                  while(hasNext) {
                     Node node = (Node)iterator.next();
                     EdgeCursor cursor = node.edges();
                     do {
                        if (!cursor.ok()) {
                           continue nodeLoop;
                        }

                        Edge edge = cursor.edge();
                        if (flag != 0) {
                           return;
                        }

                        // Same edge rule as in ComponentLayouter: keep edges whose opposite end is
                        // also collected.
                        hasNext = nodes.contains(edge.opposite(node));
                        if (flag != 0) {
                           continue edgeLoop;
                        }

                        if (hasNext) {
                           edges.add(edge);
                        }

                        cursor.next();
                     } while(flag == 0);
                     break;
                  }

                  this.delegate.copyGraph(nodes, edges);
                  return;
               }
            }
         }

      }
   }

   /**
    * Node-mode layouter that copies the nodes found by neighborhood searches from the selected
    * nodes, bounded by depth and chosen by the bits of neighborhoodType, plus edges chosen by
    * edgePolicy. When grouped and the source has a hierarchy, all ancestors of collected nodes are
    * added and copying goes through CopyDelegate so the nesting is rebuilt in the target.
    */
   public static class NeighborhoodLayouter extends LayouterBase {
      /**
       * Read as bits in layoutElements: bit 1 runs the type 1 search, bit 2 the type 2 search and
       * bit 4 the type 3 search, so 3 runs the first two and 4 only the third.
       */
      public static final byte NEIGHBORHOOD_NODES = 1;
      public static final byte NEIGHBORHOOD_EDGES = 2;
      public static final byte NEIGHBORHOOD_ALL = 3;
      public static final byte NEIGHBORHOOD_NONE = 4;
      /**
       * Edge policies in collectNeighborhood: 0 collects no edges, 1 every edge between collected
       * nodes, 2 only edges linking consecutive search layers.
       */
      public static final byte EDGE_POLICY_NONE = 0;
      public static final byte EDGE_POLICY_SOURCE = 1;
      public static final byte EDGE_POLICY_TARGET = 2;
      public static final int FOCUS_NONE = 0;
      public static final int FOCUS_SINGLE = 1;
      /**
       * Never negative after setDepth; the searches receive it plus one.
       */
      private int depth;
      private byte neighborhoodType;
      private byte edgePolicy;
      private boolean grouped;
      private int focusedFolderPolicy;

      public NeighborhoodLayouter(Graph2D sourceGraph) {
         this(sourceGraph, sourceGraph.getGraphCopyHandler());
      }

      public NeighborhoodLayouter(Graph2D sourceGraph, GraphCopyHandler copyHandler) {
         this(sourceGraph, copyHandler, (Graph2D)copyHandler.createGraph());
      }

      public NeighborhoodLayouter(Graph2D sourceGraph, GraphCopyHandler copyHandler, Graph2D targetGraph) {
         super(sourceGraph, copyHandler, targetGraph);
         this.focusedFolderPolicy = 0;
         this.depth = 1;
         this.neighborhoodType = 3;
         this.edgePolicy = 2;
      }

      public int getDepth() {
         return this.depth;
      }

      /**
       * Negative values are clamped to 0.
       */
      public void setDepth(int depth) {
         this.depth = Math.max(0, depth);
      }

      public byte getNeighborhoodType() {
         return this.neighborhoodType;
      }

      /**
       * Accepts 1 to 4; others throw IllegalArgumentException. setEdgePolicy and
       * setFocusedFolderPolicy check their values the same way.
       */
      public void setNeighborhoodType(byte type) {
         switch(type) {
         case 1:
         case 2:
         case 3:
         case 4:
            this.neighborhoodType = type;
            if (NodeRealizer.controlFlag == 0) {
               return;
            }
         default:
            throw new IllegalArgumentException("Unsupported neighborhood type: " + type);
         }
      }

      public byte getEdgePolicy() {
         return this.edgePolicy;
      }

      public void setEdgePolicy(byte policy) {
         switch(policy) {
         case 0:
         case 1:
         case 2:
            this.edgePolicy = policy;
            if (NodeRealizer.controlFlag == 0) {
               return;
            }
         default:
            throw new IllegalArgumentException("Unsupported edge policy: " + policy);
         }
      }

      public boolean isGrouped() {
         return this.grouped;
      }

      public void setGrouped(boolean grouped) {
         this.grouped = grouped;
      }

      public int getFocusedFolderPolicy() {
         return this.focusedFolderPolicy;
      }

      public void setFocusedFolderPolicy(int policy) {
         switch(policy) {
         case 0:
         case 1:
            this.focusedFolderPolicy = policy;
            if (NodeRealizer.controlFlag == 0) {
               return;
            }
         default:
            throw new IllegalArgumentException("Unsupported focused folder policy: " + policy);
         }
      }

      protected void layoutElements() {
         int flag = NodeRealizer.controlFlag;
         if (!this.selectedElements.isEmpty()) {
            Graph2D sourceGraph = this.getSourceGraph();
            ConstraintSolver hierarchy = sourceGraph.getHierarchyManager();
            // Focus nodes follow the selection set's iteration order.
            NodeList focusNodes = new NodeList(this.selectedElements.iterator());
            if (this.isGrouped() && hierarchy != null) {
               Graph2D targetGraph = this.getTargetGraph();
               // CopyDelegate reads the target's hierarchy manager to nest copies, so one is
               // created for the target graph when it has none.
               if (targetGraph.getHierarchyManager() == null) {
                  new ConstraintSolver(targetGraph);
               }

               // Insertion-ordered sets keep search order, with ancestors appended after the
               // neighborhood nodes.
               Set nodes = new LinkedHashSet();
               LinkedHashSet edges = new LinkedHashSet();
               if ((this.neighborhoodType & 1) == 1) {
                  this.collectNeighborhood((byte)1, sourceGraph, focusNodes, nodes, edges);
               }

               if ((this.neighborhoodType & 2) == 2) {
                  this.collectNeighborhood((byte)2, sourceGraph, focusNodes, nodes, edges);
               }

               // The searches run in both branches alike; results of each accumulate in the same
               // node and edge sets.
               if ((this.neighborhoodType & 4) == 4) {
                  this.collectNeighborhood((byte)3, sourceGraph, focusNodes, nodes, edges);
               }

               // The null entry stops the walk up the hierarchy at the root.
               LinkedHashSet ancestors = new LinkedHashSet();
               ancestors.add(null);
               Iterator iterator = nodes.iterator();
               outer:
               while(true) {
                  addAncestors: {
                     if (iterator.hasNext()) {
                        Node ancestor = hierarchy.getParentNode((Node)iterator.next());
                        do {
                           // The climb stops at the first ancestor already recorded, including the
                           // null root, so shared ancestors are walked once. Example: A and B both
                           // in group G inside H: A records G and H; B stops at G at once.
                           if (!ancestors.add(ancestor)) {
                              continue outer;
                           }

                           ancestor = hierarchy.getParentNode(ancestor);
                           if (flag != 0 || flag != 0) {
                              break addAncestors;
                           }
                        } while(flag == 0);
                     }

                     ancestors.remove(null);
                     // Ancestors are copied too so that CopyDelegate finds copied parents; the
                     // copy then uses only the collected edges.
                     nodes.addAll(ancestors);
                  }

                  (new GraphCopier(new CopyDelegate(this))).copy(sourceGraph, Cursors.nodeCursor(nodes), Cursors.edgeCursor(edges), targetGraph);
                  if (flag != 0) {
                     break;
                  }

                  return;
               }
            }

            // Ungrouped path: plain copy through the tracking copier, without rebuilding nesting.
            HashSet nodes = new HashSet();
            HashSet edges = new HashSet();
            if ((this.neighborhoodType & 1) == 1) {
               this.collectNeighborhood((byte)1, sourceGraph, focusNodes, nodes, edges);
            }

            if ((this.neighborhoodType & 2) == 2) {
               this.collectNeighborhood((byte)2, sourceGraph, focusNodes, nodes, edges);
            }

            if ((this.neighborhoodType & 4) == 4) {
               this.collectNeighborhood((byte)3, sourceGraph, focusNodes, nodes, edges);
            }

            this.delegate.copyGraph(nodes, edges);
         }

      }

      /**
       * Hook called by CopyDelegate for a parent turned into a group; it returns the copy's
       * adjusted realizer, so no realizer is replaced.
       */
      protected NodeRealizer createNodeRealizer(Node original, Node copy) {
         return CopyDelegate.copyNodeRealizer(original, copy);
      }

      /**
       * Adds every layer of one search to nodes, then edges by the edge policy; with policy 1 it
       * checks against all nodes collected so far, including those of earlier searches.
       */
      private void collectNeighborhood(byte type, Graph2D graph, NodeList focusNodes, Collection nodes, Collection edges) {
         int flag = NodeRealizer.controlFlag;
         NodeList[] layers = this.computeNeighborhoods(type, graph, focusNodes);
         int i = 0;
         while(true) {
            if (i < layers.length) {
               nodes.addAll(layers[i]);
               i++;
               if (flag != 0) {
                  break;
               }

               if (flag == 0) {
                  continue;
               }
            }

            // Policy 0 adds no edges at all.
            switch(this.getEdgePolicy()) {
            case 1:
               collectEdgesBetween(graph, nodes, edges);
               break;
            case 2:
               collectEdgesOfNeighborhoods(layers, type, edges);
               return;
            default:
               return;
            }

            break;
         }

         if (flag == 0) {
            return;
         }

         collectEdgesOfNeighborhoods(layers, type, edges);
      }

      /**
       * Type 1 calls bfsLayers, types 2 and 3 call directedBfsLayers with true and false; each
       * gets a fresh data map and depth + 1 as last argument, so the default depth 1 passes 2 and
       * depth 0 passes 1.
       */
      private NodeList[] computeNeighborhoods(byte type, Graph2D graph, NodeList focusNodes) {
         switch(type) {
         case 1:
            return NeighborhoodComputer.bfsLayers(graph, focusNodes, (byte)1, DataMapFactory.createMap(), this.getDepth() + 1);
         case 2:
            return NeighborhoodComputer.directedBfsLayers(graph, focusNodes, true, DataMapFactory.createMap(), this.getDepth() + 1);
         default:
            return NeighborhoodComputer.directedBfsLayers(graph, focusNodes, false, DataMapFactory.createMap(), this.getDepth() + 1);
         }
      }

      /**
       * Scans every edge of the graph, so its cost grows with the whole graph, not with the
       * neighborhood.
       */
      private static void collectEdgesBetween(Graph2D graph, Collection nodes, Collection edges) {
         int flag = NodeRealizer.controlFlag;
         EdgeCursor cursor = graph.edges();
         while(cursor.ok()) {
            Edge edge = cursor.edge();
            if (nodes.contains(edge.source()) && nodes.contains(edge.target())) {
               edges.add(edge);
            }

            cursor.next();
            if (flag != 0) {
               break;
            }
         }

      }

      // Adds the edges that connect each layer with the layer before it.
      private static void collectEdgesOfNeighborhoods(NodeList[] layers, byte type, Collection edges) {
         int flag = NodeRealizer.controlFlag;
         // previous holds the layer before the current one; it starts empty, so layer 0 adds no
         // edges.
         HashSet previous = new HashSet();
         int i = 0;
         while(i < layers.length) {
            NodeCursor cursor = layers[i].nodes();
            layerLoop:
            while(true) {
               boolean ok = cursor.ok();
               nodeLoop:
               while(true) {
                  if (ok) {
                     Node node = cursor.node();
                     if (flag != 0) {
                        break;
                     }

                     EdgeCursor edgeCursor = edgesOf(node, type);
                     while(edgeCursor.ok()) {
                        Edge edge = edgeCursor.edge();
                        // An edge counts only when its other end lies in the previous layer.
                        // Example: layer 0 holds F and layer 1 holds A and B; edges F-A and F-B
                        // are added but A-B is not, since both its ends are in layer 1.
                        ok = previous.contains(edge.opposite(node));
                        if (flag != 0) {
                           continue nodeLoop;
                        }

                        if (ok) {
                           edges.add(edge);
                        }

                        edgeCursor.next();
                        if (flag != 0) {
                           break;
                        }
                     }

                     cursor.next();
                     if (flag == 0) {
                        continue layerLoop;
                     }
                  }

                  // Once a layer is scanned it becomes the previous layer for the next one.
                  previous.clear();
                  previous.addAll(layers[i]);
                  i++;
                  break;
               }

               if (flag != 0) {
                  return;
               }

               break;
            }
         }

      }

      /**
       * Type 1 walks out-edges, type 2 in-edges and any other type all edges of the node.
       */
      private static EdgeCursor edgesOf(Node node, byte type) {
         switch(type) {
         case 1:
            return node.outEdges();
         case 2:
            return node.inEdges();
         default:
            return node.edges();
         }
      }

      /**
       * Collects through EdgeRouter by edge policy: 0 gathers nodes only, 2 nodes and edges, and 1
       * nodes and edges with a bounded collector whose depth is one larger; focusSingle is true
       * for focused folder policy 1.
       */
      private void addEdgesToLayout(byte type, Graph2D graph, Collection focus, Collection resultNodes, Collection resultEdges) {
         int flag = NodeRealizer.controlFlag;
         ConstraintSolver hierarchy = graph.getHierarchyManager();
         int depth = this.getDepth();
         boolean focusSingle = this.getFocusedFolderPolicy() == 1;
         switch(this.getEdgePolicy()) {
         case 0:
            EdgeRouter.collect(hierarchy, focus, type, depth, focusSingle, EdgeRouter.nodeCollector(resultNodes));
            if (flag != 0) {
               break;
            }

            return;
         case 1:
            break;
         case 2:
            EdgeRouter.collect(hierarchy, focus, type, depth, focusSingle, EdgeRouter.nodeAndEdgeCollector(resultNodes, resultEdges));
            return;
         default:
            return;
         }

         // Example: depth 3 gives 4, while depth 0 and Integer.MAX_VALUE stay as they are, so
         // adding one can't overflow.
         int boundedDepth = 0 < depth && depth < Integer.MAX_VALUE ? depth + 1 : depth;
         EdgeRouter.collect(hierarchy, focus, type, boundedDepth, focusSingle, EdgeRouter.boundedCollector(resultNodes, resultEdges, boundedDepth));
         if (flag == 0) {
            return;
         }

         EdgeRouter.collect(hierarchy, focus, type, depth, focusSingle, EdgeRouter.nodeAndEdgeCollector(resultNodes, resultEdges));
      }
   }

   /**
    * Edge-mode layouter that copies the selected edges with their end nodes. With includeNeighbors
    * and a source hierarchy it collects the real end nodes of inter-edges, adds all their
    * ancestors and copies through CopyDelegate, which re-nests the copies and reattaches the
    * copied edges.
    */
   public static class NodeRealizerLayouter extends GraphLayouterBase {
      /**
       * Off by default, which copies only the selected edges and their drawn ends, without
       * hierarchy.
       */
      private boolean includeNeighbors;

      public NodeRealizerLayouter(Graph2D sourceGraph) {
         this(sourceGraph, sourceGraph.getGraphCopyHandler());
      }

      public NodeRealizerLayouter(Graph2D sourceGraph, GraphCopyHandler copyHandler) {
         this(sourceGraph, copyHandler, (Graph2D)copyHandler.createGraph());
      }

      public NodeRealizerLayouter(Graph2D sourceGraph, GraphCopyHandler copyHandler, Graph2D targetGraph) {
         super(sourceGraph, copyHandler, targetGraph);
      }

      public boolean isIncludeNeighbors() {
         return this.includeNeighbors;
      }

      public void setIncludeNeighbors(boolean includeNeighbors) {
         this.includeNeighbors = includeNeighbors;
      }

      protected void layoutElements() {
         int flag = NodeRealizer.controlFlag;
         if (!this.selectedElements.isEmpty()) {
            Graph2D sourceGraph = this.getSourceGraph();
            ConstraintSolver hierarchy = sourceGraph.getHierarchyManager();
            if (this.isIncludeNeighbors() && hierarchy != null) {
               Graph2D targetGraph = this.getTargetGraph();
               // As in NeighborhoodLayouter, the target gets a hierarchy manager when it has none,
               // since CopyDelegate nests copies through it.
               if (targetGraph.getHierarchyManager() == null) {
                  new ConstraintSolver(targetGraph);
               }

               Set nodes = new LinkedHashSet();
               for (Edge edge : (Set<Edge>)this.selectedElements) {
                  if (flag != 0) {
                     return;
                  }

                  // For inter-edges the real source and target from the hierarchy manager are
                  // collected instead of the drawn ends; other edges use their drawn ends.
                  if (hierarchy.isInterEdge(edge)) {
                     nodes.add(hierarchy.getRealSource(edge));
                     nodes.add(hierarchy.getRealTarget(edge));
                     if (flag == 0) {
                        continue;
                     }
                  }

                  nodes.add(edge.source());
                  nodes.add(edge.target());
                  if (flag != 0) {
                     break;
                  }
               }

               // The null entry stops the walk up the hierarchy at the root.
               LinkedHashSet ancestors = new LinkedHashSet();
               ancestors.add(null);
               Iterator iterator = nodes.iterator();
               outer:
               while(true) {
                  if (iterator.hasNext()) {
                     Node ancestor = hierarchy.getParentNode((Node)iterator.next());
                     do {
                        // Same climb as in NeighborhoodLayouter: stop at the first ancestor
                        // already recorded, the null entry standing for the root.
                        if (!ancestors.add(ancestor)) {
                           continue outer;
                        }

                        ancestor = hierarchy.getParentNode(ancestor);
                        if (flag != 0 || flag != 0) {
                           break outer;
                        }
                     } while(flag == 0);
                  }

                  ancestors.remove(null);
                  // The copy below takes the selected edges as the edge set; CopyDelegate then
                  // moves their ends onto copies of the real ends.
                  nodes.addAll(ancestors);
                  break;
               }

               (new GraphCopier(new CopyDelegate(this))).copy(sourceGraph, Cursors.nodeCursor(nodes), Cursors.edgeCursor(this.selectedElements), targetGraph);
               if (flag == 0) {
                  return;
               }
            }

            // Plain path: drawn ends of each selected edge, then a copy with the selection as edge
            // set.
            Set nodes = new LinkedHashSet();
            for (Edge edge : (Set<Edge>)this.selectedElements) {
               nodes.add(edge.source());
               nodes.add(edge.target());
               if (flag != 0) {
                  return;
               }

               if (flag != 0) {
                  break;
               }
            }

            this.delegate.copyGraph(nodes, this.selectedElements);
            return;
         }

      }

      protected NodeRealizer createNodeRealizer(Node original, Node copy) {
         return CopyDelegate.copyNodeRealizer(original, copy);
      }
   }

   /**
    * Edge-mode layouter that widens the selected edges before copying: with grouping, by edges
    * that share a group id from the data providers at the source and target group keys; without
    * it, by edges at the selected edges' end nodes. The policy bits choose which side counts.
    */
   public static class GroupedEdgeLayouter extends GraphLayouterBase {
      public static final byte GROUP_SOURCE = 1;
      public static final byte GROUP_TARGET = 2;
      public static final byte GROUP_SOURCE_AND_TARGET = 3;
      public static final byte GROUP_ALL = 4;
      /**
       * 1 source side, 2 target side, 3 both (default), 4 a combined rule that differs between the
       * two collection methods.
       */
      private byte policy;
      /**
       * true selects collectGroupedEdges and false collectPortEdges; false by default.
       */
      private boolean grouping;
      /**
       * Data provider keys looked up on the source graph; they start as the source and target
       * group id keys of EdgeLayoutKeys.
       */
      private Object sourceGroupKey;
      private Object targetGroupKey;

      public GroupedEdgeLayouter(Graph2D sourceGraph) {
         this(sourceGraph, sourceGraph.getGraphCopyHandler());
      }

      public GroupedEdgeLayouter(Graph2D sourceGraph, GraphCopyHandler copyHandler) {
         this(sourceGraph, copyHandler, (Graph2D)copyHandler.createGraph());
      }

      public GroupedEdgeLayouter(Graph2D sourceGraph, GraphCopyHandler copyHandler, Graph2D targetGraph) {
         super(sourceGraph, copyHandler, targetGraph);
         this.sourceGroupKey = EdgeLayoutKeys.SOURCE_GROUPID_KEY;
         this.targetGroupKey = EdgeLayoutKeys.TARGET_GROUPID_KEY;
         this.policy = 3;
      }

      public boolean isGrouping() {
         return this.grouping;
      }

      public void setGrouping(boolean grouping) {
         this.grouping = grouping;
      }

      public byte getPolicy() {
         return this.policy;
      }

      public void setPolicy(byte policy) {
         switch(policy) {
         case 1:
         case 2:
         case 3:
         case 4:
            this.policy = policy;
            if (NodeRealizer.controlFlag == 0) {
               return;
            }
         default:
            throw new IllegalArgumentException("Unsupported policy: " + policy);
         }
      }

      public Object getSourceGroupKey() {
         return this.sourceGroupKey;
      }

      public void setSourceGroupKey(Object key) {
         this.sourceGroupKey = key;
      }

      public Object getTargetGroupKey() {
         return this.targetGroupKey;
      }

      public void setTargetGroupKey(Object key) {
         this.targetGroupKey = key;
      }

      protected void layoutElements() {
         if (this.isGrouping()) {
            this.collectGroupedEdges();
            if (NodeRealizer.controlFlag == 0) {
               return;
            }
         }

         this.collectPortEdges();
      }

      /**
       * Nothing is copied without a selection; otherwise the selected edges and their ends are put
       * in the copy sets first, whatever the group data holds.
       */
      void collectGroupedEdges() {
         int flag = NodeRealizer.controlFlag;
         if (!this.selectedElements.isEmpty()) {
            HashSet nodes = new HashSet();
            HashSet edges = new HashSet();
            for (Edge edge : (Set<Edge>)this.selectedElements) {
               edges.add(edge);
               nodes.add(edge.source());
               nodes.add(edge.target());
               if (flag != 0) {
                  return;
               }

               if (flag != 0) {
                  break;
               }
            }

            Graph2D graph = this.getSourceGraph();
            policyAll: {
               // Adds the edges that share both the source group id and the target group id.
               if (this.policy == 4) {
                  NodeMap2 sourceIds = graph.getDataProvider(this.getSourceGroupKey());
                  NodeMap2 targetIds = graph.getDataProvider(this.getTargetGroupKey());
                  // Policy 4 needs both providers; if either is missing, or no edge has an id on
                  // one side, only the selection is copied.
                  if (sourceIds != null && targetIds != null) {
                     HashMap sourceGroups = new HashMap();
                     this.indexByGroup(sourceIds, sourceGroups);
                     HashMap targetGroups = new HashMap();
                     this.indexByGroup(targetIds, targetGroups);
                     if (!sourceGroups.isEmpty() && !targetGroups.isEmpty()) {
                        Iterator iterator = this.selectedEdgeIterator();
                        edgeLoop:
                        while(iterator.hasNext()) {
                           Edge edge = (Edge)iterator.next();
                           // Edges sharing both ids: start from the edge's source group and keep
                           // those also in its target group. Example: source group {e, f, g} and
                           // target group {e, g, h} leave e and g. A missing id on either side
                           // yields no extra edges.
                           HashSet groupEdges = new HashSet();
                           Object sourceId = sourceIds.get(edge);
                           if (sourceId != null) {
                              groupEdges.addAll((Collection)sourceGroups.get(sourceId));
                           }

                           Object targetId = targetIds.get(edge);
                           if (targetId != null) {
                              groupEdges.retainAll((Collection)targetGroups.get(targetId));
                              if (flag != 0) {
                                 groupEdges.clear();
                              }
                           } else {
                              groupEdges.clear();
                           }

                           Iterator groupIterator = groupEdges.iterator();
                           do {
                              if (!groupIterator.hasNext()) {
                                 continue edgeLoop;
                              }

                              Edge groupEdge = (Edge)groupIterator.next();
                              edges.add(groupEdge);
                              nodes.add(groupEdge.source());
                              nodes.add(groupEdge.target());
                              if (flag != 0) {
                                 break edgeLoop;
                              }

                              if (flag != 0) {
                                 return;
                              }
                           } while(flag == 0);
                           break policyAll;
                        }
                     }
                  }

                  this.delegate.copyGraph(nodes, edges);
                  return;
               }
            }

            // Policies 1 and 3 add the whole source group of each selected edge and policies 2 and
            // 3 its whole target group, so policy 3 takes the union of both; a missing provider
            // just skips that side.
            if ((this.policy & 1) == 1) {
               NodeMap2 ids = graph.getDataProvider(this.getSourceGroupKey());
               if (ids != null) {
                  HashMap groups = new HashMap();
                  this.indexByGroup(ids, groups);
                  this.collectGroupMembers(ids, groups, edges, nodes);
               }
            }

            if ((this.policy & 2) == 2) {
               NodeMap2 ids = graph.getDataProvider(this.getTargetGroupKey());
               if (ids != null) {
                  HashMap groups = new HashMap();
                  this.indexByGroup(ids, groups);
                  this.collectGroupMembers(ids, groups, edges, nodes);
               }
            }

            this.delegate.copyGraph(nodes, edges);
            return;
         }

      }

      /**
       * Indexes every edge of the source graph by its id in ids, listing members in edge order;
       * edges with a null id are left out.
       */
      void indexByGroup(NodeMap2 ids, Map groups) {
         int flag = NodeRealizer.controlFlag;
         EdgeCursor cursor = this.getSourceGraph().edges();
         while(cursor.ok()) {
            Edge edge = cursor.edge();
            Object groupId = ids.get(edge);
            if (groupId != null) {
               Collection members = (Collection)groups.get(groupId);
               if (members == null) {
                  members = new ArrayList();
                  groups.put(groupId, members);
               }

               members.add(edge);
            }

            cursor.next();
            if (flag != 0) {
               break;
            }
         }

      }

      /**
       * For each selected edge with a non-null id, adds all members of that group and their ends;
       * the selected edge was indexed under the same id, so its group is found.
       */
      void collectGroupMembers(NodeMap2 ids, Map groups, Collection edges, Collection nodes) {
         int flag = NodeRealizer.controlFlag;
         if (!groups.isEmpty()) {
            Iterator iterator = this.selectedEdgeIterator();
            while(iterator.hasNext()) {
               Object groupId = ids.get((Edge)iterator.next());
               if (groupId != null) {
                  for (Edge edge : (Collection<Edge>)groups.get(groupId)) {
                     edges.add(edge);
                     nodes.add(edge.source());
                     nodes.add(edge.target());
                     if (flag == 0 && flag == 0) {
                        continue;
                     }

                     return;
                  }
               }
            }

            return;
         }
      }

      /**
       * Nothing without a selection. Policy 4 adds edges parallel to each selected edge; other
       * policies add the selected edges plus the out-edges of each source (bit 1) and the in-edges
       * of each target (bit 2), with their far end nodes.
       */
      void collectPortEdges() {
         int flag = NodeRealizer.controlFlag;
         if (!this.selectedElements.isEmpty()) {
            HashSet nodes = new HashSet();
            HashSet edges = new HashSet();
            done: {
               otherPolicies: {
                  // Collects all edges parallel to each selected edge, scanning the shorter adjacency list.
                  if (this.policy == 4) {
                     selectedLoop:
                     for (Edge edge : (Set<Edge>)this.selectedElements) {
                        Node source = edge.source();
                        Node target = edge.target();
                        nodes.add(source);
                        nodes.add(target);
                        EdgeCursor cursor = null;
                        int useInEdges;
                        // Example: out-degree 2 at the source and in-degree 5 at the target scan
                        // the 2 out-edges and keep those ending at the target; on a tie the
                        // in-edges are scanned. Edges from target back to source are not matched,
                        // and the selected edge itself matches.
                        if (source.outDegree() < target.inDegree()) {
                           cursor = source.outEdges();
                           useInEdges = 0;
                        } else {
                           useInEdges = 1;
                        }

                        while(true) {
                           Edge candidate = null;
                           Node reached = null;
                           Node expected = null;
                           checkCandidate: {
                              int hasCandidate;
                              if (useInEdges != 0) {
                                 cursor = target.inEdges();
                                 hasCandidate = 0;
                              } else {
                                 if (!cursor.ok()) {
                                    break;
                                 }

                                 candidate = cursor.edge();
                                 reached = candidate.target();
                                 expected = target;
                                 if (flag == 0) {
                                    break checkCandidate;
                                 }

                                 hasCandidate = 1;
                              }

                              while(true) {
                                 if (hasCandidate == 0) {
                                    if (cursor.ok()) {
                                       candidate = cursor.edge();
                                       if (flag == 0) {
                                          reached = candidate.source();
                                          expected = source;
                                          hasCandidate = 1;
                                          continue;
                                       }

                                       return;
                                    }

                                    continue selectedLoop;
                                 }

                                 if (flag != 0) {
                                    break;
                                 }

                                 if (reached == expected) {
                                    edges.add(candidate);
                                 }

                                 cursor.next();
                                 if (flag != 0) {
                                    break otherPolicies;
                                 }

                                 hasCandidate = 0;
                              }
                           }

                           // A candidate is kept when the end it reaches equals the other end of
                           // the selected edge.
                           if (reached == expected) {
                              edges.add(candidate);
                           }

                           cursor.next();
                           if (flag != 0) {
                              useInEdges = 1;
                              continue;
                           }

                           useInEdges = 0;
                        }
                     }

                     break done;
                  }
               }

               selectedLoop:
               for (Edge edge : (Set<Edge>)this.selectedElements) {
                  edges.add(edge);
                  nodes.add(edge.source());
                  nodes.add(edge.target());
                  // Example with policy 3 for edge S to T: every edge leaving S and every edge
                  // entering T are copied with their ends.
                  if ((this.policy & 1) == 1) {
                     EdgeCursor cursor = edge.source().outEdges();
                     do {
                        if (!cursor.ok()) {
                           break;
                        }

                        Edge outEdge = cursor.edge();
                        edges.add(outEdge);
                        nodes.add(outEdge.target());
                        cursor.next();
                        if (flag != 0) {
                           continue selectedLoop;
                        }
                     } while(flag == 0);
                  }

                  if ((this.policy & 2) == 2) {
                     EdgeCursor cursor = edge.target().inEdges();
                     while(cursor.ok()) {
                        Edge inEdge = cursor.edge();
                        edges.add(inEdge);
                        nodes.add(inEdge.source());
                        cursor.next();
                        if (flag != 0 || flag != 0) {
                           break selectedLoop;
                        }
                     }
                  }
               }
            }

            // Both branches copy through the tracking copier.
            this.delegate.copyGraph(nodes, edges);
         }

      }
   }

   /**
    * Edge-mode base: fixes mode 2 and owns the CopyMaps behind the graph getters and the
    * original/copy lookups.
    */
   abstract static class GraphLayouterBase extends SelectionAwareLayouter {
      /**
       * Package-visible so CopyDelegate can take its copier.
       */
      final CopyMaps delegate;

      GraphLayouterBase(Graph2D sourceGraph, GraphCopyHandler copyHandler, Graph2D targetGraph) {
         super((byte)2);
         this.delegate = new CopyMaps(sourceGraph, copyHandler, targetGraph);
      }

      public Graph2D getSourceGraph() {
         return this.delegate.sourceGraph;
      }

      public Graph2D getTargetGraph() {
         return this.delegate.targetGraph;
      }

      public Node getOriginalNode(Node node) {
         return this.delegate.findOriginalNode(node);
      }

      public Node getCopiedNode(Node node) {
         return this.delegate.findCopiedNode(node);
      }

      public Edge getOriginalEdge(Edge edge) {
         return this.delegate.findOriginalEdge(edge);
      }

      public Edge getCopiedEdge(Edge edge) {
         return this.delegate.findCopiedEdge(edge);
      }

      /**
       * The graph is cleared through super before the maps.
       */
      void resetModel(Graph2D graph) {
         super.resetModel(graph);
         this.delegate.clearMaps();
      }
   }

   /**
    * Node-mode counterpart of GraphLayouterBase: mode 1 with its own CopyMaps, which
    * FolderLayouter also uses to map folders to their groups.
    */
   abstract static class LayouterBase extends SelectionAwareLayouter {
      final CopyMaps delegate;

      LayouterBase(Graph2D sourceGraph, GraphCopyHandler copyHandler, Graph2D targetGraph) {
         super((byte)1);
         this.delegate = new CopyMaps(sourceGraph, copyHandler, targetGraph);
      }

      public Graph2D getSourceGraph() {
         return this.delegate.sourceGraph;
      }

      public Graph2D getTargetGraph() {
         return this.delegate.targetGraph;
      }

      public Node getOriginalNode(Node node) {
         return this.delegate.findOriginalNode(node);
      }

      public Node getCopiedNode(Node node) {
         return this.delegate.findCopiedNode(node);
      }

      public Edge getOriginalEdge(Edge edge) {
         return this.delegate.findOriginalEdge(edge);
      }

      public Edge getCopiedEdge(Edge edge) {
         return this.delegate.findCopiedEdge(edge);
      }

      void resetModel(Graph2D graph) {
         super.resetModel(graph);
         this.delegate.clearMaps();
      }
   }
}
