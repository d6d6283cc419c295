/*
 * Runs the bookkeeping around a chess search held in the static fields of Search: resetSearch
 * clears history and killers and starts a root search, hasTimeRemaining and checkTimeLimit compare
 * elapsed seconds since startTimer with the context speed, and isRepetition and
 * countReversibleMoves share the hashKeys history. Two equal-sized transposition tables, picked by
 * side to move and indexed by the upper 32 bits of the position key, are built by allocateTables
 * and must exist before probeTable or storeTableEntry run. Each slot's bound byte holds an age in
 * its low 6 bits, which ageTables raises and each probe hit or store resets, and the bound type in
 * its top 2 bits. formatPrincipalVariation replays stored moves into pvText as algebraic notation.
 */
package unnamed;

import com.omnigsoft.minifc.miniawt.IntMath;
import com.omnigsoft.minifc.miniawt.MathUtil;

public final class SearchEngine {
    public static boolean aborted;
    public static long nodesSearched;
    public static long qNodeCount;
    public static long pvNodes;
    /**
     * Counts stores that took over a slot since resetSearch; checkTimeLimit compares it with
     * tableSize.
     */
    private static int cutCount;
    private static int probeCount;
    private static int hitCount;
    /**
     * Zero means no tables are allocated; allocateTables builds them only then.
     */
    private static int tableSize = 0;
    public static int quietDepth;
    public static int timeUsed;
    public static int bestScore;
    public static int maxDepth;
    public static int selDepth;
    public static int nullMoveCount;
    public static int extensionCount;
    public static int reductionCount;
    public static int historyCount;
    public static int moveCounter;
    public static int lastScore;
    /**
     * Position keys indexed by ply plus Search.rootPly, with game history at the low indices as
     * countReversibleMoves writes them.
     */
    private static long[] hashKeys = new long[1000];
    /**
     * The time allowance in seconds, taken from Search.context.speed.
     */
    private static float timeScale;
    /**
     * Output of formatPrincipalVariation, ended by a '\0' after the last written character.
     */
    private static char[] pvText = new char[1000];
    private static HashEntry[] depthPreferredTable = null;
    private static HashEntry[] alwaysReplaceTable = null;
    private static long startTime;

    /**
     * Returns bits 6 and 7 of the move; for 0x1C0, 448 >>> 6 is 7 and 7 & 3 gives 3.
     */
    public static int extractMoveType(int move) {
        return (move >>> 6) & 3;
    }

    /**
     * One selection step: the highest-scoring move in [yi, y) is swapped into yi, the earliest one
     * winning ties; scores of -32767 or lower are never picked, so if all are that low nothing
     * moves.
     */
    public static void sortMovesByScore(ScoredMove[] moves, int yi, int y) {
        int right = yi;
        int m = -32767;
        for (int i = yi; i < y; i++) {
            if (moves[i].score > m) {
                m = moves[i].score;
                right = i;
            }
        }
        if (right != yi) {
            ScoredMove tmp = moves[yi];
            moves[yi] = moves[right];
            moves[right] = tmp;
        }
    }

