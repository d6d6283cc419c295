package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Draws text with the system font, in the Graphics' current font and colour. */
public final class TextPainter {
    /** One line with its top left corner at x, y. */
    public static void draw(Graphics g, int x, int y, MutableString text) {
        g.drawString(text.toString(), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Lines break at '\n' and before a word that would pass w (mid-word when one word is wider
     * than w). align 1 centres, 2 right-aligns, any other value starts at x. Drawing stops once a
     * line would start at or below y + h.
     */
    public static void drawWrapped(Graphics g, int x, int y, int w, int h, MutableString text, int align) {
        Font font = g.getFont();
        int lineHeight = font.getHeight();
        String s = text.toString();
        int len = s.length();
        int start = 0;
        int lineY = y;
        while (start < len && lineY < y + h) {
            int end = start;
            int lastSpace = -1;
            while (end < len && s.charAt(end) != '\n' && font.substringWidth(s, start, end - start + 1) <= w) {
                if (s.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            int next;
            if (end < len && s.charAt(end) != '\n') {
                // The line is full: break after the last space, else before the character that
                // does not fit, but take at least one character.
                if (lastSpace > start) {
                    end = lastSpace;
                    next = lastSpace + 1;
                } else {
                    if (end == start) {
                        end++;
                    }
                    next = end;
                }
            } else {
                next = end + 1;
            }
            String line = s.substring(start, end);
            int lineX = x;
            if (align == 1) {
                lineX = x + (w - font.stringWidth(line)) / 2;
            } else if (align == 2) {
                lineX = x + w - font.stringWidth(line);
            }
            g.drawString(line, lineX, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += lineHeight;
            start = next;
        }
    }
}
