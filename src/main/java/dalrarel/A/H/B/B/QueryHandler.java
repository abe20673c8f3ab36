package dalrarel.A.H.B.B;

/** Chooses readers for the keys of a document it knows (see {@link QueryInput}). */
public interface QueryHandler {
    /**
     * Sets a handler only for the keys it knows; a handler asked later can check isHandled().
     */
    void onQueryInputHandler(QueryInput input);
}
