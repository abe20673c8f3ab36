/*
 * Splits a LayoutGraph into page-sized LayoutGraphs and returns them, with the shared element
 * registry, as a MultiPageResult. layout checks the four ID data providers. initialize then
 * records the start time and builds the SubgraphCollector nodeInfos, which maps every element of
 * every page to its key and its NodeData or EdgeData. partitionGroups gives each input node not of
 * kind 1 its own page, with group nodes standing for bundles of edges that leave the page, and
 * recursively splits pages that exceed pageSize into linked pages joined by cluster and
 * placeholder nodes. runInitialPacking and runRefinement merge linked or small pages through
 * PartitionBuilder priority queues, side-by-side placement and edge rerouting, keeping a merge
 * only if it fits the page while time remains. Every copy, merge and discard keeps nodeInfos,
 * boundsCache, createdGraphs and groupKeysByGraph in step through CopyHooksImpl, restoreData and
 * unlinkNode, and finishPass re-lays out merged pages and numbers the pages.
 */
package dalrarel.multipage.layout;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import dalrarel.graph.base.DataAcceptor;
import app.collections.IntDataMap;
import app.collections.NodeMap2;
import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import dalrarel.lib.base.GraphObject;
import app.collections.Cursor2;
import app.collections.NodeList2;
import app.collections.EdgeBend;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeMap;
import dalrarel.graph.geom.EdgePath;
import dalrarel.graph.geom.Insets2;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.geom.Segment;
import dalrarel.graph.geom.LabelPositionCursor;
import dalrarel.graph.geom.Size;
import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.lib.layout.CopyHooks;
import dalrarel.lib.layout.DefaultLayoutGraph;
import dalrarel.graph.layout.EdgeLabelLayout;
import dalrarel.lib.layout.EdgeLabelLayoutImpl;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.lib.layout.LayoutStage;
import dalrarel.layout.labeling.GroupPlacer;
import dalrarel.layout.labeling.Layouter;
import dalrarel.layout.labeling.AbstractGroupLayouter;
import dalrarel.layout.labeling.Label;
import dalrarel.A.G.grouping.GroupKeys;
import dalrarel.A.G.grouping.GroupMembership;
import dalrarel.lib.layout.overlap.OverlapRemover;
import dalrarel.lib.layout.router.orthogonal.EdgeRouter;
import dalrarel.lib.layout.stage.DefaultLayouter;
import dalrarel.graph.util.ArraySorter;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.core.util.ElementFilter;
import dalrarel.graph.util.Converter;
import dalrarel.graph.util.GraphCopier;
import dalrarel.lib.util.queue.IntPriorityQueue;

/**
 * Layout stage wrapped around a core layouter: the core layouter, or subgraphLayouter around it,
 * lays out each page, while this class decides which elements go on which page and how pages are
 * combined.
 */
public class MultiPageLayouter extends AbstractLayouter {
   /**
    * layout and canLayout refuse graphs lacking data providers under NODE_ID_DPKEY, EDGE_ID_DPKEY,
    * NODE_LABEL_ID_DPKEY and EDGE_LABEL_ID_DPKEY; all six keys here are in SKIPPED_KEYS, so page
    * copies neither wrap nor copy their data.
    */
   public static final Object NODE_CLUSTER_ID_DPKEY;
   public static final Object NODE_ID_DPKEY;
   public static final Object EDGE_ID_DPKEY;
   public static final Object EDGE_LABEL_ID_DPKEY;
   public static final Object NODE_LABEL_ID_DPKEY;
   /**
    * Optional edge data read by EdgeKey; its value only affects edge bundling when keyMask has
    * MATCH_VALUE set.
    */
   public static final Object EDGE_TYPE_DPKEY;
   /**
    * Values for mode: 0 turns off all group handling in buildGroupMaps; with 2, the default,
    * refreshNodeMaps gives a parent group to nodes of every kind, and with any other nonzero value
    * only to nodes of kind 0 and 1.
    */
   public static final byte GROUP_MODE_IGNORE = 0;
   public static final byte GROUP_MODE_ORIGINAL_NODES = 1;
   public static final byte GROUP_MODE_ALL_NODES = 2;
   /**
    * Bits for keyMask, tested by EdgeKey: 1 also requires the identical edge, 2 makes edge
    * direction matter, 4 also compares EDGE_TYPE_DPKEY values. With mask 0, edges u→v and v→u
    * between the same two nodes fall into one bundle.
    */
   public static final byte MATCH_EDGE = 1;
   public static final byte MATCH_ORDERED = 2;
   public static final byte MATCH_VALUE = 4;
   /**
    * Data keys left out of per-element copying in copyUserData and out of OverlayDataProvider
    * wrapping in preCopyGraphData; filled in the static initializer.
    */
   private static final HashSet SKIPPED_KEYS;
   /**
    * Gap between two pages joined by mergeNodes; tryMerge and mergeNodes write the same 50.0
    * inline.
    */
   private static final double SPACING = 50.0D;
   /**
    * Segment tolerance of hasMajorityEdges, which writes the same 0.51 inline.
    */
   private static final double ANGLE_THRESHOLD = 0.51D;
   /**
    * Target page size; fitsInPage, tryMerge, selectSmallNodes, isLargeNode and the temporary
    * frames of layoutSubgraph and layoutGroupEdges all measure against it.
    */
   private Size pageSize;
   /**
    * Budget in milliseconds counted from startTime; Long.MAX_VALUE means unlimited and is passed
    * through unchanged by getRemainingTime.
    */
   private long timeLimit;
   private byte mode;
   /**
    * When true, partitionGroups adds a pairs-only packGroups pass over the pages split from an
    * oversized neighborhood.
    */
   private boolean refineEnabled;
   /**
    * Match bits for EdgeKey, read on every equals and hashCode call; changing it while EdgeKeys
    * sit in a HashMap or are compared in linkPartners changes which edges count as equal, so it
    * belongs set before layout.
    */
   private int keyMask;
   private boolean subgraphLayouterEnabled;
   private LayoutStage subgraphLayouter = new DefaultLayouter();
   /**
    * Chooses how PartitionBuilder.next forms groups: true grows a group from the lowest-degree
    * page in the node queue, false takes the two ends of the minimum edge in the edge queue.
    */
   private boolean useNodeQueue;
   private PageLayouter pageLayouter;
   private LayoutPostProcessor layoutPostProcessor;
   /**
    * Set once per run in initialize; hasTimeLeft and getRemainingTime measure the budget from
    * here.
    */
   private long startTime;
   /**
    * Pages of the current run; finishPass swaps in its final list and layout hands that list to
    * the result before clearing the field.
    */
   private ArrayList pageGraphs;
   private LayoutGraph graph;
   /**
    * Shared registry from each node, edge and label on any page to its NodeData, EdgeData,
    * LabelData or PortData and key; copies register through CopyHooksImpl and unlinkNode clears
    * the entries of discarded pages.
    */
   private SubgraphCollector nodeInfos;
   /**
    * Page → HashSet of the parent group keys refreshNodeMaps created on it; null when grouping is
    * off, in which case sharesGroup returns false and getSharedCount returns 0.
    */
   private HashMap groupKeysByGraph;
   /**
    * Pages produced by merging or edge rerouting; finishPass lays these out again on a fresh copy,
    * and unlinkNode removes discarded ones.
    */
   private HashSet createdGraphs;
   /**
    * Page → bounds with edges, filled by cachedBounds, fitsInPage and mergeNodes; a page changed
    * in place keeps its earlier entry until fitsInPage overwrites it or unlinkNode removes it.
    */
   private HashMap boundsCache;
   /**
    * Input node key → key of its parent group, or null at top level; non-null only when mode is
    * not 0 and the input has group nodes, and each group-related method tests it first.
    */
   private HashMap parentMap;
   /**
    * Parent group key → Insets2 built from that group's BOUNDS data; refreshNodeMaps stores these
    * on the group nodes it creates.
    */
   private HashMap groupInsets;
   private static final byte FLAG_OFF = 0;
   private static final byte FLAG_ON = 1;
   /**
    * PartitionBuilder gives each page pair the priority 200 minus the sum of computeAffinity
    * (called with 100) and getSharedCount (capped at 100), so closer pages get smaller values and
    * leave the min queue first.
    */
   private static final int MAX_AFFINITY = 100;
   private static final int MAX_SHARED_WEIGHT = 100;
   private static final int MAX_PRIORITY = 200;
   /**
    * Nearly every method reads it; any nonzero value ends most loops after their first element and
    * switches several branches away from the normal passes.
    */
   public static int debugCounter;

   /**
    * Defaults: 1000 × 1000 page, no time limit, mode 2, node-queue grouping, subgraph layouter
    * off, refinement off, keyMask 0; the DefaultLayouter from the field initializer is made
    * non-incremental.
    */
   public MultiPageLayouter(Layouter coreLayouter) {
      super(coreLayouter);
      ((DefaultLayouter)this.subgraphLayouter).setIncremental(false);
      this.pageSize = new Size(1000.0D, 1000.0D);
      this.timeLimit = Long.MAX_VALUE;
      this.mode = 2;
      this.useNodeQueue = true;
   }

   public boolean isSubgraphLayouterEnabled() {
      return this.subgraphLayouterEnabled;
   }

   /**
    * When true, layoutWithSubgraphLayouter lays out each page through subgraphLayouter with the
    * core layouter plugged in, instead of the core layouter alone.
    */
   public void setSubgraphLayouterEnabled(boolean enabled) {
      this.subgraphLayouterEnabled = enabled;
   }

   /**
    * Factory for the PageLayouter that creates edge copies and group, cluster, placeholder and
    * connector elements; getPageLayouter calls it whenever no PageLayouter is set.
    */
   protected PageLayouter createPageLayouter() {
      return new DefaultPageLayouter();
   }

   public PageLayouter getPageLayouter() {
      if (this.pageLayouter == null) {
         this.pageLayouter = this.createPageLayouter();
      }

      return this.pageLayouter;
   }

   public void setPageLayouter(PageLayouter newLayouter) {
      this.pageLayouter = newLayouter;
   }

   public LayoutPostProcessor getLayoutPostProcessor() {
      return this.layoutPostProcessor;
   }

   public void setLayoutPostProcessor(LayoutPostProcessor newPostProcessor) {
      this.layoutPostProcessor = newPostProcessor;
   }

   public int getKeyMask() {
      return this.keyMask;
   }

   public void setKeyMask(int keyMask) {
      this.keyMask = keyMask;
   }

   public byte getMode() {
      return this.mode;
   }

   public void setMode(byte mode) {
      this.mode = mode;
   }

   public long getTimeLimit() {
      return this.timeLimit;
   }

   public void setTimeLimit(long timeLimit) {
      this.timeLimit = timeLimit;
   }

   public LayoutStage getSubgraphLayouter() {
      return this.subgraphLayouter;
   }

   /**
    * The stage given here gets the core layouter set on it before each use in
    * layoutWithSubgraphLayouter.
    */
   public void setSubgraphLayouter(LayoutStage subgraphLayouter) {
      this.subgraphLayouter = subgraphLayouter;
   }

   /**
    * Resets per-run state. The clock starts first so every later pass counts against timeLimit,
    * and buildGroupMaps comes last because it reads keys through the new nodeInfos.
    */
   private void initialize(LayoutGraph context0) {
      this.startTime = System.currentTimeMillis();
      this.graph = context0;
      this.nodeInfos = new SubgraphCollector(context0, this);
      this.createdGraphs = new HashSet();
      this.pageGraphs = new ArrayList();
      this.boundsCache = new HashMap();
      noop(this.startTime);
      this.buildGroupMaps();
   }

   /**
    * Gives 70% of the remaining time to packGroups over all pages (groups of up to 2, large pages
    * dropped), then half of what is left to packSmallNodes for pages of at most 6 nodes. With a
    * 10000 ms limit and 2000 ms used, packGroups gets 5600 ms; if it uses them all, packSmallNodes
    * gets 1200 ms.
    */
   private void runInitialPacking() {
      if (this.hasTimeLeft()) {
         this.packGroups(this.pageGraphs, (long)((double)this.getRemainingTime() * 0.7D), false, true, 2);
      }

      if (this.hasTimeLeft()) {
         this.packSmallNodes(6, (long)((double)this.getRemainingTime() * 0.5D));
      }

   }

   /**
    * Three steps, each skipped once the global budget is spent: merges of small pages linked
    * through group nodes, merges of any small pages in both directions, then packNodes, which
    * joins paired group nodes that ended up on one page.
    */
   private void runRefinement() {
      if (this.hasTimeLeft()) {
         this.refineDirection(true, this.pageGraphs);
      }

      if (this.hasTimeLeft()) {
         this.refineAllDirections(this.pageGraphs);
      }

      if (this.hasTimeLeft()) {
         this.packNodes(this.pageGraphs, this.getRemainingTime());
      }

   }

   /**
    * Adds to context0 an edge between group node src and page node tgt that stands for one
    * external edge: its EdgeData has kind 1, the key of original as originKey, and the new edge
    * itself as key.
    */
   private Edge createEdgeCopy(LayoutGraph context0, Node src, Node tgt, Edge original, boolean incoming) {
      this.nodeInfos.setGraph(context0);
      Object oldKey = this.nodeInfos.edgeInfoOf(original).key();
      Edge e = this.getPageLayouter().createEdgeCopy(this.nodeInfos, src, tgt, oldKey, incoming);
      this.nodeInfos.setEdgeInfo(e, new EdgeData(e, e, oldKey, this.nodeInfos));
      this.nodeInfos.setEdgeKey(e, e);
      return e;
   }

   /**
    * Creates the group node for one bundle of external edges with kind 4, the EdgeKey of the
    * bundle's first edge as keyTwo, and the key of keyNode, the far end of the bundle, as group;
    * linkPartners later pairs group nodes on different pages by equal keyTwo.
    */
   private Node createGroupNode(LayoutGraph context0, EdgeList group, Node keyNode) {
      this.nodeInfos.setGraph(context0);
      Object oldKey = this.nodeInfos.keyOf(keyNode);
      Node n = this.getPageLayouter().createGroupNode(this.nodeInfos, this.collectGroupEdges(group), oldKey);
      EdgeKey edgeKey = new EdgeKey(group.firstEdge());
      this.nodeInfos.setNodeInfo(n, new NodeData(n, n, edgeKey, oldKey, this.nodeInfos));
      this.nodeInfos.setNodeKey(n, n);
      return n;
   }

   /**
    * Returns the keys of the bundle's edges in list order; the PageLayouter receives them when
    * building the group node.
    */
   private NodeList2 collectGroupEdges(EdgeList edges) {
      boolean dbg = debugCounter != 0;
      NodeList2 keys = new NodeList2();
      EdgeCursor ec = edges.edges();

      while(ec.ok()) {
         EdgeInfo info = this.nodeInfos.edgeInfoOf(ec.edge());
         if (dbg) {
            return keys;
         }

         keys.add(info.key());
         ec.next();
         if (dbg) {
            break;
         }
      }

      return keys;
   }

   /**
    * Creates a cluster node of kind 2 without partner; its group is src's own key when src has
    * kind 0 and src's group otherwise, so all clusters split off one node share that node's group
    * and mergeList can fold them together.
    */
   private Node createClusterNode(LayoutGraph context0, Node src) {
      this.nodeInfos.setGraph(context0);
      NodeData srcData = (NodeData)this.nodeInfos.nodeInfoOf(src);
      Node n = this.getPageLayouter().createClusterNode(this.nodeInfos, srcData.group);
      Object key = srcData.kind() == 0 ? srcData.key() : srcData.group;
      NodeData data = new NodeData(n, n, (Object)null, key, (byte)2, this.nodeInfos);
      this.nodeInfos.setNodeInfo(n, data);
      this.nodeInfos.setNodeKey(n, n);
      return n;
   }

   /**
    * Creates a 30 × 30 node of kind 1 whose group is src's key; refreshNodeMaps uses these as the
    * group nodes of a page.
    */
   private Node createLeafNode(LayoutGraph context0, Node src) {
      Node n = context0.createNode();
      context0.setSize(n, 30.0D, 30.0D);
      Object key = this.nodeInfos.keyOf(src);
      this.nodeInfos.setNodeInfo(n, new NodeData(n, n, key, this.nodeInfos));
      this.nodeInfos.setNodeKey(n, n);
      return n;
   }

   /**
    * Adds a plain edge of kind 2 without originKey, used to tie a placeholder to the node it
    * belongs beside.
    */
   private Edge createEdgeBetween(LayoutGraph context0, Node src, Node tgt, Node key) {
      this.nodeInfos.setGraph(context0);
      Object oldKey = this.nodeInfos.keyOf(key);
      Edge e = this.getPageLayouter().createEdge(this.nodeInfos, src, tgt, oldKey);
      this.nodeInfos.setEdgeInfo(e, new EdgeData(e, e, (byte)2, this.nodeInfos));
      this.nodeInfos.setEdgeKey(e, e);
      return e;
   }

