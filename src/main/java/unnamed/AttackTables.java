/*
 * Builds the lookup tables for a chess engine: single-square and line masks, sliding-piece attack
 * sets indexed by the occupancy of one rank, file or diagonal, knight and king attack sets, square
 * distances, Zobrist keys, and scoring weights and piece-square tables. Every table is a static
 * array with package or public access, so the whole program shares one copy. The literal tables
 * are filled when the class loads, but every computed table stays zero until initTables runs.
 * Inside initTables, later blocks read the results of earlier ones, so its steps must keep their
 * order.
 */
package unnamed;

import com.omnigsoft.minifc.miniawt.IntMath;
import com.omnigsoft.minifc.miniawt.MathUtil;

/**
 * Squares are numbered 0 to 63, with i & 7 as the column and i >>> 3 as the row. Bit i of every
 * long mask stands for square i, so bit 0 is column 0 of row 0 and bit 63 is column 7 of row 7.
 */
public final class AttackTables {

    /**
     * bitMask[sq] holds only bit sq; notBitMask[sq] is its complement, used to clear that square.
     */
    static long[] bitMask = new long[64];
    static long[] notBitMask = new long[64];
    /**
     * fileMask[c] holds bits c, c+8, ..., c+56, which is all of column c; rankMask[r] holds the
     * eight consecutive bits of row r.
     */
    static long[] fileMask = new long[8];
    static long[] rankMask = new long[8];
    /**
     * Each mask holds the whole line through the square, including the square itself.
     * antiDiagonalMask steps by 7 (up-left / down-right); diagonalMask steps by 9 (up-right /
     * down-left).
     */
    static long[] antiDiagonalMask = new long[64];
    static long[] diagonalMask = new long[64];
    /**
     * Index these by square and by an 8-bit occupancy of the square's row or column. Each result
     * runs outward both ways up to and including the first occupied square. Whether the square's
     * own occupancy bit is set does not change the result.
     */
    static long[][] rankAttacks = new long[64][256];
    static long[][] fileAttacks = new long[64][256];
    /**
     * diagonalAttacks covers the step-7 line through the square and antiDiagonalAttacks the step-9
     * line. Only the first 2^length occupancy entries are filled; the rest of each 256-entry row
     * stays zero.
     */
    static long[][] diagonalAttacks = new long[64][256];
    static long[][] antiDiagonalAttacks = new long[64][256];
    /**
     * Sets of the squares one knight move or one king move away, clipped at the board edges.
     */
    static long[] knightAttackMask = new long[64];
    static long[] kingAttackMask = new long[64];
    /**
     * Attack sets on an empty board, read from the occupancy-0 entries of the line tables.
     */
    static long[] rookAttacks = new long[64];
    static long[] bishopAttacks = new long[64];
    /**
     * diagonalRays[sq] holds the one or two diagonal squares one row up; antiDiagonalRays[sq]
     * holds those one row down.
     */
    static long[] diagonalRays = new long[64];
    static long[] antiDiagonalRays = new long[64];

    /**
     * Each bitAt array gives the bit of square sq in another board layout; the notBitAt arrays are
     * the complements. Rotated uses rotate90Map, Flipped uses the transposeMap diagonal order, and
     * Mirrored uses the flipAntiDiagonalMap diagonal order.
     */
    static long[] notBitAtRotated = new long[64];
    static long[] bitAtRotated = new long[64];
    static long[] notBitAtFlipped = new long[64];
    static long[] bitAtFlipped = new long[64];
    static long[] notBitAtMirrored = new long[64];
    static long[] bitAtMirrored = new long[64];

    /**
     * Four-square masks in the three alternate layouts: A in the rotate90Map layout, B in the
     * transposeMap-order layout, C in the flipAntiDiagonalMap-order layout.
     */
    static long[] cornerMaskA = new long[4];
    static long[] cornerMaskB = new long[4];
    static long[] cornerMaskC = new long[4];

    /**
     * Squares reachable in one or two knight moves. The starting square itself is included
     * whenever some knight move exists from it, since stepping away and back reaches it.
     */
    private static long[] knightReach = new long[64];
    static long[] queenAttacks = new long[64];

    /**
     * Squares of the same column strictly below (fileBelowMask) or strictly above (fileAboveMask)
     * the square.
     */
    static long[] fileBelowMask = new long[64];
    static long[] fileAboveMask = new long[64];

    /**
     * rankMasksBelow[r] holds every row below r, and rankMasksAbove[r] every row above r. The file
     * pair does the same for columns.
     */
    static long[] rankMasksBelow = new long[8];
    static long[] rankMasksAbove = new long[8];
    private static long[] fileMasksBelow = new long[8];
    private static long[] fileMasksAbove = new long[8];

    /**
     * The four 4x4 quadrants of the board: N means rows 4 to 7, S rows 0 to 3, E columns 4 to 7, W
     * columns 0 to 3.
     */
    static long centerMaskNE;
    static long centerMaskNW;
    static long centerMaskSE;
    static long centerMaskSW;

    /**
     * The FileMask values cover columns 0 to 2 (kingSide) or 5 to 7 (queenSide) of rows 0 and 1.
     * The Block values are the same shapes moved up to rows 6 and 7.
     */
    static long kingSideFileBlock;
    static long queenSideFileBlock;
    static long kingSideFileMask;
    static long queenSideFileMask;

    /**
     * Squares on the square's own column and the neighbouring columns, at most two rows back.
     * North excludes rows 0 and 1; South excludes rows 6 and 7.
     */
    static long[] passedMaskNorth = new long[64];
    static long[] passedMaskSouth = new long[64];
    /**
     * Squares to the lower-column side (West) or higher-column side (East) of the square on the
     * same row, not counting the square itself.
     */
    static long[] rankWestMask = new long[64];
    static long[] rankEastMask = new long[64];

    /**
     * distantFileMask[c] holds every column more than two columns away from c.
     */
    static long[] distantFileMask = new long[8];
    /**
     * sideNeighbours holds the left and right neighbours on the same row. sideFiles holds the
     * whole of both neighbouring columns.
     */
    static long[] sideNeighbours = new long[64];
    static long[] sideFiles = new long[64];

    /**
     * upperSideFiles holds the neighbouring columns from the square's row upward; lowerSideFiles
     * holds them from its row downward. Both include the square's own row.
     */
    static long[] upperSideFiles = new long[64];
    static long[] lowerSideFiles = new long[64];
    /**
     * diagonalNeighbours holds left, right, down-left and down-right. antiDiagonalNeighbours holds
     * left, right, up-left and up-right. diagonalNeighboursAll is their union.
     */
    static long[] diagonalNeighbours = new long[64];
    static long[] antiDiagonalNeighbours = new long[64];
    static long[] diagonalNeighboursAll = new long[64];

