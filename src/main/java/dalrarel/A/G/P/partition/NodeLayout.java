package dalrarel.A.G.P.partition;

/**
 * A cell of the partition as a node of the search graph ({@link Graph}): its box, and its two
 * endpoints, the low corner (source side) and the high corner (target side).
 */
public class NodeLayout {
    private final GridConfigurable cell;
    private final Graph graph;
    private final Endpoint source;
    private final Endpoint target;

    NodeLayout(GridConfigurable cell, Graph graph) {
        this.cell = cell;
        this.graph = graph;
        // Each cell has exactly these two endpoints, so endpoint() returns the same objects on
        // every call.
        this.source = new Endpoint(this, true);
        this.target = new Endpoint(this, false);
    }

    public GridConfigurable getCell() {
        return cell;
    }

    public Graph getGraph() {
        return graph;
    }

    public double getMinX() {
        return cell.getMinX();
    }

    public double getMinY() {
        return cell.getMinY();
    }

    public double getMaxX() {
        return cell.getMaxX();
    }

    public double getMaxY() {
        return cell.getMaxY();
    }

    public Endpoint endpoint(Side side) {
        // Any side other than SOURCE, null included, gives the target endpoint.
        return side == Side.SOURCE ? source : target;
    }

    /** The two sides of a cell. */
    public static final class Side {
        public static final Side SOURCE = new Side();
        public static final Side TARGET = new Side();

        /**
         * With a private constructor, SOURCE and TARGET are the only instances, so sides can be
         * compared with ==.
         */
        private Side() {
        }
    }
}
