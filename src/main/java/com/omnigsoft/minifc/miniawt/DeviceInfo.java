package com.omnigsoft.minifc.miniawt;

public class DeviceInfo
{
    /** Which of a resource's variants "a.png;b.png" suits this screen: 1 up to 240 pixels wide. */
    public static int preferredVariant = 1;
}
