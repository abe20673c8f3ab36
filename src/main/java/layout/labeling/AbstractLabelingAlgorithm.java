/*
 * Places the node and edge labels of a layout graph in stages, leaving the choice among candidate
 * positions to a subclass through placeCandidates. The optional core layouter runs first. Then
 * node sizes are validated, unless a marker data provider is present. Next one candidate slot is
 * built per label, node labels before edge labels, and candidates that collide with nodes or edge
 * segments may be pruned. After the subclass has placed the labels, the candidates may be cached
 * and a LabelPlacer pass may run. The group context in labelingContext exists only during one
 * layoutLabelsInternal call and is read by the node conflict handler.
 */
package layout.labeling;

import java.util.HashMap;
import java.util.Iterator;

import app.collections.IntDataMap;
import app.collections.NodeMap2;
import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Graph;
import app.collections.EdgeBend;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.Cursor2;
import app.collections.NodeList2;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.graph.util.Converter;
import dalrarel.core.util.ElementFilter;
import dalrarel.A.G.grouping.GroupKeys;
import dalrarel.A.G.grouping.GroupMembership;
import dalrarel.graph.geom.PlacementSolver;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.geom.Segment;
import dalrarel.graph.geom.LabelPositionCursor;
import dalrarel.shortestpath.ChannelPolicy;
import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.layout.labeling.DefaultLabelCost;
import dalrarel.graph.layout.EdgeLabelLayout;
import dalrarel.layout.labeling.EdgeLabelCandidate;
import dalrarel.layout.labeling.EdgeLabelModel;
import dalrarel.layout.labeling.EdgeLayoutKeys;
import dalrarel.layout.labeling.FreeLabelModel;
import dalrarel.app.layout.GraphLayout;
import dalrarel.layout.labeling.Label;
import dalrarel.layout.labeling.LabelCandidate;
import dalrarel.layout.labeling.LabelCostProvider;
import dalrarel.layout.labeling.LabelModel;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.GroupPlacer;
import dalrarel.layout.labeling.NodeLabelCandidate;
import dalrarel.layout.labeling.NodeLayout;
import dalrarel.layout.labeling.PositionModel;
import dalrarel.layout.labeling.Rectangle2;

/**
 *
 * This class is the abstract base class for labeling algorithms.
 * It deals with the task to generate a set of label candidates for each node
 * and edge label that considers the chosen label model.
 * The placement of the candidates is left to the derived classes.
 *
 */


public abstract class AbstractLabelingAlgorithm extends AbstractLayouter {

    /**
     * Specifies the data provider key used to obtain the label
     * model of each label.
     * <br />
     * A value for a node label must be of type {@link LabelModel},
     * a value for an edge label must be of type {@link EdgeLabelModel}.
     */
    public final static Object labelModelKey =
            "y.layout.labeling.AbstractLabelingAlgorithm.LABEL_MODEL_DPKEY";
    /**
     * canLayout and layoutLabelsInternal skip the node size check whenever the graph returns a
     * non-null data provider for this key.
     */
    private static final String nodeSizeCheckedKey =
            "y.layout.labeling.ABSTRACT_LABELING_ALGORITHM_NODE_SIZE_CHECKED_DPKEY";
    /**
     * Provides the costs of the label candidates.
     */
      private LabelCostProvider labelCostProvider = null;
    /**
     * These options are read on every run: the two remove flags trigger pruning at the end of
     * createLabelCandidates, and considerEdgeGroups is handed to EdgeNodeConflictHandler.
     */
    private boolean removeEdgeOverlaps = false;
    private boolean removeNodeOverlaps = false;
    private boolean considerEdgeGroups = false;
    /**
     * Read only in layoutLabelsInternal, and honoured there only while the graph's channel policy
     * is inactive.
     */
    private boolean postProcessingEnabled = false;
    /**
     * When false, a node label whose box lies inside its node and whose model fails the round-trip
     * test is marked ignored in createLabelCandidates.
     */
    private boolean mayOverlapNodes = false;
    private boolean nodeLabelsEnabled = true;
    private boolean edgeLabelsEnabled = true;
    /**
     * Handed unchanged to EdgeLabelFactory.createCandidates for every edge label.
     */
    private boolean fixedLabelPosition = false;

    /**
     * layoutLabels looks up the graph's data provider under this key. When that lookup yields
     * null, no label is excluded by selection.
     */
    private Object labelKey = null;
    /**
     *
     * Indicates whether a label cost provider is set.
     */
    protected boolean hasLabelCostProvider = false;

    /**
     * Created at the start of layoutLabelsInternal only if the graph has group data, and disposed
     * and reset to null in its finally block. It stays null between runs, and
     * NodeBoundsConflictHandler then treats every node as a non-group node.
     */
    GroupMembership labelingContext;
    /**
     * Holds every candidate of every slot from the most recent run that had caching enabled; null
     * until such a run happens.
     */
    NodeList2 labelCache;
    boolean labelCacheEnabled = false;

    /**
     * Handed unchanged to EdgeLabelFactory.createCandidates as its last argument.
     */
    private boolean respectLabelCosts = false;

