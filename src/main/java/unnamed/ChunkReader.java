/*
 * Walks a stream of chunks, each an 8-byte header (big-endian length, then a 4-byte type),
 * followed by data and a 4-byte trailer. A reader built on an InputStream is the head and holds
 * the stream and the current chunk's state. A reader built from another is linked as that reader's
 * next. advance, called on either reader, asks the linked reader's readCode what to do with each
 * chunk, and the subclass accessors and readChunkData all work on the head's state.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public abstract class ChunkReader {
    private InputStream input;
    private boolean finished;
    private int chunkLength;
    private byte[] chunkType;
    private byte[] chunkCrc;
    private int remaining;
    private boolean skipPending;
    private ChunkReader head;
    private ChunkReader next;

    private byte[] magic;

    // ── Constructors ───────────────────────────────────────────────

    protected ChunkReader(InputStream input, byte[] magic) {
        this.init();
        this.input = input;
        this.magic = magic;
    }

    protected ChunkReader(ChunkReader prev, byte[] magic) {
        this.init();
        prev.link(this);
        this.magic = magic;
    }

    private void init() {
        this.magic = null;
        this.finished = false;
        this.chunkLength = 0;
        this.chunkType = new byte[4];
        this.chunkCrc = new byte[4];
        this.remaining = 0;
        this.skipPending = false;
        this.head = this;
        this.next = this;
    }

    // ── Chain management ───────────────────────────────────────────

    protected final void link(ChunkReader tail) {
        // Only a root reader links, and it keeps one linked reader at a time; a previous one is
        // detached first.
        if (this.head != this) {
            return;
        }
        if (this.next != this) {
            this.unlink();
        }
        tail.head = this;
        this.next = tail;
    }

    protected final void unlink() {
        if (this.head != this) {
            return;
        }
        this.next.head = this.next;
        this.next = this;
    }

    // ── Core state machine (implemented by subclasses) ─────────────

    // 0 skips the chunk, 1 skips it and finishes, 2 skips it on the next advance, 3 stops; other codes keep it.
    public abstract int readCode() throws IOException;

    // ── Chunk traversal ────────────────────────────────────────────

    public final boolean advance() throws IOException {
        ChunkReader cur;
        byte[] header;
        int code;

        // Climbs to the head so that both readers drive the same stream and chunk state.
        cur = this;
        while (cur.head != cur) {
            cur = cur.head;
        }
        while (cur.input.available() > 0) {

            // A deferred skip runs only once the chunk has been partly read or is empty; e.g.
            // length 13 with 5 bytes read leaves 8, so 8 data bytes and the 4-byte trailer are
            // passed over.
            if (cur.skipPending && (cur.remaining != cur.chunkLength || cur.chunkLength == 0)) {
                if (cur.remaining > 0) {
                    skipFully(cur.input, cur.remaining);
                    cur.remaining = 0;
                }
                skipFully(cur.input, cur.chunkCrc.length);
            }
            cur.skipPending = false;
            // A new header is read only when the chunk has been partly or fully consumed, or is
            // empty; an untouched chunk is offered to readCode again. The first call sees length 0
            // and always reads one.
            if (cur.remaining != cur.chunkLength || cur.chunkLength == 0) {

                header = new byte[8];
                if (cur.input.read(header, 0, 8) < 8) {
                    return false;
                }

                cur.chunkLength = readInt32(header, 0);
                System.arraycopy(header, 4, cur.chunkType, 0, cur.chunkType.length);
                cur.remaining = cur.chunkLength;
            }

            code = cur.next.readCode();
            // After codes 0 and 1, remaining is 0, so the next pass reads a fresh header; codes 1,
            // 2 and every other code except 0 and 3 return true.
            if (code == 0 || code == 1) {
                skipFully(cur.input, cur.remaining);
                cur.remaining = 0;
                skipFully(cur.input, cur.chunkCrc.length);
            }
            if (code == 1) {
                cur.next.finished = true;
            }
            if (code == 2) {
                cur.skipPending = true;
            }
            if (code == 3) {
                break;
            }
            if (code == 0) {
                continue;
            }
            return true;
        }

        return false;
    }

    // ── Magic validation ───────────────────────────────────────────

    public final void validateMagic() throws IOException {
        // Uses this reader's own stream, which only the stream constructor sets; a short read, a
        // read error or a mismatch closes it and clears the chunk state.
        if (!this.matchesMagic(this.input)) {
            this.reset();
        }
    }

    public final void reset() throws IOException {
        this.input.close();
        this.input = null;
        this.finished = false;
        this.chunkLength = 0;
        this.chunkType = new byte[4];
        this.chunkCrc = new byte[4];
        this.remaining = 0;
        this.skipPending = false;
    }

    public final boolean isExhausted() throws IOException {
        // Also true once the head's stream reports no bytes available without blocking.
        if (this.finished || this.head.input.available() <= 0) {
            return true;
        } else {
            return false;
        }
    }

    // ── Data access for subclasses ─────────────────────────────────

    protected final int getChunkLength() {
        return this.head.chunkLength;
    }

    protected final byte[] getChunkTypeBytes() {
        return this.head.chunkType;
    }

    protected final int readChunkData(byte[] buf, int maxLen) throws IOException {
        int n;
        // Returns -1 when nothing is available, 0 when the chunk is used up, and otherwise the
        // bytes read into buf from index 0, at most min(maxLen, remaining).
        if (this.head.input.available() <= 0) {
            return -1;
        }
        if (this.head.remaining <= 0) {
            return 0;
        }
        if (maxLen < this.head.remaining) {
            n = this.head.input.read(buf, 0, maxLen);
        } else {
            n = this.head.input.read(buf, 0, this.head.remaining);
        }
        if (n > 0) {
            this.head.remaining -= n;
        }
        return n;
    }

    // ── Utility ────────────────────────────────────────────────────

    // skip may pass over fewer bytes than asked, for example on a buffered stream, so it is
    // repeated until n bytes are passed or it passes none.
    private static void skipFully(InputStream in, long n) throws IOException {
        long skipped;
        while (n > 0 && (skipped = in.skip(n)) > 0) {
            n -= skipped;
        }
    }

    private boolean matchesMagic(InputStream stream) {
        byte[] buf = new byte[this.magic.length];
        try {
            if (stream.read(buf, 0, this.magic.length) < this.magic.length) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return bytesEqual(buf, 0, this.magic, 0, this.magic.length);
    }

    protected static boolean matchesTag(String tag, byte[] buf) {
        // Compares buf's first four bytes with the tag's bytes in the platform default charset.
        return bytesEqual(buf, 0, tag.getBytes(), 0, 4);
    }

    private static boolean bytesEqual(byte[] a, int aOff, byte[] b, int bOff, int len) {
        for (int i = 0; i < len; i++) {
            if (a[i] != b[i]) return false;
        }
        return true;
    }

    /**
     * Big-endian: bytes 00 00 01 0D give 269.
     */
    public static int readInt32(byte[] buf, int offset) {
        int n = 0;

        for (int i = 0; i < 4; i++) {
            n = n << 8 | buf[i + offset] & 0xff;
        }
        return n;
    }
}
