package dalrarel.A.H.B.A;

/**
 * Writes objects of the kinds it knows (the item of the event) as XML at the writer's current
 * place, and marks the event handled; an object of another kind is left alone.
 */
public interface ElementWriter {
    /**
     * Must call setHandled(true) once it has written the item; otherwise the next writer is asked.
     */
    void writeResource(WriteEvent event) throws WriteException;
}
