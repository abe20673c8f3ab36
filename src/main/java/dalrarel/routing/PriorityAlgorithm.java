package dalrarel.routing;

import java.util.Comparator;

import app.collections.Edge;
import app.collections.EdgeList;

/**
 * Subgraph algorithm that routes the subgraph edges one by one, each on its own route: it leaves
 * them unmarked, so no route is shared. Edges of nodes that send more edges come first.
 */
public class PriorityAlgorithm implements SubgraphAlgorithm {
    private final EdgeList result = new EdgeList();

    public EdgeList getResult() {
        return result;
    }

    public void layout(RoutingContext context) {
        // Cleared so a second layout does not keep the edges of the first.
        result.clear();
        SubgraphCollector harvester = new SubgraphCollector(context.graph(), context.nodeAccess());
        harvester.collect();
        result.addAll(harvester.subgraphs());
        // Released once its subgraphs are copied into the result.
        harvester.release();
        result.sort(new Comparator() {
            public int compare(Object a, Object b) {
                // b before a gives falling out-degree; degrees are never negative, so the
                // subtraction cannot overflow.
                return ((Edge) b).source().outDegree() - ((Edge) a).source().outDegree();
            }
        });
    }
}
