package dalrarel.A.H.B.B;

import java.util.HashMap;
import java.util.Map;

/**
 * A read context for one reading step: it sees the run's state, and properties of its own set
 * over those of the run (such as a flag that the realizers read now must not be assigned).
 */
public class ParseContext extends ReadContext {
    /**
     * Shares the run's stacks and node table through the ReadContext copy constructor; only the
     * properties are its own.
     */
    private final ReadContext parent;
    private final Map properties = new HashMap();

    public ParseContext(ReadContext context) {
        super(context);
        parent = context;
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        // A key set here, even to null, hides the parent's value.
        return properties.containsKey(key) ? properties.get(key) : parent.getProperty(key);
    }
}