    /**
     * Filled from Position.isLightSquare; blackSquares gets every remaining square, so the two
     * masks partition the board.
     */
    static long whiteSquares;

    static long blackSquares;

    /**
     * centreRowMaskLow covers rows 2 and 3; centreRowMaskHigh covers rows 4 and 5.
     */
    static long centreRowMaskLow;
    static long centreRowMaskHigh;

    /**
     * Every square outside columns 0 and 7, the exact complement of edgeFilesMask.
     */
    static long innerFilesMask;

    static long edgeFilesMask;

    /**
     * The 5x5 box centred on the square, clipped at the board edges, without the square itself.
     */
    private static long[] rookBoxMask = new long[64];

    /**
     * Squares a knight can reach in one move from the square's column segment (the square plus the
     * squares below, or plus those above). From column squares at least two rows away, squares
     * reachable in two moves are added too.
     */
    static long[] knightGuardBelow = new long[64];
    static long[] knightGuardAbove = new long[64];

    /**
     * Low-bit masks as wide as the square's diagonal, used to cut that diagonal's occupancy bits
     * to a diagonal-table index.
     */
    static int[] rankBitsMask = new int[64];
    static int[] fileBitsMask = new int[64];

    static int[] phaseWeight = new int[6];

    /**
     * Index of the lowest set bit of a 16-bit value. Entry 0 keeps the default 0, the same answer
     * as entry 1.
     */
    static int[] lowestBitIndex = new int[65536];

    /**
     * Per piece-type row and square, built in initTables from a base value adjusted by row and
     * column.
     */
    static int[][] scoreMidgame = new int[6][64];
    static int[][] scoreEndgame = new int[6][64];

    /**
     * Inverses of flipAntiDiagonalMap and transposeMap: for each square, its position in that
     * diagonal-by-diagonal listing.
     */
    private static int[] inverseRotateMap = new int[64];

    private static int[] inverseTransposeMap = new int[64];

    // maps square to its vertically mirrored position
    static int[] flipRankIndex = new int[64];

    // pre-calculated distance between two squares
    static int[][] squareDistance = new int[64][64];

    /**
     * Seventeen rows of seven values each; initTables derives every column from column 3.
     */
    static int[][] reductionTable = new int[17][7];

    /**
     * Maps a value 0..255 to a bucket 0..5; larger values give smaller buckets.
     */
    static int[] kingZoneBucket = new int[256];

    /**
     * +1 for light squares and -1 for dark ones, taken from Position.isLightSquare.
     */
    static int[] squareColorSign = new int[64];

    static int[] materialThreshold = new int[6];

    // squares in the 5x5 box around each square, without the square itself and the box corners; -1 terminated
    static int[][] nearbySquares = new int[64][25];

    /**
     * centreScore is a distance-from-centre score. The other three arrays are precomputed
     * multiples of centreScore and knightPlacement.
     */
    static int[] centreScore = new int[64];
    static int[] knightScoreTwice = new int[64];
    static int[] knightScoreTriple = new int[64];
    static int[] centreScoreTwice = new int[64];
    /**
     * Indexed [row][column]; row 0 stays 0.
     */
    static int[][] passedPawnBonus = new int[7][8];
    /**
     * Random keys for each square and each of 13 per-square slots, plus 16 further keys, drawn in
     * initTables after the seed is set.
     */
    static long[][] zobristPieceKeys = new long[64][13];
    static long[] zobristExtraKeys = new long[16];
    // maps square to its position 90 degrees rotated anti-clockwise
    private static int[] rotate90Map = {
            7, 15, 23, 31, 39, 47, 55, 63,
            6, 14, 22, 30, 38, 46, 54, 62,
            5, 13, 21, 29, 37, 45, 53, 61,
            4, 12, 20, 28, 36, 44, 52, 60,
            3, 11, 19, 27, 35, 43, 51, 59,
            2, 10, 18, 26, 34, 42, 50, 58,
            1, 9, 17, 25, 33, 41, 49, 57,
            0, 8, 16, 24, 32, 40, 48, 56
    };

    // maps square to its position 90 degrees rotated clockwise
    public static final int[] mirrorRankMap =
            {56, 48, 40, 32, 24, 16, 8, 0, 57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18, 10, 2,
                    59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36, 28, 20, 12, 4, 61, 53, 45, 37, 29, 21, 13, 5,
                    62, 54, 46, 38, 30, 22, 14, 6, 63, 55, 47, 39, 31, 23, 15, 7};


    // squares listed diagonal by diagonal, parallel to a8-h1
    public static final int[] transposeMap =
            {0, 8, 1, 16, 9, 2, 24, 17, 10, 3, 32, 25, 18, 11, 4, 40,
                    33, 26, 19, 12, 5, 48, 41, 34, 27, 20, 13, 6, 56, 49,
                    42, 35, 28, 21, 14, 7, 57, 50, 43, 36, 29, 22, 15,
                    58, 51, 44, 37, 30, 23, 59, 52, 45, 38, 31,
                    60, 53, 46, 39, 61, 54, 47, 62, 55, 63};

    // squares listed diagonal by diagonal, parallel to a1-h8
    public static final int[] flipAntiDiagonalMap =
            {7, 6, 15, 5, 14, 23, 4, 13, 22, 31, 3, 12, 21, 30, 39, 2,
                    11, 20, 29, 38, 47, 1, 10, 19, 28, 37, 46, 55, 0, 9, 18, 27,
                    36, 45, 54, 63, 8, 17, 26, 35, 44, 53, 62, 16, 25, 34, 43,
                    52, 61, 24, 33, 42, 51, 60, 32, 41, 50, 59, 40, 49, 58, 48, 57, 56};

    /**
     * Length of the step-7 (a8-h1 direction) diagonal through each square, e.g. 1 for square 0 and
     * 8 for square 7. It sets the occupancy width for diagonalAttacks and rankBitsMask.
     */
    private static int[] rankSpan =
            {1, 2, 3, 4, 5, 6, 7, 8, 2, 3, 4,
                    5, 6, 7, 8, 7, 3, 4, 5, 6, 7,
                    8, 7, 6, 4, 5, 6, 7, 8, 7, 6,
                    5, 5, 6, 7, 8, 7, 6, 5, 4, 6,
                    7, 8, 7, 6, 5, 4, 3, 7, 8, 7,
                    6, 5, 4, 3, 2, 8, 7, 6, 5, 4, 3, 2, 1};

