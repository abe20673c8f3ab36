package dalrarel.layout.compaction;

/**
 * One kind of force of the organic engine.
 */
public interface ForceModel {
    /**
     * The force on the node. The engine hands a zeroed vector; the model writes the force into it
     * and returns it.
     */
    Point3 computeForce(LayoutNode node, LayoutGraphInfo info, Vector3 force);
}
