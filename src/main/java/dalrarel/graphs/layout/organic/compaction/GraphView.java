package dalrarel.graphs.layout.organic.compaction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.compaction.LayoutNode;
import dalrarel.layout.labeling.AbstractGroupLayouter;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.organic.AnimatedLayouter;

/**
 * An interactive organic layout engine. A run ({@link #relayout}) takes the nodes of a graph with
 * their current centres; each cycle ({@link #step}) then moves every node a bounded step along
 * the force on it, the negative gradient of the energy (see {@link #getEnergy}): edges pull their
 * ends to the preferred edge length, all nodes push each other apart, and nodes closer than their
 * radii plus the padding push each other out. The bound on the step, the temperature, cools by a
 * fixed factor each cycle; the run ends when it is cold, or earlier when a handler ends it.
 * Handlers ({@link BaseHandler}) are told of the start, of each cycle and of the end of a run.
 * Changes sent through the {@link #getCommandQueue() command queue} take effect at the next cycle.
 */
public class GraphView extends AbstractGroupLayouter {
    /**
     * The run ends once the temperature falls below COLD times its start. With 0.95 that takes 135
     * cycles, since 0.95^135 < 0.001 < 0.95^134, unless a handler ends it earlier.
     */
    private static final double COOLING = 0.95;
    private static final double COLD = 0.001;
    /**
     * Turns a force into a displacement before the temperature clamps it.
     */
    private static final double STEP = 0.1;
    private static final double REPULSION = 0.5;
    private static final double OVERLAP = 4;

    private final List handlers = new ArrayList();
    private final CommandQueue commands = new CommandQueue();
    private volatile boolean runInBackground;
    private volatile boolean interruptible;
    private volatile boolean stopRequested;
    private double spacing = 40;
    private double padding = 10;
    private double scale = 1;

    private LayoutGraph graph;
    private final Map layoutNodes = new LinkedHashMap();
    private final Map edgeWeights = new LinkedHashMap();
    /**
     * The centres before the last cycle, keyed by node; the Interpolator reads them.
     */
    private Map previous = new LinkedHashMap();
    private Run run;
    private volatile long cycles;
    private double startTemperature;
    private double temperature;
    private double lastMove;

    /** A core whose whole runs ({@link #doLayout}) run at low priority when runInBackground is set. */
    public GraphView(boolean runInBackground) {
        this.runInBackground = runInBackground;
    }

    protected boolean canLayoutCore(LayoutGraph g) {
        return g != null;
    }

    /** Lays the graph out in one go: a new run, cycles until it ends or stops, the result written. */
    protected void doLayoutCore(LayoutGraph g) {
        relayout(g);
        // The priority is restored in the finally block, so the caller's thread keeps its own
        // priority even if a cycle throws.
        Thread thread = Thread.currentThread();
        int priority = thread.getPriority();
        if (runInBackground) {
            thread.setPriority(Thread.MIN_PRIORITY);
        }
        try {
            while (isBusy()) {
                // Thread.interrupted clears the flag. When interruptible is off, the flag is left
                // set and the loop goes on.
                if (interruptible && Thread.interrupted()) {
                    stop();
                    break;
                }
                step();
            }
        } finally {
            thread.setPriority(priority);
        }
        // Written even when the run was stopped, so a stopped layout still leaves its partial
        // drawing in the graph.
        writePositions();
    }

