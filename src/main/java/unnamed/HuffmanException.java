package unnamed;

/**
 * Damaged compressed data: a bad Huffman code set, header, block or checksum.
 */
public class HuffmanException extends Exception {
    public HuffmanException(String message) {
        super(message);
    }
}