    // Follows the hash moves from the given position and writes them in algebraic notation into pvText.
    public static void formatPrincipalVariation(Position pos) {
        // The copy is made and unmade in place while the caller's position stays untouched.
        Position board = new Position(pos);
        int ply = 0;
        long[] seenKeys = new long[200];
        int length = 0;
        int first = 1;
        Node undo = new Node();
        pvText[0] = '\0';
        HashEntry entry;
        int move;
        do {
            seenKeys[ply] = board.hashKey;
            if ((entry = probeTable(board)) != null) {
                move = entry.move;
            } else {
                move = -1;
            }
            // a repeated position ends the line
            if (ply > 3) {
                // Only keys an even number of plies back, from four plies on, can match, since the
                // same side must be to move.
                for (int k = ply - 4; k >= 0; k -= 2) {
                    if (seenKeys[k] == board.hashKey) {
                        pvText[length++] = ' ';
                        pvText[length++] = '&';
                        pvText[length++] = 'r';
                        pvText[length++] = 'e';
                        pvText[length++] = 'p';
                        pvText[length++] = '.';
                        move = -1;
                    }
                }
            }
            if (move != -1) {
                if (first == 0) {
                    pvText[length++] = ' ';
                }
                int cursor = length;
                int end;
                if (move == -1) {
                    pvText[cursor] = '\0';
                    end = cursor;
                } else {
                    // Moves pack the from square in bits 0-5, the to square in bits 6-11 and a
                    // promotion code in bits 12-14.
                    int from = move & 0x3f;
                    int to = move >>> 6 & 0x3f;
                    if (AttackGen.isEdgeSquareMove(move)) {
                        pvText[cursor++] = 'O';
                        pvText[cursor++] = '-';
                        pvText[cursor++] = 'O';
                        if (from > to) {
                            pvText[cursor++] = '-';
                            pvText[cursor++] = 'O';
                        }
                    } else {
                        long candidates = 0L;
                        switch (IntMath.abs(board.board[from])) {
                            case 1:
                                // A pawn is written with its file only when it changes file, as in
                                // a capture.
                                if ((from & 7) != (to & 7)) {
                                    pvText[cursor++] = (char) ((from & 7) + 97);
                                }
                                break;
                            case 2:
                                pvText[cursor++] = 'R';
                                candidates = board.blackRooks | board.whiteRooks;
                                break;
                            case 3:
                                pvText[cursor++] = 'N';
                                candidates = board.blackKnights | board.whiteKnights;
                                break;
                            case 4:
                                pvText[cursor++] = 'B';
                                candidates = board.blackBishops | board.whiteBishops;
                                break;
                            case 5:
                                pvText[cursor++] = 'Q';
                                candidates = board.blackQueens | board.whiteQueens;
                                break;
                            case 6:
                                pvText[cursor++] = 'K';
                                break;
                            default:
                                break;
                        }
                        long sameSide;
                        // Side 0 is matched against whitePieces, so candidates are limited to the
                        // mover's own pieces of that kind.
                        if (board.sideToMove == 0) {
                            sameSide = candidates & board.whitePieces;
                        } else {
                            sameSide = candidates & board.blackPieces;
                        }
                        // more than one piece of this kind can reach the square: add file or rank
                        if (BitUtil.bitCount(sameSide) > 1) {
                            switch (IntMath.abs(board.board[from])) {
                                case 2:
                                    sameSide &= AttackGen.computeAttacks(board, to) & AttackTables.rookAttacks[to];
                                    break;
                                case 3:
                                    sameSide &= AttackTables.knightAttackMask[to];
                                    break;
                                case 4:
                                    sameSide &= AttackGen.computeAttacks(board, to) & AttackTables.bishopAttacks[to];
                                case 5:
                                    sameSide &= AttackGen.computeAttacks(board, to);
                                    break;
                                default:
                                    break;
                            }
                            // If several still reach the square, the file is used when it alone
                            // singles out the piece, else the rank.
                            if (BitUtil.bitCount(sameSide) > 1) {
                                if (BitUtil.bitCount(sameSide & AttackTables.fileMask[from & 7]) == 1) {
                                    pvText[cursor++] = (char) ((from & 7) + 97);
                                } else {
                                    // Rank characters count down from '8', so square 0 is a8; from
                                    // = 12 gives '8' - 1 = '7'.
                                    pvText[cursor++] = (char) (56 - (from >>> 3));
                                }
                            }
                        }
                        // A move counts as a capture when AttackGen.isInnerSquareMove reports it
                        // or the target square is occupied.
                        if (AttackGen.isInnerSquareMove(move) || board.board[to] != 0) {
                            pvText[cursor++] = 'x';
                        }
                        pvText[cursor++] = (char) ((to & 7) + 97);
                        pvText[cursor++] = (char) (56 - (to >>> 3));
                        if ((move >>> 12 & 7) != 0) {
                            pvText[cursor++] = '=';
                        }
                        switch (move >>> 12 & 7) {
                            case 1:
                                pvText[cursor++] = 'q';
                                break;
                            case 2:
                                pvText[cursor++] = 'r';
                                break;
                            case 3:
                                pvText[cursor++] = 'n';
                                break;
                            case 4:
                                pvText[cursor++] = 'b';
                                break;
                            default:
                                break;
                        }
                    }
                    Node moveUndo = new Node();
                    AttackGen.makeMove(board, move, moveUndo);
                    int check;
                    // Check is tested after the move for the side now to move; '#' is written when
                    // isKingSafe returns true for that level and '+' otherwise.
                    if ((check = AttackChecker.attackLevel(board, board.sideToMove)) != 0) {
                        if (AttackChecker.isKingSafe(board, check)) {
                            pvText[cursor++] = '#';
                        } else {
                            pvText[cursor++] = '+';
                        }
                    }
                    AttackGen.unmakeMove(board, move, moveUndo);
                    pvText[cursor] = '\0';
                    end = cursor;
                }
                length = end;
                first = 0;
                // The shared undo advances the copy for good, so the next pass probes the table
                // for the position after this move.
                AttackGen.makeMove(board, move, undo);
            }
            ply++;
        } while (entry != null && move != -1);
    }

