package dalrarel.dropsupport;

/**
 * Base of the calculators that draw bridges where edges cross. A context has one only when it is
 * set as the {@link BridgeCalculatorFactory#KEY_BRIDGE_CALCULATOR} hint.
 */
public abstract class BridgeCalculator {
}
