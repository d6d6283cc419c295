/*
 * Decodes the image data of a PNG stream read by ChunkReader. readCode stores IHDR, PLTE and tRNS
 * in the shared ImageHeader as their chunks arrive. prepare moves to the first IDAT, checks the
 * format and sets the row size and filter stride. Each decode call then produces one row: it feeds
 * the compressed bytes of consecutive IDAT chunks to the caller's DecodeContext, undoes the row
 * filter and expands the result to R,G,B,A. prepare must run before the first decode, and rows
 * come out in order from the top.
 */
package unnamed;

import java.io.IOException;

/**
 * The PNG layer of an MNG: reads IHDR, PLTE and tRNS, then inflates, unfilters and expands the
 * image one row at a time to 8-bit R,G,B,A. Bit depths up to 8, not interlaced.
 */
public final class ImageChunkDecoder extends ChunkReader {
    private static final byte[] PNG_SIG = {-119, 80, 78, 71, 13, 10, 26, 10};
    private ImageHeader header;
    /**
     * Rows decoded since prepare; 0 means the next row has no row above it.
     */
    private int row;
    /**
     * Scanline bytes, not counting the filter byte.
     */
    private int rowBytes;
    /**
     * Bytes per whole pixel, at least 1; the filters look this many bytes back.
     */
    private int bpp;

    public ImageChunkDecoder(ChunkReader parent) {
        super(parent, PNG_SIG);
        this.header = new ImageHeader();
    }

    // IDAT is left unread (2) for decode; IEND finishes (1); every other chunk is skipped (0).
    public final int readCode() throws IOException {
        int length = this.getChunkLength();
        byte[] type = this.getChunkTypeBytes();
        if (matchesTag("IDAT", type)) {
            return 2;
        } else if (matchesTag("IEND", type)) {
            return 1;
        } else if (!matchesTag("IHDR", type) && !matchesTag("PLTE", type) && !matchesTag("tRNS", type)) {
            return 0;
        }
        // readChunkData may return fewer bytes than asked, so the chunk is read in pieces into
        // part and gathered in data.
        byte[] data = new byte[length];
        byte[] part = new byte[length];
        int got = 0;
        int n;
        while (got < length && (n = this.readChunkData(part, length - got)) > 0) {
            System.arraycopy(part, 0, data, got, n);
            got += n;
        }
        if (got < length) {
            throw new IOException("Short chunk");
        }
        ImageHeader hdr = this.header;
        if (matchesTag("IHDR", type)) {
            if (length < 13) {
                throw new IOException("Short IHDR");
            }
            hdr.width = readInt32(data, 0);
            hdr.height = readInt32(data, 4);
            hdr.bitDepth = data[8];
            hdr.colorType = data[9];
            hdr.compression = data[10];
            hdr.filter = data[11];
            hdr.interlace = data[12];
        } else if (matchesTag("PLTE", type)) {
            // Three bytes per entry; leftover bytes are ignored.
            hdr.paletteLength = length / 3;
            hdr.palette = new byte[hdr.paletteLength][3];
            for (int i = 0; i < hdr.paletteLength; i++) {
                System.arraycopy(data, i * 3, hdr.palette[i], 0, 3);
            }
        } else {
            // Kept raw; expand reads it as a 16-bit grey key, a 6-byte RGB key or one alpha per
            // palette index, depending on color type.
            hdr.transparency = data;
            hdr.transparencyLength = length;
        }
        return 0;
    }

    /** Reads the chunks up to the first IDAT. */
    public final void prepare() throws IOException {
        // Advances past header chunks until the current chunk is IDAT; false from advance means
        // the stream ended first.
        while (!matchesTag("IDAT", this.getChunkTypeBytes())) {
            if (!this.advance()) {
                throw new IOException("No image data");
            }
        }
        ImageHeader hdr = this.header;
        int depth = hdr.bitDepth;
        int channels;
        // Samples per pixel by color type: grey and palette 1, RGB 3, grey with alpha 2, RGBA 4.
        switch (hdr.colorType) {
        case 0:
        case 3:
            channels = 1;
            break;
        case 2:
            channels = 3;
            break;
        case 4:
            channels = 2;
            break;
        case 6:
            channels = 4;
            break;
        default:
            channels = 0;
        }
        // Depths below 8 are accepted only for one-sample types, and 16 is rejected.
        boolean lowDepth = channels == 1 && (depth == 1 || depth == 2 || depth == 4);
        if (channels == 0 || (depth != 8 && !lowDepth) || hdr.interlace != 0) {
            throw new IOException("Unsupported PNG format");
        }
        // Rounds bits up to whole bytes: width 10 at 2 bits with one sample is (20 + 7) >> 3 = 3
        // bytes.
        this.rowBytes = (hdr.width * channels * depth + 7) >> 3;
        // A 2-bit pixel gives 0 here, so the filters use the previous byte instead.
        this.bpp = Math.max(1, channels * depth >> 3);
        this.row = 0;
    }

