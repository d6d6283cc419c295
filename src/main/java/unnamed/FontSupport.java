package unnamed;

/** Which texts a bitmap font (TextRenderer) can draw. */
public final class FontSupport {
    /** True when every character is printable ASCII (32..126). */
    public static boolean isSupported(MutableString text) {
        for (int i = text.length() - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (c < 32 || c > 126) {
                return false;
            }
        }
        return true;
    }
}
