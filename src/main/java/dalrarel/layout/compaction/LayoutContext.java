package dalrarel.layout.compaction;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import dalrarel.A.G.grouping.DefaultNodeSizer;
import dalrarel.A.G.grouping.GroupMembership;
import dalrarel.layout.labeling.GroupPlacer;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * One run of the organic engine on a graph, set up by the layouters' {@code applyLayout}: its force
 * terms ({@link NodeLimit}s) and the work to run around the iterations. {@link #run()} then
 * <ol>
 * <li>tells the listeners that the layout starts (they may add nodes);
 * <li>makes a layout node for every node, at the centre of its box; group nodes are left out
 * (ignored) while group-node hiding is on;
 * <li>runs the init steps;
 * <li>moves the nodes in a fixed number of iterations: each node moves by the sum of its
 * limited forces, scaled down by its scale (a node of scale 1 keeps its place), by no more than a temperature that falls from iteration to iteration; the steps
 * run after each iteration;
 * <li>runs the post steps, writes the centres to the graph, makes the edges straight, fits the
 * ignored group nodes around their members, and tells the listeners that the layout ends;
 * <li>runs the cleanup steps.
 * </ol>
 */
public class LayoutContext {
    private static final int ITERATIONS = 400;
    private static final double START_TEMPERATURE = 60;
    private static final double STEP = 5;
    private static final double EDGE_LENGTH = 40;
    private static final double SPACING = 20;
    private static final double STRENGTH = 30;

    private final LayoutGraph graph;
    private final List listeners = new ArrayList();
    private final List initSteps = new ArrayList();
    private final List steps = new ArrayList();
    private final List postSteps = new ArrayList();
    private final List cleanupSteps = new ArrayList();
    private final List limits = new ArrayList();
    private boolean groupNodeHidingEnabled = true;

    public LayoutContext(LayoutGraph graph) {
        this.graph = graph;
    }

    public LayoutGraph getGraph() {
        return graph;
    }

    /** Whether group nodes are left out of the forces and fitted around their members afterwards. */
    public void setGroupNodeHidingEnabled(boolean enabled) {
        groupNodeHidingEnabled = enabled;
    }

    public void addListener(GridListener listener) {
        listeners.add(listener);
    }

    public void addInitStep(LayoutStep step) {
        initSteps.add(step);
    }

    public void addStep(LayoutStep step) {
        steps.add(step);
    }

    public void addPostStep(LayoutStep step) {
        postSteps.add(step);
    }

    public void addCleanupStep(LayoutStep step) {
        cleanupSteps.add(step);
    }

    public void addLimit(NodeLimit limit) {
        limits.add(limit);
    }

    public void run() {
        for (int i = 0; i < listeners.size(); i++) {
            ((GridListener) listeners.get(i)).prepareLayout(graph);
        }
        // Built after the listeners so that nodes they add get entries. The view takes one entry
        // per node now, so the node array below must list the same nodes.
        LayoutGraphView view = new LayoutGraphView(graph, EDGE_LENGTH);
        LayoutGraphInfo info = new LayoutGraphInfo(view, SPACING, STRENGTH);
        // Hiding applies only to a grouped graph. The membership is disposed once the groups are
        // fitted.
        GroupMembership groups = groupNodeHidingEnabled && GroupMembership.isGrouped(graph) ? new GroupMembership(graph) : null;
        Node[] nodes = graph.getNodeArray();
        NodeMapping.Entry[] entries = new NodeMapping.Entry[nodes.length];
        // A fixed seed, so the same graph and steps always give the same layout.
        Random random = new Random(0);
        for (int i = 0; i < nodes.length; i++) {
            entries[i] = view.getEntry(nodes[i]);
            if (groups != null && groups.isGroupNode(nodes[i])) {
                // Ignored group nodes get no jitter, and the loop below never moves them.
                entries[i].setIgnored(true);
            } else {
                // a little jitter, so that nodes on the same spot can push each other apart
                entries[i].setPosition(entries[i].getX() + random.nextDouble() - 0.5, entries[i].getY() + random.nextDouble() - 0.5);
            }
        }
        runSteps(initSteps, info, view);

        // All moves of an iteration are computed before any is applied, so every force reads the
        // previous iteration's positions.
        double[] dx = new double[nodes.length];
        double[] dy = new double[nodes.length];
        for (int it = 0; it < ITERATIONS; it++) {
            // Falls linearly from 60.5 at the first iteration to 0.65 at the last, and never drops
            // below 0.5.
            double temperature = START_TEMPERATURE * (1 - (double) it / ITERATIONS) + 0.5;
            for (int i = 0; i < entries.length; i++) {
                NodeMapping.Entry e = entries[i];
                dx[i] = 0;
                dy[i] = 0;
                // Both kinds of node keep a zero move, and their limits are never evaluated.
                if (e.isIgnored() || e.getScale() >= 1) {
                    continue;
                }
                for (int k = 0; k < limits.size(); k++) {
                    Point3 f = ((NodeLimit) limits.get(k)).apply(e, info);
                    dx[i] += f.getX();
                    dy[i] += f.getY();
                }
                // Example: a summed force (2, 0) on a node of scale 0.5 gives 2 * 5 * 0.5 = (5,
                // 0).
                dx[i] *= STEP * (1 - e.getScale());
                dy[i] *= STEP * (1 - e.getScale());
                double length = Math.sqrt(dx[i] * dx[i] + dy[i] * dy[i]);
                // Shortens the move to the temperature and keeps its direction: (30, 40) at
                // temperature 10 becomes (6, 8).
                if (length > temperature) {
                    dx[i] *= temperature / length;
                    dy[i] *= temperature / length;
                }
            }
            for (int i = 0; i < entries.length; i++) {
                entries[i].setPosition(entries[i].getX() + dx[i], entries[i].getY() + dy[i]);
            }
            runSteps(steps, info, view);
        }
        runSteps(postSteps, info, view);

        // Ignored nodes keep the box they had in the graph.
        for (int i = 0; i < entries.length; i++) {
            if (!entries[i].isIgnored()) {
                graph.setCenter(nodes[i], entries[i].getX(), entries[i].getY());
            }
        }
        GroupPlacer.resetPaths(graph, true);
        if (groups != null) {
            // Runs after the centres are written, because the group boxes are fitted around the
            // members' boxes in the graph.
            fitGroups(groups, nodes);
            groups.dispose();
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((GridListener) listeners.get(i)).finishLayout(graph);
        }
        runSteps(cleanupSteps, info, view);
    }

    /**
     * Steps run in the order they were added.
     */
    private static void runSteps(List list, LayoutGraphInfo info, NodeMapping mapping) {
        for (int i = 0; i < list.size(); i++) {
            ((LayoutStep) list.get(i)).layoutNodes(info, mapping);
        }
    }

    /** Fits the group nodes around their members, the innermost groups first. */
    private void fitGroups(GroupMembership groups, Node[] nodes) {
        List order = new ArrayList();
        for (int i = 0; i < nodes.length; i++) {
            if (groups.isGroupNode(nodes[i])) {
                int depth = 0;
                // The depth counts the ancestor groups; a top-level group has depth 0.
                for (Node p = groups.getParent(nodes[i]); p != null; p = groups.getParent(p)) {
                    depth++;
                }
                order.add(new Object[] {Integer.valueOf(depth), nodes[i]});
            }
        }
        // Deepest first, so an inner group has its final box before the group around it is fitted.
        // The sort is stable, so groups of equal depth keep their node order.
        java.util.Collections.sort(order, new java.util.Comparator() {
            public int compare(Object a, Object b) {
                return ((Integer) ((Object[]) b)[0]).compareTo((Integer) ((Object[]) a)[0]);
            }
        });
        DefaultNodeSizer sizer = new DefaultNodeSizer();
        for (int i = 0; i < order.size(); i++) {
            Node group = (Node) ((Object[]) order.get(i))[1];
            NodeList children = groups.getChildren(group);
            // A group without children keeps its box.
            if (!children.isEmpty()) {
                Rectangle2D r = sizer.computeBounds(graph, group, children);
                graph.setLocation(group, r.getX(), r.getY());
                graph.setSize(group, r.getWidth(), r.getHeight());
            }
        }
    }
}
