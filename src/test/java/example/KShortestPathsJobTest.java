/*
 * Runs the k-shortest-paths job from s to t and compares the path lines it prints, in order. paths
 * keeps only the output lines that begin with "path ". With k = 2 the job gives the two shortest
 * paths: s a b t of 1 + 0.5 + 2 = 3.50, then s b t of 2 + 2 = 4. With k = 5 only three lines are
 * expected, ending with s a t of 1 + 5 = 6, so the job prints fewer paths than asked when fewer
 * exist.
 */
package example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class KShortestPathsJobTest {
    /**
     * Keeps the "path " lines in output order, so the assertions also check that the shortest path
     * comes first.
     */
    static List paths(String out) {
        List result = new ArrayList();
        for (String line : out.split("\n")) {
            if (line.startsWith("path ")) {
                result.add(line);
            }
        }
        return result;
    }

    @Test
    void printsTheShortestPathsInOrderAndFewerWhenFewerExist() throws IOException {
        String[] graph = {"node s 10 10", "node a 10 10", "node b 10 10", "node t 10 10",
            "edge s a 1", "edge a t 5", "edge s b 2", "edge b t 2", "edge a b 0.5"};
        assertEquals(List.of("path s a b t length 3.50", "path s b t length 4"),
                paths(MainTest.runArgs(new String[] {"k-shortest-paths", "s", "t", "2"}, graph)));
        assertEquals(List.of("path s a b t length 3.50", "path s b t length 4", "path s a t length 6"),
                paths(MainTest.runArgs(new String[] {"k-shortest-paths", "s", "t", "5"}, graph)));
    }
}
