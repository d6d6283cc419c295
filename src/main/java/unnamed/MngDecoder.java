/*
 * Decodes an animation stream into Canvas frames whose pixels are packed ARGB ints. decode drives
 * an MngChunkReader through the file header and then through each embedded image, filling a canvas
 * row by row. With a null target every frame is kept in a static list for takeFrames; otherwise
 * only the first frame is written into the target. All state is static, so a decode and its
 * takeFrames must not overlap another decode.
 */
package unnamed;

import java.io.InputStream;

public final class MngDecoder {
    private static Canvas frameSink;
    private static boolean streaming;
    private static ObjectList frameStore;
    private static int frameTotal;

    public static void decode(InputStream input, Canvas target) {
        MngChunkReader imageDecoder;
        DecodeContext ctx;
        MngHeader header;
        int w;
        int h;
        int scanLen;
        ChunkReader chunk;

        frameSink = target;
        streaming = frameSink != null;
        frameTotal = 0;
        if (!streaming) {
            frameStore = new ObjectList(20, "MngDecoder.frames");
        }
        imageDecoder = new MngChunkReader(input);
        try {
            ctx = new DecodeContext();
            imageDecoder.validateMagic();
            imageDecoder.readFileHeader();
            w = (header = imageDecoder.getHeader()).width;
            h = header.height;
            // Row buffers hold four bytes per pixel; filtered is one byte longer.
            scanLen = w << 2;
            byte[] current = new byte[scanLen];
            byte[] upper2 = new byte[scanLen];
            byte[] filtered = new byte[scanLen + 1];
            byte[] zlibChunk = new byte[2048];
            frameTotal = 0;
            while (!imageDecoder.isExhausted() && (chunk = imageDecoder.nextDecoder()) != null) {
                ImageChunkDecoder pngLayer;
                MngHeader m;
                int frameTime;
                Canvas canvas;

                m = imageDecoder.getHeader();
                // The delay in ms is 1000 / ticksPerSecond × interframeDelay; e.g. 100 ticks per
                // second and a delay of 5 give 50 ms, stored on the canvas as 0.05 s.
                frameTime = (int)(1.0f / m.ticksPerSecond * 1000.0f * m.interframeDelay);
                // The frame is counted before its pixels are decoded, so an exception later in
                // this frame still leaves it in frameTotal.
                frameTotal++;
                if (!streaming) {
                    canvas = new Canvas(w, h, true);
                    frameStore.add(canvas);
                } else {
                    frameSink.resize(w, h, true);
                    canvas = frameSink;
                }
                canvas.frameDuration = frameTime * 0.001f;
                canvas.keyed = false;
                (pngLayer = (ImageChunkDecoder)chunk).prepare();
                ImageHeader ih = pngLayer.getHeader();
                canvas.alphaEnabled = ih.colorType == 4 || ih.colorType == 6 || ih.transparencyLength > 0;
                int[] argb = canvas.pixels;
                int pos = canvas.pixelOffset;
                for (int row = 0; row < h; row++) {
                    pngLayer.decode(ctx, current, filtered, upper2, zlibChunk);
                    int idx = 0;
                    int dst = pos;
                    for (int col = 0; col < w; col++) {
                        int r = current[idx++] & 0xff;
                        int g = current[idx++] & 0xff;
                        int b = current[idx++] & 0xff;
                        int a = current[idx++] & 0xff;
                        // Bytes arrive as R, G, B, A and are packed as A<<24 | R<<16 | G<<8 | B;
                        // each row advances pos by w, so the canvas stride is taken to equal its
                        // width.
                        argb[dst++] = a << 24 | r << 16 | g << 8 | b;
                    }
                    pos += w;
                }
                ctx.reset();
                if (streaming) {
                    break;
                }
            }
            imageDecoder.reset();
            ctx.release();
        } catch (Exception e) {
            // Silently ignore decode errors
        }
    }

    public static Canvas[] takeFrames() {
        // Meaningful only after a decode with a null target, which created the list; the list is
        // then cleared and dropped, so a second call has nothing to read.
        Canvas[] result = new Canvas[frameTotal];

        for (int i = 0; i < frameTotal; i++) {
            result[i] = (Canvas)frameStore.get(i);
        }
        frameStore.clear();
        frameStore = null;
        return result;
    }
}