    /**
     * Length of the step-9 (a1-h8 direction) diagonal through each square, e.g. 8 for square 0 and
     * 1 for square 7. It sets the occupancy width for antiDiagonalAttacks and fileBitsMask.
     */
    private static int[] fileSpan =
            {8, 7, 6, 5, 4, 3, 2, 1, 7, 8, 7, 6, 5,
                    4, 3, 2, 6, 7, 8, 7, 6, 5, 4, 3,
                    5, 6, 7, 8, 7, 6, 5, 4, 4, 5, 6,
                    7, 8, 7, 6, 5, 3, 4, 5, 6, 7, 8,
                    7, 6, 2, 3, 4, 5, 6, 7, 8, 7,
                    1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * Position in transposeMap where the diagonal holding each square begins. For example, squares
     * 1 and 8 both give 1, because their two-square diagonal fills listing slots 1 and 2.
     */
    public static final int[] triangularNumbers =
            {0, 1, 3, 6, 10, 15, 21, 28, 1, 3, 6, 10, 15, 21,
                    28, 36, 3, 6, 10, 15, 21, 28, 36,
                    43, 6, 10, 15, 21, 28, 36, 43, 49,
                    10, 15, 21, 28, 36, 43, 49, 54, 15, 21,
                    28, 36, 43, 49, 54, 58, 21, 28, 36, 43,
                    49, 54, 58, 61, 28, 36, 43, 49, 54, 58, 61, 63};
    /**
     * Position in flipAntiDiagonalMap where the step-9 diagonal holding each square begins, e.g.
     * 28 for square 0, whose long diagonal fills slots 28 to 35.
     */
    public static final int[] invTriangularNumbers =
            {28, 21, 15, 10, 6, 3, 1, 0, 36, 28, 21, 15, 10, 6, 3,
                    1, 43, 36, 28, 21, 15, 10, 6, 3, 49, 43, 36,
                    28, 21, 15, 10, 6, 54, 49, 43, 36, 28, 21, 15, 10,
                    58, 54, 49, 43, 36, 28, 21, 15, 61, 58, 54, 49,
                    43, 36, 28, 21, 63, 61, 58, 54, 49, 43, 36, 28};
    public static final int[] pieceValue = {0, 1, 5, 3, 3, 9, 1000};
    public static final int[] pieceOpeningValue = {0, 10, 50, 30, 30, 90, 0};
    public static final int[] pieceEndgameValue = {0, 100, 500, 320, 325, 930, 0};
    public static final int[] attackWeight = {0, 32, 16, 8, 4, 2, 0, 0};
    /**
     * Per-column weights, highest at the edge columns. They scale rankFileScore and
     * passedPawnBonus.
     */
    private static int[] fileWeight =
            {10, 9, 8, 7, 7, 8, 9, 10};
    private static int[] rankWeight =
            {0, 64, 50, 24, 16, 12, 8, 0};
    /**
     * Filled in initTables as rankWeight[row] * fileWeight[column] / 10.
     */
    public static int[] rankFileScore = new int[64];
    public static final int[] mobilityWeight = {0, 5, 2, 3, 4};
    public static final int[] bishopMobility = {0, 20, 16, 12, 10, 8, 6, 0};
    public static final int[] knightMobility = {0, 38, 24, 18, 12, 10, 8, 0};
    public static final int[] queenMobility = {0, 46, 32, 24, 14, 12, 10, 0};
    public static final int[] rookMobility = {0, 25, 15, 8, 4, 2, 0, 0};
    public static final int[] pawnShieldBonus = {21, 18, 15, 12, 9, 6, 3, 0, -2, -4, -6, -8, -10, -12, -14, -16, -18};
    public static final int[] passedRankBonusOpening = {0, 10, 22, 30, 38, 53, 70, 80, 90};
    public static final int[] passedRankBonusMiddle = {0, 14, 26, 34, 46, 60, 75, 85, 95};
    public static final int[] passedRankBonusEnding = {0, 18, 30, 40, 54, 67, 80, 90, 100};
    /**
     * The values shown are rescaled in place by initTables (times 12 / 10), so after start-up they
     * differ from this literal.
     */
    public static final int[] kingDistanceTable = {0, 0, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 10, 10, 10, 10};
    /**
     * Each entry equals 26 + 12 * row + column; for example square 9 (row 1, column 1) gives 39.
     */
    public static final int[] pawnStructure =
            {26, 27, 28, 29, 30, 31, 32, 33, 38, 39, 40, 41, 42, 43, 44, 45,
                    50, 51, 52, 53, 54, 55, 56, 57, 62, 63, 64, 65, 66, 67, 68, 69,
                    74, 75, 76, 77, 78, 79, 80, 81, 86, 87, 88, 89, 90, 91, 92, 93,
                    98, 99, 100, 101, 102, 103, 104, 105, 110, 111, 112, 113, 114, 115, 116, 117};

    /**
     * Read by initTables to build knightScoreTwice and knightScoreTriple.
     */
    public static final int[] knightPlacement = {
            5, 6, -2, -6, -6, -2, 6, 5,
            -8, -10, -14, -16, -16, -14, -10, -8,
            -10, -15, -18, -20, -20, -18, -15, -10,
            -14, -20, -25, -30, -30, -25, -20, -14,
            -14, -20, -25, -30, -30, -25, -20, -14,
            -10, -15, -18, -20, -20, -18, -15, -10,
            -8, -10, -14, -16, -16, -14, -10, -8,
            5, 6, -2, -6, -6, -2, 6, 5};
    /**
     * Both are filled in initTables from pawnPlacement; the Half table is the Opening table
     * halved.
     */
    public static int[][] pieceSquareOpening = new int[6][64];
    public static int[][] pieceSquareHalf = new int[6][64];
    /**
     * Source values for pieceSquareOpening; rows 0 to 3 are scaled down there for piece types 0
     * and 1.
     */
    private static int[] pawnPlacement = {
            0, 0, 0, 0, 0, 0, 0, 0,
            24, 28, 32, 35, 35, 32, 28, 24,
            5, 10, 16, 25, 25, 16, 10, 5,
            4, 8, 14, 19, 19, 14, 8, 4,
            3, 5, 6, 12, 12, 6, 5, 3,
            2, 4, 3, 7, 7, 3, 4, 2,
            1, 2, 3, -8, -9, 3, 2, 1,
            0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] bishopPlacement = {
            0, 1, 2, 4, 4, 2, 1, 0,
            3, 5, 7, 7, 7, 7, 5, 3,
            3, 4, 5, 6, 6, 5, 4, 3,
            -2, 0, 4, 5, 5, 4, 0, -2,
            -4, -2, 3, 4, 4, 3, -2, -4,
            -6, -2, 3, 4, 4, 3, -2, -6,
            -6, -2, 4, 4, 4, 4, -2, -6,
            -4, -2, 2, 4, 4, 2, -2, -4};
    public static final int[] kingPlacement = {
            -20, -10, -7, -5, -5, -7, -10, -20,
            -10, -5, 2, 3, 3, 2, -5, -10,
            -4, 5, 7, 7, 7, 7, 5, -4,
            -5, 6, 8, 10, 10, 8, 6, -5,
            -6, 3, 8, 10, 10, 8, 3, -6,
            -8, 0, 5, 8, 8, 5, 0, -8,
            -10, -8, 0, 1, 1, 0, -8, -10,
            -20, -10, -10, -8, -8, -10, -10, -20};
    public static final int[] rookPlacement = {
            2, 7, 7, 7, 7, 7, 7, 2,
            2, 4, 4, 4, 4, 4, 4, 2,
            4, 6, 7, 7, 7, 7, 6, 4,
            4, 6, 8, 8, 8, 8, 6, 4,
            0, 4, 6, 8, 8, 6, 4, 0,
            0, 4, 5, 6, 6, 5, 4, 0,
            0, 6, 5, 5, 5, 5, 6, 0,
            -8, -8, -6, -6, -6, -6, -8, -8};
    public static final int[] pawnEndgamePlacement = {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 2, 3, 4, 4, 3, 2, 0,
            0, 2, 4, 5, 5, 3, 2, 0,
            0, 2, 4, 8, 8, 4, 2, 0,
            -1, 0, 3, 6, 6, 3, 0, -1,
            -1, 0, 2, 3, 3, 2, 0, -1,
            -2, -1, 0, 0, 0, 0, -1, -2,
            -3, -2, -1, 0, 0, -1, -2, -3};
    public static final int[] pawnAdvanceBonus = {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 2, 4, 4, 2, 0, 0,
            0, 2, 7, 14, 14, 7, 2, 0,
            0, 0, 6, 9, 9, 6, 0, 0,
            0, 0, 1, 5, 5, 1, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,


            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] kingEndgamePlacement = {
            -30, -20, -20, -20, -20, -20, -20, -30,
            -20, -10, -10, -10, -10, -10, -10, -20,
            -20, -10, -5, -5, -5, -5, -10, -20,
            -20, -10, -5, 0, 0, -5, -10, -20,
            -20, -10, -5, 0, 0, -5, -10, -20,
            -20, -10, -5, -5, -5, -5, -10, -20,
            -20, -10, -10, -10, -10, -10, -10, -20,
            -30, -20, -20, -20, -20, -20, -20, -30};

    /**
     * Must run before any computed table is read. Blocks build on earlier ones in order: bitMask
     * before rookBoxMask and the corner masks, knightAttackMask before knightReach, then
     * knightReach before knightGuard, and the side-file, rank and box masks before the passed
     * masks.
     */
    public static void initTables() {
        // Seeds the generator before the Zobrist keys are drawn below; this call must stay ahead
        // of those draws so the key sequence starts from this seed.
        RandomSource.seed(1);

        // Bounds only the square loop of the Zobrist key table.
        final int MAX_MOVABLE_SQUARES = 64;

        // fileMask is built by adding one bit per row; rankMask shifts a full byte up by 8 * row.
        for (int i = 0; i < 8; i++) {
            fileMask[i] = 0;
            for (int j = i; j < 64; j += 8) {
                fileMask[i] += 1L << j;
            }
            rankMask[i] = ((long) 0b11111111) << i * 8;
        }

        // 0xFFFF0000 sets bits 16 to 31, which are rows 2 and 3; the high constant sets bits 32 to
        // 47, rows 4 and 5.
        centreRowMaskLow = 0xFFFF0000L;
        centreRowMaskHigh = 0xFFFF00000000L;

        // Walking by 8 stays on one column. The loops stop at index 0 or 64, so squares on row 0
        // get an empty below-mask and squares on row 7 an empty above-mask.
        for (int i = 0; i < 64; i++) {
            fileAboveMask[i] = fileBelowMask[i] = 0;

            for (int j = i - 8; j >= 0; j -= 8) {
                fileBelowMask[i] += 1L << j;
            }

            for (int j = i + 8; j < 64; j += 8) {
                fileAboveMask[i] += 1L << j;
            }
        }

        whiteSquares = 0;
        blackSquares = 0;

        for (int i = 0; i < 64; i++) {
            if (Position.isLightSquare(i)) {
                whiteSquares += 1L << i;
            } else {
                blackSquares += 1L << i;
            }
        }

        // file and rank are doubled offsets from the board centre (odd values from -7 to 7), so
        // the centre lies between squares. The four middle squares share the smallest sum of
        // squares, 2, and each corner gives 98. The doubled and tripled copies are stored so that
        // scoring reads them directly.
        for (int i = 0; i < 64; i++) {
            centreScore[i] = 0;
            int file = 2 * (i & 7) - 7, rank = 2 * (i >>> 3) - 7;
            centreScore[i] = 10 - MathUtil.sqrt(file * file + rank * rank);
            centreScoreTwice[i] = centreScore[i] << 1;
            knightScoreTwice[i] = knightPlacement[i] << 1;
            knightScoreTriple[i] = knightPlacement[i] * 3;
        }

        for (int i = 0; i < 64; i++) {
            bitMask[i] = 1L << i;
            notBitMask[i] = ~(bitMask[i]);
        }

        // The column and row loops skip values outside 0 to 7, and the square itself is skipped,
        // so a corner square gets an 8-square box and a centre square 24.
        for (int i = 0; i < 64; i++) {
            rookBoxMask[i] = 0;
            for (int x = (i & 7) - 2; x <= (i & 7) + 2; x++) {
                if (x < 0 || x > 7)
                    continue;
                for (int y = (i >>> 3) - 2; y <= (i >>> 3) + 2; y++) {
                    if (y < 0 || y > 7 || ((y << 3) + x) == i)
                        continue;
                    rookBoxMask[i] |= bitMask[(y << 3) + x];
                }
            }
        }


        // start is the up-left end of the step-7 line, reached by moving min(column, 7 - row)
        // steps. The line is walked down-right for rankSpan squares. Example for square 9: start =
        // 9 + 7 = 16, giving bits 16, 9 and 2.
        for (int i = 0; i < 64; i++) {
            diagonalMask[i] = antiDiagonalMask[i] = 0;
            int start = i + 7 * IntMath.min(i & 7, 7 - (i >>> 3));
            for (int j = 0; j < rankSpan[i]; j++) {
                antiDiagonalMask[i] += 1L << (start - j * 7);
            }
            // start is the down-left end of the step-9 line; the walk goes up-right for fileSpan
            // squares. Example for square 10: start = 10 - 9 = 1, giving 1, 10, 19, 28, 37, 46.
            start = i - 9 * IntMath.min(i & 7, i >>> 3);
            for (int j = 0; j < fileSpan[i]; j++) {
                diagonalMask[i] += 1L << (start + j * 9);
            }
        }

        // Inverting the two listings gives, for each square, its bit in the diagonal-packed
        // layouts used by bitAtFlipped and bitAtMirrored and by the corner masks.
        for (int i = 0; i < 64; i++) {
            inverseRotateMap[flipAntiDiagonalMap[i]] = i;
            inverseTransposeMap[transposeMap[i]] = i;
        }

        // Example: a diagonal of length 3 gives a mask of 7, the three low occupancy bits.
        for (int i = 0; i < 64; i++) {
            rankBitsMask[i] = (1 << rankSpan[i]) - 1;
            fileBitsMask[i] = (1 << fileSpan[i]) - 1;
        }

        // The same four-square groups on rows 0 and 7 are mapped into each layout: columns 4 to 7
        // and columns 0 and 2 to 4 of row 7, then the same two groups on row 0.
        cornerMaskA[0] = bitMask[rotate90Map[60]] | bitMask[rotate90Map[62]] | bitMask[rotate90Map[63]] | bitMask[rotate90Map[61]];
        cornerMaskA[1] = bitMask[rotate90Map[60]] | bitMask[rotate90Map[58]] | bitMask[rotate90Map[56]] | bitMask[rotate90Map[59]];
        cornerMaskA[2] = bitMask[rotate90Map[4]] | bitMask[rotate90Map[6]] | bitMask[rotate90Map[7]] | bitMask[rotate90Map[5]];
        cornerMaskA[3] = bitMask[rotate90Map[4]] | bitMask[rotate90Map[2]] | bitMask[rotate90Map[0]] | bitMask[rotate90Map[3]];

        // These use the transposeMap-order layout, matching bitAtFlipped.
        cornerMaskB[0] = bitMask[inverseTransposeMap[60]] | bitMask[inverseTransposeMap[62]] | bitMask[inverseTransposeMap[63]] | bitMask[inverseTransposeMap[61]];
        cornerMaskB[1] = bitMask[inverseTransposeMap[60]] | bitMask[inverseTransposeMap[58]] | bitMask[inverseTransposeMap[56]] | bitMask[inverseTransposeMap[59]];
        cornerMaskB[2] = bitMask[inverseTransposeMap[4]] | bitMask[inverseTransposeMap[6]] | bitMask[inverseTransposeMap[7]] | bitMask[inverseTransposeMap[5]];
        cornerMaskB[3] = bitMask[inverseTransposeMap[4]] | bitMask[inverseTransposeMap[2]] | bitMask[inverseTransposeMap[0]] | bitMask[inverseTransposeMap[3]];

        // These use the flipAntiDiagonalMap-order layout, matching bitAtMirrored.
        cornerMaskC[0] = bitMask[inverseRotateMap[60]] | bitMask[inverseRotateMap[62]] | bitMask[inverseRotateMap[63]] | bitMask[inverseRotateMap[61]];
        cornerMaskC[1] = bitMask[inverseRotateMap[60]] | bitMask[inverseRotateMap[58]] | bitMask[inverseRotateMap[56]] | bitMask[inverseRotateMap[59]];
        cornerMaskC[2] = bitMask[inverseRotateMap[4]] | bitMask[inverseRotateMap[6]] | bitMask[inverseRotateMap[7]] | bitMask[inverseRotateMap[5]];
        cornerMaskC[3] = bitMask[inverseRotateMap[4]] | bitMask[inverseRotateMap[2]] | bitMask[inverseRotateMap[0]] | bitMask[inverseRotateMap[3]];

        // With these tables a move can set or clear a square in every alternate layout with one OR
        // or AND each.
        for (int i = 0; i < 64; i++) {
            bitAtRotated[i] = bitMask[rotate90Map[i]];
            notBitAtRotated[i] = notBitMask[rotate90Map[i]];

            bitAtFlipped[i] = bitMask[inverseTransposeMap[i]];
            notBitAtFlipped[i] = notBitMask[inverseTransposeMap[i]];

            bitAtMirrored[i] = bitMask[inverseRotateMap[i]];
            notBitAtMirrored[i] = notBitMask[inverseRotateMap[i]];
        }


        // Keeps the column and replaces row r with 7 - r, e.g. square 3 maps to 59.
        for (int i = 0; i < 64; i++) {
            flipRankIndex[i] = (7 - (i >>> 3) << 3) + (i & 7);
        }

        // Keys are drawn in square-major order, then the 16 extra keys. Reordering these loops
        // changes every key.
        for (int i = 0; i < MAX_MOVABLE_SQUARES; i++) {
            for (int j = 0; j < 13; j++) {
                zobristPieceKeys[i][j] = RandomSource.nextLong();
            }
        }

        for (int i = 0; i < 16; i++) {
            zobristExtraKeys[i] = RandomSource.nextLong();
        }

        // The inner loop stops at the first set bit from bit 0 upward, e.g. 12 (binary 1100) gives
        // 2.
        for (int i = 0; i < 65536; i++) {
            for (int j = 0; j < 16; j++) {
                if ((i & (1 << j)) != 0) {
                    lowestBitIndex[i] = j;
                    break;
                }
            }
        }

        // Column checks stop the ±7 and ±9 steps from wrapping to the far side of the board. The i
        // < 56 and i > 7 checks drop rows that do not exist.
        for (int i = 0; i < 64; i++) {
            diagonalRays[i] = antiDiagonalRays[i] = 0;
            if ((i & 7) > 0) {
                if (i < 56) {
                    diagonalRays[i] += 1L << (i + 7);
                }
                if (i > 7) {
                    antiDiagonalRays[i] += 1L << (i - 9);
                }
            }
            if ((i & 7) < 7) {
                if (i < 56) {
                    diagonalRays[i] += 1L << (i + 9);
                }
                if (i > 7) {
                    antiDiagonalRays[i] += 1L << (i - 7);
                }
            }
        }

        // The outer checks require enough rows above or below (one row for the ±6 and ±10 jumps,
        // two rows for ±15 and ±17). The inner checks require enough columns, so no jump wraps
        // around an edge.
        for (int i = 0; i < 64; i++) {
            knightAttackMask[i] = 0;
            if ((i >>> 3) > 0) {
                if ((i >>> 3) > 1) {
                    if ((i & 7) > 0) {
                        knightAttackMask[i] += (1L << (i - 17));
                    }
                    if ((i & 7) < 7) {
                        knightAttackMask[i] += (1L << (i - 15));
                    }
                }
                if ((i & 7) > 1) {
                    knightAttackMask[i] += (1L << (i - 10));
                }
                if ((i & 7) < 6) {
                    knightAttackMask[i] += (1L << (i - 6));
                }
            }
            if ((i >>> 3) < 7) {
                if ((i >>> 3) < 6) {
                    if ((i & 7) > 0) {
                        knightAttackMask[i] += (1L << (i + 15));
                    }
                    if ((i & 7) < 7) {
                        knightAttackMask[i] += (1L << (i + 17));
                    }
                }
                if ((i & 7) > 1) {
                    knightAttackMask[i] += (1L << (i + 6));
                }
                if ((i & 7) < 6) {
                    knightAttackMask[i] += (1L << (i + 10));
                }
            }
        }

        // The row guards keep the ±7, ±8 and ±9 steps on the board; the column guards stop
        // sideways and diagonal steps from wrapping to the next row.
        for (int i = 0; i < 64; i++) {
            kingAttackMask[i] = 0;
            if ((i >>> 3) > 0) {
                if ((i & 7) > 0) {
                    kingAttackMask[i] += 1L << (i - 9);
                }
                if ((i & 7) < 7) {
                    kingAttackMask[i] += 1L << (i - 7);
                }
                kingAttackMask[i] += 1L << (i - 8);
            }
            if ((i >>> 3) < 7) {
                if ((i & 7) > 0) {
                    kingAttackMask[i] += 1L << (i + 7);
                }
                if ((i & 7) < 7) {
                    kingAttackMask[i] += 1L << (i + 9);
                }
                kingAttackMask[i] += 1L << (i + 8);
            }
            if ((i & 7) > 0) {
                kingAttackMask[i] += 1L << (i - 1);
            }
            if ((i & 7) < 7) {
                kingAttackMask[i] += 1L << (i + 1);
            }
        }



        // Computes a one-row slide for column x under each occupancy byte, then copies it to every
        // row by shifting 8 * row. Example for x = 3 with bits 1 and 6 set: left gives 2, 1 and
        // right gives 4, 5, 6.
        for (int x = 0; x < 8; x++) {
            for (int occ = 0; occ < 256; occ++) {
                long attackMask = 0;
                for (int i = x - 1; i >= 0; i--) {
                    attackMask += (1L << (i));
                    if ((occ & (1 << i)) != 0) {
                        break;
                    }
                }
                for (int i = x + 1; i < 8; i++) {
                    attackMask += (1L << (i));
                    if ((occ & (1 << i)) != 0) {
                        break;
                    }
                }
                for (int rank = 0; rank < 8; rank++) {
                    rankAttacks[(rank << 3) + x][occ] = attackMask << (rank << 3);
                }
            }
        }

        // In the occupancy byte, bit k stands for row 7 - k, which matches the column bytes of the
        // rotate90Map layout. Bit 8 * (7 - k) is that row on column 0. The first loop climbs rows
        // above y and the second descends rows below. The result is then shifted across to each
        // column j.
        for (int y = 0; y < 8; y++) {
            for (int occ = 0; occ < 256; occ++) {
                long attackMask = 0;
                for (int i = 6 - y; i >= 0; i--) {
                    attackMask += (1L << (8 * (7 - i)));
                    if ((occ & (1 << i)) != 0) {
                        break;
                    }
                }
                for (int i = 8 - y; i < 8; i++) {
                    attackMask += (1L << (8 * (7 - i)));
                    if ((occ & (1 << i)) != 0) {
                        break;
                    }
                }
                for (int j = 0; j < 8; j++) {
                    fileAttacks[(y << 3) + j][occ] = attackMask << j;
                }
            }
        }

        // Positions along the step-7 line count from its up-left end, so the square sits at
        // position xc - x. The slide is done in position space. Position j then maps back to
        // square start - 7j, since start - 8j + j = start - 7j. Example for square 1: start 8,
        // position 1, so the only attacked square is 8.
        for (int i = 0; i < 64; i++) {
            int start = i + 7 * IntMath.min(i & 7, 7 - (i >>> 3));
            int x = start & 7;
            int range = rankSpan[i];
            int xc = i & 7;
            for (int occ = 0; occ < (1 << range); occ++) {
                long attackMask = 0;
                long attackMask2 = 0;
                for (int j = xc - x - 1; j >= 0; j--) {
                    attackMask2 += (1L << (j));
                    if ((occ & (1 << j)) != 0) {
                        break;
                    }
                }
                for (int j = xc - x + 1; j < range; j++) {
                    attackMask2 += (1L << (j));
                    if ((occ & (1 << j)) != 0) {
                        break;
                    }
                }
                for (int j = 0; j < range; j += 1) {
                    attackMask += (((attackMask2 >>> j) & 1L) << (start - (j << 3) + j));
                }
                diagonalAttacks[i][occ] = attackMask;
            }
        }

        // Mirrors the previous block for the step-9 line. Positions count from the down-left end,
        // and position j maps to square start + 9j.
        for (int i = 0; i < 64; i++) {
            int start = i - 9 * IntMath.min(i & 7, i >>> 3);
            int x = start & 7;
            int range = fileSpan[i];
            int xc = i & 7;
            for (int occ = 0; occ < (1 << range); occ++) {
                long attackMask = 0;
                long attackMask2 = 0;
                for (int j = xc - x - 1; j >= 0; j--) {
                    attackMask2 += (1L << (j));
                    if ((occ & (1 << j)) != 0) {
                        break;
                    }
                }
                for (int j = xc - x + 1; j < range; j++) {
                    attackMask2 += (1L << (j));
                    if ((occ & (1 << j)) != 0) {
                        break;
                    }
                }
                for (int j = 0; j < range; j += 1) {
                    attackMask += (((attackMask2 >>> j) & 1L) << (start + (j << 3) + j));
                }
                antiDiagonalAttacks[i][occ] = attackMask;
            }
        }


        // Occupancy 0 means nothing blocks, so each slide runs to the board edge.
        for (int i = 0; i < 64; i++) {
            rookAttacks[i] = (rankAttacks[i][0] | fileAttacks[i][0]);
            bishopAttacks[i] = (diagonalAttacks[i][0] | antiDiagonalAttacks[i][0]);
            queenAttacks[i] = rookAttacks[i] | bishopAttacks[i];
        }

        // King-move distance: the larger of the row gap and the column gap, e.g. 7 between squares
        // 0 and 63.
        for (int i = 0; i < 64; i++) {
            for (int j = 0; j < 64; j++) {
                squareDistance[i][j] = IntMath.max(Math.abs((j >>> 3) - (i >>> 3)), Math.abs((j & 7) - (i & 7)));
            }
        }


        // Example: rankMasksBelow[3] is rows 0 to 2 and rankMasksAbove[3] is rows 4 to 7. Row 3
        // itself is in neither.
        for (int i = 0; i < 8; i++) {
            rankMasksBelow[i] = rankMasksAbove[i] = fileMasksBelow[i] = fileMasksAbove[i] = 0;
            for (int j = 0; j < i; j++) {
                rankMasksBelow[i] += rankMask[j];
                fileMasksBelow[i] += fileMask[j];
            }
            for (int j = 7; j > i; j--) {
                rankMasksAbove[i] += rankMask[j];
                fileMasksAbove[i] += fileMask[j];
            }
        }

        // Using index 3 for Above and 4 for Below splits the board exactly at the middle, between
        // rows or columns 3 and 4.
        centerMaskNE = rankMasksAbove[3] & fileMasksAbove[3];
        centerMaskNW = rankMasksAbove[3] & fileMasksBelow[4];
        centerMaskSE = rankMasksBelow[4] & fileMasksAbove[3];
        centerMaskSW = rankMasksBelow[4] & fileMasksBelow[4];

        // Thresholds: above 70 gives 0, 63 to 70 gives 1, 55 to 62 gives 2, 47 to 54 gives 3, 23
        // to 46 gives 4, and 22 or less gives 5.
        for (int i = 0; i < 256; i++) {
            kingZoneBucket[i] = i > 70 ? 0 :
                    i > 62 ? 1 :
                            i > 54 ? 2 :
                                    i > 46 ? 3 :
                                            i > 22 ? 4 : 5;
        }

        // Integer scaling in place, e.g. 20 becomes 24, 19 becomes 22 and 10 becomes 12. The
        // table's contents therefore depend on initTables having run exactly once.
        for (int i = 0; i < 17; i++) {
            kingDistanceTable[i] = kingDistanceTable[i] * 12 / 10;
        }

        // Rows and columns are clipped to the board, so edge squares list fewer neighbours than
        // the at most 20 of a central square.
        for (int j = 0; j < 64; ++j) {
            int count = 0;
            for (int i = (j >>> 3) - 2; i <= (j >>> 3) + 2; ++i) {
                if (i < 0 || i > 7)
                    continue;
                for (int k = (j & 7) - 2; k <= (j & 7) + 2; ++k) {
                    if (k < 0 || k > 7)
                        continue;
                    if (k != (j & 7) || i != (j >>> 3)) {
                        // A Manhattan distance of 4 inside a 5x5 box occurs only at (±2, ±2), so
                        // this test drops exactly the four box corners.
                        if (Math.abs((j & 7) - k) + Math.abs((j >>> 3) - i) != 4) {
                            nearbySquares[j][count++] = ((i << 3) + k);
                        }
                    }
                }
                // Written after every row; the next row's first entry overwrites it, so only the
                // one after the last row remains as the terminator.
                nearbySquares[j][count] = -1;
            }
        }

        // Each one-move target's own targets are ORed in. Clearing the lowest bit with mask &
        // (mask - 1) visits every target once.
        for (int i = 0; i < 64; i++) {
            knightReach[i] = knightAttackMask[i];
            long mask = knightAttackMask[i];
            while (mask != 0) {
                int toSquare = BitUtil.lowestBitIndex(mask);
                knightReach[i] |= knightAttackMask[toSquare];
                mask &= (mask - 1);
            }
        }

        // positional bonus by rank and file, none for piece types 4 and 5
        for (int i = 0; i < 6; i++) {
            // Base value 12, or 8 and 4 for types 2 and 3. It is adjusted by up to +3 for the row
            // and +2 for the column. Example for type 0 on square 27 (row 3, column 3): 12 + 2 + 2
            // = 16.
            for (int j = 0; j < 64; j++) {
                int value = 12;
                if (i == 2) value = 8;
                if (i == 3) value = 4;
                if ((j >>> 3) == 7) value -= 2;
                if ((j >>> 3) == 6) value--;
                if ((j >>> 3) == 4) value++;
                else if ((j >>> 3) == 0) value++;
                if ((j >>> 3) == 3) value += 2;
                else if ((j >>> 3) == 1) value += 2;
                if ((j >>> 3) == 2) value += 3;
                if ((j & 7) == 0) value--;
                else if ((j & 7) == 7) value--;
                if ((j & 7) == 2) value++;
                else if ((j & 7) == 5) value++;
                if ((j & 7) == 3) value += 2;
                else if ((j & 7) == 4) value += 2;
                if (i >= 4) value = 0;
                // Scaled to one third and two thirds with integer division; the value 16 above
                // gives 5 and 10.
                scoreMidgame[i][j] = value * 4 / 12;
                scoreEndgame[i][j] = value * 8 / 12;
            }
        }

        for (int i = 0; i < 64; i++) {
            if (Position.isLightSquare(i)) {
                squareColorSign[i] = 1;
            } else {
                squareColorSign[i] = -1;
            }
        }

        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 64; j++) {
                // Every piece type starts from pawnPlacement. Rows 0 to 3 are cut to a fifth for
                // type 0 and to half for type 1. Example on square 11 (value 35): type 0 gets 7,
                // type 1 gets 17, and type 2 keeps 35.
                pieceSquareOpening[i][j] = pawnPlacement[j];
                if (i == 0 && (j >>> 3) < 4) {
                    pieceSquareOpening[i][j] = pawnPlacement[j] / 5;
                }
                if (i == 1 && (j >>> 3) < 4) {
                    pieceSquareOpening[i][j] = pawnPlacement[j] / 2;
                }
                // Integer division truncates toward zero, so the halves of 35 and -9 are 17 and
                // -4.
                pieceSquareHalf[i][j] = pieceSquareOpening[i][j] / 2;
            }
        }

