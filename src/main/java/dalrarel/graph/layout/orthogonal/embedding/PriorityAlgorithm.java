package dalrarel.graph.layout.orthogonal.embedding;

/**
 * Chooses where the compaction puts a segment inside the room it has: between the lowest and the
 * highest coordinate its constraints allow, given how strongly the edges before it and after it
 * pull (their summed weights).
 */
public interface PriorityAlgorithm {
    /**
     * Returns the chosen coordinate for the segment. The result is meant to lie between lowest and
     * highest. current is where the segment is now, and the two pulls are the summed weights
     * before and after it.
     */
    double place(double lowest, double highest, double current, double pullBack, double pullAhead);
}
