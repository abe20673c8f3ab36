package dalrarel.dropsupport;

import java.awt.Graphics2D;
import java.awt.Image;

/**
 * A node realizer that draws its node as an image scaled into the box; without an image it
 * draws the box as a plain rectangle.
 */
public class ImageNodeRealizer extends ShapeNodeRealizer {
    private Image image;

    public ImageNodeRealizer() {
    }

    /** A copy of the given realizer, with its image when it is an image realizer. */
    public ImageNodeRealizer(NodeRealizer r) {
        super(r);
        if (r instanceof ImageNodeRealizer) {
            // The copy shares the same Image object with the original.
            image = ((ImageNodeRealizer) r).image;
        }
    }

    /**
     * Copies through the constructor, so the image is kept only when the source is an image
     * realizer.
     */
    public NodeRealizer createCopy(NodeRealizer r) {
        return new ImageNodeRealizer(r);
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    protected void paintNode(Graphics2D g) {
        if (image == null) {
            super.paintNode(g);
            return;
        }
        // Each value is rounded separately. For example, x 0.4 with width 10.4 draws from 0, 10
        // wide.
        g.drawImage(image, (int) Math.round(x), (int) Math.round(y), (int) Math.round(width), (int) Math.round(height), null);
    }
}