    /**
     * Starts a new run on the graph from the centres of its nodes; a run still going is dropped.
     * Returns the run's progress listener, through which the run tells the handlers of its
     * cycles and of its end.
     */
    public synchronized AnimatedLayouter.ProgressListener relayout(LayoutGraph g) {
        graph = g;
        layoutNodes.clear();
        edgeWeights.clear();
        previous.clear();
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            layoutNodes.put(n, new LayoutNode(n, g.getCenterX(n), g.getCenterY(n), g.getWidth(n), g.getHeight(n)));
        }
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            edgeWeights.put(ec.edge(), Double.valueOf(1));
        }
        cycles = 0;
        // Set to MAX_VALUE so that a threshold check made before the first cycle can never end the
        // run.
        lastMove = Double.MAX_VALUE;
        // Sets the longest first step, e.g. spacing 40 and scale 1 give 40. Clamping to at least 1
        // keeps the end test meaningful at zero spacing.
        startTemperature = Math.max(1, spacing * scale);
        temperature = startTemperature;
        stopRequested = false;
        run = new Run();
        // Handlers are told only after the new run is fully set up, so getQuality in onStart
        // already measures the new nodes.
        BaseHandler[] hs = handlerArray();
        for (int i = 0; i < hs.length; i++) {
            hs[i].onStart(this, g);
        }
        return run;
    }

    /**
     * One cycle of the run: the queued commands take effect, then every node moves along its
     * force, by at most the temperature. A stopped run goes on again; an ended one does nothing.
     */
    public synchronized void step() {
        if (graph == null || run.finished) {
            return;
        }
        // Clearing the flag lets a stopped run go on, and stop() has no effect on steps made by
        // hand.
        stopRequested = false;
        // Commands take effect before the forces are computed, so a moved node or a new weight
        // already counts in this cycle.
        commands.applyAll();
        // All forces are taken from the positions before any node moves, so the order of the nodes
        // does not change the result.
        Map forces = forces();
        previous = new LinkedHashMap();
        double max = 0;
        for (Iterator it = layoutNodes.values().iterator(); it.hasNext(); ) {
            LayoutNode ln = (LayoutNode) it.next();
            previous.put(ln.getNode(), new Point2(ln.getX(), ln.getY()));
            double[] f = (double[]) forces.get(ln);
            double dx = STEP * f[0];
            double dy = STEP * f[1];
            double len = Math.sqrt(dx * dx + dy * dy);
            // Clamps the step to the temperature. At temperature 40, a force of (500, 0) gives a
            // step of 50, which becomes 40.
            if (len > temperature) {
                dx *= temperature / len;
                dy *= temperature / len;
                len = temperature;
            }
            ln.setPosition(ln.getX() + dx, ln.getY() + dy);
            max = Math.max(max, len);
        }
        lastMove = max;
        temperature *= COOLING;
        cycles++;
        // Handlers run here while the view's lock is held; one may call finishRun or stop.
        run.onProgress(cycles);
        // A handler may already have ended the run in onCycle; this check keeps onFinished from
        // being sent twice.
        if (temperature < COLD * startTemperature && !run.finished) {
            run.onFinished();
        }
    }

    /** The force on every layout node, as {x, y}: the negative gradient of {@link #getEnergy}. */
    private Map forces() {
        Map forces = new LinkedHashMap();
        LayoutNode[] ln = nodeArray();
        for (int i = 0; i < ln.length; i++) {
            forces.put(ln[i], new double[2]);
        }
        // Computed once per cycle from the current radii, so radius commands change the repulsion
        // too.
        double repulsion = repulsion(ln);
        for (int i = 0; i < ln.length; i++) {
            for (int j = i + 1; j < ln.length; j++) {
                double dx = ln[j].getX() - ln[i].getX();
                double dy = ln[j].getY() - ln[i].getY();
                double d = Math.sqrt(dx * dx + dy * dy);
                // Zero distance has no direction. For j - i = 1, the offset is (0.01, 0.01) and d
                // ≈ 0.0141; i is pushed towards -x,-y and j the other way. The node positions are
                // not changed.
                if (d == 0) {
                    // coinciding nodes are told apart by their order
                    dx = 0.01 * (j - i);
                    dy = 0.01;
                    d = Math.sqrt(dx * dx + dy * dy);
                }
                // push apart: repulsion w_i w_j R / d, and the overlap term where d < min distance
                double push = ln[i].getWeight() * ln[j].getWeight() * repulsion / (d * d);
                double min = ln[i].getRadius() + ln[j].getRadius() + padding;
                if (d < min) {
                    push += OVERLAP * (min - d);
                }
                // The forces are equal and opposite: i moves away from j and j away from i.
                add(forces, ln[i], -push * dx / d, -push * dy / d);
                add(forces, ln[j], push * dx / d, push * dy / d);
            }
        }
        for (Iterator it = edgeWeights.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            Edge e = (Edge) entry.getKey();
            LayoutNode s = getLayoutNode(e.source());
            LayoutNode t = getLayoutNode(e.target());
            // Self-loops and edges with an end outside the run exert no pull.
            if (s == null || t == null || s == t) {
                continue;
            }
            double dx = t.getX() - s.getX();
            double dy = t.getY() - s.getY();
            double d = Math.sqrt(dx * dx + dy * dy);
            if (d == 0) {
                continue;
            }
            // Positive when the edge is longer than preferred, pulling s towards t; negative
            // pushes them apart. Parallel edges each pull.
            double pull = ((Double) entry.getValue()).doubleValue() * (d - preferredLength(s, t));
            add(forces, s, pull * dx / d, pull * dy / d);
            add(forces, t, -pull * dx / d, -pull * dy / d);
        }
        return forces;
    }

    /**
     * The strength R of the repulsion: REPULSION times the cube of a typical preferred edge
     * length (the spacing plus the mean diameter of the nodes).
     */
    private double repulsion(LayoutNode[] ln) {
        double radii = 0;
        for (int i = 0; i < ln.length; i++) {
            radii += ln[i].getRadius();
        }
        // An empty run adds no diameter. For spacing 40, scale 1 and radii 10 and 20, length = 40
        // + 30 = 70 and R = 0.5 · 70³ = 171500.
        double length = spacing * scale + (ln.length == 0 ? 0 : 2 * radii / ln.length);
        return REPULSION * length * length * length;
    }

    private static void add(Map forces, LayoutNode n, double fx, double fy) {
        double[] f = (double[]) forces.get(n);
        f[0] += fx;
        f[1] += fy;
    }

    /** The preferred distance of the centres of adjacent nodes: the spacing between their circles. */
    private double preferredLength(LayoutNode s, LayoutNode t) {
        return spacing * scale + s.getRadius() + t.getRadius();
    }

    /**
     * The energy of the current drawing, which each cycle lowers: for each edge, weight times
     * half the squared difference of its length and the preferred length; for each pair of
     * nodes, the repulsion over their distance and, where they are closer than their radii plus
     * the padding, twice the squared shortfall.
     */
    public synchronized double getEnergy() {
        LayoutNode[] ln = nodeArray();
        double repulsion = repulsion(ln);
        double energy = 0;
        for (int i = 0; i < ln.length; i++) {
            for (int j = i + 1; j < ln.length; j++) {
                double d = Point2.distance(ln[i].getX(), ln[i].getY(), ln[j].getX(), ln[j].getY());
                // The distance is clamped to 0.01 so coinciding nodes give a finite energy.
                energy += ln[i].getWeight() * ln[j].getWeight() * repulsion / Math.max(d, 0.01);
                double min = ln[i].getRadius() + ln[j].getRadius() + padding;
                if (d < min) {
                    energy += 0.5 * OVERLAP * (min - d) * (min - d);
                }
            }
        }
        for (Iterator it = edgeWeights.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            Edge e = (Edge) entry.getKey();
            LayoutNode s = getLayoutNode(e.source());
            LayoutNode t = getLayoutNode(e.target());
            if (s != null && t != null && s != t) {
                double d = Point2.distance(s.getX(), s.getY(), t.getX(), t.getY()) - preferredLength(s, t);
                energy += 0.5 * ((Double) entry.getValue()).doubleValue() * d * d;
            }
        }
        return energy;
    }

    /** A measure in (0, 1] that grows as the energy falls: 1 / (1 + energy / spacing^2). */
    public double getQuality() {
        // E.g. energy 1600 with spacing 40 gives 0.5. Repulsion is positive for any two nodes, so
        // a run with two or more nodes scores below 1.
        double unit = Math.max(1, spacing * scale);
        return 1 / (1 + getEnergy() / (unit * unit));
    }

    private LayoutNode[] nodeArray() {
        return (LayoutNode[]) layoutNodes.values().toArray(new LayoutNode[layoutNodes.size()]);
    }

    private BaseHandler[] handlerArray() {
        // A snapshot, so handlers can be added during a notification, and handlers are called
        // without holding this lock.
        synchronized (handlers) {
            return (BaseHandler[]) handlers.toArray(new BaseHandler[handlers.size()]);
        }
    }

    /** Adds a handler; it takes the place of a handler of the same class. */
    public void addHandler(BaseHandler handler) {
        synchronized (handlers) {
            for (int i = 0; i < handlers.size(); i++) {
                // Only the exact class counts; a subclass is a different handler. A replaced
                // handler keeps its place in the order.
                if (handlers.get(i).getClass() == handler.getClass()) {
                    handlers.set(i, handler);
                    return;
                }
            }
            handlers.add(handler);
        }
    }

    /** Ends the run as done: its handlers are told, and further steps do nothing. */
    public void finishRun() {
        // When called from a handler inside step, step's own check stops a second notification.
        if (run != null && !run.finished) {
            run.onFinished();
        }
    }

    /** Stops a whole layout between two cycles; {@link #step} goes on from there. */
    public void stop() {
        // Only a flag: the doLayoutCore loop sees it through isBusy, and the next step clears it.
        stopRequested = true;
    }

    /** Whether a run is loaded, so that it can go on by steps. */
    public boolean isCoreReady() {
        return graph != null;
    }

    /** Whether a run is loaded that has neither ended nor been stopped. */
    public boolean isBusy() {
        return run != null && !run.finished && !stopRequested;
    }

    /** Whether the run has been stopped before its end. */
    public boolean isPaused() {
        return run != null && !run.finished && stopRequested;
    }

    /** Applies the queued commands now and writes the current drawing into the run's graph. */
    public void flush() {
        commands.applyAll();
        writePositions();
    }

    /** Writes the sizes and centres of the layout nodes into the run's graph. */
    public void writePositions() {
        writePositionsTo(graph);
    }

    /** Writes the sizes and centres of the layout nodes that belong to the given graph into it. */
    public synchronized void writePositionsTo(LayoutGraph g) {
        if (g == null) {
            return;
        }
        for (Iterator it = layoutNodes.values().iterator(); it.hasNext(); ) {
            LayoutNode ln = (LayoutNode) it.next();
            Node n = ln.getNode();
            // Only nodes belonging to g are written, so a graph other than the run's gets nothing.
            if (n.getGraph() == g) {
                g.setSize(n, ln.getWidth(), ln.getHeight());
                g.setCenter(n, ln.getX(), ln.getY());
            }
        }
    }

    /** Where the node was before the last cycle, or its current centre. */
    Point2 getPreviousPosition(Node n) {
        Point2 p = (Point2) previous.get(n);
        // Before the first cycle, or for a node that has no entry, this gives the current centre;
        // a node not in the run gives null.
        return p != null ? p : getPosition(n);
    }

    /** Drops the run and the handlers. */
    public synchronized void dispose() {
        // With run set to null, isBusy turns false, so a doLayoutCore loop on another thread ends.
        stop();
        graph = null;
        run = null;
        layoutNodes.clear();
        edgeWeights.clear();
        previous.clear();
        synchronized (handlers) {
            handlers.clear();
        }
    }

    public LayoutGraph getGraph() {
        return graph;
    }

    public LayoutNode getLayoutNode(Node n) {
        return (LayoutNode) layoutNodes.get(n);
    }

    /** The centre of the node in the run. */
    public Point2 getPosition(Node n) {
        LayoutNode ln = getLayoutNode(n);
        // A new point each call; changing it does not move the node.
        return ln == null ? null : new Point2(ln.getX(), ln.getY());
    }

    public long getCycleCount() {
        return cycles;
    }

    /** The longest step a node made in the last cycle. */
    public double getLastMove() {
        return lastMove;
    }

    public CommandQueue getCommandQueue() {
        return commands;
    }

    /** The factor by which the drawing's lengths are scaled (see {@link #setScale}). */
    public double getZoom() {
        return scale;
    }

    /** The free space wanted between the circles of adjacent nodes. */
    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    /** The space kept at least between the circles of any two nodes. */
    public void setPadding(double padding) {
        this.padding = padding;
    }

    /** Scales the spacing. */
    public void setScale(double scale) {
        this.scale = scale;
    }

    public void setRunInBackground(boolean runInBackground) {
        this.runInBackground = runInBackground;
    }

    /** Whether interrupting the thread of a whole layout stops it. */
    public void setInterruptible(boolean interruptible) {
        this.interruptible = interruptible;
    }

    /** The progress of one run; it passes each cycle and the end on to the handlers. */
    class Run implements AnimatedLayouter.ProgressListener {
        volatile boolean finished;

        public void onProgress(long currentCycle) {
            BaseHandler[] hs = handlerArray();
            for (int i = 0; i < hs.length; i++) {
                hs[i].onCycle(GraphView.this);
            }
        }

        public void onFinished() {
            finished = true;
            BaseHandler[] hs = handlerArray();
            for (int i = 0; i < hs.length; i++) {
                hs[i].onFinish(GraphView.this);
            }
        }
    }

    /**
     * Changes to the run, kept in order until the next cycle (or {@link GraphView#flush}); any
     * thread may send them. A change to a node or an edge that the run does not hold is dropped.
     */
    public class CommandQueue {
        private final List pending = new ArrayList();

        public void execute(Runnable command) {
            synchronized (pending) {
                pending.add(command);
            }
        }

        void applyAll() {
            Runnable[] todo;
            // Commands are taken under the lock but run outside it. Senders never wait for
            // commands to finish, and a command queued while they run waits for the next cycle.
            synchronized (pending) {
                todo = (Runnable[]) pending.toArray(new Runnable[pending.size()]);
                pending.clear();
            }
            for (int i = 0; i < todo.length; i++) {
                todo[i].run();
            }
        }

        public void setEdgeWeight(final Edge edge, final double weight) {
            execute(new Runnable() {
                public void run() {
                    // Only edges loaded by relayout are kept; a weight for any other edge is
                    // dropped.
                    if (edgeWeights.containsKey(edge)) {
                        edgeWeights.put(edge, Double.valueOf(weight));
                    }
                }
            });
        }

        public void setNodeWeight(Node node, final double weight) {
            execute(new NodeCommand(node) {
                void apply(LayoutNode ln) {
                    ln.setWeight(weight);
                }
            });
        }

        public void setNodeBounds(Node node, final double width, final double height) {
            execute(new NodeCommand(node) {
                void apply(LayoutNode ln) {
                    ln.setSize(width, height);
                }
            });
        }

        public void setNodeWidth(Node node, final double width) {
            execute(new NodeCommand(node) {
                void apply(LayoutNode ln) {
                    ln.setSize(width, ln.getHeight());
                }
            });
        }

        public void setNodeRadius(Node node, final double radius) {
            execute(new NodeCommand(node) {
                void apply(LayoutNode ln) {
                    ln.setRadius(radius);
                }
            });
        }

        /** Moves the node's centre to the given x. */
        public void setNodeX(Node node, final double x) {
            execute(new NodeCommand(node) {
                void apply(LayoutNode ln) {
                    ln.setPosition(x, ln.getY());
                }
            });
        }

        /** Moves the node's centre to the given y. */
        public void setNodeY(Node node, final double y) {
            execute(new NodeCommand(node) {
                void apply(LayoutNode ln) {
                    ln.setPosition(ln.getX(), y);
                }
            });
        }
    }

    /** A change to one layout node. */
    private abstract class NodeCommand implements Runnable {
        private final Node node;

        NodeCommand(Node node) {
            this.node = node;
        }

        /**
         * Looked up when the command runs, not when it was sent; a node the run no longer holds is
         * skipped.
         */
        public void run() {
            LayoutNode ln = getLayoutNode(node);
            if (ln != null) {
                apply(ln);
            }
        }

        abstract void apply(LayoutNode ln);
    }
}
