/*
 * Keeps string settings as MutableString key/value pairs in an ObjectTable. They are parsed from
 * text such as "a:1,b:2" and written back by toText with the same separators. The table owns every
 * key and value object: replacing a value, clearAll and parsing release the objects they drop. The
 * typed getters reuse one static key buffer for lookups and trim the stored value before
 * converting it.
 */
package unnamed;

import java.util.Enumeration;

public final class ConfigTable extends ObjectTable {
    private char entrySeparator;
    private char valueSeparator;
    /**
     * Shared by all instances: lookups set this buffer's text instead of building a key, and every
     * parse fills the same 128-slot token array.
     */
    private static MutableString keyBuffer = MutableString.create();
    private static MutableString[] scratchTokens = new MutableString[128];

    public ConfigTable() {
        super(128);
        this.entrySeparator = ',';
        this.valueSeparator = ':';
    }

    public ConfigTable(MutableString text, char entrySep, char valueSep) {
        super(128);
        parseInto(text, entrySep, valueSep);
    }

    public final void parse(MutableString text) {
        parseInto(text, ',', ':');
    }

    private void parseInto(MutableString src, char entrySep, char valueSep) {
        int i;
        MutableString key;
        MutableString value;

        this.entrySeparator = entrySep;
        this.valueSeparator = valueSep;
        // Text with no value separator is ignored entirely, so "abc" adds no entries.
        if (src.indexOf(this.valueSeparator) == -1) {
            return;
        }
        int n;

        n = PathUtil.splitTokens(src, this.entrySeparator, this.valueSeparator, '"', scratchTokens);
        for (i = 0; i < n; i++) {
            key = MutableString.create();
            value = MutableString.create();
            // Each token is split into fresh key and value objects, which the table then owns; the
            // token itself is released once split.
            PathUtil.splitKeyValue(scratchTokens[i], this.valueSeparator, key, value);
            putInternal(key, value);
            scratchTokens[i].release();
        }
    }

    public final void clearAll() {
        MutableString key;
        MutableString value;
        Enumeration keyEnum = keys();
        while (keyEnum.hasMoreElements()) {
            key = (MutableString)keyEnum.nextElement();
            value = (MutableString)get(key);
            key.release();
            value.release();
        }
        keyBuffer.clear();
        super.clearAll();
    }

    public final MutableString toText() {
        MutableString out;
        boolean first;
        Enumeration keyEnum;
        MutableString key;
        MutableString v;

        out = MutableString.create();
        first = true;
        keyEnum = keys();
        while (keyEnum.hasMoreElements()) {
            key = (MutableString)keyEnum.nextElement();
            v = (MutableString)get(key);
            // Entries follow the keys() enumeration order; with ',' and ':' a table holding a→1
            // and b→2 yields "a:1,b:2" or "b:2,a:1".
            if (!first) {
                out.append((char)entrySeparator);
            }
            out.append(key);
            out.append((char)valueSeparator);
            out.append(v);
            first = false;
        }
        return out;
    }

    public final void put(String key, String value) {
        putInternal(MutableString.of(key), MutableString.of(value));
    }

    private void putInternal(MutableString key, MutableString value) {
        // On a duplicate key the new value replaces the old one, and both the old value and the
        // incoming key are released, which relies on the table keeping its existing key object.
        if (containsKey((Object)key)) {
            MutableString old;
            old = (MutableString)get(key);
            put((Object)key, (Object)value);
            old.release();
            key.release();
        } else {
            put((Object)key, (Object)value);
        }
    }

    public final MutableString getString(String key) {
        MutableString j;
        keyBuffer.setString(key);
        if ((j = (MutableString)get(keyBuffer)) != null) {
            trimToken(j, true);
        }
        return j;
    }

    public final boolean getBoolean(String s, boolean defaultValue) {
        MutableString b;
        keyBuffer.setString(s);
        // A missing or empty value yields the default; otherwise "TRUE" and "FALSE" are matched,
        // and anything else is true when toInt is nonzero, so "0" is false and "5" is true.
        if ((b = (MutableString)get(keyBuffer)) == null || b.equals("")) {
            return defaultValue;
        }
        trimToken(b, false);
        if (b.equals("TRUE")) {
            return true;
        }
        if (b.equals("FALSE")) {
            return false;
        }
        return b.toInt() != 0;
    }

    public final int getInt(String key, int defaultValue) {
        MutableString b;
        keyBuffer.setString(key);
        if ((b = (MutableString)get(keyBuffer)) == null) {
            return defaultValue;
        }
        trimToken(b, false);
        return b.toInt();
    }

    public final int getIntValue(String s, int defaultValue) {
        MutableString b;
        keyBuffer.setString(s);
        if ((b = (MutableString)get(keyBuffer)) == null) {
            return defaultValue;
        }
        trimToken(b, false);
        return b.toIntFlexible();
    }

    private static void trimToken(MutableString str, boolean quoted) {
        // String values pass space, tab and double quote to stripChars, while numeric and boolean
        // values pass space, tab and parentheses.
        str.stripChars(quoted ? " \t\"" : " \t()");
    }
}
