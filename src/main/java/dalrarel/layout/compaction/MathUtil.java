package dalrarel.layout.compaction;

/**
 * Arithmetic of the force models.
 */
public class MathUtil {
    private MathUtil() {
    }

    /** base to the power of a whole exponent (1 for exponents below 1). */
    public static double power(double base, int exponent) {
        double result = 1;
        for (int i = 0; i < exponent; i++) {
            result *= base;
        }
        return result;
    }
}
