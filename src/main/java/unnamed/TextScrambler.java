/*
 * Reversibly shifts the printable characters of a MutableString using a salt: encrypt adds the
 * shifts and decrypt subtracts them with the same salt. toHex8 formats an int as eight hex
 * characters.
 */
package unnamed;

public final class TextScrambler {
    public static String label;

    public static void encrypt(MutableString text, String salt) {
        shiftText(text, salt, true);
    }

    public static void decrypt(MutableString text, String salt) {
        shiftText(text, salt, false);
    }

    // Shifts every printable ASCII character (33..126) by an amount taken from the salt, wrapping within that range.
    private static void shiftText(MutableString text, String salt, boolean encrypt) {
        int direction;
        int total;
        int i;
        int c;

        if (encrypt) {
            direction = 1;
        } else {
            direction = -1;
        }
        total = salt.length();
        c = 0;
        for (i = 0; i < total; i++) {
            int ch;
            if ((ch = salt.charAt(i)) < 0) {
                ch += 256;
            }
            c += ch;
        }
        // The base shift is the salt's character sum masked to 5 bits plus 10, so 10 to 41; e.g.
        // salt "a" gives 97&31 + 10 = 11.
        c &= 0x1f;
        c += 10;
        i = 0;
        int total2 = text.length();
        for (int idx = 0; idx < total2; idx++) {
            int ch;
            if ((ch = text.charAt(idx)) < 0) {
                ch += 256;
            }
            if (ch < 33 || ch > 126) {
                continue;
            }
            // Each printable character takes the hex value of the next salt character, or 0 for a
            // non-hex one, cycling through the salt; the salt must be non-empty whenever the text
            // has a printable character. With salt "a", 'A' (65) moves by 10 + 11 to 'V' (86). The
            // largest shift, 56, stays under 94, so one wrap is enough.
            int d;
            if ((d = salt.charAt(i)) < 0) {
                d += 256;
            }
            int val;
            val = 0;
            if (d >= 48 && d <= 57) {
                val = d - 48;
            } else
            if (d >= 97 && d <= 102) {
                val = d + 10 - 97;
            } else
            if (d >= 65 && d <= 70) {
                val = d + 10 - 65;
            }
            int c2;
            if ((c2 = ch + (val + c) * direction) > 126) {
                c2 -= 94;
            } else
            if (c2 < 33) {
                c2 += 94;
            }
            text.setCharAt(idx, (char) c2);
            if (++i > total - 1) {
                i = 0;
            }
        }
    }

    public static String toHex8(int n) {
        String s;
        int i;
        int w;

        w = (s = Integer.toHexString(n)).length();
        if (w > 8) {
            s = s.substring(0, 8);
        } else
        if (w < 8) {
            for (i = 0; i < 8 - w; i++) {
                // Short results are padded with '0' on the right, so 255 gives "ff000000".
                s = new StringBuffer().append(s).append('0').toString();
            }
        }
        return s;
    }
}
