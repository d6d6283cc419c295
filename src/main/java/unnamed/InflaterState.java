package unnamed;

public final class InflaterState {
    public static boolean initialized = false;
    public static int depth;
    public static int[] stack = new int[1000];
    public static Node[] nodes = null;
    public static Position state = new Position();

    public static void init(int left, int top, float speed, int delay) {
        if (nodes == null) {
            nodes = new Node[1000];

            for(int i = 0; i < 1000; ++i) {
                nodes[i] = new Node();
            }
        }

        AttackTables.init();
        Position state = InflaterState.state;

        int i;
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
        state.whitePawns = AttackTables.rankMasks[6];
        state.blackPawns = AttackTables.rankMasks[1];
        state.whiteRooks = AttackTables.squareMasks[56] | AttackTables.squareMasks[63];
        state.blackRooks = AttackTables.squareMasks[0] | AttackTables.squareMasks[7];
        state.whiteKnights = AttackTables.squareMasks[57] | AttackTables.squareMasks[62];
        state.blackKnights = AttackTables.squareMasks[1] | AttackTables.squareMasks[6];
        state.whiteBishops = AttackTables.squareMasks[58] | AttackTables.squareMasks[61];
        state.blackBishops = AttackTables.squareMasks[2] | AttackTables.squareMasks[5];
        state.whiteQueens = AttackTables.squareMasks[59];
        state.blackQueens = AttackTables.squareMasks[3];
        state.whiteKingSquare = 60;
        state.blackKingSquare = 4;
        state.whitePieces = AttackTables.rankMasks[7] | AttackTables.rankMasks[6];
        state.blackPieces = AttackTables.rankMasks[1] | AttackTables.rankMasks[0];
        state.occupied = state.whitePieces | state.blackPieces;
        state.occupiedRotated90 = BitUtil.rotate90(state.occupied);
        state.occupiedRotated45 = BitUtil.rotate45(state.occupied);
        state.occupiedRotated315 = BitUtil.rotate315(state.occupied);
        depth = 0;

        for(i = 0; i < stack.length; ++i) {
            stack[i] = -1;
        }

        SpriteInfo info = new SpriteInfo();
        Searcher.context = info;
        info.left = left;
        info.top = top;
        info.speed = speed;
        info.delay = delay;
        info.loops = delay;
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
        int result = 2;
        switch(op) {
            case 0:
                result = TextRenderer.matchMove(text);
                break;
            case 1:
                Searcher.findBestMove();
                break;
            case 2:
                --depth;
                LongList.unmakeMove(state, stack[depth], nodes[depth]);
                break;
            case 3:
                LongList.makeMove(state, stack[depth], nodes[depth]);
                ++depth;
        }
        if (result == 2) {
            return Penalty.getStatus();
        }
        return -1;
    }

    public static void push(int move) {
        LongList.makeMove(state, move, nodes[depth]);
        stack[depth] = move;
        ++depth;
        stack[depth] = -1;
    }
}