        // Types 4 and 5 get zero weight; the others get 24, 16, 16 and 8 in type order.
        phaseWeight[5] = 0;
        phaseWeight[4] = 0;
        phaseWeight[3] = 8;
        phaseWeight[2] = 16;
        phaseWeight[1] = 16;
        phaseWeight[0] = 24;

        // Bits 0 to 2 plus the same bits shifted 8 give columns 0 to 2 of rows 0 and 1. The shift
        // by 48 moves that shape to rows 6 and 7.
        kingSideFileMask = bitMask[0] + bitMask[1] + bitMask[2];
        kingSideFileMask += kingSideFileMask << 8;
        queenSideFileMask = bitMask[5] + bitMask[6] + bitMask[7];
        queenSideFileMask += queenSideFileMask << 8;
        kingSideFileBlock = kingSideFileMask << 48;
        queenSideFileBlock = queenSideFileMask << 48;

        // The loops end when the column of j wraps. Going down from column 0 (or to -1 at square
        // 0) the column reads 7, and going up from column 7 (or to 64) it reads 0, so edge squares
        // get empty masks.
        for (int i = 0; i < 64; i++) {
            rankWestMask[i] = rankEastMask[i] = 0;
            for (int j = i - 1; (j & 7) < (i & 7); j--) {
                rankWestMask[i] += 1L << j;
            }
            for (int j = i + 1; (j & 7) > (i & 7); j++) {
                rankEastMask[i] += 1L << j;
            }
        }

