package dalrarel.A.model.ports;

/**
 * Marks objects that edges can be connected to as ports.
 */
public interface Portable {
}
