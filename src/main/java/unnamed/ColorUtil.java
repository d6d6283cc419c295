package unnamed;

public final class ColorUtil {

    /**
     * Channels must be 0..255, since nothing masks them. For example, (255,128,0) gives 0xFF8000.
     */
    public static int packRgb(int r, int g, int b) {

        r <<= 16;
        g <<= 8;
        g |= r;
        g |= b; 
        return g;
    }

    /**
     * Computes (6r + 5g + 5b) / 16. For example, white gives 255.
     */
    public static int luminance(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int lum = (r + g + b) * 5;
        lum += r;
        return (lum >> 4);
    }

    /**
     * The result keeps 24 bits, so the top byte becomes 0.
     */
    public static int invertColor(int color) {
        return ~color & 0xFFFFFF;
    }

    // Adds 0x40 to each channel, saturating at 0xFF; the amount argument is not used.
    public static int brightenColor(int color, int amount) {
        // Clearing the low bits of red and green leaves room for each channel's carry.
        int sum = (color & 0xFEFEFF) + 0x404040;
        int overflow = sum & 0x1010100;
        return overflow - (overflow >> 8) | sum;
    }

    // Lowers each channel by a fixed step, saturating at 0; the amount argument is not used.
    public static int darkenColor(int color, int amount) {
        int sum = (color & 0xFEFEFF) + 0xBEBEBF;
        int borrow = ~sum & 0x1010100;
        return ~(borrow - (borrow >> 8)) & sum;
    }

}
