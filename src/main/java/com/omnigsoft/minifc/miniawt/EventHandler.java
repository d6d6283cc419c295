package com.omnigsoft.minifc.miniawt;

/** Takes the pointer events of a screen before anything else (a modal dialog). */
public interface EventHandler
{
    void handleEvent(Event event, int type, int x, int y);
}
