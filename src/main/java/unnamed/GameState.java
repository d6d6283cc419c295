/*
 * Holds the one game position the engine plays on, with the moves made so far, and sets it up for
 * a new game. init fills the Position and its bitboards, clears the move stack and installs fresh
 * SearchSettings. push, and ops 2 and 3 of dispatch, move through the game by calling makeMove and
 * unmakeMove with the Node kept for each depth. stack and nodes share the index depth, so the move
 * and Node at one depth are used together.
 */
package unnamed;

public final class GameState {
    public static boolean initialized = false;
    public static int depth;
    /**
     * Moves played, indexed by depth; -1 marks the end of the line that op 3 can replay.
     */
    public static int[] stack = new int[1000];
    public static Node[] nodes = null;
    public static Position state = new Position();

    public static void init(int whiteLevel, int blackLevel, float timeLimit, int minDepth) {
        // The Nodes and AttackTables are set up only on the first call; later calls reuse them.
        if (nodes == null) {
            nodes = new Node[1000];

            for(int i = 0; i < 1000; ++i) {
                nodes[i] = new Node();
            }
            AttackTables.initTables();
        }

        Position state = GameState.state;

        int i;
        // Squares 16-47 are emptied; the loops and assignments below set every other square.
        for(i = 16; i <= 47; ++i) {
            state.board[i] = 0;
        }

        state.castlingRights = 15;
        state.enPassantSquare = -1;
        state.sideToMove = 0;
        state.blackMaterial = 39;
        state.whiteMaterial = 39;

        for(i = 8; i <= 15; ++i) {
            state.board[i] = -1;
        }

        for(i = 48; i <= 55; ++i) {
            state.board[i] = 1;
        }

        // The signed values placed on the squares match the bitboards below: 2 on 56 and 63, the
        // squares of whiteRooks, and -2 on 0 and 7, those of blackRooks.
        int[] squares = state.board;
        state.board[7] = -2;
        squares[0] = -2;
        squares = state.board;
        state.board[63] = 2;
        squares[56] = 2;
        squares = state.board;
        state.board[6] = -3;
        squares[1] = -3;
        squares = state.board;
        state.board[62] = 3;
        squares[57] = 3;
        squares = state.board;
        state.board[5] = -4;
        squares[2] = -4;
        squares = state.board;
        state.board[61] = 4;
        squares[58] = 4;
        state.board[3] = -5;
        state.board[59] = 5;
        state.board[4] = -6;
        state.board[60] = 6;
        state.whitePawns = AttackTables.rankMask[6];
        state.blackPawns = AttackTables.rankMask[1];
        state.whiteRooks = AttackTables.bitMask[56] | AttackTables.bitMask[63];
        state.blackRooks = AttackTables.bitMask[0] | AttackTables.bitMask[7];
        state.whiteKnights = AttackTables.bitMask[57] | AttackTables.bitMask[62];
        state.blackKnights = AttackTables.bitMask[1] | AttackTables.bitMask[6];
        state.whiteBishops = AttackTables.bitMask[58] | AttackTables.bitMask[61];
        state.blackBishops = AttackTables.bitMask[2] | AttackTables.bitMask[5];
        state.whiteQueens = AttackTables.bitMask[59];
        state.blackQueens = AttackTables.bitMask[3];
        state.whiteKingSquare = 60;
        state.blackKingSquare = 4;
        state.whitePieces = AttackTables.rankMask[7] | AttackTables.rankMask[6];
        state.blackPieces = AttackTables.rankMask[1] | AttackTables.rankMask[0];
        // The rotated copies are derived from occupied, so they must follow it.
        state.occupied = state.whitePieces | state.blackPieces;
        state.occupiedR90 = BitUtil.rotate90(state.occupied);
        state.occupiedR45 = BitUtil.rotate45(state.occupied);
        state.occupiedR315 = BitUtil.rotate315(state.occupied);
        // The hash key is computed from the finished position.
        SearchEngine.computeHashKey(state);
        depth = 0;

        // Clearing every entry drops any line left from an earlier game.
        for(i = 0; i < stack.length; ++i) {
            stack[i] = -1;
        }

        SearchSettings info = new SearchSettings();
        Search.context = info;
        info.left = whiteLevel;
        info.top = blackLevel;
        info.speed = timeLimit;
        info.delay = minDepth;
        info.loops = minDepth;
        info.bottom = 30000;
        info.right = 30000;
        info.frameIndex = 0;
        info.frameCount = 9;
        info.looping = false;
    }

    public static void clearSearch() {
        SearchEngine.clearTables();
    }

    public static int dispatch(int op, String text) {
        // Ops other than 0 leave result at 2, so they return the status; op 0 returns the status
        // only when matchMove gives 2, and -1 otherwise.
        int result = 2;
        switch(op) {
            case 0:
                result = TextRenderer.matchMove(text);
                break;
            case 1:
                Search.findBestMove();
                break;
            case 2:
                // Steps back one move; the entry stays on the stack for op 3.
                --depth;
                AttackGen.unmakeMove(state, stack[depth], nodes[depth]);
                break;
            case 3:
                // Replays the move at the current depth, the one op 2 stepped back over.
                AttackGen.makeMove(state, stack[depth], nodes[depth]);
                ++depth;
        }
        if (result == 2) {
            return Penalty.getStatus();
        }
        return -1;
    }

    public static void push(int move) {
        AttackGen.makeMove(state, move, nodes[depth]);
        stack[depth] = move;
        ++depth;
        // A new move cuts off any line that op 3 could have replayed.
        stack[depth] = -1;
    }
}
