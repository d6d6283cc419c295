/*
 * Reads an MNG stream chunk by chunk through ChunkReader. It keeps the values of the MHDR, TERM
 * and FRAM chunks in one DefaultScene and hands out an ImageChunkDecoder at each IHDR chunk.
 * readCode sorts the current chunk, while readFileHeader and nextDecoder drive the reader with
 * advance(). nextDecoder first calls readFileHeader when no header has been read yet. The started
 * and frameOpen flags carry state between these calls, and getHeader returns a copy of the
 * collected values.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class MngChunkReader extends ChunkReader {
    private static byte[] signature = new byte[]{-118, 77, 78, 71, 13, 10, 26, 10};
    /**
     * Collects the values of every parsed chunk; a later chunk overwrites what an earlier one
     * stored.
     */
    private DefaultScene header;
    /**
     * True once advance() in readFileHeader has succeeded; nextDecoder uses it to read the header
     * only once.
     */
    private boolean started;
    /**
     * Set only by a FRAM chunk, and cleared by readFileHeader and by each skipped chunk in
     * nextDecoder.
     */
    private boolean frameOpen;

    public MngChunkReader(InputStream stream) {
        super(stream, signature);
        this.header = new DefaultScene();
        this.started = false;
        this.frameOpen = false;
    }

    // Returns 1 at MEND, 2 at an embedded PNG header, 0 otherwise (a JNG image is skipped).
    public final int readCode() throws IOException {
        int length = this.getChunkLength();
        byte[] type = this.getChunkTypeBytes();
        // The MEND and IHDR cases return before any chunk data is read.
        if (matchesTag("MEND", type)) {
            return 1;
        } else if (matchesTag("IHDR", type)) {
            return 2;
        } else {
            byte[] chunkData = new byte[length];
            // A short read changes nothing and returns 0.
            if (this.readChunkData(chunkData, length) < length) {
                return 0;
            } else if (matchesTag("FRAM", type)) {
                this.frameOpen = true;
                DefaultScene hdr = this.header;
                byte[] data = chunkData;
                int len = length;
                // A nonzero first byte replaces enPassantFile and moves the previous value into
                // halfmoveCounter; a zero byte keeps both.
                if (len > 0 && data[0] != 0) {
                    hdr.halfmoveCounter = hdr.enPassantFile;
                    hdr.enPassantFile = data[0];
                }

                if (len <= 1) {
                    hdr.pieceTypes = null;
                } else {
                    int nameLen = 0;

                    // Counts the name bytes from index 1 up to the first zero byte or the end of
                    // the data.
                    for(int idx = 1; idx < len && data[idx] != 0; ++idx) {
                        ++nameLen;
                    }

                    // A name longer than 80 bytes skips everything after it, so pieceTypes and the
                    // flag fields keep their earlier values.
                    if (nameLen <= 80) {
                        if (nameLen > 0) {
                            hdr.pieceTypes = new byte[nameLen];
                            System.arraycopy(data, 1, hdr.pieceTypes, 0, nameLen);
                        } else {
                            hdr.pieceTypes = null;
                        }

                        // The zero separator sits at nameLen + 1, so the four flag bytes start at
                        // nameLen + 2; e.g. a 3-byte name puts them at 5..8, which needs len >= 9,
                        // and pos ends at 9.
                        if (len >= nameLen + 6) {
                            int pos = nameLen + 2;
                            hdr.castlingIndex = data[pos];
                            hdr.sideToMove = data[pos + 1];
                            hdr.blackPieceCount = data[pos + 2];
                            hdr.whitePieceCount = data[pos + 3];
                            pos += 4;
                            // Each optional int is read only when its flag byte is nonzero; too
                            // few bytes for it end the chunk, keeping what was already stored.
                            if (hdr.castlingIndex != 0) {
                                if (pos + 4 > len) {
                                    return 0;
                                }
                                hdr.interframeDelay = readInt32(data, pos);
                                pos += 4;
                            }

                            if (hdr.sideToMove != 0) {
                                if (pos + 4 > len) {
                                    return 0;
                                }
                                hdr.auxKeyLow = readInt32(data, pos);
                                pos += 4;
                            }

                            if (hdr.whitePieceCount != 0) {
                                int count;
                                // Reads the remaining bytes as whole ints: e.g. 10 bytes left give
                                // 2 ints and the last 2 bytes are ignored, while fewer than 4
                                // clear the array.
                                if ((count = (len - pos) / 4) == 0) {
                                    hdr.squaresByPiece = null;
                                } else {
                                    hdr.squaresByPiece = new int[count];

                                    for(int k = 0; k < count; ++k) {
                                        hdr.squaresByPiece[k] = readInt32(data, pos);
                                        pos += 4;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.started) {
                return 0;
            } else if (matchesTag("MHDR", type)) {
                // MHDR needs 28 bytes for its seven ints; a shorter chunk is ignored.
                if (length < 28) {
                    return 0;
                }
                DefaultScene hdr = this.header;
                byte[] data = chunkData;
                hdr.width = readInt32(data, 0);
                hdr.height = readInt32(data, 4);
                hdr.ticksPerSecond = readInt32(data, 8);
                hdr.layerCount = readInt32(data, 12);
                hdr.frameCount = readInt32(data, 16);
                hdr.playTime = readInt32(data, 20);
                hdr.simplicityProfile = readInt32(data, 24);
            } else if (matchesTag("TERM", type)) {
                if (length < 1) {
                    return 0;
                }
                DefaultScene hdr = this.header;
                byte[] data = chunkData;
                hdr.epSquare = data[0];
                // The extra byte and the two ints are read only when the first byte is 3 and the
                // chunk has at least 10 bytes.
                if (data[0] == 3 && length >= 10) {
                    hdr.castlingFlags = data[1];
                    hdr.halfmoveClock = readInt32(data, 2);
                    hdr.fullmoveNumber = readInt32(data, 6);
                }
            }

            return 0;
        }
    }

    /**
     * Both arrays are duplicated, so the returned header and the reader's scene never change each
     * other.
     */
    public final MngHeader getHeader() {
        DefaultScene src = this.header;
        MngHeader result = new MngHeader();
        MngHeader copy = result;
        copy.width = src.width;
        copy.height = src.height;
        copy.ticksPerSecond = src.ticksPerSecond;
        copy.layerCount = src.layerCount;
        copy.frameCount = src.frameCount;
        copy.playTime = src.playTime;
        copy.simplicityProfile = src.simplicityProfile;
        copy.epSquare = src.epSquare;
        copy.castlingFlags = src.castlingFlags;
        copy.halfmoveClock = src.halfmoveClock;
        copy.fullmoveNumber = src.fullmoveNumber;
        copy.enPassantFile = src.enPassantFile;
        if (src.pieceTypes == null) {
            copy.pieceTypes = null;
        } else {
            copy.pieceTypes = new byte[src.pieceTypes.length];
            System.arraycopy(src.pieceTypes, 0, copy.pieceTypes, 0, src.pieceTypes.length);
        }

        copy.castlingIndex = src.castlingIndex;
        copy.sideToMove = src.sideToMove;
        copy.blackPieceCount = src.blackPieceCount;
        copy.whitePieceCount = src.whitePieceCount;
        copy.interframeDelay = src.interframeDelay;
        copy.auxKeyLow = src.auxKeyLow;
        copy.castleMask = src.castleMask;
        copy.pawnKeyLow = src.pawnKeyLow;
        copy.pawnKeyHigh = src.pawnKeyHigh;
        copy.materialKeyLow = src.materialKeyLow;
        copy.materialKeyHigh = src.materialKeyHigh;
        if (src.squaresByPiece == null) {
            copy.squaresByPiece = null;
        } else {
            copy.squaresByPiece = new int[src.squaresByPiece.length];
            System.arraycopy(src.squaresByPiece, 0, copy.squaresByPiece, 0, src.squaresByPiece.length);
        }

        copy.halfmoveCounter = src.halfmoveCounter;
        return result;
    }

    /**
     * frameOpen is reset before advance(), so only a FRAM chunk read during this call skips the
     * defaults below; a failed advance() returns false and leaves started false.
     */
    public final boolean readFileHeader() throws IOException {
        this.unlink();
        this.frameOpen = false;
        this.started = this.advance();
        if (this.started && !this.frameOpen) {
            DefaultScene hdr;
            (hdr = this.header).enPassantFile = 1;
            hdr.pieceTypes = null;
            hdr.interframeDelay = 1;
            hdr.pawnKeyLow = 0;
            // These take the width and height the scene holds at this point.
            hdr.pawnKeyHigh = hdr.width;
            hdr.materialKeyLow = 0;
            hdr.materialKeyHigh = hdr.height;
            hdr.sideToMove = 1;
            hdr.auxKeyLow = 2147483647;
            hdr.squaresByPiece = null;
        }

        return this.started;
    }

    /**
     * Returns null when the header can't be read or the chunks run out before an IHDR; otherwise
     * the new decoder is linked to this reader before it is returned.
     */
    public final ChunkReader nextDecoder() throws IOException {
        this.unlink();
        if (!this.started && !this.readFileHeader()) {
            return null;
        } else {
            while(!this.isExhausted()) {
                if (matchesTag("IHDR", this.getChunkTypeBytes())) {
                    ImageChunkDecoder decoder = new ImageChunkDecoder(this);
                    this.link(decoder);
                    return decoder;
                }

                this.frameOpen = false;
                if (!this.advance() || this.isExhausted()) {
                    return null;
                }
            }

            return null;
        }
    }
}
