package dalrarel.A.H.B.A;

import java.util.ArrayList;
import java.util.List;

import dalrarel.A.H.B.ElementNames;

/** Collects the data writers of a write run, each for a scope. */
public class ElementWriterRegistrar {
    private final WriterContext context;
    /**
     * Parallel lists: the writer and the scope at the same index belong together, so addWriter
     * always adds to both.
     */
    private final List writers = new ArrayList();
    private final List scopes = new ArrayList();

    public ElementWriterRegistrar(WriterContext context) {
        this.context = context;
    }

    public WriterContext getContext() {
        return context;
    }

    /** Adds a writer of data of the elements of the scope ({@link ElementNames}). */
    public void addWriter(ElementSerializer writer, String scope) {
        writers.add(writer);
        scopes.add(scope);
    }

    /**
     * Indexes 0 to size() - 1 are valid for both getWriter and getScope.
     */
    public int size() {
        return writers.size();
    }

    public ElementSerializer getWriter(int index) {
        return (ElementSerializer) writers.get(index);
    }

    public String getScope(int index) {
        return (String) scopes.get(index);
    }
}
