/*
 * Extends an organic force-directed layout with forces and steps that keep nodes inside the cells
 * of a partition grid and, when enabled at construction, steps and forces that size group nodes
 * and hold their members near them. A grid layouter adds one boundary node per column and row edge
 * before the run, wraps those nodes in bands that record which nodes must lie on either side of
 * them, and afterwards removes the boundary nodes while writing band positions back into the
 * grid's columns and rows. During the run, band, side and neighbor forces move bands and nodes. A
 * compaction step then re-solves band positions through a rank assignment when their order or
 * spacing is broken, and pulls unbound nodes back into their cells. Per-run grid state lives in
 * GridModel and group state in ForceSet, and their closing steps drop it.
 */
package dalrarel.layout.compaction;

import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import dalrarel.lib.algo.CycleFinder;
import dalrarel.lib.algo.GraphChecker;
import dalrarel.lib.algo.GraphConnectivity;
import dalrarel.lib.algo.RankAssignment;
import app.collections.NodeMap2;
import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.EdgeBend;
import app.collections.Cursor2;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeList2;
import app.collections.NodeMap;
import dalrarel.layout.labeling.GroupPlacer;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.A.G.grouping.GroupMembership;
import dalrarel.layout.pairs.CellGroup;
import dalrarel.layout.pairs.Column;
import dalrarel.layout.pairs.Column2;
import dalrarel.layout.pairs.Grid;
import dalrarel.graph.util.ArraySorter;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.core.util.ElementFilter;
import dalrarel.graph.util.GroupHider;

/**
 * Organic layouter that adds partition grid forces and, optionally, group node forces to the base force set.
 */
public class OrganicLayouter extends AbstractLayouter {
    /**
     * Set once in the constructor; when true, applyLayout also registers the group positioner,
     * sizer, reset step and the two group forces, and turns group node hiding off.
     */
    private final boolean groupNodesEnabled;
    /**
     * Owns the partition grid state of one run; its steps and forces share band arrays that are
     * built in the grid layouter's layoutNodes and cleared again in its finishLayout.
     */
    private final GridModel gridModel;
    /**
     * Holds the group membership shared by the group steps and forces; the positioner creates it
     * and the reset step releases it.
     */
    private final ForceSet groupForces;

    public OrganicLayouter(boolean enableGroupNodes) {
        this.groupNodesEnabled = enableGroupNodes;
        this.groupForces = new ForceSet();
        this.gridModel = new GridModel();
    }

    @Override
    public void applyLayout(LayoutContext context) {
        super.applyLayout(context);
        // The same GridLayouter object is registered as listener and as init step: its layoutNodes
        // looks up the boundary nodes that its prepareLayout created, and its finishLayout removes
        // them, so both registrations belong together.
        context.addListener(gridModel.getGridPlacer());
        context.addInitStep(gridModel.getGridLayouter());
        context.addPostStep(gridModel.getCompactionStep());
        // The three grid forces are wrapped in NodeLimit objects with identical arguments; the
        // group forces below are wrapped the same way.
        context.addLimit(new NodeLimit(gridModel.getNeighborForce(), NodeLimit.Y_AXIS, 0.0, 200.0));
        context.addLimit(new NodeLimit(gridModel.getSideForce(), NodeLimit.Y_AXIS, 0.0, 200.0));
        context.addLimit(new NodeLimit(gridModel.getBandForce(), NodeLimit.Y_AXIS, 0.0, 200.0));
        if (groupNodesEnabled) {
            // While group forces are active, group node hiding is switched off. The positioner
            // builds the membership that the sizer and the attraction read, the sizer refines
            // group radii during the run, and the cleanup step releases the membership afterwards.
            context.setGroupNodeHidingEnabled(false);
            context.addInitStep(groupForces.getPositioner());
            context.addStep(groupForces.getSizer());
            context.addCleanupStep(groupForces.createGroupReset());
            context.addLimit(new NodeLimit(groupForces.getPathSpring(), NodeLimit.Y_AXIS, 0.0, 200.0));
            context.addLimit(new NodeLimit(groupForces.getAttraction(), NodeLimit.Y_AXIS, 0.0, 200.0));
        }
    }

    /**
     * Factory for the edge force; setRepulsionExponent and getRepulsionExponent cast the model's
     * force to NodeRepulsion, so they work only while the model holds a force of that type, or a
     * ClassCastException follows.
     */
    ForceModel createRepulsionForce() {
        return new NodeRepulsion();
    }

    /**
     * Factory for the pairwise push; the spacing exponent accessors cast the model's force to
     * SpacingForce and depend on it holding that type.
     */
    ForceModel createSpacingForce() {
        return new SpacingForce();
    }

    /**
     * Forwards to SpacingForce, where the exponent shapes how steeply the push grows as the free
     * gap between two nodes shrinks.
     */
    public void setSpacingExponent(int i) {
        ((SpacingForce) spacingModel.getForce()).setExponent(i);
    }

    /**
     * Forwards to NodeRepulsion, where the exponent shapes the pull along an ordinary edge.
     */
    public void setRepulsionExponent(int i) {
        ((NodeRepulsion) repulsionModel.getForce()).setExponent(i);
    }

    public int getSpacingExponent() {
        return ((SpacingForce) spacingModel.getForce()).getExponent();
    }

    public int getRepulsionExponent() {
        return ((NodeRepulsion) repulsionModel.getForce()).getExponent();
    }

    /**
     * A node at scale exactly 1.0 counts as bound: it tightens band limits, becomes a primary node
     * in compaction, is left alone by clampNodes and is counted as marked by the grid layouter.
     * Any other scale, even 0.999, leaves the node unbound.
     */
    private static boolean hasUnitSize(LayoutNode node) {
        return node.getScale() == 1.0;
    }

    /**
     * Horizontal and vertical nodes are treated as band nodes: the spacing force and clampNodes
     * skip them, the side and neighbor forces act only on them, and the grid layouter gives them
     * no cell span.
     */
    private static boolean isSpecialNode(LayoutNode node) {
        return node.isHorizontal() || node.isVertical();
    }

    /**
     * Returns false at once unless group.isFixed() holds; otherwise walks node's parent chain
     * upward, starting at node's parent so a node is not its own descendant, and answers true on
     * reaching group or false when the chain ends in null. Example: for node under P under G with
     * G fixed, the walk visits P, then G, and returns true; with G not fixed the answer is false
     * without walking.
     */
    private static boolean isDescendantOf(LayoutNode group, LayoutNode node) {
        int state = Flags.state;
        if (!group.isFixed()) {
            return false;
        } else {
            LayoutNode parent = node.getParent();
            LayoutNode found;
            do {
                if (parent == null) {
                    found = parent;
                    break;
                }

                found = parent;
                if (state != 0)
                    break;
                if (found == group) {
                    break;
                }

                parent = parent.getParent();
            } while (state == 0);

            return found != null;
        }
    }

    /**
     * Edge force: for the edges of a node it adds a pull toward the opposite endpoint whose
     * magnitude is (distance / length) raised to a chosen exponent, where length is the edge's
     * layout length adjusted for grid separation or differing parents. The vector is cleared
     * first, so the result holds this force alone.
     */
    final class NodeRepulsion implements ForceModel {
        /**
         * Exponent for edges whose endpoints share grid cells and parent; a value of 0 switches
         * the pull off for such edges.
         */
        private int exponent;
        /**
         * Exponent for edges whose endpoints share cells but have different parents; 0 switches
         * these pulls off.
         */
        private int crossGroupExponent;
        /**
         * Exponent used when the endpoints lie in different grid cells, whatever their parents; 0
         * switches these pulls off.
         */
        private int sameGroupExponent;
        /**
         * Multiplies the edge length when endpoints have different parents; values above 1
         * lengthen the edge and weaken the pull.
         */
        private double crossGroupWeight;
        /**
         * Same value as the 100.0 written out in computeForce, where one unit of grid distance
         * adds 100 to the edge length.
         */
        private static final int DISTANCE_SCALE = 100;

        public NodeRepulsion() {
            this.exponent = 2;
            this.crossGroupExponent = 1;
            this.sameGroupExponent = 1;
            this.crossGroupWeight = 1.0;
        }

        public int getExponent() {
            return this.exponent;
        }

        public void setExponent(int i) {
            this.exponent = i;
        }

        public int getCrossGroupExponent() {
            return this.crossGroupExponent;
        }

        public void setCrossGroupExponent(int i) {
            this.crossGroupExponent = i;
        }

        public int getSameGroupExponent() {
            return this.sameGroupExponent;
        }

        public void setSameGroupExponent(int i) {
            this.sameGroupExponent = i;
        }

        public double getCrossGroupWeight() {
            return this.crossGroupWeight;
        }

        public void setCrossGroupWeight(double d) {
            this.crossGroupWeight = d;
        }

        // Distance of the two nodes in grid cells, 0 if their cells overlap.
        private double groupDistance(LayoutNode node, LayoutNode other) {
            int state = Flags.state;
            // Outside a grid run no bands exist, so the distance is zero and edge lengths stay as
            // they are; nodes without band entries also get zero.
            if (OrganicLayouter.this.gridModel.columnBands == null) {
                return 0.0;
            } else {
                GridModel.NodeBands bands = OrganicLayouter.this.gridModel.getNodeBands(node);
                GridModel.NodeBands otherBands = OrganicLayouter.this.gridModel.getNodeBands(other);
                if (bands != null && otherBands != null) {
                    // Low and high band indices bracket a node's columns: a node in column 2 has
                    // low 2 and high 3. The gap counts boundaries between the spans: against a
                    // node in column 0 (low 0, high 1) it is 2 - 1 + 1 = 2, adjacent columns give
                    // 1 and shared columns give 0.
                    int colLo = bands.getColumnLow().getIndex();
                    int colHi = bands.getColumnHigh().getIndex();
                    int colLo1 = otherBands.getColumnLow().getIndex();
                    int colHi1 = otherBands.getColumnHigh().getIndex();

                    int colGap;
                    columns:
                    {
                        if (colLo >= colHi1) {
                            colGap = colLo - colHi1 + 1;
                            if (state == 0)
                                break columns;
                        }

                        if (colLo1 >= colHi) {
                            colGap = colLo1 - colHi + 1;
                            if (state != 0)
                                colGap = 0;
                        } else {
                            colGap = 0;
                        }
                    }

                    // Rows use the same rule with row bands, so a node in row 4 against one in row
                    // 1 gives 4 - 2 + 1 = 3.
                    int rowLo = bands.getRowLow().getIndex();
                    int rowHi = bands.getRowHigh().getIndex();
                    int rowLo1 = otherBands.getRowLow().getIndex();
                    int rowHi1 = otherBands.getRowHigh().getIndex();

                    int rowGap;
                    rows:
                    {
                        if (rowLo >= rowHi1) {
                            rowGap = rowLo - rowHi1 + 1;
                            if (state == 0)
                                break rows;
                        }

                        if (rowLo1 >= rowHi) {
                            rowGap = rowLo1 - rowHi + 1;
                            if (state != 0)
                                rowGap = 0;
                        } else {
                            rowGap = 0;
                        }
                    }

                    // A single nonzero gap is returned as is; two nonzero gaps combine as a
                    // Euclidean distance, so colGap 3 and rowGap 4 give 5.
                    if (rowGap == 0) {
                        return (double) colGap;
                    } else if (colGap == 0) {
                        return (double) rowGap;
                    } else {
                        colGap = colGap * colGap + rowGap * rowGap;
                        return Math.sqrt((double) colGap);
                    }
                } else {
                    return 0.0;
                }
            }
        }

