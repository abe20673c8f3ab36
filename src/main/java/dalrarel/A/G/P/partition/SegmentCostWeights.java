package dalrarel.A.G.P.partition;

/**
 * The weights of the path search costs. A path costs its length, plus for each bend the bend cost
 * and for each crossing with an edge routed before the crossing cost, both times the unit of
 * {@link GridConfigurable#getCostUnit()}. The penalty weight is the cost of the minimal edge
 * distance penalty stage ({@link MinEdgeDistPenalty}); it is 0, so that stage is off.
 */
public class SegmentCostWeights {
    private double bendCost = 3.0;
    private double crossingCost = 1.0;
    private double penalty;

    public double getBendCost() {
        return bendCost;
    }

    public void setBendCost(double bendCost) {
        this.bendCost = bendCost;
    }

    public double getCrossingCost() {
        return crossingCost;
    }

    public void setCrossingCost(double crossingCost) {
        this.crossingCost = crossingCost;
    }

    public double getPenalty() {
        return penalty;
    }
}
