/*
 * Generates, applies and reverts chess moves on a bitboard Position, and separately keeps a
 * growable long array for the ArrayBuffer interface. The static generators write int-encoded moves
 * into a caller's int array and return the next free index, so their outputs can be chained.
 * makeMove updates the Position in place and saves what it cannot undo by XOR into a Node.
 * unmakeMove must then get that same move and Node, with moves undone in reverse order. perft,
 * tryCastling and isKingPathSafe drive these pairs and ask AttackChecker whether the side that
 * moved is attacked. The instance fields hold only the long buffer, which shares no state with the
 * chess methods.
 */
package unnamed;

import com.omnigsoft.minifc.miniawt.Application;
import com.omnigsoft.minifc.miniawt.MathUtil;

/**
 * Instances are only the long buffer; every chess routine below is static and reads or writes
 * nothing but the Position, Node, int arrays and GameState it is handed.
 */
public class AttackGen implements ArrayBuffer
{
    /**
     * Backing array; the live elements are values[offset] up to values[offset + size - 1], so
     * readers must add offset to any index.
     */
    public long  values[];
    /**
     * Count of live elements; add writes at offset + size and removeAt shifts the tail and shrinks
     * it by one.
     */
    public int   size;
    public int   offset;
    /**
     * Number of slots add may fill before it asks Application._allocBlock for more; set through
     * setCapacity.
     */
    public int   capacity;
    /**
     * Percent added to capacity on each growth step: 50 after the two-argument constructor and 0
     * after the no-argument one.
     */
    private int  growthPercent;
    /**
     * Capacity that reset returns to; it is 64 from the two-argument constructor and 0 from the
     * no-argument one.
     */
    private int  initialCapacity;
    
    /**
     * Leaves values null and all counts at zero. The first add then finds size 0 >= capacity 0,
     * computes 0 + 0 * 0 / 100 = 0, equal to capacity, and asks _allocBlock for 1 slot; with
     * growthPercent 0 every later growth also adds one slot.
     */
    public AttackGen()
    {
    }
    
    public int getElementSize()
    {
        return 1;
    }
    
    public Object getArray()
    {
        return values;
    }
    
    /**
     * The cast means any argument that is not a long array throws ClassCastException here rather
     * than later in add.
     */
    public void setArray(Object array)
    {
        values = (long[])array;
    }
    
    public int getOffset()
    {
        return offset;
    }
    
    public void setOffset(int value)
    {
        offset = value;
    }
    
    public int getCapacity()
    {
        return capacity;
    }
    
    public void setCapacity(int value)
    {
        capacity = value;
    }
    
    // Flagged move whose source lies on the first or last rank (castling).
    public static boolean isEdgeSquareMove(final int move)
    {
        // Worked example: 36796 has bit 0x8000 set and 36796 & 63 = 60, which is above 55, so it
        // is treated as a castling move; a flagged move from square 20 falls in 8..55 and is not.
        if ((move & 0x8000) != 0) {
            if ((move & 63) >= 8 && (move & 63) <= 55) {
                return false;
            }
            return true;
        }
        return false;
    }
    
    // Flagged move whose source lies on an inner rank (en passant).
    public static boolean isInnerSquareMove(final int move)
    {
        // Worked example: a white pawn capturing en passant from square 27 to 18 is encoded 27 +
        // (18 << 6) | 0x8000; its source 27 lies in 8..55, so this returns true and
        // isEdgeSquareMove returns false, keeping the two flag meanings apart.
        return (move & 0x8000) != 0x0 && (move & 63) > 7 && (move & 63) < 56;
    }
    