        public Point3 computeForce(LayoutNode layoutNode, LayoutGraphInfo info, Vector3 force) {
            int state = Flags.state;
            Node node = layoutNode.getNode();
            Point3 pos = layoutNode.getPosition();
            // Clearing makes this force independent of whatever the vector held, unlike the
            // spacing and group attraction forces that add onto it.
            force.reset();
            EdgeCursor edges = node.edges();

            while (edges.ok()) {
                Edge edge = edges.edge();
                Node other = edge.opposite(node);
                // Self-loops have the node on both ends and contribute nothing.
                if (other != node) {
                    LayoutGraphView view = info.getGraphView();
                    LayoutNode otherLayoutNode = view.getLayoutNode(other);
                    // Edges joining a node to an ancestor that isDescendantOf reports, in either
                    // direction, are skipped, so such edges do not pull members and their groups
                    // together through this force.
                    if (!OrganicLayouter.isDescendantOf(layoutNode, otherLayoutNode) && !OrganicLayouter.isDescendantOf(otherLayoutNode, layoutNode)) {
                        double length = view.getLayoutEdge(edge).getLength();
                        int mode = this.exponent;
                        double distance = this.groupDistance(layoutNode, otherLayoutNode);
                        weighting:
                        {
                            // Grid separation is checked first: when the endpoints lie in
                            // different cells, each unit of grid distance adds 100 to the length
                            // and sameGroupExponent applies, and the parent test is skipped.
                            // Otherwise differing parents scale the length by crossGroupWeight and
                            // select crossGroupExponent. Example: length 50 at grid distance 2
                            // becomes 250.
                            if (distance > 0.0) {
                                length += distance * 100.0;
                                mode = this.sameGroupExponent;
                                if (state == 0)
                                    break weighting;
                            }

                            if (layoutNode.getParent() != otherLayoutNode.getParent()) {
                                length *= this.crossGroupWeight;
                                mode = this.crossGroupExponent;
                            }
                        }

                        // A mode of 0 turns the pull off for this edge.
                        if (mode != 0) {
                            Point3 otherPos = otherLayoutNode.getPosition();
                            double dx = otherPos.getX() - pos.getX();
                            double dy = otherPos.getY() - pos.getY();
                            double dz = otherPos.getZ() - pos.getZ();
                            double sqrt = Math.sqrt(dx * dx + dy * dy + dz * dz);
                            // Endpoints closer than 0.001 give no usable direction and add
                            // nothing; a zero length is raised to 0.001 so the divisions below
                            // stay finite.
                            if (!(sqrt < 0.001)) {
                                if (length == 0.0)
                                    length = 0.001;

                                double factor;
                                // All cases give a pull of magnitude (distance / length)^mode
                                // along the unit direction; cases 1 and 2 just avoid the general
                                // power. Example: distance 200, length 100, mode 2: factor 200 /
                                // 10000 = 0.02 and magnitude 0.02 * 200 = 4, which is 2^2.
                                switch (mode) {
                                    case 1:
                                        factor = 1.0 / length;
                                        if (state == 0)
                                            break;
                                    case 2:
                                        factor = sqrt / (length * length);
                                        if (state == 0)
                                            break;
                                    default:
                                        factor = MathUtil.power(sqrt / length, mode) / sqrt;
                                }

                                force.add(dx * factor, dy * factor, dz * factor);
                            }
                        }
                    }
                }

                edges.next();
                if (state != 0)
                    break;
            }

            return force;
        }
    }

    /**
     * Pairwise push between ordinary nodes: another node adds a repulsion of magnitude (strength /
     * gap)^exponent directed away from it, where gap is the free space left between the two radii.
     * A call walks the graph's whole node list, so one sweep over the nodes costs quadratic time.
     */
    static final class SpacingForce implements ForceModel {
        private int exponent;

        public SpacingForce() {
            // Exponent 3 makes the push rise steeply as the gap shrinks below the layout strength.
            this.exponent = 3;
        }

        public int getExponent() {
            return this.exponent;
        }

        public void setExponent(int i) {
            this.exponent = i;
        }

        public Point3 computeForce(LayoutNode layoutNode, LayoutGraphInfo info, Vector3 force) {
            int state = Flags.state;
            // Horizontal and vertical nodes get no push, and the checks below keep them from
            // exerting one. The vector is not cleared, so the push is added to whatever it already
            // holds.
            if (OrganicLayouter.isSpecialNode(layoutNode)) {
                return force;
            } else {
                Node node = layoutNode.getNode();
                Point3 pos = layoutNode.getPosition();
                LayoutGraphView view = info.getGraphView();
                double radius = layoutNode.getRadius();
                NodeCursor nodes = view.getGraph().nodes();

                while (nodes.ok()) {
                    Node otherNode = nodes.node();
                    if (otherNode != node) {
                        LayoutNode other = view.getLayoutNode(otherNode);
                        // Ignored nodes are left out as sources of the push.
                        if (!other.isIgnored() && !OrganicLayouter.isSpecialNode(other) && (!OrganicLayouter.isDescendantOf(layoutNode, other) || !OrganicLayouter.isDescendantOf(other, layoutNode))) {
                            Point3 otherPos = other.getPosition();
                            double dx = pos.getX() - otherPos.getX();
                            double dy = pos.getY() - otherPos.getY();
                            double dz = pos.getZ() - otherPos.getZ();
                            double sqrt = Math.sqrt(dx * dx + dy * dy + dz * dz);
                            // Coincident centres give no direction and are skipped.
                            if (sqrt != 0.0) {
                                // Overlapping or touching nodes get a gap of 0.001, which makes
                                // the push very large so they separate. Example: centres 60 apart,
                                // radii 20 and 15: gap 25; with strength 50 and exponent 3 the
                                // magnitude is (50 / 25)^3 = 8.
                                double gap = Math.max(sqrt - (radius + other.getRadius()), 0.001);
                                double strength = info.getStrength();
                                double factor;
                                switch (this.exponent) {
                                    case 1:
                                        factor = strength / (gap * sqrt);
                                        if (state == 0)
                                            break;
                                    case 2:
                                        factor = strength * strength / (gap * gap * sqrt);
                                        if (state == 0)
                                            break;
                                    default:
                                        factor = MathUtil.power(strength / gap, this.exponent) / sqrt;
                                }

                                force.add(dx * factor, dy * factor, dz * factor);
                            }
                        }
                    }

                    nodes.next();
                    if (state != 0)
                        break;
                }

                return force;
            }
        }
    }

    /**
     * Group node support. The positioner builds the group membership and starting radii, the sizer
     * refines the radii during the run, the attraction pulls group nodes toward their members and
     * the path spring pulls nodes back toward their parents, and the reset step releases the
     * membership. The clusters field doubles as an on/off switch: while it is null the sizer and
     * the attraction do nothing.
     */
    static final class ForceSet {
        private GroupMembership clusters;
        /**
         * Visit order for the positioner and the sizer, taken from the membership's root cluster;
         * it is set in the same positioner pass that sets clusters.
         */
        private NodeList clusterNodes;
        private LayoutStep sizer;
        private LayoutStep positioner;
        private ForceModel attraction;
        private PathSpring pathSpring;

        public ForceSet() {
            this.sizer = new GroupSizer();
            this.positioner = new GroupPositioner();
            this.attraction = new GroupAttraction();
            this.pathSpring = new PathSpring();
        }

        public LayoutStep getSizer() {
            return this.sizer;
        }

        public LayoutStep getPositioner() {
            return this.positioner;
        }

        public ForceModel getAttraction() {
            return this.attraction;
        }

        public PathSpring getPathSpring() {
            return this.pathSpring;
        }

        /**
         * Releases the membership after the run; from then on the sizer and the attraction see
         * null and skip. clusterNodes is not cleared here.
         */
        public LayoutStep createGroupReset() {
            return new LayoutStep() {
                public void layoutNodes(LayoutGraphInfo info, NodeMapping mapping) {
                    if (ForceSet.this.clusters != null) {
                        ForceSet.this.clusters.dispose();
                        ForceSet.this.clusters = null;
                    }

                }
            };
        }

        /**
         * Pulls a node back toward its parent once it lies beyond half the parent's diameter;
         * inside that circle it adds nothing. The magnitude is (stretch / half diameter)^exponent,
         * raised further for parents whose radius exceeds their diameter. It overwrites the vector
         * with set rather than adding to it.
         */
        static final class PathSpring implements ForceModel {
            private int exponent;

            public PathSpring() {
                this.exponent = 1;
            }

            public int getExponent() {
                return this.exponent;
            }

            public void setExponent(int exponent) {
                this.exponent = exponent;
            }

            public Point3 computeForce(LayoutNode layoutNode, LayoutGraphInfo info, Vector3 force) {
                int state = Flags.state;
                LayoutNode parent = layoutNode.getParent();
                // Nodes without a parent, or with an ignored parent, get the vector back
                // unchanged.
                if (parent != null && !parent.isIgnored()) {
                    Point3 pos = layoutNode.getPosition();
                    Point3 parentPos = parent.getPosition();
                    double dx = parentPos.getX() - pos.getX();
                    double dy = parentPos.getY() - pos.getY();
                    double dz = parentPos.getZ() - pos.getZ();
                    double sqrt = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // Example: parent diameter 100 and node 80 away give a stretch of 80 - 50 =
                    // 30; with exponent 1 the pull is 30 / 50 = 0.6 toward the parent. A stretch
                    // below 0.001 means the node is inside and nothing is applied.
                    double stretch = sqrt - parent.getDiameter() * 0.5;
                    if (stretch < 0.001) {
                        return force;
                    }

                    double halfDiameter = parent.getDiameter() * 0.5;
                    // A zero diameter is raised to 0.001 to keep the divisions finite; the stretch
                    // is then the full distance.
                    if (halfDiameter == 0.0)
                        halfDiameter = 0.001;

                    double factor;
                    switch (this.exponent) {
                        case 1:
                            factor = stretch / (halfDiameter * sqrt);
                            if (state == 0)
                                break;
                        case 2:
                            factor = stretch * stretch / (halfDiameter * halfDiameter * sqrt);
                            if (state == 0)
                                break;
                        default:
                            factor = MathUtil.power(stretch / halfDiameter, this.exponent) / sqrt;
                    }

                    // Example: a parent with radius 400 and diameter 100 multiplies the pull by
                    // sqrt(4) = 2.
                    if (parent.getRadius() > parent.getDiameter()) {
                        factor *= Math.sqrt(parent.getRadius() / parent.getDiameter());
                    }

                    force.set(dx * factor, dy * factor, dz * factor);
                }

                return force;
            }
        }

        /**
         * Init step that rebuilds group data for the run and gives group nodes a starting radius
         * and spacing from their members' sizes and spread.
         */
        final class GroupPositioner implements LayoutStep {
            public GroupPositioner() {
            }

