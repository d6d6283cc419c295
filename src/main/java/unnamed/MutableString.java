/*
 * A growable char buffer with String-like search, edit and number parsing, all done in place on
 * chars[0..count). Instances come from a shared pool of 32 through create and the factories built
 * on it. release only marks the object free, and create clears the length and the flag of whatever
 * the pool hands back. Mutators return this so calls can be chained, while substring and the
 * factories take new pooled instances that the caller releases, as PathUtil does.
 */
package unnamed;

/**
 * A growable char buffer. Instances come from a pool: the factories take one, release() gives it
 * back. equals and hashCode follow the content, so it can key an ObjectTable and be compared with
 * a String.
 */
public final class MutableString implements Poolable
{
    private static final ObjPool pool = new ObjPool(MutableString.class, 32);

    /**
     * Starts at 16 chars; only the first count are content, and the rest may hold stale chars.
     */
    private char chars[] = new char[16];
    private int  count;
    /**
     * Set by release and cleared by create; isFree reports it to the pool.
     */
    private boolean free;

    public MutableString()
    {
    }

    public static MutableString create()
    {
        // A pooled object may still hold old content, so count and free are reset here.
        MutableString s = (MutableString)pool.acquire();
        s.count = 0;
        s.free = false;
        return s;
    }

    /** A new string holding value; null gives an empty one. */
    public static MutableString of(String value)
    {
        MutableString s = create();
        if (value != null) {
            s.setString(value);
        }
        return s;
    }

    public static MutableString copyOf(MutableString value)
    {
        MutableString s = create();
        s.setFrom(value);
        return s;
    }

    public static MutableString valueOf(char data[], int offset, int length)
    {
        MutableString s = create();
        s.ensure(length);
        System.arraycopy(data, offset, s.chars, 0, length);
        s.count = length;
        return s;
    }

    public void release()
    {
        free = true;
    }

    public boolean isFree()
    {
        return free;
    }

    public void reset()
    {
        count = 0;
    }

    private void ensure(int length)
    {
        // Grows to at least double: e.g. 16 chars needing 20 become 32, and needing 40 become 40.
        // Only the count chars in use are copied.
        if (length > chars.length) {
            char grown[] = new char[Math.max(length, chars.length * 2)];
            System.arraycopy(chars, 0, grown, 0, count);
            chars = grown;
        }
    }

    public MutableString setString(String value)
    {
        count = 0;
        return append(value);
    }

    public MutableString setFrom(MutableString value)
    {
        count = 0;
        return append(value);
    }

    public void clear()
    {
        count = 0;
    }

    public int length()
    {
        return count;
    }

    public char charAt(int index)
    {
        return chars[index];
    }

    public void setCharAt(int index, char c)
    {
        chars[index] = c;
    }

    public MutableString append(String value)
    {
        int n = value.length();
        ensure(count + n);
        value.getChars(0, n, chars, count);
        count += n;
        return this;
    }

    public MutableString append(MutableString value)
    {
        ensure(count + value.count);
        System.arraycopy(value.chars, 0, chars, count, value.count);
        count += value.count;
        return this;
    }

    public MutableString append(char c)
    {
        ensure(count + 1);
        chars[count++] = c;
        return this;
    }

    public MutableString appendInt(int value)
    {
        return append(String.valueOf(value));
    }

    public MutableString insert(String value, int at)
    {
        int n = value.length();
        ensure(count + n);
        // Shifts the tail right by n to open a gap at at, which must lie in 0..count.
        System.arraycopy(chars, at, chars, at + n, count - at);
        value.getChars(0, n, chars, at);
        count += n;
        return this;
    }

    /** Replaces every occurrence of the literal from with to. */
    public MutableString replaceAll(String from, String to)
    {
        int at = indexOf(from);
        while (at >= 0) {
            // Closes the gap left by from and inserts to there. The next search starts after the
            // inserted text, so a to that contains from is not matched again: replacing "a" by
            // "aa" in "a" gives "aa" and stops.
            System.arraycopy(chars, at + from.length(), chars, at, count - at - from.length());
            count -= from.length();
            insert(to, at);
            at = indexOf(from, at + to.length());
        }
        return this;
    }