    /**
     * Clears history, killers and counters, then runs a root search with the full -32767..32767
     * window, after the flags and the level of the side to move, which it reads, are set.
     */
    public static void resetSearch(Position pos) {
        pvNodes = 0;
        qNodeCount = 0;
        nodesSearched = 0;
        lastScore = 0;
        moveCounter = 0;
        // History is indexed by from and to square, 64 by 64, as updateKillerMoves writes it.
        for (int i = 0; i < 64; i++) {                  
            for (int k = 0; k < 64; k++) {
                Search.history[i][k] = 0;
            }
        }
        for (int i = 0; i < 200; i++) {
            Search.killerMoves1[i] = -1;
            Search.killerMoves2[i] = -1;
            Search.principalMoves[i] = -1;
        }
        Search.stopped = false;
        hitCount = probeCount = cutCount = historyCount = extensionCount = reductionCount = 0;
        aborted = false;
        Search.recordPath = Search.recordRoot = true;
        // timeScale starts at the context speed so time checks in the search use it before any
        // updateTimeScale call.
        timeScale = (float) Search.context.speed;
        nullMoveCount = timeUsed = quietDepth = selDepth = bestScore = maxDepth = 0;

        Search.resultPending = false;
        if (pos.sideToMove == 0) {
            Search.startDepth = Search.context.left;
        } else {
            Search.startDepth = Search.context.top;
        }
        Search.extendSearch = false;
        // The root result is stored both as the current and the previous score.
        Search.previousScore = Search.rootScore = ChessSearch.searchRoot(pos, -32767, 32767);
    }

    /**
     * With Search.currentDepth 6 and depth 2 the from-to history grows by 4; calls at the current
     * depth or deeper add nothing.
     */
    public static void updateKillerMoves(ScoredMove halp, int depth, int flags) {
        int move = halp.move;
        int oldDepth;
        int from = move & 0x3F;
        int dest = (move >>> 6) & 0x3F;
        oldDepth = Search.currentDepth; 
        if (depth < oldDepth) {
            Search.history[from][dest] += (oldDepth - depth);
        }
        // When scoreSign is 1 the move becomes the principal move at this depth and leaves the
        // killer slots; otherwise it becomes the first killer and the old first moves to second,
        // unless it already is the first killer.
        if (Search.scoreSign(flags) == 1) {
            if (move == Search.killerMoves1[depth]) {                    
                Search.killerMoves1[depth] = Search.killerMoves2[depth];  
                Search.killerMoves2[depth] = -1;
                Search.principalMoves[depth] = move;
            } else if (move == Search.killerMoves2[depth]) {          
                Search.principalMoves[depth] = move;
                Search.killerMoves2[depth] = -1;
            } else {
                Search.principalMoves[depth] = move;       
            }
        } else {
            if (Search.killerMoves1[depth] != move) {
                Search.killerMoves2[depth] = Search.killerMoves1[depth];
                Search.killerMoves1[depth] = move;
            }
        }
    }

    public static boolean hasTimeRemaining(int delta, int move) {
        if (nodesSearched == 0) return false;
        // At a sign equal to that of zero, searches past depth 20 with fewer than 200000 nodes
        // stop early.
        if (MathUtil.sign(delta) == MathUtil.sign(0)) {
            if (Search.currentDepth > 20 && nodesSearched < 200000) return false; 
        }
        if (Search.stopped) return false;                      
        // Moves up to context.delay continue without a clock check, before a zero speed can stop
        // them.
        if (move <= Search.context.delay) return true;        

        if (Search.context.speed == 0) return false;       
        float et = elapsedCentiseconds();
        et /= 100;
        updateTimeScale(delta);
        // The 1.5 factor stops a search once two thirds of the allowance is used: with speed 10,
        // 700 centiseconds give 7 s, and 10.5 > 10 returns false.
        if ((et * 1.5F) > timeScale) return false;
        if (et > timeScale) return false;                  

        return true;
    }

    public static boolean checkTimeLimit(int where, int delta) {
        float et = elapsedCentiseconds();
        et /= 100;
        if (where == 0) {
            updateTimeScale(delta);
        }
        // With tableSize 41, recordRoot turns off at cutCount 11, since 44 > 41, and recordPath at
        // 28, since 84 > 82; both stay off until resetSearch.
        if ((cutCount * 3) > (tableSize * 2)) Search.recordPath = false;
        if ((cutCount << 2) > tableSize) Search.recordRoot = false;
        if (et >= timeScale) {
            return true;
        }
        return false;

    }