            public void layoutNodes(LayoutGraphInfo info, NodeMapping mapping) {
                int state = Flags.state;
                // Old data is dropped first, so when the graph does not support grouping, clusters
                // stays null and the sizer and attraction stay idle for this run.
                ForceSet.this.clusters = null;
                ForceSet.this.clusterNodes = null;
                LayoutGraph graph = mapping.getGraph();
                if (!GroupMembership.isSupported(graph)) {
                    return;
                }

                ForceSet.this.clusters = new GroupMembership(graph);
                NodeCursor nodes = graph.nodes();

                ForceSet owner;
                while (true) {
                    if (nodes.ok()) {
                        Node node = nodes.node();
                        NodeMapping.Entry entry = mapping.getEntry(node);
                        owner = ForceSet.this;
                        if (state != 0)
                            break;

                        // Nodes that isClustered reports are marked as group members on their
                        // mapping entry, and a node whose cluster root differs from the membership
                        // root gets the layout node of that cluster root as its group parent.
                        if (owner.clusters.isClustered(node)) {
                            entry.setGroupMember(true);
                        }

                        if (ForceSet.this.clusters.getClusterRoot(node) != ForceSet.this.clusters.getRoot()) {
                            entry.setGroupParent(mapping.getLayoutNode(ForceSet.this.clusters.getClusterRoot(node)));
                        }

                        nodes.next();
                        if (state == 0)
                            continue;
                    }

                    owner = ForceSet.this;
                    break;
                }

                owner.clusterNodes = ForceSet.this.clusters.getClusterOf(ForceSet.this.clusters.getRoot());
                // The spacing blends layout spacing and strength equally: spacing 20 and strength
                // 40 give 30.
                double spacing = info.getSpacing() * 0.5 + info.getStrength() * 0.5;
                // Group nodes are visited from the back of clusterNodes to the front; ignored
                // group nodes keep their values.
                EdgeBend cell = ForceSet.this.clusterNodes.lastCell();

                while (cell != null) {
                    Node node = (Node) cell.value();
                    group:
                    {
                        if (ForceSet.this.clusters.isClustered(node) && !mapping.getLayoutNode(node).isIgnored()) {
                            double area = 0.0;
                            NodeList children = ForceSet.this.clusters.getClusterNodes(node);
                            double minX = Double.MAX_VALUE;
                            double minY = Double.MAX_VALUE;
                            double minZ = Double.MAX_VALUE;
                            double maxX = -1.7976931348623157E308;
                            double maxY = -1.7976931348623157E308;
                            double maxZ = -1.7976931348623157E308;
                            EdgeBend child = children.firstCell();

                            while (child != null) {
                                LayoutNode childNode = mapping.getLayoutNode((Node) child.value());
                                double childRadius = childNode.getRadius();
                                // A member adds 3 r^2 to an area estimate while its radius-padded
                                // extent grows the bounding box. Example: members of radius 10 at
                                // x 0 and x 100 give area 600 and an x extent from -10 to 110.
                                area += childRadius * childRadius * 3.0;
                                double x = childNode.getX();
                                double y = childNode.getY();
                                double z = childNode.getZ();
                                double radius = childNode.getRadius();
                                minX = Math.min(minX, x - radius);
                                maxX = Math.max(maxX, x + radius);
                                minY = Math.min(minY, y - radius);
                                maxY = Math.max(maxY, y + radius);
                                minZ = Math.min(minZ, z - radius);
                                maxZ = Math.max(maxZ, z + radius);
                                child = child.next();
                                if (state != 0)
                                    break group;
                                if (state != 0)
                                    break;
                            }

                            // Worked with spacing 20 and the two members above: childSpacing =
                            // sqrt(600 / 3) + 18 ≈ 32.1, groupRadius = sqrt(32.1^2 * 2) * 0.5 + 20
                            // ≈ 42.7, and the entry spacing becomes about 38.5.
                            double childSpacing = Math.sqrt(area / (children.size() + 1)) + spacing * 0.9;
                            double groupRadius = Math.sqrt(childSpacing * childSpacing * children.size()) * 0.5 + spacing;
                            NodeMapping.Entry entry = mapping.getEntry(node);
                            entry.setSpacing(groupRadius * 0.9);
                            // The radius is half the largest box extent, at least 50: the 120 wide
                            // box above gives 60. A group with no members keeps its box at the
                            // initial extremes, the extents overflow to negative infinity and the
                            // radius falls back to 50.
                            entry.setRadius(Math.max(50.0, Math.max(Math.max((maxX - minX) / 2.0, (maxY - minY) / 2.0), (maxZ - minZ) / 2.0)));
                        }

                        cell = cell.prev();
                    }

                    if (state != 0)
                        break;
                }
            }
        }

        /**
         * Step run during the layout that moves a group's radius 60 percent of the way toward half
         * its members' current largest extent, at least 50, so groups grow and shrink smoothly as
         * members move. Example: radius 60 and members spanning 200 give a target of 100 and a new
         * radius 0.4 * 60 + 0.6 * 100 = 84.
         */
        final class GroupSizer implements LayoutStep {
            public GroupSizer() {
            }

            public void layoutNodes(LayoutGraphInfo info, NodeMapping mapping) {
                int state = Flags.state;
                GroupMembership membership = ForceSet.this.clusters;
                // Without a membership from the positioner there are no groups to size; when one
                // exists this step relies on the clusterNodes list set in the same positioner
                // pass.
                if (membership != null) {
                    EdgeBend cell = ForceSet.this.clusterNodes.lastCell();

                    cellLoop:
                    do {
                        if (cell == null) {
                            return;
                        }

                        Node node = (Node) cell.value();
                        if (membership.isClustered(node) && !mapping.getLayoutNode(node).isIgnored()) {
                            NodeList children = membership.getClusterNodes(node);
                            double minX = Double.MAX_VALUE;
                            double minY = Double.MAX_VALUE;
                            double minZ = Double.MAX_VALUE;
                            double maxX = -1.7976931348623157E308;
                            double maxY = -1.7976931348623157E308;
                            double maxZ = -1.7976931348623157E308;
                            EdgeBend child = children.firstCell();

                            while (child != null) {
                                LayoutNode childNode = mapping.getLayoutNode((Node) child.value());
                                double x = childNode.getX();
                                double y = childNode.getY();
                                double z = childNode.getZ();
                                double radius = childNode.getRadius();
                                minX = Math.min(minX, x - radius);
                                maxX = Math.max(maxX, x + radius);
                                minY = Math.min(minY, y - radius);
                                maxY = Math.max(maxY, y + radius);
                                minZ = Math.min(minZ, z - radius);
                                maxZ = Math.max(maxZ, z + radius);
                                child = child.next();
                                if (state != 0)
                                    continue cellLoop;
                                if (state != 0)
                                    break;
                            }

                            NodeMapping.Entry entry = mapping.getEntry(node);
                            // Empty groups end with a target of 50, as in the positioner, because
                            // the untouched extremes overflow to negative infinity.
                            double max = Math.max(50.0, Math.max(Math.max((maxX - minX) / 2.0, (maxY - minY) / 2.0), (maxZ - minZ) / 2.0));
                            entry.setRadius(entry.getRadius() * 0.4 + max * 0.6);
                        }

                        cell = cell.prev();
                    } while (state == 0);

                }
            }
        }

        /**
         * Pulls a group node toward its members with magnitude (distance / group radius)^exponent,
         * added onto the vector. Example: a member 120 away from a group of radius 60 with
         * exponent 1 adds a pull of 2 toward that member.
         */
        final class GroupAttraction implements ForceModel {
            private int exponent;

            public GroupAttraction() {
                this.exponent = 1;
            }

            public int getExponent() {
                return this.exponent;
            }

            public void setExponent(int exponent) {
                this.exponent = exponent;
            }

            public Point3 computeForce(LayoutNode layoutNode, LayoutGraphInfo info, Vector3 force) {
                int state = Flags.state;
                Node node = layoutNode.getNode();
                // Skipped while no membership exists and for nodes that isClustered does not
                // report.
                if (ForceSet.this.clusters != null && ForceSet.this.clusters.isClustered(node)) {
                    Point3 pos = layoutNode.getPosition();
                    LayoutGraphView view = info.getGraphView();
                    double radius = layoutNode.getRadius();
                    EdgeBend cell = ForceSet.this.clusters.getClusterNodes(node).firstCell();

                    do {
                        if (cell == null) {
                            return force;
                        }

                        Point3 otherPos = view.getLayoutNode((Node) cell.value()).getPosition();
                        double dx = otherPos.getX() - pos.getX();
                        double dy = otherPos.getY() - pos.getY();
                        double dz = otherPos.getZ() - pos.getZ();
                        double sqrt = Math.sqrt(dx * dx + dy * dy + dz * dz);
                        // Members at the group's own position add nothing; a zero group radius is
                        // replaced by 0.001 to keep the divisions finite.
                        if (!(sqrt < 0.001)) {
                            if (radius == 0.0)
                                radius = 0.001;

                            double factor;
                            switch (this.exponent) {
                                case 1:
                                    factor = 1.0 / radius;
                                    if (state == 0)
                                        break;
                                case 2:
                                    factor = sqrt / (radius * radius);
                                    if (state == 0)
                                        break;
                                default:
                                    factor = MathUtil.power(sqrt / radius, this.exponent) / sqrt;
                            }

                            force.add(dx * factor, dy * factor, dz * factor);
                        }

                        cell = cell.next();
                    } while (state == 0);
                }

                return force;
            }
        }
    }

    /**
     * Keeps nodes within the column and row bands of a partition grid.
     */
    static final class GridModel {
        /**
         * Grid read from the graph in prepareLayout and cleared in finishLayout; while it is null
         * the grid layouter, the compaction step and the band force do nothing.
         */
        private Grid groupHierarchy;
        /**
         * Largest radius among nodes whose cell group reports isSorted false; reset to 0 before
         * span bands are built and added twice to column and row sizes as room for such nodes.
         */
        private double maxNodeSize;
        /**
         * One band per column boundary, so one more than the number of columns; band i lies
         * between column i-1 and column i, and its coordinate is the x of its boundary node.
         */
        private ColumnBand[] columnBands;
        /**
         * Row counterpart of columnBands, using the y of the boundary nodes.
         */
        private RowBand[] rowBands;
        /**
         * Grid columns stored under their own index; their paddings supply the gaps of the bands
         * on either side, and finishLayout writes final positions and sizes back into them.
         */
        private Column2[] columnSpacers;
        private Column[] rowSpacers;
        /**
         * Maps layout nodes and mapping entries to the bands that enclose them: band nodes map to
         * their own band, ordinary nodes to the bands around their cells.
         */
        private HashMap nodeBands;
        private final CompactionStep compactionStep;
        private final GridLayouter gridLayouter;
        private final NeighborForce neighborForce;
        private final SideForce sideForce;
        private final BandForce bandForce;

        public GridModel() {
            this.compactionStep = new CompactionStep();
            this.sideForce = new SideForce();
            this.neighborForce = new NeighborForce();
            this.gridLayouter = new GridLayouter();
            this.bandForce = new BandForce();
        }

        public LayoutStep getCompactionStep() {
            return this.compactionStep;
        }

        public LayoutStep getGridLayouter() {
            return this.gridLayouter;
        }

