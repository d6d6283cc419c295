package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's own image: either ARGB pixels (stride = width, starting at pixelOffset) or, for a
 * render target, a mutable lcdui Image drawn through graphics.
 */
public final class Canvas {
    public static boolean debug = false;
    public static boolean animationSupported = true;

    public int width;
    public int height;
    public int[] pixels;
    public int pixelOffset;
    public Image image;
    public Graphics graphics;
    public boolean transparent;
    public boolean opaque;
    public int background;
    public boolean keyed;
    public boolean alphaEnabled;
    /** Display time of this frame in seconds. */
    public float frameDuration;

    private static int[] scratch;

    private Canvas() {
    }

    /**
     * alpha gives an ARGB pixel canvas; otherwise the canvas is a render target with an Image and
     * its Graphics.
     */
    public Canvas(int w, int h, boolean alpha) {
        resize(w, h, alpha);
    }

    /** A copy of src scaled to w x h (nearest neighbour). */
    public Canvas(Canvas src, int w, int h) {
        this(w, h, true);
        this.alphaEnabled = src.alphaEnabled;
        this.transparent = src.transparent;
        this.keyed = src.keyed;
        this.frameDuration = src.frameDuration;
        int i = 0;
        for (int dy = 0; dy < h; dy++) {
            int row = src.pixelOffset + dy * src.height / h * src.width;
            for (int dx = 0; dx < w; dx++) {
                this.pixels[i++] = src.pixels[row + dx * src.width / w];
            }
        }
    }

    /** A PNG (or other platform format) through lcdui, read into pixels. */
    public static Canvas load(String path) {
        Image img;
        try {
            img = Image.createImage(absolute(path));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot load " + path);
        }
        Canvas c = new Canvas();
        int w = img.getWidth();
        int h = img.getHeight();
        c.width = w;
        c.height = h;
        c.pixels = new int[w * h];
        img.getRGB(c.pixels, 0, w, 0, 0, w, h);
        for (int i = w * h - 1; i >= 0; i--) {
            if (c.pixels[i] >>> 24 != 0xFF) {
                c.transparent = true;
                c.alphaEnabled = true;
                break;
            }
        }
        return c;
    }

    /** Every frame of an .mng; any other format gives one frame. */
    public static Canvas[] loadFrames(String path) {
        if (path.toLowerCase().indexOf(".mng") == -1) {
            return new Canvas[]{load(path)};
        }
        byte[] data = new Resource(path, true).getData();
        if (data == null) {
            throw new IllegalArgumentException("Cannot load " + path);
        }
        MngDecoder.decode(new ByteArrayInputStream(data), null);
        Canvas[] frames = MngDecoder.takeFrames();
        if (frames.length == 0) {
            throw new IllegalArgumentException("Cannot decode " + path);
        }
        return frames;
    }

    private static String absolute(String path) {
        return path.startsWith("/") ? path : "/" + path;
    }

    /** Pixels are decoded on load, so there is nothing left to do. */
    public void decode() {
    }

    public void validate() {
    }

    public void resize(int w, int h, boolean alpha) {
        this.width = w;
        this.height = h;
        this.pixelOffset = 0;
        this.alphaEnabled = alpha;
        if (alpha) {
            if (this.pixels == null || this.pixels.length != w * h) {
                this.pixels = new int[w * h];
            }
            this.image = null;
            this.graphics = null;
        } else {
            this.pixels = null;
            this.image = Image.createImage(w, h);
            this.graphics = this.image.getGraphics();
        }
    }

    /** Drops the pixels and the Image; the canvas must not be drawn afterwards. */
    public void recycle() {
        this.pixels = null;
        this.image = null;
        this.graphics = null;
    }

    // ── Drawing to a Graphics ──────────────────────────────────────

