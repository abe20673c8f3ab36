package dalrarel.layout.distort;

/**
 * Debug state of the distortions: how many were made while debugging is on.
 */
class DistortionState {
    /**
     * A static package field shared by all users; nothing here resets it.
     */
    static int count;
}
