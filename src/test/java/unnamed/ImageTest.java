/*
 * Builds zlib streams, PNG and MNG images in memory from Deflater, CRC32 and ImageIO, and checks
 * the decoders on them: the inflater directly, then MNG files written as class-path resources and
 * read back through Canvas.loadFrames, MngDecoder, ResourceLoader and AnimatedImage. Decoded
 * pixels are compared with ImageIO's getRGB of the same images or with values computed from the
 * raw rows. The instance field expected is shared state: threeFrameMng fills it, so a test must
 * call threeFrameMng before reading it. Canvas blitting is checked on hand-set pixels, and BufHeap
 * is driven by a seeded random run of allocations, growths and releases.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The image part: the inflater, MNG/PNG decoding through Canvas.loadFrames, ResourceLoader and
 * AnimatedImage, and BufHeap. Test images are built here with ImageIO and java.util.zip.
 */
public class ImageTest {
    /**
     * Every built frame is W x H: png writes W into IHDR whatever the row length, mng declares W x
     * H, and assertPixels compares exactly W * H pixels.
     */
    private static final int W = 7;
    private static final int H = 5;

    // ── inflater ───────────────────────────────────────────────────

    private static byte[] deflate(byte[] data, int level, int strategy) {
        // Level 0 gives stored blocks and the other levels and strategies compress differently, so
        // across the modes the inflater meets different block kinds.
        Deflater d = new Deflater(level);
        d.setStrategy(strategy);
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // deflate may return 0 while output is still pending; finish() was called, so the loop
        // runs until finished() reports the whole stream written.
        while (!d.finished()) {
            out.write(buf, 0, d.deflate(buf));
        }
        return out.toByteArray();
    }

    /**
     * Inflates z fed in 1-7 byte pieces asking for output in small pieces, or (whole) all at
     * once; null if the stream did not finish.
     */
    private static byte[] inflate(byte[] z, int maxOut, Random rnd, boolean whole) throws HuffmanException {
        // A fresh context per call, so no state carries over between the pieced and whole runs of
        // the same data.
        DecodeContext ctx = new DecodeContext();
        byte[] out = new byte[maxOut];
        int got = 0;
        int pos = 0;
        while (true) {
            // In pieced mode each call asks for 1 to 300 bytes, capped by the room left in out; in
            // whole mode it asks for all the remaining room at once.
            int want = whole ? out.length - got : Math.min(out.length - got, 1 + rnd.nextInt(300));
            int n = ctx.inflate(out, got, want);
            got += n;
            if (ctx.finished() || got == out.length) {
                break;
            }
            // short of what was asked: the input is used up, so the next piece goes in
            if (n < want) {
                // Input used up without the stream ending means a truncated or damaged stream,
                // reported below as null.
                if (pos == z.length) {
                    break;
                }
                // The first inflate call runs before any input is set, so it returns 0 and lands
                // here; in whole mode this one piece is all of z and pos jumps to z.length.
                int piece = whole ? z.length : Math.min(1 + rnd.nextInt(7), z.length - pos);
                ctx.setInput(Arrays.copyOfRange(z, pos, pos + piece), 0, piece);
                pos += piece;
            }
        }
        // null covers both a stream cut short and output reaching maxOut before the end; callers
        // pass data.length + 16, so a correct decode always finishes with room to spare.
        return ctx.finished() ? Arrays.copyOf(out, got) : null;
    }

    /**
     * Seeded Random makes the samples and piece sizes repeat on every run.
     */
    private static byte[][] samples(Random rnd) {
        byte[] random = new byte[40000];
        rnd.nextBytes(random);
        byte[] low = new byte[100000];
        for (int i = 0; i < low.length; i++) {
            low[i] = (byte) "abcd".charAt(rnd.nextInt(4));
        }
        StringBuilder text = new StringBuilder();
        String[] words = {"the ", "knight ", "takes ", "a ", "pawn ", "on ", "e5\n", "and "};
        while (text.length() < 70000) {
            text.append(words[rnd.nextInt(words.length)]);
        }
        // Cases: an empty stream, one byte, 40000 incompressible bytes, 100000 bytes over a
        // four-letter alphabet, and about 70000 bytes of repeated words with long matches.
        return new byte[][]{new byte[0], {42}, random, low, text.toString().getBytes()};
    }

