package dalrarel.graphml.resources;

import org.w3c.dom.Element;

import dalrarel.A.H.B.B.DataReader;
import dalrarel.A.H.B.B.ReadContext;
import dalrarel.A.H.B.B.ReadPrecedence;

/**
 * The common part of the readers of graphics data: a key is recognised by its attr.name. The keys
 * have no defaults, so an element without their data keeps what it has.
 */
abstract class GraphicsReader implements DataReader {
    private final String[] names;
    private final ReadPrecedence precedence;

    GraphicsReader(ReadPrecedence precedence, String[] names) {
        this.precedence = precedence;
        // The array is kept, not copied, so changing it afterwards changes which keys are
        // accepted.
        this.names = names;
    }

    public boolean accepts(Element key) {
        for (int i = 0; i < names.length; i++) {
            // Exact, case-sensitive match against any one of the names.
            if (names[i].equals(key.getAttribute("attr.name"))) {
                return true;
            }
        }
        return false;
    }

    public ReadPrecedence getPrecedence() {
        return precedence;
    }

    public void applyDefault(ReadContext context) {
    }
}
