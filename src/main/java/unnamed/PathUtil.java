package unnamed;

import java.util.Vector;

/** Path and token helpers of the toolkit. */
public final class PathUtil
{
    /** Splits at every sep; empty parts are kept. */
    public static String[] split(String s, char sep)
    {
        Vector parts = new Vector();
        int start = 0;
        for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, start)) {
            parts.addElement(s.substring(start, i));
            start = i + 1;
        }
        parts.addElement(s.substring(start));
        String out[] = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /** s without any of the characters in chars. */
    public static String stripChars(String s, String chars)
    {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) < 0) {
                out.append(s.charAt(i));
            }
        }
        return out.toString();
    }

    /** The cache key of a resource name: forward slashes, no leading "/" or "./". */
    public static String normalize(String name)
    {
        name = name.replace('\\', '/');
        while (name.startsWith("/") || name.startsWith("./")) {
            name = name.substring(name.charAt(0) == '/' ? 1 : 2);
        }
        return name;
    }

    /** base and name with one "/" between; a null or empty base gives the name. */
    public static String join(String base, String name)
    {
        if (base == null || base.length() == 0) {
            return name;
        }
        return base.endsWith("/") ? base + name : base + "/" + name;
    }

    /**
     * Splits src at sep outside quotes into new strings in out and returns their count. Tokens
     * without kv are left out.
     */
    public static int splitTokens(MutableString src, char sep, char kv, char quote, MutableString out[])
    {
        int n = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i <= src.length() && n < out.length; i++) {
            char c = i < src.length() ? src.charAt(i) : sep;
            if (c == quote) {
                quoted = !quoted;
            } else if (c == sep && !quoted) {
                MutableString token = src.substring(start, i);
                if (token.indexOf(kv) >= 0) {
                    out[n++] = token;
                } else {
                    token.release();
                }
                start = i + 1;
            }
        }
        return n;
    }

    /** Splits token at its first kv into key (trimmed) and value. */
    public static void splitKeyValue(MutableString token, char kv, MutableString key, MutableString value)
    {
        int at = token.indexOf(kv);
        MutableString k = token.substring(0, at);
        MutableString v = token.substringFrom(at + 1);
        key.setFrom(k.stripChars(" \t"));
        value.setFrom(v);
        k.release();
        v.release();
    }
}