    @Test
    public void inflatesDeflaterStreamsFedInPieces() throws Exception {
        Random rnd = new Random(1);
        // Each pair is {compression level, Deflater strategy}.
        int[][] modes = {{0, Deflater.DEFAULT_STRATEGY}, {1, Deflater.DEFAULT_STRATEGY}, {6, Deflater.DEFAULT_STRATEGY},
            {9, Deflater.DEFAULT_STRATEGY}, {6, Deflater.HUFFMAN_ONLY}, {6, Deflater.FILTERED}};
        for (byte[] data : samples(rnd)) {
            for (int[] m : modes) {
                byte[] z = deflate(data, m[0], m[1]);
                String what = "level " + m[0] + " strategy " + m[1] + " size " + data.length;
                // Each case is decoded twice, in random pieces and whole; the shared rnd makes the
                // piece sizes differ from case to case.
                assertArrayEquals(what, data, inflate(z, data.length + 16, rnd, false));
                assertArrayEquals(what, data, inflate(z, data.length + 16, rnd, true));
            }
        }
    }

    /**
     * The timeout turns a decoder loop that never ends on damaged input into a failure.
     */
    @Test(timeout = 20000)
    public void damagedStreamEndsInAnExceptionNotAHang() throws Exception {
        Random rnd = new Random(2);
        byte[] data = samples(rnd)[4];
        byte[] z = deflate(data, 6, Deflater.DEFAULT_STRATEGY);
        int thrown = 0;
        // The step 1 + z.length / 150 gives about 150 damaged positions; for a 3000-byte stream
        // the step is 21, giving 143 positions.
        for (int p = 0; p < z.length; p += 1 + z.length / 150) {
            byte[] bad = z.clone();
            // One random bit of a copy is flipped, so each try starts from the intact stream.
            bad[p] ^= 1 << rnd.nextInt(8);
            try {
                // Only HuffmanException may escape; success on damaged data fails.
                assertNull("damage at " + p + " went unnoticed", inflate(bad, data.length + 16, rnd, false));
            } catch (HuffmanException e) {
                thrown++;
            }
        }
        // Most of the flips must raise HuffmanException; the rest must give null, since an
        // AssertionError is not caught here.
        assertTrue(thrown > 100);
        byte[] badHeader = z.clone();
        // Byte 1 is the zlib FLG byte, and flipping its low bit breaks the header check that CMF *
        // 256 + FLG be a multiple of 31.
        badHeader[1] ^= 1;
        try {
            // maxOut is only 10 because the exception is expected before any output.
            inflate(badHeader, 10, rnd, true);
            fail("bad zlib header accepted");
        } catch (HuffmanException e) {
            // expected
        }
    }

