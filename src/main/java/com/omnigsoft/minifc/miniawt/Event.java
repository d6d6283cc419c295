/*
 * Carries one key or pointer input from the Engine's device callbacks through Application's queue
 * to the current screen.
 */
package com.omnigsoft.minifc.miniawt;

/** One queued input event. */
public final class Event
{
    public static final int KEY = 0;
    public static final int POINTER = 1;

    public int kind;
    /**
     * 1 press, 0 release, 2 drag.
     */
    public int type;
    public int x;
    public int y;
    public int code;

    public Event(int kind, int type, int x, int y, int code)
    {
        this.kind = kind;
        this.type = type;
        this.x = x;
        this.y = y;
        this.code = code;
    }
}