    public static boolean isRepetition(Position board, int ply, int halfmoveCount, boolean isDeep) {
        int pieceCount = Material.combinedCount(board.whiteMaterial, board.blackMaterial);
        // The halfmove and material tests come first and hold even when isDeep is false; below
        // four counted units with no pawns the position is treated as drawn.
        if (halfmoveCount > 100) return true;                   
        if (pieceCount < 4 && (board.blackPawns | board.whitePawns) == 0L) return true; 
        if (!isDeep) return false;
        hashKeys[ply + Search.rootPly] = board.hashKey;
        if (halfmoveCount >= 4) {
            // Compares every second earlier key from four plies back to halfmoveCount plies back;
            // at index 10 with halfmoveCount 6 it checks indexes 6 and 4.
            for (int i = ply + Search.rootPly - 4; i >= ply + Search.rootPly - halfmoveCount; i -= 2) {
                if (hashKeys[i] == board.hashKey) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void notifyPosition(int ply, Position pos) {
        
    }
    
    public static void allocateTables() {
        if (tableSize == 0) {
            // The slot count is 2 to the power frameCount + 9, divided by 24 for the entry size.
            int factor = 1 << Search.context.frameCount << 9;
            int size = factor / 24;
            int max = MathUtil.isqrt(size);
            if (size < 5) {
                size = 3;
            } else {
                // largest odd number below the slot count without an odd divisor up to max
                size += (size % 2) + 1;
                test:
                for (; ; ) {
                    size -= 2;
                    for (int test = 3; test <= max; test += 2) {
                        if (size % test == 0) {
                            continue test;
                        }
                    }
                    break;
                }
            }
            tableSize = size;
            // Every slot gets an entry at once, so probes never meet an empty array cell.
            alwaysReplaceTable = new HashEntry[size];
            depthPreferredTable = new HashEntry[tableSize];
            for (int i = 0; i < tableSize; i++) {
                alwaysReplaceTable[i] = new HashEntry();
                depthPreferredTable[i] = new HashEntry();
            }
        }
    }

    private static void updateTimeScale(int alpha) {      
        // Resets the allowance to the context speed in seconds, which both time checks compare
        // elapsed time against.
        timeScale = (float) Search.context.speed;
    }

    public static HashEntry probeTable(Position board) {
        HashEntry entry = null;
        long zkey = board.hashKey;
        // The upper key half picks the slot and the full key is compared below, so keys sharing a
        // slot are told apart; tableSize must be nonzero, or the modulo throws.
        long pplayer = zkey >>> 32;
        int itablex = (int) (pplayer % tableSize);
        switch (board.sideToMove) {
            case 0 -> entry = alwaysReplaceTable[itablex];
            case 1 -> entry = depthPreferredTable[itablex];
        }
        probeCount++;
        if (entry == null) {
            return null;
        }
        if (entry.depth <= 0) {
            return null;
        }
        if (entry.key != zkey) {
            return null;
        }
        // A hit clears the age bits, marking the entry as used in the current search.
        entry.bound &= 192;
        hitCount++;
        return entry;
    }

    /**
     * A replaceStrategy above 0 keeps deeper entries; 0 always overwrites. A matching entry keeps
     * its move when the new one is -1, and takes a move only when it had none.
     */
    public static void storeTableEntry(Position board, int score, int move, int depth, int bound, boolean isExact, int replaceStrategy) {
        HashEntry ttable = null;
        long zkey = board.hashKey;
        ttable = probeTable(board);
        if (ttable != null) {  
            if (ttable.move == -1) ttable.move = move;
            if (replaceStrategy > 0 && depth < ttable.depth) return;
            ttable.depth = depth;
            ttable.score = score;
            if (move != -1) ttable.move = move;
            ttable.bound &= 0xc0;  
        } else {
            long pplayer = zkey >>> 32;
            int itablex = (int) (pplayer % tableSize);
            switch (board.sideToMove) {
                case 0 -> ttable = alwaysReplaceTable[itablex];
                case 1 -> ttable = depthPreferredTable[itablex];
            }
            // A mismatched slot is kept only when it has age 0, meaning it was touched since the
            // last ageTables call, and is deeper than the new result.
            if (replaceStrategy > 0 && (ttable.bound & 0x3f) == 0 && ttable.depth > depth) {
                return;
            }
            ttable.key = zkey;
            ttable.move = move;
            ttable.score = score;
            ttable.depth = depth;
            ttable.bound &= 0xc0;  
            cutCount++;
        }
        if (isExact) bound = 3;  
        // low 6 bits hold the entry's age, the top 2 bits the bound type
        ttable.bound = (ttable.bound & 0x3f) | (bound << 6);
    }

    public static void computeHashKey(Position pos) {
        long zkey = 0;
        int i = 64;
        while (--i >= 0) {
            // Pieces range from -6 to 6 and map to columns 0 to 12, empty squares using column 6,
            // so every square adds a key.
            int piece = pos.board[i] + 6;
            zkey ^= AttackTables.zobristPieceKeys[i][piece];
        }
        long cp = AttackTables.zobristExtraKeys[pos.castlingRights];
        pos.hashKey = zkey ^ cp;
    }

    /**
     * Walks back through GameState's moves until one that cannot repeat: a node whose next is
     * nonzero, an isInnerSquareMove move, a promotion or a pawn move. The count includes that
     * stopping move, and equals GameState.depth if none is found.
     */
    public static int countReversibleMoves() {
        int done = 0;
        Position sBoard = new Position(GameState.state);
        for (int i = 0; i < 1000; i++) {                
            hashKeys[i] = 0;
        }
        for (int i = GameState.depth - 1; i >= 0; i--) {
            done++;
            int lastMove = GameState.stack[i];
            if (GameState.nodes[i].next != 0) break;           
            if (AttackGen.isInnerSquareMove(lastMove)) break;  
            if ((lastMove >>> 12 & 7) != 0) break;
            if (IntMath.abs(sBoard.board[(lastMove >>> 6) & 0x3F]) == 1) break;
            AttackGen.unmakeMove(sBoard, GameState.stack[i], GameState.nodes[i]);
        }
        sBoard = new Position(GameState.state);
        // Rebuilds keys from the current position backwards, storing the oldest at low indexes;
        // with done 3 the current key lands in hashKeys[3] and earlier ones below it.
        for (int i = 0; i <= done; i++) {               
            computeHashKey(sBoard);
            hashKeys[done - i] = sBoard.hashKey;
            if (GameState.depth > i) {
                int lastMove = GameState.stack[GameState.depth - i - 1];
                if (GameState.nodes[GameState.depth - i - 1].next != 0) break;           
                if ((lastMove >>> 12 & 7) != 0) break;
                if (AttackGen.isInnerSquareMove(lastMove)) break;  
                if (IntMath.abs(sBoard.board[(lastMove >>> 6) & 0x3F]) == 1) break;
                AttackGen.unmakeMove(sBoard, GameState.stack[GameState.depth - i - 1], GameState.nodes[GameState.depth - i - 1]);
            } else {
                break;
            }
        }
        return done;
    }

    public static void onIterationStart(int depth) {
        
    }

    public static int computeReduction(Position pos, int remainingDepth) {
        // Beyond remaining depth 56 the fallback is 0 instead of 8.
        int minimum = remainingDepth > 56 ? 0 : 8;
        if (pos.sideToMove == 0 && pos.whiteMaterial < 5) return minimum;
        if (pos.sideToMove == 1 && pos.blackMaterial < 5) return minimum;
        int whiteCount = BitUtil.bitCount(pos.whitePieces);
        if (pos.sideToMove == 0 && whiteCount < 3) return minimum;
        int blackCount = BitUtil.bitCount(pos.blackPieces);
        if (pos.sideToMove == 1 && blackCount < 3) return minimum;
        if (Search.startDepth <= 8) return Search.startDepth;
        // Remaining depth 40 gives 8 + 5 + 4 = 17, and anything above 64 gives 8 + 8 + 4 = 20.
        return 8 + (remainingDepth > 64 ? 8 : remainingDepth / 8) + (remainingDepth > 8 ? 4 : 0);
    }

    /**
     * Each call raises the age kept in the low 6 bits of every slot, up to 63, so it never reaches
     * the bound type above it.
     */
    public static void ageTables() {
        // Since probes and stores reset the age, it counts calls since a slot was last touched,
        // and only age-0 slots resist replacement in storeTableEntry.
        for (int i = 0; i < tableSize; i++) {
            if ((depthPreferredTable[i].bound & 0x3f) < 0x3f) depthPreferredTable[i].bound++;
            if ((alwaysReplaceTable[i].bound & 0x3f) < 0x3f) alwaysReplaceTable[i].bound++;
        }
    }

    /**
     * Dropping the arrays and zeroing tableSize lets the next allocateTables rebuild them for the
     * current frameCount; probes before that fail.
     */
    public static void clearTables() {
        depthPreferredTable = null;
        alwaysReplaceTable = null;
        tableSize = 0;
    }

    public static void startTimer() {
        startTime = System.currentTimeMillis();
    }

    public static int elapsedCentiseconds() {
        // Milliseconds since startTimer, divided by ten, so 1234 ms gives 123.
        return (int) ((System.currentTimeMillis() - startTime) / 10);
    }

}
