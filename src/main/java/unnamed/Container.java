package unnamed;

import com.omnigsoft.minifc.miniawt.Application;
import com.omnigsoft.minifc.miniawt.Event;
import com.omnigsoft.minifc.miniawt.EventHandler;
import com.omnigsoft.minifc.miniawt.KeyHandler;
import com.omnigsoft.minifc.miniawt.PointerHandler;
import com.omnigsoft.minifc.miniawt.Screen;

/**
 * A screen of Entities (panels of Labels), the last one on top. Each frame it paints the visible
 * Entities and their enabled Labels and runs their animations. A pointer press picks the top
 * Label under the pointer as activeLabel; pointer events then go to handler (a modal dialog) if
 * one is set, else to pointerListener. Key events go to keyListener, and to nothing while a handler
 * is set.
 */
public class Container extends Screen {
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    public ObjectList entities = new ObjectList(8, "Container.entities");
    public ResourceLoader loader = new ResourceLoader();
    public EventHandler handler;
    /** Takes the pointer events. */
    public PointerHandler pointerListener;
    /** Takes the key events. */
    public KeyHandler keyListener;
    /** The Label the pointer pressed, until it is released. */
    public Label activeLabel;
    /** Named images for getImage. */
    public ObjectTable images = new ObjectTable();
    /** Named bitmap fonts for getFont. */
    public ObjectTable fonts = new ObjectTable();

    private Event pointerEvent = new Event(Event.POINTER, 0, 0, 0, 0);

    public Container(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final SceneNode getEntity(String name) {
        return (SceneNode) entities.get(name);
    }

    /** Names the entity, makes this its parent and puts it on top. */
    public final void putEntity(String name, Entity entity) {
        entity.style.setString(name);
        entity.parent = this;
        entities.add(entity);
    }

    /** The named image, or null if there is none. */
    public final AnimatedImage getImage(String name) {
        return name == null ? null : (AnimatedImage) images.get(name);
    }

    /** The named bitmap font, or null (the system font) for null or an unknown name. */
    public final TextRenderer getFont(String name) {
        return name == null ? null : (TextRenderer) fonts.get(name);
    }

    /** Asks for a repaint of the current screen; the Engine also repaints every frame. */
    public static void repaintAll() {
        if (Application.engine != null) {
            Application.engine.repaint();
        }
    }

    /** Drops the current screen's pressed Label. */
    public static void releaseFocus() {
        Container screen = (Container) Application.current;
        if (screen != null && screen.activeLabel != null) {
            if (screen.activeLabel.mode == 1) {
                screen.activeLabel.state = 0;
            }
            screen.activeLabel = null;
        }
    }

    public void paint(Canvas target, float dt, boolean parity) {
        for (int i = 0; i < entities.size; i++) {
            Entity e = (Entity) entities.get(i);
            if (!e.visible) {
                continue;
            }
            e.image = target;
            e.paint();
            int ex = e.getAbsoluteX();
            int ey = e.getAbsoluteY();
            for (int j = 0; j < e.groups.size; j++) {
                Label l = (Label) e.groups.get(j);
                if (!l.enabled) {
                    continue;
                }
                l.paint(target, true, ex + l.x, ey + l.y, dt, parity);
                if (l.predicate != null) {
                    l.predicate.accept(l, target, true, ex + l.x, ey + l.y, dt, parity);
                }
            }
        }
    }

    public void update(float dt) {
        if (!running) {
            return;
        }
        for (int i = 0; i < entities.size; i++) {
            ((Entity) entities.get(i)).update(dt);
        }
    }

    /**
     * type 1 press, 0 release, 2 drag. A release sets a push button back to 0 and flips a toggle
     * before the handlers run, so they see the new state.
     */
    public void dispatchPointer(int type, int x, int y) {
        if (type == 1) {
            activeLabel = hit(x, y);
            if (activeLabel != null && activeLabel.mode == 1) {
                activeLabel.state = 1;
            }
        } else if (type == 0 && activeLabel != null) {
            if (activeLabel.mode == 1) {
                activeLabel.state = 0;
            } else if (activeLabel.mode == 2) {
                activeLabel.state = 1 - activeLabel.state;
            }
        }
        if (handler != null) {
            pointerEvent.type = type;
            pointerEvent.x = x;
            pointerEvent.y = y;
            handler.handleEvent(pointerEvent, type, x, y);
        } else if (pointerListener != null) {
            pointerListener.onPointerEvent(this, type, x, y);
        }
        if (type == 0) {
            activeLabel = null;
        }
    }

    /**
     * type 1 press, 0 release. Letters a-z become A-Z (65-90) and Backspace (8) or CLEAR (-8)
     * becomes 127 (delete); other codes pass unchanged.
     */
    public void dispatchKey(int type, int code) {
        if (code >= 'a' && code <= 'z') {
            code -= 32;
        } else if (code == 8 || code == -8) {
            code = 127;
        }
        if (handler == null && keyListener != null) {
            keyListener.onKeyEvent(this, type, code);
        }
    }

    /** The last enabled Label with a mode under x, y in the top visible Entity under x, y. */
    private Label hit(int x, int y) {
        for (int i = entities.size - 1; i >= 0; i--) {
            Entity e = (Entity) entities.get(i);
            int ex = e.getAbsoluteX();
            int ey = e.getAbsoluteY();
            if (!e.visible || x < ex || y < ey || x >= ex + e.width || y >= ey + e.height) {
                continue;
            }
            for (int j = e.groups.size - 1; j >= 0; j--) {
                Label l = (Label) e.groups.get(j);
                if (l.enabled && l.mode != 0 && x >= ex + l.x && y >= ey + l.y
                        && x < ex + l.x + l.width && y < ey + l.y + l.height) {
                    return l;
                }
            }
            return null;
        }
        return null;
    }
}
