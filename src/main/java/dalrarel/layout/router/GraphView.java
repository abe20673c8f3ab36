package dalrarel.layout.router;

import java.util.IdentityHashMap;

/**
 * The sight each route segment runs in, keyed by the segment object itself (two edges may have equal
 * segments).
 */
class GraphView extends IdentityHashMap {
}
