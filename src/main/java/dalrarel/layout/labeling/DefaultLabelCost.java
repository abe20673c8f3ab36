package dalrarel.layout.labeling;

/**
 * The default rating of label candidates: a candidate whose parameter is a ratio along its edge
 * ({@link PositionModel.PositionModelParams}) is worth 1 at the middle of the edge, falling
 * linearly to 0 at either end; every other candidate is worth 1.
 */
public class DefaultLabelCost implements LabelCostProvider {
    public double getCost(LabelCandidate candidate) {
        Object parameter = candidate.getParameter();
        if (parameter instanceof PositionModel.PositionModelParams) {
            double ratio = ((PositionModel.PositionModelParams) parameter).getRatio();
            // Ratio 0.25 gives 0.5, and ratio 0 or 1 gives 0. A ratio outside [0, 1] gives a
            // negative value.
            return 1 - Math.abs(0.5 - ratio) * 2;
        }
        return 1;
    }
}
