package dalrarel.graph.layout.organic.force;

import java.util.ArrayList;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import dalrarel.graph.util.SeededRandom;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * A force layout: in each round, every pair of nodes pushes apart (repulsion factor times the
 * square of the preferred distance over the clearance between the nodes) and every edge pulls its
 * ends together (attraction factor times the square of their distance over the preferred
 * distance). A node moves by its force, at most the temperature (the temperature of the settings
 * times the size of the drawing, the preferred distance times the root of the node count), and less
 * by its weight; the constraints limit the steps, given to them in units of the temperature; then
 * the modifiers run. The temperature falls from the initial to the final value of the settings.
 */
public class ForceLayouter {
    private final boolean randomStart;
    private Schedule schedule = new Schedule();
    private ForceSettings settings = new ForceSettings();
    private boolean deterministic;
    private double minDistance = 10;
    private double preferredDistance = 40;
    private final List initializers = new ArrayList();
    private final List modifiers = new ArrayList();
    private final List constraints = new ArrayList();

    /** With randomStart, the nodes start at random places; else where they are. */
    public ForceLayouter(boolean randomStart) {
        this.randomStart = randomStart;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    /** Whether a run makes a fixed number of rounds with fixed random numbers. */
    public void setDeterministic(boolean deterministic) {
        this.deterministic = deterministic;
    }

    public void setSettings(ForceSettings settings) {
        this.settings = settings;
    }

    public Object getSettings() {
        return settings;
    }

    public ForceSettings getCurrentSettings() {
        return settings;
    }

    public void addInitializer(ForceModifier initializer) {
        initializers.add(initializer);
    }

    public void addModifier(ForceModifier modifier) {
        modifiers.add(modifier);
    }

    public void removeModifier(ForceModifier modifier) {
        modifiers.remove(modifier);
    }

    public void addConstraint(ForceConstraint constraint) {
        constraints.add(constraint);
    }

    public void removeConstraint(ForceConstraint constraint) {
        constraints.remove(constraint);
    }

    /** The clearance below which two nodes push apart at full strength. */
    public void setMinDistance(double minDistance) {
        this.minDistance = minDistance;
    }

    /** The length the edges tend to. */
    public void setPreferredDistance(double preferredDistance) {
        this.preferredDistance = preferredDistance;
    }

    public void doLayoutCore(LayoutGraph graph) {
        // An empty graph is left untouched.
        if (graph.isEmpty()) {
            return;
        }
        // A fixed seed makes deterministic runs repeatable.
        SeededRandom random = new SeededRandom(deterministic ? 42 : System.nanoTime());
        Node[] nodes = graph.getNodeArray();
        ForceState state = new ForceState(graph);
        ForceContext context = new ForceContext();
        // With preferred distance 40 and 16 nodes the extent is 160. A random start spreads the
        // nodes over a square of that side around the origin.
        double extent = preferredDistance * Math.sqrt(nodes.length);
        if (randomStart) {
            for (int i = 0; i < nodes.length; i++) {
                state.getForce(nodes[i]).setPosition((random.nextDouble() - 0.5) * extent,
                        (random.nextDouble() - 0.5) * extent, 0);
            }
        }
        // Initializers run once, after any random start and before the first round.
        for (int i = 0; i < initializers.size(); i++) {
            ((ForceModifier) initializers.get(i)).apply(context, state);
        }
        List ordered = new ArrayList(constraints);
        // List.sort is stable, so limits of one type keep the order they were added in.
        ordered.sort((a, b) -> Integer.compare(((ForceConstraint) a).getType(), ((ForceConstraint) b).getType()));
        // Time limit / 10 rounds, kept between 20 and 300. For example 1000 gives 100 rounds, 100
        // gives 20, and 5000 gives 300.
        int rounds = (int) Math.max(20, Math.min(300, settings.getTimeLimit() / 10));
        long end = System.currentTimeMillis() + settings.getTimeLimit();
        double[] fx = new double[nodes.length];
        double[] fy = new double[nodes.length];
        for (int round = 0; round < rounds; round++) {
            // Deterministic runs ignore the clock and always make every round.
            if (!deterministic && System.currentTimeMillis() > end) {
                break;
            }
            // Progress is 0 in the first round and 1 in the last.
            context.progress = rounds > 1 ? round / (double) (rounds - 1) : 1;
            // Linear from initial to final. Initial 0.5, final 0.1 and extent 160 give 48 at
            // progress 0.5.
            state.temperature = (settings.getInitialTemperature()
                    + (settings.getFinalTemperature() - settings.getInitialTemperature()) * context.progress) * extent;
            forces(graph, nodes, state, random, fx, fy);
            double maxStep = state.temperature;
            for (int i = 0; i < nodes.length; i++) {
                ForceState.NodeForce f = state.getForce(nodes[i]);
                double len = Math.sqrt(fx[i] * fx[i] + fy[i] * fy[i]);
                // The force is clamped to maxStep and then scaled by 1 - weight. A weight of 1 or
                // more gives no move.
                double scale = (len > maxStep ? maxStep / len : 1) * (1 - Math.min(1, f.getWeight()));
                // the limits see the step in units of the longest step of the round
                ForceValue step = maxStep == 0 ? new ForceValue(0, 0)
                        : new ForceValue(fx[i] * scale / maxStep, fy[i] * scale / maxStep);
                // Constraints are skipped when the weight already makes the step zero.
                if (f.getWeight() < 1) {
                    LayoutItem item = new LayoutItem(nodes[i], state);
                    for (int c = 0; c < ordered.size(); c++) {
                        ForceConstraint constraint = (ForceConstraint) ordered.get(c);
                        if (constraint.isActive(context.progress)) {
                            double sx = step.getX();
                            double sy = step.getY();
                            Displacement limited = constraint.getForce().applyLimit(item, context, step);
                            double w = constraint.effectiveWeight(context.progress);
                            // Moves the step toward the limited step by the fraction w; w 1 takes
                            // the limit outright.
                            step.set(sx + (limited.getX() - sx) * w, sy + (limited.getY() - sy) * w);
                        }
                    }
                }
                // Turns the step back from units of maxStep into a distance.
                f.setPosition(f.getX() + step.getX() * maxStep, f.getY() + step.getY() * maxStep, 0);
                // The step holds the actual move of this round, for the modifiers.
                state.getStep(nodes[i]).set(step.getX() * maxStep, step.getY() * maxStep);
            }
            for (int i = 0; i < modifiers.size(); i++) {
                ((ForceModifier) modifiers.get(i)).apply(context, state);
            }
        }
        for (int i = 0; i < nodes.length; i++) {
            ForceState.NodeForce f = state.getForce(nodes[i]);
            // Positions in the state are node centres.
            graph.setCenter(nodes[i], f.getX(), f.getY());
        }
    }

    private void forces(LayoutGraph graph, Node[] nodes, ForceState state, SeededRandom random, double[] fx,
            double[] fy) {
        double pd = preferredDistance;
        // The arrays are reused across rounds and must start at zero.
        for (int i = 0; i < nodes.length; i++) {
            fx[i] = 0;
            fy[i] = 0;
        }
        for (int i = 0; i < nodes.length; i++) {
            ForceState.NodeForce a = state.getForce(nodes[i]);
            for (int j = i + 1; j < nodes.length; j++) {
                ForceState.NodeForce b = state.getForce(nodes[j]);
                double dx = a.getX() - b.getX();
                double dy = a.getY() - b.getY();
                double d = Math.sqrt(dx * dx + dy * dy);
                // Nodes on one spot would give no direction. A tiny distance and a random angle
                // separate them.
                if (d == 0) {
                    // nodes on one spot leave it in a random direction
                    double angle = random.nextDouble() * 2 * Math.PI;
                    dx = Math.cos(angle);
                    dy = Math.sin(angle);
                    d = 1e-3;
                } else {
                    dx /= d;
                    dy /= d;
                }
                // Clearance is the distance less half the sum of the sizes. The floor of 1e-3
                // keeps overlapping nodes from dividing by zero or a negative value.
                double clearance = Math.max(d - (a.getSize() + b.getSize()) * 0.5, 1e-3);
                double push = schedule.getRepulsionFactor() * pd * pd / clearance;
                if (clearance < minDistance) {
                    push *= 2;
                }
                // dx points from b to a, so i is pushed away from j and j the opposite way.
                fx[i] += dx * push;
                fy[i] += dy * push;
                fx[j] -= dx * push;
                fy[j] -= dy * push;
            }
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (e.isSelfLoop()) {
                continue;
            }
            // Node indices must match the positions of the nodes in getNodeArray, since they index
            // fx and fy.
            int i = e.source().index();
            int j = e.target().index();
            ForceState.NodeForce a = state.getForce(e.source());
            ForceState.NodeForce b = state.getForce(e.target());
            double dx = b.getX() - a.getX();
            double dy = b.getY() - a.getY();
            double d = Math.sqrt(dx * dx + dy * dy);
            // dx is not normalized, so the force magnitude is factor * d² / pd. With d 80, pd 40
            // and factor 1 that is 160.
            double pull = schedule.getAttractionFactor() * d / pd;
            fx[i] += dx * pull;
            fy[i] += dy * pull;
            fx[j] -= dx * pull;
            fy[j] -= dy * pull;
        }
    }
}
