package dalrarel.layout.labeling;

/**
 * Rates the label candidates for a labeling algorithm.
 */
public interface LabelCostProvider {
    /**
     * The worth of the candidate, from 0 to 1: of the candidates that are equally free of
     * overlaps, the labeler takes the one with the highest value.
     */
    double getCost(LabelCandidate candidate);
}