    /**
     * Each box is converted to a model parameter and back in isSupportedLabelModel; a model must
     * reproduce all of them to count as supported.
     */
    private static final OrientedRect[] testBoxes =
            new OrientedRect[]{
        new OrientedRect(15.0, 5.0, 30.0, 10.0, 1.0, 0.0),
        new OrientedRect(-15.0, -15.0, 100.0, 30.0, .5, .5),
        new OrientedRect(50.0, 90.0, 40.0, 15.0, 0.0, -1.0)
    };

    /**
     * Fixed node bounds against which every test box is converted, so the round trip does not
     * depend on any real node.
     */
    private static
            final NodeLayout defaultNodeBounds =
            new Rectangle2(0, 0, 30, 30);

    /**
     * Installs a DefaultLabelCost, so computeLabelCost uses a provider from the start, while
     * hasLabelCostProvider keeps its initial false until setLabelCostProvider is called.
     */
    protected AbstractLabelingAlgorithm()
    {
        labelCostProvider = new DefaultLabelCost();
    }

      public LabelCostProvider getLabelCostProvider()
    {
        return labelCostProvider;
    }
    /**
     * Specifies whether node labels that lie within the bounds of their node
     * are placed anew, even if their label model cannot reproduce their position.
     * Default value is <code>false</code>.
     */
    public boolean isMayOverlapNodes()
    {
        return mayOverlapNodes;
    }

    /**
     * @see #isMayOverlapNodes()
     */
    public void setMayOverlapNodes(boolean mayOverlapNodes)
    {
        this.mayOverlapNodes = mayOverlapNodes;
    }

    /**
     * Specifies whether the placed labels are post-processed by a
     * {@link LabelPlacer}. The post-processing is skipped if the
     * channel policy of the graph is active.
     * Default value is <code>false</code>.
     */
    public boolean isPostProcessingEnabled() {
        return postProcessingEnabled;
    }

    /**
     * @see #isPostProcessingEnabled()
     */
    public void setPostProcessingEnabled(boolean postProcessingEnabled) {
        this.postProcessingEnabled = postProcessingEnabled;
    }

    /**
     * Passed on to the creation of the edge label candidates.
     * Default value is <code>false</code>.
     */
    public boolean isFixedLabelPosition() {
        return fixedLabelPosition;
    }

    /**
     * @see #isFixedLabelPosition()
     */
    public void setFixedLabelPosition(boolean fixedLabelPosition) {
        this.fixedLabelPosition = fixedLabelPosition;
    }


    /**
     * Decides whether label candidates that overlap nodes should be removed.
     */
    public void setRemoveNodeOverlaps(boolean removeNodeOverlaps)
    {
        this.removeNodeOverlaps = removeNodeOverlaps;
    }



    /**
     * Decides whether label candidates that overlap edges should be removed.
     */
    public void setRemoveEdgeOverlaps(boolean removeEdgeOverlaps) {
        this.removeEdgeOverlaps = removeEdgeOverlaps;
    }

    /**
     * Gets a value indicating whether label candidates that overlap nodes are removed.
     */
    public boolean isRemoveNodeOverlaps() {
        return removeNodeOverlaps;
    }

    /**
     * Gets a value indicating whether label candidates that overlap edges are removed.
     */
    public boolean isRemoveEdgeOverlaps() {
        return removeEdgeOverlaps;
    }

    /**
     * Decides whether node labels should be placed.
     */
    public void setNodeLabelsEnabled(boolean nodeLabelsEnabled) {
        this.nodeLabelsEnabled = nodeLabelsEnabled;
    }

    /**
     * Decides whether edge labels should be placed, too.
     */
    public void setEdgeLabelsEnabled(boolean edgeLabelsEnabled) {
        this.edgeLabelsEnabled = edgeLabelsEnabled;
    }

    /**
     * Gets a value indicating whether node labels are considered for layout.
     */
    public boolean isNodeLabelsEnabled() {
        return nodeLabelsEnabled;
    }

    /**
     * Gets a value indicating whether edge labels are considered for layout.
     */
    public boolean isEdgeLabelsEnabled() {
        return edgeLabelsEnabled;
    }

    /**
     * Sets the key of the data provider that selects the labels to be placed.
     * Labels for which the data provider returns <code>false</code> are
     * not placed anew.
     * Default value is <code>null</code>.
     */
    public void setLabelKey(Object key) {
        this.labelKey = key;
    }

    /**
     * Gets the key of the data provider that selects the labels to be placed.
     *
     * @see #setLabelKey(Object)
     */
    public Object getLabelKey() {
        return labelKey;
    }

    /**
     * Specifies the flag that is passed on to the creation of the edge label candidates. Default
     * value is false.
     */
    public boolean isRespectLabelCosts() {
        return respectLabelCosts;
    }

