package com.omnigsoft.minifc.miniawt;

/** Scales design units of a 240x320 reference screen to the device's pixels. */
public class ScreenScale
{
    private static int factor = 1000;

    /** The device's screen size; the scale keeps the design's aspect inside it. */
    public static void setScreenSize(int width, int height)
    {
        factor = Math.min(width * 1000 / 240, height * 1000 / 320);
        ScreenMetrics.lineWidth = Math.max(1, scale(1));
    }

    public static int scale(int v)
    {
        int s = (v * factor + 500) / 1000;
        return v >= 1 && s < 1 ? 1 : s;
    }
}
