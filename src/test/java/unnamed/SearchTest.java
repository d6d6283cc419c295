package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The computer's move and the game status, through GameState as the game calls them, and the
 * evaluation rules the search rests on.
 */
public class SearchTest {

    @Before
    public void setUp() {
        // fixed depth 2, full strength for both sides
        GameState.init(10, 10, 0f, 2);
        GameState.clearSearch();
        // the evaluation tests below run without a search: no level noise
        Search.startDepth = 10;
    }

    /** Fills GameState.state from a FEN board and side (square 0 = a8), with no game record. */
    static Position load(String fen) {
        Position p = BoardTest.fen(fen + " - -");
        GameState.state = p;
        GameState.depth = 0;
        GameState.stack[0] = -1;
        return p;
    }

    private static int lastMove() {
        return GameState.stack[GameState.depth - 1];
    }

    @Test
    public void computerMatesInOneWithEitherColour() {
        load("6k1/5ppp/8/8/8/8/8/R5K1 w");
        assertEquals(Penalty.MATE, GameState.dispatch(1, null));
        assertEquals(56 | 0 << 6, lastMove());

        load("r5k1/8/8/8/8/8/5PPP/6K1 b");
        assertEquals(Penalty.MATE, GameState.dispatch(1, null));
        assertEquals(0 | 56 << 6, lastMove());

        // most queen moves stalemate here
        load("k7/2Q5/1K6/8/8/8/8/8 w");
        assertEquals(Penalty.MATE, GameState.dispatch(1, null));
        assertEquals(1, GameState.depth);
    }

    @Test
    public void computerAnswersWithinItsTimeLimit() {
        // the same first move given a tenth of a second, then a second: the shorter limit answers sooner
        float[] limit = {0.1f, 1f};
        long[] used = new long[2];
        for (int i = 0; i < 2; i++) {
            GameState.init(10, 10, limit[i], 1);
            long start = System.currentTimeMillis();
            assertEquals(Penalty.PLAY, GameState.dispatch(1, null));
            used[i] = System.currentTimeMillis() - start;
        }
        assertTrue(used[0] + " ms, then " + used[1] + " ms", used[0] < used[1]);
        assertEquals(1, GameState.depth);
        // black's answer leaves black's king safe
        assertTrue(GameState.dispatch(1, null) >= 0);
        assertEquals(2, GameState.depth);
        assertEquals(0, AttackChecker.attackLevel(GameState.state, 1));
    }

    @Test
    public void statusAfterStalemateAndOnANoMoveRoot() {
        load("k7/2Q5/8/2K5/8/8/8/8 w");
        assertEquals(Penalty.STALEMATE, GameState.dispatch(0, "C5B6"));
        // the computer has nothing to play
        assertEquals(Penalty.STALEMATE, GameState.dispatch(1, null));
        assertEquals(1, GameState.depth);
    }

    @Test
    public void statusAfterCheckAndTooLittleMaterial() {
        load("k7/8/8/8/8/8/p7/K6N w");
        assertEquals(Penalty.NO_MATERIAL, GameState.dispatch(0, "A1A2"));
        load("k7/8/8/8/8/8/8/K6R w");
        assertEquals(Penalty.CHECK, GameState.dispatch(0, "H1H8"));
    }

    @Test
    public void repetitionsAreFoundThroughTheGameHistory() {
        // A bare black king against a queen: only a repetition saves black.
        load("7k/8/8/8/8/8/2Q5/7K b");
        GameState.push(7 | 6 << 6);
        GameState.push(63 | 62 << 6);
        GameState.push(6 | 7 << 6);
        assertEquals(Penalty.PLAY, GameState.dispatch(0, "G1H1"));
        // The computer steps to g8 again: that position stood in the game before.
        assertEquals(Penalty.PLAY, GameState.dispatch(1, null));
        assertEquals(7 | 6 << 6, lastMove());
        assertEquals(Penalty.PLAY, GameState.dispatch(0, "H1G1"));
        GameState.push(6 | 7 << 6);
        assertEquals(Penalty.REPETITION, GameState.dispatch(0, "G1H1"));
        // take back, then redo
        assertEquals(Penalty.PLAY, GameState.dispatch(2, null));
        assertEquals(Penalty.REPETITION, GameState.dispatch(3, null));
    }

