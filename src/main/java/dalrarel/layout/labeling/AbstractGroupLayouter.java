package dalrarel.layout.labeling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.Node;
import dalrarel.A.G.grouping.GroupNodeHider;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.util.GroupHider;
import dalrarel.lib.layout.LayoutStage;

/**
 * A layouter made of a core and stages around it. {@link #doLayout} runs, from the outside in:
 * the prepended stages, then the orientation, component, group-node hiding, self-loop,
 * parallel-edge and label stages that are switched on, then the appended stages, and in the middle
 * the subclass's {@link #doLayoutCore}. Each stage prepares the graph for the stages inside it and
 * finishes their result.
 */
public abstract class AbstractGroupLayouter implements Layouter {
    /**
     * Not read anywhere in this class.
     */
    public static final byte MODE_CORE = 1;

    private Layouter orientationLayouter = new OrientationData();
    private boolean orientationLayouterEnabled = true;
    private Layouter componentLayouter = new ComponentLayouter();
    private boolean componentLayouterEnabled = true;
    private Layouter groupNodeHider = new GroupNodeHider();
    private boolean groupNodeHidingEnabled = true;
    private Layouter selfLoopLayouter = new SelfLoopLayouter();
    private boolean selfLoopLayouterEnabled = true;
    private Layouter parallelEdgeLayouter = new ParallelEdgeStage();
    private boolean parallelEdgeLayouterEnabled = true;
    private Layouter labelLayouter = new GenericLabelLayouter();
    /**
     * Unlike the other stages, the label stage starts switched off and runs only after
     * setLabelLayouterEnabled(true).
     */
    private boolean labelLayouterEnabled;
    private final List prependedStages = new ArrayList();
    private final List appendedStages = new ArrayList();

    protected abstract boolean canLayoutCore(LayoutGraph graph);

    protected abstract void doLayoutCore(LayoutGraph graph);

    public boolean canLayout(LayoutGraph graph) {
        return chain().canLayout(graph);
    }

    public void doLayout(LayoutGraph graph) {
        chain().doLayout(graph);
    }

    /** Links the active stages around the core and returns the outermost one. */
    private Layouter chain() {
        // The chain is rebuilt on every call, so toggles and replaced stages take effect on the
        // next run. Prepended stages come first and so end up outermost.
        List stages = new ArrayList(prependedStages);
        addIf(stages, orientationLayouter, orientationLayouterEnabled);
        addIf(stages, componentLayouter, componentLayouterEnabled);
        addIf(stages, groupNodeHider, groupNodeHidingEnabled);
        addIf(stages, selfLoopLayouter, selfLoopLayouterEnabled);
        addIf(stages, parallelEdgeLayouter, parallelEdgeLayouterEnabled);
        addIf(stages, labelLayouter, labelLayouterEnabled);
        stages.addAll(appendedStages);
        // The innermost link forwards to the subclass core, so every stage ends up wrapping
        // doLayoutCore.
        Layouter inner = new Layouter() {
            public boolean canLayout(LayoutGraph graph) {
                return canLayoutCore(graph);
            }

            public void doLayout(LayoutGraph graph) {
                doLayoutCore(graph);
            }
        };
        // Walking from the last stage to the first makes each stage wrap the one after it. For
        // example [P, O, C] becomes P(O(C(core))). Each stage's core is overwritten, so a stage
        // object shared with another chain is relinked here.
        for (int i = stages.size() - 1; i >= 0; i--) {
            LayoutStage stage = (LayoutStage) stages.get(i);
            stage.setCoreLayouter(inner);
            inner = stage;
        }
        return inner;
    }

    private static void addIf(List stages, Layouter stage, boolean enabled) {
        // A replacement that is not a LayoutStage, or is null, is skipped without notice, and that
        // stage never runs.
        if (enabled && stage instanceof LayoutStage) {
            stages.add(stage);
        }
    }

