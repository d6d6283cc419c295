package unnamed;

/**
 * The computer player: iterative deepening alpha-beta with null moves, a check extension and a
 * quiescence search over captures, driven by the SearchEngine helpers (tables, repetitions, move
 * order, time). Scores are from the side to move's view. All state is static, so only one search
 * runs at a time.
 */
public final class Search {
    /**
     * Settings filled by GameState.init: left and top are the white and black levels (10 is
     * full strength, lower levels add noise to the evaluation), speed the time limit in seconds
     * (0 searches to the fixed depth delay), delay the depth always searched, frameCount the
     * table size bits.
     */
    public static SearchSettings context;
    /** Index of the root position in SearchEngine's repetition keys. */
    public static int rootPly;
    public static int[][] history = new int[64][64];
    public static int[] killerMoves1 = new int[200];
    public static int[] killerMoves2 = new int[200];
    public static int[] principalMoves = new int[200];
    /** Set when the time runs out; the running iteration is then dropped. */
    public static boolean stopped;
    /** Both get the static evaluation of the root position. */
    public static int previousScore;
    public static int rootScore;
    /** Cleared as the table fills: then the deeper entries are kept, and no depth 1 entries are written. */
    public static boolean recordPath;
    public static boolean recordRoot;
    public static boolean resultPending;
    public static boolean extendSearch;
    /** Level of the side to move. */
    public static int startDepth = 10;
    /** Depth of the running iteration in plies. */
    public static int currentDepth;

    private static final int MATE = 30000;
    private static final int MAX_PLY = 100;
    private static final int MAX_DEPTH = 64;
    private static final int UPPER = 1;
    private static final int LOWER = 2;

    private static final int[][] buffers = new int[200][];
    private static final ScoredMove[][] lists = new ScoredMove[200][];
    private static final Node[] undo = new Node[200];
    private static int rootMove;

    /**
     * Searches GameState.state and plays the best move found with GameState.push. Nothing
     * is played when the game record is full or the side to move has no legal move.
     */
    public static void findBestMove() {
        if (GameState.depth == 999) {
            return;
        }
        Position root = new Position(GameState.state);
        SearchEngine.computeHashKey(root);
        SearchEngine.allocateTables();
        SearchEngine.ageTables();
        SearchEngine.startTimer();
        rootPly = SearchEngine.countReversibleMoves();
        SearchEngine.resetSearch(root);
        rootMove = -1;
        int score;
        int depth = 1;
        do {
            currentDepth = depth;
            SearchEngine.onIterationStart(depth);
            score = alphaBeta(root, -32767, 32767, depth, 0, rootPly, false);
            if (!stopped) {
                SearchEngine.maxDepth = depth;
                SearchEngine.bestScore = score;
                SearchEngine.formatPrincipalVariation(root);
            }
        } while (depth < MAX_DEPTH && SearchEngine.hasTimeRemaining(score, ++depth));
        SearchEngine.timeUsed = SearchEngine.elapsedCentiseconds();
        if (rootMove != -1) {
            GameState.push(rootMove);
        }
    }

    /** SearchEngine.updateKillerMoves: type 1 fills the principal slot, others the killers. */
    public static int scoreSign(int flags) {
        return SearchEngine.extractMoveType(flags);
    }

