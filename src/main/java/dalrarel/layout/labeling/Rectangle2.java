package dalrarel.layout.labeling;

import dalrarel.graph.layout.DefaultNodeLayout;

/**
 * A node box given by its upper-left corner and its size.
 */
public class Rectangle2 extends DefaultNodeLayout {
    public Rectangle2(double x, double y, double width, double height) {
        // The last two values are the width and the height, not the lower-right corner.
        super(x, y, width, height);
    }
}