        // Each column guard keeps the neighbour on the same row. fileBelowMask and fileAboveMask
        // then extend that neighbour along its column.
        for (int i = 0; i < 64; i++) {
            upperSideFiles[i] = lowerSideFiles[i] = sideNeighbours[i] = 0;

            if ((i & 7) > 0) {
                lowerSideFiles[i] |= (fileBelowMask[i - 1] | bitMask[i - 1]);
            }
            if ((i & 7) < 7) {
                lowerSideFiles[i] |= (fileBelowMask[i + 1] | bitMask[i + 1]);
            }

            if ((i & 7) > 0) {
                upperSideFiles[i] |= (fileAboveMask[i - 1] | bitMask[i - 1]);
            }

            if ((i & 7) < 7) {
                upperSideFiles[i] |= (fileAboveMask[i + 1] | bitMask[i + 1]);
            }

            if ((i & 7) > 0) {
                sideNeighbours[i] |= bitMask[i - 1];
            }
            if ((i & 7) < 7) {
                sideNeighbours[i] |= bitMask[i + 1];
            }

            sideFiles[i] = upperSideFiles[i] | lowerSideFiles[i];
        }

        // The i - 9 and i - 7 steps go down a row and the i + 7 and i + 9 steps go up; both are
        // guarded by row as well as by column.
        for (int i = 0; i < 64; i++) {
            diagonalNeighbours[i] = antiDiagonalNeighbours[i] = 0;
            if ((i & 7) > 0) {
                diagonalNeighbours[i] |= bitMask[i - 1];
                if (i >>> 3 > 0) {
                    diagonalNeighbours[i] |= bitMask[i - 9];
                }
                antiDiagonalNeighbours[i] |= bitMask[i - 1];
                if (i >>> 3 < 7) {
                    antiDiagonalNeighbours[i] |= bitMask[i + 7];
                }
            }
            if ((i & 7) < 7) {
                diagonalNeighbours[i] |= bitMask[i + 1];
                if (i >>> 3 > 0) {
                    diagonalNeighbours[i] |= bitMask[i - 7];
                }
                antiDiagonalNeighbours[i] |= bitMask[i + 1];
                if (i >>> 3 < 7) {
                    antiDiagonalNeighbours[i] |= bitMask[i + 9];
                }
            }
            diagonalNeighboursAll[i] = antiDiagonalNeighbours[i] | diagonalNeighbours[i];
        }

