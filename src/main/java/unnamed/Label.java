/*
 * Describes a rectangular widget that can show a background fill, an animated image, a border and
 * text, with two visual sets (colors, border style, image, text renderer) chosen by whether state
 * is 0. Callers configure it through setText or setTextBuffer, setImages and optionally fitImages,
 * then call paint with a drawing target and a top-left origin. paint draws in a fixed order
 * (background, image, border, text), so each later layer covers the earlier ones. Images and
 * renderers are shared by reference, while the text buffer belongs to the label and is released by
 * dispose.
 */
package unnamed;

import com.omnigsoft.minifc.miniawt.ScreenMetrics;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Label extends Component {
    /**
     * Small proportional system fonts indexed by the MIDP style bits, so fontIndex must stay in
     * 0..7; for example index 5 is underlined plus bold.
     */
    public static final Font[] FONTS = new Font[8];

    /**
     * Image drawn while state is 0.
     */
    public AnimatedImage leftAnchor;
    /**
     * Image drawn for any nonzero state.
     */
    public AnimatedImage rightAnchor;
    /**
     * Optional overlay passed to drawMasked; setImages drops it unless its size matches the base
     * image's original size.
     */
    private AnimatedImage middleAnchor;
    /**
     * Passed to drawMasked; a value of 0 also allows the cheaper scaled draw when the frame is
     * opaque and there is no overlay.
     */
    public int drawMode;
    /**
     * When true, paint always scales the source region instead of choosing between a blit, a
     * scaled draw and a masked draw.
     */
    public boolean stretched;
    /**
     * When true, the drawn size is the image's original size divided by its frameDivisor and
     * screen-scaled, rather than the label size.
     */
    public boolean frameSized;
    /**
     * Source rectangle within the current image frame; if it is larger than the frame, paint stops
     * after the background.
     */
    private int srcX;
    private int srcY;
    public int srcWidth;
    public int srcHeight;

    /**
     * Each pair uses its 0 variant while state is 0 and its 1 variant otherwise; a color of -1
     * means that layer is not drawn.
     */
    public int bgColor0 = -1;
    public int bgColor1 = -1;
    public int borderColor0 = -1;
    public int borderColor1 = -1;
    /**
     * Style 0 draws plain nested rectangles; style 2 draws a bevel with the light and dark edges
     * swapped; any other value draws a bevel with light top and left edges.
     */
    public int borderStyle0 = 0;
    public int borderStyle1 = 0;
    /**
     * Bevel thickness before screen scaling; plain borders use ScreenMetrics.lineWidth instead.
     */
    public int borderWidth = 1;
    private int fontFace;
    /**
     * Passed only to the custom renderers, not to the system-font path.
     */
    public int padding;
    public int textColor0;
    public int textColor1;

    /**
     * A value of -1 turns off the shadow drawn one pixel right and down under system-font text.
     */
    public int shadowColor;
    public int fontIndex;
    /**
     * Switches text to wrapped drawing inside the area shrunk by inset on every side.
     */
    public boolean hasInset;
    public int lineSpacing;
    public int textOffsetX;
    public int textOffsetY;
    public int inset;
    public int imageOffsetX;
    public int imageOffsetY;
    public int extraFlags;
    public int maxLines;
    public int shadowOffset;

    /**
     * Custom renderers chosen by state like the color pairs; a null renderer falls back to system
     * fonts.
     */
    public TextRenderer renderer0;
    public TextRenderer renderer1;

    public ItemPredicate predicate;
    public int extraData;
    public int selectedIndex = -1;
    public Object textData;
    public boolean autoSize;

    /**
     * Buffer holding the displayed text after the escape rewriting; it becomes null after dispose.
     */
    private MutableString text;

    static {
        // Index bits: underlined, italic, bold.
        for (int underlined = 0; underlined < 2; ++underlined) {
            for (int italic = 0; italic < 2; ++italic) {
                for (int bold = 0; bold < 2; ++bold) {
                    int style = underlined << 2 | italic << 1 | bold;
                    // Face 64 and size 8 are the MIDP proportional face and small size constants.
                    FONTS[style] = Font.getFont(64, style, 8);
                }
            }
        }
    }

    private static String newline = "\n";

    public Label() {
        this(0, 0, -1, -1);
    }

    /**
     * A negative width or height lets setImages take the size from the base image; the source
     * rectangle starts out equal to the label size.
     */
    public Label(int posX, int posY, int width, int height) {
        this.fontFace = 64;
        this.padding = ScreenMetrics.scale(16);
        // White text for both states by default.
        this.textColor0 = 16777215;
        this.textColor1 = 16777215;
        this.shadowColor = -1;
        this.fontIndex = 0;
        this.lineSpacing = 0;
        this.extraFlags = 0;
        this.selectedIndex = -1;
        this.text = MutableString.create();
        this.x = posX;
        this.y = posY;
        this.width = width;
        this.height = height;
        this.srcX = 0;
        this.srcY = 0;
        this.srcWidth = this.width;
        this.srcHeight = this.height;
    }

    /**
     * Stores the value, then rewrites the two-character sequences backslash-n, ^c and ^q into a
     * newline, a colon and a double quote.
     */
    public final void setText(String value) {
        this.text.setString(value);
        this.text.replaceAll("\\n", newline);
        this.text.replaceAll("^c", ":");
        this.text.replaceAll("^q", "\"");
    }

    /**
     * Applies the same rewriting as setText to a copy of another buffer's contents.
     */
    public final void setTextBuffer(MutableString value) {
        this.text.setFrom(value);
        this.text.replaceAll("\\n", newline);
        this.text.replaceAll("^c", ":");
        this.text.replaceAll("^q", "\"");
    }

    /**
     * Returns the label's own buffer, not a copy, so changes made through it appear on the next
     * paint.
     */
    public final MutableString getText() {
        return this.text;
    }

    /**
     * Shares images and renderers by reference, but the copy gets its own text buffer and, when
     * textData is set, its own copy of it, which is cast to MutableString; predicate, extraData,
     * selectedIndex, maxLines and shadowOffset keep their constructor defaults.
     */
    public final Label copy() {
        Label copy = new Label();
        copy.name.setFrom(this.name);
        copy.srcX = this.srcX;
        copy.srcY = this.srcY;
        copy.srcWidth = this.srcWidth;
        copy.srcHeight = this.srcHeight;
        copy.state = this.state;
        copy.leftAnchor = this.leftAnchor;
        copy.rightAnchor = this.rightAnchor;
        copy.middleAnchor = this.middleAnchor;
        copy.drawMode = this.drawMode;
        copy.stretched = this.stretched;
        copy.frameSized = this.frameSized;
        copy.bgColor0 = this.bgColor0;
        copy.bgColor1 = this.bgColor1;
        copy.borderColor0 = this.borderColor0;
        copy.borderColor1 = this.borderColor1;
        copy.borderStyle0 = this.borderStyle0;
        copy.borderStyle1 = this.borderStyle1;
        copy.borderWidth = this.borderWidth;
        copy.fontFace = this.fontFace;
        copy.padding = this.padding;
        copy.textColor0 = this.textColor0;
        copy.textColor1 = this.textColor1;
        copy.shadowColor = this.shadowColor;
        copy.lineSpacing = this.lineSpacing;
        copy.fontIndex = this.fontIndex;
        copy.textOffsetX = this.textOffsetX;
        copy.textOffsetY = this.textOffsetY;
        copy.inset = this.inset;
        copy.imageOffsetX = this.imageOffsetX;
        copy.imageOffsetY = this.imageOffsetY;
        copy.extraFlags = this.extraFlags;
        copy.hasInset = this.hasInset;
        copy.renderer0 = this.renderer0;
        copy.renderer1 = this.renderer1;
        copy.text.setFrom(this.text);
        if (this.textData != null) {
            copy.textData = MutableString.copyOf((MutableString)this.textData);
        }

        copy.id = this.id;
        copy.x = this.x;
        copy.y = this.y;
        copy.layer = this.layer;
        copy.width = this.width;
        copy.height = this.height;
        copy.mode = this.mode;
        copy.state = this.state;
        copy.autoSize = this.autoSize;
        copy.tag = this.tag;
        return copy;
    }

    /**
     * Releases the text buffer, and textData when it is a MutableString, then drops the image
     * references; text is null afterwards, so the label must not be painted or read again.
     */
    public final void dispose() {
        super.dispose();
        if (this.text != null) {
            this.text.release();
            this.text = null;
        }
        if (this.textData != null) {
            if (this.textData instanceof MutableString) {
                ((MutableString)this.textData).release();
            }
            this.textData = null;
        }

        if (this.leftAnchor != null) {
            this.leftAnchor = null;
        }
        if (this.rightAnchor != null) {
            this.rightAnchor = null;
        }
        if (this.middleAnchor != null) {
            this.middleAnchor = null;
        }
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setPosition(int posX, int posY) {
        this.x = posX;
        this.y = posY;
    }

    /**
     * Uses the whole image as the source, measured at the image's current dimensions.
     */
    public final void setImages(AnimatedImage leftImage, AnimatedImage rightImage, AnimatedImage middleImage) {
        this.setImages(leftImage, rightImage, middleImage, -1, -1, -1, -1, false);
    }

    /**
     * The left image is the base, or the right image when left is null; with no base, only the
     * three references are stored. An explicit source rectangle is used only when all four values
     * are non-negative; otherwise it covers the whole base, at original size when useOriginalSize
     * is set.
     */
    public final void setImages(AnimatedImage leftImage, AnimatedImage rightImage, AnimatedImage middleImage, int offX, int offY, int dispW, int dispH, boolean useOriginalSize) {
        this.leftAnchor = leftImage;
        this.rightAnchor = rightImage;
        this.middleAnchor = middleImage;
        AnimatedImage base;
        if ((base = leftImage != null ? leftImage : rightImage) == null) {
            return;
        }

        // Labels created with a size of -1 adopt the base image's original size here.
        if (this.width < 0 || this.height < 0) {
            this.width = base.originalWidth;
            this.height = base.originalHeight;
        }
        if (this.middleAnchor != null) {
            if (this.middleAnchor.width != base.originalWidth || this.middleAnchor.height != base.originalHeight) {
                this.middleAnchor = null;
            }
        }
        if (offX >= 0 && offY >= 0 && dispW >= 0 && dispH >= 0) {
            this.srcX = offX;
            this.srcY = offY;
            this.srcWidth = dispW;
            this.srcHeight = dispH;
        } else {
            this.srcX = 0;
            this.srcY = 0;
            this.srcWidth = useOriginalSize ? base.originalWidth : base.width;
            this.srcHeight = useOriginalSize ? base.originalHeight : base.height;
        }
    }

    /**
     * Resizes every anchor image whose size differs from the label to exactly the label size. When
     * the flag is set, an image is resized only if it is no larger than the label in both
     * dimensions: for a 40x20 label, a 30x20 image is resized but a 50x20 image is left alone.
     * Returns whether any image changed.
     */
    public final boolean fitImages(boolean onlyShrink) {
        int w = this.width;
        int h = this.height;
        boolean changed = false;
        if (this.leftAnchor != null && (this.leftAnchor.width != w || this.leftAnchor.height != h)
                && (!onlyShrink || this.leftAnchor.width <= w && this.leftAnchor.height <= h)) {
            this.leftAnchor.resizeFrames(w, h);
            changed = true;
        }
        if (this.rightAnchor != null && (this.rightAnchor.width != w || this.rightAnchor.height != h)
                && (!onlyShrink || this.rightAnchor.width <= w && this.rightAnchor.height <= h)) {
            this.rightAnchor.resizeFrames(w, h);
            changed = true;
        }
        if (this.middleAnchor != null && (this.middleAnchor.width != w || this.middleAnchor.height != h)
                && (!onlyShrink || this.middleAnchor.width <= w && this.middleAnchor.height <= h)) {
            this.middleAnchor.resizeFrames(w, h);
            changed = true;
        }
        // After a resize, the source rectangle covers the whole new frame.
        if (changed) {
            this.srcX = 0;
            this.srcY = 0;
            this.srcWidth = w;
            this.srcHeight = h;
        }
        return changed;
    }

    /**
     * target is a Canvas whose graphics are used when isCanvas is true, and a Graphics otherwise;
     * px and py give the top-left corner and replace the label's own x and y.
     */
    public final void paint(Object target, boolean isCanvas, int px, int py, float frameDelta, boolean useAlpha) {
        Graphics gfx;
        if (isCanvas) {
            gfx = ((Canvas)target).graphics;
        } else {
            gfx = (Graphics)target;
        }

        int width = this.width;
        int height = this.height;
        int bg;
        int border;
        int borderStyle;
        AnimatedImage image;
        // State 0 selects the first color, border and image set; any other state selects the
        // second.
        if (this.state == 0) {
            bg = this.bgColor0;
            border = this.borderColor0;
            borderStyle = this.borderStyle0;
            image = this.leftAnchor;
        } else {
            bg = this.bgColor1;
            border = this.borderColor1;
            borderStyle = this.borderStyle1;
            image = this.rightAnchor;
        }

        AnimatedImage mask = this.middleAnchor;
        if (bg != -1) {
            gfx.setColor(bg);
            gfx.fillRect(px, py, width, height);
        }

        if (image != null) {
            Canvas frame = image.getCurrentImage();
            // A source region larger than the frame aborts the whole paint.
            if (this.srcWidth > frame.width || this.srcHeight > frame.height) {
                return;
            }
            int dx = px + this.imageOffsetX;
            int dy = py + this.imageOffsetY;
            // Example: an original width of 120 with frameDivisor 4 gives a drawn width of 30
            // before screen scaling.
            int drawW = this.frameSized ? ScreenMetrics.scale(image.originalWidth / image.frameDivisor) : this.width;
            int drawH = this.frameSized ? ScreenMetrics.scale(image.originalHeight / image.frameDivisor) : this.height;
            if (!this.stretched) {
                // An unscaled region with no overlay uses a direct blit; an opaque frame in draw
                // mode 0 with no overlay is scaled; every other case goes through drawMasked.
                boolean fullBlit = drawW == this.srcWidth && drawH == this.srcHeight;
                if (fullBlit && mask == null) {
                    frame.drawRegion(gfx, dx, dy, this.srcX, this.srcY, this.srcWidth, this.srcHeight);
                } else if (this.drawMode == 0 && !frame.transparent && mask == null) {
                    frame.drawScaled(gfx, dx, dy, drawW, drawH, this.srcX, this.srcY, this.srcWidth, this.srcHeight);
                } else {
                    Graphics graphics = gfx;
                    Canvas overlay;
                    if (mask != null) {
                        int frameIndex = image.getCurrentFrameIndex();
                        AnimatedImage maskImage = mask;
                        // A multi-frame overlay is indexed by the image's current frame, so it
                        // needs at least as many frames as the image; a single-frame overlay uses
                        // its current image.
                        overlay = mask.frameCount > 1 ? maskImage.frames[frameIndex] : maskImage.currentImage;
                    } else {
                        overlay = null;
                    }

                    frame.drawMasked(graphics, overlay, this.drawMode, dx, dy, drawW, drawH, this.srcX, this.srcY, this.srcWidth, this.srcHeight);
                }
            } else {
                frame.drawScaled(gfx, dx, dy, drawW, drawH, this.srcX, this.srcY, this.srcWidth, this.srcHeight);
            }

            // The frame advances only when useAlpha differs from the stored flag, which is then
            // updated, so repeated calls with the same flag keep showing the same frame.
            if (image.animated && image.hasAlpha != useAlpha) {
                image.advanceFrame(frameDelta);
                image.hasAlpha = useAlpha;
            }
        }

        if (border != -1) {
            // The border starts one pixel outside the label; since drawRect covers width plus one
            // pixels, a bw of width+1 spans px-1 through px+width.
            int bx = px - 1;
            int by = py - 1;
            int bw = width + 1;
            int bh = height + 1;
            if (borderStyle == 0) {
                gfx.setColor(border);
                int lineCount = ScreenMetrics.lineWidth;

                // Each pass draws a rectangle one pixel further in, giving a border lineWidth
                // pixels thick.
                for(int step = 0; step < lineCount; ++step) {
                    gfx.drawRect(bx + step, by + step, bw - (step << 1), bh - (step << 1));
                }
            } else {
                bw--;
                bh--;
                int thickness = ScreenMetrics.scale(this.borderWidth);
                // Both bevel colors are shifted from the border color by the same fixed amount,
                // brightened for the top and left edges and darkened for the bottom and right.
                int colorA = ColorUtil.brightenColor(border, 4210752);
                int colorB = ColorUtil.darkenColor(border, 4210752);
                if (borderStyle == 2) {
                    int step = colorA;
                    colorA = colorB;
                    colorB = step;
                }

                // Each step draws four one-pixel lines inset by step; the dark lines start one
                // pixel later so they do not overwrite the light corner.
                for(int step = 0; step < thickness; ++step) {
                    gfx.setColor(colorA);
                    gfx.drawRect(bx + step, by + step, bw - (step << 1), 0);
                    gfx.drawRect(bx + step, by + step, 0, bh - (step << 1));
                    gfx.setColor(colorB);
                    gfx.drawRect(bx + step + 1, by + bh - step, bw - (step << 1) - 1, 0);
                    gfx.drawRect(bx + bw - step, by + step + 1, 0, bh - (step << 1) - 1);
                }
            }
        }

        if (this.text.length() != 0) {
            int tx = px + this.textOffsetX;
            int ty = py + this.textOffsetY;
            int tw = width;
            int th = height;
            // Example: a width of 100 with inset 4 gives a text box 92 wide starting 4 pixels in,
            // and cw below becomes 90 after the one-pixel side margins.
            if (this.hasInset) {
                tx += this.inset;
                ty += this.inset;
                tw -= this.inset << 1;
                th -= this.inset << 1;
            }

            int cx = tx + 1;
            int cy = ty;
            int cw = tw - 2;
            int ch = th;
            boolean drawn = false;
            TextRenderer renderer;
            // The custom renderer is used only when it is set for this state, the settings do not
            // force system fonts, and FontSupport accepts the text.
            if ((renderer = this.state == 0 ? this.renderer0 : this.renderer1) != null && !AppSettings.systemFontOnly && FontSupport.isSupported(this.text)) {
                if (this.hasInset) {
                    renderer.drawWrapped(gfx, cx, cy, cw, ch, this.text, this.padding, this.lineSpacing);
                } else {
                    renderer.drawChars(gfx, cx, cy, this.text, this.padding);
                }

                drawn = true;
            }

            if (!drawn) {
                gfx.setFont(FONTS[this.fontIndex]);
                if (this.hasInset) {
                    // The shadow is drawn first, so the main text is drawn over it.
                    if (this.shadowColor != -1) {
                        gfx.setColor(this.shadowColor);
                        TextPainter.drawWrapped(gfx, cx + 1, cy + 1, cw, ch, this.text, this.lineSpacing);
                    }

                    gfx.setColor(this.state == 0 ? this.textColor0 : this.textColor1);
                    TextPainter.drawWrapped(gfx, cx, cy, cw, ch, this.text, this.lineSpacing);
                } else {
                    if (this.shadowColor != -1) {
                        gfx.setColor(this.shadowColor);
                        TextPainter.draw(gfx, cx + 1, cy + 1, this.text);
                    }

                    gfx.setColor(this.state == 0 ? this.textColor0 : this.textColor1);
                    TextPainter.draw(gfx, cx, cy, this.text);
                }
            }
        }
    }
}
