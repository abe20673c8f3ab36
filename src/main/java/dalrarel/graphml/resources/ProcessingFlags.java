package dalrarel.graphml.resources;

import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.B.ReadContext;

/** Reads flags of read and write runs: properties set to Boolean.TRUE. */
public final class ProcessingFlags {
    private ProcessingFlags() {
    }

    /**
     * Only Boolean.TRUE counts; a missing property, FALSE or the string "true" all read as unset.
     */
    public static boolean isSet(ReadContext context, String key) {
        return Boolean.TRUE.equals(context.getProperty(key));
    }

    public static boolean isSet(WriterContext context, String key) {
        return Boolean.TRUE.equals(context.getProperty(key));
    }
}
