/**
 * Sine and cosine of a heading in degrees, as fixed point with 1024 standing for 1.
 */
public final class Trig {

    /**
     * Rounds to nearest, half up: sin(90) gives 1024 and sin(30) gives 512.
     */
    public static final int sin(int degrees) {
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 1024 + 0.5);
    }

    public static final int cos(int degrees) {
        return (int) Math.floor(Math.cos(Math.toRadians(degrees)) * 1024 + 0.5);
    }
}
