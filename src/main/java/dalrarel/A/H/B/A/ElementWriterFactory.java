package dalrarel.A.H.B.A;

/** Adds the data writers of a write run, when the run starts. */
public interface ElementWriterFactory {
    /**
     * Called with the run's registrar; it may add any number of writers, each with its scope.
     */
    void register(ElementWriterRegistrar registrar);
}
