/*
 * Integer absolute value, minimum and maximum; abs of Integer.MIN_VALUE stays negative.
 */
package com.omnigsoft.minifc.miniawt;

public class IntMath
{
    public static int abs(int v)
    {
        return v < 0 ? -v : v;
    }

    public static int min(int a, int b)
    {
        return a < b ? a : b;
    }

    public static int max(int a, int b)
    {
        return a > b ? a : b;
    }
}
