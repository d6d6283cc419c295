/*
 * Computes an Adler-32 checksum incrementally: update folds bytes into two running sums packed
 * into one int that starts at 1, and getValue returns them as an unsigned long.
 */
package unnamed;

public final class AdlerChecksum {
    private int checksum;

    public AdlerChecksum() {
        checksum = 1;
    }

    public final void reset() {
        checksum = 1;
    }

    public final void update(byte[] buf, int offset, int length) {
        int s1 = checksum & 0xffff;
        int s2 = checksum >>> 16;

        while (length > 0) {
            // Capping a pass at 3800 bytes keeps s2 below 2^31 before each reduction modulo 65521.
            int chunk = 3800;

            if (3800 > length) {
                chunk = length;
            }
            length -= chunk;
            while (--chunk >= 0) {
                s1 += buf[offset++] & 0xff;
                s2 += s1;
            }

            s1 %= 65521;
            s2 %= 65521;
        }
        checksum = s2 << 16 | s1;
    }

    public final long getValue() {
        long value = checksum & 0xffffffffL;
        return value;
    }
}