    // Moves are encoded as source (bits 0-5), destination (bits 6-11), promotion (bits 12-14) and a special flag (0x8000).
    public static int generateMoves(final Position P, final int color, final int[] stack)
    {
        int B = 0;
        switch (color) {
            case 0: {
                // Promotion pushes: shifting the white pawns right by 8 puts each pawn on the
                // square ahead, and & 0xFF keeps only rank 0 (squares 0..7). Example: a pawn on 12
                // with 4 empty gives z = 4, x = 12, move 12 + (4 << 6) = 268, then four entries
                // 268 + (promo << 12) for promo 1..4.
                for (long b1 = P.whitePawns >>> 8 & 0xFFL & ~P.occupied; b1 != 0L; b1 &= b1 - 1L) {
                    final int z = BitUtil.lowestBitIndex(b1);
                    final int x = z + 8;
                    final int move = x + (z << 6);
                    for (int promo = 1; promo < 5; ++promo) {
                        stack[B++] = move + (promo << 12);
                    }
                }
                long b1 = P.whitePawns;
                // Capture targets: a pawn not on file 7 reaches s - 7 and a pawn not on file 0
                // reaches s - 9; the file masks stop the shift from wrapping onto the other edge
                // of the board.
                long attacks = (b1 & ~AttackTables.fileMask[7]) >>> 7 | (b1 & ~AttackTables.fileMask[0]) >>> 9;
                // The en passant square is empty, so it is added to the black pieces here or no
                // pawn could capture onto it.
                if (P.enPassantSquare >= 0) {
                    attacks &= (P.blackPieces | AttackTables.bitMask[P.enPassantSquare]);
                }
                else {
                    attacks &= P.blackPieces;
                }
                // Targets are visited one at a time, and both neighbouring pawns are checked for
                // each one, so a square attacked by two white pawns yields two separate moves.
                while (attacks != 0L) {
                    final int z = BitUtil.lowestBitIndex(attacks);
                    final int st = z;
                    int x;
                    int move;
                    // (z & 7) > 0 makes st + 7 the square one file lower on the rank behind.
                    // Example: st = 20 (file 4) with a white pawn on 27 gives move 27 + (20 << 6)
                    // = 1307.
                    if ((z & 0x7) > 0 && (P.whitePawns & AttackTables.bitMask[x = st + 7]) != 0x0L) {
                        move = x + (st << 6);
                        // A capture landing on rank 0 is emitted as four promotions and never
                        // carries the 0x8000 flag, so flag and promotion bits do not mix.
                        if (st >>> 3 == 0) {
                            for (int promo2 = 1; promo2 < 5; ++promo2) {
                                stack[B++] = move + (promo2 << 12);
                            }
                        }
                        else {
                            // A target that is not a black piece can only have come from the en
                            // passant square, so the move is flagged for makeMove to remove the
                            // pawn behind it.
                            if ((P.blackPieces & AttackTables.bitMask[st]) == 0x0L) {
                                move |= 0x8000;
                            }
                            stack[B++] = move;
                        }
                    }
                    // (st & 7) < 7 makes st + 9 the square one file higher on the rank behind, the
                    // mirror of the check above.
                    if ((st & 0x7) < 7 && (P.whitePawns & AttackTables.bitMask[x = st + 9]) != 0x0L) {
                        move = x + (st << 6);
                        if (st >>> 3 == 0) {
                            for (int promo3 = 1; promo3 < 5; ++promo3) {
                                stack[B++] = move + (promo3 << 12);
                            }
                        }
                        else {
                            if ((P.blackPieces & AttackTables.bitMask[st]) == 0x0L) {
                                move |= 0x8000;
                            }
                            stack[B++] = move;
                        }
                    }
                    attacks &= attacks - 1L;
                }
                // Single pushes land on the empty square ahead; rank 0 is removed below because
                // those pushes were already emitted as promotions.
                b1 = (P.whitePawns >>> 8 & ~P.occupied);
                // Double pushes start only from rank 6 (squares 48..55) and need the landing
                // square empty; c1 & ~(occupied >>> 8) also requires the square in between, z + 8,
                // to be empty.
                final long c1 = (P.whitePawns & AttackTables.rankMask[6]) >>> 16 & ~P.occupied;
                for (long b2 = (b1 & ~AttackTables.rankMask[0]) | (c1 & ~(P.occupied >>> 8)); b2 != 0L; b2 &= b2 - 1L) {
                    final int z = BitUtil.lowestBitIndex(b2);
                    int x2;
                    // A pawn directly behind z makes this a single push; otherwise z came from the
                    // double-push set. Example: a pawn on 52 with 44 and 36 empty gives z = 36, no
                    // pawn on 44, so x2 = 52.
                    if ((P.whitePawns & AttackTables.bitMask[z + 8]) != 0x0L) {
                        x2 = z + 8;
                    }
                    else {
                        x2 = z + 16;
                    }
                    final int move = x2 + (z << 6);
                    stack[B++] = move;
                }
                break;
            }
            default: {
                // Black mirror: pawns shift left by 8 toward higher indices and rankMask[7] keeps
                // the landing squares on black's promotion rank.
                for (long b1 = P.blackPawns << 8 & AttackTables.rankMask[7] & ~P.occupied; b1 != 0L; b1 &= b1 - 1L) {
                    final int z = BitUtil.lowestBitIndex(b1);
                    final int x = z - 8;
                    final int move = x + (z << 6);
                    for (int promo = 1; promo < 5; ++promo) {
                        stack[B++] = move + (promo << 12);
                    }
                }
                long b1 = P.blackPawns;
                // Black pawns not on file 7 reach s + 9 and those not on file 0 reach s + 7; the
                // pawn for target st is then looked up at st - 9 or st - 7.
                long attacks = (b1 & ~AttackTables.fileMask[7]) << 9 | (b1 & ~AttackTables.fileMask[0]) << 7;
                if (P.enPassantSquare >= 0) {
                    attacks &= (P.whitePieces | AttackTables.bitMask[P.enPassantSquare]);
                }
                else {
                    attacks &= P.whitePieces;
                }
                while (attacks != 0L) {
                    final int z = BitUtil.lowestBitIndex(attacks);
                    final int st = z;
                    int x;
                    int move;
                    if ((z & 0x7) > 0 && (P.blackPawns & AttackTables.bitMask[x = st - 9]) != 0x0L) {
                        move = x + (st << 6);
                        if (st >>> 3 == 7) {
                            for (int promo2 = 1; promo2 < 5; ++promo2) {
                                stack[B++] = move + (promo2 << 12);
                            }
                        }
                        else {
                            // Here the en passant flag comes from comparing st with
                            // enPassantSquare; on any other non-promotion target st holds a white
                            // piece, so the result matches the white branch's test.
                            if (st == P.enPassantSquare) {
                                move |= 0x8000;
                            }
                            stack[B++] = move;
                        }
                    }
                    if ((st & 0x7) < 7 && (P.blackPawns & AttackTables.bitMask[x = st - 7]) != 0x0L) {
                        move = x + (st << 6);
                        if (st >>> 3 == 7) {
                            for (int promo3 = 1; promo3 < 5; ++promo3) {
                                stack[B++] = move + (promo3 << 12);
                            }
                        }
                        else {
                            if (st == P.enPassantSquare) {
                                move |= 0x8000;
                            }
                            stack[B++] = move;
                        }
                    }
                    attacks &= attacks - 1L;
                }
                b1 = (P.blackPawns << 8 & ~P.occupied);
                // Black double pushes start from rank 1 (squares 8..15); occupied << 8 places the
                // bit of z - 8 on z so the square in between must be empty.
                final long c1 = (P.blackPawns & AttackTables.rankMask[1]) << 16 & ~P.occupied;
                for (long b2 = (b1 & ~AttackTables.rankMask[7]) | (c1 & ~(P.occupied << 8)); b2 != 0L; b2 &= b2 - 1L) {
                    final int z = BitUtil.lowestBitIndex(b2);
                    int x2;
                    if ((P.blackPawns & AttackTables.bitMask[z - 8]) != 0x0L) {
                        x2 = z - 8;
                    }
                    else {
                        x2 = z - 16;
                    }
                    final int move = x2 + (z << 6);
                    stack[B++] = move;
                }
                break;
            }
        }
        long b3 = 0L;
        int z2 = 0;
        switch (color) {
            case 0: {
                z2 = P.whiteKingSquare;
                // Only own pieces are masked out, so king moves here include captures.
                b3 = (AttackTables.kingAttackMask[z2] & ~P.whitePieces);
                break;
            }
            default: {
                z2 = P.blackKingSquare;
                b3 = (AttackTables.kingAttackMask[z2] & ~P.blackPieces);
                break;
            }
        }
        // Each target square is taken and cleared with b &= b - 1, which removes the lowest set
        // bit; the same pattern drives every loop in the generators.
        while (b3 != 0L) {
            final int w = BitUtil.lowestBitIndex(b3);
            final int move = z2 + (w << 6);
            stack[B++] = move;
            b3 &= b3 - 1L;
        }
        long b4 = 0L;
        switch (color) {
            case 0: {
                b4 = P.whiteKnights;
                break;
            }
            default: {
                b4 = P.blackKnights;
                break;
            }
        }
        while (b4 != 0L) {
            final int z3 = BitUtil.lowestBitIndex(b4);
            long b6 = 0L;
            switch (color) {
                case 0: {
                    b6 = (AttackTables.knightAttackMask[z3] & ~P.whitePieces);
                    break;
                }
                default: {
                    b6 = (AttackTables.knightAttackMask[z3] & ~P.blackPieces);
                    break;
                }
            }
            while (b6 != 0L) {
                final int y = BitUtil.lowestBitIndex(b6);
                final int move = z3 + (y << 6);
                stack[B++] = move;
                b6 &= b6 - 1L;
            }
            b4 &= b4 - 1L;
        }
        long b7 = 0L;
        switch (color) {
            case 0: {
                b7 = P.whiteRooks;
                break;
            }
            default: {
                b7 = P.blackRooks;
                break;
            }
        }
        while (b7 != 0L) {
            final int z3 = BitUtil.lowestBitIndex(b7);
            // Rook reach comes from two lookups: the occupied byte of the rook's rank indexes
            // rankAttacks, and the byte of the rotated board occupiedR90 indexes fileAttacks.
            // Squares reached can include pieces of both colours until the own-piece mask below.
            final long b5 = 0L | AttackTables.rankAttacks[z3][(int)(P.occupied >>> (z3 >>> 3 << 3) & 0xFFL & 0xFFFFL)] | AttackTables.fileAttacks[z3][(int)(P.occupiedR90 >>> ((z3 & 0x7) << 3) & 0xFFL & 0xFFFFL)];
            long b8 = 0L;
            switch (color) {
                case 0: {
                    b8 = (b5 & ~P.whitePieces);
                    break;
                }
                default: {
                    b8 = (b5 & ~P.blackPieces);
                    break;
                }
            }
            while (b8 != 0L) {
                final int y = BitUtil.lowestBitIndex(b8);
                final int move = z3 + (y << 6);
                stack[B++] = move;
                b8 &= b8 - 1L;
            }
            b7 &= b7 - 1L;
        }
        long b9 = 0L;
        switch (color) {
            case 0: {
                b9 = P.whiteBishops;
                break;
            }
            default: {
                b9 = P.blackBishops;
                break;
            }
        }
        while (b9 != 0L) {
            final int z3 = BitUtil.lowestBitIndex(b9);
            // Bishop reach uses the two diagonal-rotated boards, shifted by per-square amounts
            // from triangularNumbers and invTriangularNumbers and masked by rankBitsMask and
            // fileBitsMask to form each table index.
            final long b5 = AttackTables.diagonalAttacks[z3][(int)((P.occupiedR45 >>> AttackTables.triangularNumbers[z3] & AttackTables.rankBitsMask[z3]) & 0xFFFFL)] | AttackTables.antiDiagonalAttacks[z3][(int)((P.occupiedR315 >>> AttackTables.invTriangularNumbers[z3] & AttackTables.fileBitsMask[z3]) & 0xFFFFL)];
            long b10 = 0L;
            switch (color) {
                case 0: {
                    b10 = (b5 & ~P.whitePieces);
                    break;
                }
                default: {
                    b10 = (b5 & ~P.blackPieces);
                    break;
                }
            }
            while (b10 != 0L) {
                final int y = BitUtil.lowestBitIndex(b10);
                final int move = z3 + (y << 6);
                stack[B++] = move;
                b10 &= b10 - 1L;
            }
            b9 &= b9 - 1L;
        }
        long b11 = 0L;
        switch (color) {
            case 0: {
                b11 = P.whiteQueens;
                break;
            }
            default: {
                b11 = P.blackQueens;
                break;
            }
        }
        while (b11 != 0L) {
            final int z3 = BitUtil.lowestBitIndex(b11);
            // Queen reach is the union of the bishop and rook lookups for the same square.
            final long b5 = (AttackTables.diagonalAttacks[z3][(int)((P.occupiedR45 >>> AttackTables.triangularNumbers[z3] & AttackTables.rankBitsMask[z3]) & 0xFFFFL)] | AttackTables.antiDiagonalAttacks[z3][(int)((P.occupiedR315 >>> AttackTables.invTriangularNumbers[z3] & AttackTables.fileBitsMask[z3]) & 0xFFFFL)]) | (AttackTables.rankAttacks[z3][(int)((P.occupied & AttackTables.rankMask[z3 >>> 3]) >>> (z3 >>> 3 << 3) & 0xFFFFL)] | AttackTables.fileAttacks[z3][(int)((P.occupiedR90 & AttackTables.rankMask[z3 & 0x7]) >>> ((z3 & 0x7) << 3) & 0xFFFFL)]);
            long b12 = 0L;
            switch (color) {
                case 0: {
                    b12 = (b5 & ~P.whitePieces);
                    break;
                }
                default: {
                    b12 = (b5 & ~P.blackPieces);
                    break;
                }
            }
            while (b12 != 0L) {
                final int y = BitUtil.lowestBitIndex(b12);
                final int move = z3 + (y << 6);
                stack[B++] = move;
                b12 &= b12 - 1L;
            }
            b11 &= b11 - 1L;
        }
        // Castling is offered when the right bit is set, the rook code sits on its corner and the
        // squares between king and rook are empty; attacked squares are left to isKingPathSafe.
        // The move constants follow the encoding: 36796 = 0x8000 | 60 | (62 << 6).
        switch (color) {
            case 0: {
                if ((P.castlingRights & 0x1) != 0x0 && P.board[63] == 2 && (P.occupied & 0x6000000000000000L) == 0x0L) {
                    final int move = 36796;
                    stack[B++] = move;
                }
                // Queenside for white needs squares 57, 58 and 59 empty (0x0E00000000000000);
                // 36540 = 0x8000 | 60 | (58 << 6).
                if ((P.castlingRights & 0x2) != 0x0 && P.board[56] == 2 && (P.occupied & 0xE00000000000000L) == 0x0L) {
                    final int move = 36540;
                    stack[B++] = move;
                    break;
                }
                break;
            }
            default: {
                // Black castles along squares 0..7: 33156 = 0x8000 | 4 | (6 << 6) with squares 5
                // and 6 empty, and 32900 = 0x8000 | 4 | (2 << 6) with squares 1, 2 and 3 empty.
                if ((P.castlingRights & 0x4) != 0x0 && P.board[7] == -2 && (P.occupied & 0x60L) == 0x0L) {
                    final int move = 33156;
                    stack[B++] = move;
                }
                if ((P.castlingRights & 0x8) != 0x0 && P.board[0] == -2 && (P.occupied & 0xEL) == 0x0L) {
                    final int move = 32900;
                    stack[B++] = move;
                    break;
                }
                break;
            }
        }
        return B;
    }
    