    private static int alphaBeta(Position pos, int alpha, int beta, int depth, int ply, int reversible, boolean allowNull) {
        if (tick(alpha)) {
            return 0;
        }
        if (ply > 0 && SearchEngine.isRepetition(pos, ply, reversible, true)) {
            return 0;
        }
        int side = pos.sideToMove;
        int check = AttackChecker.attackLevel(pos, side);
        if (check != 0) {
            depth++;
        }
        if (depth <= 0 || ply >= MAX_PLY) {
            return quiesce(pos, alpha, beta, ply);
        }
        if (ply > SearchEngine.selDepth) {
            SearchEngine.selDepth = ply;
        }

        int hashMove = -1;
        HashEntry entry = SearchEngine.probeTable(pos);
        if (entry != null) {
            hashMove = entry.move;
            if (ply > 0 && entry.depth >= depth) {
                int s = fromTable(entry.score, ply);
                int type = entry.bound >>> 6 & 3;
                if (type == 3 || type == LOWER && s >= beta || type == UPPER && s <= alpha) {
                    return s;
                }
            }
        }

        // Null move: let the other side move twice. Not in check, not near mates, and not when the
        // mover has only pawns or computeReduction gives its minimum (zugzwang).
        if (allowNull && check == 0 && depth >= 2 && beta < MATE - MAX_PLY && alpha > MAX_PLY - MATE
                && (side == 0 ? pos.whiteMaterial - BitUtil.bitCount(pos.whitePawns) : pos.blackMaterial - BitUtil.bitCount(pos.blackPawns)) > 0) {
            int reduction = SearchEngine.computeReduction(pos, depth << 3);
            if (reduction > 8) {
                int ep = pos.enPassantSquare;
                pos.enPassantSquare = -1;
                pos.sideToMove = 1 - side;
                int s = -alphaBeta(pos, -beta, 1 - beta, depth - 1 - (reduction + 4 >> 3), ply + 1, 0, false);
                pos.sideToMove = side;
                pos.enPassantSquare = ep;
                if (stopped) {
                    return 0;
                }
                if (s >= beta) {
                    return s;
                }
            }
        }

        int[] moves = buffer(ply);
        int count;
        if (check != 0) {
            count = AttackGen.generateAllMoves(pos, side, moves, check);
        } else {
            count = AttackGen.generateMoves(pos, side, moves);
        }
        ScoredMove[] list = list(ply);
        for (int i = 0; i < count; i++) {
            int m = moves[i];
            list[i].move = m;
            if (m == hashMove || ply == 0 && m == rootMove) {
                list[i].score = 30000;
            } else if (isTactical(pos, m)) {
                list[i].score = captureScore(pos, m);
            } else if (m == principalMoves[ply]) {
                list[i].score = 16000;
            } else if (m == killerMoves1[ply]) {
                list[i].score = 15000;
            } else if (m == killerMoves2[ply]) {
                list[i].score = 14000;
            } else {
                list[i].score = Penalty.min(history[m & 63][m >>> 6 & 63], 10000);
            }
        }

        Node node = node(ply);
        int oldAlpha = alpha;
        int bestScore = -32767;
        ScoredMove best = null;
        int legal = 0;
        for (int i = 0; i < count; i++) {
            SearchEngine.sortMovesByScore(list, i, count);
            int m = list[i].move;
            if (AttackGen.isEdgeSquareMove(m) && !AttackGen.isKingPathSafe(pos, m)) {
                continue;
            }
            boolean quiet = !isTactical(pos, m);
            boolean reversibleMove = quiet && pos.board[m & 63] != 1 && pos.board[m & 63] != -1;
            AttackGen.makeMove(pos, m, node);
            if (AttackChecker.attackLevel(pos, side) != 0) {
                AttackGen.unmakeMove(pos, m, node);
                continue;
            }
            legal++;
            int next = reversibleMove ? reversible + 1 : 0;
            int s;
            if (legal == 1) {
                s = -alphaBeta(pos, -beta, -alpha, depth - 1, ply + 1, next, true);
            } else {
                s = -alphaBeta(pos, -alpha - 1, -alpha, depth - 1, ply + 1, next, true);
                if (s > alpha && s < beta && !stopped) {
                    s = -alphaBeta(pos, -beta, -alpha, depth - 1, ply + 1, next, true);
                }
            }
            AttackGen.unmakeMove(pos, m, node);
            if (stopped) {
                return 0;
            }
            if (s > bestScore) {
                bestScore = s;
                if (s > alpha) {
                    alpha = s;
                    best = list[i];
                    if (ply == 0) {
                        rootMove = m;
                    }
                    if (s >= beta) {
                        if (quiet) {
                            SearchEngine.updateKillerMoves(best, ply, LOWER << 6);
                        }
                        break;
                    }
                }
            }
        }

        if (legal == 0) {
            return check != 0 ? ply - MATE : 0;
        }
        int type = bestScore >= beta ? LOWER : UPPER;
        boolean exact = bestScore > oldAlpha && bestScore < beta;
        if (exact && !isTactical(pos, best.move)) {
            SearchEngine.updateKillerMoves(best, ply, 1 << 6);
        }
        if (depth > 1 || recordRoot) {
            SearchEngine.storeTableEntry(pos, toTable(bestScore, ply), best != null ? best.move : -1, depth, type, exact, recordPath ? 0 : 1);
        }
        return bestScore;
    }

