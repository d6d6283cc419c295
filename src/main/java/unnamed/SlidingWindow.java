/*
 * Holds up to 32768 bytes in a ring, where pos is the next write index and count is the number of
 * written bytes that readInto has not yet removed. writeByte, copyMatch and fillFrom add bytes and
 * throw once count would pass the capacity, while readInto removes the oldest bytes first, so
 * output must be drained before more is added.
 */
package unnamed;

// 32 KiB circular history buffer used for back-references while inflating.
final class SlidingWindow {
    private byte[] buffer = new byte[32768];
    private int pos = 0;
    private int count = 0;

    public final void writeByte(int value) {
        if (this.count++ == 32768) {
            throw new IllegalStateException("Window full");
        } else {
            this.buffer[this.pos++] = (byte) value;
            this.pos &= 32767;
        }
    }
    
    private final void copyWithinWindow(int from, int length) {
        while(length-- > 0) {
            buffer[pos++] = buffer[from++];
            pos &= 32767;
            from &= 32767;
        }
    }

    /**
     * Repeats length bytes starting distance back. Ranges that wrap near the buffer end are copied
     * byte by byte with masking, non-overlapping ranges use arraycopy, and overlapping ranges copy
     * forward, so distance 1 with length 4 repeats the last byte four times.
     */
    public final void copyMatch(int length, int distance) {
        if ((this.count += length) > 32768) {
            throw new IllegalStateException("Window full");
        } else {
            int src = this.pos - distance & 32767;
            int wrap = 32768 - length;
            if (src > wrap || this.pos >= wrap) {
                copyWithinWindow(src, length);
                return;
            }

            if (length <= distance) {
                System.arraycopy(this.buffer, src, this.buffer, this.pos, length);
                this.pos += length;
            } else {
                while(length-- > 0) {
                    this.buffer[this.pos++] = this.buffer[src++];
                }
            }
        }
    }

    /**
     * Copies bytes straight from the reader, limited by maxLen, free space and the bytes the
     * reader has; the copy is split in two when it crosses the buffer end, and the second part
     * runs only if the first part filled to the end. Returns the number of bytes actually copied.
     */
    public final int fillFrom(BitReader reader, int maxLen) {
        int min = Math.min(Math.min(maxLen, 32768 - this.count), reader.getAvailableBytes());
        int spaceToEnd = 32768 - this.pos;
        int n;
        if (min > spaceToEnd) {
            if ((n = reader.copyBytes(this.buffer, this.pos, spaceToEnd)) == spaceToEnd) {
                n += reader.copyBytes(this.buffer, 0, min - spaceToEnd);
            }
        } else {
            n = reader.copyBytes(this.buffer, this.pos, min);
        }

        this.pos = this.pos + n & 32767;
        this.count += n;
        return n;
    }

    public final int getFreeSpace() {
        return 32768 - this.count;
    }

    public final int getAvailable() {
        return this.count;
    }

    /**
     * Takes the oldest min(len, count) bytes, with start marking the end of that region; for
     * example, pos 10, count 20 and len 20 copies indices 32758 to 32767 first, then 0 to 9.
     */
    public final int readInto(byte[] out, int off, int len) {
        int start = this.pos;
        if (len > this.count) {
            len = this.count;
        } else {
            start = this.pos - this.count + len & 32767;
        }

        int total = len;
        int wrap;
        if ((wrap = len - start) > 0) {
            System.arraycopy(this.buffer, 32768 - wrap, out, off, wrap);
            off += wrap;
            len = start;
        }

        System.arraycopy(this.buffer, start - len, out, off, len);
        this.count -= total;
        if (this.count < 0) {
            throw new IllegalStateException();
        } else {
            return total;
        }
    }

    public final void reset() {
        this.pos = 0;
        this.count = 0;
    }
}
