package dalrarel.layout.organic;

/**
 * Options of the organic layout. The organic classes read its guard flags, which stay 0.
 */
public class LayoutOptions {
    // Flags of the obfuscated callers; they stay 0.
    public static int FLAG;
    public static int flags;
}