    /**
     * Appends only captures for color starting at stack[B0] and returns the new end: pawn
     * captures, including en passant and capturing promotions, then king, knight, rook, bishop and
     * queen captures. Quiet moves, non-capturing promotions and castling are not produced. The
     * pawn part runs only for color 0 or 1; any other value skips pawns while the piece parts take
     * black's sets.
     */
    public static int appendMoves(final Position P, final int color, final int[] stack, final int B0)
    {
        int B = B0;
        if (color == 0) {
            long b1 = P.whitePawns;
            long attacks = (b1 & ~AttackTables.fileMask[7]) >>> 7 | (b1 & ~AttackTables.fileMask[0]) >>> 9;
            // Squares with index 0 are never merged in as en passant targets here; double pushes
            // set enPassantSquare only on ranks 2 and 5, so no reachable square is lost.
            if (P.enPassantSquare > 0) {
                attacks &= (P.blackPieces | AttackTables.bitMask[P.enPassantSquare]);
            }
            else {
                attacks &= P.blackPieces;
            }
            while (attacks != 0L) {
                final int z = BitUtil.lowestBitIndex(attacks);
                final int st = z;
                int x;
                int move;
                if ((z & 0x7) > 0 && (P.whitePawns & AttackTables.bitMask[x = st + 7]) != 0x0L) {
                    move = x + (st << 6);
                    if (st >>> 3 == 0) {
                        for (int promo2 = 1; promo2 < 5; ++promo2) {
                            stack[B++] = move + (promo2 << 12);
                        }
                    }
                    else {
                        // An en passant capture lands on the empty enPassantSquare, so equality
                        // with it marks the move with 0x8000.
                        if (st == P.enPassantSquare) {
                            move |= 0x8000;
                        }
                        stack[B++] = move;
                    }
                }
                if ((st & 0x7) < 7 && (P.whitePawns & AttackTables.bitMask[x = st + 9]) != 0x0L) {
                    move = x + (st << 6);
                    if (st >>> 3 == 0) {
                        for (int promo3 = 1; promo3 < 5; ++promo3) {
                            stack[B++] = move + (promo3 << 12);
                        }
                    }
                    else {
                        if (st == P.enPassantSquare) {
                            move |= 0x8000;
                        }
                        stack[B++] = move;
                    }
                }
                attacks &= attacks - 1L;
            }
        }
        if (color == 1) {
            long b1 = P.blackPawns;
            long attacks = (b1 & ~AttackTables.fileMask[7]) << 9 | (b1 & ~AttackTables.fileMask[0]) << 7;
            if (P.enPassantSquare > 0) {
                attacks &= (P.whitePieces | AttackTables.bitMask[P.enPassantSquare]);
            }
            else {
                attacks &= P.whitePieces;
            }
            while (attacks != 0L) {
                final int z = BitUtil.lowestBitIndex(attacks);
                final int st = z;
                int x;
                int move;
                if ((z & 0x7) > 0 && (P.blackPawns & AttackTables.bitMask[x = st - 9]) != 0x0L) {
                    move = x + (st << 6);
                    if (st >>> 3 == 7) {
                        for (int promo2 = 1; promo2 < 5; ++promo2) {
                            stack[B++] = move + (promo2 << 12);
                        }
                    }
                    else {
                        if (st == P.enPassantSquare) {
                            move |= 0x8000;
                        }
                        stack[B++] = move;
                    }
                }
                if ((st & 0x7) < 7 && (P.blackPawns & AttackTables.bitMask[x = st - 7]) != 0x0L) {
                    move = x + (st << 6);
                    if (st >>> 3 == 7) {
                        for (int promo3 = 1; promo3 < 5; ++promo3) {
                            stack[B++] = move + (promo3 << 12);
                        }
                    }
                    else {
                        if (st == P.enPassantSquare) {
                            move |= 0x8000;
                        }
                        stack[B++] = move;
                    }
                }
                attacks &= attacks - 1L;
            }
        }
        long b3 = 0L;
        int z2 = 0;
        if (color == 0) {
            z2 = P.whiteKingSquare;
            // Unlike generateMoves, the king mask is intersected with enemy pieces, so only king
            // captures are added; generateAllMoves adds the quiet king moves separately.
            b3 = (AttackTables.kingAttackMask[z2] & P.blackPieces);
        }
        else {
            z2 = P.blackKingSquare;
            b3 = (AttackTables.kingAttackMask[z2] & P.whitePieces);
        }
        while (b3 != 0L) {
            final int w = BitUtil.lowestBitIndex(b3);
            final int move = z2 + (w << 6);
            stack[B++] = move;
            b3 &= b3 - 1L;
        }
        long b4 = 0L;
        if (color == 0) {
            b4 = P.whiteKnights;
        }
        else {
            b4 = P.blackKnights;
        }
        while (b4 != 0L) {
            final int z3 = BitUtil.lowestBitIndex(b4);
            long b6 = 0L;
            if (color == 0) {
                // Each piece set below is intersected with the enemy occupancy, turning the same
                // attack lookups used in generateMoves into capture-only lists.
                b6 = (AttackTables.knightAttackMask[z3] & P.blackPieces);
            }
            else {
                b6 = (AttackTables.knightAttackMask[z3] & P.whitePieces);
            }
            while (b6 != 0L) {
                final int y = BitUtil.lowestBitIndex(b6);
                final int move = z3 + (y << 6);
                stack[B++] = move;
                b6 &= b6 - 1L;
            }
            b4 &= b4 - 1L;
        }
        long b7 = 0L;
        if (color == 0) {
            b7 = P.whiteRooks;
        }
        else {
            b7 = P.blackRooks;
        }
        while (b7 != 0L) {
            final int z3 = BitUtil.lowestBitIndex(b7);
            final long b5 = 0L | AttackTables.rankAttacks[z3][(int)(P.occupied >>> (z3 >>> 3 << 3) & 0xFFL & 0xFFFFL)] | AttackTables.fileAttacks[z3][(int)(P.occupiedR90 >>> ((z3 & 0x7) << 3) & 0xFFL & 0xFFFFL)];
            long b8 = 0L;
            if (color == 0) {
                b8 = (b5 & P.blackPieces);
            }
            else {
                b8 = (b5 & P.whitePieces);
            }
            while (b8 != 0L) {
                final int y = BitUtil.lowestBitIndex(b8);
                final int move = z3 + (y << 6);
                stack[B++] = move;
                b8 &= b8 - 1L;
            }
            b7 &= b7 - 1L;
        }
        long b9 = 0L;
        if (color == 0) {
            b9 = P.whiteBishops;
        }
        else {
            b9 = P.blackBishops;
        }
        while (b9 != 0L) {
            final int z3 = BitUtil.lowestBitIndex(b9);
            final long b5 = AttackTables.diagonalAttacks[z3][(int)((P.occupiedR45 >>> AttackTables.triangularNumbers[z3] & AttackTables.rankBitsMask[z3]) & 0xFFFFL)] | AttackTables.antiDiagonalAttacks[z3][(int)((P.occupiedR315 >>> AttackTables.invTriangularNumbers[z3] & AttackTables.fileBitsMask[z3]) & 0xFFFFL)];
            long b10;
            if (color == 0) {
                b10 = (b5 & P.blackPieces);
            }
            else {
                b10 = (b5 & P.whitePieces);
            }
            while (b10 != 0L) {
                final int y = BitUtil.lowestBitIndex(b10);
                final int move = z3 + (y << 6);
                stack[B++] = move;
                b10 &= b10 - 1L;
            }
            b9 &= b9 - 1L;
        }
        long b11 = 0L;
        if (color == 0) {
            b11 = P.whiteQueens;
        }
        else {
            b11 = P.blackQueens;
        }
        while (b11 != 0L) {
            final int z3 = BitUtil.lowestBitIndex(b11);
            final long b5 = (AttackTables.diagonalAttacks[z3][(int)((P.occupiedR45 >>> AttackTables.triangularNumbers[z3] & AttackTables.rankBitsMask[z3]) & 0xFFFFL)] | AttackTables.antiDiagonalAttacks[z3][(int)((P.occupiedR315 >>> AttackTables.invTriangularNumbers[z3] & AttackTables.fileBitsMask[z3]) & 0xFFFFL)]) | (AttackTables.rankAttacks[z3][(int)((P.occupied & AttackTables.rankMask[z3 >>> 3]) >>> (z3 >>> 3 << 3) & 0xFFFFL)] | AttackTables.fileAttacks[z3][(int)((P.occupiedR90 & AttackTables.rankMask[z3 & 0x7]) >>> ((z3 & 0x7) << 3) & 0xFFFFL)]);
            long b12;
            if (color == 0) {
                b12 = (b5 & P.blackPieces);
            }
            else {
                b12 = (b5 & P.whitePieces);
            }
            while (b12 != 0L) {
                final int y = BitUtil.lowestBitIndex(b12);
                final int move = z3 + (y << 6);
                stack[B++] = move;
                b12 &= b12 - 1L;
            }
            b11 &= b11 - 1L;
        }
        return B;
    }
    