    // ── PNG and MNG building ───────────────────────────────────────

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        // Chunk layout: big-endian 4-byte length, 4-byte type, data, then CRC-32 over type and
        // data but not the length; DataOutputStream writes big-endian and has no buffer of its
        // own.
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] body = new byte[4 + data.length];
        System.arraycopy(type.getBytes("ISO-8859-1"), 0, body, 0, 4);
        System.arraycopy(data, 0, body, 4, data.length);
        d.write(body);
        CRC32 crc = new CRC32();
        crc.update(body);
        d.writeInt((int) crc.getValue());
    }

    /**
     * Packs each int as 4 big-endian bytes for MHDR, FRAM and IHDR bodies.
     */
    private static byte[] ints(int... v) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        for (int x : v) {
            d.writeInt(x);
        }
        return out.toByteArray();
    }

    /** A PNG's chunks (no signature) from unfiltered rows, row r using filter filters[r % n]. */
    private static byte[] png(int colorType, int depth, byte[][] rows, int[] filters, byte[] plte, byte[] trns,
            int idatPiece) throws IOException {
        // Channels per PNG colour type 0 to 6 (grey, RGB, palette, grey+alpha, RGBA); types 1 and
        // 5 do not exist and map to 0.
        int channels = new int[]{1, 0, 3, 1, 2, 0, 4}[colorType];
        // Filter distance is the bytes in one whole pixel, at least 1: RGB depth 8 gives 3, grey
        // depth 2 gives 0 and so 1.
        int bpp = Math.max(1, channels * depth / 8);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // An all-zero previous row is the PNG rule for the row above the first.
        byte[] prev = new byte[rows[0].length];
        for (int r = 0; r < rows.length; r++) {
            int f = filters[r % filters.length];
            byte[] cur = rows[r];
            raw.write(f);
            for (int i = 0; i < cur.length; i++) {
                // a is the byte to the left, b above, c above-left; a and c are 0 within the first
                // pixel.
                int a = i >= bpp ? cur[i - bpp] & 0xff : 0;
                int b = prev[i] & 0xff;
                int c = i >= bpp ? prev[i - bpp] & 0xff : 0;
                int p = a + b - c;
                int pa = Math.abs(p - a);
                int pb = Math.abs(p - b);
                int pc = Math.abs(p - c);
                // Predictor by filter type: 0 none, 1 left, 2 up, 3 floor of the average, 4 Paeth
                // with ties preferring a, then b, then c; cur[i] - pred is written as its low 8
                // bits, that is modulo 256.
                int pred = new int[]{0, a, b, (a + b) >> 1, pa <= pb && pa <= pc ? a : pb <= pc ? b : c}[f];
                raw.write(cur[i] - pred);
            }
            // Prediction uses the unfiltered rows, so prev is the raw row, not the filtered bytes.
            prev = cur;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        // Width is always W and height is the row count; the three zero bytes after depth and
        // colour type are compression method, filter method and interlace.
        ihdr.write(ints(W, rows.length));
        ihdr.write(new byte[]{(byte) depth, (byte) colorType, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        if (plte != null) {
            chunk(out, "PLTE", plte);
        }
        if (trns != null) {
            chunk(out, "tRNS", trns);
        }
        // The zlib stream is cut into IDAT chunks of idatPiece bytes; with 7 and a 40-byte stream
        // that makes 6 data chunks.
        byte[] z = deflate(raw.toByteArray(), 9, Deflater.DEFAULT_STRATEGY);
        for (int p = 0; p < z.length; p += idatPiece) {
            chunk(out, "IDAT", Arrays.copyOfRange(z, p, Math.min(z.length, p + idatPiece)));
            // An empty IDAT after the first one checks that the decoder carries the zlib stream
            // across a zero-length chunk.
            if (p == 0) {
                chunk(out, "IDAT", new byte[0]);
            }
        }
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static byte[] imageIoPng(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        byte[] b = out.toByteArray();
        // ImageIO writes a full PNG file; the 8-byte signature is dropped because the MNG embeds
        // only the chunk stream.
        return Arrays.copyOfRange(b, 8, b.length);
    }

    /** An MNG of W x H at 20 ticks/s; frames alternate delay (ticks) and PNG chunks. */
    private static byte[] mng(Object... frames) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Fixed 8-byte file signature, then MHDR with the frame size W x H and 20 ticks per
        // second.
        out.write(new byte[]{-118, 77, 78, 71, 13, 10, 26, 10});
        chunk(out, "MHDR", ints(W, H, 20, 0, 0, 0, 0));
        // Arguments come in pairs: each frame gets a FRAM chunk whose last four bytes carry the
        // delay in ticks, then the PNG chunks as given; 2 ticks at 20 ticks/s is 0.1 s.
        for (int i = 0; i < frames.length; i += 2) {
            ByteArrayOutputStream fram = new ByteArrayOutputStream();
            fram.write(new byte[]{1, 0, 2, 0, 0, 0});
            fram.write(ints((Integer) frames[i]));
            chunk(out, "FRAM", fram.toByteArray());
            out.write((byte[]) frames[i + 1]);
        }
        chunk(out, "MEND", new byte[0]);
        return out.toByteArray();
    }

    /** Writes data as a class-path resource (removed when the JVM exits) and returns its name. */
    private static String resource(String name, byte[] data) throws Exception {
        // The code-source location is the root of the compiled test classes, so a file written
        // below it can be loaded as a class-path resource by name; this assumes that root is a
        // directory.
        File root = new File(ImageTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File f = new File(root, "imgtest/" + name);
        f.getParentFile().mkdirs();
        // deleteOnExit runs in reverse order of registration, so the file is deleted before its
        // directory, which can then be removed when empty.
        f.getParentFile().deleteOnExit();
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return "imgtest/" + name;
    }

    /**
     * getRGB converts any image type to default ARGB, including palette entries and their tRNS
     * alpha.
     */
    private static int[] argbOf(BufferedImage img) {
        return img.getRGB(0, 0, W, H, null, 0, W);
    }

    private static void assertPixels(int[] expected, Canvas c) {
        assertEquals(W, c.width);
        assertEquals(H, c.height);
        // A Canvas may hold its pixels at pixelOffset within a larger array, so only that W * H
        // window is compared.
        assertArrayEquals(expected, Arrays.copyOfRange(c.pixels, c.pixelOffset, c.pixelOffset + W * H));
    }

    /**
     * JUnit 4 makes a new instance for each test, so this is filled only by a threeFrameMng call
     * made earlier in the same test.
     */
    private int[][] expected = new int[3][];

    /** ARGB (ImageIO), 4-bit palette with tRNS (ImageIO), and RGB with filters 0-4 in small IDATs. */
    private String threeFrameMng(String name) throws Exception {
        // Fixed seed: every call builds the same three images, so three.mng, anim.mng and
        // deferred.mng have equal content.
        Random rnd = new Random(3);
        BufferedImage argb = new BufferedImage(W, H, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < W * H; i++) {
            argb.setRGB(i % W, i / W, rnd.nextInt());
        }
        byte[] r = new byte[16], g = new byte[16], b = new byte[16], a = new byte[16];
        for (int i = 0; i < 16; i++) {
            r[i] = (byte) (i * 16);
            g[i] = (byte) (255 - i * 7);
            b[i] = (byte) (i * 3);
            // Palette alpha cycles 0, 128, 255 by index, so the indexed frame has fully
            // transparent, half and opaque pixels.
            a[i] = (byte) (i % 3 == 0 ? 0 : i % 3 == 1 ? 128 : 255);
        }
        // TYPE_BYTE_BINARY with a 4-bit IndexColorModel packs two pixels per byte, which ImageIO
        // writes as a 4-bit palette PNG.
        BufferedImage indexed = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(4, 16, r, g, b, a));
        for (int i = 0; i < W * H; i++) {
            indexed.getRaster().setSample(i % W, i / W, 0, rnd.nextInt(16));
        }
        // Each RGB row holds 3 random bytes per pixel, and the expected ARGB is built from the
        // same bytes with alpha forced to 0xFF.
        byte[][] rows = new byte[H][W * 3];
        int[] rgb = new int[W * H];
        for (int y = 0; y < H; y++) {
            rnd.nextBytes(rows[y]);
            for (int x = 0; x < W; x++) {
                rgb[y * W + x] = 0xFF000000 | (rows[y][x * 3] & 0xff) << 16 | (rows[y][x * 3 + 1] & 0xff) << 8 | rows[y][x * 3 + 2] & 0xff;
            }
        }
        expected[0] = argbOf(argb);
        expected[1] = argbOf(indexed);
        expected[2] = rgb;
        // Delays of 2, 5 and 10 ticks are 0.1, 0.25 and 0.5 s at 20 ticks/s; the third frame
        // cycles filters 0 to 4 by row and is cut into 7-byte IDATs.
        return resource(name, mng(2, imageIoPng(argb), 5, imageIoPng(indexed),
                10, png(2, 8, rows, new int[]{0, 1, 2, 3, 4}, null, null, 7)));
    }

    // ── MNG through Canvas.loadFrames ──────────────────────────────

    @Test
    public void loadFramesDecodesMngToExactPixelsAndFrameTimes() throws Exception {
        String name = threeFrameMng("three.mng");
        Canvas[] frames = Canvas.loadFrames(name);
        // The MNG holds three frames, so loadFrames must return exactly three Canvases.
        assertEquals(3, frames.length);
        float[] times = {0.1f, 0.25f, 0.5f};
        // Only the third frame has neither an alpha channel nor tRNS.
        boolean[] alpha = {true, true, false};
        for (int i = 0; i < 3; i++) {
            assertPixels(expected[i], frames[i]);
            assertEquals(times[i], frames[i].frameDuration, 1e-6f);
            assertEquals("alphaEnabled of frame " + i, alpha[i], frames[i].alphaEnabled);
        }
        // the same file from a stream whose skip passes one byte a call
        MngDecoder.decode(new ByteArrayInputStream(new Resource(name, true).getData()) {
            // A skip that moves at most one byte per call checks that the decoder loops on skip's
            // return value rather than assuming the full count.
            public long skip(long n) {
                return super.skip(Math.min(n, 1));
            }
        }, null);
        // The frames decoded from the stream are taken back here and must match those from
        // loadFrames.
        Canvas[] stepped = MngDecoder.takeFrames();
        assertEquals(3, stepped.length);
        for (int i = 0; i < 3; i++) {
            assertPixels(expected[i], stepped[i]);
        }
    }

    @Test
    public void greyFormatsExpandWithKeyAndAlpha() throws Exception {
        Random rnd = new Random(4);
        // Two-bit grey: 7 pixels need 14 bits, so 2 bytes per row; pixel x sits in byte x >> 2 at
        // shift 6 - 2 * (x & 3), so x = 5 goes to byte 1, shift 4.
        byte[][] grey2 = new byte[H][2];
        byte[][] greyAlpha = new byte[H][W * 2];
        int[] e0 = new int[W * H];
        int[] e1 = new int[W * H];
        for (int y = 0; y < H; y++) {
            rnd.nextBytes(greyAlpha[y]);
            for (int x = 0; x < W; x++) {
                int v = rnd.nextInt(4);
                grey2[y][x >> 2] |= v << (6 - 2 * (x & 3));
                // A 2-bit value scales to 8 bits as v * 85 (0, 85, 170, 255), copied to R, G and
                // B; tRNS {0, 2} is the 16-bit grey key 2, so v = 2 expects 0x00AAAAAA,
                // transparent with its colour kept.
                e0[y * W + x] = (v == 2 ? 0 : 0xFF000000) | v * 85 * 0x010101;
                // Grey+alpha bytes are grey then alpha, giving alpha in the top byte and grey in
                // all three colour bytes.
                e1[y * W + x] = (greyAlpha[y][x * 2 + 1] & 0xff) << 24 | (greyAlpha[y][x * 2] & 0xff) * 0x010101;
            }
        }
        // An IDAT piece of 1000 exceeds these small streams, so the first frame is one data IDAT;
        // the second uses 5-byte pieces and filters 3 and 2.
        Canvas[] frames = Canvas.loadFrames(resource("grey.mng", mng(
                1, png(0, 2, grey2, new int[]{1, 4}, null, new byte[]{0, 2}, 1000),
                1, png(4, 8, greyAlpha, new int[]{3, 2}, null, null, 5))));
        assertEquals(2, frames.length);
        assertPixels(e0, frames[0]);
        assertPixels(e1, frames[1]);
        // The grey frame has alpha only through its tRNS key.
        assertTrue(frames[0].alphaEnabled);
        assertTrue(frames[1].alphaEnabled);
    }

    @Test(timeout = 5000)
    public void mngHoldingJngReturnsAndKeepsThePngFrame() throws Exception {
        ByteArrayOutputStream jng = new ByteArrayOutputStream();
        // A JNG image is placed before a PNG frame; the timeout catches a decoder that never
        // returns, and only the PNG frame may be kept.
        chunk(jng, "JHDR", ints(W, H, 0x0A080000, 0));
        chunk(jng, "JDAT", new byte[]{-1, -40, -1, -39});
        chunk(jng, "IEND", new byte[0]);
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        // All other pixels stay zero, which getRGB reports as opaque black.
        img.setRGB(3, 2, 0x123456);
        Canvas[] frames = Canvas.loadFrames(resource("jng.mng", mng(1, jng.toByteArray(), 1, imageIoPng(img))));
        // One frame only: the JNG image is not kept as a frame.
        assertEquals(1, frames.length);
        assertPixels(argbOf(img), frames[0]);
    }

    // ── ResourceLoader and AnimatedImage ───────────────────────────

    @Test
    public void resourceLoaderCachesAndAnimatedImageFollowsFrameTimes() throws Exception {
        String name = threeFrameMng("anim.mng");
        ResourceLoader loader = new ResourceLoader();
        // The flag false leaves the 7 x 5 size as it is; the "./" form of the name must hit the
        // same cache entry.
        AnimatedImage img = loader.load(null, name, false);
        assertSame(img, loader.load(null, "./" + name, false));
        // Three frames of different durations make the image animated.
        assertEquals(3, img.frameCount);
        assertTrue(img.animated);
        assertPixels(expected[1], img.frames[1]);

        // Frame 0 lasts 0.1 s, so a 0.15 s step moves on to frame 1.
        img.advanceFrame(0.15f);  // 0.15 > 0.1
        assertEquals(1, img.getCurrentFrameIndex());
        img.advanceFrame(0.15f);  // 0.15 < 0.25
        img.advanceFrame(-1f);
        assertEquals(1, img.getCurrentFrameIndex());
        // The negative step must leave the frame and its elapsed time unchanged, for this 0.15 s
        // then brings frame 1 to 0.3 s, past its 0.25 s.
        img.advanceFrame(0.15f);
        assertEquals(2, img.getCurrentFrameIndex());
        // 0.6 s exceeds frame 2's 0.5 s, so the animation wraps to frame 0.
        img.advanceFrame(0.6f);
        assertSame(img.frames[0], img.getCurrentImage());

        // After releaseUnused the image's current frame is dropped and the next load builds a new
        // object instead of returning the cached one.
        loader.releaseUnused();
        assertNull(img.currentImage);
        assertNotSame(img, loader.load(null, name, false));
        // the three-argument load hands its flag on: true rounds the 7 x 5 frames up to 8 x 8
        assertEquals(8, new ResourceLoader().load(null, name, true).height);
    }

    // ── Canvas drawing into pixels ─────────────────────────────────

    @Test
    public void blitsBlendAndClipIntoPixelsAndScaleNearestNeighbour() throws Exception {
        Canvas src = new Canvas(2, 2, true);
        src.pixels[0] = 0xFFFF0000;
        src.pixels[1] = 0x80FFFFFF;
        src.pixels[2] = 0x00123456;
        src.pixels[3] = 0xFF0000FF;
        Canvas dst = new Canvas(3, 3, true);
        Arrays.fill(dst.pixels, 0xFF000000);
        // With -1 for the source rectangle the whole 2 x 2 source is drawn at (2, 1) and clipped
        // to one column: red lands on index 5, and the transparent source pixel leaves index 8
        // black.
        src.blit(dst, 2, 1, -1, -1, -1, -1);
        assertArrayEquals(new int[]{0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000, 0xFFFF0000,
            0xFF000000, 0xFF000000, 0xFF000000}, dst.pixels);
        // Source pixel (1, 0), half-alpha white, over opaque black is expected to give 0x80 in
        // each channel and an opaque result.
        src.blit(dst, 0, 0, 1, 0, 1, 1);
        assertEquals(0xFF808080, dst.pixels[0]);

        Canvas big = new Canvas(4, 4, true);
        // Each source pixel covers 2 x 2 in the 4 x 4 target, shifted one column left: target
        // column 0 takes the right half of source column 0 and column 3 lies past the source.
        src.blitScaled(big, -1, 0, 4, 4, 0, 0, 2, 2);
        assertEquals(0xFFFF0000, big.pixels[0]);
        assertEquals(0x80FFFFFF, big.pixels[1]);
        assertEquals(0, big.pixels[8]);
        assertEquals(0xFF0000FF, big.pixels[9]);
        // The scaling copy constructor maps target x 2 to source x 1 and target (3, 3) to source
        // (1, 1).
        int[] copy = new Canvas(src, 4, 4).pixels;
        assertEquals(0x80FFFFFF, copy[2]);
        assertEquals(0xFF0000FF, copy[15]);

        AnimatedImage deferred = new AnimatedImage(threeFrameMng("deferred.mng"), true, false);
        // With the flag true the 7 x 5 frames are scaled up to 8 x 8, not padded: the bottom-right
        // pixel of the 8 x 8 frame holds the source's bottom-right pixel.
        assertEquals(8, deferred.frames[2].width);
        assertEquals(8, deferred.height);
        // Index 63 is (7, 7), the last pixel of the 8 x 8 frame.
        assertEquals(expected[2][W * H - 1], deferred.frames[2].pixels[63]);
        assertEquals(0.5f, deferred.frames[2].frameDuration, 1e-6f);
    }

    // ── BufHeap ────────────────────────────────────────────────────

    private static final class Slice implements ArrayBuffer {
        /**
         * The heap fills array, offset and capacity through the setters; the test reads the fields
         * directly.
         */
        Object array;
        int offset;
        int capacity;

        public int getElementSize() { return 2; }
        public Object getArray() { return array; }
        public void setArray(Object a) { array = a; }
        public int getOffset() { return offset; }
        public void setOffset(int v) { offset = v; }
        public int getCapacity() { return capacity; }
        public void setCapacity(int v) { capacity = v; }
    }

    @Test
    public void bufHeapAllocatesGrowsAndFreesWithoutOverlap() {
        // The 4096-entry used map below matches the last argument; slices inside heap.data are
        // checked against it.
        BufHeap heap = new BufHeap(null, 2, 4096);
        Random rnd = new Random(5);
        Slice[] s = new Slice[24];
        int standalone = 0;
        // Each step either releases a live slice (one chance in four) or allocates or grows one,
        // and every live slice is then checked in full.
        for (int step = 0; step < 3000; step++) {
            int k = rnd.nextInt(s.length);
            if (s[k] != null && rnd.nextInt(4) == 0) {
                heap.release(s[k]);
                s[k] = null;
            } else {
                boolean grow = s[k] != null;
                if (!grow) {
                    s[k] = new Slice();
                }
                // Lengths are mostly 1 to 300, and about one in ten reaches up to 2000, so some
                // requests cannot fit in the shared array and are expected to get an array of
                // their own.
                int len = 1 + rnd.nextInt(rnd.nextInt(10) == 0 ? 2000 : 300);
                // On growth the first min(len, old capacity) values must survive; a new slice
                // keeps nothing.
                int keep = grow ? Math.min(len, s[k].capacity) : 0;
                heap.reallocate(s[k], len, grow);
                int[] a = (int[]) s[k].array;
                for (int i = 0; i < len; i++) {
                    if (i < keep) {
                        // The value k * 10000 + i encodes owner and index; with 24 slices and
                        // lengths under 2000 no two slices can write the same value.
                        assertEquals("kept data", k * 10000 + i, a[s[k].offset + i]);
                    }
                    a[s[k].offset + i] = k * 10000 + i;
                }
                // After reallocate, capacity must equal the requested length exactly.
                assertEquals(len, s[k].capacity);
            }
            boolean[] used = new boolean[4096];
            for (int j = 0; j < s.length; j++) {
                if (s[j] == null) {
                    continue;
                }
                int[] a = (int[]) s[j].array;
                if (a != heap.data) {
                    standalone++;
                }
                for (int i = 0; i < s[j].capacity; i++) {
                    assertEquals("contents of " + j, j * 10000 + i, a[s[j].offset + i]);
                    if (a == heap.data) {
                        // Two slices that share an index of heap.data would fail here.
                        assertFalse("overlap", used[s[j].offset + i]);
                        used[s[j].offset + i] = true;
                    }
                }
            }
        }
        // Counted once for each live slice outside heap.data at each step, so any such slice over
        // the run satisfies this.
        assertTrue(standalone > 0);
    }
}