   /**
    * Adds a connector edge that takes over the EdgeData of original (key, kind, originKey); when
    * original started at tgt the new edge runs from tgt to src, otherwise from src to tgt, so the
    * copy keeps the original's direction relative to tgt.
    */
   private Edge createEdgeCopyTo(LayoutGraph context0, Node src, Node tgt, Edge original, Node key) {
      this.nodeInfos.setGraph(context0);
      EdgeInfo info = this.nodeInfos.edgeInfoOf(original);
      Object oldKey = this.nodeInfos.keyOf(key);
      Edge e = original.source() == tgt ? this.getPageLayouter().createConnectorEdge(this.nodeInfos, tgt, src, info.key(), oldKey)
            : this.getPageLayouter().createConnectorEdge(this.nodeInfos, src, tgt, info.key(), oldKey);
      this.nodeInfos.setEdgeInfo(e, new EdgeData(e, info));
      this.nodeInfos.setEdgeKey(e, e);
      return e;
   }

   /**
    * Creates a placeholder node of kind 3 whose partner is key's key and makes key's NodeData name
    * the placeholder as its partner, so both refer to each other; sumNodeWeights and
    * countEdgeWeights weigh kind-3 nodes by this partner's degree.
    */
   private Node createPlaceholderNode(LayoutGraph context0, Node key) {
      this.nodeInfos.setGraph(context0);
      Object oldKey = this.nodeInfos.keyOf(key);
      Node n = this.getPageLayouter().createPlaceholder(this.nodeInfos, oldKey);
      this.nodeInfos.setNodeInfo(n, new NodeData(n, n, oldKey, (byte)3, this.nodeInfos));
      this.nodeInfos.setNodeKey(n, n);
      ((NodeData)this.nodeInfos.nodeInfoOf(key)).partner = n;
      return n;
   }

   /**
    * Gives target a new label for each label of original, with the same oriented box, model, model
    * parameter and preferred placement, and a PortData carrying the old label's value when it has
    * one; a null or empty label array adds nothing.
    */
   static void copyEdgeLabels(Edge original, Edge target, SubgraphCollector nodeInfos) {
      boolean dbg = debugCounter != 0;

      EdgeLabelLayout[] labels = ((LayoutGraph)original.graph()).edgeLabels((Object)original);
      if (labels != null && labels.length != 0) {
         for(int i = 0; i < labels.length; ++i) {
            EdgeLabelLayoutImpl e = new EdgeLabelLayoutImpl();
            e.setOrientedBox(labels[i].getOrientedBox());
            e.setModelParameter(labels[i].getModelParameter());
            e.setLabelModel(labels[i].getLabelModel());
            e.setPreferredPlacementDescriptor(labels[i].getPreferredPlacementDescriptor());
            PortInfo info = nodeInfos.edgeLabelInfoOf(labels[i]);
            if (info != null) {
               nodeInfos.setEdgeLabelInfo(e, new PortData(e, info));
            }

            nodeInfos.addEdgeLabel(e, target);
            if (dbg) {
               break;
            }
         }

      }
   }

   /**
    * Runs layout and passes its MultiPageResult to the post processor when one is set.
    */
   public void doLayout(LayoutGraph context) {
      MultiPageResult er = this.layout(context);
      LayoutPostProcessor lpp = this.getLayoutPostProcessor();
      if (lpp != null) {
         lpp.process(er);
      }

   }

   /**
    * Returns the pages without post-processing. A missing ID data provider raises
    * IllegalArgumentException before anything changes, and an empty graph yields an empty result.
    */
   public MultiPageResult layout(LayoutGraph context) {
      boolean dbg = debugCounter != 0;
      if (context.getDataProvider(NODE_ID_DPKEY) == null) {
         throw new IllegalArgumentException("DataProvider NODE_ID_DPKEY is not registered!");
      } else if (context.getDataProvider(EDGE_ID_DPKEY) == null) {
         throw new IllegalArgumentException("DataProvider EDGE_ID_DPKEY is not registered!");
      } else if (context.getDataProvider(NODE_LABEL_ID_DPKEY) == null) {
         throw new IllegalArgumentException("DataProvider NODE_LABEL_ID_DPKEY is not registered!");
      } else if (context.getDataProvider(EDGE_LABEL_ID_DPKEY) == null) {
         throw new IllegalArgumentException("DataProvider EDGE_LABEL_ID_DPKEY is not registered!");
      } else if (context.isEmpty()) {
         return new MultiPageResult();
      } else {
         // A non-null IS_GROUP provider is replaced for the run by a node map holding
         // GroupMembership.isGroup of each node, and the caller's provider is put back once the
         // result is built.
         NodeMap2 groupMap = context.getDataProvider(GroupKeys.IS_GROUP);
         if (groupMap != null) {
            NodeMap groupMap_ = DataMapFactory.createNodeMap();
            GroupMembership gm = new GroupMembership(context);

            for(NodeCursor nc = context.nodes(); nc.ok(); nc.next()) {
               Node n = nc.node();
               groupMap_.setBool(n, gm.isGroup(n));
               if (dbg) {
                  break;
               }
            }

            gm.dispose();
            context.setDataProvider(GroupKeys.IS_GROUP, groupMap_);
         }

         // Order matters: initialize creates nodeInfos and the group maps the rest reads,
         // partitionGroups creates the pages that packing and refinement merge, and finishPass
         // assigns page indices last.
         this.initialize(context);
         this.partitionGroups();
         this.runInitialPacking();
         this.runRefinement();
         this.finishPass();
         MultiPageResult result = new MultiPageResult(this.pageGraphs, this.nodeInfos);
         // The result now owns the pages and the registry; clearing the fields keeps this layouter
         // from holding them between runs.
         this.pageGraphs = null;
         this.nodeInfos = null;
         if (groupMap != null) {
            context.setDataProvider(GroupKeys.IS_GROUP, groupMap);
         }

         return result;
      }
   }

   /**
    * Builds the final page list in the current order. A page in createdGraphs is copied in full,
    * given its group data and laid out again, and the copy is used if it fits; its nodes and edges
    * then get their keys back in nodeInfos, which CopyHooksImpl(false) leaves unset. The nodes of
    * each chosen page get the page index as layer, then the run-only maps are dropped.
    */
   private void finishPass() {
      boolean dbg = debugCounter != 0;
      ArrayList result = new ArrayList();

      for(int i = 0; i < this.pageGraphs.size(); ++i) {
         LayoutGraph g = (LayoutGraph)this.pageGraphs.get(i);
         if (dbg) {
            break;
         }

         if (this.createdGraphs.contains(g)) {
            LayoutGraph copy = this.copyGraphFull(g);
            this.copyDataTo(g, copy);
            this.layoutWithSubgraphLayouter(copy);
            // If the relaid copy overflows, the merged page as it stood is kept instead.
            if (this.fitsInPage(copy)) {
               result.add(copy);

               for(NodeCursor nc = copy.nodes(); nc.ok(); nc.next()) {
                  NodeData data = (NodeData)this.nodeInfos.nodeInfoOf(nc.node());
                  this.nodeInfos.setNodeKey(data.node, data.key());
                  data.layer = i;
                  if (dbg) {
                     break;
                  }
               }

               for(EdgeCursor ec = copy.edges(); ec.ok(); ec.next()) {
                  EdgeData edata = (EdgeData)this.nodeInfos.edgeInfoOf(ec.edge());
                  this.nodeInfos.setEdgeKey(edata.edge, edata.key());
                  if (dbg) {
                     break;
                  }
               }
            } else {
               result.add(g);

               for(NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
                  NodeData data = (NodeData)this.nodeInfos.nodeInfoOf(nc.node());
                  data.layer = i;
                  if (dbg) {
                     break;
                  }
               }
            }
         } else {
            result.add(g);

            for(NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
               NodeData data = (NodeData)this.nodeInfos.nodeInfoOf(nc.node());
               data.layer = i;
               if (dbg) {
                  break;
               }
            }
         }
      }

      this.pageGraphs = result;
      this.groupKeysByGraph = null;
      this.createdGraphs = null;
      this.boundsCache = null;
      this.parentMap = null;
      this.groupInsets = null;
   }

   /**
    * Deletes group nodes left without children, which can happen after packNodes removed paired
    * group nodes from the page.
    */
   private void pruneDummyNodes(LayoutGraph context) {
      boolean dbg = debugCounter != 0;
      if (GroupMembership.hasGroups(context)) {
         GroupMembership gm = new GroupMembership(context);

         for(NodeCursor nc = context.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            if (dbg) {
               break;
            }

            if (gm.isGroupNode(n) && gm.childrenOf(n).isEmpty()) {
               context.removeNode(n);
            }
         }

         gm.dispose();
      }
   }

   /**
    * Walks each page's kind-4 nodes and marks each in passMap with page index + 1, so the default
    * 0 never matches a page. When a node's partner already carries the current page's mark, both
    * ends of that link lie on this page and layoutGroupEdges replaces them by direct edges.
    * Example: on page index 2 node A is marked 3; its partner B, met later, finds 3 on A and the
    * pair is joined.
    */
   private void packNodes(ArrayList groups, long timeSlice) {
      boolean dbg = debugCounter != 0;
      long startSlice = System.currentTimeMillis();
      NodeMap passMap = DataMapFactory.createNodeMap();

      for(int i = 0; i < groups.size(); ++i) {
         LayoutGraph group = (LayoutGraph)groups.get(i);
         boolean changed = false;

         // Iterates a snapshot because layoutGroupEdges removes nodes from the page.
         for(NodeCursor nc = (new NodeList(group.nodes())).nodes(); nc.ok(); nc.next()) {
            Node node = nc.node();
            NodeData data = (NodeData)this.nodeInfos.nodeInfoOf(node);
            if (dbg) {
               break;
            }

            if (data.kind() == 4) {
               Node tail = this.nodeInfos.nodeFor(data.partner);
               if (passMap.getInt(tail) == i + 1) {
                  this.nodeInfos.setGraph(group);
                  if (this.layoutGroupEdges(tail, node, this.originKeysOf(node), this.nodeInfos)) {
                     this.createdGraphs.add(group);
                     changed = true;
                  }
               }

               passMap.setInt(node, i + 1);
               // The slice is checked after each kind-4 node; on timeout the current page still
               // has its empty groups pruned before returning.
               if (!this.isWithin(startSlice, timeSlice)) {
                  if (changed) {
                     this.pruneDummyNodes(group);
                  }

                  return;
               }
            }
         }

         if (changed) {
            this.pruneDummyNodes(group);
         }

         if (dbg) {
            return;
         }
      }

   }

   /**
    * Collects the originKey of each edge at node, in edge order.
    */
   private NodeList2 originKeysOf(Node node) {
      boolean dbg = debugCounter != 0;
      NodeList2 keys = new NodeList2();
      EdgeCursor ec = node.edges();

      while(ec.ok()) {
         EdgeData data = (EdgeData)this.nodeInfos.edgeInfoOf(ec.edge());
         if (dbg) {
            return keys;
         }

         keys.add(data.originKey);
         ec.next();
         if (dbg) {
            break;
         }
      }

      return keys;
   }

   /**
    * Joins paired group nodes src and tgt of one page: transferEdges swaps them for direct edges
    * between their inner neighbors, then only those edges are routed inside a page-size frame
    * centered on the rest of the page. It returns true whenever it finishes, so packNodes marks
    * the page as changed.
    */
   protected boolean layoutGroupEdges(Node src, Node tgt, NodeList2 nodes, SubgraphCollector info) {
      int counter = debugCounter;
      LayoutGraph g = info.graph();
      EdgeList newEdges = this.transferEdges(src, tgt, g, true);
      final HashSet edgesToRoute = new HashSet(newEdges);
      // The bounds leave out the new edges, so the frame is centered on the content already
      // placed.
      Rectangle2D bounds = this.computeBounds(g, (NodeMap2)null, new ElementFilter() {
         public boolean getBool(Object key) {
            return edgesToRoute.contains(key);
         }
      });
      Point2 center = new Point2(bounds.getCenterX(), bounds.getCenterY());
      NodeRectangle nr = new NodeRectangle(center.x - this.pageSize.width * 0.5D, center.y - this.pageSize.height * 0.5D, this.pageSize.width, this.pageSize.height);
      NodeMap2 edgeMap = new ElementFilter() {
         public boolean getBool(Object key) {
            return edgesToRoute.contains(key);
         }
      };
      this.nodeInfos.setGraph(g);
      this.layoutWithBounds(g, edgeMap, nr);
      if (GraphFlags.debugCounter != 0) {
         ++counter;
         debugCounter = counter;
      }

      return true;
   }

   /**
    * Counts nodes not of kind 1 until a fourth is seen. Pages with at most two such nodes, or
    * exactly three with a kind-3 node among them, are accepted without measuring: kinds 4, 3, 2
    * fit at any size, while 4, 2, 2 are measured. Measured bounds include edges and are stored in
    * boundsCache before the comparison with pageSize.
    */
   private boolean fitsInPage(LayoutGraph context) {
      boolean dbg = debugCounter != 0;
      int count = 0;
      int placeholderCount = 0;
      NodeCursor nc = context.nodes();

      while(nc.ok() && count <= 3) {
         NodeInfo info = this.nodeInfos.nodeInfoOf(nc.node());
         if (info.kind() != 1) {
            ++count;
            if (info.kind() == 3) {
               ++placeholderCount;
            }
         }

         nc.next();
         if (dbg) {
            break;
         }
      }

      if (count > 2 && (count != 3 || placeholderCount <= 0)) {
         Rectangle2D gb = GroupPlacer.boundsOf(context, context.nodes(), context.edges(), true);
         this.boundsCache.put(context, gb);
         return gb.getWidth() <= this.pageSize.width && gb.getHeight() <= this.pageSize.height;
      } else {
         return true;
      }
   }

   /**
    * Two passes with size-similarity threshold 0.8, stacking first and then side by side, followed
    * by the same two with threshold 0, which accepts any ratio; each looks only at pages below 80%
    * of the page in the joining direction.
    */
   private void refineAllDirections(ArrayList container) {
      this.refineStep(false, 0.8D, 0.8D, container);
      this.refineStep(true, 0.8D, 0.8D, container);
      this.refineStep(false, 0.8D, 0.0D, container);
      this.refineStep(true, 0.8D, 0.0D, container);
   }

   /**
    * Merges small pages with pages they are linked to, stacking first and then side by side,
    * without any size-ratio requirement.
    */
   private void refineDirection(boolean pairsOnly, ArrayList container) {
      this.mergeGroups(false, 0.8D, 0.0D, pairsOnly, container);
      this.mergeGroups(true, 0.8D, 0.0D, pairsOnly, container);
   }

   /**
    * Takes small pages in selectSmallNodes order and tries each against its linked small
    * neighbors; the first tryMerge that succeeds replaces both by the merged page, marks it
    * created, and restarts from a fresh selection. The loop ends when a full scan merges nothing.
    * The last page in the list is only ever tried as a neighbor of an earlier one.
    */
   private void mergeGroups(boolean horizontal, double minSize, double threshold, boolean pairsOnly, ArrayList container) {
      boolean dbg = debugCounter != 0;
      ArrayList smalls = this.selectSmallNodes(horizontal, minSize, container);
      HashSet smallSet = new HashSet(smalls);
      boolean changed = true;

      while(changed && !smalls.isEmpty()) {
         changed = false;

         for(int i = 0; !changed && i < smalls.size() - 1; ++i) {
            LayoutGraph small = (LayoutGraph)smalls.get(i);
            ArrayList neighbors = this.collectNeighbors(small, horizontal, smallSet, pairsOnly);

            for(int j = 0; !changed && j < neighbors.size(); ++j) {
               LayoutGraph other = (LayoutGraph)neighbors.get(j);
               LayoutGraph merged = this.tryMerge(small, other, horizontal, threshold);
               if (merged != null) {
                  // Both inputs are discarded through unlinkNode, which also clears their registry
                  // entries; merged already holds copies registered by CopyHooksImpl.
                  this.unlinkNode(small, container);
                  this.unlinkNode(other, container);
                  container.add(merged);
                  this.createdGraphs.add(merged);
                  changed = true;
               }

               if (dbg) {
                  break;
               }
            }

            if (dbg) {
               break;
            }
         }

         smalls = this.selectSmallNodes(horizontal, minSize, container);
         smallSet = new HashSet(smalls);
         if (dbg) {
            break;
         }
      }

   }

