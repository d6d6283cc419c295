package com.omnigsoft.minifc.miniawt;

public interface PointerHandler
{
    /** type: 1 press, 0 release, 2 drag. */
    void onPointerEvent(Screen screen, int type, int x, int y);
}