        public GridListener getGridPlacer() {
            return this.gridLayouter;
        }

        public ForceModel getNeighborForce() {
            return this.neighborForce;
        }

        public BandForce getBandForce() {
            return this.bandForce;
        }

        public SideForce getSideForce() {
            return this.sideForce;
        }

        /**
         * Out-of-range indices yield null; the first and last bands rely on this for a zero outer
         * gap.
         */
        private Column2 getColumnSpacer(int i) {
            return i >= 0 && i < this.columnSpacers.length ? this.columnSpacers[i] : null;
        }

        private Column getRowSpacer(int i) {
            return i >= 0 && i < this.rowSpacers.length ? this.rowSpacers[i] : null;
        }

        /**
         * Picks row or column size by the flag, so placeBands and assignCoordinates treat both
         * axes alike.
         */
        private double getSpan(int i, boolean b) {
            return b ? this.getRowSize(i) : this.getColumnSize(i);
        }

        /**
         * A column needs its minimum size or its paddings plus room for two of the largest nodes,
         * whichever is larger: minimum 80, paddings 10 and 10 and maxNodeSize 40 give max(80, 100)
         * = 100. Out-of-range columns have size 0.
         */
        private double getColumnSize(int i) {
            Column2 column = this.getColumnSpacer(i);
            return column == null ? 0.0 : Math.max(column.getMinSize(), column.getLeading() + column.getTrailing() + 2.0 * this.maxNodeSize);
        }

        private double getRowSize(int i) {
            Column row = this.getRowSpacer(i);
            return row == null ? 0.0 : Math.max(row.getMinSize(), row.getLeading() + row.getTrailing() + 2.0 * this.maxNodeSize);
        }

        NodeBands getNodeBands(LayoutNode node) {
            return (NodeBands) this.nodeBands.get(node);
        }

        /**
         * Feasible means every band lies within its own bounds and starts at least the larger of
         * the enclosed column's paddings and its minimum size after the previous band. Example:
         * bands at 0 and 90 around a column with paddings 10 and 10 and minimum 100 need 90 >=
         * 100, so the check fails and compaction recomputes the columns. At least one band must
         * exist.
         */
        private boolean columnsFeasible() {
            int state = Flags.state;
            ColumnBand previous = this.columnBands[0];
            if (!previous.isWithinBounds()) {
                return false;
            } else {
                boolean z = true;

                for (int index = 1; index < this.columnBands.length; ++index) {
                    ColumnBand current = this.columnBands[index];
                    // The current band's leading gap and the previous band's trailing gap are the
                    // two paddings of spacer index - 1, the column between them.
                    double max = Math.max(current.getLeadingGap() + previous.getTrailingGap(), this.columnSpacers[index - 1].getMinSize());
                    z = current.isWithinBounds();
                    if (state != 0) {
                        break;
                    }

                    if (!z || current.getCoordinate() < previous.getCoordinate() + max) {
                        return false;
                    }

                    previous = current;
                    if (state != 0) {
                        break;
                    }
                }

                return z;
            }
        }

        /**
         * Same test as columnsFeasible, applied to row bands and row spacers along y.
         */
        private boolean rowsFeasible() {
            int state = Flags.state;
            RowBand previous = this.rowBands[0];
            if (!previous.isWithinBounds()) {
                return false;
            } else {
                boolean z = true;

                for (int index = 1; index < this.rowBands.length; ++index) {
                    RowBand current = this.rowBands[index];
                    double max = Math.max(current.getLeadingGap() + previous.getTrailingGap(), this.rowSpacers[index - 1].getMinSize());
                    z = current.isWithinBounds();
                    if (state != 0) {
                        break;
                    }

                    if (!z || current.getCoordinate() < previous.getCoordinate() + max) {
                        return false;
                    }

                    previous = current;
                    if (state != 0) {
                        break;
                    }
                }

                return z;
            }
        }

        /**
         * Band along y: its coordinate is the y of its boundary node, and its gaps come from the
         * rows before and after it.
         */
        static final class RowBand extends Band {
            private final Column leadingSpacer;
            private final Column trailingSpacer;

            private RowBand(NodeMapping.Entry owner, int index, Column leading, Column trailing) {
                super(owner, index);
                this.leadingSpacer = leading;
                this.trailingSpacer = trailing;
            }

            public double getCoordinate() {
                return this.owner.getY();
            }

            public void setCoordinate(double d) {
                this.owner.setY(d);
            }

            public double getLeadingGap() {
                return this.leadingSpacer == null ? 0.0 : this.leadingSpacer.getTrailing();
            }

            public double getTrailingGap() {
                return this.trailingSpacer == null ? 0.0 : this.trailingSpacer.getLeading();
            }

            /**
             * A node listed as lower lies before the band, so a bound node raises the band's lower
             * bound to its far edge plus padding: maxY 120 and a leading gap of 10 allow the band
             * no lower than 130. Unbound nodes are only listed, for the band force.
             */
            public void addLowerNode(LayoutNode node) {
                if (OrganicLayouter.hasUnitSize(node)) {
                    this.lowerBound = Math.max(this.lowerBound, node.getMaxY() + this.getLeadingGap());
                }

                this.lowerNodes.add(node);
            }

            /**
             * A node listed as upper lies after the band, so a bound node lowers the upper bound:
             * minY 300 and a trailing gap of 10 keep the band at or below 290.
             */
            public void addUpperNode(LayoutNode node) {
                if (OrganicLayouter.hasUnitSize(node)) {
                    this.upperBound = Math.min(this.upperBound, node.getMinY() - this.getTrailingGap());
                }

                this.upperNodes.add(node);
            }
        }

        /**
         * Band along x: its coordinate is the x of its boundary node, and its gaps come from the
         * columns on either side.
         */
        static final class ColumnBand extends Band {
            protected final Column2 leadingSpacer;
            protected final Column2 trailingSpacer;

            private ColumnBand(NodeMapping.Entry owner, int index, Column2 leading, Column2 trailing) {
                super(owner, index);
                this.trailingSpacer = trailing;
                this.leadingSpacer = leading;
            }

            public double getCoordinate() {
                return this.getOwner().getX();
            }

            public void setCoordinate(double d) {
                this.getOwner().setX(d);
            }

            public double getLeadingGap() {
                return this.leadingSpacer == null ? 0.0 : this.leadingSpacer.getTrailing();
            }

            public double getTrailingGap() {
                return this.trailingSpacer == null ? 0.0 : this.trailingSpacer.getLeading();
            }

            /**
             * Same rule as in RowBand, applied along x.
             */
            public void addLowerNode(LayoutNode node) {
                if (OrganicLayouter.hasUnitSize(node)) {
                    this.lowerBound = Math.max(this.lowerBound, node.getMaxX() + this.getLeadingGap());
                }

                this.lowerNodes.add(node);
            }

            public void addUpperNode(LayoutNode node) {
                if (OrganicLayouter.hasUnitSize(node)) {
                    this.upperBound = Math.min(this.upperBound, node.getMinX() - this.getTrailingGap());
                }

                this.upperNodes.add(node);
            }
        }

        /**
         * Shared state of a boundary: the mapping entry that carries its coordinate, the nodes
         * that must stay before it (lower) and after it (upper), and the interval that bound nodes
         * allow for its coordinate. The bounds start unlimited and can only tighten.
         */
        abstract static class Band {
            protected final NodeMapping.Entry owner;
            protected final NodeList2 lowerNodes;
            protected final NodeList2 upperNodes;
            protected int index;
            protected double lowerBound;
            protected double upperBound;

            Band(NodeMapping.Entry owner, int index) {
                this.owner = owner;
                this.index = index;
                this.lowerBound = -1.7976931348623157E308;
                this.lowerNodes = new NodeList2();
                this.upperBound = Double.MAX_VALUE;
                this.upperNodes = new NodeList2();
            }

            public int getIndex() {
                return this.index;
            }

            /**
             * Used by the feasibility checks; a band with no bound nodes accepts any coordinate.
             */
            public boolean isWithinBounds() {
                double d = this.getCoordinate();
                return d >= this.lowerBound && d <= this.upperBound;
            }

            public NodeMapping.Entry getOwner() {
                return this.owner;
            }

            /**
             * Reports the coordinate moved into the bounds without moving the band. Example:
             * bounds 50 to 200 and a coordinate of 30 give 50.
             */
            public double clampedCoordinate() {
                double d = this.getCoordinate();
                if (d < this.lowerBound) {
                    return this.lowerBound;
                } else {
                    return d > this.upperBound ? this.upperBound : d;
                }
            }

            public abstract double getCoordinate();

            public abstract void setCoordinate(double coordinate);

            public abstract double getLeadingGap();

            public abstract double getTrailingGap();

            public NodeList2 getLowerNodes() {
                return this.lowerNodes;
            }

            public NodeList2 getUpperNodes() {
                return this.upperNodes;
            }

            public abstract void addLowerNode(LayoutNode node);

            public abstract void addUpperNode(LayoutNode node);
        }

        /**
         * Bands that enclose one node. Column and row kinds describe a band's own boundary node,
         * with low and high both that band and the other axis left null; the span kind describes
         * an ordinary node and fills all four.
         */
        final class NodeBands {
            public static final byte COLUMN_KIND = 0;
            public static final byte ROW_KIND = 1;
            public static final byte SPAN_KIND = 2;
            private final LayoutNode node;
            private ColumnBand columnLow;
            private ColumnBand columnHigh;
            private RowBand rowLow;
            private RowBand rowHigh;
            private final byte kind;

            NodeBands(LayoutNode node, ColumnBand low, ColumnBand high) {
                this.columnLow = low;
                this.columnHigh = high;
                this.node = node;
                this.rowHigh = null;
                this.rowLow = null;
                this.kind = NodeBands.COLUMN_KIND;
            }

            NodeBands(LayoutNode node, RowBand low, RowBand high) {
                this.rowHigh = high;
                this.rowLow = low;
                this.node = node;
                this.columnHigh = null;
                this.columnLow = null;
                this.kind = NodeBands.ROW_KIND;
            }

