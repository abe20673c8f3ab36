package dalrarel.graph.layout.orthogonal.embedding;

/**
 * Moves a segment all the way to the side that pulls harder, which shortens the weighted length
 * of its edges most; on a tie it stays.
 */
public class ContentFittable implements PriorityAlgorithm {
    public double place(double lowest, double highest, double current, double pullBack, double pullAhead) {
        // A higher pull ahead goes to the high end; equal pulls, both zero included, keep current.
        if (pullAhead > pullBack) {
            return highest;
        }
        if (pullBack > pullAhead) {
            return lowest;
        }
        return current;
    }
}
