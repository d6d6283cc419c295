package com.omnigsoft.minifc.miniawt;

public interface KeyHandler
{
    /** type: 1 press, 0 release. */
    void onKeyEvent(Screen screen, int type, int code);
}
