package dalrarel.core.layout.orthogonal.routing;

import java.util.ArrayList;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeMap;
import dalrarel.core.layout.orthogonal.model.OrthogonalModel;

/**
 * Base of the routers that compute an orthogonal representation through a flow network: a
 * subclass builds the network ({@link #createNetwork}) and reads the flow back as angles and bend
 * labels ({@link #solveNetwork}); {@link #computeRouting} runs both and records on which side each
 * edge bends.
 */
public abstract class ModuleRouter {
    /** Guard flag of the obfuscated subclasses; it stays false. */
    public static boolean flag;

    protected GraphFlags graph;
    protected OrthogonalModel representation;
    protected FlowSolver flowSolver = new FlowSolver();
    /** The cost of network edges that carry no price of their own. */
    protected Integer defaultCost = Integer.valueOf(0);
    /** Only nodes with more than four edges get the structure for bends at the node. */
    protected boolean restrictToHighDegree = true;
    /** Repair rounds of the flow solver for shared capacities. */
    protected int localSearch = 8;
    /** The summed length of all bend labels of the last run, each edge counted once. */
    protected int labelLength;

    // per-run maps from the edges of the graph to network edges, filled by createNetwork
    protected EdgeData lengthEdges;
    protected EdgeData stubEdges;
    protected EdgeData faceEdges;
    protected EdgeData leftBendEdges;
    protected EdgeData rightBendEdges;
    // network edge chains around a node, for the flow solver
    protected EdgeData predecessors;
    protected EdgeData successors;

    /**
     * The cost of the last computeRouting run; it keeps the previous value when labels is null.
     */
    private double cost;

    public void setRepresentation(OrthogonalModel representation) {
        this.representation = representation;
        // graph must be set here before computeRouting, since assignSides walks the edges of
        // graph.
        this.graph = representation.getGraph();
    }

    public OrthogonalModel getRepresentation() {
        return representation;
    }

    public void setRestrictToHighDegree(boolean restrict) {
        this.restrictToHighDegree = restrict;
    }

    public void setLocalSearch(int rounds) {
        this.localSearch = rounds;
    }

    /** The cost of the last flow, the price of all bends. */
    public double getCost() {
        return cost;
    }

    public int getLabelLength() {
        return labelLength;
    }

    /**
     * Builds the flow network of the representation and returns the supply of its source;
     * terminals receives the source and the sink.
     */
    protected abstract int createNetwork(GraphFlags network, EdgeData edgeCosts, ArrayList constraints,
                                         Node[] terminals, NodeMap nodeLabels, ArrayList segmentGroups);

    /** Solves the network, sets the angles of the representation and fills the bend labels. */
    protected abstract double solveNetwork(GraphFlags network, int numberOfLocalSearch, EdgeData edgeCost,
                                           Node[] start, ArrayList skipped, ArrayList segPlaceholders,
                                           EdgeData edgeLabels, NodeMap labels);

    /** Computes the orthogonal representation; the bend label of every edge goes into labels. */
    protected void computeRouting(EdgeData labels) {
        // Without labels nothing is computed, and cost and labelLength keep their previous values.
        if (labels == null) {
            return;
        }
        // Each run builds a fresh network, so network edges from an earlier run are never reused.
        GraphFlags network = new GraphFlags();
        EdgeData costs = network.createEdgeMap();
        ArrayList constraints = new ArrayList();
        Node[] terminals = new Node[2];
        NodeMap nodeLabels = network.createNodeMap();
        ArrayList groups = new ArrayList();
        // labelLength is reset before the network is built, so a run starts counting from zero.
        labelLength = 0;
        createNetwork(network, costs, constraints, terminals, nodeLabels, groups);
        // Arguments bind by position: constraints arrive as skipped, groups as segPlaceholders,
        // and nodeLabels as labels.
        cost = solveNetwork(network, localSearch, costs, terminals, constraints, groups, labels, nodeLabels);
        assignSides(representation, labels);
    }

    /**
     * Records for every edge whose side is not set yet on which side it bends: 0 straight, 1 only
     * left ('&gt;'), 2 only right ('&lt;'), 3 both.
     */
    protected void assignSides(OrthogonalModel model, EdgeData edgeData) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // -1 marks an unset side; sides set earlier are kept.
            if (model.getSide(e) != -1) {
                continue;
            }
            String label = (String) edgeData.get(e);
            int side = 0;
            // A missing label counts as straight. The label "<<>" has both characters and gives 3.
            if (label != null) {
                if (label.indexOf('>') >= 0) {
                    side |= 1;
                }
                if (label.indexOf('<') >= 0) {
                    side |= 2;
                }
            }
            model.setSide(e, side);
        }
    }

    /** Appends the character count times. */
    protected void append(StringBuffer sb, int count, char c) {
        // A count of zero or less appends nothing.
        for (int i = 0; i < count; i++) {
            sb.append(c);
        }
    }
}
