/*
 * Checks the move code against known results: perft counts, make/unmake round trips compared field
 * by field through dump, check and mate detection, exchange values and a promotion capture. fen
 * builds a Position straight from a FEN string, filling the same incremental fields that makeMove
 * maintains, so each test can start anywhere. Every test relies on the tables set up by the
 * GameState.init call in tables.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Move generation, make/unmake, check and mate, and exchange values, through AttackGen as the game calls it. */
public class BoardTest {

    @BeforeClass
    public static void tables() {
        // The game's own setup: GameState.init runs AttackTables.initTables on its first call only.
        GameState.init(10, 10, 0f, 2);
    }

    /** FEN to Position, square 0 = a8. */
    static Position fen(String f) {
        // Only the first four FEN fields are read; move counters, when present, are ignored.
        String[] t = f.split(" ");
        Position p = new Position();
        int sq = 0;
        for (int i = 0; i < t[0].length(); i++) {
            char c = t[0].charAt(i);
            if (c == '/') continue;
            // A digit skips that many empty squares; squares run from a8 along each rank, so '/'
            // needs no step of its own.
            if (c >= '1' && c <= '8') { sq += c - '0'; continue; }
            // Codes follow the order of "PRNBQK": pawn 1, rook 2, knight 3, bishop 4, queen 5,
            // king 6, with black stored negated.
            int code = "PRNBQK".indexOf(Character.toUpperCase(c)) + 1;
            boolean white = Character.isUpperCase(c);
            long b = 1L << sq;
            p.board[sq] = white ? code : -code;
            int v = AttackTables.pieceValue[code];
            switch (code) {
                case 1: if (white) p.whitePawns |= b; else p.blackPawns |= b; break;
                case 2: if (white) p.whiteRooks |= b; else p.blackRooks |= b; break;
                case 3: if (white) p.whiteKnights |= b; else p.blackKnights |= b; break;
                case 4: if (white) p.whiteBishops |= b; else p.blackBishops |= b; break;
                case 5: if (white) p.whiteQueens |= b; else p.blackQueens |= b; break;
                // Kings get no bitboard, only their square, and add no material.
                default: v = 0; if (white) p.whiteKingSquare = sq; else p.blackKingSquare = sq;
            }
            if (white) { p.whitePieces |= b; p.whiteMaterial += v; } else { p.blackPieces |= b; p.blackMaterial += v; }
            sq++;
        }
        // Occupancy and its three rotated copies are derived from the colour sets, the same
        // relations walk asserts after each make.
        p.occupied = p.whitePieces | p.blackPieces;
        p.occupiedR90 = BitUtil.rotate90(p.occupied);
        p.occupiedR45 = BitUtil.rotate45(p.occupied);
        p.occupiedR315 = BitUtil.rotate315(p.occupied);
        p.sideToMove = t[1].equals("w") ? 0 : 1;
        // Rights bits follow KQkq order: K=1, Q=2, k=4, q=8, so "kq" gives 12.
        for (int i = 0; i < 4; i++)
            if (t[2].indexOf("KQkq".charAt(i)) >= 0) p.castlingRights |= 1 << i;
        // Files a-h map to 0-7 and ranks 8 down to 1 to rows 0-7, so e3 is 4 + 5 * 8 = 44.
        p.enPassantSquare = t[3].equals("-") ? -1 : (t[3].charAt(0) - 'a') + ('8' - t[3].charAt(1)) * 8;
        SearchEngine.computeHashKey(p);
        return p;
    }

