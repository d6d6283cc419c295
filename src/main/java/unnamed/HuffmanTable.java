/*
 * Builds Huffman decoding tables from code lengths and decodes symbols from a BitReader. A
 * 512-entry first level is indexed by the next 9 input bits in stream order. Each entry holds
 * symbol<<4 | length; for codes over 9 bits it holds a negative subtable offset<<4 | subtable
 * width, and the subtables are appended after index 512. The static tables are DEFLATE's fixed
 * literal/length and distance codes.
 */
package unnamed;

public final class HuffmanTable {
    private short[] codes;
    public static HuffmanTable fixedLiteral;
    public static HuffmanTable fixedDistance;

    static {

        byte[] lengths;

        try {
            lengths = new byte[288];

            int i = 0;
            while (i < 144) {
                lengths[i++] = 8;
            }
            while (i < 256) {
                lengths[i++] = 9;
            }
            while (i < 280) {
                lengths[i++] = 7;
            }
            while (i < 288) {
                lengths[i++] = 8;
            }

            fixedLiteral = new HuffmanTable(lengths);

            lengths = new byte[32];

            for (int j = 0; j < 32; j++) {
                lengths[j] = 5;
            }

            fixedDistance = new HuffmanTable(lengths);
        } catch (HuffmanException e) {
            e.printStackTrace();
        }
    }

    public HuffmanTable(byte[] lengths) throws HuffmanException {
        this.buildTable(lengths);
    }

    private static short reverseBits(int word) {
        int result = 0;

        result |= "\000\010\004\014\002\012\006\016\001\011\005\015\003\013\007\017".charAt(word & 0xf) << 12;
        result |= "\000\010\004\014\002\012\006\016\001\011\005\015\003\013\007\017".charAt(word >> 4 & 0xf) << 8;
        result |= "\000\010\004\014\002\012\006\016\001\011\005\015\003\013\007\017".charAt(word >> 8 & 0xf) << 4;
        result |= "\000\010\004\014\002\012\006\016\001\011\005\015\003\013\007\017".charAt(word >> 12);
        return (short) result;
    }

    private void buildTable(byte[] lengths) throws HuffmanException {

        // blCount counts the codes of each length; n2code then holds each length's first code
        // left-aligned in 16 bits, e.g. the fixed literal lengths give 0 for 7, 12288 for 8 and
        // 51200 for 9.
        int[] blCount = new int[16];
        int[] n2code = new int[16];
        for (int i = 0; i < lengths.length; i++) {
            byte b;

            if ((b = lengths[i]) > 0) {
                blCount[b]++;
            }
        }
        int code = 0;
        int olength = 512;

        for (int i2 = 1; i2 <= 15; i2++) {
            int nextLength = 1 << 16 - i2;

            n2code[i2] = code;
            code += blCount[i2] * nextLength;
            if (i2 >= 10) {
                // For lengths 10 to 15, each 9-bit prefix that the length's codes move across adds
                // a subtable of 2^(length-9) entries.
                int duplicates = (code & 130944) - (n2code[i2] & 130944) >> 16 - i2;

                olength += duplicates;
            }
        }

        // The lengths must fill the 16-bit code space exactly (fixed literal: 24·512 + 152·256 +
        // 112·128 = 65536); otherwise HuffmanException is thrown.
        if (code != 65536) {
            throw new HuffmanException("");
        }

        this.codes = new short[olength];

        int ptr = 512;

        // Walking down from 15 bits gives each 9-bit prefix the width of its longest code. Because
        // sizes shrink by powers of two, every subtable start stays a multiple of its size, so
        // decodeSymbol can OR the index in.
        for (int i = 15; i >= 10; i--) {
            int limit = code & 130944;

            code -= blCount[i] << 16 - i;
            for (int j = code & 130944; j < limit; j += 128) {
                int rev = reverseBits(j);

                this.codes[rev] = (short) (-ptr << 4 | i);
                ptr += 1 << i - 9;
            }
        }

        int slot;

        for (int i = 0; i < lengths.length; i++) {
            byte b;

            if ((b = lengths[i]) != 0) {
                // Reversing the left-aligned code puts its bits in stream order in the low bits; a
                // code of at most 9 bits is copied into every 9-bit index that shares those low
                // bits, stepping by 1<<b.
                slot = reverseBits(n2code[b]);
                if (b <= 9) {
                    do {
                        this.codes[slot] = (short) (i << 4 | b);
                        slot += 1 << b;
                    } while (slot < 512);
                } else {

                    // A longer code finds its subtable through the first-level entry for its low 9
                    // bits and fills every slot there that its remaining bits match.
                    short s = this.codes[slot & 511];
                    int max = 1 << (s & 0xf);
                    int sub = -(s >> 4);

                    s = (short) (i << 4 | b);
                    do {
                        this.codes[sub | slot >> 9] = s;
                        slot += 1 << b;
                    } while (slot < max);
                }
                n2code[b] += 1 << 16 - b;
            }
        }
    }

    public final int decodeSymbol(BitReader reader) {

        int bits = 9;

        int lookAhead;

        // A negative peek is treated as fewer bits buffered than asked; the method then tries the
        // bits that remain and returns -1 when they can't complete a code.
        if ((lookAhead = reader.peekBits(bits)) >= 0) {

            short s;

            if ((s = this.codes[lookAhead]) >= 0) {
                reader.consumeBits(s & 0xf);
                return s >> 4;
            } else {

                int sub = -(s >> 4);

                bits = s & 0xf;

                if ((lookAhead = reader.peekBits(bits)) >= 0) {
                    short s2 = this.codes[sub | lookAhead >> 9];

                    reader.consumeBits(s2 & 0xf);
                    return s2 >> 4;
                } else {

                    int bitsAvailable = reader.availableBits();
                    short s2;

                    lookAhead = reader.peekBits(bitsAvailable);
                    if (((s2 = this.codes[sub | lookAhead >> 9]) & 0xf) <= bitsAvailable) {
                        reader.consumeBits(s2 & 0xf);
                        return s2 >> 4;
                    } else {
                        return -1;
                    }
                }
            }
        } else {
            int bitsAvailable = reader.availableBits();
            short s;

            lookAhead = reader.peekBits(bitsAvailable);
            if ((s = this.codes[lookAhead]) >= 0 && (s & 0xf) <= bitsAvailable) {
                reader.consumeBits(s & 0xf);
                return s >> 4;
            } else {
                return -1;
            }
        }
    }
}