    /**
     * Adds quiet moves whose destination lies in AttackTables.queenAttacks[sq]: pawn pushes,
     * knight, rook, bishop and queen moves onto empty squares among them. No king moves, captures
     * or castling. When sq is on rank 0 for white (rank 7 for black), every promotion push is
     * added whatever the target set.
     */
    public static int generateMovesFromSquare(final Position P, final int color, final int sq, final int[] stack, final int B0)
    {
        int B = B0;
        final int v = sq >>> 3;
        // b0 is the target set taken from queenAttacks[sq]; b keeps only its empty squares, which
        // is why knight, rook, bishop and queen moves below are never captures.
        final long b0 = AttackTables.queenAttacks[sq];
        long b = b0 & ~P.occupied;
        if (color == 0) {
            long b2;
            // Promotion pushes are added only when sq is on rank 0 for white and are not filtered
            // by b0; any other rank gives an empty set.
            if (v == 0) {
                b2 = (P.whitePawns >>> 8 & 0xFFL & ~P.occupied);
            }
            else {
                b2 = 0L;
            }
            while (b2 != 0L) {
                final int z = BitUtil.lowestBitIndex(b2);
                final int x = z + 8;
                final int move = x + (z << 6);
                for (int promo = 1; promo < 5; ++promo) {
                    stack[B++] = move + (promo << 12);
                }
                b2 &= b2 - 1L;
            }
            long b1 = P.whitePawns >>> 8 & ~P.occupied;
            final long c1 = (P.whitePawns & AttackTables.rankMask[6]) >>> 16 & ~P.occupied;
            // Single and double pushes are built as in generateMoves and then limited to b0; a
            // push already lands on an empty square, so intersecting with b0 is enough.
            for (b1 = ((b1 & ~AttackTables.rankMask[0]) | (c1 & ~(P.occupied >>> 8))) & b0; b1 != 0L; b1 &= b1 - 1L) {
                final int z = BitUtil.lowestBitIndex(b1);
                int x2;
                if ((P.whitePawns & AttackTables.bitMask[z + 8]) != 0x0L) {
                    x2 = z + 8;
                }
                else {
                    x2 = z + 16;
                }
                final int move = x2 + (z << 6);
                stack[B++] = move;
            }
        }
        if (color == 1) {
            long b2;
            if (v == 7) {
                b2 = (P.blackPawns << 8 & AttackTables.rankMask[7] & ~P.occupied);
            }
            else {
                b2 = 0L;
            }
            while (b2 != 0L) {
                final int z = BitUtil.lowestBitIndex(b2);
                final int x = z - 8;
                final int move = x + (z << 6);
                for (int promo = 1; promo < 5; ++promo) {
                    stack[B++] = move + (promo << 12);
                }
                b2 &= b2 - 1L;
            }
            long b1 = P.blackPawns << 8 & ~P.occupied;
            final long c1 = (P.blackPawns & AttackTables.rankMask[1]) << 16 & ~P.occupied;
            for (b1 = ((b1 & ~AttackTables.rankMask[7]) | (c1 & ~(P.occupied << 8))) & b0; b1 != 0L; b1 &= b1 - 1L) {
                final int z = BitUtil.lowestBitIndex(b1);
                int x2;
                if ((P.blackPawns & AttackTables.bitMask[z - 8]) != 0x0L) {
                    x2 = z - 8;
                }
                else {
                    x2 = z - 16;
                }
                final int move = x2 + (z << 6);
                stack[B++] = move;
            }
        }
        long b3 = 0L;
        if (color == 0) {
            b3 = P.whiteKnights;
        }
        else {
            b3 = P.blackKnights;
        }
        while (b3 != 0L) {
            final int z3 = BitUtil.lowestBitIndex(b3);
            // Knight targets are the knight's attack mask intersected with b, so only empty
            // squares inside the target set qualify.
            final long b4 = AttackTables.knightAttackMask[z3] & b;
            long b5 = b4;
            while (b5 != 0L) {
                final int y = BitUtil.lowestBitIndex(b5);
                final int move = z3 + (y << 6);
                stack[B++] = move;
                b5 &= b5 - 1L;
            }
            b3 &= b3 - 1L;
        }
        long b6 = 0L;
        if (color == 0) {
            b6 = P.whiteRooks;
        }
        else {
            b6 = P.blackRooks;
        }
        while (b6 != 0L) {
            final int z3 = BitUtil.lowestBitIndex(b6);
            final long b7 = 0L | AttackTables.rankAttacks[z3][(int)(P.occupied >>> (z3 >>> 3 << 3) & 0xFFL & 0xFFFFL)] | AttackTables.fileAttacks[z3][(int)(P.occupiedR90 >>> ((z3 & 0x7) << 3) & 0xFFL & 0xFFFFL)];
            long b8 = b7 & b;
            while (b8 != 0L) {
                final int y = BitUtil.lowestBitIndex(b8);
                final int move = z3 + (y << 6);
                stack[B++] = move;
                b8 &= b8 - 1L;
            }
            b6 &= b6 - 1L;
        }
        long b9 = 0L;
        if (color == 0) {
            b9 = P.whiteBishops;
        }
        else {
            b9 = P.blackBishops;
        }
        while (b9 != 0L) {
            final int z3 = BitUtil.lowestBitIndex(b9);
            final long b10 = AttackTables.diagonalAttacks[z3][(int)((P.occupiedR45 >>> AttackTables.triangularNumbers[z3] & AttackTables.rankBitsMask[z3]) & 0xFFFFL)] | AttackTables.antiDiagonalAttacks[z3][(int)((P.occupiedR315 >>> AttackTables.invTriangularNumbers[z3] & AttackTables.fileBitsMask[z3]) & 0xFFFFL)];
            long b11 = b10 & b;
            while (b11 != 0L) {
                final int y = BitUtil.lowestBitIndex(b11);
                final int move = z3 + (y << 6);
                stack[B++] = move;
                b11 &= b11 - 1L;
            }
            b9 &= b9 - 1L;
        }
        long b12 = 0L;
        if (color == 0) {
            b12 = P.whiteQueens;
        }
        else {
            b12 = P.blackQueens;
        }
        while (b12 != 0L) {
            final int z3 = BitUtil.lowestBitIndex(b12);
            final long b10 = (AttackTables.diagonalAttacks[z3][(int)((P.occupiedR45 >>> AttackTables.triangularNumbers[z3] & AttackTables.rankBitsMask[z3]) & 0xFFFFL)] | AttackTables.antiDiagonalAttacks[z3][(int)((P.occupiedR315 >>> AttackTables.invTriangularNumbers[z3] & AttackTables.fileBitsMask[z3]) & 0xFFFFL)]) | (AttackTables.rankAttacks[z3][(int)((P.occupied & AttackTables.rankMask[z3 >>> 3]) >>> (z3 >>> 3 << 3) & 0xFFFFL)] | AttackTables.fileAttacks[z3][(int)((P.occupiedR90 & AttackTables.rankMask[z3 & 0x7]) >>> ((z3 & 0x7) << 3) & 0xFFFFL)]);
            long b13 = b10 & b;
            while (b13 != 0L) {
                final int y = BitUtil.lowestBitIndex(b13);
                final int move = z3 + (y << 6);
                stack[B++] = move;
                b13 &= b13 - 1L;
            }
            b12 &= b12 - 1L;
        }
        return B;
    }
    
    /**
     * Builds a list from stack[0]: quiet king moves first, then every capture from appendMoves,
     * then, unless ply is 1, 3 or 6, quiet non-king moves onto squares of queenAttacks around the
     * king's square. Castling is never included. Example: ply 2 runs all three stages and returns
     * their combined count; ply 3 stops after the captures.
     */
    public static int generateAllMoves(final Position P, final int color, final int[] stack, final int ply)
    {
        int B = 0;
        int z2 = 0;
        long b3;
        if (color == 0) {
            z2 = P.whiteKingSquare;
            // The king targets exclude every occupied square, so these moves never repeat the king
            // captures that appendMoves adds next.
            b3 = (AttackTables.kingAttackMask[z2] & ~P.occupied);
        }
        else {
            z2 = P.blackKingSquare;
            b3 = (AttackTables.kingAttackMask[z2] & ~P.occupied);
        }
        while (b3 != 0L) {
            final int w = BitUtil.lowestBitIndex(b3);
            final int move = z2 + (w << 6);
            stack[B++] = move;
            b3 &= b3 - 1L;
        }
        B = appendMoves(P, color, stack, B);
        if (ply != 3 && ply != 6 && ply != 1) {
            // z2 still holds the king's square from above, so the target set is centred on the
            // moving side's king.
            B = generateMovesFromSquare(P, color, z2, stack, B);
        }
        return B;
    }
    
