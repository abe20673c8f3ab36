package dalrarel.layout.router;

import app.collections.NodeList2;

/**
 * What lies on the four sides of a node or of a sight. For a node: the sights beside each of its
 * sides. For a sight: the node that bounds it on each side (a horizontal sight has top and bottom,
 * a vertical one left and right).
 */
class EdgeSights {
    /**
     * The lists start empty, so a side with nothing beside it reads as an empty list.
     */
    final NodeList2 top = new NodeList2();
    final NodeList2 bottom = new NodeList2();
    final NodeList2 left = new NodeList2();
    final NodeList2 right = new NodeList2();
}
