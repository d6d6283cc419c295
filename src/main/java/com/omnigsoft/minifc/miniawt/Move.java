package com.omnigsoft.minifc.miniawt;

public class Move
{
    /** The piece type of a signed board code: 1 P, 2 R, 3 N, 4 B, 5 Q, 6 K. */
    public static int fromCost(int code)
    {
        return Pieces.typeOf(code);
    }
}
