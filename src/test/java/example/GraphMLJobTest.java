/*
 * Has the graphml job write a graph in which two nodes share one PNG file and one node has an HTML
 * label. It checks that the shared image appears as a single resource. The written file is then
 * read back: writing it again must give identical text, and a k-shortest-paths run on it must see
 * the same boxes and edges.
 */
package example;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The graphml job, and a GraphML file read by the example. */
class GraphMLJobTest {
    @Test
    void aWrittenFileReadBackIsWrittenTheSameAndSharedImagesAreOneResource() throws IOException {
        File png = File.createTempFile("image", ".png");
        png.deleteOnExit();
        // A 3 by 2 image with one set pixel is enough to produce a valid PNG file.
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(1, 1, 0xFF336699);
        ImageIO.write(image, "png", png);
        String xml = MainTest.run("graphml", "node a 40 40 0 0", "node b 40 40 120 10", "node c 60 30 60 100",
                "image a " + png.getPath(), "image c " + png.getPath(), "text b <html><b>b</b></html>", "edge a b", "edge b c");
        assertTrue(xml.startsWith("<?xml"), xml);
        // Splitting on "Resource id=" leaves one more piece than there are occurrences; exactly
        // one is expected, even though both a and c use the image.
        assertEquals(1, xml.split("Resource id=").length - 1);

        File graphml = File.createTempFile("graph", ".graphml");
        graphml.deleteOnExit();
        Files.write(graphml.toPath(), xml.getBytes("UTF-8"));
        assertEquals(xml, runOn("graphml", graphml.getPath()));
        // the nodes keep their ids and boxes, the edges their ends
        String read = runOn("k-shortest-paths", graphml.getPath(), "a", "c", "1");
        assertArrayEquals(new double[] {120, 10, 40, 40}, MainTest.values(read, "b"), 1e-9);
        assertTrue(read.contains("path a b c "), read);
    }

    static String runOn(String... args) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Main.run must return 0, and the output is decoded as UTF-8, the same encoding used to
        // write the file above.
        assertEquals(0, Main.run(args, new java.io.PrintStream(out, true, "UTF-8")));
        return out.toString("UTF-8");
    }
}
