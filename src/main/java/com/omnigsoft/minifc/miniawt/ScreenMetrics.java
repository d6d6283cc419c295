package com.omnigsoft.minifc.miniawt;

/** ScreenScale under the name some widgets use, with the width of a thin line. */
public class ScreenMetrics extends ScreenScale
{
    public static int lineWidth = 1;
}