   /**
    * Discards a page: registry entries of all its nodes, node labels, edges and edge labels are
    * cleared, it leaves container (when given), createdGraphs, boundsCache and groupKeysByGraph,
    * and the graph is disposed, so no reference to it may be used afterwards.
    */
   private void unlinkNode(LayoutGraph group, ArrayList container) {
      boolean dbg = debugCounter != 0;

      for(NodeCursor nc = group.nodes(); nc.ok(); nc.next()) {
         Node node = nc.node();
         this.nodeInfos.setNodeInfo(nc.node(), (NodeInfo)null);
         Label[] labels = group.nodeLabels(node);

         for(int i = 0; i < labels.length; ++i) {
            this.nodeInfos.setLabelInfo(labels[i], (LabelInfo)null);
            if (dbg) {
               break;
            }
         }

         if (dbg) {
            break;
         }
      }

      for(EdgeCursor ec = group.edges(); ec.ok(); ec.next()) {
         Edge e = ec.edge();
         this.nodeInfos.setEdgeInfo(e, (EdgeInfo)null);
         EdgeLabelLayout[] labels = group.edgeLabels((Object)e);

         for(int i = 0; i < labels.length; ++i) {
            this.nodeInfos.setEdgeLabelInfo(labels[i], (PortInfo)null);
            if (dbg) {
               break;
            }
         }

         if (dbg) {
            break;
         }
      }

      if (container != null) {
         container.remove(group);
      }

      this.createdGraphs.remove(group);
      this.boundsCache.remove(group);
      if (this.groupKeysByGraph != null) {
         this.groupKeysByGraph.remove(group);
      }

      group.dispose();
   }

   /**
    * Like mergeGroups but without links: every pair of small pages, in sorted order, is tried with
    * tryMerge until a full scan merges nothing.
    */
   private void refineStep(boolean horizontal, double minSize, double threshold, ArrayList container) {
      boolean dbg = debugCounter != 0;
      ArrayList smalls = this.selectSmallNodes(horizontal, minSize, container);
      boolean changed = true;

      while(changed && !smalls.isEmpty()) {
         changed = false;

         for(int i = 0; !changed && i < smalls.size() - 1; ++i) {
            LayoutGraph small = (LayoutGraph)smalls.get(i);

            for(int j = i + 1; !changed && j < smalls.size(); ++j) {
               LayoutGraph other = (LayoutGraph)smalls.get(j);
               LayoutGraph merged = this.tryMerge(small, other, horizontal, threshold);
               if (merged != null) {
                  this.unlinkNode(small, container);
                  this.unlinkNode(other, container);
                  container.add(merged);
                  this.createdGraphs.add(merged);
                  changed = true;
               }

               if (dbg) {
                  break;
               }
            }

            if (dbg) {
               break;
            }
         }

         smalls = this.selectSmallNodes(horizontal, minSize, container);
         if (dbg) {
            break;
         }
      }

   }

   /**
    * Side by side, the two widths plus the 50 gap must fit the page width and the smaller height
    * over the larger must reach threshold; stacked, the roles swap. Example: page width 1000,
    * widths 400 and 500 give 950, which fits; heights 300 and 400 give 0.75, rejected at 0.8 and
    * accepted at 0. Returns null when rejected.
    */
   private LayoutGraph tryMerge(LayoutGraph small, LayoutGraph big, boolean horizontal, double threshold) {
      if (horizontal) {
         if (this.width(small) + this.width(big) + 50.0D <= this.pageSize.width && (this.height(small) < this.height(big) ? this.height(small) / this.height(big) : this.height(big) / this.height(small)) >= threshold) {
            return this.mergeNodes(small, big, horizontal);
         }
      } else if (this.height(small) + this.height(big) + 50.0D <= this.pageSize.height && (this.width(small) < this.width(big) ? this.width(small) / this.width(big) : this.width(big) / this.width(small)) >= threshold) {
         return this.mergeNodes(small, big, horizontal);
      }

      return null;
   }

   /**
    * Builds one new page from two: g0 is moved so its bounds start at the origin and copied, g1 is
    * moved to start 50 past g0's right or bottom edge and copied into the same graph. Both inputs
    * are moved in place; callers discard them right after. Group data of both is carried over and
    * the rounded-up combined bounds are cached.
    */
   private LayoutGraph mergeNodes(LayoutGraph g0, LayoutGraph g1, boolean horizontal) {
      DefaultLayoutGraph layouter = new DefaultLayoutGraph();
      GraphCopier copier = new GraphCopier(new CopyHooksImpl(true));
      Point2 o0 = this.locationOf(g0);
      GroupPlacer.moveNodes(g0, g0.nodes(), -o0.x, -o0.y);
      copier.copyInto(g0, layouter);
      Point2 h1 = this.locationOf(g1);
      Rectangle bounds;
      Point2 pos;
      if (horizontal) {
         // Example: g0 400 wide and g1 500 wide place g1 at x = 450 and give cached bounds 950
         // wide, as tall as the taller part.
         pos = new Point2(Math.ceil(this.width(g0) + 50.0D), 0.0D);
         bounds = new Rectangle(0, 0, (int)Math.ceil(this.width(g0) + this.width(g1) + 50.0D), (int)Math.ceil(Math.max(this.height(g0), this.height(g1))));
      } else {
         pos = new Point2(0.0D, Math.ceil(this.height(g0) + 50.0D));
         bounds = new Rectangle(0, 0, (int)Math.ceil(Math.max(this.width(g0), this.width(g1))), (int)Math.ceil(this.height(g0) + this.height(g1) + 50.0D));
      }

      GroupPlacer.moveNodes(g1, g1.nodes(), pos.x - h1.x, pos.y - h1.y);
      copier.copyInto(g1, layouter);
      this.mergeThree(layouter, g0, g1);
      this.boundsCache.put(layouter, bounds);
      return layouter;
   }

   /**
    * Bounds of the whole page, edges included, computed on first request and taken from
    * boundsCache afterwards.
    */
   private Rectangle2D cachedBounds(LayoutGraph context) {
      Rectangle2D bounds = (Rectangle2D)this.boundsCache.get(context);
      if (bounds == null) {
         bounds = GroupPlacer.boundsOf(context, context.nodes(), context.edges(), true);
         this.boundsCache.put(context, bounds);
      }

      return bounds;
   }

   private Point2 locationOf(LayoutGraph context) {
      Rectangle2D gb0 = this.cachedBounds(context);
      return new Point2(gb0.getX(), gb0.getY());
   }

   private double width(LayoutGraph context) {
      return this.cachedBounds(context).getWidth();
   }

   private double height(LayoutGraph context) {
      return this.cachedBounds(context).getHeight();
   }

   /**
    * Returns the pages narrower (horizontalDirection) or lower than maxRatio of the page, sorted
    * by the other dimension with the largest first. Example: with page width 1000 and 0.8, a page
    * 790 wide is selected and one 800 wide is not.
    */
   private ArrayList selectSmallNodes(final boolean horizontalDirection, double maxRatio, ArrayList container) {
      boolean dbg = debugCounter != 0;
      ArrayList smalls = new ArrayList();

      for(int i = 0; i < container.size(); ++i) {
         LayoutGraph g = (LayoutGraph)container.get(i);
         if (dbg) {
            return smalls;
         }

         if (horizontalDirection && this.width(g) / this.pageSize.width < maxRatio || !horizontalDirection && this.height(g) / this.pageSize.height < maxRatio) {
            smalls.add(g);
         }
      }

      Collections.sort(smalls, new Comparator() {
         public int compare(Object o0, Object o1) {
            LayoutGraph g0 = (LayoutGraph)o0;
            LayoutGraph g1 = (LayoutGraph)o1;
            return horizontalDirection ? ArraySorter.compareDoubles(MultiPageLayouter.this.height(g1), MultiPageLayouter.this.height(g0)) : ArraySorter.compareDoubles(MultiPageLayouter.this.width(g1), MultiPageLayouter.this.width(g0));
         }
      });
      return smalls;
   }

   /**
    * Returns the distinct small pages other than group that hold the partner of one of group's
    * nodes; with pairsOnly only kind-4 nodes count. Sorted like selectSmallNodes.
    */
   private ArrayList collectNeighbors(LayoutGraph group, final boolean horizontalDirection, HashSet smallSet, boolean pairsOnly) {
      boolean dbg = debugCounter != 0;
      HashSet seen = new HashSet();
      ArrayList neighbors = new ArrayList();

      for(NodeCursor nc = group.nodes(); nc.ok(); nc.next()) {
         Node node = nc.node();
         NodeData info = (NodeData)this.nodeInfos.nodeInfoOf(node);
         Node partner = this.nodeInfos.nodeFor(info.partner);
         if (dbg) {
            return neighbors;
         }

         if (partner != null && (!pairsOnly || info.kind() == 4)) {
            GraphFlags neighbor = partner.graph();
            if (neighbor != group && smallSet.contains(neighbor) && !seen.contains(neighbor)) {
               neighbors.add(neighbor);
               seen.add(neighbor);
            }
         }
      }

      Collections.sort(neighbors, new Comparator() {
         public int compare(Object o0, Object o1) {
            LayoutGraph g0 = (LayoutGraph)o0;
            LayoutGraph g1 = (LayoutGraph)o1;
            return horizontalDirection ? ArraySorter.compareDoubles(MultiPageLayouter.this.height(g1), MultiPageLayouter.this.height(g0)) : ArraySorter.compareDoubles(MultiPageLayouter.this.width(g1), MultiPageLayouter.this.width(g0));
         }
      });
      return neighbors;
   }

   /**
    * Builds the initial pages. Each input node not of kind 1 is copied alone into a new page,
    * bundleExternalEdges adds a group node per bundle of its outside edges, and the page is laid
    * out. A fitting page is kept, held back per mirror value when its NodeData has one. Otherwise
    * insertBorderNode moves the other nodes to a cluster page, createEdgesInGroup and expandEdgeTo
    * split both sides until they fit, and the pieces are packed. linkPartners then pairs group
    * nodes across all pages, and each mirror bucket is packed and refined on its own.
    */
   private void partitionGroups() {
      boolean dbg = debugCounter != 0;
      NodeList2 groups = new NodeList2();
      HashMap grouped = new HashMap();
      GraphCopier copier = new GraphCopier(new CopyHooksImpl(true));
      ArrayList allGroups = new ArrayList();

      for(NodeCursor nc = this.graph.nodes(); nc.ok(); nc.next()) {
         Node n = nc.node();
         NodeData data = (NodeData)this.nodeInfos.nodeInfoOf(n);
         if (dbg) {
            break;
         }

         if (data.kind() != 1) {
            LayoutGraph ginfo = this.copyNodeTo(n, copier);
            this.bundleExternalEdges(ginfo);
            this.refreshNodeMaps(ginfo);
            this.layoutWithSubgraphLayouter(ginfo);
            if (this.fitsInPage(ginfo)) {
               // Pages with a mirror value wait in grouped and reach pageGraphs only after their
               // bucket has been packed below.
               if (data.mirror != null) {
                  if (!grouped.containsKey(data.mirror)) {
                     grouped.put(data.mirror, new ArrayList());
                     groups.add(data.mirror);
                  }

                  ((ArrayList)grouped.get(data.mirror)).add(ginfo);
                  if (dbg) {
                     this.pageGraphs.add(ginfo);
                  }
               } else {
                  this.pageGraphs.add(ginfo);
               }

               allGroups.add(ginfo);
            } else {
               // The page node carrying the input node's key gets order 0, below every cluster
               // split off it, so mergeList keeps that node when folding nodes of one group.
               Node original = this.nodeInfos.nodeFor(data.key());
               ((NodeData)this.nodeInfos.nodeInfoOf(original)).order = 0;
               // insertBorderNode returns the cluster node on the new page that now holds the
               // other nodes; createEdgesInGroup splits that page, then expandEdgeTo splits the
               // page left with the input node.
               Node cluster = this.insertBorderNode(ginfo, original);
               ArrayList pages = new ArrayList();
               pages.addAll(this.createEdgesInGroup((LayoutGraph)cluster.graph(), original, this.nodeInfos.keyOf(cluster)));
               this.refreshNodeMaps(ginfo);
               this.layoutWithSubgraphLayouter(ginfo);
               pages.addAll(this.expandEdgeTo(ginfo, data.key()));
               // Only the page holding the input node joins the mirror bucket, and it is taken out
               // of pages so it is not added twice.
               if (data.mirror != null) {
                  LayoutGraph clusterInfo = (LayoutGraph)this.nodeInfos.nodeFor(data.key()).graph();
                  allGroups.add(clusterInfo);
                  pages.remove(clusterInfo);
                  if (!grouped.containsKey(data.mirror)) {
                     grouped.put(data.mirror, new ArrayList());
                     groups.add(data.mirror);
                  }

                  ((ArrayList)grouped.get(data.mirror)).add(clusterInfo);
               }

               // These packings have no slice of their own; only the global check before each call
               // limits them.
               if (this.hasTimeLeft()) {
                  this.packGroups(pages, Long.MAX_VALUE, false, false, 2);
               }

               if (this.refineEnabled && this.hasTimeLeft()) {
                  this.packGroups(pages, Long.MAX_VALUE, true, false, 2);
               }

               this.pageGraphs.addAll(pages);
               allGroups.addAll(pages);
            }
         }
      }

      // Pairs kind-4 group nodes across all pages, now that every page exists.
      this.linkPartners(allGroups);

      // Each bucket runs the same sequence as the whole graph, starting with groups of up to 4
      // pages.
      for(Object label : groups) {
         ArrayList group = (ArrayList)grouped.get(label);
         this.packGroups(group, this.getRemainingTime(), false, false, 4);
         this.packGroups(group, this.getRemainingTime(), false, false, 2);
         this.packGroups(group, this.getRemainingTime(), true, false, 2);
         this.refineDirection(false, group);
         this.refineAllDirections(group);
         this.packNodes(group, this.getRemainingTime());
         this.pageGraphs.addAll(group);
         if (dbg) {
            break;
         }
      }
   }

   /**
    * Deals nodes alternately into two lists, nodes with incoming edges first and then the rest;
    * idx starts at 1, so the first node lands in list 1. Example: connected a, b, c and
    * unconnected d give list 1 = a, c and list 0 = b, d.
    */
   private NodeList[] partitionNodes(NodeList nodes) {
      boolean dbg = debugCounter != 0;
      NodeList[] partitions = new NodeList[]{new NodeList(), new NodeList()};
      NodeList connected = new NodeList();
      NodeList unconnected = new NodeList();
      int idx = 1;

      for(NodeCursor cc = nodes.nodes(); cc.ok(); cc.next()) {
         Node temp = cc.node();
         int inDegree = temp.inDegree();
         if (dbg) {
            idx = inDegree;
            break;
         }

         if (inDegree > 0) {
            connected.add(temp);
            if (dbg) {
               unconnected.add(temp);
            }
         } else {
            unconnected.add(temp);
         }
      }

      for(NodeCursor cc = connected.nodes(); cc.ok(); ++idx) {
         partitions[idx % 2].add(cc.node());
         cc.next();
         if (dbg) {
            break;
         }
      }

      for(NodeCursor cc = unconnected.nodes(); cc.ok(); ++idx) {
         partitions[idx % 2].add(cc.node());
         cc.next();
         if (dbg) {
            break;
         }
      }

      return partitions;
   }

   /**
    * Splits an oversized page around the node passed as placeholder, which carries the input
    * node's key. A cluster node and a kind-3 placeholder for it are created, each other node gets
    * connector copies of its edges to the cluster, and the new placeholder is joined to that node.
    * The other nodes plus the cluster are copied to a new page, laid out, and removed here.
    * Returns the cluster's copy, found by key because copying with copyData hands the cluster's
    * key to the copy.
    */
   private final Node insertBorderNode(LayoutGraph ginfo, Node placeholder) {
      boolean dbg = debugCounter != 0;
      // Group nodes and group data go first, so they are neither moved nor copied; refreshNodeMaps
      // rebuilds them on the new page.
      this.clearTemporaryData(ginfo);
      NodeList allNodes = new NodeList();

      for(NodeCursor nc = ginfo.nodes(); nc.ok(); nc.next()) {
         Node n = nc.node();
         if (n != placeholder) {
            allNodes.add(n);
         }

         if (dbg) {
            break;
         }
      }

      NodeList sorted = new NodeList(placeholder);
      Node cluster = this.createClusterNode(ginfo, placeholder);
      Node dummy = this.createPlaceholderNode(ginfo, cluster);
      sorted.add(dummy);

      for(NodeCursor nc = allNodes.nodes(); nc.ok(); nc.next()) {
         Node check = nc.node();
         if (dbg) {
            break;
         }

         // Snapshot of the edges, since connector edges are added to the same node during the
         // loop.
         for(EdgeCursor ec = (new EdgeList(check.edges())).edges(); ec.ok(); ec.next()) {
            this.createEdgeCopyTo(ginfo, cluster, check, ec.edge(), placeholder);
            if (dbg) {
               break;
            }
         }
      }

      allNodes.add(cluster);
      this.createEdgeBetween(ginfo, dummy, placeholder, cluster);
      LayoutGraph copied = this.copyGraph(ginfo, allNodes, true);
      this.refreshNodeMaps(copied);
      this.layoutWithSubgraphLayouter(copied);

      // Removing the moved nodes also removes their edges, leaving this page with the input node,
      // the new placeholder and the edge between them.
      for(NodeCursor nc = allNodes.nodes(); nc.ok(); nc.next()) {
         ginfo.removeNode(nc.node());
         if (dbg) {
            break;
         }
      }

      return this.nodeInfos.nodeFor(cluster);
   }

