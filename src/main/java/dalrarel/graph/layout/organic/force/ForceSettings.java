package dalrarel.graph.layout.organic.force;

/**
 * The time limit and the cooling of a force layout run: the temperature falls evenly from the
 * initial to the final value.
 */
public class ForceSettings {
    /**
     * At the default of 1000 ms a deterministic run makes 100 rounds.
     */
    private long timeLimit = 1000;
    private double initialTemperature = 0.1;
    private double finalTemperature = 0.01;

    /** The time limit in milliseconds; a deterministic run makes one round for each 10 ms. */
    public long getTimeLimit() {
        return timeLimit;
    }

    /**
     * Stored as given, with no check on zero or negative values.
     */
    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    public double getInitialTemperature() {
        return initialTemperature;
    }

    public void setInitialTemperature(double initialTemperature) {
        this.initialTemperature = initialTemperature;
    }

    public double getFinalTemperature() {
        return finalTemperature;
    }

    public void setFinalTemperature(double finalTemperature) {
        this.finalTemperature = finalTemperature;
    }
}