    public int indexOf(char c)
    {
        for (int i = 0; i < count; i++) {
            if (chars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String value)
    {
        return indexOf(value, 0);
    }

    private int indexOf(String value, int from)
    {
        int n = value.length();
        // Stops when fewer than n chars remain, so a value longer than the content gives -1.
        for (int i = from; i + n <= count; i++) {
            int j = 0;
            while (j < n && chars[i + j] == value.charAt(j)) {
                j++;
            }
            if (j == n) {
                return i;
            }
        }
        return -1;
    }

    /** 0 when the contents are equal, else the difference at the first mismatch or in length. */
    public int compareTo(String value)
    {
        // Compares up to the shorter length: "abc" against "abd" gives 'c' - 'd' = -1, and "ab"
        // against "abc" gives 2 - 3 = -1.
        int n = Math.min(count, value.length());
        for (int i = 0; i < n; i++) {
            if (chars[i] != value.charAt(i)) {
                return chars[i] - value.charAt(i);
            }
        }
        return count - value.length();
    }

    public boolean equalsText(String value)
    {
        return compareTo(value) == 0;
    }

    public boolean equals(Object o)
    {
        if (o instanceof String) {
            return equalsText((String)o);
        }
        if (o instanceof MutableString) {
            return equalsText(o.toString());
        }
        return false;
    }

    /**
     * Uses the String hash of the content, so a MutableString and an equal String hash alike, in
     * step with equals.
     */
    public int hashCode()
    {
        return toString().hashCode();
    }

    public MutableString substring(int begin, int end)
    {
        return valueOf(chars, begin, end - begin);
    }

    public MutableString substringFrom(int begin)
    {
        return substring(begin, count);
    }

    /** Drops the last n characters. */
    public MutableString truncate(int n)
    {
        // Clamps at 0, so dropping more than the length empties the string.
        count = Math.max(0, count - n);
        return this;
    }

    /** Drops the first n characters. */
    public MutableString removeFirst(int n)
    {
        // n is clamped to count, so a larger n empties the string.
        n = Math.min(n, count);
        System.arraycopy(chars, n, chars, 0, count - n);
        count -= n;
        return this;
    }

    /** Trims the characters of set from both ends. */
    public MutableString stripChars(String set)
    {
        // Trims the end first and then counts the leading chars: " ab " with " " ends at 3, start
        // becomes 1, and removeFirst(1) leaves "ab".
        int end = count;
        while (end > 0 && set.indexOf(chars[end - 1]) >= 0) {
            end--;
        }
        count = end;
        int start = 0;
        while (start < count && set.indexOf(chars[start]) >= 0) {
            start++;
        }
        return removeFirst(start);
    }

    /** One byte a character. */
    public byte[] toBytes()
    {
        byte bytes[] = new byte[count];
        for (int i = 0; i < count; i++) {
            // Each char keeps only its low 8 bits.
            bytes[i] = (byte)chars[i];
        }
        return bytes;
    }

    /** A signed decimal up to the first non-digit; empty gives 0. */
    public int toInt()
    {
        return parse(0, 10);
    }

    /** Like toInt, and also reads hexadecimal after 0x or #. */
    public int toIntFlexible()
    {
        // e.g. "0x1F" parses from index 2 in base 16 to 31, and "#-a" gives -10; "0x" alone is too
        // short and reads as decimal 0.
        if (count > 2 && chars[0] == '0' && (chars[1] == 'x' || chars[1] == 'X')) {
            return parse(2, 16);
        }
        if (count > 1 && chars[0] == '#') {
            return parse(1, 16);
        }
        return parse(0, 10);
    }

    private int parse(int start, int radix)
    {
        // A '-' is taken only at start, and the digits end at the first char Character.digit
        // rejects, so "12ab" in base 10 gives 12 and "-" alone gives 0.
        boolean negative = start < count && chars[start] == '-';
        int value = 0;
        for (int i = negative ? start + 1 : start; i < count; i++) {
            int digit = Character.digit(chars[i], radix);
            if (digit < 0) {
                break;
            }
            value = value * radix + digit;
        }
        return negative ? -value : value;
    }

    public MutableString toUpperCase()
    {
        for (int i = 0; i < count; i++) {
            chars[i] = Character.toUpperCase(chars[i]);
        }
        return this;
    }

    public MutableString toLowerCase()
    {
        for (int i = 0; i < count; i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return this;
    }

    public String toString()
    {
        // Copies only the count chars in use.
        return new String(chars, 0, count);
    }
}
