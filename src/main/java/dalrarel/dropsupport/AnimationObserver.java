package dalrarel.dropsupport;

/**
 * Learns what an animation changes: the realizers it starts and stops changing, the drawables it
 * shows and hides, and when a frame is done.
 */
public interface AnimationObserver {
    /**
     * Node and edge realizers have separate overloads, chosen by the argument's static type.
     */
    void begin(NodeRealizer realizer);

    void end(NodeRealizer realizer);

    void begin(EdgeRealizer realizer);

    void end(EdgeRealizer realizer);

    void attach(Highlight drawable);

    void detach(Highlight drawable);

    /** A frame is computed. */
    void update();
}
