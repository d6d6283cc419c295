package com.omnigsoft.minifc.miniawt;

/** ScreenScale under the name some widgets use. */
public class Resolution extends ScreenScale
{
}
