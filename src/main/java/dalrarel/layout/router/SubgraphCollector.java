package dalrarel.layout.router;

/**
 * Settings of the routers.
 */
public class SubgraphCollector {
    // Flags of the obfuscated callers; they stay 0.
    public static int FLAG;
    public static int flag;
}