            /**
             * Cell pairs give a column (target) and a row (source) index; the node spans from the
             * band before its first column to the band after its last. Example: cells in columns 1
             * and 2 of row 0 give column bands 1 and 3 and row bands 0 and 1. The band arrays must
             * be built before this constructor runs.
             */
            NodeBands(LayoutNode node, CellGroup group) {
                int state = Flags.state;
                this.node = node;
                this.kind = NodeBands.SPAN_KIND;
                boolean useDefaults = group == null;
                if (group != null) {
                    int minColLo = Integer.MAX_VALUE;
                    int maxColHi = Integer.MIN_VALUE;
                    int minRowLo = Integer.MAX_VALUE;
                    int maxRowHi = Integer.MIN_VALUE;

                    collect:
                    {
                        Iterator iterator = group.getPairs().iterator();
                        while (iterator.hasNext()) {
                            CellGroup.CellGroupEntry entry = (CellGroup.CellGroupEntry) iterator.next();
                            int column = entry.getTarget().getIndex();
                            minColLo = Math.min(minColLo, column);
                            maxColHi = Math.max(maxColHi, column);
                            int row = entry.getSource().getIndex();
                            minRowLo = Math.min(minRowLo, row);
                            maxRowHi = Math.max(maxRowHi, row);
                            if (state != 0) {
                                break collect;
                            }
                        }

                        this.columnLow = GridModel.this.columnBands[minColLo];
                        this.columnHigh = GridModel.this.columnBands[maxColHi + 1];
                        this.rowLow = GridModel.this.rowBands[minRowLo];
                        this.rowHigh = GridModel.this.rowBands[maxRowHi + 1];
                    }

                    // Nodes whose group reports isSorted false widen maxNodeSize, which pads all
                    // column and row sizes.
                    if (!group.isSorted()) {
                        GridModel.this.maxNodeSize = Math.max(GridModel.this.maxNodeSize, node.getRadius());
                        useDefaults = state != 0;
                    }
                }

                // Without a cell group the node spans the whole grid, from the first band to the
                // last.
                if (useDefaults) {
                    this.columnLow = GridModel.this.columnBands[0];
                    this.columnHigh = GridModel.this.columnBands[GridModel.this.columnBands.length - 1];
                    this.rowLow = GridModel.this.rowBands[0];
                    this.rowHigh = GridModel.this.rowBands[GridModel.this.rowBands.length - 1];
                }

                // The node registers as upper node of its low bands and lower node of its high
                // bands, tightening their bounds when the node is bound.
                this.columnLow.addUpperNode(node);
                this.columnHigh.addLowerNode(node);
                this.rowLow.addUpperNode(node);
                this.rowHigh.addLowerNode(node);
            }

            public boolean isColumnKind() {
                return this.kind == NodeBands.COLUMN_KIND;
            }

            public boolean isRowKind() {
                return this.kind == NodeBands.ROW_KIND;
            }

            public LayoutNode getNode() {
                return this.node;
            }

            public RowBand getRowHigh() {
                return this.rowHigh;
            }

            public ColumnBand getColumnLow() {
                return this.columnLow;
            }

            public ColumnBand getColumnHigh() {
                return this.columnHigh;
            }

            public RowBand getRowLow() {
                return this.rowLow;
            }
        }

        /**
         * Keeps nodes and bands on the right sides of each other. A band node is pushed by the
         * nodes listed on its band; an ordinary node is pushed by the four bands around its cells.
         * Fixed nodes, and runs without a grid, get the vector unchanged.
         */
        final class BandForce implements ForceModel {
            private static final double ZERO_OFFSET = 0d;
            private int exponent;

            public BandForce() {
                this.exponent = 3;
            }

            public int getExponent() {
                return this.exponent;
            }

            public void setExponent(int exponent) {
                this.exponent = exponent;
            }

            /**
             * Signed push along one axis that keeps position above other (upper false) or below it
             * (upper true). On the wrong side, or exactly on top, the push is (|delta| + radius +
             * gap)^exponent back toward the right side; on the right side it is (gap /
             * clearance)^exponent away from other, with clearance |delta| - radius floored at
             * 0.001. Example with exponent 3: gap 10 and clearance 20 give 0.125, while being
             * crossed by 5 with radius 15 and gap 10 gives 30^3 = 27000.
             */
            private double bandForceMagnitude(double position, double other, double radius, double gap, boolean upper) {
                int state = Flags.state;
                double delta = position - other;
                boolean outside = upper && delta >= 0.0 || !upper && delta <= 0.0;
                double abs = Math.abs(delta);
                if (outside) {
                    double push = MathUtil.power(abs + radius + gap, this.exponent);
                    return upper ? -push : push;
                } else {
                    double distance = Math.max(abs - radius, 0.001);
                    double factor;
                    switch (this.exponent) {
                        case 1:
                            factor = gap / (distance * abs);
                            if (state == 0)
                                break;
                        case 2:
                            factor = gap * gap / (distance * distance * abs);
                            if (state == 0)
                                break;
                        default:
                            factor = MathUtil.power(gap / distance, this.exponent) / abs;
                    }

                    return delta * factor;
                }
            }

            public Point3 computeForce(LayoutNode layoutNode, LayoutGraphInfo info, Vector3 force) {
                int state = Flags.state;
                if (GridModel.this.groupHierarchy != null && !layoutNode.isFixed()) {
                    double x = layoutNode.getX();
                    double y = layoutNode.getY();
                    // Vertical band nodes move in y only; their low and high bands are the same
                    // band. Nodes that must lie before the band push it toward larger y using the
                    // leading gap, nodes after it push toward smaller y using the trailing gap.
                    if (layoutNode.isVertical()) {
                        RowBand rowBand = GridModel.this.getNodeBands(layoutNode).getRowLow();
                        double sum = 0.0;
                        double gap = rowBand.getLeadingGap() + ZERO_OFFSET;
                        Cursor2 lower = rowBand.getLowerNodes().cursor();
                        lowerLoop:
                        {
                            while (lower.ok()) {
                                LayoutNode other = (LayoutNode) lower.current();
                                sum += this.bandForceMagnitude(y, other.getY(), other.getRadius(), gap, false);
                                lower.next();
                                if (state != 0) {
                                    break lowerLoop;
                                }
                            }

                            gap = rowBand.getTrailingGap() + ZERO_OFFSET;
                        }

                        Cursor2 upper = rowBand.getUpperNodes().cursor();
                        upperLoop:
                        {
                            while (upper.ok()) {
                                LayoutNode other = (LayoutNode) upper.current();
                                sum += this.bandForceMagnitude(y, other.getY(), other.getRadius(), gap, true);
                                upper.next();
                                if (state != 0) {
                                    break upperLoop;
                                }
                            }

                            force.set(0.0, sum, 0.0);
                        }

                        if (state == 0) {
                            return force;
                        }
                    }

                    // Horizontal band nodes move in x only, by the same rule applied to their
                    // column band.
                    if (layoutNode.isHorizontal()) {
                        ColumnBand columnBand = GridModel.this.getNodeBands(layoutNode).getColumnLow();
                        double sum = 0.0;
                        double gap = columnBand.getLeadingGap() + ZERO_OFFSET;
                        Cursor2 lower = columnBand.getLowerNodes().cursor();
                        lowerLoop:
                        {
                            while (lower.ok()) {
                                LayoutNode other = (LayoutNode) lower.current();
                                sum += this.bandForceMagnitude(x, other.getX(), other.getRadius(), gap, false);
                                lower.next();
                                if (state != 0) {
                                    break lowerLoop;
                                }
                            }

                            gap = columnBand.getTrailingGap() + ZERO_OFFSET;
                        }

                        Cursor2 upper = columnBand.getUpperNodes().cursor();
                        upperLoop:
                        {
                            while (upper.ok()) {
                                LayoutNode other = (LayoutNode) upper.current();
                                sum += this.bandForceMagnitude(x, other.getX(), other.getRadius(), gap, true);
                                upper.next();
                                if (state != 0) {
                                    break upperLoop;
                                }
                            }

                            force.set(sum, 0.0, 0.0);
                        }

                        if (state == 0) {
                            return force;
                        }
                    }

                    // Ordinary nodes feel their four bounding bands with the node's own radius:
                    // the low bands push it toward larger coordinates past their trailing gap, the
                    // high bands toward smaller coordinates before their leading gap.
                    double d3 = 0.0;
                    ColumnBand a2 = GridModel.this.getNodeBands(layoutNode).getColumnLow();
                    double d4 = d3 + this.bandForceMagnitude(x, a2.getCoordinate(), layoutNode.getRadius(), a2.getTrailingGap() + ZERO_OFFSET, false);
                    ColumnBand a3 = GridModel.this.getNodeBands(layoutNode).getColumnHigh();
                    double d5 = d4 + this.bandForceMagnitude(x, a3.getCoordinate(), layoutNode.getRadius(), a3.getLeadingGap() + ZERO_OFFSET, true);
                    double d6 = 0.0;
                    RowBand d7 = GridModel.this.getNodeBands(layoutNode).getRowLow();
                    double d8 = d6 + this.bandForceMagnitude(y, d7.getCoordinate(), layoutNode.getRadius(), d7.getTrailingGap() + ZERO_OFFSET, false);
                    RowBand d9 = GridModel.this.getNodeBands(layoutNode).getRowHigh();
                    force.set(d5, d8 + this.bandForceMagnitude(y, d9.getCoordinate(), layoutNode.getRadius(), d9.getLeadingGap() + ZERO_OFFSET, true), 0.0);
                    return force;
                }

                return force;
            }
        }

        /**
         * Pushes band nodes away from their neighboring bands so the column or row between keeps
         * at least its size, floored at 30. Example with exponent 3: a neighbor 50 away across a
         * column of size 100 gives (100 / 50)^3 = 8 away from it; bands that have crossed get
         * (|delta| + distance)^exponent back.
         */
        final class SideForce implements ForceModel {
            /**
             * Same value as the 30.0 floor written out in the two side helpers.
             */
            private static final double MIN_SIDE_GAP = 30.0;
            private int exponent;

            public SideForce() {
                this.exponent = 3;
            }

            public int getExponent() {
                return this.exponent;
            }

            public void setExponent(int exponent) {
                this.exponent = exponent;
            }

            /**
             * Shaped like the band magnitude but without radius or floor; on the correct side
             * delta is strictly nonzero, so the divisions by abs stay finite.
             */
            private double sideMagnitude(double position, double other, double distance, boolean upper) {
                int state = Flags.state;
                double delta = position - other;
                boolean outside = upper && delta >= 0.0 || !upper && delta <= 0.0;
                double abs = Math.abs(delta);
                if (outside) {
                    double push = MathUtil.power(abs + distance, this.exponent);
                    return upper ? -push : push;
                } else {
                    double factor;
                    switch (this.exponent) {
                        case 1:
                            factor = distance / (abs * abs);
                            if (state == 0)
                                break;
                        case 2:
                            factor = distance * distance / (abs * abs * abs);
                            if (state == 0)
                                break;
                        default:
                            factor = MathUtil.power(distance / abs, this.exponent) / abs;
                    }

                    return delta * factor;
                }
            }

            /**
             * A column band looks left at band index - 1 across column index - 1 and right at band
             * index + 1 across column index; the first and last bands have one neighbor only.
             */
            private double horizontalSideForce(LayoutNode node) {
                double d = 0.0;
                int index = GridModel.this.getNodeBands(node).getColumnLow().getIndex();
                if (index > 0) {
                    d += this.sideMagnitude(node.getX(), GridModel.this.columnBands[index - 1].getCoordinate(), Math.max(30.0, GridModel.this.getColumnSize(index - 1)), false);
                }

                if (index + 1 < GridModel.this.columnBands.length) {
                    d += this.sideMagnitude(node.getX(), GridModel.this.columnBands[index + 1].getCoordinate(), Math.max(30.0, GridModel.this.getColumnSize(index)), true);
                }

                return d;
            }

            private double verticalSideForce(LayoutNode node) {
                double d = 0.0;
                int index = GridModel.this.getNodeBands(node).getRowLow().getIndex();
                if (index > 0) {
                    d += this.sideMagnitude(node.getY(), GridModel.this.rowBands[index - 1].getCoordinate(), Math.max(30.0, GridModel.this.getRowSize(index - 1)), false);
                }

                if (index + 1 < GridModel.this.rowBands.length) {
                    d += this.sideMagnitude(node.getY(), GridModel.this.rowBands[index + 1].getCoordinate(), Math.max(30.0, GridModel.this.getRowSize(index)), true);
                }

                return d;
            }

