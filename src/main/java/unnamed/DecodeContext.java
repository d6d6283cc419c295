/*
 * Decodes a zlib stream as a state machine whose current step is kept in mode, so decoding can
 * stop whenever input runs short and carry on after the next setInput. Bits come through the
 * BitReader, and each step peeks before it consumes, so a stop never loses bits. Decoded bytes go
 * into the SlidingWindow. inflate drains them into the caller's buffer and feeds exactly those
 * bytes to the Adler checksum that the trailer is checked against. reset readies the object for a
 * new stream; after release it can no longer be used.
 */
package unnamed;

/**
 * The zlib inflater (RFC 1950/1951) behind the PNG layer. It is resumable: input arrives in
 * pieces through setInput, and inflate stops when it needs more or the stream has ended.
 */
public final class DecodeContext {
    private static final int HEADER = 0;
    private static final int BLOCK = 1;
    private static final int STORED_LEN = 2;
    private static final int STORED_NLEN = 3;
    private static final int STORED = 4;
    private static final int DYN_HEADER = 5;
    private static final int DYN_CODELEN = 6;
    private static final int DYN_LENS = 7;
    private static final int DYN_REPEAT = 8;
    private static final int LIT = 9;
    private static final int LEN_EXTRA = 10;
    private static final int DIST = 11;
    private static final int DIST_EXTRA = 12;
    private static final int TRAILER = 13;
    private static final int DONE = 14;