    @Test
    public void fiftyMovesWithoutCaptureOrPawnMove() {
        load("k7/8/8/8/8/8/8/K6R w");
        String[] cycle = {"H1G1", "A8B8", "G1H1", "B8A8"};
        for (int i = 0; i < 100; i++) {
            assertEquals(i == 99, GameState.dispatch(0, cycle[i % 4]) == Penalty.FIFTY_MOVES);
        }
    }

    @Test
    public void materialDrawsAndBareKingWins() {
        Position knn = load("k7/8/8/8/8/8/8/KNN5 w");
        assertTrue(ChessSearch.isInsufficientMaterial(knn));
        assertEquals(0, ChessSearch.immediateResult(knn));
        Position kbb = load("k7/8/8/8/8/8/8/KBB5 w");
        assertFalse(ChessSearch.isInsufficientMaterial(kbb));
        assertEquals(10000, ChessSearch.immediateResult(kbb));
        Position kbbBlack = load("kbb5/8/8/8/8/8/8/K7 w");
        assertEquals(-10000, ChessSearch.immediateResult(kbbBlack));
        assertTrue(ChessSearch.isInsufficientMaterial(load("k7/8/8/8/8/8/8/KN6 w")));
        assertFalse(ChessSearch.isInsufficientMaterial(load("k7/8/8/8/8/8/P7/K7 w")));
    }

    @Test
    public void rootEvaluationTakesTheLevelOfTheSideToMove() {
        // white at full strength, black at level 0, whose evaluation has noise
        GameState.init(10, 0, 0f, 1);
        Position p = load("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR w");
        int exact = ChessSearch.searchRoot(p, -32767, 32767);
        for (int i = 0; i < 5; i++) {
            // as a search for black leaves it
            Search.startDepth = 0;
            SearchEngine.resetSearch(p);
            assertEquals(exact, Search.previousScore);
        }
    }

    @Test
    public void kingsOnTheFarRankWithMostMaterialOn() {
        // white king on rank 8 and black king on rank 1 in the opening phase: evaluated, no throw,
        // and the side to move, a bishop or the queen up, stands better
        int white = ChessSearch.searchRoot(load("rnbqK1nr/pppp1ppp/3k4/8/8/8/PPPPPPPP/RNBQ1BNR w"), -32767, 32767);
        int black = ChessSearch.searchRoot(load("rnbq1bnr/pppppppp/8/8/8/3K4/PPPP1PPP/RNB1kBNR b"), -32767, 32767);
        assertTrue(white + " " + black, white > 0 && black > 0);
    }

    @Test
    public void unwinnableRookPawnsDoNotDependOnTheEvaluationBefore() {
        // An unstoppable a-pawn marks a3 in ChessSearch.excludedMask ...
        ChessSearch.searchRoot(load("7k/8/8/8/8/P7/8/K7 w"), -32767, 32767);
        // ... which must not keep white's doubled, blocked a-pawns winnable here.
        assertTrue(ChessSearch.searchRoot(load("1k6/8/8/8/p7/P7/P7/7K w"), -32767, 32767) <= 0);
    }

    @Test
    public void pawnOnTheSeventhIsARunnerOnlyWithItsSideToMove() {
        int whiteToMove = ChessSearch.searchRoot(load("8/1P6/8/8/7n/2K5/7k/8 w"), -32767, 32767);
        int blackToMove = -ChessSearch.searchRoot(load("8/1P6/8/8/7n/2K5/7k/8 b"), -32767, 32767);
        assertTrue(whiteToMove + " " + blackToMove, whiteToMove - blackToMove >= 200);
    }
}