    /** Adds a stage outside all others. */
    public void prependStage(LayoutStage stage) {
        // Inserting at 0 puts each newly prepended stage outside the ones prepended before it.
        prependedStages.add(0, stage);
    }

    /** Adds a stage right around the core. */
    public void appendStage(LayoutStage stage) {
        // Appended stages keep their order, so the latest one sits innermost, right around the
        // core.
        appendedStages.add(stage);
    }

    /** Switches every stage off, so that only the core runs. */
    public void enableOnlyCore() {
        // Prepended and appended stages are left in place and still run.
        orientationLayouterEnabled = false;
        componentLayouterEnabled = false;
        groupNodeHidingEnabled = false;
        selfLoopLayouterEnabled = false;
        parallelEdgeLayouterEnabled = false;
        labelLayouterEnabled = false;
    }

    public Layouter getOrientationLayouter() {
        return orientationLayouter;
    }

    public void setOrientationLayouter(Layouter layouter) {
        orientationLayouter = layouter;
    }

    public void setOrientationLayouterEnabled(boolean enabled) {
        orientationLayouterEnabled = enabled;
    }

    /** The orientation of the orientation stage, 0 (top to bottom) when there is none. */
    public byte getLayoutOrientation() {
        // This is also 0 when the orientation stage was replaced by something that is not an
        // OrientationData.
        return orientationLayouter instanceof OrientationData ? ((OrientationData) orientationLayouter).getOrientation() : 0;
    }

    public Layouter getComponentLayouter() {
        return componentLayouter;
    }

    public void setComponentLayouter(Layouter layouter) {
        componentLayouter = layouter;
    }

    public void setComponentLayouterEnabled(boolean enabled) {
        componentLayouterEnabled = enabled;
    }

    public Layouter getGroupNodeHider() {
        return groupNodeHider;
    }

    public void setGroupNodeHider(Layouter layouter) {
        groupNodeHider = layouter;
    }

    public void setGroupNodeHidingEnabled(boolean enabled) {
        groupNodeHidingEnabled = enabled;
    }

    public boolean isGroupNodeHidingEnabled() {
        return groupNodeHidingEnabled;
    }

    public void setSelfLoopLayouterEnabled(boolean enabled) {
        selfLoopLayouterEnabled = enabled;
    }

    public void setParallelEdgeLayouterEnabled(boolean enabled) {
        parallelEdgeLayouterEnabled = enabled;
    }

    public Layouter getLabelLayouter() {
        return labelLayouter;
    }

    public void setLabelLayouter(Layouter layouter) {
        labelLayouter = layouter;
    }

    public void setLabelLayouterEnabled(boolean enabled) {
        labelLayouterEnabled = enabled;
    }

    public boolean isLabelLayouterEnabled() {
        return labelLayouterEnabled;
    }

    public boolean isComponentLayouterEnabled() {
        return componentLayouterEnabled;
    }

    /**
     * Hides all but the first of the edges that join the same two nodes, in either direction, while
     * the core runs; afterwards each hidden edge gets the route of its representative, moved
     * sideways by a multiple of the spacing, its ends only along the node sides they lie on.
     */
    public static class ParallelEdgeStage extends AbstractLayouter {
        private static final double SPACING = 10;

        public boolean canLayout(LayoutGraph graph) {
            return canLayoutCore(graph);
        }

