package dalrarel.A.G.P.partition;

import java.util.List;

import dalrarel.graph.geom.NodeRectangle;

/**
 * A partition of a routing area into cells around obstacles: the queries the path search makes.
 */
public interface Partition {
    /**
     * The path search passes a list of Obstacle and bounds that hold all of them plus a margin.
     */
    void initialize(List obstacles, NodeRectangle bounds);

    /** The leaf cells next to the cell. */
    List getNeighbors(GridConfigurable cell);

    /** The obstacles that cover the leaf cell. */
    List getObstacles(GridConfigurable cell);

    /** The leaf cells the obstacle covers. */
    List getCellsForObstacle(Obstacle obstacle);

    List getLeafCells(NodeRectangle rect);

    NodeRectangle getBounds();

    /**
     * The path search calls this when it is disposed.
     */
    void clear();
}
