package com.omnigsoft.minifc.miniawt;

/**
 * A full screen that the Engine shows: it is painted and updated every frame and receives the
 * queued key and pointer events.
 */
public abstract class Screen extends Widget
{
    /** While false, update is not called (the screen is paused). */
    public boolean running = true;

    /** Draws the screen into target; parity flips every frame. */
    public abstract void paint(unnamed.Canvas target, float dt, boolean parity);

    public abstract void update(float dt);

    /** type: 1 press, 0 release, 2 drag. */
    public abstract void dispatchPointer(int type, int x, int y);

    /** type: 1 press, 0 release; code is the device key code. */
    public abstract void dispatchKey(int type, int code);

    public void resume()
    {
        running = true;
    }
}