            /**
             * Only horizontal and vertical nodes get a value; for other nodes the vector is
             * returned untouched.
             */
            public Point3 computeForce(LayoutNode node, LayoutGraphInfo info, Vector3 force) {
                if (node.isHorizontal()) {
                    force.set(this.horizontalSideForce(node), 0.0, 0.0);
                    if (Flags.state == 0) {
                        return force;
                    }
                }

                if (node.isVertical()) {
                    force.set(0.0, this.verticalSideForce(node), 0.0);
                }

                return force;
            }
        }

        /**
         * Pulls band nodes toward their neighboring bands with magnitude (|delta| /
         * distance)^exponent, where distance is the enclosed column or row size but at least 300,
         * acting against the side force as bands drift apart. Example with exponent 2: a neighbor
         * 600 away across a column of size 100 gives (600 / 300)^2 = 4 toward it.
         */
        final class NeighborForce implements ForceModel {
            /**
             * Same value as the 300.0 floor written out in neighborMagnitude.
             */
            private static final double MIN_DISTANCE = 300.0;
            private int exponent;

            public NeighborForce() {
                this.exponent = 2;
            }

            public int getExponent() {
                return this.exponent;
            }

            public void setExponent(int exponent) {
                this.exponent = exponent;
            }

            private double neighborMagnitude(double position, double other, double span) {
                int state = Flags.state;
                double delta = other - position;
                double abs = Math.abs(delta);
                // Coincident bands give no direction and add nothing.
                if (abs < 0.001) {
                    return 0.0;
                } else {
                    double distance = Math.max(300.0, span);
                    double factor;
                    switch (this.exponent) {
                        case 1:
                            factor = 1.0 / distance;
                            if (state == 0)
                                break;
                        case 2:
                            factor = abs / (distance * distance);
                            if (state == 0)
                                break;
                        default:
                            factor = MathUtil.power(abs / distance, this.exponent) / abs;
                    }

                    return factor * delta;
                }
            }

            private double horizontalNeighborForce(LayoutNode node) {
                double d = 0.0;
                int index = GridModel.this.getNodeBands(node).getColumnLow().getIndex();
                if (index > 0) {
                    d += this.neighborMagnitude(node.getX(), GridModel.this.columnBands[index - 1].getCoordinate(), GridModel.this.getColumnSize(index - 1));
                }

                if (index + 1 < GridModel.this.columnBands.length) {
                    d += this.neighborMagnitude(node.getX(), GridModel.this.columnBands[index + 1].getCoordinate(), GridModel.this.getColumnSize(index));
                }

                return d;
            }

            private double verticalNeighborForce(LayoutNode node) {
                double d = 0.0;
                int index = GridModel.this.getNodeBands(node).getRowLow().getIndex();
                if (index > 0) {
                    d += this.neighborMagnitude(node.getY(), GridModel.this.rowBands[index - 1].getCoordinate(), GridModel.this.getRowSize(index - 1));
                }

                if (index + 1 < GridModel.this.rowBands.length) {
                    d += this.neighborMagnitude(node.getY(), GridModel.this.rowBands[index + 1].getCoordinate(), GridModel.this.getRowSize(index));
                }

                return d;
            }

            public Point3 computeForce(LayoutNode node, LayoutGraphInfo info, Vector3 force) {
                if (node.isHorizontal()) {
                    force.set(this.horizontalNeighborForce(node), 0.0, 0.0);
                    if (Flags.state == 0) {
                        return force;
                    }
                }

                if (node.isVertical()) {
                    force.set(0.0, this.verticalNeighborForce(node), 0.0);
                }

                return force;
            }
        }

        /**
         * Post step that repairs the grid after the force run: when bound nodes leave the bands of
         * an axis in an impossible order or spacing, it re-solves that axis through a rank
         * assignment, then moves unbound nodes back inside their cells.
         */
        final class CompactionStep implements LayoutStep {
            public CompactionStep() {
            }

            // Hides edges that close cycles through primary nodes, then restores them and reverses them while the graph stays cyclic.
            private void resolveOverlaps(GraphFlags network, NodeMap2 primary) {
                int state = Flags.state;
                // An acyclic network needs no change.
                if (GraphChecker.isAcyclic(network)) {
                    return;
                }

                NodeMap hiddenEdges = DataMapFactory.createNodeMap();
                NodeList sources = new NodeList();
                GroupHider hider = new GroupHider(network);

                search:
                while (true) {
                    EdgeList cycle;
                    // A cycle is scanned for an edge from a primary (bound) node to a secondary
                    // node; that edge and the in-edges of its source that come from non-primary
                    // nodes are hidden and recorded under the source, and the search repeats on
                    // the reduced network.
                    boolean flag = (cycle = CycleFinder.findCycle(network, true)).isEmpty();

                    scan:
                    while (!flag) {
                        EdgeCursor cursor = cycle.edges();

                        do {
                            if (!cursor.ok()) {
                                continue search;
                            }

                            Edge edge = cursor.edge();
                            Node source = edge.source();
                            flag = primary.getBool(source);
                            if (state != 0) {
                                continue scan;
                            }

                            if (flag && !primary.getBool(edge.target())) {
                                sources.add(source);
                                EdgeList removed = new EdgeList();
                                hiddenEdges.set(source, removed);
                                removed.add(edge);
                                hider.hide(edge);
                                EdgeCursor inEdges = source.inEdges();

                                do {
                                    if (!inEdges.ok()) {
                                        continue search;
                                    }

                                    Edge inEdge = inEdges.edge();
                                    flag = primary.getBool(inEdge.source());
                                    if (state != 0) {
                                        continue scan;
                                    }

                                    if (!flag) {
                                        removed.add(inEdge);
                                        hider.hide(inEdge);
                                    }

                                    inEdges.next();
                                } while (state == 0);
                            }

                            cursor.next();
                        } while (state == 0);

                        break;
                    }

                    // Once no cycle remains, the recorded edges of a source are restored; if that
                    // brings a cycle back, those edges are reversed, so their constraints stay in
                    // the network with flipped direction.
                    NodeCursor nodes = sources.nodes();

                    while (nodes.ok()) {
                        EdgeList removed = (EdgeList) hiddenEdges.get(nodes.node());
                        hider.unhide(removed);
                        restore:
                        {
                            if (!GraphChecker.isAcyclic(network)) {
                                EdgeCursor cursor = removed.edges();

                                do {
                                    if (!cursor.ok()) {
                                        break;
                                    }

                                    network.reverseEdge(cursor.edge());
                                    cursor.next();
                                    if (state != 0) {
                                        break restore;
                                    }
                                } while (state == 0);
                            }

                            nodes.next();
                        }

                        if (state != 0) {
                            break;
                        }
                    }

                    return;
                }
            }

            /**
             * Fallback placement: lays bands out one after another from start, spaced by the size
             * of the column or row each opens, and offsets their boundary nodes in the graph to
             * match. Example: start 0 and sizes 100 and 150 put bands at 0, 100 and 250.
             */
            private void placeBands(LayoutGraph graph, boolean rows, double start) {
                int state = Flags.state;
                double position = start;
                GridModel.Band[] bands = rows ? GridModel.this.rowBands : GridModel.this.columnBands;
                int index = 0;

                while (index < bands.length) {
                    GridModel.Band band = bands[index];
                    band.setCoordinate(position);
                    if (rows) {
                        graph.setNodeOffset(band.getOwner().getNode(), 0.0, position);
                        if (state != 0) {
                            graph.setNodeOffset(band.getOwner().getNode(), position, 0.0);
                        }
                    } else {
                        graph.setNodeOffset(band.getOwner().getNode(), position, 0.0);
                    }

                    position += GridModel.this.getSpan(index, rows);
                    ++index;
                    if (state != 0) {
                        break;
                    }
                }

            }

