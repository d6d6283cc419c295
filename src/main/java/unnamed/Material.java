package unnamed;

/**
 * Material counts (P 1, N 3, B 3, R 5, Q 9).
 */
public final class Material {

    /** Material of both sides together. */
    public static int combinedCount(int white, int black) {
        return white + black;
    }
}