        public void doLayout(LayoutGraph graph) {
            // The key is the node pair ordered by index, so A->B and B->A share one
            // representative. The first edge found for a pair becomes its representative.
            Map representatives = new HashMap();
            Map followers = new HashMap();
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                // Self-loops are never hidden or rerouted here.
                if (e.isSelfLoop()) {
                    continue;
                }
                Node a = e.source().index() < e.target().index() ? e.source() : e.target();
                Node b = e.opposite(a);
                // A list compares by its elements, so a fresh pair finds the entry put under an
                // equal pair.
                List pair = java.util.Arrays.asList(new Object[] {a, b});
                Edge rep = (Edge) representatives.get(pair);
                if (rep == null) {
                    representatives.put(pair, e);
                } else {
                    EdgeList list = (EdgeList) followers.get(rep);
                    if (list == null) {
                        list = new EdgeList();
                        followers.put(rep, list);
                    }
                    list.add(e);
                }
            }
            // With no parallel edges the core runs on the graph as it is, without a hider.
            if (followers.isEmpty()) {
                doLayoutCore(graph);
                return;
            }
            GroupHider hider = new GroupHider(graph);
            for (java.util.Iterator it = followers.values().iterator(); it.hasNext(); ) {
                hider.hideEdges((EdgeList) it.next());
            }
            // The finally restores the hidden edges even if the core throws. In that case the
            // exception propagates and followers get no route.
            try {
                doLayoutCore(graph);
            } finally {
                hider.unhideAll();
            }
            // Followers are placed only after unhiding, from the route the core gave their
            // representative.
            for (java.util.Iterator it = followers.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                placeFollowers(graph, (Edge) entry.getKey(), (EdgeList) entry.getValue());
            }
        }

        /**
         * Gives each follower the route of the representative, moved sideways by a multiple of the
         * spacing; an end on a node side moves along that side only and stays on it.
         */
        protected void placeFollowers(LayoutGraph graph, Edge rep, EdgeList followers) {
            Point2[] path = graph.getPath(rep).getPoints();
            Point2 s = path[0];
            Point2 t = path[path.length - 1];
            double len = Point2.distance(s, t);
            // This is the unit normal of the straight line from the first to the last point,
            // pointing left of it. When both ends coincide it falls back to (0, 1).
            double nx = len == 0 ? 0 : -(t.y - s.y) / len;
            double ny = len == 0 ? 1 : (t.x - s.x) / len;
            int k = 1;
            for (EdgeCursor ec = followers.edges(); ec.ok(); ec.next(), k++) {
                Edge e = ec.edge();
                // The integer division alternates sides and grows the offset. k = 1, 2, 3, 4 gives
                // d = 10, -10, 20, -20.
                double d = ((k + 1) / 2) * SPACING * (k % 2 == 1 ? 1 : -1);
                List moved = new ArrayList();
                for (int i = 0; i < path.length; i++) {
                    moved.add(new Point2(path[i].x + nx * d, path[i].y + ny * d));
                }
                // Only the two ends are pulled back onto their node sides. Inner bends keep the
                // full offset.
                moved.set(0, onSide(graph, rep.source(), s, (Point2) moved.get(0)));
                moved.set(path.length - 1, onSide(graph, rep.target(), t, (Point2) moved.get(path.length - 1)));
                // A follower running the other way gets the points in reverse, so its path starts
                // at its own source.
                if (e.source() != rep.source()) {
                    java.util.Collections.reverse(moved);
                }
                graph.setPath(e, moved);
            }
        }

        /** The moved end p of an end on a side of n: back on that side, within its length. */
        private static Point2 onSide(LayoutGraph graph, Node n, Point2 end, Point2 p) {
            double x = graph.getX(n), y = graph.getY(n), w = graph.getWidth(n), h = graph.getHeight(n);
            // A top or bottom end, within 1e-6, keeps its y, and its x is clamped to [x, x + w].
            // Left and right ends are handled the same way in y. An end on no side keeps the moved
            // point.
            if (Math.abs(end.y - y) < 1e-6 || Math.abs(end.y - y - h) < 1e-6) {
                return new Point2(Math.max(x, Math.min(x + w, p.x)), end.y);
            }
            if (Math.abs(end.x - x) < 1e-6 || Math.abs(end.x - x - w) < 1e-6) {
                return new Point2(end.x, Math.max(y, Math.min(y + h, p.y)));
            }
            return p;
        }
    }
}