            private void assignCoordinates(LayoutGraph graph, NodeList2 boundNodes, boolean assignRows) {
                int state = Flags.state;
                // Without bound nodes there is nothing to respect, so the bands are laid out from
                // 0.
                if (boundNodes.isEmpty()) {
                    this.placeBands(graph, assignRows, 0.0);
                    if (state == 0) {
                        return;
                    }
                }

                // Constraint network: primary nodes stand for bound nodes, secondary nodes for
                // bands, and edge lengths are whole units rounded up; slack nodes added later
                // carry no flag.
                GraphFlags network = new GraphFlags();
                EdgeData lengths = DataMapFactory.createEdgeData();
                final NodeMap networkNode2Data = DataMapFactory.createNodeMap();
                final HashMap map = new HashMap<>();
                // Sorting along the solved axis lets consecutive bound nodes be chained in order.
                // Example: bound nodes at x 40 and 95.2 get an edge of length ceil(55.2) = 56.
                boundNodes.sort(new Comparator() {
                    public int compare(Object o2, Object o3) {
                        LayoutNode first = (LayoutNode) o2;
                        LayoutNode second = (LayoutNode) o3;
                        return assignRows ? ArraySorter.compare(first.getY(), second.getY()) : ArraySorter.compare(first.getX(), second.getX());
                    }
                });
                LayoutNode previous = null;
                Node previousNode = null;
                Cursor2 cursor = boundNodes.cursor();

                while (true) {
                    if (cursor.ok()) {
                        NodeMapping.Entry entry = (NodeMapping.Entry) cursor.current();
                        Node networkNode = network.createNode();
                        networkNode2Data.set(networkNode, new NodeFlag(entry, NodeFlag.PRIMARY));
                        map.put(entry, networkNode);
                        if (state != 0) {
                            break;
                        }

                        if (previousNode != null) {
                            lengths.setInt(network.createEdge(previousNode, networkNode),
                                    assignRows ? (int) Math.ceil(entry.getY() - previous.getY()) : (int) Math.ceil(entry.getX() - previous.getX()));
                        }

                        previous = entry;
                        previousNode = networkNode;
                        cursor.next();
                        if (state == 0) {
                            continue;
                        }
                    }

                    // Bands are chained in index order with length ceil of the enclosed column or
                    // row size; totalSpan sums those lengths and later sets the weight of the
                    // bound-node chain.
                    int totalSpan = 0;
                    Node previousBandNode = null;
                    GridModel.Band[] bands = assignRows ? GridModel.this.rowBands : GridModel.this.columnBands;
                    int index = 0;

                    bandLoop:
                    while (true) {
                        int current = index;

                        scan:
                        while (current < bands.length) {
                            GridModel.Band band = bands[index];
                            Node bandNode = network.createNode();
                            networkNode2Data.set(bandNode, new NodeFlag(band.getOwner(), NodeFlag.SECONDARY));
                            map.put(band.getOwner(), bandNode);
                            if (state != 0) {
                                return;
                            }

                            if (index > 0) {
                                Edge edge = network.createEdge(previousBandNode, bandNode);
                                int span = (int) Math.ceil(GridModel.this.getSpan(index - 1, assignRows));
                                lengths.setInt(edge, span);
                                totalSpan += span;
                            }

                            // A bound node listed before the band gets an edge to the band of
                            // length ceil(leading gap + radius): radius 20 and gap 10 give 30.
                            // Unbound listed nodes are skipped, so the map lookup only sees nodes
                            // that received network nodes.
                            Cursor2 nodeCursor = band.getLowerNodes().cursor();
                            boolean unit = false;
                            int phase;

                            while (true) {
                                if (nodeCursor.ok()) {
                                    LayoutNode node = (LayoutNode) nodeCursor.current();
                                    unit = hasUnitSize(node);
                                    if (state != 0) {
                                        phase = 1;
                                        break;
                                    }

                                    if (unit) {
                                        lengths.setInt(network.createEdge((Node) map.get(node), bandNode),
                                                (int) Math.ceil(band.getLeadingGap() + node.getRadius()));
                                    }

                                    nodeCursor.next();
                                    if (state == 0) {
                                        continue;
                                    }
                                }

                                // Then the band's upper nodes: a bound one gets an edge from the
                                // band of length ceil(trailing gap + radius).
                                nodeCursor = band.getUpperNodes().cursor();
                                phase = 0;
                                break;
                            }

                            while (true) {
                                if (phase != 0) {
                                    if (unit) {
                                        LayoutNode node = (LayoutNode) nodeCursor.current();
                                        current = hasUnitSize(node) ? 1 : 0;
                                        if (state != 0) {
                                            break;
                                        }

                                        if (current != 0) {
                                            lengths.setInt(network.createEdge(bandNode, (Node) map.get(node)),
                                                    (int) Math.ceil(band.getTrailingGap() + node.getRadius()));
                                        }

                                        nodeCursor.next();
                                        if (state == 0) {
                                            phase = 0;
                                            continue;
                                        }
                                    }

                                    previousBandNode = bandNode;
                                    ++index;
                                    if (state != 0) {
                                        break scan;
                                    }

                                    continue bandLoop;
                                }

                                unit = nodeCursor.ok();
                                phase = 1;
                            }
                        }

                        // Cycles mean bound nodes and bands demand contradictory orders; they are
                        // resolved before ranking.
                        this.resolveOverlaps(network, new ElementFilter() {
                            public boolean getBool(Object o2) {
                                return ((NodeFlag) networkNode2Data.get(o2)).isPrimary();
                            }
                        });
                        // A disconnected network cannot be ranked as one piece, so bands fall back
                        // to plain placement starting at the low edge of the last bound node in
                        // sorted order.
                        if (!GraphConnectivity.isConnected(network)) {
                            LayoutNode last = (LayoutNode) boundNodes.last();
                            this.placeBands(graph, assignRows, assignRows ? last.getMinY() : last.getMinX());
                            return;
                        }

                        EdgeData weights = DataMapFactory.createEdgeData();
                        // Edges between bound nodes keep their lengths with weight 2 * totalSpan;
                        // other edges keep only their direction with length and weight 0, their
                        // length moving onto a slack node made by transferSlack. Example: band
                        // spans 100 and 150 give totalSpan 250 and weight 500.
                        int weight = 2 * totalSpan;
                        Edge[] edges = network.edgeArray();
                        int edgeIndex = 0;

                        while (edgeIndex < edges.length) {
                            Edge edge = edges[edgeIndex];
                            NodeFlag sourceFlag = (NodeFlag) networkNode2Data.get(edge.source());
                            NodeFlag targetFlag = (NodeFlag) networkNode2Data.get(edge.target());
                            if (state != 0) {
                                return;
                            }

                            if (sourceFlag.isPrimary() && targetFlag.isPrimary()) {
                                weights.setInt(edge, weight);
                                if (state != 0) {
                                    this.transferSlack(network, edge, lengths, weights);
                                    lengths.setInt(edge, 0);
                                    weights.setInt(edge, 0);
                                }
                            } else {
                                this.transferSlack(network, edge, lengths, weights);
                                lengths.setInt(edge, 0);
                                weights.setInt(edge, 0);
                            }

                            ++edgeIndex;
                            if (state != 0) {
                                break;
                            }
                        }

                        // Ranks are shifted so the last bound node in sorted order keeps its
                        // coordinate: x 400 at rank 250 gives offset 150, and a band ranked 100
                        // moves to x 250. Only band nodes are written back; bound nodes keep their
                        // positions and slack nodes have no flag.
                        NodeMap ranks = DataMapFactory.createNodeMap();
                        RankAssignment.assign(network, ranks, weights, lengths);
                        NodeFlag anchor = (NodeFlag) networkNode2Data.get(previousNode);
                        double offset = (assignRows ? anchor.getNode().getY() : anchor.getNode().getX()) - ranks.getInt(previousNode);
                        NodeCursor nodes = network.nodes();

                        do {
                            if (!nodes.ok()) {
                                break;
                            }

                            Node networkNode = nodes.node();
                            NodeFlag flag = (NodeFlag) networkNode2Data.get(nodes.node());
                            if (flag != null && !flag.isPrimary()) {
                                int rank = ranks.getInt(networkNode);
                                if (assignRows) {
                                    flag.getNode().setY(rank + offset);
                                    if (state != 0) {
                                        flag.getNode().setX(rank + offset);
                                    }
                                } else {
                                    flag.getNode().setX(rank + offset);
                                }
                            }

                            nodes.next();
                        } while (state == 0);

                        return;
                    }
                }
            }

            // Replaces the edge's length by two edges to a new slack node.
            private void transferSlack(GraphFlags network, Edge edge, EdgeData lengths, EdgeData weights) {
                // The old length now runs from the source to the slack node with weight 0, and the
                // target reaches the slack node with length 0 and weight 1; the caller then zeroes
                // the original edge, so the separation is carried by the slack pair.
                Node slack = network.createNode();
                Edge first = network.createEdge(edge.source(), slack);
                lengths.setInt(first, lengths.getInt(edge));
                weights.setInt(first, 0);
                Edge second = network.createEdge(edge.target(), slack);
                lengths.setInt(second, 0);
                weights.setInt(second, 1);
            }

            /**
             * Columns are handled before rows; an axis is recomputed only when its feasibility
             * check fails, and clamping runs either way.
             */
            public void layoutNodes(LayoutGraphInfo info, NodeMapping mapping) {
                if (GridModel.this.groupHierarchy == null) {
                    return;
                }

                LayoutGraph graph = info.getGraphView().getGraph();
                NodeList2 boundNodes = this.collectBoundNodes(mapping);
                if (!GridModel.this.columnsFeasible()) {
                    this.assignCoordinates(graph, boundNodes, false);
                }

                if (!GridModel.this.rowsFeasible()) {
                    this.assignCoordinates(graph, boundNodes, true);
                }

                this.clampNodes(mapping);
            }

            private NodeList2 collectBoundNodes(NodeMapping mapping) {
                int state = Flags.state;
                // Bound nodes are those at unit scale; they anchor the rank assignment and are not
                // moved by it.
                NodeList2 boundNodes = new NodeList2();
                NodeCursor nodes = mapping.getGraph().nodes();

                while (nodes.ok()) {
                    NodeMapping.Entry entry = mapping.getEntry(nodes.node());
                    if (OrganicLayouter.hasUnitSize(entry)) {
                        boundNodes.add(entry);
                    }

                    nodes.next();
                    if (state != 0) {
                        break;
                    }
                }

                return boundNodes;
            }

            /**
             * Moves unbound, non-fixed ordinary nodes so their radius lies between the inner edges
             * of their bounding bands; a node too wide for its cell is centred instead. Example:
             * left 0, right 100, radius 60 and x 20: the left edge -40 crosses 0, so x becomes
             * min(50, 60) = 50, the centre.
             */
            public void clampNodes(NodeMapping mapping) {
                int state = Flags.state;
                NodeCursor nodes = mapping.getGraph().nodes();

                while (nodes.ok()) {
                    NodeMapping.Entry entry = mapping.getEntry(nodes.node());
                    clamp:
                    {
                        if (!entry.isFixed() && !isSpecialNode(entry) && !OrganicLayouter.hasUnitSize(entry)) {
                            NodeBands bands = GridModel.this.getNodeBands(entry);
                            double left = bands.getColumnLow().getCoordinate() + bands.getColumnLow().getTrailingGap();
                            double right = bands.getColumnHigh().getCoordinate() - bands.getColumnHigh().getLeadingGap();
                            double centerX = (right + left) / 2.0;
                            horizontal:
                            {
                                // After a left correction the right side is not checked in the
                                // same pass, and likewise the bottom after a top correction, so a
                                // later check cannot undo a centring.
                                if (left > entry.getX() - entry.getRadius()) {
                                    entry.setX(Math.min(centerX, left + entry.getRadius()));
                                    if (state == 0) {
                                        break horizontal;
                                    }
                                }

                                if (right < entry.getX() + entry.getRadius()) {
                                    entry.setX(Math.max(centerX, right - entry.getRadius()));
                                }
                            }

                            double top = bands.getRowLow().getCoordinate() + bands.getRowLow().getTrailingGap();
                            double bottom = bands.getRowHigh().getCoordinate() - bands.getRowHigh().getLeadingGap();
                            double centerY = (bottom + top) / 2.0;
                            if (top > entry.getY() - entry.getRadius()) {
                                entry.setY(Math.min(centerY, top + entry.getRadius()));
                                if (state == 0) {
                                    break clamp;
                                }
                            }

                            if (bottom < entry.getY() + entry.getRadius()) {
                                entry.setY(Math.max(centerY, bottom - entry.getRadius()));
                            }
                        }
                    }

                    nodes.next();
                    if (state != 0) {
                        break;
                    }
                }

            }

            /**
             * Links a network node back to the mapping entry it stands for; PRIMARY marks a bound
             * node, SECONDARY a band.
             */
            class NodeFlag {
                public static final byte PRIMARY = 0;
                public static final byte SECONDARY = 1;
                private final NodeMapping.Entry node;
                private final byte flag;

                NodeFlag(NodeMapping.Entry node, byte flag) {
                    this.node = node;
                    this.flag = flag;
                }

                public NodeMapping.Entry getNode() {
                    return this.node;
                }

                public boolean isPrimary() {
                    return flag == NodeFlag.PRIMARY;
                }
            }
        }

        /**
         * Manages the grid across three calls: prepareLayout adds one boundary node per column and
         * row edge, layoutNodes wraps them in bands and gives ordinary nodes their cell bands, and
         * finishLayout writes bands back into the grid, removes the boundary nodes and clears the
         * shared state.
         */
        final class GridLayouter implements LayoutStep, GridListener {
            /**
             * Boundary nodes for rows, one more than the number of rows; created in prepareLayout
             * and removed in finishLayout.
             */
            private Node[] rowNodes;
            /**
             * Boundary nodes for columns, one more than the number of columns.
             */
            private Node[] columnNodes;
            /**
             * Turns true once a unit-scale node is seen and is passed to ComponentCompactor in
             * finishLayout.
             */
            private boolean anyMarked;
            /**
             * Per-node unit-scale flags filled in layoutNodes and dropped in finishLayout.
             */
            private NodeMap markedNodes;

            public GridLayouter() {
            }

