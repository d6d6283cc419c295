package com.omnigsoft.minifc.miniawt;

import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ArrayBuffer;
import unnamed.BufHeap;
import unnamed.PathUtil;

/**
 * The MIDlet base of the toolkit. The first start builds the memory heaps and the Engine, shows
 * it, creates the game's screen and starts the loop; later starts resume the screen.
 */
public abstract class Application extends MIDlet
{
    /** The screen the Engine shows. */
    public static Screen current;
    public static Engine engine;

    private static final Vector events = new Vector();
    private static BufHeap heaps[];
    private static boolean heapBusy;

    /** The game's first screen. */
    protected abstract Screen createScreen();

    protected void startApp()
    {
        if (engine != null) {
            current.resume();
            return;
        }
        // The heaps' own lists are made before the heaps exist, so they get standalone arrays.
        BufHeap built[] = new BufHeap[BufHeap.typeNames.length];
        for (int i = 0; i < built.length; i++) {
            built[i] = new BufHeap(this, i, 4096);
        }
        heaps = built;
        engine = new Engine();
        Display.getDisplay(this).setCurrent(engine);
        ScreenScale.setScreenSize(engine.getWidth(), engine.getHeight());
        current = createScreen();
        engine.start();
    }

    protected void pauseApp()
    {
        current.running = false;
    }

    protected void destroyApp(boolean unconditional)
    {
        engine.stop();
    }

    public static void postEvent(Event event)
    {
        events.addElement(event);
    }

    public static int pendingEvents()
    {
        return events.size();
    }

    /** The oldest queued event, or null. */
    public static Event nextEvent()
    {
        synchronized (events) {
            if (events.isEmpty()) {
                return null;
            }
            Event event = (Event)events.elementAt(0);
            events.removeElementAt(0);
            return event;
        }
    }

    public static void clearAllEvents()
    {
        events.removeAllElements();
    }

    public static boolean checkResourceExistence(String dir, String name)
    {
        InputStream in = Application.class.getResourceAsStream("/" + PathUtil.normalize(PathUtil.join(dir, name)));
        if (in == null) {
            return false;
        }
        try {
            in.close();
        } catch (java.io.IOException e) {
        }
        return true;
    }

    /**
     * Gives buffer an array of length elements, keeping its contents when keep is set. Before
     * the heaps exist, and while a heap is working (its own lists grow through here), the buffer
     * gets a standalone array at offset 0.
     */
    public static void _allocBlock(ArrayBuffer buffer, int length, boolean keep)
    {
        if (heaps != null && !heapBusy) {
            heapBusy = true;
            try {
                heaps[buffer.getElementSize()].reallocate(buffer, length, keep);
            } finally {
                heapBusy = false;
            }
            return;
        }
        Object old = buffer.getArray();
        Object array = BufHeap.newArray(buffer.getElementSize(), length);
        if (keep && old != null) {
            System.arraycopy(old, buffer.getOffset(), array, 0, Math.min(length, buffer.getCapacity()));
        }
        buffer.setArray(array);
        buffer.setOffset(0);
        buffer.setCapacity(length);
    }
}