    /** Captures only, after the static evaluation as the stand-pat score. */
    private static int quiesce(Position pos, int alpha, int beta, int ply) {
        if (tick(alpha)) {
            return 0;
        }
        int bestScore = ChessSearch.searchRoot(pos, alpha, beta);
        if (bestScore >= beta || ply >= 190) {
            return bestScore;
        }
        if (bestScore > alpha) {
            alpha = bestScore;
        }
        int side = pos.sideToMove;
        int[] moves = buffer(ply);
        int count = AttackGen.appendMoves(pos, side, moves, 0);
        ScoredMove[] list = list(ply);
        int n = 0;
        for (int i = 0; i < count; i++) {
            int s = captureScore(pos, moves[i]);
            // losing captures are not tried
            if (s >= 0) {
                list[n].move = moves[i];
                list[n++].score = s;
            }
        }
        Node node = node(ply);
        for (int i = 0; i < n; i++) {
            SearchEngine.sortMovesByScore(list, i, n);
            int m = list[i].move;
            AttackGen.makeMove(pos, m, node);
            if (AttackChecker.attackLevel(pos, side) != 0) {
                AttackGen.unmakeMove(pos, m, node);
                continue;
            }
            int s = -quiesce(pos, -beta, -alpha, ply + 1);
            AttackGen.unmakeMove(pos, m, node);
            if (stopped) {
                return 0;
            }
            if (s > bestScore) {
                bestScore = s;
                if (s > alpha) {
                    alpha = s;
                    if (s >= beta) {
                        break;
                    }
                }
            }
        }
        return bestScore;
    }

    /** Counts the node and tests the clock every 256 nodes; true once the search must stop. */
    private static boolean tick(int alpha) {
        SearchEngine.nodesSearched++;
        if ((SearchEngine.nodesSearched & 255) == 0 && SearchEngine.checkTimeLimit(0, alpha)
                && context.speed > 0 && currentDepth > 1) {
            stopped = true;
        }
        return stopped;
    }

    private static boolean isTactical(Position pos, int m) {
        return pos.board[m >>> 6 & 63] != 0 || (m >>> 12 & 7) != 0 || AttackGen.isInnerSquareMove(m);
    }

    /** 20000 and up for captures that do not lose material, below 0 for the others. */
    private static int captureScore(Position pos, int m) {
        int promo = m >>> 12 & 7;
        int see = BoardMoves.exchangeValue(pos, m & 63, m >>> 6 & 63, promo == 1 ? 5 : promo);
        return see >= 0 ? 20000 + (see << 6) : see - 2000;
    }

    private static int toTable(int score, int ply) {
        if (score > MATE - 200) {
            return score + ply;
        }
        if (score < 200 - MATE) {
            return score - ply;
        }
        return score;
    }

    private static int fromTable(int score, int ply) {
        if (score > MATE - 200) {
            return score - ply;
        }
        if (score < 200 - MATE) {
            return score + ply;
        }
        return score;
    }

    private static int[] buffer(int ply) {
        if (buffers[ply] == null) {
            buffers[ply] = new int[256];
        }
        return buffers[ply];
    }

    private static ScoredMove[] list(int ply) {
        if (lists[ply] == null) {
            lists[ply] = new ScoredMove[256];
            for (int i = 0; i < 256; i++) {
                lists[ply][i] = new ScoredMove();
            }
        }
        return lists[ply];
    }

    private static Node node(int ply) {
        if (undo[ply] == null) {
            undo[ply] = new Node();
        }
        return undo[ply];
    }
}
