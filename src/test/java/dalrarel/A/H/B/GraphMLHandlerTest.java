/*
 * Writes a small view graph to GraphML in memory and reads it into a fresh graph, then compares
 * shapes, colours, labels, coordinates, image pixels, a bend, a port binding and group parents; a
 * second case checks that reading refuses an edge to an undeclared node.
 */
package dalrarel.A.H.B;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import app.collections.Edge;
import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.A.J.Locator;
import dalrarel.A.J.RA;
import dalrarel.dropsupport.EdgeRealizer;
import dalrarel.dropsupport.Graph2D;
import dalrarel.dropsupport.ImageNodeRealizer;
import dalrarel.dropsupport.ShapeNodeRealizer;
import dalrarel.graphml.resources.GraphMLResourceSetup;
import dalrarel.view.realizer.ConstraintSolver;

class GraphMLHandlerTest {
    @Test
    void aSmallGraphComesBackWithItsBoxesLooksRoutesPortsImagesAndGroups() throws Exception {
        Graph2D graph = new Graph2D();
        ConstraintSolver groups = new ConstraintSolver(graph);
        Node g = graph.createNode(new ShapeNodeRealizer(ShapeNodeRealizer.ROUND_RECT));
        Node a = graph.createNode(new ShapeNodeRealizer(ShapeNodeRealizer.ELLIPSE));
        BufferedImage picture = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        // Only pixel (2, 1) is set; the others stay zero, which the pixel checks after reading
        // rely on.
        picture.setRGB(2, 1, 0xFF336699);
        ImageNodeRealizer ir = new ImageNodeRealizer();
        ir.setImage(picture);
        Node b = graph.createNode(ir);
        graph.getRealizer(g).setFrame(-10, -10, 200, 80);
        graph.getRealizer(a).setFrame(0, 0, 40, 30);
        // The colour has alpha 40, so a round trip that dropped alpha would fail the comparison.
        graph.getRealizer(a).setFillColor(new Color(10, 20, 30, 40));
        // The label holds XML markup characters that must come back as plain text.
        graph.getRealizer(a).setLabelText("a <b>");
        graph.getRealizer(b).setFrame(120.5, 5, 30, 20);
        groups.setParentNode(a, g);
        groups.setParentNode(b, g);
        RA port = new RA();
        graph.getRealizer(b).addPort(port);
        port.setLocation(new Locator(-15, 0));
        Edge e = graph.createEdge(a, b);
        EdgeRealizer er = graph.getRealizer(e);
        er.appendBend(60, 50);
        port.bindTargetPort(er);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new GraphMLHandler(new GraphMLResourceSetup()).write(graph, out);
        Graph2D read = new Graph2D();
        // The reading graph gets its own grouping helper, through which the parents are checked
        // after reading.
        ConstraintSolver readGroups = new ConstraintSolver(read);
        new GraphMLHandler(new GraphMLResourceSetup()).read(read, new ByteArrayInputStream(out.toByteArray()));

        assertEquals(3, read.nodeCount());
        assertEquals(1, read.edgeCount());
        NodeCursor nc = read.nodes();
        // The nodes are expected back in creation order: g, a, b.
        Node g2 = nc.node();
        nc.next();
        Node a2 = nc.node();
        nc.next();
        Node b2 = nc.node();
        assertEquals(g2, readGroups.getParentNode(a2));
        assertEquals(g2, readGroups.getParentNode(b2));
        ShapeNodeRealizer ar = (ShapeNodeRealizer) read.getRealizer(a2);
        assertEquals(ShapeNodeRealizer.ELLIPSE, ar.getShapeType());
        assertEquals(new Color(10, 20, 30, 40), ar.getFillColor());
        assertEquals("a <b>", ar.getLabelText());
        assertEquals(120.5, read.getRealizer(b2).getX(), 0);
        Image image = ((ImageNodeRealizer) read.getRealizer(b2)).getImage();
        BufferedImage pixels = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        // The read image may be of any Image type, so it is drawn onto a zeroed 3 by 2 buffer to
        // compare pixels.
        pixels.getGraphics().drawImage(image, 0, 0, null);
        assertEquals(0xFF336699, pixels.getRGB(2, 1));
        assertEquals(0, pixels.getRGB(0, 0));

        EdgeRealizer er2 = read.getRealizer(read.edges().edge());
        assertEquals(1, er2.bendCount());
        assertEquals(60, er2.getBend(0).getX(), 0);
        // The edge must be bound again to the first port of b, and its target point keeps the
        // port's x offset of -15.
        assertSame(read.getRealizer(b2).getPort(0), RA.targetOf(er2));
        assertEquals(-15, er2.getTargetPoint().x, 0);
    }

    @Test
    void anEdgeToAnUnknownNodeIsRefused() {
        // Node x is never declared, so the edge cannot be resolved.
        String xml = "<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\"><graph id=\"G\">"
                + "<node id=\"a\"/><edge source=\"a\" target=\"x\"/></graph></graphml>";
        assertThrows(dalrarel.A.H.B.B.ReadException.class, () -> new GraphMLHandler(new GraphMLResourceSetup())
                .read(new Graph2D(), new ByteArrayInputStream(xml.getBytes("UTF-8"))));
    }
}