        // Example: column 3 gets columns 0, 6 and 7.
        for (int i = 0; i < 8; i++) {
            distantFileMask[i] = 0;
            for (int j = 0; j < 8; j++) {
                if (Math.abs(i - j) > 2)
                    distantFileMask[i] |= fileMask[j];
            }
        }

        // Example: row 1 gives 64 on column 0 and 64 * 7 / 10 = 44 on column 3.
        for (int i = 0; i < 64; i++) {
            rankFileScore[i] = rankWeight[i >>> 3] * fileWeight[i & 7] / 10;
        }

        // Base values rise by row. Rows 1 to 6 are then scaled by (18 - fileWeight) / 10, so inner
        // columns get more: row 6 gives 14 on column 0 and 19 on column 3.
        for (int i = 0; i < 8; i++) {
            passedPawnBonus[0][i] = 0;
            passedPawnBonus[1][i] = 2;
            passedPawnBonus[2][i] = 4;
            passedPawnBonus[3][i] = 6;
            passedPawnBonus[4][i] = 8;
            passedPawnBonus[5][i] = 13;
            passedPawnBonus[6][i] = 18;
            for (int j = 1; j < 7; j++) {
                passedPawnBonus[j][i] = passedPawnBonus[j][i] * (18 - fileWeight[i]) / 10;
            }
        }

