package dalrarel.layout.router;

import java.util.IdentityHashMap;

/**
 * A map from sights to the nodes that stand for them in a helper graph (the sight graph, or the
 * first slot of each sight in a matching graph).
 */
class SightNodeMap extends IdentityHashMap {
}