            public void finishLayout(LayoutGraph graph) {
                int state = Flags.state;
                // Without a grid there is nothing to write back.
                if (GridModel.this.groupHierarchy == null) {
                    return;
                }

                int columnIndex = 0;
                int comparison;
                while (true) {
                    if (columnIndex < GridModel.this.columnSpacers.length) {
                        // A column gets the clamped position of its left band and the distance to
                        // its right band as size. A column below its minimum pushes its right band
                        // out to the minimum if that stays below the band's upper bound, and the
                        // next column starts from the moved band. Example: bands at 0 and 80,
                        // minimum 100, upper bound 500: the band moves to 100 and the size becomes
                        // 100.
                        Column2 spacer = GridModel.this.columnSpacers[columnIndex];
                        spacer.setPosition(GridModel.this.columnBands[columnIndex].clampedCoordinate());
                        double size = GridModel.this.columnBands[columnIndex + 1].clampedCoordinate() - GridModel.this.columnBands[columnIndex].clampedCoordinate();
                        spacer.setSize(size);
                        double minSize = spacer.getMinSize();
                        comparison = size < minSize ? -1 : size == minSize ? 0 : 1;
                        if (state != 0) {
                            break;
                        }

                        if (comparison < 0) {
                            double end = GridModel.this.columnBands[columnIndex].clampedCoordinate() + spacer.getMinSize();
                            if (end < GridModel.this.columnBands[columnIndex + 1].upperBound) {
                                GridModel.this.columnBands[columnIndex + 1].setCoordinate(end);
                                spacer.setSize(spacer.getMinSize());
                            }
                        }

                        ++columnIndex;
                        if (state == 0) {
                            continue;
                        }
                    }

                    comparison = 0;
                    break;
                }

                int rowIndex = comparison;
                int rowComparison;
                while (true) {
                    if (rowIndex < GridModel.this.rowSpacers.length) {
                        // Rows follow the same rule along y.
                        Column spacer = GridModel.this.rowSpacers[rowIndex];
                        spacer.setPosition(GridModel.this.rowBands[rowIndex].clampedCoordinate());
                        double size = GridModel.this.rowBands[rowIndex + 1].clampedCoordinate() - GridModel.this.rowBands[rowIndex].clampedCoordinate();
                        spacer.setSize(size);
                        double minSize = spacer.getMinSize();
                        rowComparison = size < minSize ? -1 : size == minSize ? 0 : 1;
                        if (state != 0) {
                            break;
                        }

                        if (rowComparison < 0) {
                            double end = GridModel.this.rowBands[rowIndex].clampedCoordinate() + spacer.getMinSize();
                            if (end < GridModel.this.rowBands[rowIndex + 1].upperBound) {
                                GridModel.this.rowBands[rowIndex + 1].setCoordinate(end);
                                spacer.setSize(spacer.getMinSize());
                            }
                        }

                        ++rowIndex;
                        if (state == 0) {
                            continue;
                        }
                    }

                    rowComparison = 0;
                    break;
                }

                int nodeIndex = rowComparison;
                while (true) {
                    // Boundary nodes are removed before measuring, so the bounds below cover the
                    // real nodes, their edges and labels.
                    if (nodeIndex < this.columnNodes.length) {
                        graph.removeNode(this.columnNodes[nodeIndex]);
                        ++nodeIndex;
                        if (state != 0) {
                            break;
                        }

                        continue;
                    }

                    nodeIndex = 0;
                    break;
                }

                LayoutGraph boundsGraph;
                while (true) {
                    if (nodeIndex < this.rowNodes.length) {
                        boundsGraph = graph;
                        if (state != 0) {
                            break;
                        }

                        boundsGraph.removeNode(this.rowNodes[nodeIndex]);
                        ++nodeIndex;
                        continue;
                    }

                    boundsGraph = graph;
                    break;
                }

                Rectangle2D bounds = GroupPlacer.boundsWithLabels(boundsGraph, graph.nodes(), graph.edges(), true);
                // The first column is stretched left to hold the leftmost content plus its leading
                // padding, keeping its right end and at least its minimum size. Example: column at
                // 0 of size 100, minimum 80, leading 10 and content from x -50: start min(-60, 20)
                // = -60 and size 160. The last column grows right to cover the content plus its
                // trailing padding.
                Column2 firstColumn = GridModel.this.columnSpacers[0];
                double columnEnd = firstColumn.getPosition() + firstColumn.getSize();
                double columnStart = Math.min(bounds.getMinX() - firstColumn.getLeading(), columnEnd - firstColumn.getMinSize());
                firstColumn.setPosition(columnStart);
                firstColumn.setSize(columnEnd - columnStart);
                Column2 lastColumn = GridModel.this.columnSpacers[GridModel.this.columnSpacers.length - 1];
                lastColumn.setSize(Math.max(lastColumn.getMinSize(), bounds.getMaxX() + lastColumn.getTrailing() - lastColumn.getPosition()));
                // Rows are fitted to the content bounds the same way along y.
                Column firstRow = GridModel.this.rowSpacers[0];
                double rowEnd = firstRow.getPosition() + firstRow.getSize();
                double rowStart = Math.min(bounds.getMinY() - firstRow.getLeading(), rowEnd - firstRow.getMinSize());
                firstRow.setPosition(rowStart);
                firstRow.setSize(rowEnd - rowStart);
                Column lastRow = GridModel.this.rowSpacers[GridModel.this.rowSpacers.length - 1];
                lastRow.setSize(Math.max(lastRow.getMinSize(), bounds.getMaxY() + lastRow.getTrailing() - lastRow.getPosition()));
                ComponentCompactor.layout(graph, this.anyMarked, null, null);
                // Per-run grid state is cleared after compaction; the null grid keeps the grid
                // steps idle until the next prepareLayout.
                this.columnNodes = null;
                this.rowNodes = null;
                GridModel.this.columnSpacers = null;
                GridModel.this.rowSpacers = null;
                GridModel.this.columnBands = null;
                GridModel.this.rowBands = null;
                GridModel.this.groupHierarchy = null;
                this.markedNodes = null;
            }

            public void prepareLayout(LayoutGraph graph) {
                int state = Flags.state;
                GridModel.this.groupHierarchy = Grid.of(graph);
                // When Grid.of yields null the grid steps stay idle for this run.
                if (GridModel.this.groupHierarchy == null) {
                    return;
                }

                // Columns are stored under their own index, so their indices must run from 0 to
                // count - 1 without gaps or repeats.
                int size = GridModel.this.groupHierarchy.getPairs().size();
                GridModel.this.columnSpacers = new Column2[size];
                Cursor2 cursor = GridModel.this.groupHierarchy.getPairs().cursor();

                GridModel owner;
                while (true) {
                    if (cursor.ok()) {
                        Column2 column = (Column2) cursor.current();
                        owner = GridModel.this;
                        if (state != 0) {
                            break;
                        }

                        owner.columnSpacers[column.getIndex()] = column;
                        cursor.next();
                        if (state == 0) {
                            continue;
                        }
                    }

                    owner = GridModel.this;
                    break;
                }

                int rowCount = owner.groupHierarchy.getSpans().size();
                GridModel.this.rowSpacers = new Column[rowCount];
                Cursor2 rowCursor = GridModel.this.groupHierarchy.getSpans().cursor();

                while (true) {
                    if (rowCursor.ok()) {
                        Column row = (Column) rowCursor.current();
                        GridModel.this.rowSpacers[row.getIndex()] = row;
                        rowCursor.next();
                        if (state != 0) {
                            break;
                        }

                        continue;
                    }

                    // One boundary node per column edge: n columns need n + 1 nodes, such as 4 for
                    // 3 columns.
                    this.columnNodes = new Node[size + 1];
                    break;
                }

                int columnIndex = 0;
                while (true) {
                    if (columnIndex < this.columnNodes.length) {
                        this.columnNodes[columnIndex] = graph.createNode();
                        ++columnIndex;
                        if (state != 0) {
                            break;
                        }

                        continue;
                    }

                    // Rows need one more boundary node than their count, just like columns.
                    this.rowNodes = new Node[rowCount + 1];
                    break;
                }

                int rowIndex = 0;
                while (rowIndex < this.rowNodes.length) {
                    this.rowNodes[rowIndex] = graph.createNode();
                    ++rowIndex;
                    if (state != 0) {
                        break;
                    }
                }
            }

            public void layoutNodes(LayoutGraphInfo info, NodeMapping mapping) {
                int state = Flags.state;
                if (GridModel.this.groupHierarchy == null) {
                    return;
                }

                // Bands must exist before any span NodeBands is built, because those constructors
                // index the band arrays.
                GridModel.this.nodeBands = new HashMap<>();
                GridModel.this.columnBands = new ColumnBand[this.columnNodes.length];
                int columnIndex = 0;
                while (true) {
                    if (columnIndex < this.columnNodes.length) {
                        NodeMapping.Entry entry = mapping.getEntry(this.columnNodes[columnIndex]);
                        entry.initColumnState();
                        // Band i takes column i - 1 as leading spacer and column i as trailing
                        // spacer, so the outer sides of the first and last bands are null. The
                        // boundary node maps to a NodeBands with this band as both low and high.
                        ColumnBand band = new ColumnBand(entry, columnIndex, GridModel.this.getColumnSpacer(columnIndex - 1), GridModel.this.getColumnSpacer(columnIndex));
                        GridModel.this.columnBands[columnIndex] = band;
                        GridModel.this.nodeBands.put(entry, new NodeBands(entry, band, band));
                        ++columnIndex;
                        if (state != 0) {
                            break;
                        }

                        continue;
                    }

                    GridModel.this.rowBands = new RowBand[this.rowNodes.length];
                    break;
                }

                int rowIndex = 0;
                while (true) {
                    if (rowIndex < this.rowNodes.length) {
                        NodeMapping.Entry entry = mapping.getEntry(this.rowNodes[rowIndex]);
                        entry.initRowState();
                        RowBand band = new RowBand(entry, rowIndex, GridModel.this.getRowSpacer(rowIndex - 1), GridModel.this.getRowSpacer(rowIndex));
                        GridModel.this.rowBands[rowIndex] = band;
                        GridModel.this.nodeBands.put(entry, new NodeBands(entry, band, band));
                        ++rowIndex;
                        if (state != 0) {
                            break;
                        }

                        continue;
                    }

                    // maxNodeSize restarts at 0 so that only this run's nodes with unsorted groups
                    // widen column and row sizes.
                    GridModel.this.maxNodeSize = 0.0;
                    break;
                }

                LayoutGraph graph = mapping.getGraph();
                NodeMap2 cells = graph.getDataMap(Grid.CELL_KEY);
                this.markedNodes = DataMapFactory.createNodeMap();
                NodeCursor nodes = graph.nodes();

                while (nodes.ok()) {
                    Node node = nodes.node();
                    NodeMapping.Entry entry = mapping.getEntry(node);
                    // Unit-scale nodes are marked; ordinary nodes then get bands from their cell
                    // group in the graph's cell data, spanning the whole grid when they have none.
                    boolean marked = OrganicLayouter.hasUnitSize(entry);
                    this.markedNodes.setBool(node, marked);
                    this.anyMarked = this.anyMarked || marked;
                    if (!OrganicLayouter.isSpecialNode(entry)) {
                        CellGroup group = (CellGroup) cells.get(node);
                        GridModel.this.nodeBands.put(entry, new NodeBands(entry, group));
                    }

                    nodes.next();
                    if (state != 0) {
                        break;
                    }
                }

            }
        }
    }
}