    public void drawRegion(Graphics g, int x, int y, int sx, int sy, int sw, int sh) {
        if (this.pixels == null) {
            g.drawRegion(this.image, sx, sy, sw, sh, 0, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        g.drawRGB(this.pixels, this.pixelOffset + sy * this.width + sx, this.width, x, y, sw, sh, this.alphaEnabled);
    }

    /** Draws the source region stretched to w x h, nearest neighbour. */
    public void drawScaled(Graphics g, int x, int y, int w, int h, int sx, int sy, int sw, int sh) {
        if (w == sw && h == sh) {
            drawRegion(g, x, y, sx, sy, sw, sh);
            return;
        }
        if (w <= 0 || h <= 0 || sw <= 0 || sh <= 0) {
            return;
        }
        if (scratch == null || scratch.length < w * h) {
            scratch = new int[w * h];
        }
        int[] buf = scratch;
        int i = 0;
        for (int dy = 0; dy < h; dy++) {
            int row = this.pixelOffset + (sy + dy * sh / h) * this.width + sx;
            for (int dx = 0; dx < w; dx++) {
                buf[i++] = this.pixels[row + dx * sw / w];
            }
        }
        g.drawRGB(buf, 0, w, x, y, w, h, this.alphaEnabled);
    }

    /** The mask and mode are not applied: this draws as drawScaled does. */
    public void drawMasked(Graphics g, Canvas mask, int mode, int x, int y, int w, int h, int sx, int sy, int sw, int sh) {
        drawScaled(g, x, y, w, h, sx, sy, sw, sh);
    }

    // ── Drawing to another Canvas ──────────────────────────────────

    /** sw of -1 draws the whole image. */
    public void blit(Canvas dst, int x, int y, int sx, int sy, int sw, int sh) {
        if (sw < 0) {
            sx = 0;
            sy = 0;
            sw = this.width;
            sh = this.height;
        }
        if (dst.graphics != null) {
            drawRegion(dst.graphics, x, y, sx, sy, sw, sh);
        } else {
            blend(dst, x, y, sw, sh, sx, sy, sw, sh);
        }
    }

    public void blitScaled(Canvas dst, int x, int y, int w, int h, int sx, int sy, int sw, int sh) {
        if (dst.graphics != null) {
            drawScaled(dst.graphics, x, y, w, h, sx, sy, sw, sh);
        } else {
            blend(dst, x, y, w, h, sx, sy, sw, sh);
        }
    }

    // Source-over into dst.pixels (a see-through dst pixel takes the source as it is), clipped
    // to dst, nearest neighbour when the sizes differ.
    private void blend(Canvas dst, int x, int y, int w, int h, int sx, int sy, int sw, int sh) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] d = dst.pixels;
        int x0 = x < 0 ? -x : 0;
        int y0 = y < 0 ? -y : 0;
        int x1 = Math.min(w, dst.width - x);
        int y1 = Math.min(h, dst.height - y);
        for (int dy = y0; dy < y1; dy++) {
            int srow = this.pixelOffset + (sy + dy * sh / h) * this.width + sx;
            int di = dst.pixelOffset + (y + dy) * dst.width + x + x0;
            for (int dx = x0; dx < x1; dx++, di++) {
                int s = this.pixels[srow + dx * sw / w];
                int a = s >>> 24;
                int t = d[di];
                if (!this.alphaEnabled || a == 0xFF) {
                    d[di] = s | 0xFF000000;
                } else if (a == 0) {
                    continue;
                } else if (t >>> 24 == 0) {
                    d[di] = s;
                } else {
                    int a2 = a + (a >> 7);
                    int ia = 256 - a2;
                    int rb = ((s & 0xFF00FF) * a2 + (t & 0xFF00FF) * ia) >>> 8 & 0xFF00FF;
                    int g = ((s & 0xFF00) * a2 + (t & 0xFF00) * ia) >>> 8 & 0xFF00;
                    int da = a + ((t >>> 24) * (255 - a) + 127) / 255;
                    d[di] = da << 24 | rb | g;
                }
            }
        }
    }
}