    /**
     * Applies a move of the side to move in place. Flagged moves from rank 0 or 7 take the
     * castling branch, non-zero promotion bits take the promotion branch, and everything else, en
     * passant included, takes the normal branch. Node n receives the undo record; the same n must
     * be passed to unmakeMove before it is reused for another move.
     */
    public static void makeMove(final Position P, final int move, final Node n)
    {
        final int src = move & 63;
        final int dst = move >>> 6 & 63;
        final int promo = move >>> 12 & 0x7;
        final boolean edgeSquareMove = isEdgeSquareMove(move);
        final boolean innerSquareMove = isInnerSquareMove(move);
        final int p1 = P.board[src];
        final int p2 = P.board[dst];
        final int color = P.sideToMove;
        final long bt = AttackTables.bitMask[dst];
        final long mk = AttackTables.bitMask[src] | bt;
        // Snapshot for unmakeMove: index holds the en passant square, count the castling rights,
        // low, high and mask the three rotated boards and value the hash. next starts at 0 and is
        // set to the captured piece code. Bitboards, board and material are not saved; unmakeMove
        // reverses them itself.
        n.index = P.enPassantSquare;
        n.next = 0;
        n.count = P.castlingRights;
        n.low = P.occupiedR90;
        n.high = P.occupiedR45;
        n.mask = P.occupiedR315;
        n.value = P.hashKey;
        // The en passant square lasts one move; only a pawn double push below sets it again.
        P.enPassantSquare = -1;
        P.sideToMove = 1 - color;
        // The key for the old rights is removed here and the key for the new rights added at the
        // end of each branch, so the hash always carries exactly one rights key.
        P.hashKey ^= AttackTables.zobristExtraKeys[n.count];
        if (!edgeSquareMove && promo == 0) {
            if (color == 0) {
                // XOR with mk turns src off and dst on in one step; this needs the mover on src
                // and no own piece on dst, which the generators keep.
                P.whitePieces ^= mk;
                switch (p1) {
                    case 1: {
                        P.whitePawns ^= mk;
                        // White double push: dst = src - 16 and the skipped square becomes the en
                        // passant square. Example: src 52, dst 36 gives enPassantSquare 44.
                        if (dst == src - 16) {
                            P.enPassantSquare = src - 8;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        P.whiteRooks ^= mk;
                        break;
                    }
                    case 3: {
                        P.whiteKnights ^= mk;
                        break;
                    }
                    case 4: {
                        P.whiteBishops ^= mk;
                        break;
                    }
                    case 5: {
                        P.whiteQueens ^= mk;
                        break;
                    }
                    case 6: {
                        P.whiteKingSquare = dst;
                        break;
                    }
                }
                P.board[src] = 0;
                P.board[dst] = p1;
                // A captured black piece is removed from its sets and black material drops by 9,
                // 3, 3, 5 or 1; its code goes into n.next for unmakeMove.
                switch (p2) {
                    case -5: {
                        P.blackPieces ^= bt;
                        P.blackQueens ^= bt;
                        P.blackMaterial -= 9;
                        n.next = -5;
                        break;
                    }
                    case -4: {
                        P.blackPieces ^= bt;
                        P.blackBishops ^= bt;
                        P.blackMaterial -= 3;
                        n.next = -4;
                        break;
                    }
                    case -3: {
                        P.blackPieces ^= bt;
                        P.blackKnights ^= bt;
                        P.blackMaterial -= 3;
                        n.next = -3;
                        break;
                    }
                    case -2: {
                        P.blackPieces ^= bt;
                        P.blackRooks ^= bt;
                        P.blackMaterial -= 5;
                        n.next = -2;
                        break;
                    }
                    case -1: {
                        P.blackPieces ^= bt;
                        P.blackPawns ^= bt;
                        P.blackMaterial -= 1;
                        n.next = -1;
                        break;
                    }
                }
                // Rights bits are 0x1 (rook on 63), 0x2 (rook on 56), 0x4 (rook on 7) and 0x8
                // (rook on 0). A king leaving 60 keeps only black's bits (& 0xC); a rook leaving
                // 63 or 56 clears its own bit.
                switch (src) {
                    case 60: {
                        P.castlingRights &= 0xC;
                        break;
                    }
                    case 63: {
                        P.castlingRights &= 0xE;
                        break;
                    }
                    case 56: {
                        P.castlingRights &= 0xD;
                        break;
                    }
                }
                // A white piece landing on black's rook corners removes that black right, covering
                // the capture of an unmoved rook.
                switch (dst) {
                    case 7: {
                        P.castlingRights &= 0xB;
                        break;
                    }
                    case 0: {
                        P.castlingRights &= 0x7;
                        break;
                    }
                }
                // En passant: the captured pawn sits at dst + 8, not on dst, so p2 was 0 and the
                // removal happens here. Rotated boards are cleared at that square directly because
                // the common update below touches only src and dst.
                if (innerSquareMove) {
                    P.blackPieces &= AttackTables.notBitMask[dst + 8];
                    P.blackPawns &= AttackTables.notBitMask[dst + 8];
                    P.board[dst + 8] = 0;
                    P.blackMaterial -= 1;
                    n.next = -1;
                    P.occupiedR90 &= AttackTables.notBitAtRotated[dst + 8];
                    P.occupiedR45 &= AttackTables.notBitAtFlipped[dst + 8];
                    P.occupiedR315 &= AttackTables.notBitAtMirrored[dst + 8];
                    // zobristPieceKeys is indexed by piece code + 6, with 6 for an empty square;
                    // this swaps the black pawn key (index 5) for the empty key at dst + 8.
                    P.hashKey ^= AttackTables.zobristPieceKeys[dst + 8][6];
                    P.hashKey ^= AttackTables.zobristPieceKeys[dst + 8][5];
                }
            }
            if (color == 1) {
                P.blackPieces ^= mk;
                switch (p1) {
                    case -2: {
                        P.blackRooks ^= mk;
                        break;
                    }
                    case -3: {
                        P.blackKnights ^= mk;
                        break;
                    }
                    case -4: {
                        P.blackBishops ^= mk;
                        break;
                    }
                    case -5: {
                        P.blackQueens ^= mk;
                        break;
                    }
                    case -1: {
                        P.blackPawns ^= mk;
                        // Black double push: dst = src + 16 and the en passant square is src + 8.
                        if (dst == src + 16) {
                            P.enPassantSquare = src + 8;
                            break;
                        }
                        break;
                    }
                    case -6: {
                        P.blackKingSquare = dst;
                        break;
                    }
                }
                P.board[src] = 0;
                P.board[dst] = p1;
                switch (p2) {
                    case 3: {
                        P.whiteKnights ^= bt;
                        P.whitePieces ^= bt;
                        P.whiteMaterial -= 3;
                        n.next = 3;
                        break;
                    }
                    case 4: {
                        P.whiteBishops ^= bt;
                        P.whitePieces ^= bt;
                        P.whiteMaterial -= 3;
                        n.next = 4;
                        break;
                    }
                    case 2: {
                        P.whiteRooks ^= bt;
                        P.whitePieces ^= bt;
                        P.whiteMaterial -= 5;
                        n.next = 2;
                        break;
                    }
                    case 5: {
                        P.whiteQueens ^= bt;
                        P.whitePieces ^= bt;
                        P.whiteMaterial -= 9;
                        n.next = 5;
                        break;
                    }
                    case 1: {
                        P.whitePawns ^= bt;
                        P.whitePieces ^= bt;
                        P.whiteMaterial -= 1;
                        n.next = 1;
                        break;
                    }
                }
                // A black king leaving 4 keeps only white's bits (& 0x3); a rook leaving 0 or 7
                // clears 0x8 or 0x4.
                switch (src) {
                    case 4: {
                        P.castlingRights &= 0x3;
                        break;
                    }
                    case 0: {
                        P.castlingRights &= 0x7;
                        break;
                    }
                    case 7: {
                        P.castlingRights &= 0xB;
                        break;
                    }
                }
                switch (dst) {
                    case 63: {
                        P.castlingRights &= 0xE;
                        break;
                    }
                    case 56: {
                        P.castlingRights &= 0xD;
                        break;
                    }
                }
                if (innerSquareMove) {
                    P.whitePieces &= AttackTables.notBitMask[dst - 8];
                    P.whitePawns &= AttackTables.notBitMask[dst - 8];
                    P.board[dst - 8] = 0;
                    P.whiteMaterial -= 1;
                    n.next = 1;
                    P.occupiedR90 &= AttackTables.notBitAtRotated[dst - 8];
                    P.occupiedR45 &= AttackTables.notBitAtFlipped[dst - 8];
                    P.occupiedR315 &= AttackTables.notBitAtMirrored[dst - 8];
                    // For white's pawn taken en passant at dst - 8, index 7 is the white pawn key
                    // (1 + 6), swapped for the empty key 6.
                    P.hashKey ^= AttackTables.zobristPieceKeys[dst - 8][6];
                    P.hashKey ^= AttackTables.zobristPieceKeys[dst - 8][7];
                }
            }
            // Occupancy is rebuilt only after both colour sets are final. The rotated boards clear
            // src and set dst; on a capture the dst bit was already set and stays set.
            P.occupied = (P.whitePieces | P.blackPieces);
            P.occupiedR90 &= AttackTables.notBitAtRotated[src];
            P.occupiedR90 |= AttackTables.bitAtRotated[dst];
            P.occupiedR45 &= AttackTables.notBitAtFlipped[src];
            P.occupiedR45 |= AttackTables.bitAtFlipped[dst];
            P.occupiedR315 &= AttackTables.notBitAtMirrored[src];
            P.occupiedR315 |= AttackTables.bitAtMirrored[dst];
            // Four XORs swap each square's key. Example: a white knight (3) from 62 to empty 45
            // removes [62][9], adds [62][6], removes [45][6] and adds [45][9]; on a capture p2 + 6
            // picks the captured piece's key instead of the empty one.
            P.hashKey ^= AttackTables.zobristPieceKeys[src][p1 + 6];
            P.hashKey ^= AttackTables.zobristPieceKeys[src][6];
            P.hashKey ^= AttackTables.zobristPieceKeys[dst][p2 + 6];
            P.hashKey ^= AttackTables.zobristPieceKeys[dst][p1 + 6];
            P.hashKey ^= AttackTables.zobristExtraKeys[P.castlingRights];
        }
        else if (edgeSquareMove) {
            if (color == 0) {
                // Castling clears both of white's rights and keeps black's bits (& 0xC).
                P.castlingRights &= 0xC;
                // After << 56, 240 = 0xF0 covers squares 60..63: the XOR turns 60 and 63 off and
                // 61 and 62 on. For queenside 29 = 0x1D covers 56, 58, 59 and 60, turning 56 and
                // 60 off and 58 and 59 on while 57 is untouched.
                long m = 240L;
                if (dst < src) {
                    m = 29L;
                    P.board[56] = (P.board[60] = 0);
                    P.board[58] = 6;
                    P.board[59] = 2;
                    P.whiteRooks |= AttackTables.bitMask[59];
                    P.whiteRooks &= AttackTables.notBitMask[56];
                    P.whiteKingSquare = 58;
                    // The cornerMask tables are indexed 0 for white toward 63, 1 for white toward 56,
                    // 2 for black toward 7 and 3 for black toward 0.
                    P.occupiedR90 ^= AttackTables.cornerMaskA[1];
                    P.occupiedR45 ^= AttackTables.cornerMaskB[1];
                    P.occupiedR315 ^= AttackTables.cornerMaskC[1];
                    // Key index 8 is the white rook (2 + 6), 12 the white king (6 + 6) and 6
                    // empty; each changed square has its old key removed and its new key added,
                    // and the king's square 60 is handled after the branch.
                    P.hashKey ^= AttackTables.zobristPieceKeys[56][8];
                    P.hashKey ^= AttackTables.zobristPieceKeys[56][6];
                    P.hashKey ^= AttackTables.zobristPieceKeys[58][12];
                    P.hashKey ^= AttackTables.zobristPieceKeys[58][6];
                    P.hashKey ^= AttackTables.zobristPieceKeys[59][8];
                    P.hashKey ^= AttackTables.zobristPieceKeys[59][6];
                }
                else {
                    P.board[63] = (P.board[60] = 0);
                    P.board[62] = 6;
                    P.board[61] = 2;
                    P.whiteRooks |= AttackTables.bitMask[61];
                    P.whiteRooks &= AttackTables.notBitMask[63];
                    P.whiteKingSquare = 62;
                    P.occupiedR90 ^= AttackTables.cornerMaskA[0];
                    P.occupiedR45 ^= AttackTables.cornerMaskB[0];
                    P.occupiedR315 ^= AttackTables.cornerMaskC[0];
                    P.hashKey ^= AttackTables.zobristPieceKeys[63][8];
                    P.hashKey ^= AttackTables.zobristPieceKeys[63][6];
                    P.hashKey ^= AttackTables.zobristPieceKeys[62][12];
                    P.hashKey ^= AttackTables.zobristPieceKeys[62][6];
                    P.hashKey ^= AttackTables.zobristPieceKeys[61][8];
                    P.hashKey ^= AttackTables.zobristPieceKeys[61][6];
                }
                P.whitePieces ^= m << 56;
                P.hashKey ^= AttackTables.zobristPieceKeys[60][12];
                P.hashKey ^= AttackTables.zobristPieceKeys[60][6];
            }
            if (color == 1) {
                // Black castling clears 0x4 and 0x8 and keeps white's bits (& 0x3).
                P.castlingRights &= 0x3;
                long m = 240L;
                if (dst < src) {
                    m = 29L;
                    P.board[4] = (P.board[0] = 0);
                    P.board[2] = -6;
                    P.board[3] = -2;
                    P.blackRooks |= AttackTables.bitMask[3];
                    P.blackRooks &= AttackTables.notBitMask[0];
                    P.blackKingSquare = 2;
                    P.occupiedR90 ^= AttackTables.cornerMaskA[3];
                    P.occupiedR45 ^= AttackTables.cornerMaskB[3];
                    P.occupiedR315 ^= AttackTables.cornerMaskC[3];
                    // For black, key index 4 is the rook (-2 + 6) and 0 the king (-6 + 6).
                    P.hashKey ^= AttackTables.zobristPieceKeys[0][4];
                    P.hashKey ^= AttackTables.zobristPieceKeys[0][6];
                    P.hashKey ^= AttackTables.zobristPieceKeys[2][0];
                    P.hashKey ^= AttackTables.zobristPieceKeys[2][6];
                    P.hashKey ^= AttackTables.zobristPieceKeys[3][4];
                    P.hashKey ^= AttackTables.zobristPieceKeys[3][6];
                }
                else {
                    P.board[7] = (P.board[4] = 0);
                    P.board[6] = -6;
                    P.board[5] = -2;
                    P.blackRooks |= AttackTables.bitMask[5];
                    P.blackRooks &= AttackTables.notBitMask[7];
                    P.blackKingSquare = 6;
                    P.occupiedR90 ^= AttackTables.cornerMaskA[2];
                    P.occupiedR45 ^= AttackTables.cornerMaskB[2];
                    P.occupiedR315 ^= AttackTables.cornerMaskC[2];
                    P.hashKey ^= AttackTables.zobristPieceKeys[7][4];
                    P.hashKey ^= AttackTables.zobristPieceKeys[7][6];
                    P.hashKey ^= AttackTables.zobristPieceKeys[6][0];
                    P.hashKey ^= AttackTables.zobristPieceKeys[6][6];
                    P.hashKey ^= AttackTables.zobristPieceKeys[5][4];
                    P.hashKey ^= AttackTables.zobristPieceKeys[5][6];
                }
                // Black's back rank is squares 0..7, so the same 240 or 29 masks are used without
                // a shift.
                P.blackPieces ^= m;
                P.hashKey ^= AttackTables.zobristPieceKeys[4][0];
                P.hashKey ^= AttackTables.zobristPieceKeys[4][6];
            }
            P.occupied = (P.whitePieces | P.blackPieces);
            P.hashKey ^= AttackTables.zobristExtraKeys[P.castlingRights];
        }
        else if (promo != 0) {
            // px is the piece code read from mobilityWeight for the promotion field; white stores
            // px on the board and black stores -px, and the switches below accept 2, 3, 4 or 5.
            final int px = AttackTables.mobilityWeight[promo];
            P.board[src] = 0;
            if (color == 0) {
                P.whitePieces ^= mk;
                // The pawn leaves its set at src while mk moves the side's occupancy from src to
                // dst; the promoted piece is added to its own set below.
                P.whitePawns &= AttackTables.notBitMask[src];
                P.board[dst] = px;
                if (p2 != 0) {
                    P.blackPieces ^= bt;
                    switch (p2) {
                        case -4: {
                            P.blackBishops ^= bt;
                            P.blackMaterial -= 3;
                            break;
                        }
                        case -3: {
                            P.blackKnights ^= bt;
                            P.blackMaterial -= 3;
                            break;
                        }
                        case -2: {
                            P.blackRooks ^= bt;
                            P.blackMaterial -= 5;
                            break;
                        }
                        case -5: {
                            P.blackQueens ^= bt;
                            P.blackMaterial -= 9;
                            break;
                        }
                    }
                    n.next = p2;
                }
                switch (px) {
                    case 2: {
                        P.whiteRooks |= bt;
                        // Material changes by the net gain: a rook adds 4, knight or bishop 2 and
                        // queen 8 because the pawn that disappears is not subtracted separately.
                        P.whiteMaterial += 4;
                        break;
                    }
                    case 3: {
                        P.whiteKnights |= bt;
                        P.whiteMaterial += 2;
                        break;
                    }
                    case 4: {
                        P.whiteBishops |= bt;
                        P.whiteMaterial += 2;
                        break;
                    }
                    case 5: {
                        P.whiteQueens |= bt;
                        P.whiteMaterial += 8;
                        break;
                    }
                }
                // Removes the white pawn key (index 7) at src and adds the promoted piece key (px
                // + 6) at dst; the empty key at src and the captured or empty key at dst are
                // swapped after the colour branches.
                P.hashKey ^= AttackTables.zobristPieceKeys[src][7];
                P.hashKey ^= AttackTables.zobristPieceKeys[dst][px + 6];
            }
            if (color == 1) {
                P.blackPieces ^= mk;
                P.blackPawns &= AttackTables.notBitMask[src];
                P.board[dst] = -px;
                if (p2 != 0) {
                    P.whitePieces ^= bt;
                    switch (p2) {
                        case 3: {
                            P.whiteKnights ^= bt;
                            P.whiteMaterial -= 3;
                            break;
                        }
                        case 4: {
                            P.whiteBishops ^= bt;
                            P.whiteMaterial -= 3;
                            break;
                        }
                        case 2: {
                            P.whiteRooks ^= bt;
                            P.whiteMaterial -= 5;
                            break;
                        }
                        case 5: {
                            P.whiteQueens ^= bt;
                            P.whiteMaterial -= 9;
                            break;
                        }
                    }
                    n.next = p2;
                }
                switch (px) {
                    case 4: {
                        P.blackBishops |= bt;
                        P.blackMaterial += 2;
                        break;
                    }
                    case 3: {
                        P.blackKnights |= bt;
                        P.blackMaterial += 2;
                        break;
                    }
                    case 2: {
                        P.blackRooks |= bt;
                        P.blackMaterial += 4;
                        break;
                    }
                    case 5: {
                        P.blackQueens |= bt;
                        P.blackMaterial += 8;
                        break;
                    }
                }
                P.hashKey ^= AttackTables.zobristPieceKeys[src][5];
                // For black, index 5 is the black pawn and 6 - px equals -px + 6, the black piece
                // key.
                P.hashKey ^= AttackTables.zobristPieceKeys[dst][6 - px];
            }
            P.occupied = (P.whitePieces | P.blackPieces);
            P.occupiedR90 &= AttackTables.notBitAtRotated[src];
            P.occupiedR90 |= AttackTables.bitAtRotated[dst];
            P.occupiedR45 &= AttackTables.notBitAtFlipped[src];
            P.occupiedR45 |= AttackTables.bitAtFlipped[dst];
            P.occupiedR315 &= AttackTables.notBitAtMirrored[src];
            P.occupiedR315 |= AttackTables.bitAtMirrored[dst];
            P.hashKey ^= AttackTables.zobristPieceKeys[src][6];
            P.hashKey ^= AttackTables.zobristPieceKeys[dst][p2 + 6];
            // A promotion that captures a rook on its home corner drops that right too.
            switch (dst) {
                case 7: {
                    P.castlingRights &= 0xB;
                    break;
                }
                case 0: {
                    P.castlingRights &= 0x7;
                    break;
                }
                case 63: {
                    P.castlingRights &= 0xE;
                    break;
                }
                case 56: {
                    P.castlingRights &= 0xD;
                    break;
                }
            }
            P.hashKey ^= AttackTables.zobristExtraKeys[P.castlingRights];
        }
    }
    
    /**
     * Reverts a move made by makeMove. It needs the same move, the same Node and P exactly as
     * makeMove left it. Snapshot fields are copied back from n; bitboards, board squares and
     * material are reversed by XOR or by re-adding the captured piece recorded in n.next.
     */
    public static void unmakeMove(final Position P, final int move, final Node n)
    {
        final int src = move & 63;
        final int dst = move >>> 6 & 63;
        final int promo = move >>> 12 & 0x7;
        final boolean edgeSquareMove = isEdgeSquareMove(move);
        final boolean innerSquareMove = isInnerSquareMove(move);
        // p is the piece now on dst, the mover or its promoted form; s is the captured code; color
        // is the side that made the move because sideToMove was flipped by makeMove.
        final int p = P.board[dst];
        final int s = n.next;
        final int color = 1 - P.sideToMove;
        final long bt = AttackTables.bitMask[dst];
        final long mk = AttackTables.bitMask[src] | bt;
        // Rotated boards and hash come back from the snapshot, so none of the branches below needs
        // to touch them.
        P.enPassantSquare = n.index;
        P.sideToMove = color;
        P.castlingRights = n.count;
        P.occupiedR90 = n.low;
        P.occupiedR45 = n.high;
        P.occupiedR315 = n.mask;
        P.hashKey = n.value;
        if (!edgeSquareMove & promo == 0) {
            if (color == 0) {
                P.whitePieces ^= mk;
                switch (p) {
                    case 2: {
                        P.whiteRooks ^= mk;
                        break;
                    }
                    case 3: {
                        P.whiteKnights ^= mk;
                        break;
                    }
                    case 4: {
                        P.whiteBishops ^= mk;
                        break;
                    }
                    case 5: {
                        P.whiteQueens ^= mk;
                        break;
                    }
                    case 6: {
                        P.whiteKingSquare = src;
                        break;
                    }
                    case 1: {
                        P.whitePawns ^= mk;
                        break;
                    }
                }
                // Putting s on dst restores a captured piece, or 0 for a quiet move.
                P.board[dst] = s;
                P.board[src] = p;
                // For en passant, s is -1 although the pawn was never on dst, so the restore at
                // dst is skipped and done at dst + 8 instead.
                if (s != 0 && !innerSquareMove) {
                    P.blackPieces |= bt;
                    switch (s) {
                        case -5: {
                            P.blackQueens |= bt;
                            P.blackMaterial += 9;
                            break;
                        }
                        case -4: {
                            P.blackBishops |= bt;
                            P.blackMaterial += 3;
                            break;
                        }
                        case -3: {
                            P.blackKnights |= bt;
                            P.blackMaterial += 3;
                            break;
                        }
                        case -2: {
                            P.blackRooks |= bt;
                            P.blackMaterial += 5;
                            break;
                        }
                        case -1: {
                            P.blackPawns |= bt;
                            P.blackMaterial += 1;
                            break;
                        }
                    }
                }
                // Returns the taken pawn to dst + 8 and clears dst, which the board write above
                // had set to s = -1.
                if (innerSquareMove) {
                    P.blackPieces |= AttackTables.bitMask[dst + 8];
                    P.blackPawns |= AttackTables.bitMask[dst + 8];
                    P.board[dst + 8] = -1;
                    P.board[dst] = 0;
                    // Adds back pieceValue[1], where makeMove subtracted a literal 1.
                    P.blackMaterial += AttackTables.pieceValue[1];
                }
            }
            if (color == 1) {
                P.blackPieces ^= mk;
                switch (p) {
                    case -2: {
                        P.blackRooks ^= mk;
                        break;
                    }
                    case -3: {
                        P.blackKnights ^= mk;
                        break;
                    }
                    case -4: {
                        P.blackBishops ^= mk;
                        break;
                    }
                    case -5: {
                        P.blackQueens ^= mk;
                        break;
                    }
                    case -1: {
                        P.blackPawns ^= mk;
                        break;
                    }
                    case -6: {
                        P.blackKingSquare = src;
                        break;
                    }
                }
                P.board[dst] = s;
                P.board[src] = p;
                if (s != 0 && !innerSquareMove) {
                    P.whitePieces |= bt;
                    switch (s) {
                        case 3: {
                            P.whiteKnights |= bt;
                            P.whiteMaterial += 3;
                            break;
                        }
                        case 4: {
                            P.whiteBishops |= bt;
                            P.whiteMaterial += 3;
                            break;
                        }
                        case 2: {
                            P.whiteRooks |= bt;
                            P.whiteMaterial += 5;
                            break;
                        }
                        case 5: {
                            P.whiteQueens |= bt;
                            P.whiteMaterial += 9;
                            break;
                        }
                        case 1: {
                            P.whitePawns |= bt;
                            P.whiteMaterial += 1;
                            break;
                        }
                    }
                }
                if (innerSquareMove) {
                    P.whitePieces |= AttackTables.bitMask[dst - 8];
                    P.whitePawns |= AttackTables.bitMask[dst - 8];
                    P.board[dst - 8] = 1;
                    P.board[dst] = 0;
                    P.whiteMaterial += AttackTables.pieceValue[1];
                }
            }
            // Occupancy is rebuilt from the colour sets because makeMove saved no copy of it.
            P.occupied = (P.whitePieces | P.blackPieces);
        }
        else if (edgeSquareMove) {
            if (color == 0) {
                long m;
                // The king always returns to 60; XOR with the same 240 or 29 mask makeMove used
                // flips the four squares back.
                P.whiteKingSquare = 60;
                if (dst < src) {
                    P.board[56] = 2;
                    P.board[60] = 6;
                    P.board[59] = (P.board[58] = 0);
                    P.whiteRooks &= AttackTables.notBitMask[59];
                    P.whiteRooks |= AttackTables.bitMask[56];
                    m = 29L;
                }
                else {
                    P.board[60] = 6;
                    P.board[63] = 2;
                    P.board[62] = (P.board[61] = 0);
                    P.whiteRooks &= AttackTables.notBitMask[61];
                    P.whiteRooks |= AttackTables.bitMask[63];
                    m = 240L;
                }
                P.whitePieces ^= m << 56;
            }
            if (color == 1) {
                long m;
                // The black king returns to 4, and the unshifted masks undo black's castle on
                // squares 0..7.
                P.blackKingSquare = 4;
                if (dst < src) {
                    P.board[4] = -6;
                    P.board[0] = -2;
                    P.board[3] = (P.board[2] = 0);
                    P.blackRooks &= AttackTables.notBitMask[3];
                    P.blackRooks |= AttackTables.bitMask[0];
                    m = 29L;
                }
                else {
                    P.board[4] = -6;
                    P.board[7] = -2;
                    P.board[6] = (P.board[5] = 0);
                    P.blackRooks &= AttackTables.notBitMask[5];
                    P.blackRooks |= AttackTables.bitMask[7];
                    m = 240L;
                }
                P.blackPieces ^= m;
            }
            P.occupied = (P.whitePieces | P.blackPieces);
        }
        else if (promo != 0) {
            // abs turns the promoted piece on dst into one code for both colours, so one switch
            // per side removes it and subtracts the net gain added by makeMove.
            final int pn = MathUtil.abs(p);
            P.board[dst] = s;
            if (color == 0) {
                P.whitePieces ^= mk;
                P.whitePawns |= AttackTables.bitMask[src];
                P.board[src] = 1;
                if (s != 0) {
                    P.blackPieces |= bt;
                    switch (s) {
                        case -2: {
                            P.blackRooks |= bt;
                            P.blackMaterial += 5;
                            break;
                        }
                        case -5: {
                            P.blackQueens |= bt;
                            P.blackMaterial += 9;
                            break;
                        }
                        case -4: {
                            P.blackBishops |= bt;
                            P.blackMaterial += 3;
                            break;
                        }
                        case -3: {
                            P.blackKnights |= bt;
                            P.blackMaterial += 3;
                            break;
                        }
                    }
                }
                switch (pn) {
                    case 2: {
                        P.whiteRooks &= ~bt;
                        P.whiteMaterial -= 4;
                        break;
                    }
                    case 3: {
                        P.whiteKnights &= ~bt;
                        P.whiteMaterial -= 2;
                        break;
                    }
                    case 4: {
                        P.whiteBishops &= ~bt;
                        P.whiteMaterial -= 2;
                        break;
                    }
                    case 5: {
                        P.whiteQueens &= ~bt;
                        P.whiteMaterial -= 8;
                        break;
                    }
                }
            }
            if (color == 1) {
                P.blackPieces ^= mk;
                P.blackPawns |= AttackTables.bitMask[src];
                P.board[src] = -1;
                if (s != 0) {
                    P.whitePieces |= bt;
                    switch (s) {
                        case 2: {
                            P.whiteRooks |= bt;
                            P.whiteMaterial += 5;
                            break;
                        }
                        case 3: {
                            P.whiteKnights |= bt;
                            P.whiteMaterial += 3;
                            break;
                        }
                        case 4: {
                            P.whiteBishops |= bt;
                            P.whiteMaterial += 3;
                            break;
                        }
                        case 5: {
                            P.whiteQueens |= bt;
                            P.whiteMaterial += 9;
                            break;
                        }
                    }
                }
                switch (pn) {
                    case 2: {
                        P.blackRooks &= ~bt;
                        P.blackMaterial -= 4;
                        break;
                    }
                    case 5: {
                        P.blackQueens &= ~bt;
                        P.blackMaterial -= 8;
                        break;
                    }
                    case 4: {
                        P.blackBishops &= ~bt;
                        P.blackMaterial -= 2;
                        break;
                    }
                    case 3: {
                        P.blackKnights &= ~bt;
                        P.blackMaterial -= 2;
                        break;
                    }
                }
            }
            P.occupied = (P.whitePieces | P.blackPieces);
        }
    }
    
    /**
     * Type 1 moves the king toward higher indices and type 2 toward lower. The right tested is bit
     * color * 2 + type - 1, which is 0x1 or 0x2 for white and 0x4 or 0x8 for black. Returns 0 if
     * any test fails; otherwise pushes the flagged move onto GameState and returns 2.
     */
    public static int tryCastling(final Position P, final int type)
    {
        final int color = P.sideToMove;
        // Shift binds after the additions. Example: black (1) with type 2 tests 1 << (2 + 2 - 1) =
        // 8, white with type 1 tests 1 << 0 = 1.
        if ((P.castlingRights & 1 << (color << 1) + type - 1) == 0x0) {
            return 0;
        }
        // A nonzero attackLevel for the side to move rejects castling before anything else is
        // probed.
        if (AttackChecker.attackLevel(P, P.sideToMove) != 0) {
            return 0;
        }
        int z = 0;
        if (color == 0) {
            z = P.whiteKingSquare;
        }
        else {
            z = P.blackKingSquare;
        }
        int inc = 0;
        if (type == 2) {
            inc = -1;
        }
        else {
            inc = 1;
        }
        // 96 = squares 5 and 6 and 14 = squares 1, 2 and 3, shifted by 56 for white to 61, 62 or
        // 57, 58, 59; any piece on them blocks castling.
        long b = (type != 2) ? 96L : 14L;
        b <<= ((color == 0) ? 56 : 0);
        if (((P.occupied & b)) != 0x0L) {
            return 0;
        }
        // Probing steps the king one and then two squares as plain moves, reads attackLevel for
        // the side that moved and undoes each step. Example: white type 1 from 60 probes 61 and
        // 62. The occupancy check above ensures these steps never capture.
        final Node n = new Node();
        for (int a = 1; a < 3; ++a) {
            final int k = z + inc * a;
            final int move = z + (k << 6);
            makeMove(P, move, n);
            final int u = AttackChecker.attackLevel(P, 1 - P.sideToMove);
            unmakeMove(P, move, n);
            if (u != 0) {
                return 0;
            }
        }
        // When GameState.depth equals 999, castling passes every test but still returns 0 and
        // pushes nothing.
        if (GameState.depth == 999) {
            return 0;
        }
        int m = 0;
        // Moves follow the encoding: 3772 = 60 + (58 << 6), 4028 = 60 + (62 << 6), 132 = 4 + (2 <<
        // 6), 388 = 4 + (6 << 6); the 0x8000 flag is added next so makeMove takes the castling
        // branch.
        if (color == 0 && type == 2) {
            m = 3772;
        }
        else if (color == 0 && type == 1) {
            m = 4028;
        }
        else if (color == 1 && type == 2) {
            m = 132;
        }
        else {
            m = 388;
        }
        m |= 0x8000;
        GameState.push(m);
        return 2;
    }
    
    /**
     * Returns false if the mover is attacked now or after the king steps to any square from src
     * toward dst, dst included. Example: white queenside 60 to 58 probes 59 and 58, so square 57
     * is never tested. Each step is a plain king move undone before the next.
     */
    public static boolean isKingPathSafe(final Position P, final int move)
    {
        final int dst = move >>> 6 & 63;
        final int src = move & 63;
        if (AttackChecker.attackLevel(P, P.sideToMove) != 0) {
            return false;
        }
        final Node n = new Node();
        if (dst < src) {
            for (int i = src - 1; i >= dst; --i) {
                final int k = src + (i << 6);
                makeMove(P, k, n);
                final int u = AttackChecker.attackLevel(P, 1 - P.sideToMove);
                unmakeMove(P, k, n);
                if (u != 0) {
                    return false;
                }
            }
        }
        else {
            for (int i = src + 1; i <= dst; ++i) {
                final int k = src + (i << 6);
                makeMove(P, k, n);
                final int u = AttackChecker.attackLevel(P, 1 - P.sideToMove);
                unmakeMove(P, k, n);
                if (u != 0) {
                    return false;
                }
            }
        }
        return true;
    }
    
    public static int perft(final Position P, final int depth, final int ply)
    {
        // Each call allocates its own list of 128 entries; a position producing more moves would
        // throw ArrayIndexOutOfBoundsException inside generateMoves.
        final int[] stack = new int[128];
        int cnt = 0;
        // One Node serves every move at this level because each makeMove is undone before the
        // next; deeper levels create their own Node.
        final Node n = new Node();
        final int B = generateMoves(P, P.sideToMove, stack);
        int i = 0;
        while (i < B) {
            // Castling moves whose king path fails isKingPathSafe are skipped without being made;
            // every other move is made and kept only if attackLevel is 0 for the side that moved.
            if (isEdgeSquareMove(stack[i]) && !isKingPathSafe(P, stack[i])) {
                ++i;
            }
            else {
                makeMove(P, stack[i], n);
                final int u = AttackChecker.attackLevel(P, 1 - P.sideToMove);
                if (u == 0) {
                    // Depth 1 or less counts each legal move as one leaf, so depth 0 returns the
                    // same count as depth 1.
                    if (depth > 1) {
                        cnt += perft(P, depth - 1, ply + 1);
                    }
                    else {
                        ++cnt;
                    }
                }
                // Every made move is undone whether legal or not, so P is back in its starting
                // state before the next list entry.
                unmakeMove(P, stack[i], n);
                ++i;
            }
        }
        return cnt;
    }
    
    /**
     * Returns the union of diagonal and straight reach from square i using the same lookups as
     * queen generation; own pieces are not masked out.
     */
    public static long computeAttacks(final Position P, final int i)
    {
        long b = 0L;
        b |= (AttackTables.diagonalAttacks[i][(int)((P.occupiedR45 >>> AttackTables.triangularNumbers[i] & AttackTables.rankBitsMask[i]) & 0xFFFFL)] | AttackTables.antiDiagonalAttacks[i][(int)((P.occupiedR315 >>> AttackTables.invTriangularNumbers[i] & AttackTables.fileBitsMask[i]) & 0xFFFFL)]);
        b |= (AttackTables.rankAttacks[i][(int)((P.occupied & AttackTables.rankMask[i >>> 3]) >>> (i >>> 3 << 3) & 0xFFFFL)] | AttackTables.fileAttacks[i][(int)((P.occupiedR90 & AttackTables.rankMask[i & 0x7]) >>> ((i & 0x7) << 3) & 0xFFFFL)]);
        return b;
    }
    
    /**
     * Returns only the diagonal reach from square i, the bishop part of computeAttacks.
     */
    public static long computeLookupAttacks(final Position P, final int i)
    {
        long b = 0L;
        b |= (AttackTables.diagonalAttacks[i][(int)((P.occupiedR45 >>> AttackTables.triangularNumbers[i] & AttackTables.rankBitsMask[i]) & 0xFFFFL)] | AttackTables.antiDiagonalAttacks[i][(int)((P.occupiedR315 >>> AttackTables.invTriangularNumbers[i] & AttackTables.fileBitsMask[i]) & 0xFFFFL)]);
        return b;
    }
    
    // The arguments are not used; the buffer always starts with 64 slots and grows by 50%.
    public AttackGen(final int capacity, final int growthPercent)
    {
        this.initialCapacity = 64;
        Application._allocBlock(this, 64, false);
        this.growthPercent = 50;
    }
    
    /**
     * Empties the buffer; the array is reallocated only when capacity has drifted from
     * initialCapacity, so a buffer that never grew keeps its block.
     */
    public void reset()
    {
        this.size = 0;
        if (this.capacity != this.initialCapacity) {
            Application._allocBlock(this, this.initialCapacity, false);
        }
    }
    
    /**
     * Grows by growthPercent of the current capacity before writing. Example: 64 grows to 64 + 64
     * * 50 / 100 = 96; for capacity 1, 1 + 1 * 50 / 100 = 1 equals capacity, so n + 1 = 2 is used
     * to guarantee progress.
     */
    public void add(final long o)
    {
        if (this.size >= this.capacity) {
            final int n = this.capacity + this.capacity * this.growthPercent / 100;
            Application._allocBlock(this, (n == this.capacity) ? (n + 1) : n, true);
        }
        this.values[this.offset + this.size] = o;
        ++this.size;
    }
    
    /**
     * Shifts the elements after index one place left and shrinks size. index must be below size:
     * the last element copies zero items, while index == size gives length -1 and System.arraycopy
     * throws IndexOutOfBoundsException.
     */
    public void removeAt(final int index)
    {
        System.arraycopy(this.values, this.offset + index + 1, this.values, this.offset + index, this.size - (index + 1));
        --this.size;
    }
}
