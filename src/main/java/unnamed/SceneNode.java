/*
 * Base node for a rectangle that paints either a solid fill color or the current frame of an
 * animated sprite into a Canvas. When buffered is false, it draws into the shared image at the
 * parent's offset plus its own. When buffered is true, it lazily creates front and back canvases,
 * draws at 0,0, and flush copies the front buffer out. Child components in groups are added by
 * name and are disposed along with the node. equals compares a String against style.
 */
package unnamed;

import com.omnigsoft.minifc.miniawt.Engine;
import javax.microedition.lcdui.Graphics;
import com.omnigsoft.minifc.miniawt.MathUtil;

public abstract class SceneNode {

    public int layer;
    public boolean updatable = true;
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    /**
     * -1 means no fill: with no sprite as well, paint draws nothing.
     */
    public int fillColor;
    public AnimatedImage sprite;

    public ObjectList groups = new ObjectList(8, "Scene.groups");
    public Container parent;
    public Animation animation;
    public boolean buffered;

    public int backColor = 0;
    public MutableString style = MutableString.create();
    public Canvas image;

    private Canvas frontBuffer;
    private Canvas backBuffer;

    /**
     * Afterwards groups and style are null, so the node must not be used again.
     */
    public void dispose() {
        if (style != null) {
            style.release();
            style = null;
        }

        int i = 0;
        for (int count = groups.size; i < count; i++) {
            ((Component) groups.get(i)).dispose();
        }
        groups.clear();
        groups = null;

        if (animation != null) {
            animation.dispose();
            animation = null;
        }
        releaseBuffers();
    }

    public final void update(float frameTimeSeconds) {
        if (animation != null) {
            animation.advance(frameTimeSeconds);
        }
    }

    public final void paint() {
        Canvas buffer = getBuffer();
        Graphics g = buffer.graphics;
        int x = getAbsoluteX();
        int y = getAbsoluteY();

        if (sprite == null) {
            if (fillColor == -1) {
                return;
            }
            g.setColor(fillColor);
            g.fillRect(x, y, width, height);
            return;
        }

        Canvas frame = sprite.currentImage;
        // A frame that already matches the node's size is copied unscaled; otherwise it is
        // stretched to width by height.
        if (frame.width == width && frame.height == height) {
            frame.blit(buffer, x, y, -1, -1, -1, -1);
        } else {
            frame.blitScaled(buffer, x, y, width, height, 0, 0, frame.width, frame.height);
        }
    }

    /**
     * In buffered mode the node draws into its own buffer, so its position is 0,0; otherwise
     * parent must be non-null.
     */
    public final int getAbsoluteX() {
        if (buffered) {
            return 0;
        }
        return parent.offsetX + offsetX;
    }

    public final int getAbsoluteY() {
        if (buffered) {
            return 0;
        }
        return parent.offsetY + offsetY;
    }

    /**
     * Turning buffered off frees any buffers on the next call. Except on the software renderer,
     * both canvases are sized by MathUtil.nextPowerOfTwo of width and height.
     */
    public final Canvas getBuffer() {
        if (!buffered) {
            releaseBuffers();
            return image;
        }
        if (frontBuffer == null) {
            int frontWidth = width;
            int frontHeight = height;
            boolean software = Engine.isSoftwareRenderer;
            if (!software) {
                frontWidth = MathUtil.nextPowerOfTwo(frontWidth);
                frontHeight = MathUtil.nextPowerOfTwo(frontHeight);
            }

            frontBuffer = new Canvas(frontWidth, frontHeight, false);
            frontBuffer.background = backColor;
            frontBuffer.opaque = true;

            backBuffer = new Canvas(frontWidth, frontHeight, true);
            backBuffer.background = backColor;
            backBuffer.opaque = true;

            // A node with neither a sprite nor a fill starts with its front buffer cleared to
            // backColor.
            if (sprite == null && fillColor == -1) {
                fillBackground();
            }
        }
        return frontBuffer;
    }

    private void releaseBuffers() {
        if (frontBuffer != null) {
            frontBuffer.recycle();
            frontBuffer = null;
        }
        if (backBuffer != null) {
            backBuffer.recycle();
            backBuffer = null;
        }
    }

    private void fillBackground() {
        // Only the width-by-height area is cleared, not any extra canvas size added by rounding.
        Graphics g = frontBuffer.graphics;
        g.setColor(backColor);
        g.fillRect(0, 0, width, height);
    }

    /**
     * invalidate and refresh differ only in whether tick clears the background.
     */
    public final void invalidate() {
        tick(false, 0.0F);
    }

    public final void refresh(boolean clear) {
        tick(true, 0.0F);
    }

    /**
     * Affects only buffered nodes. It clears to backColor when asked and the node has neither a
     * sprite nor a fill, then, if updatable, calls update with 0 seconds.
     */
    public final void tick(boolean clear, float frameTimeSeconds) {
        if (!buffered) {
            return;
        }
        if (clear && sprite == null && fillColor == -1) {
            fillBackground();
        }
        if (updatable) {
            update(0.0F);
        }
    }

    public final void flush() {
        if (!buffered) {
            return;
        }
        int dstX = parent.offsetX + offsetX;
        int dstY = parent.offsetY + offsetY;
        // The front buffer is copied to the shared image at the parent-relative position only on
        // the software renderer.
        if (Engine.isSoftwareRenderer) {
            frontBuffer.blit(image, dstX, dstY, 0, 0, width, height);
        }
    }

    /**
     * The name and parent are set before the component is added; getComponent passes the name to
     * groups.get.
     */
    public final void addComponent(String name, Component component) {
        component.name.setString(name);
        component.parent = this;
        groups.add(component);
    }

    public final Component getComponent(String name) {
        return (Component) groups.get(name);
    }

    public int hashCode() {
        return super.hashCode();
    }

    /**
     * A String argument is compared with style; any other object must be the same instance.
     */
    public boolean equals(Object obj) {
        if (obj instanceof String) {
            return style.compareTo((String) obj) == 0;
        }
        return this == obj;
    }
}