        // Columns 0 and 7 together; the inner mask is its complement.
        edgeFilesMask = fileMask[0] | fileMask[7];
        innerFilesMask = ~edgeFilesMask;

        // Six rising limits, indexed 0 to 5.
        materialThreshold[0] = 7;
        materialThreshold[1] = 15;
        materialThreshold[2] = 20;
        materialThreshold[3] = 30;
        materialThreshold[4] = 45;
        materialThreshold[5] = 60;

        // The side-file and own-column masks give the direction. The rank masks cut off the two
        // back rows, and rookBoxMask keeps only squares within two rows and columns.
        for (int i = 0; i < 64; i++) {
            passedMaskNorth[i] = (lowerSideFiles[i] | fileBelowMask[i]);
            passedMaskNorth[i] &= rankMasksAbove[1];
            passedMaskNorth[i] &= rookBoxMask[i];

            passedMaskSouth[i] = (upperSideFiles[i] | fileAboveMask[i]);
            passedMaskSouth[i] &= rankMasksBelow[6];
            passedMaskSouth[i] &= rookBoxMask[i];
        }

        // Each square of the column segment is taken from the low end up, clearing the lowest bit
        // each time.
        for (int i = 0; i < 64; i++) {
            long mask = fileBelowMask[i] | (bitMask[i]);
            knightGuardBelow[i] = 0;
            while (mask != 0) {
                int toSquare = BitUtil.lowestBitIndex(mask);
                knightGuardBelow[i] |= knightAttackMask[toSquare];
                // Squares on the same column differ by a multiple of 8, so more than 8 means at
                // least two rows away. Only those squares add two-move knight reach.
                if (Math.abs(toSquare - i) > 8) {
                    knightGuardBelow[i] |= knightReach[toSquare];
                }
                mask &= (mask - 1);
            }
            mask = fileAboveMask[i] | (bitMask[i]);
            knightGuardAbove[i] = 0;
            while (mask != 0) {
                int toSquare = BitUtil.lowestBitIndex(mask);
                knightGuardAbove[i] |= knightAttackMask[toSquare];
                if (Math.abs(toSquare - i) > 8) {
                    knightGuardAbove[i] |= knightReach[toSquare];
                }
                mask &= (mask - 1);
            }
        }

        // Column 3 is 8, plus (12 - i) * 8 / 3 while i < 12. The other columns are fixed fractions
        // or multiples of it: 4 is a half, 5 a third, 6 a quarter, and 2, 1, 0 each 3/2 of the
        // next. Example for i = 0: column 3 is 40, giving 135, 90, 60, 40, 20, 13, 10 for columns
        // 0 to 6.
        for (int i = 0; i <= 16; i++) {
            reductionTable[i][3] = 8;
            if (i < 12) reductionTable[i][3] += (12 - i) * 8 / 3;
            reductionTable[i][4] = reductionTable[i][3] / 2;
            reductionTable[i][5] = reductionTable[i][3] / 3;
            reductionTable[i][2] = reductionTable[i][3] * 3 / 2;
            reductionTable[i][1] = reductionTable[i][2] * 3 / 2;
            reductionTable[i][0] = reductionTable[i][1] * 3 / 2;
            reductionTable[i][6] = reductionTable[i][3] / 4;
        }
    }

}
