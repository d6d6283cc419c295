/*
 * Plain holder for decoded image header values; MngDecoder treats colorType 4 or 6, or a
 * transparencyLength above 0, as having alpha.
 */
package unnamed;

public class ImageHeader {
    public int width;
    public int height;
    public byte bitDepth;
    public byte colorType;
    public byte compression;
    public byte filter;
    public byte interlace;
    public int paletteLength = 0;
    public byte[][] palette;
    public int transparencyLength = 0;
    public byte[] transparency;
}
