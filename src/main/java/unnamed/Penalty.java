package unnamed;

/**
 * Small int helpers of the evaluation, the square names of the move input, and the state of the
 * game after a move.
 */
public final class Penalty {

    /** The game goes on. */
    public static final int PLAY = 0;
    /** The side to move is in check. */
    public static final int CHECK = 1;
    /** The side to move is mated. */
    public static final int MATE = 2;
    /** The side to move has no legal move and is not in check. */
    public static final int STALEMATE = 3;
    /** The position stands for the third time (same side to move, same castling rights). */
    public static final int REPETITION = 4;
    /** 100 half-moves without a capture, a pawn move or a promotion. */
    public static final int FIFTY_MOVES = 5;
    /** No pawns, and the two sides together hold less than 4 (a lone minor piece at most). */
    public static final int NO_MATERIAL = 6;

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    /**
     * Square of a file 'A'..'H' and rank '1'..'8'; a8 is 0 and h1 is 63. Off the board it is 64,
     * which matches no move.
     */
    public static int squareIndex(char file, char rank) {
        if (file < 'A' || file > 'H' || rank < '1' || rank > '8') {
            return 64;
        }
        return (file - 'A') + ('8' - rank) * 8;
    }

    /**
     * The state of GameState.state for the side to move, the side that must answer: one of
     * the codes above. Mate and stalemate come first, then the draws, then check.
     */
    public static int getStatus() {
        Position pos = new Position(GameState.state);
        int check = AttackChecker.attackLevel(pos, pos.sideToMove);
        if (AttackGen.perft(pos, 1, 0) == 0) {
            return check != 0 ? MATE : STALEMATE;
        }
        if (Material.combinedCount(pos.whiteMaterial, pos.blackMaterial) < 4 && (pos.whitePawns | pos.blackPawns) == 0L) {
            return NO_MATERIAL;
        }
        // Walks back through the game while the moves are reversible, counting the plies and the
        // earlier positions with the same key and the same side to move.
        long key = pos.hashKey;
        int plies = 0;
        int seen = 1;
        for (int i = GameState.depth - 1; i >= 0; i--) {
            int move = GameState.stack[i];
            if (GameState.nodes[i].next != 0 || AttackGen.isInnerSquareMove(move) || (move >>> 12 & 7) != 0
                    || pos.board[move >>> 6 & 63] == 1 || pos.board[move >>> 6 & 63] == -1) {
                break;
            }
            AttackGen.unmakeMove(pos, move, GameState.nodes[i]);
            plies++;
            if ((plies & 1) == 0 && pos.hashKey == key) {
                seen++;
            }
        }
        if (plies >= 100) {
            return FIFTY_MOVES;
        }
        if (seen >= 3) {
            return REPETITION;
        }
        return check != 0 ? CHECK : PLAY;
    }
}
