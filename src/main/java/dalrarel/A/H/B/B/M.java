package dalrarel.A.H.B.B;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The creation properties of the element being read: what readers and listeners learn before
 * and while its node or edge is made (such as group marks or the ports of a node). Looked up
 * under this class in the read context; emptied for each node and edge element.
 */
public class M extends HashMap {
    /**
     * Whether the flag is set: a key that is the name, or ends with "." and the name, maps to
     * Boolean.TRUE.
     */
    public boolean isSet(String name) {
        // A key matches by its whole string or by its end after a dot, so "a.b.group" and "group"
        // both set "group" but "xgroup" does not. A value other than Boolean.TRUE never counts.
        for (Iterator it = entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            String key = String.valueOf(e.getKey());
            if ((key.equals(name) || key.endsWith("." + name)) && Boolean.TRUE.equals(e.getValue())) {
                return true;
            }
        }
        return false;
    }
}