   /**
    * Recursively splits a page until each part fits and returns the parts. Kind-4 nodes are dealt
    * into two halves; half 0 keeps the node keyed clusterKey, half 1 gets a new cluster with
    * connector copies of its nodes' edges, and a placeholder for that cluster is added to anchor's
    * page with an edge to anchor. Each half is copied, laid out and split again, half 1 under the
    * new cluster's key.
    */
   private ArrayList createEdgesInGroup(LayoutGraph ginfo, Node anchor, Object clusterKey) {
      boolean dbg = debugCounter != 0;
      // A page that fits comes back as the only part, which ends the recursion.
      if (this.fitsInPage(ginfo)) {
         ArrayList pages = new ArrayList();
         pages.add(ginfo);
         return pages;
      } else {
         this.clearTemporaryData(ginfo);
         NodeList unplaced = new NodeList();

         for(NodeCursor nc = ginfo.nodes(); nc.ok(); nc.next()) {
            NodeData borderNode = (NodeData)this.nodeInfos.nodeInfoOf(nc.node());
            if (borderNode.kind() == 4) {
               unplaced.add(borderNode.node);
            }

            if (dbg) {
               break;
            }
         }

         LayoutGraph orig = (LayoutGraph)anchor.graph();
         Node original = this.nodeInfos.nodeFor(clusterKey);
         Node cluster = this.createClusterNode(ginfo, original);
         Node clusterDummy = this.createPlaceholderNode(orig, cluster);
         NodeList[] partitions = this.partitionNodes(unplaced);
         partitions[0].add(original);

         for(NodeCursor nc2 = partitions[1].nodes(); nc2.ok(); nc2.next()) {
            Node temp = nc2.node();
            if (dbg) {
               break;
            }

            for(EdgeCursor ec2 = (new EdgeList(temp.edges())).edges(); ec2.ok(); ec2.next()) {
               this.createEdgeCopyTo(ginfo, cluster, temp, ec2.edge(), original);
               if (dbg) {
                  break;
               }
            }
         }

         partitions[1].add(cluster);
         this.createEdgeBetween(orig, clusterDummy, anchor, cluster);
         ArrayList pages = new ArrayList();
         LayoutGraph info0 = this.copyGraph(ginfo, partitions[0], true);
         this.refreshNodeMaps(info0);
         this.layoutWithSubgraphLayouter(info0);
         pages.addAll(this.createEdgesInGroup(info0, anchor, clusterKey));
         LayoutGraph info1 = this.copyGraph(ginfo, partitions[1], true);
         this.refreshNodeMaps(info1);
         this.layoutWithSubgraphLayouter(info1);
         pages.addAll(this.createEdgesInGroup(info1, anchor, cluster));
         return pages;
      }
   }

   /**
    * Splits the input node's own page the same way, dealing its kind-4 and kind-3 nodes into two
    * halves: half 0 keeps the node keyed oldClusterNode plus the new placeholder, half 1 gets the
    * new cluster. The cluster's order is one above that node's, so in mergeList the node nearer
    * the input node governs a folded group. Example: from order 0 the first cluster gets 1, and a
    * cluster split from that one gets 2.
    */
   private ArrayList expandEdgeTo(LayoutGraph ginfo, Object oldClusterNode) {
      boolean dbg = debugCounter != 0;
      if (this.fitsInPage(ginfo)) {
         ArrayList pages = new ArrayList();
         pages.add(ginfo);
         return pages;
      } else {
         this.clearTemporaryData(ginfo);
         NodeList unplaced = new NodeList();

         for(NodeCursor nc = ginfo.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            NodeInfo info = this.nodeInfos.nodeInfoOf(n);
            if (info.kind() == 4 || info.kind() == 3) {
               unplaced.add(n);
            }

            if (dbg) {
               break;
            }
         }

         Node original = this.nodeInfos.nodeFor(oldClusterNode);
         Node cluster = this.createClusterNode(ginfo, original);
         Node clusterDummy = this.createPlaceholderNode(ginfo, cluster);
         int order = ((NodeData)this.nodeInfos.nodeInfoOf(original)).order;
         ((NodeData)this.nodeInfos.nodeInfoOf(cluster)).order = order + 1;
         NodeList[] partitions = this.partitionNodes(unplaced);
         partitions[0].add(original);
         partitions[0].add(clusterDummy);

         for(NodeCursor nc2 = partitions[1].nodes(); nc2.ok(); nc2.next()) {
            Node tmp = nc2.node();
            if (dbg) {
               break;
            }

            for(EdgeCursor ec = (new EdgeList(tmp.edges())).edges(); ec.ok(); ec.next()) {
               this.createEdgeCopyTo(ginfo, cluster, tmp, ec.edge(), original);
               if (dbg) {
                  break;
               }
            }
         }

         partitions[1].add(cluster);
         this.createEdgeBetween(ginfo, clusterDummy, original, cluster);
         ArrayList pages = new ArrayList();
         LayoutGraph info0 = this.copyGraph(ginfo, partitions[0], true);
         this.refreshNodeMaps(info0);
         this.layoutWithSubgraphLayouter(info0);
         pages.addAll(this.expandEdgeTo(info0, oldClusterNode));
         LayoutGraph info1 = this.copyGraph(ginfo, partitions[1], true);
         this.refreshNodeMaps(info1);
         this.layoutWithSubgraphLayouter(info1);
         pages.addAll(this.expandEdgeTo(info1, cluster));
         return pages;
      }
   }

   /**
    * Pairs kind-4 nodes with equal keyTwo, compared by EdgeKey equality and so by keyMask: the
    * first one seen is remembered, and a later match sets each node's partner to the other's key.
    */
   private void linkPartners(ArrayList groups) {
      boolean dbg = debugCounter != 0;
      HashMap oldMap = new HashMap();

      for(int i = 0; i < groups.size(); ++i) {
         NodeCursor nc = ((LayoutGraph)groups.get(i)).nodes();

         while(nc.ok()) {
            NodeData data = (NodeData)this.nodeInfos.nodeInfoOf(nc.node());
            if (dbg) {
               return;
            }

            if (data.kind() == 4) {
               Node mapped = (Node)oldMap.get(data.keyTwo);
               if (mapped != null) {
                  NodeData mappedData = (NodeData)this.nodeInfos.nodeInfoOf(mapped);
                  mappedData.partner = data.key();
                  data.partner = mappedData.key();
                  if (dbg) {
                     oldMap.put(data.keyTwo, data.node);
                  }
               } else {
                  oldMap.put(data.keyTwo, data.node);
               }
            }

            nc.next();
         }
      }

   }

   /**
    * The same provider checks as layout, returning false instead of throwing, plus the core
    * layouter's own check.
    */
   public boolean canLayout(LayoutGraph graph) {
      return graph.getDataProvider(NODE_ID_DPKEY) != null && graph.getDataProvider(EDGE_ID_DPKEY) != null && graph.getDataProvider(NODE_LABEL_ID_DPKEY) != null && graph.getDataProvider(EDGE_LABEL_ID_DPKEY) != null && this.canLayoutCore(graph);
   }

   public Size getPageSize() {
      return this.pageSize;
   }

   public void setPageSize(Size pageSize) {
      this.pageSize = pageSize;
   }

