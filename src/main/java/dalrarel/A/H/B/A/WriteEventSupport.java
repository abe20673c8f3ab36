/*
 * Keeps the write listeners in the order they were added, and tells each of them, in that order,
 * that the context's current element is being written.
 */
package dalrarel.A.H.B.A;

import java.util.ArrayList;
import java.util.List;

/** The write listeners of a write run. */
public class WriteEventSupport {
    private final List listeners = new ArrayList();

    public void addWriteListener(WriteListener l) {
        listeners.add(l);
    }

    public void fireElementWriting(WriterContext context) {
        // All listeners of one call share this single event.
        WriteContextEvent e = new WriteContextEvent(this, context);
        for (int i = 0; i < listeners.size(); i++) {
            ((WriteListener) listeners.get(i)).onElementWriting(e);
        }
    }
}