    public final ImageHeader getHeader() {
        return this.header;
    }

    /**
     * Decodes the next row into outRGBA. raw holds the filter byte and the scanline, prev the
     * previous unfiltered scanline; zbuf takes compressed data.
     */
    public final void decode(DecodeContext ctx, byte[] outRGBA, byte[] raw, byte[] prev, byte[] zbuf) throws IOException, HuffmanException {
        int len = this.rowBytes;
        // One filter byte precedes each scanline.
        int need = len + 1;
        int got = 0;
        if (this.row++ == 0) {
            // The first row sees zeros as the row above.
            for (int i = 0; i < len; i++) {
                prev[i] = 0;
            }
        }
        while (got < need) {
            got += ctx.inflate(raw, got, need - got);
            if (got == need) {
                break;
            }
            // The stream ended before the row was complete.
            if (ctx.finished()) {
                throw new IOException("Image data ends early");
            }
            // More input comes from the rest of the current IDAT, then from the next chunk, which
            // must also be IDAT.
            int n = this.readChunkData(zbuf, zbuf.length);
            if (n > 0) {
                ctx.setInput(zbuf, 0, n);
            } else if (!this.advance() || !matchesTag("IDAT", this.getChunkTypeBytes())) {
                throw new IOException("Image data ends early");
            }
        }

        int filter = raw[0];
        int bpp = this.bpp;
        for (int i = 0; i < len; i++) {
            // The byte cast below cuts sums to 8 bits, so filter arithmetic wraps modulo 256.
            int x = raw[i + 1];
            // a is already unfiltered, since bytes are restored left to right in place.
            int a = i >= bpp ? raw[i + 1 - bpp] & 0xff : 0;
            int b = prev[i] & 0xff;
            switch (filter) {
            case 0:
                break;
            case 1:
                x += a;
                break;
            case 2:
                x += b;
                break;
            case 3:
                x += (a + b) >> 1;
                break;
            case 4: {
                int c = i >= bpp ? prev[i - bpp] & 0xff : 0;
                int p = a + b - c;
                int pa = Math.abs(p - a);
                int pb = Math.abs(p - b);
                int pc = Math.abs(p - c);
                // Paeth picks whichever of left, above and upper-left is closest to a + b - c,
                // with ties going to left and then to above: for a 10, b 20, c 5, p is 25 and b
                // wins at distance 5.
                x += pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
                break;
            }
            default:
                throw new IOException("Bad filter type");
            }
            raw[i + 1] = (byte) x;
        }
        // The restored scanline becomes the row above for the next call and the source for expand.
        System.arraycopy(raw, 1, prev, 0, len);
        expand(prev, outRGBA);
    }

    private void expand(byte[] src, byte[] out) {
        ImageHeader hdr = this.header;
        int w = hdr.width;
        int depth = hdr.bitDepth;
        byte[] t = hdr.transparency;
        int tl = hdr.transparencyLength;
        int o = 0;
        int s = 0;
        switch (hdr.colorType) {
        case 2:
            for (int x = 0; x < w; x++) {
                byte r = src[s++];
                byte g = src[s++];
                byte b = src[s++];
                out[o++] = r;
                out[o++] = g;
                out[o++] = b;
                // A pixel is transparent only when all three samples equal the low bytes of the
                // tRNS RGB key.
                out[o++] = (byte) (tl >= 6 && r == t[1] && g == t[3] && b == t[5] ? 0 : 255);
            }
            break;
        case 4:
            for (int x = 0; x < w; x++) {
                byte g = src[s++];
                out[o++] = g;
                out[o++] = g;
                out[o++] = g;
                out[o++] = src[s++];
            }
            break;
        case 6:
            System.arraycopy(src, 0, out, 0, w << 2);
            break;
        default: {
            // one sample per pixel: grey or a palette index, 1 to 8 bits
            int mask = (1 << depth) - 1;
            // The tRNS grey key, or -1 when absent, which no sample equals.
            int key = tl >= 2 ? ((t[0] & 0xff) << 8 | t[1] & 0xff) : -1;
            for (int x = 0; x < w; x++) {
                int bit = x * depth;
                // Samples are packed from the high bit down: at depth 2, x 5 starts at bit 10, so
                // byte 1 is shifted right 4 and masked with 3.
                int v = (src[bit >> 3] & 0xff) >> (8 - depth - (bit & 7)) & mask;
                if (hdr.colorType == 3) {
                    byte[] p = hdr.palette[v];
                    out[o++] = p[0];
                    out[o++] = p[1];
                    out[o++] = p[2];
                    // Palette indexes beyond the tRNS entries are opaque.
                    out[o++] = v < tl ? t[v] : (byte) 255;
                } else {
                    // Scales the sample to 0-255: at depth 2, v 2 gives 170.
                    byte g = (byte) (v * 255 / mask);
                    out[o++] = g;
                    out[o++] = g;
                    out[o++] = g;
                    out[o++] = (byte) (v == key ? 0 : 255);
                }
            }
        }
        }
    }
}