   private boolean containsGroupNodes(LayoutGraph context) {
      boolean dbg = debugCounter != 0;
      if (!GroupMembership.hasGroups(context)) {
         return false;
      } else {
         NodeMap2 filter = context.getDataProvider(GroupKeys.IS_GROUP);

         for(NodeCursor nc = context.nodes(); nc.ok(); nc.next()) {
            boolean isGroup = filter.getBool(nc.node());
            if (dbg) {
               return isGroup;
            }

            if (isGroup) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * With grouping enabled and at least one group node, records for each input node the key of its
    * parent (null at top level) and, per parent, Insets2 from the BOUNDS provider. Otherwise all
    * three group maps stay null, which turns off group handling in every later method.
    */
   private void buildGroupMaps() {
      boolean dbg = debugCounter != 0;
      if (this.mode != 0 && this.containsGroupNodes(this.graph)) {
         this.parentMap = new HashMap();
         this.groupInsets = new HashMap();
         this.groupKeysByGraph = new HashMap();
         GroupMembership gm = new GroupMembership(this.graph);
         NodeMap2 bounds = this.graph.getDataProvider(GroupKeys.BOUNDS);

         for(NodeCursor nc = this.graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            Object key = this.nodeInfos.keyOf(n);
            Node parent = gm.parentOf(n);
            if (dbg) {
               break;
            }

            Object parentKey = parent == null ? null : this.nodeInfos.keyOf(parent);
            this.parentMap.put(key, parentKey);
            if (parentKey != null) {
               this.groupInsets.put(parentKey, Insets2.of(bounds.get(parent)));
            }
         }

         gm.dispose();
         if (!dbg) {
            return;
         }
      }

      this.parentMap = null;
      this.groupInsets = null;
      this.groupKeysByGraph = null;
   }

   /**
    * Goes negative once the limit is passed: limit 5000 and 6000 ms elapsed give -1000, and a pass
    * handed that budget stops at its first time check.
    */
   private long getRemainingTime() {
      return this.timeLimit == Long.MAX_VALUE ? Long.MAX_VALUE : this.timeLimit - (System.currentTimeMillis() - this.startTime);
   }

   private boolean hasTimeLeft() {
      return this.isWithin(this.startTime, this.timeLimit);
   }

   /**
    * Strict comparison, so a budget of 0 allows nothing.
    */
   private boolean isWithin(long startTime, long millis) {
      return System.currentTimeMillis() - startTime < millis;
   }

   /**
    * Page weight for PartitionBuilder: degrees of kind-4 and kind-2 nodes plus, for each kind-3
    * node, its partner's degree. Example: kind-4 nodes of degree 3 and 2 and a placeholder whose
    * partner has degree 4 give 9.
    */
   private int sumNodeWeights(LayoutGraph g) {
      boolean dbg = debugCounter != 0;
      int total = 0;

      for(NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
         Node n = nc.node();
         NodeData info = (NodeData)this.nodeInfos.nodeInfoOf(n);
         int kind = info.kind();
         if (dbg) {
            return kind;
         }

         if (kind == 4 || info.kind() == 2) {
            total += n.degree();
         } else if (info.kind() == 3) {
            total += this.nodeInfos.nodeFor(info.partner).degree();
         }
      }

      return total;
   }

   /**
    * 25 points per parent group key created on both pages, capped at weight; the smaller set is
    * iterated. Example: 3 shared keys give 75, 5 give 125 capped to 100.
    */
   private int getSharedCount(GraphFlags graph0, GraphFlags graph1, int weight) {
      boolean dbg = debugCounter != 0;
      if (this.groupKeysByGraph == null) {
         return 0;
      } else {
         HashSet tmp = (HashSet)this.groupKeysByGraph.get(graph0);
         HashSet tmp1 = (HashSet)this.groupKeysByGraph.get(graph1);
         HashSet shown = tmp.size() < tmp1.size() ? tmp : tmp1;
         HashSet hidden = tmp.size() < tmp1.size() ? tmp1 : tmp;
         int count = 0;

         for(Object o : shown) {
            if (!hidden.contains(o)) {
               continue;
            }

            ++count;
            if (dbg) {
               break;
            }
         }

         return Math.min(weight, count * 25);
      }
   }

   /**
    * Rounds up 2 · affinity · edges / total. Example: link weight 6 between pages of combined
    * weight 40 with affinity 100 gives 30, and PartitionBuilder then sets priority 200 − (30 +
    * shared).
    */
   private static int computeAffinity(int edges, int total, int affinity) {
      return (int)Math.ceil((double)affinity * 2.0D * (double)edges / (double)total);
   }

   /**
    * Merges tiny pages into linked neighbors. Pages of at most maxNodes nodes form a fringe; each
    * popped page is tried against the pages holding its group nodes' partners, skipping any that
    * share a parent group. Its nodes are merged into the neighbor, only they are moved by
    * layoutCore, and the merge is kept if the page fits and none of them comes within 5 of another
    * node. A kept page replaces both and rejoins the fringe while still small.
    */
   private void packSmallNodes(int maxNodes, long timeLimit) {
      boolean dbg = debugCounter != 0;
      long start = System.currentTimeMillis();
      NodeList2 fringe = new NodeList2();

      for(Object o : this.pageGraphs) {
         LayoutGraph group = (LayoutGraph)o;
         if (group.nodeCount() > maxNodes) {
            continue;
         }

         fringe.add(group);
         if (dbg) {
            break;
         }
      }

      HashSet fringeSet = new HashSet(fringe);

      nextGroup:
      while(!fringe.isEmpty() && this.isWithin(start, timeLimit)) {
         LayoutGraph group = (LayoutGraph)fringe.pop();
         // fringeSet holds only live pages; entries of pages already merged away are skipped when
         // popped.
         if (!fringeSet.contains(group)) {
            continue;
         }

         NodeList2 neighbors = new NodeList2();
         final HashSet subgraphNodeSet = new HashSet();

         for(NodeCursor nc = group.nodes(); nc.ok(); nc.next()) {
            NodeData data = (NodeData)this.nodeInfos.nodeInfoOf(nc.node());
            if (data.kind() == 4) {
               neighbors.add(this.nodeInfos.nodeFor(data.partner).graph());
            }

            subgraphNodeSet.add(data.node);
            if (dbg) {
               break;
            }
         }

         Iterator it = neighbors.iterator();

         while(it.hasNext()) {
            LayoutGraph neighbor = (LayoutGraph)it.next();
            if (!this.sharesGroup(neighbor, group)) {
               NodeList removed = new NodeList();
               // removed collects partner nodes on other pages that mergeList could not delete
               // itself; they are deleted only if the merge is kept.
               LayoutGraph merged = this.mergeWithSet(neighbor, group, subgraphNodeSet, removed);
               this.nodeInfos.setGraph(merged);
               // Only the nodes taken from the small page are moved, so the neighbor's layout
               // stays as it was.
               this.layoutCore(merged, new ElementFilter() {
                  public boolean getBool(Object key) {
                     return subgraphNodeSet.contains(key);
                  }
               }, this.nodeInfos);
               boolean success = this.fitsInPage(merged);
               if (dbg) {
                  break;
               }

               if (success && !this.hasOverlap(merged, subgraphNodeSet, 5.0D)) {
                  this.unlinkNode(neighbor, this.pageGraphs);
                  fringeSet.remove(neighbor);
                  this.unlinkNode(group, this.pageGraphs);
                  fringeSet.remove(group);
                  this.pageGraphs.add(merged);
                  this.createdGraphs.add(merged);
                  if (merged.nodeCount() <= maxNodes) {
                     fringe.add(merged);
                     fringeSet.add(merged);
                  }

                  // Keys in nodeInfos are pointed at the merged page's elements, so lookups by key
                  // find them instead of the discarded parts.
                  this.restoreData(merged);

                  for(NodeCursor nc = removed.nodes(); nc.ok(); nc.next()) {
                     Node n = nc.node();
                     n.graph().removeNode(n);
                     if (dbg) {
                        return;
                     }
                  }

                  continue nextGroup;
               }
            }
         }
      }

   }

   /**
    * Hook for partial layouts; the default moves the selected nodes by overlap removal inside a
    * page-size frame.
    */
   protected void layoutCore(LayoutGraph context, NodeMap2 shape, SubgraphCollector sc) {
      this.layoutSubgraph(context, shape, (NodeMap2)null);
   }

   /**
    * Registers every node's origKey and every edge's key for this page's elements, so lookups by
    * key resolve to them.
    */
   private void restoreData(LayoutGraph context) {
      boolean dbg = debugCounter != 0;

      for(NodeCursor nc = context.nodes(); nc.ok(); nc.next()) {
         NodeData data = (NodeData)this.nodeInfos.nodeInfoOf(nc.node());
         this.nodeInfos.setNodeKey(data.node, data.origKey);
         if (dbg) {
            break;
         }
      }

      for(EdgeCursor ec = context.edges(); ec.ok(); ec.next()) {
         EdgeData data = (EdgeData)this.nodeInfos.edgeInfoOf(ec.edge());
         this.nodeInfos.setEdgeKey(data.edge, data.key());
         if (dbg) {
            break;
         }
      }

   }

   /**
    * Bounds of the nodes not selected and of the edges neither selected nor touching a selected
    * node; a null map selects nothing.
    */
   private Rectangle2D computeBounds(LayoutGraph context, NodeMap2 selectedNodes, NodeMap2 selectedEdges) {
      boolean dbg = debugCounter != 0;
      NodeList nodes = new NodeList();

      for(NodeCursor nc = context.nodes(); nc.ok(); nc.next()) {
         Node node = nc.node();
         if (selectedNodes == null || !selectedNodes.getBool(node)) {
            nodes.add(node);
         }

         if (dbg) {
            break;
         }
      }

      EdgeList edges = new EdgeList();

      for(EdgeCursor ec = context.edges(); ec.ok(); ec.next()) {
         Edge edge = ec.edge();
         if ((selectedEdges == null || !selectedEdges.getBool(edge)) && (selectedNodes == null || !selectedNodes.getBool(edge.source()) && !selectedNodes.getBool(edge.target()))) {
            edges.add(edge);
         }

         if (dbg) {
            break;
         }
      }

      return GroupPlacer.boundsOf(context, nodes.nodes(), edges.edges(), true);
   }

   /**
    * Moves the selected nodes and edges clear of the rest: a temporary page-size node, centered on
    * the unselected content, becomes the group parent of every top-level node through wrapped
    * IS_GROUP, ID and PARENT_ID providers, and OverlapRemover runs with minimum distance 10,
    * labels ignored. The caller's providers are then put back or removed, and the temporary node
    * is deleted last.
    */
   private void layoutSubgraph(LayoutGraph context, NodeMap2 sections, NodeMap2 edgeMap) {
      boolean dbg = debugCounter != 0;
      Rectangle2D bounds = this.computeBounds(context, sections, edgeMap);
      Point2 center = new Point2(bounds.getCenterX(), bounds.getCenterY());
      final Node borderDummy = context.createNode();
      context.setDimension(borderDummy, this.pageSize);
      context.setCenter(borderDummy, center);
      final NodeMap2 origNode2ParentIdDP = context.getDataProvider(GroupKeys.PARENT_ID);
      final NodeMap2 origNode2IsGroupDP = context.getDataProvider(GroupKeys.IS_GROUP);
      final NodeMap2 origNode2IdDP = context.getDataProvider(GroupKeys.ID);
      context.setDataProvider(GroupKeys.IS_GROUP, new ElementFilter() {
         public boolean getBool(Object node) {
            return node == borderDummy ? true : (origNode2IsGroupDP != null ? origNode2IsGroupDP.getBool(node) : false);
         }
      });
      context.setDataProvider(GroupKeys.ID, new ElementFilter() {
         public Object get(Object node) {
            return node == borderDummy ? borderDummy : (origNode2IdDP != null ? origNode2IdDP.get(node) : node);
         }
      });
      context.setDataProvider(GroupKeys.PARENT_ID, new ElementFilter() {
         public Object get(Object node) {
            if (node == borderDummy) {
               return null;
            } else if (origNode2ParentIdDP != null) {
               Object nodeIdOrNull = origNode2ParentIdDP.get(node);
               return nodeIdOrNull == null ? borderDummy : nodeIdOrNull;
            } else {
               return borderDummy;
            }
         }
      });
      OverlapRemover opl = new OverlapRemover();
      opl.setMinDistance(10);
      opl.setIgnoreLabels(true);
      opl.setMode((byte)1);
      opl.setDirection((byte)2);
      opl.setLayoutOrientation(this.getCoreLayouter() instanceof AbstractGroupLayouter ? ((AbstractGroupLayouter)this.getCoreLayouter()).getLayoutOrientation() : (byte)-1);
      if (sections != null) {
         context.setDataProvider(OverlapRemover.NODE_FILTER_KEY, sections);
         if (dbg) {
            context.setDataProvider(OverlapRemover.NODE_FILTER_KEY, Converter.constant(Boolean.FALSE));
         }
      } else {
         context.setDataProvider(OverlapRemover.NODE_FILTER_KEY, Converter.constant(Boolean.FALSE));
      }

      if (edgeMap != null) {
         context.setDataProvider(OverlapRemover.EDGE_FILTER_KEY, edgeMap);
         if (dbg) {
            context.setDataProvider(OverlapRemover.EDGE_FILTER_KEY, Converter.constant(Boolean.FALSE));
         }
      } else {
         context.setDataProvider(OverlapRemover.EDGE_FILTER_KEY, Converter.constant(Boolean.FALSE));
      }

      opl.doLayout(context);
      if (origNode2IsGroupDP != null) {
         context.setDataProvider(GroupKeys.IS_GROUP, origNode2IsGroupDP);
         if (dbg) {
            context.removeDataProvider(GroupKeys.IS_GROUP);
         }
      } else {
         context.removeDataProvider(GroupKeys.IS_GROUP);
      }

      if (origNode2IdDP != null) {
         context.setDataProvider(GroupKeys.ID, origNode2IdDP);
         if (dbg) {
            context.removeDataProvider(GroupKeys.ID);
         }
      } else {
         context.removeDataProvider(GroupKeys.ID);
      }

      if (origNode2ParentIdDP != null) {
         context.setDataProvider(GroupKeys.PARENT_ID, origNode2ParentIdDP);
         if (dbg) {
            context.removeDataProvider(GroupKeys.PARENT_ID);
         }
      } else {
         context.removeDataProvider(GroupKeys.PARENT_ID);
      }

      context.removeDataProvider(OverlapRemover.NODE_FILTER_KEY);
      context.removeDataProvider(OverlapRemover.EDGE_FILTER_KEY);
      context.removeNode(borderDummy);
   }

   /**
    * An edge matches when each segment is axis-parallel or, for a mode other than 1, also
    * diagonal, within 0.51. Returns true when all filtered edges match, or when matches outnumber
    * both curved edges (path type 2) and half the total. Example: 10 edges with 7 matching and 2
    * curved give true; 5 matching give false, since 5 is not more than half.
    */
   private static boolean hasMajorityEdges(LayoutGraph g, NodeMap2 fltr, byte mode) {
      boolean dbg = debugCounter != 0;
      int total = 0;
      int matching = 0;
      int curved = 0;

      for(EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
         Edge edge = ec.edge();
         if (dbg) {
            return true;
         }

         if (fltr == null || fltr.getBool(edge)) {
            ++total;
            EdgePath path = g.edgePath(edge);
            if (path.getType() == 2) {
               ++curved;
            }

            boolean major = true;

            for(LabelPositionCursor it = path.segments(); it.ok(); it.next()) {
               Segment s = it.segment();
               double dx = Math.abs(s.getDx());
               double dy = Math.abs(s.getDy());
               if (dx > 0.51D && dy > 0.51D && (mode == 1 || Math.abs(dx - dy) > 0.51D)) {
                  major = false;
                  break;
               }
            }

            if (major) {
               ++matching;
            }
         }
      }

      if (matching != total && (matching <= curved || !(matching > 0.5D * (double)total))) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Routes the selected edges inside bounds. If most are orthogonal, or failing that orthogonal
    * or diagonal, EdgeRouter routes them, inverted in the second case, while four 30-thick
    * blocking nodes frame bounds so routes stay inside; the blockers and the provider are removed
    * afterwards. Otherwise each selected edge's path is reset.
    */
   protected void layoutWithBounds(LayoutGraph context, NodeMap2 sections, NodeRectangle bounds) {
      boolean dbg = debugCounter != 0;
      NodeMap2 fltr2 = Converter.wrap(sections);
      boolean orthogonal = hasMajorityEdges(context, fltr2, (byte)1);
      if (orthogonal || hasMajorityEdges(context, fltr2, (byte)0)) {
         EdgeRouter rml = new EdgeRouter();
         rml.setGridEnabled(true);
         rml.setMode((byte)2);
         String SUB_KEY = "selectedEdges";
         rml.setSelectedKey(SUB_KEY);
         rml.setInverted(!orthogonal);
         Node top = context.createNode();
         context.setSize(top, bounds.width, 30.0D);
         context.setLocation(top, bounds.getX(), bounds.getY() - 30.0D);
         Node bottom = context.createNode();
         context.setSize(bottom, bounds.width, 30.0D);
         context.setLocation(bottom, bounds.getX(), bounds.getY() + bounds.getHeight());
         Node left = context.createNode();
         context.setSize(left, 30.0D, bounds.height);
         context.setLocation(left, bounds.getX() - 30.0D, bounds.getY());
         Node right = context.createNode();
         context.setSize(right, 30.0D, bounds.height);
         context.setLocation(right, bounds.getX() + bounds.getWidth(), bounds.getY());
         context.setDataProvider(SUB_KEY, sections);
         rml.doLayout(context);
         context.removeDataProvider(SUB_KEY);
         context.removeNode(top);
         context.removeNode(bottom);
         context.removeNode(left);
         context.removeNode(right);
         if (!dbg) {
            return;
         }
      }

      for(EdgeCursor ec = context.edges(); ec.ok(); ec.next()) {
         Edge other = ec.edge();
         if (sections.getBool(other)) {
            GroupPlacer.resetPath(context, other);
         }

         if (dbg) {
            break;
         }
      }

   }

   /**
    * True when a node of nodes, grown by f on each side, intersects any other node of the page,
    * set members included. Example: f 5 turns a 10 × 10 node at (0,0) into a 20 × 20 box at
    * (-5,-5), which meets a node starting at x 14.
    */
   private boolean hasOverlap(LayoutGraph context, HashSet nodes, double f) {
      boolean dbg = debugCounter != 0;

      for(NodeCursor nc = context.nodes(); nc.ok(); nc.next()) {
         Node n = nc.node();
         boolean overlap = nodes.contains(n);
         if (dbg) {
            return overlap;
         }

         if (overlap) {
            NodeRectangle recN = context.nodeRectangle(n);
            NodeRectangle expand = new NodeRectangle(recN.x - f, recN.y - f, recN.width + 2.0D * f, recN.height + 2.0D * f);

            for(NodeCursor nc2 = context.nodes(); nc2.ok(); nc2.next()) {
               Node n2 = nc2.node();
               if (n2 != n && NodeRectangle.intersects(context.nodeRectangle(n2), expand)) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * True when the two pages' group key sets share an element; false with grouping off.
    */
   private boolean sharesGroup(LayoutGraph group0, LayoutGraph group1) {
      if (this.groupKeysByGraph == null) {
         return false;
      } else {
         HashSet tmp = (HashSet)this.groupKeysByGraph.get(group0);
         HashSet tmp1 = (HashSet)this.groupKeysByGraph.get(group1);
         Iterator it = tmp.iterator();

         Object o;
         do {
            if (!it.hasNext()) {
               return false;
            }

            o = it.next();
         } while(!tmp1.contains(o));

         return true;
      }
   }

   /**
    * Uses subgraphLayouter around the core layouter when enabled, otherwise the core layouter
    * alone.
    */
   private void layoutWithSubgraphLayouter(LayoutGraph g) {
      if (this.subgraphLayouterEnabled) {
         this.getSubgraphLayouter().setCoreLayouter(this.getCoreLayouter());
         this.getSubgraphLayouter().doLayout(g);
         if (debugCounter == 0) {
            return;
         }
      }

      this.getCoreLayouter().doLayout(g);
   }

   /**
    * Merges groups of linked pages proposed by PartitionBuilder. The caller's list is emptied and
    * refilled at the end with the surviving pages, so merged pages take their members' place. With
    * pairsOnly two pages are merged and only the smaller one's nodes move; otherwise all members
    * are merged and laid out in full. A fitting merge (for pairs, also without overlap within 5)
    * becomes a new partition node and replaces its members; otherwise the group is rejected.
    */
   private void packGroups(ArrayList groups, long timeLimit, boolean pairsOnly, boolean dropLargePages, int maxSize) {
      boolean dbg = debugCounter != 0;
      long start = System.currentTimeMillis();
      NodeList2 pending = new NodeList2(groups);
      HashMap map = new HashMap();

      // Each page maps to its list cell so an accepted merge can drop members from pending
      // directly.
      for(EdgeBend cell = pending.firstCell(); cell != null; cell = cell.next()) {
         map.put((LayoutGraph)cell.value(), cell);
         if (dbg) {
            break;
         }
      }

      groups.clear();
      // pairsOnly forces groups of 2 regardless of maxSize.
      PartitionBuilder pb = new PartitionBuilder(pending, dropLargePages, pairsOnly ? 2 : maxSize);
      NodeGroup ng;

      nextGroup:
      while(this.isWithin(start, timeLimit) && (ng = pb.next()) != null) {
         ArrayList members = ng.members();
         NodeList ids = new NodeList();
         HashSet partialNodes;
         LayoutGraph merged;
         if (pairsOnly) {
            LayoutGraph first = (LayoutGraph)members.get(0);
            LayoutGraph second = (LayoutGraph)members.get(1);
            // Pages sharing a parent group are not merged as a pair here.
            if (this.sharesGroup(first, second)) {
               continue;
            }

            LayoutGraph smallest = first.size() < second.size() ? first : second;
            partialNodes = new HashSet(new NodeList(smallest.nodes()));
            merged = this.mergeList(members, partialNodes, ids);
            final HashSet partialNodes1 = partialNodes;
            this.layoutSubgraph(merged, new ElementFilter() {
               public boolean getBool(Object node) {
                  return partialNodes1.contains(node);
               }
            }, (NodeMap2)null);
            if (dbg) {
               partialNodes = null;
               merged = this.mergeList(members, (HashSet)null, ids);
               this.layoutWithSubgraphLayouter(merged);
            }
         } else {
            partialNodes = null;
            merged = this.mergeList(members, (HashSet)null, ids);
            this.layoutWithSubgraphLayouter(merged);
         }

         if (this.fitsInPage(merged) && (!pairsOnly || !this.hasOverlap(merged, partialNodes, 5.0D))) {
            pb.createGroup(ng, merged);
            this.restoreData(merged);

            // ids holds partner nodes on other pages that mergeList left behind; they are deleted
            // only once the merge is accepted.
            for(NodeCursor nc = ids.nodes(); nc.ok(); nc.next()) {
               Node id = nc.node();
               id.graph().removeNode(id);
               if (dbg) {
                  continue nextGroup;
               }
            }

            for(Object o : members) {
               LayoutGraph member = (LayoutGraph)o;
               pending.removeCell((EdgeBend)map.get(member));
               this.unlinkNode(member, (ArrayList)null);
               if (dbg) {
                  continue nextGroup;
               }
            }

            // The merged page joins pending at the end and can be merged again when
            // PartitionBuilder offers it.
            map.put(merged, pending.addLast(merged));
            if (!dbg) {
               continue;
            }
         }

         // Reached when the merge fails; PartitionBuilder drops or requeues the members.
         pb.reject(ng);
         if (dbg) {
            break;
         }
      }

      for(Object result : pending) {
         groups.add(result);
         if (dbg) {
            break;
         }
      }

   }

   /**
    * Large means covering more than 70% of the page area or more than 90% of its width or height.
    * Example: 850 × 850 on a 1000 × 1000 page covers 72.25% and counts as large.
    */
   private boolean isLargeNode(LayoutGraph g) {
      double width = this.width(g);
      double height = this.height(g);
      return height * width / (this.pageSize.width * this.pageSize.height) > 0.7D || width / this.pageSize.width > 0.9D || height / this.pageSize.height > 0.9D;
   }

   /**
    * Copies the selected nodes and the edges among them; connected is passed as copyData, deciding
    * whether copies also take over keys in nodeInfos.
    */
   private LayoutGraph copyGraph(LayoutGraph g, NodeList selected, boolean connected) {
      return (LayoutGraph)(new GraphCopier(new CopyHooksImpl(connected))).copySubgraph(g, selected.nodes());
   }

   /**
    * Full copy whose elements do not take over keys; finishPass sets them if it keeps the copy.
    */
   private LayoutGraph copyGraphFull(LayoutGraph g) {
      return (LayoutGraph)(new GraphCopier(new CopyHooksImpl(false))).copy(g);
   }

   /**
    * One-node copy of the node's graph, the start of a page per input node.
    */
   private LayoutGraph copyNodeTo(Node group, GraphCopier gc) {
      return (LayoutGraph)gc.copySubgraph(group.graph(), (new NodeList(group)).nodes());
   }

   /**
    * With grouping on, leaves out group nodes so merges copy only members; mergeList ends with
    * refreshNodeMaps, which rebuilds them.
    */
   private NodeCursor nonGroupNodes(LayoutGraph context) {
      boolean dbg = debugCounter != 0;
      if (this.parentMap == null) {
         return context.nodes();
      } else {
         NodeList list = new NodeList();
         GroupMembership gm = new GroupMembership(context);

         for(NodeCursor nc = context.nodes(); nc.ok(); nc.next()) {
            Node next = nc.node();
            if (dbg) {
               break;
            }

            if (!gm.isGroupNode(next)) {
               list.add(next);
            }
         }

         gm.dispose();
         return list.nodes();
      }
   }

   private LayoutGraph mergeWithSet(LayoutGraph g0, LayoutGraph g1, HashSet selectedNodes, NodeList addedNodes) {
      ArrayList gen = new ArrayList();
      gen.add(g0);
      gen.add(g1);
      return this.mergeList(gen, selectedNodes, addedNodes);
   }

   /**
    * connector and partnerConnector are paired group nodes on one page. For each edge at
    * partnerConnector a replacement joins their first neighbors, running from partnerInner to
    * inner when the edge pointed into partnerConnector and the other way otherwise; it takes that
    * edge's originKey as key and its labels. With simplify the key is also registered in
    * nodeInfos. Both group nodes are then deleted with their edges.
    */
   private EdgeList transferEdges(Node connector, Node partnerConnector, LayoutGraph context, boolean simplify) {
      boolean dbg = debugCounter != 0;
      Node inner = connector.neighbors().node();
      Node partnerInner = partnerConnector.neighbors().node();
      HashMap idMap = new HashMap();

      for(EdgeCursor ec = connector.edges(); ec.ok(); ec.next()) {
         EdgeData edge = (EdgeData)this.nodeInfos.edgeInfoOf(ec.edge());
         idMap.put(edge.originKey, edge.edge);
         if (dbg) {
            break;
         }
      }

      EdgeList mop = new EdgeList();

      for(EdgeCursor ec = partnerConnector.edges(); ec.ok(); ec.next()) {
         Edge o = ec.edge();
         if (dbg) {
            return mop;
         }

         Edge replacement = o.target() == partnerConnector ? context.createEdge(partnerInner, inner) : context.createEdge(inner, partnerInner);
         Object originKey = ((EdgeData)this.nodeInfos.edgeInfoOf(o)).originKey;
         this.nodeInfos.setEdgeInfo(replacement, new EdgeData(replacement, originKey, (byte)0, this.nodeInfos));
         if (simplify) {
            this.nodeInfos.setEdgeKey(replacement, originKey);
         }

         mop.add(replacement);
         EdgeList oldBends = new EdgeList(o);
         Edge other = (Edge)idMap.get(originKey);
         if (o.target() == partnerConnector) {
            oldBends.addLast(other);
            if (dbg) {
               oldBends.addFirst(other);
            }
         } else {
            oldBends.addFirst(other);
         }

         this.nodeInfos.setGraph(context);
         copyEdgeLabels(o, replacement, this.nodeInfos);
      }

      context.removeNode(connector);
      context.removeNode(partnerConnector);
      return mop;
   }

   /**
    * Merges pages into one new graph, or returns null for an empty list. Non-group nodes are
    * copied, and selectedNodes, when given, also receives their copies. Group nodes with equal
    * keyTwo are joined by transferEdges; nodes of kind 0 or 2 sharing a group key fold into the
    * one of lowest order. Partners of folded nodes are deleted when inside the result and
    * otherwise reported in specialNodes for the caller. Group data is rebuilt last.
    */
   private LayoutGraph mergeList(ArrayList nodes, HashSet selectedNodes, NodeList specialNodes) {
      boolean dbg = debugCounter != 0;
      if (nodes.isEmpty()) {
         return null;
      } else {
         // copyData is false: copies get NodeData but no key registration, which restoreData
         // performs once a merge is accepted.
         GraphCopier gc = new GraphCopier(new CopyHooksImpl(false, selectedNodes));
         LayoutGraph g = (LayoutGraph)nodes.get(0);
         LayoutGraph result = (LayoutGraph)gc.copySubgraph(g, this.nonGroupNodes(g));

         for(int i = 1; i < nodes.size(); ++i) {
            LayoutGraph temp = (LayoutGraph)nodes.get(i);
            gc.copySubgraphInto(temp, this.nonGroupNodes(temp), result);
            if (dbg) {
               break;
            }
         }

         HashMap mirror = new HashMap();
         Node[] allNodes = result.nodeArray();
         NodeList2 clusters = new NodeList2();
         HashMap idToNodes = new HashMap();
         HashMap idToNodes2 = new HashMap();

         for(int i = 0; i < allNodes.length; ++i) {
            Node n = allNodes[i];
            NodeData info = (NodeData)this.nodeInfos.nodeInfoOf(n);
            idToNodes2.put(info.key(), n);
            if (info.kind() == 2 || info.kind() == 0) {
               if (idToNodes.containsKey(info.group)) {
                  ((NodeList)idToNodes.get(info.group)).add(n);
               } else {
                  idToNodes.put(info.group, new NodeList(n));
                  clusters.add(info.group);
               }
            } else if (info.kind() == 4) {
               Object key = info.keyTwo;
               Node groupNode = (Node)mirror.get(key);
               if (groupNode != null) {
                  this.transferEdges(groupNode, n, result, false);
                  if (dbg) {
                     mirror.put(key, n);
                  }
               } else {
                  mirror.put(key, n);
               }
            }

            if (dbg) {
               break;
            }
         }

         // A group with a single node has nothing to fold.
         for(Object id : clusters) {
            NodeList cluster = (NodeList)idToNodes.get(id);
            if (cluster.size() < 2) {
               continue;
            }

            NodeData info = (NodeData)this.nodeInfos.nodeInfoOf(cluster.peekFirst());
            if (dbg) {
               return result;
            }

            // The lowest order wins; nodes of order 0, 1 and 2 sharing a key fold into the order-0
            // node.
            for(NodeCursor nc = cluster.nodes(); nc.ok(); nc.next()) {
               NodeData clusterInfo = (NodeData)this.nodeInfos.nodeInfoOf(nc.node());
               if (clusterInfo.order < info.order) {
                  info = clusterInfo;
               }

               if (dbg) {
                  break;
               }
            }

            Node governor = info.node;

            for(NodeCursor nc = cluster.nodes(); nc.ok(); nc.next()) {
               Node head = nc.node();
               if (head != governor) {
                  for(EdgeCursor ec = (new EdgeList(head.inEdges())).edges(); ec.ok(); ec.next()) {
                     Edge old = ec.edge();
                     // Edges already attached to the governor are skipped because reconnecting
                     // them would make self-loops; they vanish with head.
                     if (old.source() != governor) {
                        result.reconnectEdge(old, old.source(), governor);
                     }

                     if (dbg) {
                        break;
                     }
                  }

                  for(EdgeCursor ec1 = (new EdgeList(head.outEdges())).edges(); ec1.ok(); ec1.next()) {
                     Edge old = ec1.edge();
                     if (old.target() != governor) {
                        result.reconnectEdge(old, governor, old.target());
                     }

                     if (dbg) {
                        break;
                     }
                  }

                  result.removeNode(head);
                  NodeData headInfo = (NodeData)this.nodeInfos.nodeInfoOf(head);
                  // head's placeholder is deleted if it was copied into the result; otherwise it
                  // lies on another page and goes to specialNodes.
                  Node dummyNode = (Node)idToNodes2.get(headInfo.partner);
                  if (dummyNode != null) {
                     result.removeNode(dummyNode);
                  } else {
                     specialNodes.add(this.nodeInfos.nodeFor(headInfo.partner));
                  }
               }

               if (dbg) {
                  break;
               }
            }

            if (dbg) {
               break;
            }
         }

         this.refreshNodeMaps(result);
         return result;
      }
   }

   /**
    * With grouping on, gives the page fresh IS_GROUP, PARENT_ID, BOUNDS and identity ID maps and
    * group nodes for its members: for each node, the parent key of its group gets one 30 × 30 leaf
    * node per page, marked as a group with that parent's insets. The new node is queued too, so
    * its own parent follows, building nested groups upward. The created keys become the page's
    * entry in groupKeysByGraph.
    */
   private void refreshNodeMaps(LayoutGraph result) {
      boolean dbg = debugCounter != 0;
      if (this.parentMap == null) {
         return;
      }

      NodeMap group = DataMapFactory.createNodeMap();
      result.setDataProvider(GroupKeys.IS_GROUP, group);
      NodeMap parent = DataMapFactory.createNodeMap();
      result.setDataProvider(GroupKeys.PARENT_ID, parent);
      NodeMap size = DataMapFactory.createNodeMap();
      result.setDataProvider(GroupKeys.BOUNDS, size);
      result.setDataProvider(GroupKeys.ID, new ElementFilter() {
         public Object get(Object node) {
            return node;
         }
      });
      HashMap seen = new HashMap();
      HashSet seenKeys = new HashSet();
      this.groupKeysByGraph.put(result, seenKeys);
      NodeList todo = new NodeList(result.nodes());

      while(!todo.isEmpty()) {
         Node n = todo.popNode();
         NodeData info = (NodeData)this.nodeInfos.nodeInfoOf(n);
         // In modes other than 2 only nodes of kind 0 and 1 get a parent; the leaf group nodes
         // have kind 1, so they still climb.
         if (this.mode != 2 && info.kind() != 0 && info.kind() != 1) {
            continue;
         }

         Object parentKey = this.parentMap.get(info.group);
         if (parentKey == null) {
            continue;
         }

         Node pn = (Node)seen.get(parentKey);
         // One group node per parent key and page, reused for all its children.
         if (pn == null) {
            pn = this.createLeafNode(result, this.nodeInfos.originalNodeFor(parentKey));
            seenKeys.add(parentKey);
            seen.put(parentKey, pn);
            size.set(pn, this.groupInsets.get(parentKey));
            group.setBool(pn, true);
         }

         parent.set(n, pn);
         todo.add(pn);
         if (dbg) {
            break;
         }
      }

   }

   /**
    * Carries the group data of both parts into the merged page.
    */
   private void mergeThree(LayoutGraph result, LayoutGraph g0, LayoutGraph g1) {
      this.copyDataTo(g0, result);
      this.copyDataTo(g1, result);
   }

   /**
    * Copies source's group structure onto result's nodes, matched by key, and adds source's group
    * keys to result's entry in groupKeysByGraph. Existing group maps on result are reused, so
    * calls for several sources accumulate. Every key of source must have a node in result, as
    * after copying.
    */
   private void copyDataTo(LayoutGraph source, LayoutGraph result) {
      boolean dbg = debugCounter != 0;
      if (this.parentMap != null && GroupMembership.hasGroups(source)) {
         NodeMap group;
         NodeMap parent;
         NodeMap size;
         if (GroupMembership.hasGroups(result)) {
            group = (NodeMap)result.getDataProvider(GroupKeys.IS_GROUP);
            parent = (NodeMap)result.getDataProvider(GroupKeys.PARENT_ID);
            size = (NodeMap)result.getDataProvider(GroupKeys.BOUNDS);
         } else {
            group = DataMapFactory.createNodeMap();
            result.setDataProvider(GroupKeys.IS_GROUP, group);
            parent = DataMapFactory.createNodeMap();
            result.setDataProvider(GroupKeys.PARENT_ID, parent);
            size = DataMapFactory.createNodeMap();
            result.setDataProvider(GroupKeys.BOUNDS, size);
            result.setDataProvider(GroupKeys.ID, new ElementFilter() {
               public Object get(Object node) {
                  return node;
               }
            });
         }

         HashSet resultSet = (HashSet)this.groupKeysByGraph.get(source);
         if (this.groupKeysByGraph.containsKey(result)) {
            ((HashSet)this.groupKeysByGraph.get(result)).addAll(resultSet);
            if (dbg) {
               this.groupKeysByGraph.put(result, resultSet);
            }
         } else {
            this.groupKeysByGraph.put(result, resultSet);
         }

         HashMap map = new HashMap();

         for(NodeCursor nc = result.nodes(); nc.ok(); nc.next()) {
            NodeData nd = (NodeData)this.nodeInfos.nodeInfoOf(nc.node());
            map.put(nd.key(), nd.node);
            if (dbg) {
               break;
            }
         }

         NodeMap2 filter = source.getDataProvider(GroupKeys.IS_GROUP);
         NodeMap2 parentIds = source.getDataProvider(GroupKeys.PARENT_ID);
         NodeMap2 corners = source.getDataProvider(GroupKeys.BOUNDS);

         for(NodeCursor nc2 = source.nodes(); nc2.ok(); nc2.next()) {
            Node groupNode = nc2.node();
            Node newNode = (Node)map.get(this.nodeInfos.nodeInfoOf(groupNode).key());
            boolean participant = filter.getBool(groupNode);
            group.setBool(newNode, participant);
            if (participant && corners != null) {
               size.set(newNode, corners.get(groupNode));
            }

            Node parentGroup = (Node)parentIds.get(groupNode);
            if (parentGroup != null) {
               parent.set(newNode, (Node)map.get(this.nodeInfos.nodeInfoOf(parentGroup).key()));
            }

            if (dbg) {
               break;
            }
         }

      }
   }

   /**
    * With grouping on, deletes the page's group nodes and its four group providers so the page can
    * be split without them; refreshNodeMaps adds them back to the parts.
    */
   private void clearTemporaryData(LayoutGraph context) {
      boolean dbg = debugCounter != 0;
      if (this.parentMap == null) {
         return;
      }

      GroupMembership gm = new GroupMembership(context);

      for(NodeCursor nc = context.nodes(); nc.ok(); nc.next()) {
         Node next = nc.node();
         if (dbg) {
            break;
         }

         if (gm.isGroupNode(next)) {
            context.removeNode(next);
         }
      }

      gm.dispose();
      context.removeDataProvider(GroupKeys.IS_GROUP);
      context.removeDataProvider(GroupKeys.BOUNDS);
      context.removeDataProvider(GroupKeys.PARENT_ID);
      context.removeDataProvider(GroupKeys.ID);
   }

   /** Replaces the edges from the original node to nodes outside this page by one group node per edge kind. */
   private void bundleExternalEdges(LayoutGraph context) {
      // Keys of the nodes already on this page; edges to them stay internal and are not bundled.
      boolean dbg = debugCounter != 0;
      HashSet localKeys = new HashSet();

      for(NodeCursor nc = context.nodes(); nc.ok(); nc.next()) {
         Object key = this.nodeInfos.keyOf(nc.node());
         if (dbg) {
            break;
         }

         if (key != null) {
            localKeys.add(key);
         }
      }

      for(NodeCursor nc = context.nodes(); nc.ok(); nc.next()) {
         NodeData data = (NodeData)this.nodeInfos.nodeInfoOf(nc.node());
         Node original = this.nodeInfos.originalNodeFor(data.key());
         if (original != null) {
            NodeList2 edgeKeys = new NodeList2();
            HashMap edgesByKey = new HashMap();

            // Outside edges of the input node are grouped by EdgeKey, so with keyMask 0 parallel
            // edges to one neighbor in either direction share a group node, while MATCH_ORDERED
            // separates them by direction.
            for(EdgeCursor ec = original.edges(); ec.ok(); ec.next()) {
               Edge edge = ec.edge();
               boolean local = localKeys.contains(this.nodeInfos.keyOf(edge.opposite(original)));
               if (dbg) {
                  break;
               }

               if (!local) {
                  EdgeKey edgeKey = new EdgeKey(edge);
                  if (!edgesByKey.containsKey(edgeKey)) {
                     edgeKeys.add(edgeKey);
                     edgesByKey.put(edgeKey, new EdgeList());
                  }

                  ((EdgeList)edgesByKey.get(edgeKey)).add(edge);
               }
            }

            for(Object edgeKey : edgeKeys) {
               EdgeList bundle = (EdgeList)edgesByKey.get(edgeKey);
               Edge firstEdge = bundle.firstEdge();
               Node other = firstEdge.target() == original ? firstEdge.source() : firstEdge.target();
               Node groupNode = this.createGroupNode(context, bundle, other);

               for(EdgeCursor ec = bundle.edges(); ec.ok(); ec.next()) {
                  Edge edge = ec.edge();
                  // One edge copy per bundled edge, flagged with whether the original pointed at
                  // the input node.
                  this.createEdgeCopy(context, groupNode, data.node, edge, edge.target() == original);
                  if (dbg) {
                     break;
                  }
               }
            }
         }

         if (dbg) {
            return;
         }
      }
   }

   /**
    * For each other page holding the partner of one of g's nodes, sums the weights of those links:
    * own degree for kind-4 and kind-2 nodes, the partner's degree for kind-3 nodes.
    * PartitionBuilder uses the sums as edge weights between pages.
    */
   private HashMap countEdgeWeights(GraphFlags g) {
      boolean dbg = debugCounter != 0;
      HashMap map = new HashMap();

      for(NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
         Node n = nc.node();
         NodeData info = (NodeData)this.nodeInfos.nodeInfoOf(n);
         Node partner = this.nodeInfos.nodeFor(info.partner);
         if (partner != null) {
            GraphFlags neighbor = partner.graph();
            int weight = map.containsKey(neighbor) ? ((Integer)map.get(neighbor)).intValue() : 0;
            if (info.kind() == 4 || info.kind() == 2) {
               weight += n.degree();
            } else if (info.kind() == 3) {
               weight += partner.degree();
            }

            map.put(neighbor, new Integer(weight));
         }

         if (dbg) {
            break;
         }
      }

      return map;
   }

   private static void noop(long startTime) {
   }

   /**
    * Moves per-element overlay values from source to target for each key outside SKIPPED_KEYS;
    * values still only in the base provider are reached through the base on lookup and need no
    * copy. Relies on target's graph having an OverlayDataProvider under each such key, which
    * preCopyGraphData installs.
    */
   static void copyUserData(Object source, Object target) {
      boolean dbg = debugCounter != 0;
      Object[] keys = getGraphOf(source).dataKeys();

      for(int i = 0; i < keys.length; ++i) {
         if (!SKIPPED_KEYS.contains(keys[i])) {
            NodeMap2 template = getGraphOf(source).getDataProvider(keys[i]);
            if (template instanceof OverlayDataProvider) {
               Object myData = ((OverlayDataProvider)template).overlayValue(source);
               if (myData != null) {
                  ((OverlayDataProvider)getGraphOf(target).getDataProvider(keys[i])).set(target, myData);
               }
            }
         }

         if (dbg) {
            break;
         }
      }

   }

   /**
    * Returns null for anything other than a node or an edge.
    */
   private static GraphFlags getGraphOf(Object element) {
      return element instanceof Node ? ((Node)element).graph() : (element instanceof Edge ? ((Edge)element).graph() : null);
   }

   static {
      NODE_CLUSTER_ID_DPKEY = "y.layout.multipage.MultiPageLayouter.NODE_CLUSTER_ID_DPKEY";
      NODE_ID_DPKEY = "y.layout.multipage.MultiPageLayouter.NODE_ID_DPKEY";
      EDGE_ID_DPKEY = "y.layout.multipage.MultiPageLayouter.EDGE_ID_DPKEY";
      EDGE_LABEL_ID_DPKEY = "y.layout.multipage.MultiPageLayouter.EDGE_LABEL_ID_DPKEY";
      NODE_LABEL_ID_DPKEY = "y.layout.multipage.MultiPageLayouter.NODE_LABEL_ID_DPKEY";
      EDGE_TYPE_DPKEY = "y.layout.multipage.MultiPageLayouter.EDGE_TYPE_DPKEY";
      SKIPPED_KEYS = new HashSet();
      SKIPPED_KEYS.add(GroupKeys.IS_GROUP);
      SKIPPED_KEYS.add(GroupKeys.PARENT_ID);
      SKIPPED_KEYS.add(GroupKeys.ID);
      SKIPPED_KEYS.add(GroupKeys.BOUNDS);
      SKIPPED_KEYS.add(GroupKeys.GROUP_DATA);
      SKIPPED_KEYS.add(NODE_CLUSTER_ID_DPKEY);
      SKIPPED_KEYS.add(NODE_ID_DPKEY);
      SKIPPED_KEYS.add(EDGE_ID_DPKEY);
      SKIPPED_KEYS.add(EDGE_LABEL_ID_DPKEY);
      SKIPPED_KEYS.add(NODE_LABEL_ID_DPKEY);
      SKIPPED_KEYS.add(EDGE_TYPE_DPKEY);
   }

   /**
    * Carries a node label's value over to its copy.
    */
   static class LabelData implements LabelInfo {
      private final Label label;
      private final Object value;

      LabelData(Label label, Object value) {
         this.label = label;
         this.value = value;
      }

      LabelData(Label label, LabelInfo info) {
         this(label, info.value());
      }

      public Object value() {
         return this.value;
      }
   }

   /**
    * Carries an edge label's value over to its copy; copyEdgeLabels and
    * CopyHooksImpl.copyEdgeLabel create these.
    */
   static class PortData implements PortInfo {
      private EdgeLabelLayout label;
      private Object value;

      PortData(EdgeLabelLayout label, Object data) {
         this.label = label;
         this.value = data;
      }

      PortData(EdgeLabelLayout label, PortInfo port) {
         this.value = port.value();
         this.label = label;
      }

      public Object value() {
         return this.value;
      }
   }

   /**
    * Per-edge record: key, kind, the registry, and originKey, which createEdgeCopy sets to the key
    * of the edge it copies and the copy constructor carries on.
    */
   static class EdgeData implements EdgeInfo {
      private Edge edge;
      private Object key;
      private Object originKey = null;
      private byte kind;
      private SubgraphCollector owner;

      EdgeData(Edge edge, Object key, byte kind, SubgraphCollector owner) {
         this.edge = edge;
         this.key = key;
         this.kind = kind;
         this.owner = owner;
      }

      EdgeData(Edge edge, Object key, Object originKey, SubgraphCollector owner) {
         this.edge = edge;
         this.key = key;
         this.originKey = originKey;
         this.owner = owner;
         this.kind = 1;
      }

      EdgeData(Edge edge, EdgeInfo src) {
         EdgeData other = (EdgeData)src;
         this.edge = edge;
         this.key = other.key;
         this.kind = other.kind;
         this.owner = other.owner;
         this.originKey = other.originKey;
      }

      public byte kind() {
         return this.kind;
      }

      public Object key() {
         return this.key;
      }

      /**
       * Looks up the edge registered under originKey rather than returning the stored edge.
       */
      public Edge edge() {
         return this.owner.edgeFor(this.originKey);
      }
   }

   /**
    * Per-node record; the copy constructor carries every field but node, so partner, order, layer,
    * group and keyTwo survive copies and merges.
    */
   static class NodeData implements NodeInfo {
      private byte kind;
      private Node node;
      /**
       * Key or node of the linked element, resolved through owner.nodeFor: paired group nodes
       * after linkPartners, cluster and placeholder after createPlaceholderNode.
       */
      private Object partner = null;
      private Object origKey;
      /**
       * Page index set by finishPass; -1 until then.
       */
      private int layer = -1;
      private Object group = null;
      private Object keyTwo = null;
      /**
       * Lower order wins when mergeList folds nodes of one group; 0 for the input node's page
       * node, rising by one per expandEdgeTo split.
       */
      private int order = Integer.MAX_VALUE;
      private Object mirror = null;
      private SubgraphCollector owner;

      NodeData(Node node, Object oldKey, Object partner, byte kind, SubgraphCollector owner) {
         this.node = node;
         this.origKey = oldKey;
         this.partner = partner;
         this.kind = kind;
         this.owner = owner;
      }

      NodeData(Node node, Object oldKey, Object partner, Object group, byte kind, SubgraphCollector owner) {
         this.node = node;
         this.origKey = oldKey;
         this.partner = partner;
         this.group = group;
         this.kind = kind;
         this.owner = owner;
      }

      NodeData(Node node, Object oldKey, Object linkKey, Object group, SubgraphCollector owner) {
         this.node = node;
         this.origKey = oldKey;
         this.keyTwo = linkKey;
         this.group = group;
         this.kind = 4;
         this.owner = owner;
      }

      /**
       * Kind 1 when real, otherwise kind 0; group and key are both origKey.
       */
      NodeData(Node node, Object origKey, boolean real, Object mirror, SubgraphCollector nc) {
         this.node = node;
         this.origKey = origKey;
         this.group = origKey;
         this.mirror = mirror;
         this.owner = nc;
         if (real) {
            this.kind = 1;
            if (MultiPageLayouter.debugCounter == 0) {
               return;
            }
         }

         this.kind = 0;
      }

      NodeData(Node node, Object oldKey, Object groupKey, SubgraphCollector owner) {
         this.node = node;
         this.origKey = oldKey;
         this.group = groupKey;
         this.kind = 1;
         this.owner = owner;
      }

      NodeData(Node node, NodeInfo other) {
         NodeData src = (NodeData)other;
         this.node = node;
         this.origKey = src.origKey;
         this.mirror = src.mirror;
         this.kind = src.kind;
         this.keyTwo = src.keyTwo;
         this.partner = src.partner;
         this.layer = src.layer;
         this.order = src.order;
         this.group = src.group;
         this.owner = src.owner;
      }

      public Node groupNode() {
         return this.owner.originalNodeFor(this.group);
      }

      public int layer() {
         return this.layer;
      }

      public byte kind() {
         return this.kind;
      }

      public Object key() {
         return this.origKey;
      }

      public Node partnerNode() {
         return this.owner.nodeFor(this.partner);
      }
   }

   /**
    * Provider installed on copied pages under each user key: writes go to a private overlay
    * created on first write, and reads return the overlay value when one is set, otherwise asking
    * the input graph's provider for the corresponding input element.
    */
   class OverlayDataProvider implements NodeMap2, DataAcceptor {
      private IntDataMap overlay;
      private final NodeMap2 base;

      OverlayDataProvider(NodeMap2 base) {
         // Wrapping another overlay takes its base, so providers never nest; the new provider
         // starts without overlay values.
         if (base instanceof OverlayDataProvider) {
            this.base = ((OverlayDataProvider)base).base;
         } else {
            this.base = base;
            this.overlay = null;
         }
      }

      Object overlayValue(Object key) {
         return this.overlay == null ? null : this.overlay.get(key);
      }

      public void setBool(Object node, boolean bool) {
         if (this.overlay == null) {
            this.overlay = DataMapFactory.createDataMap();
         }

         this.overlay.setBool(node, bool);
      }

      public void setInt(Object node, int number) {
         if (this.overlay == null) {
            this.overlay = DataMapFactory.createDataMap();
         }

         this.overlay.setInt(node, number);
      }

      public void setDouble(Object node, double number) {
         if (this.overlay == null) {
            this.overlay = DataMapFactory.createDataMap();
         }

         this.overlay.setDouble(node, number);
      }

      public void set(Object node, Object obj) {
         if (this.overlay == null) {
            this.overlay = DataMapFactory.createDataMap();
         }

         this.overlay.set(node, obj);
      }

      /**
       * A stored null counts as no overlay value.
       */
      public Object get(Object key) {
         return this.hasOverlay(key) ? this.overlay.get(key) : this.base.get(this.lookupKey(key));
      }

      private boolean hasOverlay(Object key) {
         return this.overlay != null && this.overlay.get(key) != null;
      }

      /**
       * Tries the key as an edge key first, then as a node key.
       */
      protected Object elementFor(Object key) {
         GraphObject element = MultiPageLayouter.this.nodeInfos.edgeFor(key);
         if (element == null) {
            element = MultiPageLayouter.this.nodeInfos.originalNodeFor(key);
         }

         return element;
      }

      /**
       * Element to key: node keys from keyOf, edge keys from the edge's EdgeData; null for any
       * other object.
       */
      protected Object resolveNode(Object element) {
         if (element instanceof Node) {
            return MultiPageLayouter.this.nodeInfos.keyOf((Node)element);
         } else {
            return element instanceof Edge ? MultiPageLayouter.this.nodeInfos.edgeInfoOf((Edge)element).key() : null;
         }
      }

      public int getInt(Object key) {
         return this.hasOverlay(key) ? this.overlay.getInt(key) : this.base.getInt(this.lookupKey(key));
      }

      public double getDouble(Object key) {
         return this.hasOverlay(key) ? this.overlay.getDouble(key) : this.base.getDouble(this.lookupKey(key));
      }

      public boolean getBool(Object key) {
         return this.hasOverlay(key) ? this.overlay.getBool(key) : this.base.getBool(this.lookupKey(key));
      }

      /** Maps an element of a page graph to the corresponding element of the input graph. */
      private Object lookupKey(Object element) {
         // A graph argument maps to the input graph; any other element goes through its key,
         // replaced by nodeInfos.mappedKey when that is non-null.
         if (element instanceof GraphFlags) {
            return MultiPageLayouter.this.graph;
         } else {
            Object key = this.resolveNode(element);
            if (MultiPageLayouter.this.nodeInfos.mappedKey(key) != null) {
               key = MultiPageLayouter.this.nodeInfos.mappedKey(key);
            }

            return this.elementFor(key);
         }
      }
   }

   /**
    * Copy hooks that register each copied node, edge and label in nodeInfos with a record cloned
    * from the source's, and move overlay values along.
    */
   private class CopyHooksImpl extends CopyHooks {
      private boolean copyData;
      private HashSet groupSet;

      public CopyHooksImpl(boolean copyData) {
         this(copyData, (HashSet)null);
      }

      public CopyHooksImpl(boolean copyData, HashSet groupSet) {
         this.copyData = copyData;
         this.groupSet = groupSet;
      }

      public Node copyNode(GraphFlags context0, Node old) {
         Node nnew = super.copyNode(context0, old);
         // Copies of nodes in groupSet are added to it, so a selection made on the source pages
         // also covers their copies.
         if (this.groupSet != null && this.groupSet.contains(old)) {
            this.groupSet.add(nnew);
         }

         NodeInfo oldData = MultiPageLayouter.this.nodeInfos.nodeInfoOf(old);
         MultiPageLayouter.this.nodeInfos.setNodeInfo(nnew, new NodeData(nnew, oldData));
         // With copyData the copy also takes over the key, so lookups by key then find the copy
         // rather than the source.
         if (this.copyData) {
            MultiPageLayouter.this.nodeInfos.setNodeKey(nnew, oldData.key());
         }

         MultiPageLayouter.copyUserData(old, nnew);
         return nnew;
      }

      protected Label copyLabel(Label old) {
         Label nnew = super.copyLabel(old);
         LabelInfo info = MultiPageLayouter.this.nodeInfos.labelInfoOf(old);
         MultiPageLayouter.this.nodeInfos.setLabelInfo(nnew, new LabelData(nnew, info));
         return nnew;
      }

      protected EdgeLabelLayout copyEdgeLabel(EdgeLabelLayout old) {
         EdgeLabelLayout nnew = super.copyEdgeLabel(old);
         PortInfo info = MultiPageLayouter.this.nodeInfos.edgeLabelInfoOf(old);
         MultiPageLayouter.this.nodeInfos.setEdgeLabelInfo(nnew, new PortData(nnew, info));
         return nnew;
      }

      public Edge copyEdge(GraphFlags context0, Node src, Node tgt, Edge old) {
         Edge nnew = super.copyEdge(context0, src, tgt, old);
         EdgeInfo oldData = MultiPageLayouter.this.nodeInfos.edgeInfoOf(old);
         MultiPageLayouter.this.nodeInfos.setEdgeInfo(nnew, new EdgeData(nnew, oldData));
         if (this.copyData) {
            MultiPageLayouter.this.nodeInfos.setEdgeKey(nnew, oldData.key());
         }

         MultiPageLayouter.copyUserData(old, nnew);
         return nnew;
      }

      /**
       * Puts an OverlayDataProvider on the new graph for each non-skipped key, so copyUserData
       * finds one under each such key.
       */
      public void preCopyGraphData(GraphFlags oldGraph, GraphFlags newGraph) {
         boolean dbg = MultiPageLayouter.debugCounter != 0;
         super.preCopyGraphData(oldGraph, newGraph);
         Object[] keys = oldGraph.dataKeys();

         for(int i = 0; i < keys.length; ++i) {
            if (!MultiPageLayouter.SKIPPED_KEYS.contains(keys[i])) {
               NodeMap2 dp = oldGraph.getDataProvider(keys[i]);
               newGraph.setDataProvider(keys[i], MultiPageLayouter.this.new OverlayDataProvider(dp));
            }

            if (dbg) {
               break;
            }
         }

      }
   }

   /**
    * Partition graph for packGroups: one node per page and an edge between pages linked by group
    * nodes or sharing parent groups, prioritized in edgeQueue with smaller values for closer
    * pages. next proposes groups, createGroup replaces an accepted group by one node for the
    * merged page, and reject handles a failed one.
    */
   private class PartitionBuilder {
      private final IntPriorityQueue edgeQueue;
      private final GraphFlags graph;
      private final boolean dropLargePages;
      private final int maxGroupSize;
      private NodeMap nodeRefs;
      private NodeMap nodeWeights;
      private IntPriorityQueue nodeQueue;
      private Node current;
      private app.collections.EdgeData affinities;

      PartitionBuilder(NodeList2 groups, boolean dropLargePages, int maxSize) {
         boolean dbg = MultiPageLayouter.debugCounter != 0;
         app.collections.EdgeData weightMap = DataMapFactory.createEdgeMap();
         // Capacity for every possible page pair.
         this.edgeQueue = new IntPriorityQueue(groups.size() * groups.size(), weightMap, weightMap);
         this.dropLargePages = dropLargePages;
         this.graph = this.buildGraph(groups);
         this.maxGroupSize = maxSize;
         // The node queue orders pages by degree; current starts at the page with the fewest
         // links.
         if (MultiPageLayouter.this.useNodeQueue) {
            NodeMap weightMap2 = DataMapFactory.createNodeMap();
            this.nodeQueue = new IntPriorityQueue(this.graph.size(), weightMap2, weightMap2);

            for(NodeCursor nc = this.graph.nodes(); nc.ok(); nc.next()) {
               Node n = nc.node();
               this.nodeQueue.add(n, n.degree());
               if (dbg) {
                  return;
               }
            }

            this.current = (Node)this.nodeQueue.getMin();
         }

      }

      public int maxGroupSize() {
         return this.maxGroupSize;
      }

      /** Builds a graph with one node per page and edges weighted by the affinity of the pages. */
      private GraphFlags buildGraph(NodeList2 pages) {
         // Node weight is the page's sumNodeWeights; each pair with link weight or shared groups
         // gets an edge with affinity equal to the link weight and priority 200 −
         // (computeAffinity(link, weight sum, 100) + shared). Example: link 6, weights 15 and 25
         // and no shared groups give 200 − 30 = 170.
         boolean dbg = MultiPageLayouter.debugCounter != 0;
         GraphFlags result = new GraphFlags();
         this.nodeRefs = DataMapFactory.createNodeMap();
         this.nodeWeights = DataMapFactory.createNodeMap();

         for(Cursor2 cursor = pages.cursor(); cursor.ok(); cursor.next()) {
            LayoutGraph ginfo = (LayoutGraph)cursor.current();
            if (dbg) {
               break;
            }

            Node n = result.createNode();
            this.nodeRefs.set(n, ginfo);
            this.nodeWeights.setInt(n, MultiPageLayouter.this.sumNodeWeights(ginfo));
         }

         Node[] ns = result.nodeArray();
         this.affinities = DataMapFactory.createEdgeMap();

         for(int i = 0; i < ns.length - 1; ++i) {
            GraphFlags first = (GraphFlags)this.nodeRefs.get(ns[i]);
            if (dbg) {
               return first;
            }

            HashMap weights = MultiPageLayouter.this.countEdgeWeights(first);

            for(int j = i + 1; j < ns.length; ++j) {
               GraphFlags second = (GraphFlags)this.nodeRefs.get(ns[j]);
               boolean hasWeight = weights.containsKey(second);
               int edgeWeight = hasWeight ? ((Integer)weights.get(second)).intValue() : 0;
               int sharedWeight = MultiPageLayouter.this.getSharedCount(first, second, 100);
               if (edgeWeight > 0 || sharedWeight > 0) {
                  Edge nEdge = result.createEdge(ns[i], ns[j]);
                  this.affinities.setInt(nEdge, edgeWeight);
                  this.setEdgePriority(nEdge, 200 - (MultiPageLayouter.computeAffinity(edgeWeight, this.nodeWeights.getInt(nEdge.source()) + this.nodeWeights.getInt(nEdge.target()), 100) + sharedWeight));
               }

               if (dbg) {
                  break;
               }
            }
         }

         return result;
      }

      /**
       * next already removed the edges used by the rejected group, so the same grouping is not
       * offered again; each member is dropped entirely when large pages are dropped and it is
       * large, and otherwise requeued at its reduced degree.
       */
      public void reject(NodeGroup rejected) {
         boolean dbg = MultiPageLayouter.debugCounter != 0;

         for(NodeCursor nc = rejected.nodes().nodes(); nc.ok(); nc.next()) {
            Node clusterNode = nc.node();
            LayoutGraph subgraph = (LayoutGraph)this.nodeRefs.get(clusterNode);
            if (this.dropLargePages && MultiPageLayouter.this.isLargeNode(subgraph)) {
               this.removeNodeFromQueues(clusterNode);
            } else if (this.nodeQueue.contains(clusterNode)) {
               this.nodeQueue.update(clusterNode, clusterNode.degree());
            }

            if (dbg) {
               break;
            }
         }

      }

      /**
       * Updates the priority of a queued edge, or enqueues it when absent.
       */
      public void setEdgePriority(Edge e, int weight) {
         if (this.edgeQueue.contains(e)) {
            this.edgeQueue.update(e, weight);
            if (MultiPageLayouter.debugCounter == 0) {
               return;
            }
         }

         this.edgeQueue.add(e, weight);
      }

      /**
       * Returns null once the partition graph is empty or no queued page is left. Without the node
       * queue, the endpoints of
       * the minimum edge are returned. Otherwise pages without edges are removed until the current
       * page has one. The group is then grown breadth-first from it up to maxGroupSize pages, and
       * the edges used are taken out of the graph and the edge queue.
       */
      public NodeGroup next() {
         boolean dbg = MultiPageLayouter.debugCounter != 0;
         if (this.graph.elementCount() == 0) {
            return null;
         } else if (!MultiPageLayouter.this.useNodeQueue) {
            Edge first = (Edge)this.edgeQueue.getMin();
            return new NodeGroup(first, this.nodeRefs);
         } else {
            // Discards pages with no edges left, since they cannot join anything, and stops at the
            // first current page that still has an edge.
            do {
               int remove;
               if (this.graph.contains(this.current)) {
                  remove = this.current.degree();
                  if (!dbg) {
                     if (remove != 0) {
                        break;
                     }

                     remove = this.nodeQueue.contains(this.current) ? 1 : 0;
                  }
               } else {
                  remove = this.nodeQueue.contains(this.current) ? 1 : 0;
               }

               if (remove != 0) {
                  this.graph.removeNode(this.current);
                  this.nodeQueue.remove(this.current);
               }

               if (this.nodeQueue.isEmpty()) {
                  return null;
               }
               this.current = (Node)this.nodeQueue.getMin();
            } while(!dbg);

            NodeList list = new NodeList();
            HashSet set = new HashSet();
            list.add(this.current);
            set.add(this.current);
            int size = 1;
            NodeList candidates = new NodeList();

            // Grows from current: unvisited neighbors are added in edgesOf order, and each edge
            // used leaves both the graph and the queue; when current has nothing more, the page
            // added last becomes current. Example: maxGroupSize 2 takes current plus one neighbor.
            while(size < this.maxGroupSize) {
               for(EdgeCursor ec = this.edgesOf(this.current).edges(); ec.ok() && size < this.maxGroupSize; ec.next()) {
                  Edge nxt = ec.edge();
                  if (!set.contains(nxt.source())) {
                     ++size;
                     list.add(nxt.source());
                     set.add(nxt.source());
                     candidates.add(nxt.source());
                     this.edgeQueue.remove(nxt);
                     this.graph.removeEdge(nxt);
                  } else if (!set.contains(nxt.target())) {
                     ++size;
                     list.add(nxt.target());
                     set.add(nxt.target());
                     candidates.add(nxt.target());
                     this.edgeQueue.remove(nxt);
                     this.graph.removeEdge(nxt);
                  }

                  if (dbg) {
                     break;
                  }
               }

               if (size < this.maxGroupSize) {
                  if (candidates.isEmpty()) {
                     break;
                  }

                  this.current = candidates.popNode();
                  if (dbg) {
                     break;
                  }
               }
            }

            return new NodeGroup(list, set, this.nodeRefs);
         }
      }

      /**
       * Edges of n sorted by their queue priority, using compareInts with the arguments swapped.
       */
      private EdgeList edgesOf(Node n) {
         EdgeList list = new EdgeList(n.edges());
         list.sort(new Comparator() {
            public int compare(Object fst, Object snd) {
               int fstPriority = PartitionBuilder.this.edgeQueue.getPriority(fst);
               return ArraySorter.compareInts(PartitionBuilder.this.edgeQueue.getPriority(snd), fstPriority);
            }
         });
         return list;
      }

      /**
       * Adds a partition node for the merged page with the group's weight. Each edge from a member
       * to an outside page either adds its affinity to the new node's existing edge to that page
       * or is moved onto the new node, and its priority is recomputed from the combined weights
       * and shared groups. Members are then removed and the new node becomes current.
       */
      public Node createGroup(NodeGroup group, LayoutGraph merged) {
         boolean dbg = MultiPageLayouter.debugCounter != 0;
         Node newS = this.graph.createNode();
         this.nodeRefs.set(newS, merged);
         int weight = group.weight(this.nodeWeights, this.affinities);
         this.nodeWeights.setInt(newS, weight);

         for(NodeCursor nc = group.nodes().nodes(); nc.ok(); nc.next()) {
            Node node = nc.node();
            EdgeList connected = new EdgeList(node.edges());
            if (dbg) {
               return newS;
            }

            for(EdgeCursor ec = connected.edges(); ec.ok(); ec.next()) {
               Edge edge = ec.edge();
               Node other = edge.opposite(node);
               boolean contained = group.contains(other);
               if (!contained) {
                  GraphFlags container = (GraphFlags)this.nodeRefs.get(other);
                  // An existing edge from the new node to the same outside page absorbs this one's
                  // affinity, so the new node keeps one edge per outside page.
                  Edge otherEdge = newS.findEdge(other);
                  int otherWeight = this.nodeWeights.getInt(other) + weight;
                  if (otherEdge != null) {
                     int sum = this.affinities.getInt(edge) + this.affinities.getInt(otherEdge);
                     this.affinities.setInt(otherEdge, sum);
                     this.setEdgePriority(otherEdge, 200 - (MultiPageLayouter.computeAffinity(sum, otherWeight, 100) + MultiPageLayouter.this.getSharedCount(merged, container, 100)));
                     if (dbg) {
                        this.setEdgePriority(edge, 200 - (MultiPageLayouter.computeAffinity(this.affinities.getInt(edge), otherWeight, 100) + MultiPageLayouter.this.getSharedCount(merged, container, 100)));
                        this.graph.reconnectEdge(edge, other, newS);
                     }
                  } else {
                     this.setEdgePriority(edge, 200 - (MultiPageLayouter.computeAffinity(this.affinities.getInt(edge), otherWeight, 100) + MultiPageLayouter.this.getSharedCount(merged, container, 100)));
                     this.graph.reconnectEdge(edge, other, newS);
                  }
               }

               if (dbg) {
                  break;
               }
            }

            this.removeNodeFromQueues(node);
            if (dbg) {
               break;
            }
         }

         this.current = newS;
         return newS;
      }

      /**
       * Takes the node's edges out of the edge queue, the node out of the node queue, then deletes
       * the node with its edges from the partition graph.
       */
      private void removeNodeFromQueues(Node node) {
         boolean dbg = MultiPageLayouter.debugCounter != 0;

         for(EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
            this.edgeQueue.remove(ec.edge());
            if (dbg) {
               return;
            }
         }

         if (MultiPageLayouter.this.useNodeQueue && this.nodeQueue.contains(node)) {
            this.nodeQueue.remove(node);
         }

         this.graph.removeNode(node);
      }
   }

   /**
    * Pages proposed together, held as partition nodes plus a set for membership tests.
    */
   private class NodeGroup {
      private final NodeList nodes;
      private final NodeMap2 partitionMap;
      private final HashSet nodeSet;

      private NodeGroup(Edge e, NodeMap2 partitionMap) {
         this.partitionMap = partitionMap;
         this.nodes = new NodeList(e.source());
         this.nodes.add(e.target());
         this.nodeSet = new HashSet(this.nodes);
      }

      private NodeGroup(NodeList nodes, HashSet nodeSet, NodeMap2 partitionMap) {
         this.partitionMap = partitionMap;
         this.nodes = nodes;
         this.nodeSet = nodeSet;
      }

      private boolean contains(Node n) {
         return this.nodeSet.contains(n);
      }

      private ArrayList members() {
         boolean dbg = MultiPageLayouter.debugCounter != 0;
         ArrayList list = new ArrayList();

         for(NodeCursor nc = this.nodes.nodes(); nc.ok(); nc.next()) {
            list.add(this.partitionMap.get(nc.node()));
            if (dbg) {
               break;
            }
         }

         return list;
      }

      private NodeList nodes() {
         return this.nodes;
      }

      /**
       * Each inside edge is listed once, from its source node.
       */
      private EdgeList internalEdges() {
         boolean dbg = MultiPageLayouter.debugCounter != 0;
         EdgeList newSet = new EdgeList();

         for(NodeCursor nc = this.nodes.nodes(); nc.ok(); nc.next()) {
            for(EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
               Edge n = ec.edge();
               boolean inside = this.nodeSet.contains(n.target());
               if (dbg) {
                  break;
               }

               if (inside) {
                  newSet.add(n);
               }
            }

            if (dbg) {
               return newSet;
            }
         }

         return newSet;
      }

      /**
       * Sum of member weights minus twice the affinity of each edge inside the group. Example:
       * weights 10 and 14 joined by affinity 3 give 18.
       */
      private int weight(NodeMap nodeWeights, app.collections.EdgeData affinities) {
         boolean dbg = MultiPageLayouter.debugCounter != 0;
         int result = 0;

         for(NodeCursor nc = this.nodes.nodes(); nc.ok(); nc.next()) {
            result += nodeWeights.getInt(nc.node());
            if (dbg) {
               break;
            }
         }

         for(EdgeCursor ec = this.internalEdges().edges(); ec.ok(); ec.next()) {
            int reduced = result - 2 * affinities.getInt(ec.edge());
            if (dbg) {
               return reduced;
            }

            result = reduced;
         }

         return result;
      }
   }

   /**
    * Bundling key for an edge: two keys are equal when their edges join the same two nodes, with
    * direction mattering only under MATCH_ORDERED, and also need equal EDGE_TYPE_DPKEY values
    * under MATCH_VALUE and the identical edge under MATCH_EDGE.
    */
   private class EdgeKey {
      private Object value;
      private Edge edge;

      public EdgeKey(Edge edge) {
         this.edge = edge;
         NodeMap2 dp = edge.graph().getDataProvider(MultiPageLayouter.EDGE_TYPE_DPKEY);
         this.value = dp != null ? dp.get(edge) : null;
      }

      public boolean equals(Object other) {
         if (this == other) {
            return true;
         } else if (other != null && this.getClass() == other.getClass()) {
            EdgeKey ek = (EdgeKey)other;
            Node snd = ek.edge.source();
            Node trg = ek.edge.target();
            if ((MultiPageLayouter.this.keyMask & 2) != 0) {
               if (snd != this.edge.source() || trg != this.edge.target()) {
                  return false;
               }
            } else if ((snd != this.edge.source() || trg != this.edge.target()) && (snd != this.edge.target() || trg != this.edge.source())) {
               return false;
            }

            if ((MultiPageLayouter.this.keyMask & 4) != 0 && (this.value != null ? !this.value.equals(ek.value) : ek.value != null)) {
               return false;
            } else {
               return (MultiPageLayouter.this.keyMask & 1) == 0 || (this.edge != null ? this.edge.equals(ek.edge) : ek.edge == null);
            }
         } else {
            return false;
         }
      }

      /**
       * Agrees with equals: without MATCH_ORDERED the endpoints are hashed in node-index order so
       * u→v and v→u collide, and value and edge enter only under the bits that make equals compare
       * them.
       */
      public int hashCode() {
         int result;
         if ((MultiPageLayouter.this.keyMask & 2) != 0 && MultiPageLayouter.debugCounter == 0) {
            result = 31 * this.edge.source().hashCode() + this.edge.target().hashCode();
         } else {
            boolean ordered = this.edge.source().index() < this.edge.target().index();
            result = 31 * (ordered ? this.edge.source().hashCode() : this.edge.target().hashCode()) + (ordered ? this.edge.target().hashCode() : this.edge.source().hashCode());
         }

         return 31 * (31 * result + (this.value != null && (MultiPageLayouter.this.keyMask & 4) != 0 ? this.value.hashCode() : 0)) + (this.edge != null && (MultiPageLayouter.this.keyMask & 1) != 0 ? this.edge.hashCode() : 0);
      }
   }
}
