package layout.partition;

/**
 * Side arithmetic of the port stages.
 */
public class MathUtil {
    private MathUtil() {
    }

    /**
     * The index of a side flag (1 north, 4 east, 2 south, 8 west give 0, 1, 2, 3; any other value
     * 0), turned by the given number of quarter turns.
     */
    public static int rotate(byte side, int quarters) {
        // West (8) turned by 2 gives (3 + 2) & 3 = 1, east. Negative turns wrap: west turned by -1
        // gives 2.
        int index;
        switch (side) {
            case 4:
                index = 1;
                break;
            case 2:
                index = 2;
                break;
            case 8:
                index = 3;
                break;
            default:
                // North (1) and any unknown value both give 0.
                index = 0;
                break;
        }
        return (index + quarters) & 3;
    }
}