    /**
     * Base lengths and extra-bit counts for length symbols 257 to 285, indexed by symbol minus
     * 257: symbol 265 is index 8, so base 11 plus 1 extra bit gives 11 or 12.
     */
    private static final int[] LEN_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
        35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final int[] LEN_BITS = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
        3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    /**
     * Base distances and extra-bit counts for distance codes 0 to 29: code 4 gives base 5 plus 1
     * extra bit, so 5 or 6.
     */
    private static final int[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
        257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final int[] DIST_BITS = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
        7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    /**
     * The order in which a dynamic block sends the 3-bit lengths of the 19 code-length symbols.
     */
    private static final int[] CODELEN_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    private BitReader reader = new BitReader();
    private SlidingWindow window = new SlidingWindow();
    private AdlerChecksum adler = new AdlerChecksum();
    private HuffmanTable litTable;
    private HuffmanTable distTable;
    private HuffmanTable codeLenTable;

    /**
     * Where decode resumes; one of the constants above.
     */
    private int mode;
    private boolean lastBlock;
    private int storedLen;
    private int hlit;
    private int hdist;
    private int hclen;
    private int index;
    /**
     * Holds the 19 code-length lengths first, then the hlit + hdist lengths of a dynamic block, at
     * most 286 + 30 = 316.
     */
    private byte[] lengths = new byte[320];
    /**
     * The repeat symbol (16, 17 or 18) read in DYN_LENS, kept so DYN_REPEAT can read its extra
     * bits on a later call.
     */
    private int repeatSym;
    private int length;
    private int distance;
    private int extraBits;
    /**
     * Bytes written to the window since reset; a match may reach back no further than this.
     */
    private int produced;
    /**
     * The Adler-32 trailer, built one byte at a time, most significant first, across calls.
     */
    private int trailer;
    private int trailerBytes;

    public DecodeContext() {
        reset();
    }

    public final void setInput(byte[] buf, int off, int len) {
        this.reader.setInput(buf, off, len);
    }

    public final boolean finished() {
        return this.mode == DONE;
    }

    /**
     * Fills out with up to len bytes. Fewer come back only when the input is used up or the
     * stream has ended.
     */
    public final int inflate(byte[] out, int off, int len) throws HuffmanException {
        int total = 0;
        while (true) {
            // Whatever the window already holds is drained before any more is decoded.
            if (total < len && this.window.getAvailable() > 0) {
                int n = this.window.readInto(out, off + total, len - total);
                this.adler.update(out, off + total, n);
                total += n;
            }
            // When decode stops for input, the bytes it wrote in its last pass stay in the window
            // for the next call.
            if (total >= len || !decode()) {
                return total;
            }
        }
    }

    /**
     * lastBlock and the dynamic counters are left alone, since BLOCK and DYN_HEADER set them again
     * before use.
     */
    public final void reset() {
        this.reader.reset();
        this.window.reset();
        this.adler.reset();
        this.litTable = null;
        this.distTable = null;
        this.codeLenTable = null;
        this.mode = HEADER;
        this.produced = 0;
    }

    public final void release() {
        this.reader = null;
        this.window = null;
        this.adler = null;
        this.litTable = null;
        this.distTable = null;
        this.codeLenTable = null;
        this.lengths = null;
    }

    // Runs until the window must be drained (true), or input is needed or the stream ended (false).
    private boolean decode() throws HuffmanException {
        BitReader in = this.reader;
        int v;
        while (true) {
            switch (this.mode) {
            case HEADER:
                // The reader yields bits least significant first, so the low byte of v is CMF and
                // the high byte is FLG.
                if ((v = in.peekBits(16)) < 0) {
                    return false;
                }
                in.consumeBits(16);
                int cmf = v & 0xff;
                // Rejects the header when CMF*256+FLG is not a multiple of 31 (0x78 0x9C gives
                // 30876 = 31*996 and passes), when the method is not 8 (deflate), when the window
                // exponent exceeds 7, or when FLG sets the preset-dictionary bit.
                if (((cmf << 8) | (v >> 8)) % 31 != 0 || (cmf & 0x0f) != 8 || (cmf >> 4) > 7 || (v & 0x2000) != 0) {
                    throw new HuffmanException("Bad zlib header");
                }
                this.mode = BLOCK;
                break;
            case BLOCK:
                if ((v = in.peekBits(3)) < 0) {
                    return false;
                }
                in.consumeBits(3);
                // Bit 0 marks the final block; bits 1-2 give the type: 0 stored, 1 fixed Huffman,
                // 2 dynamic, 3 invalid.
                this.lastBlock = (v & 1) != 0;
                switch (v >> 1) {
                case 0:
                    // Stored lengths start on a byte boundary, so the rest of the current byte is
                    // dropped.
                    in.skipToByteBoundary();
                    this.mode = STORED_LEN;
                    break;
                case 1:
                    this.litTable = HuffmanTable.fixedLiteral;
                    this.distTable = HuffmanTable.fixedDistance;
                    this.mode = LIT;
                    break;
                case 2:
                    this.mode = DYN_HEADER;
                    break;
                default:
                    throw new HuffmanException("Bad block type");
                }
                break;
            case STORED_LEN:
                if ((v = in.peekBits(16)) < 0) {
                    return false;
                }
                in.consumeBits(16);
                // LEN arrives least significant byte first, which is the order peekBits returns it
                // in.
                this.storedLen = v;
                this.mode = STORED_NLEN;
                break;
            case STORED_NLEN:
                if ((v = in.peekBits(16)) < 0) {
                    return false;
                }
                in.consumeBits(16);
                // NLEN must be the one's complement of LEN.
                if (v != (this.storedLen ^ 0xffff)) {
                    throw new HuffmanException("Bad stored block length");
                }
                this.mode = STORED;
                break;
            case STORED:
                if (this.storedLen > 0) {
                    // A full window must be drained before more raw bytes are copied in.
                    if (this.window.getFreeSpace() == 0) {
                        return true;
                    }
                    int n = this.window.fillFrom(in, this.storedLen);
                    // fillFrom copied nothing, so the input is used up.
                    if (n == 0) {
                        return false;
                    }
                    this.storedLen -= n;
                    this.produced += n;
                } else {
                    // A zero-length stored block ends at once.
                    endBlock();
                }
                break;
            case DYN_HEADER:
                if ((v = in.peekBits(14)) < 0) {
                    return false;
                }
                in.consumeBits(14);
                // The 14 bits hold 5 for the literal/length count, 5 for the distance count and 4
                // for the code-length count; the last tops out at 15 + 4 = 19, so it needs no
                // check.
                this.hlit = (v & 31) + 257;
                this.hdist = (v >> 5 & 31) + 1;
                this.hclen = (v >> 10) + 4;
                if (this.hlit > 286 || this.hdist > 30) {
                    throw new HuffmanException("Bad code counts");
                }
                // Code-length symbols the header does not send keep length 0.
                for (int i = 0; i < 19; i++) {
                    this.lengths[i] = 0;
                }
                this.index = 0;
                this.mode = DYN_CODELEN;
                break;
            case DYN_CODELEN:
                // index survives a return, so a header cut short resumes at the next 3-bit field.
                while (this.index < this.hclen) {
                    if ((v = in.peekBits(3)) < 0) {
                        return false;
                    }
                    in.consumeBits(3);
                    this.lengths[CODELEN_ORDER[this.index++]] = (byte) v;
                }
                // The table gets its own copy, since lengths is overwritten next by the literal
                // and distance lengths.
                byte[] codeLens = new byte[19];
                System.arraycopy(this.lengths, 0, codeLens, 0, 19);
                this.codeLenTable = new HuffmanTable(codeLens);
                this.index = 0;
                this.mode = DYN_LENS;
                break;
            case DYN_LENS:
                while (this.index < this.hlit + this.hdist) {
                    if ((v = this.codeLenTable.decodeSymbol(in)) < 0) {
                        return false;
                    }
                    // Symbols 16-18 are repeats: the loop stops, and DYN_REPEAT reads their extra
                    // bits with the symbol saved in repeatSym.
                    if (v >= 16) {
                        this.repeatSym = v;
                        break;
                    }
                    this.lengths[this.index++] = (byte) v;
                }
                if (this.index < this.hlit + this.hdist) {
                    this.mode = DYN_REPEAT;
                    break;
                }
                // A literal table without symbol 256 could never end the block.
                if (this.lengths[256] == 0) {
                    throw new HuffmanException("No end-of-block code");
                }
                // The first hlit lengths build the literal/length table, the rest build the
                // distance table.
                byte[] lit = new byte[this.hlit];
                byte[] dist = new byte[this.hdist];
                System.arraycopy(this.lengths, 0, lit, 0, this.hlit);
                System.arraycopy(this.lengths, this.hlit, dist, 0, this.hdist);
                this.litTable = new HuffmanTable(lit);
                this.distTable = new HuffmanTable(dist);
                this.mode = LIT;
                break;
            case DYN_REPEAT: {
                int sym = this.repeatSym - 16;
                // 16 copies the previous length 3-6 times (2 bits), 17 writes 3-10 zeros (3 bits)
                // and 18 writes 11-138 zeros (7 bits); for 18 with all 7 bits set, 127 + 11 = 138.
                int bits = sym == 0 ? 2 : sym == 1 ? 3 : 7;
                if ((v = in.peekBits(bits)) < 0) {
                    return false;
                }
                in.consumeBits(bits);
                int count = v + (sym == 2 ? 11 : 3);
                byte value = 0;
                if (sym == 0) {
                    if (this.index == 0) {
                        throw new HuffmanException("Repeat without a length");
                    }
                    value = this.lengths[this.index - 1];
                }
                // A run may cross from the literal lengths into the distance lengths, but not past
                // their end.
                if (this.index + count > this.hlit + this.hdist) {
                    throw new HuffmanException("Too many lengths");
                }
                while (count-- > 0) {
                    this.lengths[this.index++] = value;
                }
                this.mode = DYN_LENS;
                break;
            }
            case LIT:
                while (true) {
                    // Keeping 258 bytes free before each symbol means a literal or the longest
                    // match always fits; the window can only gain space before the match is
                    // copied, even when decoding stops between its steps.
                    if (this.window.getFreeSpace() < 258) {
                        return true;
                    }
                    if ((v = this.litTable.decodeSymbol(in)) < 0) {
                        return false;
                    }
                    if (v < 256) {
                        this.window.writeByte(v);
                        this.produced++;
                        continue;
                    }
                    if (v == 256) {
                        endBlock();
                        break;
                    }
                    // Symbols above 285 have no length entry.
                    if ((v -= 257) >= 29) {
                        throw new HuffmanException("Bad length code");
                    }
                    this.length = LEN_BASE[v];
                    this.extraBits = LEN_BITS[v];
                    this.mode = LEN_EXTRA;
                    break;
                }
                break;
            case LEN_EXTRA:
                if (this.extraBits > 0) {
                    if ((v = in.peekBits(this.extraBits)) < 0) {
                        return false;
                    }
                    in.consumeBits(this.extraBits);
                    this.length += v;
                }
                this.mode = DIST;
                break;
            case DIST:
                if ((v = this.distTable.decodeSymbol(in)) < 0) {
                    return false;
                }
                // Codes 30 and 31 have no distance entry.
                if (v >= 30) {
                    throw new HuffmanException("Bad distance code");
                }
                this.distance = DIST_BASE[v];
                this.extraBits = DIST_BITS[v];
                this.mode = DIST_EXTRA;
                break;
            case DIST_EXTRA:
                if (this.extraBits > 0) {
                    if ((v = in.peekBits(this.extraBits)) < 0) {
                        return false;
                    }
                    in.consumeBits(this.extraBits);
                    this.distance += v;
                }
                // A distance may not reach before the first byte of the stream.
                if (this.distance > this.produced) {
                    throw new HuffmanException("Distance too far back");
                }
                this.window.copyMatch(this.length, this.distance);
                this.produced += this.length;
                // Back to LIT, where the free-space check runs again before the next symbol.
                this.mode = LIT;
                break;
            case TRAILER:
                // The checksum covers every byte, so the window is drained first.
                if (this.window.getAvailable() > 0) {
                    return true;
                }
                while (this.trailerBytes < 4) {
                    if ((v = in.peekBits(8)) < 0) {
                        return false;
                    }
                    in.consumeBits(8);
                    // The trailer is big-endian, so each new byte shifts the earlier ones up.
                    this.trailer = this.trailer << 8 | v;
                    this.trailerBytes++;
                }
                // The mask compares the accumulated int as an unsigned value.
                if ((this.trailer & 0xffffffffL) != this.adler.getValue()) {
                    throw new HuffmanException("Bad checksum");
                }
                this.mode = DONE;
                return false;
            default:
                return false;
            }
        }
    }

    private void endBlock() {
        // After the final block the trailer starts on a byte boundary; clearing the counters lets
        // TRAILER resume partway through its 4 bytes.
        if (this.lastBlock) {
            this.reader.skipToByteBoundary();
            this.trailer = 0;
            this.trailerBytes = 0;
            this.mode = TRAILER;
        } else {
            this.mode = BLOCK;
        }
    }
}
