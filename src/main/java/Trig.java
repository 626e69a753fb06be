/**
 * Sine and cosine of whole degrees from a table, scaled by 10000 (y grows downward on screen).
 */
final class Trig {
    static final int[] sines = new int[360];

    static {
        for (int degree = 0; degree < 360; degree++) {
            sines[degree] = (int) Math.floor(Math.sin(Math.toRadians(degree)) * 10000 + 0.5);
        }
    }

    static int sin(int degree) {
        return sines[degree];
    }

    static int cos(int degree) {
        return sines[(degree + 90) % 360];
    }
}