    /**
     * Serialises every board, bitboard, hash and counter field into one string, so whole positions
     * compare with a single assertEquals.
     */
    static String dump(Position p) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < 64; i++) s.append(p.board[i]).append(',');
        long[] l = {p.whitePawns, p.whiteRooks, p.whiteKnights, p.whiteBishops, p.whiteQueens, p.blackPawns,
                p.blackRooks, p.blackKnights, p.blackBishops, p.blackQueens, p.whitePieces, p.blackPieces,
                p.occupied, p.occupiedR90, p.occupiedR45, p.occupiedR315, p.hashKey};
        for (int i = 0; i < l.length; i++) s.append(l[i]).append(',');
        int[] n = {p.whiteKingSquare, p.blackKingSquare, p.sideToMove, p.castlingRights, p.enPassantSquare,
                p.whiteMaterial, p.blackMaterial};
        for (int i = 0; i < n.length; i++) s.append(n[i]).append(',');
        return s.toString();
    }

    static final String KIWIPETE = "r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq -";
    static final String POS4 = "r3k2r/Pppp1ppp/1b3nbN/nP6/BBP1P3/q4N2/Pp1P2PP/R2Q1RK1 w kq -";

    @Test
    public void perftFromTheGameStartAndStandardPositions() {
        GameState.init(10, 10, 0f, 2);
        Position p = new Position(GameState.state);
        SearchEngine.computeHashKey(p);
        String before = dump(p);
        // Known move counts from the start position for depths 1 to 4.
        int[] expected = {20, 400, 8902, 197281};
        for (int d = 1; d <= 4; d++)
            assertEquals("depth " + d, expected[d - 1], AttackGen.perft(p, d, 0));
        assertEquals(before, dump(p));
        // the standard test positions: castling, en passant, promotion, pins
        assertEquals(97862, AttackGen.perft(fen(KIWIPETE), 3, 0));
        assertEquals(43238, AttackGen.perft(fen("8/2p5/3p4/KP5r/1R3p1k/8/4P1P1/8 w - -"), 4, 0));
        assertEquals(9467, AttackGen.perft(fen(POS4), 3, 0));
        assertEquals(62379, AttackGen.perft(fen("rnbq1k1r/pp1Pbppp/2p5/8/2B5/8/PPP1NnPP/RNBQK2R w KQ -"), 3, 0));
    }

    /** After every make the incremental state equals a recompute; after every unmake the position is back. */
    @Test
    public void makeAndUnmakeKeepPositionAndHash() {
        walk(fen(KIWIPETE), 2);
        walk(fen(POS4), 2);
    }

    /**
     * Moves flagged by isEdgeSquareMove are skipped when isKingPathSafe fails, the same filter
     * Search.alphaBeta applies before making a move.
     */
    private static void walk(Position p, int depth) {
        int[] moves = new int[128];
        int count = AttackGen.generateMoves(p, p.sideToMove, moves);
        Node n = new Node();
        for (int i = 0; i < count; i++) {
            if (AttackGen.isEdgeSquareMove(moves[i]) && !AttackGen.isKingPathSafe(p, moves[i])) continue;
            String before = dump(p);
            AttackGen.makeMove(p, moves[i], n);
            // A copy with its hash recomputed from scratch checks the incremental hash update.
            Position fresh = new Position(p);
            SearchEngine.computeHashKey(fresh);
            assertEquals("hash " + moves[i], fresh.hashKey, p.hashKey);
            assertEquals(p.whitePieces | p.blackPieces, p.occupied);
            assertEquals(BitUtil.rotate90(p.occupied), p.occupiedR90);
            assertEquals(BitUtil.rotate45(p.occupied), p.occupiedR45);
            assertEquals(BitUtil.rotate315(p.occupied), p.occupiedR315);
            // Only codes 1 to 5 count, so kings add no material.
            int wm = 0, bm = 0;
            for (int s = 0; s < 64; s++) {
                int c = p.board[s];
                if (c > 0 && c < 6) wm += AttackTables.pieceValue[c];
                if (c < 0 && c > -6) bm += AttackTables.pieceValue[-c];
            }
            assertEquals(wm, p.whiteMaterial);
            assertEquals(bm, p.blackMaterial);
            // Descends only when the move did not leave the mover's own king attacked; 1 -
            // sideToMove is the side that just moved.
            if (depth > 1 && AttackChecker.attackLevel(p, 1 - p.sideToMove) == 0) walk(p, depth - 1);
            AttackGen.unmakeMove(p, moves[i], n);
            assertEquals("unmake " + moves[i], before, dump(p));
        }
    }

    @Test
    public void checkAndMate() {
        // Fool's mate: the queen on h4 gives check and nothing helps.
        Position mated = fen("rnb1kbnr/pppp1ppp/8/4p3/6Pq/5P2/PPPPP2P/RNBQKBNR w KQkq -");
        // The mated and blocked positions both report level 5, so only isKingSafe and perft tell
        // mate from check.
        assertEquals(5, AttackChecker.attackLevel(mated, 0));
        assertTrue(AttackChecker.isKingSafe(mated, 5));
        assertEquals(0, AttackGen.perft(mated, 1, 0));
        // The same check with g2 still at home: g3 blocks, so no mate.
        Position blocked = fen("rnb1kbnr/pppp1ppp/8/4p3/7q/5P2/PPPPP1PP/RNBQKBNR w KQkq -");
        assertEquals(5, AttackChecker.attackLevel(blocked, 0));
        assertFalse(AttackChecker.isKingSafe(blocked, 5));
        assertEquals(1, AttackGen.perft(blocked, 1, 0));
        // Qd8-h4 reports the check it gives.
        Position p = fen("rnbqkbnr/pppp1ppp/8/4p3/6P1/5P2/PPPPP2P/RNBQKBNR b KQkq -");
        // From square in bits 0-5, to square in bits 6-11: d8 is 3 and h4 is 7 + 4 * 8 = 39.
        int move = 3 | 39 << 6;
        AttackGen.makeMove(p, move, new Node());
        assertEquals(5, AttackChecker.attackLevelAt(p, move));
    }

    /**
     * Arguments are from square, to square and promotion; the expected values fit pawn 1, bishop 3
     * and rook 5, so Rd1xd5 gives 1 - 5 = -4.
     */
    @Test
    public void exchangeValues() {
        // e4xd5, pawn for pawn with no recapture.
        assertEquals(1, BoardMoves.exchangeValue(fen("4k3/8/8/3p4/4P3/8/8/4K3 w - -"), 36, 27, 0));
        // Rd1xd5 loses the rook to e6xd5.
        assertEquals(-4, BoardMoves.exchangeValue(fen("4k3/8/4p3/3p4/8/8/8/3RK3 w - -"), 59, 27, 0));
        // Bb2xd4 is answered by Bf6xd4 (a diagonal attacker the pre-test must see) ...
        assertEquals(-2, BoardMoves.exchangeValue(fen("4k3/8/5b2/8/3p4/8/1B6/4K3 w - -"), 49, 35, 0));
        // ... unless the queen on a1 stands behind the bishop and retakes.
        assertEquals(1, BoardMoves.exchangeValue(fen("4k3/8/5b2/8/3p4/8/1B6/Q3K3 w - -"), 49, 35, 0));
    }

    @Test
    public void promotionCapturingACornerRookDropsThatRight() {
        Position p = fen("r3k3/1P6/8/8/8/8/r7/6K1 w q -");
        // Pawn b7 (square 9) takes on a8 (square 0) with promotion field 1, which becomes a queen,
        // code 5, as captureScore also maps 1 to 5.
        int move = 9 | 0 << 6 | 1 << 12;
        AttackGen.makeMove(p, move, new Node());
        assertEquals(5, p.board[0]);
        // Taking the rook on a8 clears black's queenside right, the only one set.
        assertEquals(0, p.castlingRights);
        Position fresh = new Position(p);
        SearchEngine.computeHashKey(fresh);
        assertEquals(fresh.hashKey, p.hashKey);
    }
}
