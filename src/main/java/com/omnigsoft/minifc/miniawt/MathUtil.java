package com.omnigsoft.minifc.miniawt;

import java.util.Random;

/**
 * Integer helpers of the toolkit.
 */
public class MathUtil
{
    private static final Random random = new Random();

    public static int abs(int v)
    {
        return v < 0 ? -v : v;
    }

    public static int sign(int v)
    {
        return v > 0 ? 1 : (v < 0 ? -1 : 0);
    }

    public static int clamp(int v, int lo, int hi)
    {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    public static void fill(Object[] array, int offset, int length, Object value)
    {
        for (int i = offset + length - 1; i >= offset; i--) {
            array[i] = value;
        }
    }

    /** Floor of the square root; 0 for v <= 0. */
    public static int isqrt(int v)
    {
        int r = 0;
        while (v > 0 && (r + 1) * (r + 1) <= v) {
            r++;
        }
        return r;
    }

    public static int sqrt(int v)
    {
        return isqrt(v);
    }

    /** The smallest n with 1 << n >= v, so that 1 << log2(v) == nextPowerOfTwo(v). */
    public static int log2(int v)
    {
        int n = 0;
        while (1 << n < v) {
            n++;
        }
        return n;
    }

    public static int nextPowerOfTwo(int v)
    {
        return 1 << log2(v);
    }

    /** A random int from lo up to, but not including, hi. */
    public static int randomInRange(int lo, int hi)
    {
        return lo + random.nextInt(hi - lo);
    }
}
