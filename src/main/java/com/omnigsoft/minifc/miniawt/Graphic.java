package com.omnigsoft.minifc.miniawt;

/** A drawable that an Entity may carry; the game sets none. */
public class Graphic
{
}
