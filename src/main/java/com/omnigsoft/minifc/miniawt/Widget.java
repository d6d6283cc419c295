package com.omnigsoft.minifc.miniawt;

/** The base of everything the toolkit lays out. */
public class Widget
{
    /** While set, entities do not re-layout themselves when their focus changes. */
    public boolean layoutLocked;
}