    public void setRespectLabelCosts(boolean respectLabelCosts) {
        this.respectLabelCosts = respectLabelCosts;
    }
    /**
     * Checks whether this algorithm can be applied to the specified graph.
     *
     * @return true if this algorithm is able to label the specified graph.
     */
    public boolean canLayout(LayoutGraph layoutGraph) {
          // The node size check throws on a zero-sized node; here that exception is turned into a
          // false result instead of reaching the caller.
          if (layoutGraph.getDataProvider(nodeSizeCheckedKey) == null)
        {
            try {
                ensureNodeSizesChecked(layoutGraph);
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        // Without a core layouter, any graph that passes the size check is accepted.
        if (getCoreLayouter() != null)
        {
            return getCoreLayouter().canLayout(layoutGraph);
        }
        else
            return true;
    }

    /**
     * Executes this layout algorithm for the specified layout graph.
     *
    **/
    public void doLayout(LayoutGraph graph) {

        // The core layouter runs before labeling, so candidates are built against the node and
        // edge geometry it leaves behind.
        if (getCoreLayouter() != null)
        {
            getCoreLayouter().doLayout(graph);
        }
        layoutLabels(graph);

    }

    /**
     * The same LayoutGraph object serves both as the Graph to iterate and as the GraphLayout that
     * supplies node bounds.
     */
    private void ensureNodeSizesChecked(LayoutGraph layoutGraph) {

            checkNodeSizes(layoutGraph, layoutGraph);

    }
    /**
     * Walks over all nodes and ensures that each node has a valid size.
     * Throws a {@link java.lang.IllegalArgumentException} if not all nodes bounds
     * are meaningful.
     *
     *
     */
    private void checkNodeSizes(Graph graph,
                                GraphLayout layout)
    {
        // Nodes marked true in the group map get the group check. With no map, a constant false
        // sends every node to the ordinary check.
        NodeMap2 theMap = graph.getDataProvider(GroupKeys.GROUP_DPKEY);

        if (theMap == null)
        {
            theMap = Converter.constant(Boolean.FALSE);
        }

        // The first node with a zero dimension throws and stops the walk, so later nodes are not
        // examined.
        final Iterator it = graph.nodeObjects();
        while (it.hasNext())
        {
            Object node = it.next();

            // not a group node
            if (!theMap.getBool(node))
            {
                checkNodeSize(layout, node);
            }
            else // group nodes
            {
                checkGroupNodeSize(layout, node);
            }
        }
    }

    /**
     * Throws a {@link java.lang.IllegalArgumentException} if the bounds
     * of the given node aren't meaningful.
     *
     */
    protected void checkNodeSize(GraphLayout layout, Object node) throws IllegalArgumentException
    {
        NodeLayout box = layout.getNodeLayout(node);
        // Only an exact zero is rejected. A width of 0.0001 or a negative height passes this test.
        if (box.getWidth() == 0.0 || box.getHeight() == 0.0)
            throw new IllegalArgumentException(
                    "Graph contains nodes with zero width/height. " +
                    "Please enlarge those nodes manually or by using LayoutStage y.layout.MinNodeSizeStage.");
    }

    /**
     * Throws a {@link java.lang.IllegalArgumentException} if the bounds
     * of the given group node aren't meaningful.
     *
     */
    protected void checkGroupNodeSize(GraphLayout layout, Object node) throws IllegalArgumentException
    {
        // Same exact-zero test as checkNodeSize but with its own message, and it can be overridden
        // separately from the ordinary node check.
        NodeLayout box = layout.getNodeLayout(node);
        if (box.getWidth() == 0.0 || box.getHeight() == 0.0)
            throw new IllegalArgumentException(
                    "Graph contains group nodes with zero width/height. " +
                    "Please enlarge those nodes manually or by using LayoutStage y.layout.MinNodeSizeStage.");
    }

    /**
     * Places the labels of the specified graph.
     *
     */
    public void layoutLabels(LayoutGraph layoutGraph) {
        layoutLabelsWithKey(layoutGraph, labelKey);
    }

      public void layoutLabelsWithKey(LayoutGraph layoutGraph, Object key) {
        // A null map selects all labels. Otherwise a label whose map entry reads false is ignored,
        // although it still gets a slot.
        NodeMap2 theMap = layoutGraph.getDataProvider(key);
        layoutLabelsInternal(layoutGraph, theMap);
    }

    private void layoutLabelsInternal(final LayoutGraph graph, final NodeMap2 labelSelection)
    {
        // Unlike in canLayout, an IllegalArgumentException from the size check reaches the caller
        // here, before any group context has been created.
        if (graph.getDataProvider(nodeSizeCheckedKey) == null)
        {
            ensureNodeSizesChecked(graph);
        }

        try
        {

            // Built inside the try block, so that the finally block disposes it even when
            // candidate creation or placement throws.
            if (graph.getDataProvider(GroupKeys.GROUP_DPKEY) != null)
            {
                labelingContext = new GroupMembership(graph);
            }

            // The order matters. Pruning happens inside createLabelCandidates, before placement.
            // fillLabelCache runs after placeCandidates and records the candidate lists as they
            // stand once placement has returned.
            LabelSlot[] labelSlots = createLabelCandidates(graph, labelSelection);
            placeCandidates(graph, labelSlots);
            fillLabelCache(labelSlots);

            // The count handed on is the number of slots, which is one per label, not the number
            // of candidates.
            if (!ChannelPolicy.isActive(graph) && postProcessingEnabled)
            {
                applyPlacementParams(graph, labelSelection,
                        labelSlots.length);
            }
        }
        finally
        {
            // Clearing the field stops a later run on a graph without group data from seeing the
            // disposed context of this run.
            if (labelingContext != null)
            {
                labelingContext.dispose();
                labelingContext = null;
            }
        }
    }

    /**
     * Executes the algorithm for a given subset of node labels and edge labels.
     *
     */
    public void layoutSelected(LayoutGraph graph, NodeList2 nodeLabels,
                               NodeList2 edgeLabels) {
        // Every listed label maps to the same marker object, so a label listed twice is harmless.
        // A non-Label element in nodeLabels, or a non-EdgeLabelLayout in edgeLabels, throws
        // ClassCastException.
        final Object selection = new Object();
        final HashMap selected = new HashMap();

        final Cursor2 nlc = nodeLabels.cursor();
        while (nlc.ok()) {
            Label label = (Label) nlc.current();
            selected.put(label, selection);
            nlc.next();
        }

        final Cursor2 elc = edgeLabels.cursor();
        while (elc.ok()) {
            EdgeLabelLayout edgeLabel = (EdgeLabelLayout) elc.current();
            selected.put(edgeLabel, selection);
            elc.next();
        }

        // This filter replaces the data provider under labelKey. Labels missing from both lists
        // read false and are ignored, whatever labelKey would select.
        layoutLabelsInternal(graph, new ElementFilter() { public boolean getBool(final Object element) {
            return selected.get(element) != null;
        } });
    }

    void applyPlacementParams(LayoutGraph graph, NodeMap2 labelSelection, int candidateCount)
    {
        boolean finished = false;
        final LabelPlacer solver = new LabelPlacer();

        // The cell size grows with the graph. For example, 400 nodes, 500 edges and 300 labels
        // give 1200, which selects 10. Exactly 1000 still selects 5, and exactly 5000 selects 10.
        int bucket = graph.nodeCount() + graph.edgeCount() + candidateCount;
        if (bucket > 5000)
        {
            solver.setCellSize(20);
            finished = true;
        }

        if (!finished)
        {
            if (bucket > 1000)
            {
                solver.setCellSize(10);
                finished = true;
            }

            if (!finished)
            {
                solver.setCellSize(5);
            }
        }


        // The remaining settings are the same for every graph size; only the cell size varies.
        solver.setSearchRadius(35);
        solver.setClearance(5);
        solver.setConflictsOnly(true);
        solver.setAllowShift(true);
        solver.setAvoidNodes(false);
        solver.placeLabels(graph, labelSelection);
    }

    /**
     * True only when the label box lies within the node box, with a tolerance of 0.001, and the
     * model also fails the round trip. Because of the && order, the costlier model test runs only
     * for labels already inside their node.
     */
    private static boolean isCandidateInside(NodeRectangle nodeBox, Label label)
    {
        return OrientedRect.contains(
                new OrientedRect(nodeBox),
                label.getOrientedBox(), 0.001)
                && !isSupportedLabelModel(label.getLabelModel());
    }

    // a model is supported if it reproduces each test box from its own parameter
    private static boolean isSupportedLabelModel(LabelModel model)
    {
        // A FreeLabelModel is accepted without running the round trip.
        if (model instanceof FreeLabelModel)
        {
            return true;
        }

        // For each test box a parameter is created and then the placement is recomputed from the
        // box size alone. The result must lie within the original box with a tolerance of 1.0, and
        // a single mismatch rejects the model.
        for (int i = 0; i < testBoxes.length; i++)
        {
            Object param = model.createModelParameter(testBoxes[i], defaultNodeBounds);
            OrientedRect recalculated = model.getLabelPlacement(testBoxes[i].getSize(), defaultNodeBounds, param);
            boolean matches = OrientedRect.contains(testBoxes[i], recalculated, 1.0);

            if (!matches)
            {
                return false;
            }
        }

        return true;
    }

    private LabelSlot[] createLabelCandidates(LayoutGraph graph, NodeMap2 labelSelection)
    {
        // When no model map exists, or it has no entry for a label, a null model goes to the
        // candidate factory.
        final NodeMap2 labelModelMap = graph.getDataProvider(labelModelKey);
        int labelCounter = 0;
        // There is one slot per label, not per candidate. The indices run over node labels in node
        // order and then edge labels in edge order, and each slot's id equals its array index.
        final LabelSlot[] labelCandidates = new LabelSlot[countLabelCandidates(graph)];

        final NodeCursor nc = graph.nodes();
        while (nc.ok())
        {
            Node currentNode = nc.node();
            NodeRectangle nodeBox = graph.getRectangle(currentNode);

            Label[] labels = graph.getNodeLabels(currentNode);

            for (Label label : labels)
            {
                // A slot is created even for an ignored label, so every label keeps its index. The
                // ignore flag also goes to the factory.
                labelCandidates[labelCounter] = new NodeLabelSlot(labelCounter, label);

                // A node label is ignored if node labels are disabled, if it sits inside its node
                // with an unsupported model while overlaps are not allowed, or if the selection
                // map reads false for it.
                boolean ignore = !nodeLabelsEnabled || (!mayOverlapNodes && isCandidateInside(nodeBox,
                        label)) || (labelSelection != null && !labelSelection.getBool(label));

                labelCandidates[labelCounter].setIgnored(ignore);
                LabelModel labelModel =
                        (LabelModel) (labelModelMap == null ? null : labelModelMap
                        .get(label));
                NodeList2 candidateList = NodeLabelFactory.createCandidates(graph,
                        currentNode, label, labelModel, ignore);
                labelCandidates[labelCounter].setCandidates(candidateList);
                ++labelCounter;
            }

            nc.next();
        }

        final EdgeCursor ec = graph.edges();
        while (ec.ok())
        {
            Edge currentEdge = ec.edge();
            EdgeLabelLayout[] lbls = graph.getEdgeLabels(currentEdge);

            for (int i = 0; i < lbls.length; ++i)
            {
                labelCandidates[labelCounter] = new EdgeLabelSlot(labelCounter, lbls[i]);

                boolean ignore = !edgeLabelsEnabled || (labelSelection != null && !labelSelection
                        .getBool(lbls[i]));

                labelCandidates[labelCounter].setIgnored(ignore);
                // An entry in the model map that is not an EdgeLabelModel throws
                // ClassCastException here.
                EdgeLabelModel labelModel = (EdgeLabelModel) (labelModelMap == null ? null : labelModelMap
                                .get(lbls[i]));

                NodeList2 candidateList = EdgeLabelFactory.createCandidates(graph,
                        currentEdge, lbls[i], labelModel, ignore,
                        fixedLabelPosition, respectLabelCosts);

                labelCandidates[labelCounter].setCandidates(candidateList);
                ++labelCounter;
            }

            ec.next();
        }

        // Pruning runs over all slots, ignored ones included, and removes node overlaps before
        // edge overlaps.
        if (removeNodeOverlaps)
        {
            removeNodeOverlappingCandidates(graph, labelCandidates);
        }

        if (removeEdgeOverlaps)
        {
            removeEdgeOverlappingCandidates(graph, labelCandidates);
        }

        return labelCandidates;
    }

    void removeNodeOverlappingCandidates(LayoutGraph graph, LabelSlot[] labelSlots)
    {
        // Node bounds and candidates go into one list, so the intersection search also reports
        // node–node and candidate–candidate pairs. The handler discards those pairs.
        final NodeList2 elements = new NodeList2();
        final NodeCursor nc = graph.nodes();
        while (nc.ok())
        {
            elements.add(new NodeBoundsEntry(graph.getRectangle(nc.node()), nc.node()));
            nc.next();
        }

        for (int i = 0; i < labelSlots.length; i++)
        {
            final Cursor2 cursor = labelSlots[i].getCandidates().cursor();
            while (cursor.ok())
            {
                LabelCandidate candidate = (LabelCandidate) cursor.current();
                // Candidates with zero width or height never enter the search, so they are never
                // marked or removed here.
                if (candidate.getWidth() > 0.0 && candidate.getHeight() > 0.0)
                {
                    elements.add(candidate);
                }
                cursor.next();
            }
        }

        // The handler sets true for each candidate it finds in conflict. Candidates it never marks
        // read false.
        final IntDataMap overlapping = DataMapFactory.create();
        PlacementSolver.findIntersections(elements,
                new NodeBoundsConflictHandler(graph, labelingContext, overlapping));

        for (int i = 0; i < labelSlots.length; i++)
        {
            final NodeList2 candidates = labelSlots[i].getCandidates();
            // The list is walked cell by cell so a marked candidate can be removed in place while
            // the walk continues.
            EdgeBend cell = candidates.firstCell();
            while (cell != null)
            {
                LabelCandidate candidate = (LabelCandidate) cell.getInfo();
                // A candidate with a zero node overlap penalty survives even when it overlaps a
                // node.
                if (candidate.getNodeOverlapPenalty() > 0.0 && overlapping.getBool(candidate))
                {
                    candidates.removeCell(cell);
                }
                cell = cell.next();
            }
        }
    }

    void removeEdgeOverlappingCandidates(LayoutGraph graph, LabelSlot[] labelSlots)
    {
        final NodeList2 elements = new NodeList2();

        for (int i = 0; i < labelSlots.length; i++)
        {
            final Cursor2 cursor = labelSlots[i].getCandidates().cursor();
            while (cursor.ok())
            {
                LabelCandidate candidate = (LabelCandidate) cursor.current();
                if (candidate.getWidth() > 0.0 && candidate.getHeight() > 0.0)
                {
                    elements.add(candidate);
                }
                cursor.next();
            }
        }

        final EdgeCursor ec = graph.edges();
        while (ec.ok())
        {
            // Each segment of the edge path is wrapped together with its edge, so that the handler
            // can tell which edge a segment belongs to.
            final LabelPositionCursor sc = GroupPlacer.getPath(graph, ec.edge()).lineSegments();
            while (sc.ok())
            {
                Segment segment = sc.segment();
                elements.add(new EdgeSegment(segment, ec.edge()));
                sc.next();
            }
            ec.next();
        }

        final IntDataMap overlapping = DataMapFactory.create();
        // Only candidate–segment pairs matter to this handler. Other pairs, including
        // segment–segment pairs, are ignored there.
        PlacementSolver.findIntersections(elements,
                new EdgeNodeConflictHandler(graph, considerEdgeGroups, overlapping));

        for (int i = 0; i < labelSlots.length; i++)
        {
            final NodeList2 candidates = labelSlots[i].getCandidates();
            EdgeBend cell = candidates.firstCell();
            while (cell != null)
            {
                LabelCandidate candidate = (LabelCandidate) cell.getInfo();
                // As with node overlaps, only candidates with a positive edge overlap penalty can
                // be removed.
                if (candidate.getEdgeOverlapPenalty() > 0.0 && overlapping.getBool(candidate))
                {
                    candidates.removeCell(cell);
                }
                cell = cell.next();
            }
        }
    }

    /**
     * The sum is the exact slot count. It relies on createLabelCandidates seeing the same nodes,
     * edges and label arrays; if the graph changed in between, the array would no longer match.
     */
    private static int countLabelCandidates(LayoutGraph graph)
    {
        int sum = 0;
        final NodeCursor nc = graph.nodes();

        while (nc.ok())
        {
            Node currentNode = nc.node();
            sum += graph.getNodeLabels(currentNode).length;

            nc.next();
        }

        final EdgeCursor ec = graph.edges();
        while (ec.ok())
        {
            sum += graph.getEdgeLabels(ec.edge()).length;
            ec.next();
        }

        return sum;
    }

    /**
     * Sets the provider of the label candidate costs.
     *
     * @param value the cost provider, or <code>null</code> to derive the costs
     *           from the position parameters of the candidates
     */
      public void setLabelCostProvider(LabelCostProvider value)
    {
        // With null, computeLabelCost falls back to the position ratio of the candidate. Any other
        // value sets the flag.
        labelCostProvider = value;
        if (labelCostProvider == null)
        {
            hasLabelCostProvider = false;
            return;
        }

        hasLabelCostProvider = true;
    }

    /**
     * With a provider, its cost is returned. Otherwise a PositionModelParams ratio r gives 1 -
     * |(0.5 - r) * 2|: r = 0.5 gives 1, r = 0.25 gives 0.5, and r = 0 or 1 gives 0. Any other
     * parameter costs 1.
     */
    public double computeLabelCost(LabelCandidate candidate) {
        if (labelCostProvider != null)
        {
            return labelCostProvider.getCost(candidate);
        }
        else
        {
            final Object parameter = candidate.getParameter();
            if (parameter instanceof PositionModel.PositionModelParams)
            {
                return 1 -
                        Math.abs((0.5 - ((PositionModel.PositionModelParams) parameter).getRatio()) *
                        2);
            }
        }

        return 1;
    }
    /**
     * Places all labels of all candidates onto the
     * <code>layoutGraph</code>
     *
     * This method places the labels according to the current configuration.
     * @param layoutGraph A mutable graph.
     * @param candidates one slot per label, each holding the candidates for that label
     */
      abstract void placeCandidates(final LayoutGraph layoutGraph,
                               final LabelSlot[] candidates);

      /**
       * Returns the internal list itself. It is null before the first cached run and keeps the
       * last contents if caching is later turned off.
       */
      public NodeList2 getLabelCache()
    {
        return labelCache;
    }

    public void setLabelCacheEnabled(boolean enableCache)
    {
        labelCacheEnabled = enableCache;
    }

    public boolean isLabelCacheEnabled()
    {
        return labelCacheEnabled;
    }

    private void fillLabelCache(LabelSlot[] candidates)
    {
        // When caching is disabled, a list from an earlier run is left untouched.
        if (!labelCacheEnabled)
            return;

        // The existing list is cleared and reused rather than replaced, so references obtained
        // from getLabelCache see the new contents.
        if (labelCache == null)
            labelCache = new NodeList2();
        else
            labelCache.clear();

        for (int i = 0; i < candidates.length; i++)
        {
            Cursor2 cursor = candidates[i].getCandidates().cursor();
            while (cursor.ok())
            {
                labelCache.add(cursor.current());
                cursor.next();
            }
        }
    }

    /**
     * Specifies whether edge label candidates may overlap edges that share
     * the source or target group of the label's edge.
     */
    public boolean isConsiderEdgeGroups()
    {
        return considerEdgeGroups;
    }

    /**
     * @see #isConsiderEdgeGroups
     */
    public void setConsiderEdgeGroups(boolean considerEdgeGroups)
    {
        this.considerEdgeGroups = considerEdgeGroups;
    }

    // some constants
      protected static final double EPSILON = 0.001;

    /**
     * Copies the node rectangle and remembers the node, so the conflict handler can tell node
     * elements from candidates in a reported pair.
     */
    static final class NodeBoundsEntry extends NodeRectangle
    {
        Node node;

        public NodeBoundsEntry(NodeRectangle rect, Node node)
        {
            super(rect.x, rect.y, rect.width,
                    rect.height);
            this.node = node;
        }
    }

    /**
     * A path segment that carries its owning edge, so that conflicts can be matched against that
     * edge and its group ids.
     */
    static class EdgeSegment extends Segment
    {
        Edge edge;

        EdgeSegment(Segment source, Edge edge)
        {
            super(source.getStart(), source.getEnd());
            this.edge = edge;
        }

        Edge getEdge()
        {
            return edge;
        }
    }

      public static boolean debugMode;

    /**
     * Called for each intersecting pair the search reports, with the two elements in either order.
     * It marks a label candidate whose box meets an edge segment unless one of the exemptions
     * below applies.
     */
    static class EdgeNodeConflictHandler implements PlacementSolver.PlacementHandler
    {
        private final ChannelPolicy policy;
        private final IntDataMap markedCandidates;
        LayoutGraph layoutGraph;
        boolean honorGroups;

        EdgeNodeConflictHandler(LayoutGraph layoutGraph, boolean honorGroups,
                               IntDataMap map)
        {
            this.honorGroups = honorGroups;
            this.layoutGraph = layoutGraph;
            this.markedCandidates = map;
            policy = ChannelPolicy.get(layoutGraph);
        }

        public void handle(final Object data1, final Object data2)
        {
            policy.check();
            LabelCandidate candidate = null;
            EdgeSegment segment = null;

            // Either argument may hold either kind of element, so both are classified. A pair of
            // the same kind leaves one side null.
            if (data1 instanceof LabelCandidate)
                candidate = (LabelCandidate) data1;
            else if (data1 instanceof EdgeSegment)
                segment = (EdgeSegment) data1;

            if (data2 instanceof LabelCandidate)
                candidate = (LabelCandidate) data2;
            else if (data2 instanceof EdgeSegment)
                segment = (EdgeSegment) data2;

            // only collisions between a label candidate and an edge segment are of interest
            if (candidate == null || segment == null)
                return;

            // With groups honoured, an edge label candidate never conflicts with a segment of an
            // edge whose source group id, or else target group id, is non-null and equal to its
            // own edge's. For example, two edges both mapped to the same source id are exempt.
            if (honorGroups && segment.getEdge() instanceof Edge && candidate.getOwner() instanceof EdgeLabelLayout)
            {
                Edge actEdge = segment.getEdge();
                NodeMap2 map = layoutGraph
                        .getDataProvider(EdgeLayoutKeys.SOURCE_GROUPID_KEY);
                // A missing map gives null data, so that group test is skipped.
                Object data = map == null ? null : map.get(actEdge);
                if (data != null &&
                        data.equals(map.get(layoutGraph.getOwnerEdge((EdgeLabelLayout) candidate
                                .getOwner()))))
                    return;

                map = layoutGraph
                        .getDataProvider(EdgeLayoutKeys.TARGET_GROUPID_KEY);
                data = map == null ? null : map.get(actEdge);
                if (data != null &&
                        data.equals(map.get(layoutGraph.getOwnerEdge((EdgeLabelLayout) candidate
                                .getOwner()))))
                    return;
            }

            // check if it's the same owner
            if (candidate.isInternal() && candidate.getOwner() instanceof EdgeLabelLayout)
            {
                // Internal candidates are exempt from their own edge's segments. Non-internal
                // candidates are still tested against them.
                Edge myEdge = layoutGraph.getOwnerEdge((EdgeLabelLayout) candidate
                        .getOwner());
                if (myEdge == segment.getEdge())
                    return;
            }

            // collision tests
            if (OrientedRect.intersectsSegment(candidate.getBox(), segment, EPSILON))
            {
                // The box must meet the segment within EPSILON; touching is not needed for the
                // candidate to be marked.
                markedCandidates.setBool(candidate, true);
            }
        }
    }

    /**
     * Marks label candidates that intersect node bounds, except for internal node label candidates
     * and for candidates lying wholly inside a group node they belong to.
     */
    static class NodeBoundsConflictHandler implements PlacementSolver.PlacementHandler
    {
        private final ChannelPolicy policy;
        private final IntDataMap markedCandidates;
        GroupMembership groupContext;
        LayoutGraph layoutGraph;

        public NodeBoundsConflictHandler(LayoutGraph layoutGraph,
                                         GroupMembership context,
                                         IntDataMap map)
        {
            this.groupContext = context;
            this.layoutGraph = layoutGraph;
            this.markedCandidates = map;
            policy = ChannelPolicy.get(layoutGraph);
        }

        public void handle(Object data1, Object data2)
        {
            policy.check();
            LabelCandidate candidate = null;
            Node node = null;

            if (data1 instanceof LabelCandidate)
                candidate = (LabelCandidate) data1;
            else if (data1 instanceof NodeBoundsEntry)
            {
                NodeBoundsEntry entry = (NodeBoundsEntry) data1;
                node = entry.node;
            }

            if (data2 instanceof LabelCandidate)
            {
                candidate = (LabelCandidate) data2;
            }
            else if (data2 instanceof NodeBoundsEntry)
            {
                NodeBoundsEntry entry = (NodeBoundsEntry) data2;
                node = entry.node;
            }

            if (candidate == null || node == null)
                return;

            // The node bounds shrink by EPSILON on every side, so a candidate that only touches
            // the border is not a conflict. For example, a node 30 wide at x = 10 becomes x =
            // 10.001 with width 29.998. The size is clamped at zero.
            final NodeRectangle nodeBounds = new NodeRectangle(
                    layoutGraph.getX(node) + EPSILON,
                    layoutGraph.getY(node) + EPSILON,
                    Math.max(0, layoutGraph.getWidth(node) - 2 * EPSILON),
                    Math.max(0, layoutGraph.getHeight(node) - 2 * EPSILON));

            if (!OrientedRect.intersects(candidate.getBox(), nodeBounds, 0))
            {
                return;
            }

            // Internal node label candidates are never marked. Against a non-group node, or when
            // no group context exists, any other node label candidate is marked.
            if (candidate instanceof NodeLabelCandidate)
            {
                NodeLabelCandidate cand = (NodeLabelCandidate) candidate;
                if (cand.isInternal())
                    return;

                if (groupContext == null || !groupContext.isGroupNode(node))
                {
                    markedCandidates.setBool(candidate, true);
                    return;
                }

                // no conflict if the group node contains the label owner and the whole candidate
                final NodeLayout nodeBox = layoutGraph.getNodeLayout((Object) node);
                // The walk starts at the label's own node and climbs through its ancestors. The
                // conflict is dropped only if it meets the group node and that group's box fully
                // contains the candidate's bounding box. Reaching null marks the candidate.
                final NodeRectangle candidateBox = cand.getBoundingBox();
                Node owner = layoutGraph.getOwnerNode((Label) cand.getOwner());

                while (true)
                {
                    if (owner == null)
                    {
                        markedCandidates.setBool(candidate, true);
                        return;
                    }

                    if (owner == node &&
                        nodeBox.getX() <= candidateBox.getX() &&
                        nodeBox.getY() <= candidateBox.getY() &&
                        nodeBox.getX() + nodeBox.getWidth() >= candidateBox.getX() + candidateBox.getWidth() &&
                        nodeBox.getY() + nodeBox.getHeight() >= candidateBox.getY() + candidateBox.getHeight())
                    {
                        return;
                    }

                    owner = groupContext.getParent(owner);
                }
            }

            // For an edge label candidate over a group node, the walks start at the parents of the
            // source and the target, not at the end nodes themselves. They look for that group as
            // an ancestor whose box fully contains the candidate.
            if (candidate instanceof EdgeLabelCandidate && groupContext != null && groupContext.isGroupNode(node))
            {
                EdgeLabelCandidate cand = (EdgeLabelCandidate) candidate;

                final Edge edge = layoutGraph.getOwnerEdge((EdgeLabelLayout) cand.getOwner());
                final NodeLayout nodeBox = layoutGraph.getNodeLayout((Object) node);
                final NodeRectangle candidateBox = cand.getBoundingBox();

                // no conflict if a group containing the source or target contains the whole candidate
                Node owner = groupContext.getParent(edge.source());
                // Source-side ancestors are tried first. A containing match ends the handler
                // without marking.
                while (owner != null)
                {
                    if (owner == node &&
                      nodeBox.getX() <= candidateBox.getX() &&
                      nodeBox.getY() <= candidateBox.getY() &&
                      nodeBox.getX() + nodeBox.getWidth() >= candidateBox.getX() + candidateBox.getWidth() &&
                      nodeBox.getY() + nodeBox.getHeight() >= candidateBox.getY() + candidateBox.getHeight())
                    {
                        return;
                    }
                    owner = groupContext.getParent(owner);
                }

                // Target-side ancestors get the same test, since the edge may leave one group and
                // enter another.
                owner = groupContext.getParent(edge.target());
                while (owner != null)
                {
                    if (owner == node &&
                      nodeBox.getX() <= candidateBox.getX() &&
                      nodeBox.getY() <= candidateBox.getY() &&
                      nodeBox.getX() + nodeBox.getWidth() >= candidateBox.getX() + candidateBox.getWidth() &&
                      nodeBox.getY() + nodeBox.getHeight() >= candidateBox.getY() + candidateBox.getHeight())
                    {
                        return;
                    }
                    owner = groupContext.getParent(owner);
                }
            }
            // Every other case is marked, including edge label candidates over non-group nodes and
            // group nodes that failed both walks.
            markedCandidates.setBool(candidate, true);
        }
    }

}
