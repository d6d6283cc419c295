package com.omnigsoft.minifc.miniawt;

public class Pieces
{
    /** The piece type of a signed board code (white positive, black negative). */
    public static int typeOf(int code)
    {
        return code < 0 ? -code : code;
    }
}
