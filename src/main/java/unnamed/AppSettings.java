package unnamed;

/** Application-wide display switches. */
public final class AppSettings {
    /** When set, Labels draw text with the system font even if they have a bitmap font. */
    public static boolean systemFontOnly = false;
}
