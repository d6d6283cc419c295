package unnamed;

/**
 * The values of an MNG stream's MHDR, TERM and FRAM chunks, as MngChunkReader reads them. None
 * of them is checked.
 */
public class MngHeader {
    public int width;
    public int height;
    public int ticksPerSecond;
    public int layerCount;
    public int frameCount;
    public int playTime;
    public int simplicityProfile;
    public byte epSquare;
    public byte castlingFlags;
    public int halfmoveClock;
    public int fullmoveNumber;
    public byte enPassantFile;
    public byte[] pieceTypes;
    public byte castlingIndex;
    public byte sideToMove;
    public byte blackPieceCount;
    public byte whitePieceCount;
    public int interframeDelay;
    public int auxKeyLow;
    public byte castleMask;
    public int pawnKeyLow;
    public int pawnKeyHigh;
    public int materialKeyLow;
    public int materialKeyHigh;
    public int[] squaresByPiece;
    public byte halfmoveCounter;




}
