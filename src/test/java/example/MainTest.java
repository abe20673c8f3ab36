/*
 * Holds the helpers the other job tests use, plus tests of Main's distort job and of its refusals.
 * runArgs writes the graph lines to a temporary file and calls Main.run with the job name, the
 * file path and any further arguments. It returns the printed text, with "status N: " put in front
 * when the run fails. values pulls the numbers out of one output line, so tests can check boxes
 * and edge points by name.
 */
package example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class MainTest {
    /** Runs the example on a graph file with the given lines; returns its output. */
    static String run(String job, String... lines) throws IOException {
        return runArgs(new String[] {job}, lines);
    }

    static String runArgs(String[] jobAndArgs, String... lines) throws IOException {
        // The file is deleted when the JVM exits, so each run leaves no graph behind.
        File f = File.createTempFile("graph", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), String.join("\n", lines).getBytes("UTF-8"));
        // Main.run takes the job first and the graph file second, then the job's own arguments.
        // For example, {"orient", "90"} becomes {"orient", path, "90"}.
        String[] args = new String[jobAndArgs.length + 1];
        args[0] = jobAndArgs[0];
        args[1] = f.getPath();
        System.arraycopy(jobAndArgs, 1, args, 2, jobAndArgs.length - 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream autoflushes and uses UTF-8 so that the bytes read back below decode the same
        // way.
        int status = Main.run(args, new PrintStream(out, true, "UTF-8"));
        String text = out.toString("UTF-8");
        return status == 0 ? text : "status " + status + ": " + text;
    }

    /** The numbers of the output line that starts with the given words. */
    static double[] values(String output, String start) {
        for (String line : output.split("\n")) {
            if (line.startsWith(start + " ")) {
                // Splitting on spaces and commas also flattens "x,y" edge points into plain
                // numbers. The first line that matches wins.
                String[] f = line.substring(start.length() + 1).trim().split("[ ,]");
                double[] v = new double[f.length];
                for (int i = 0; i < f.length; i++) {
                    v[i] = Double.parseDouble(f[i]);
                }
                return v;
            }
        }
        // Fails the test with the whole output when no line has the given start.
        throw new AssertionError("no line " + start + " in " + output);
    }

    @Test
    void distortMovesNodesInsideTheInnerLimitToTwiceTheirDistance() throws IOException {
        String out = run("distort", "node a 10 10 0 0", "node b 10 10 60 40", "node c 10 10 100 100", "edge a b");
        // the centre of the bounding box (0,0)-(110,110) is (55,55); b's corner is 15 away from it
        double[] b = values(out, "b");
        // Doubling b's offset (5,-15) from the centre (55,55) gives (10,-30), so b's corner moves
        // to (65,25).
        assertEquals(65, b[0], 1e-9);
        assertEquals(25, b[1], 1e-9);
        double[] ab = values(out, "a b");
        // The edge line a b holds two x,y points, four numbers in all.
        assertEquals(4, ab.length);
    }

    @Test
    void badJobsFilesAndLinesAreRefused() throws IOException {
        assertTrue(run("nojob", "node a 1 1").startsWith("status 2: unknown job"));
        // The edge names x, a node that was never declared, so the second line is refused.
        assertTrue(run("distort", "node a 1 1", "edge a x").startsWith("status 2: cannot read line 2"));
        // A file that cannot be found also ends with status 2.
        assertEquals(2, Main.run(new String[] {"distort", "/no/such/file"}, new PrintStream(new ByteArrayOutputStream())));
    }

    @Test
    void badJobArgumentsAndRefusedGraphsEndInOneLine() throws IOException {
        // The job's argument is not a number, so the run fails with the parse message on one line.
        assertEquals("status 2: cannot run orient: For input string: \"abc\"\n",
                runArgs(new String[] {"orient", "abc"}, "node a 1 1"));
        assertEquals("status 2: cannot run tree: Graph is not a tree\n",
                run("tree", "node a 1 1", "node b 1 1", "node c 1 1", "edge a b", "edge b c", "edge c a"));
    }
}
