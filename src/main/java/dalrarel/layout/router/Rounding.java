/*
 * Scales a number by a power of ten, rounds it to a whole number by the chosen rule, and scales it
 * back, keeping the given decimal places.
 */
package dalrarel.layout.router;

/**
 * Rounds numbers to a count of decimal places.
 */
class Rounding {
    private Rounding() {
    }

    static double roundTo(double d, int places) {
        double f = Math.pow(10, places);
        // Math.round rounds halves up: roundTo(1.25, 1) scales to 12.5, rounds to 13 and returns
        // 1.3.
        return Math.round(d * f) / f;
    }

    static double ceilTo(double d, int places) {
        double f = Math.pow(10, places);
        return Math.ceil(d * f) / f;
    }

    static double floorTo(double d, int places) {
        double f = Math.pow(10, places);
        return Math.floor(d * f) / f;
    }
}
