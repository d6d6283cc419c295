package com.omnigsoft.minifc.miniawt;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The device canvas that runs the game loop: about 25 frames a second it hands the queued key and
 * pointer events to the current screen, updates it, and paints it into a back buffer that is
 * shown on the device.
 */
public final class Engine extends Canvas implements Runnable
{
    /** Screens draw through the toolkit's own Canvas blits. */
    public static boolean isSoftwareRenderer = true;

    private unnamed.Canvas back;
    private Thread thread;
    private volatile boolean alive;
    private float dt;
    private boolean parity;

    public Engine()
    {
        setFullScreenMode(true);
    }

    void start()
    {
        back = new unnamed.Canvas(getWidth(), getHeight(), false);
        alive = true;
        thread = new Thread(this);
        thread.start();
    }

    void stop()
    {
        alive = false;
    }

    public void run()
    {
        long last = System.currentTimeMillis();
        while (alive) {
            long now = System.currentTimeMillis();
            dt = (now - last) / 1000f;
            last = now;
            Screen screen = Application.current;
            // Events that the screen posts while handling these wait for the next frame.
            Event e;
            for (int n = Application.pendingEvents(); n > 0 && (e = Application.nextEvent()) != null; n--) {
                if (e.kind == Event.KEY) {
                    screen.dispatchKey(e.type, e.code);
                } else {
                    screen.dispatchPointer(e.type, e.x, e.y);
                }
            }
            if (screen.running) {
                screen.update(dt);
            }
            repaint();
            serviceRepaints();
            long wait = 40 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException ie) {
            }
        }
    }

    protected void paint(Graphics g)
    {
        if (back == null) {
            return;
        }
        parity = !parity;
        Application.current.paint(back, dt, parity);
        g.drawImage(back.image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int code)
    {
        Application.postEvent(new Event(Event.KEY, 1, 0, 0, code));
    }

    protected void keyReleased(int code)
    {
        Application.postEvent(new Event(Event.KEY, 0, 0, 0, code));
    }

    protected void pointerPressed(int x, int y)
    {
        Application.postEvent(new Event(Event.POINTER, 1, x, y, 0));
    }

    protected void pointerReleased(int x, int y)
    {
        Application.postEvent(new Event(Event.POINTER, 0, x, y, 0));
    }

    protected void pointerDragged(int x, int y)
    {
        Application.postEvent(new Event(Event.POINTER, 2, x, y, 0));
    }
}
