package unnamed;

/**
 * LSB-first bit reader over the input of the inflater, loading one byte at a time.
 */
final class BitReader {
    private byte[] input;
    private int inputPos;
    private int inputEnd;
    private int bitBuffer;
    private int bitCount;

    public final void setInput(byte[] buf, int off, int len) {
        this.input = buf;
        this.inputPos = off;
        this.inputEnd = off + len;
    }

    /** The next n bits (n <= 16), first bit lowest, or -1 while fewer than n remain. */
    public final int peekBits(int n) {
        while (this.bitCount < n) {
            if (this.inputPos >= this.inputEnd) {
                return -1;
            }
            this.bitBuffer |= (this.input[this.inputPos++] & 0xff) << this.bitCount;
            this.bitCount += 8;
        }
        return this.bitBuffer & ((1 << n) - 1);
    }

    public final void consumeBits(int n) {
        this.bitBuffer >>>= n;
        this.bitCount -= n;
    }

    public final int availableBits() {
        return this.bitCount;
    }

    public final int getAvailableBytes() {
        return this.inputEnd - this.inputPos + (this.bitCount >> 3);
    }

    public final void skipToByteBoundary() {
        consumeBits(this.bitCount & 7);
    }

    /** Buffered whole bytes first, then raw input; returns the number copied. */
    public final int copyBytes(byte[] out, int off, int len) {
        int n = 0;
        while (this.bitCount >= 8 && n < len) {
            out[off + n++] = (byte) this.bitBuffer;
            consumeBits(8);
        }
        int raw = Math.min(len - n, this.inputEnd - this.inputPos);
        if (raw > 0) {
            System.arraycopy(this.input, this.inputPos, out, off + n, raw);
            this.inputPos += raw;
            n += raw;
        }
        return n;
    }

    public final void reset() {
        this.input = null;
        this.inputPos = 0;
        this.inputEnd = 0;
        this.bitBuffer = 0;
        this.bitCount = 0;
    }
}
