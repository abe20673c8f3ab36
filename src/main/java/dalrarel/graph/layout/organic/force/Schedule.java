package dalrarel.graph.layout.organic.force;

/**
 * How strongly the edges pull and the nodes push in a force layout run.
 */
public class Schedule {
    /**
     * Both default to 1; the setters accept any value, zero and negative ones included.
     */
    private double attractionFactor = 1;
    private double repulsionFactor = 1;

    public double getAttractionFactor() {
        return attractionFactor;
    }

    public void setAttractionFactor(double attractionFactor) {
        this.attractionFactor = attractionFactor;
    }

    public double getRepulsionFactor() {
        return repulsionFactor;
    }

    public void setRepulsionFactor(double repulsionFactor) {
        this.repulsionFactor = repulsionFactor;
    }
}
