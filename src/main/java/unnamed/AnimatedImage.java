/*
 * Loads an image from a location and keeps either one canvas or, for a GIF or MNG with several
 * frames, an array of frame canvases, recording its size before and after any resize. When
 * deferred, loading pads the size to powers of two from MathUtil.log2 through resizeFrames;
 * otherwise the constructor decodes every canvas when Canvas.animationSupported. advanceFrame
 * moves currentFrameIndex forward by elapsed time, and getCurrentImage returns that frame, or the
 * single canvas for still images.
 */
package unnamed;

import com.omnigsoft.minifc.miniawt.MathUtil;

public final class AnimatedImage {

    private int lastFrame = 0;
    public int width;
    public int height;
    /**
     * Size as loaded, before resizeFrames changes width and height.
     */
    public int originalWidth;       
    public int originalHeight;      
    /**
     * Stays 1 for still images and one-frame GIF or MNG files, in which case frames is left null,
     * so code must test frameCount > 1 before indexing frames.
     */
    public int frameCount = 1;
    public int frameDivisor = 1;
    public boolean animated;
    private boolean loopAnimation;
    public Canvas currentImage;
    public Canvas[] frames;

    public MutableString settings = MutableString.create();       
    public boolean hasAlpha;

    private int logWidth;           
    private int logHeight;
    public boolean scaled;
    private boolean deferred;

    private int currentFrameIndex;
    private float frameTimer;




    public AnimatedImage() {
    }

    /**
     * Deferred images are sized by loadImage but not decoded here, and others are decoded only
     * when Canvas.animationSupported.
     */
    public AnimatedImage(String location, boolean deferred, boolean force1) {
        this.deferred = deferred;
        settings.setString(location);       
        loadImage(location, deferred, force1);
        if (Canvas.animationSupported && !this.deferred) {
            preloadFrames();
        }
    }

    private void loadImage(String location, boolean deferred, boolean force1) {
        Canvas img = null;
        this.frameCount = 1;
        // The extension is matched anywhere in the location and only in all lower or all upper
        // case; force1 always takes the single-image path.
        if (!force1 && (location.indexOf(".gif") != -1 || location.indexOf(".GIF") != -1 || location.indexOf(".mng") != -1 || location.indexOf(".MNG") != -1)) {
            Canvas[] ifa = Canvas.loadFrames(location);
            this.frameCount = ifa.length;
            img = ifa[0];
            if (this.frameCount > 1) {
                this.frames = new Canvas[this.frameCount];
                for (int i = 0; i < this.frameCount; i++) this.frames[i] = ifa[i];
            }
        } else {
            img = Canvas.load(location);
        }
        this.currentImage = img;
        this.originalWidth = this.currentImage.width;
        this.originalHeight = this.currentImage.height;
        this.width = this.currentImage.width;
        this.height = this.currentImage.height;
        this.animated = this.frameCount > 1;
        this.loopAnimation = this.frameCount > 1;
        // Padding applies only to deferred loads; a 64x64 image is already a power of two in both
        // sides and is left as loaded.
        if (deferred) {
            this.logWidth = MathUtil.log2(this.originalWidth);
            this.logHeight = MathUtil.log2(this.originalHeight);
            int twidth = 1 << this.logWidth;
            int theight = 1 << this.logHeight;
            if (this.originalWidth != twidth || this.originalHeight != theight) {
                resizeFrames(twidth, theight);
            }
        }
    }

    /**
     * Returns at once when the size already matches; otherwise each old canvas is copied into a
     * new one of the requested size and then recycled, so references to old frames must not be
     * used afterwards.
     */
    public final void resizeFrames(int width1, int height1) {
        if (this.width == width1 && this.height == height1) return;
        if (this.frameCount > 1) {
            for (int i = 0; i < this.frameCount; i++) {
                Canvas oldFrame = this.frames[i];
                this.frames[i] = new Canvas(oldFrame, width1, height1);
                oldFrame.recycle();
            }
            // currentImage is pointed back at the first resized frame so width and height below
            // come from a live canvas.
            this.currentImage = this.frames[0];
        } else {
            Canvas oldFrame = this.currentImage;
            this.currentImage = new Canvas(oldFrame, width1, height1);
            oldFrame.recycle();
        }
        this.width = this.currentImage.width;
        this.height = this.currentImage.height;
    }

    private void preloadFrames() {
        if (this.frameCount > 1) {
            for (int i = 0; i < this.frameCount; i++) {
                this.frames[i].decode();
            }
        } else {
            this.currentImage.decode();
        }
    }

    public final int getCurrentFrameIndex() {
        return this.currentFrameIndex;
    }

    /**
     * Frames are chosen by index only when several exist, so a still image always returns
     * currentImage.
     */
    public final Canvas getCurrentImage() {
        if (this.frameCount > 1) {
            return this.frames[this.currentFrameIndex];
        }
        return this.currentImage;
    }

    /**
     * A frame advances once the timer exceeds its frameDuration, and leftover time is dropped.
     * Negative steps are ignored. Without looping, it stays on the last frame.
     */
    public final void advanceFrame(float timeStep) {
        if (this.frameCount == 1) return;
        if (timeStep < 0) return;
        this.frameTimer += timeStep;
        // The threshold is the current frame's frameDuration; with a duration of 0.1 and steps of
        // 0.06 the first call leaves the timer at 0.06 and the second reaches 0.12 and advances.
        if (this.frameTimer > (this.frameCount > 1 && this.currentFrameIndex < this.frameCount ? this.frames[this.currentFrameIndex].frameDuration : 0)) {
            this.frameTimer = 0;
            int newFrameIndex = this.currentFrameIndex + 1;
            if (newFrameIndex >= this.frameCount) {
                if (!this.loopAnimation) return;
                newFrameIndex = 0;
            }
            if (this.frameCount > 1) {
                // The clamp keeps the index within 0..frameCount-1.
                this.currentFrameIndex = MathUtil.clamp(newFrameIndex, 0, this.frameCount - 1);
            } else {
                this.currentFrameIndex = 0;
            }
        }
    }
}
