/*
 * Scores individual pieces of a chess position for the evaluation. Each public method takes a
 * square (0–63, rank = sq >>> 3, file = sq & 7), a Position and a side (0 for the white bitboards,
 * 1 for the black ones) and returns a bonus in that side's favour. The terms are built from
 * bitboard masks in AttackTables, per-square attack counters reached through pawnStructure, and
 * the shared static ChessSearch.attackMap. Side 0 pawns advance toward lower indices (sq - 8) and
 * side 1 pawns toward higher ones, so most blocks appear twice with mirrored masks.
 * scoreAdjacentPawns is a shared helper used by the rook, knight and queen terms. scoreCandidate
 * also writes flag[0] and ChessSearch.excludedMask and briefly changes pos.sideToMove.
 */
package unnamed;

import static unnamed.AttackTables.*;

import com.omnigsoft.minifc.miniawt.Move;
import com.omnigsoft.minifc.miniawt.MathUtil;

/**
 * Holds only static methods and no fields, so every call reads its inputs from the Position and
 * the static tables and nothing carries over between calls, apart from what scoreCandidate writes.
 */
public final class MoveScorer {

    /**
     * Turns negative values into 0. scoreCandidate uses it so a pawn the enemy king is nearer to
     * still keeps the base of (2 + 0) << 2 = 8 from its king-race term.
     */
    private static int clampToZero(final int score) {
        return Math.max(0, score);
    }

    /**
     * Sums isolated, doubled, passed, weak and backward pawn terms, then adds five points per unit
     * of attack balance on the square through Penalty.min(balance, 2), where balance is own
     * attackers minus enemy attackers. Pawns whose bit is set in ChessSearch.attackMap are handled
     * as passed, so that map has to describe this same position.
     */
    public static int scorePawn(final int sq, final Position pos, final int side) {

        final int file = sq & 7;
        // The attack counters are indexed through pawnStructure, not by the raw square; every
        // counter lookup in this class goes through this mapping.
        final int index = pawnStructure[sq];
        final int balance;

        int move = 0;
        boolean isolated = false;
        boolean passed = false;
        boolean weak = false;

        // The side 0 and side 1 branches mirror each other. Side 0 uses fileBelowMask as "ahead"
        // and sq - 8 as the stop square; side 1 uses fileAboveMask and sq + 8.
        if (side == 0) {
            balance = pos.whiteAttacks[index] - pos.blackAttacks[index];

            // no own pawns on the neighbouring files
            if (0 == (bitMask[sq] & ChessSearch.attackMap) && (file == 0 || 0 == (pos.whitePawns & fileMask[file - 1]))
                    && (file == 7 || 0 == (pos.whitePawns & fileMask[file + 1]))) {

                // Isolation is only charged when the pawn is not in attackMap. A pawn on file 0 or
                // 7 needs just its one existing neighbour file to be free of own pawns. The -18
                // grows by another 10 if the pawn is also doubled.
                isolated = true;
                move -= 18;

            } else if (0 != (antiDiagonalNeighbours[sq] & pos.whitePawns)) {
                // Plain assignment rather than += gives the same result here, because move is
                // still 0 whenever the isolated branch was not taken.
                move = rookMobility[sq >>> 3];
            }

            // another own pawn ahead on the same file
            if (0 != (pos.whitePawns & fileBelowMask[sq])) {

                // The doubled-pawn penalty starts from kingDistanceTable at the global
                // BoardMoves.counter and is halved once for each neighbouring file with enemy
                // pawns ahead. A base of 16 becomes 8 with one such file and 4 with both.
                int penalty = kingDistanceTable[BoardMoves.counter];
                if (file > 0 && 0 != (fileBelowMask[sq - 1] & pos.blackPawns)) penalty >>= 1;
                if (file < 7 && 0 != (fileBelowMask[sq + 1] & pos.blackPawns)) penalty >>= 1;
                move -= penalty;

                if (isolated) move -= 10;
                // An enemy pawn also ahead on the same file costs 12 more on top of the halved
                // penalty.
                if (0 != (pos.blackPawns & fileBelowMask[sq])) move -= 12;
            }

            if (0 != (bitMask[sq] & ChessSearch.attackMap)) {

                // An undefended passed pawn weighs the king race four times as much as a defended
                // one.
                final int factor = (pos.whiteAttacks[index] != 0) ? 1 : 4;

                if (pos.phase >= 3) {
                    // Enemy king 5 squares away and own king 2 away gives (5 - 2) * 4 = 12 for an
                    // undefended pawn. The same term is added again below when the enemy has no
                    // rooks or queens, so it can count twice.
                    move += (squareDistance[sq][pos.blackKingSquare] - squareDistance[sq][pos.whiteKingSquare]) * factor;
                }

                if (0 == (pos.blackQueens | pos.blackRooks)) {
                    move += (squareDistance[sq][pos.blackKingSquare] - squareDistance[sq][pos.whiteKingSquare]) * factor;
                }

                // An enemy rook or queen anywhere on the file costs 5. Otherwise any enemy piece
                // ahead costs 4. Either case marks the pawn weak, which affects the backward test
                // below.
                if (0 != (fileMask[file] & (pos.blackRooks | pos.blackQueens))) {
                    move -= 5;
                    weak = true;
                } else if (0 != (fileBelowMask[sq] & pos.blackPieces)) {
                    move -= 4;
                    weak = true;
                }
                passed = true;

            } else if (sq < 48 && balance < 2) {
                switch (balance) {
                    case 1:
                        if (0 == (diagonalRays[sq] & pos.whitePawns)) {
                            move -= pieceSquareHalf[pos.phase][sq];
                        }
                        break;

                    default:
                        if (0 == (diagonalRays[sq] & pos.whitePawns)) {
                            move -= pieceSquareOpening[pos.phase][sq];
                        }
                        break;
                }
            }

            // Marks the pawn weak when its stop square holds board value -1, or when more enemy
            // pawns than own pawns bear on the stop square through the two ray masks. The index sq
            // - 8 needs sq >= 8 for side 0.
            if (pos.board[sq - 8] == -1
                    || BitUtil.bitCount(antiDiagonalRays[sq - 8] & pos.blackPawns) > BitUtil.bitCount(diagonalRays[sq - 8] & pos.whitePawns)) {

                weak = true;
                move -= 4;
            }

        } else {
            // Mirror of the side 0 branch: the balance is taken from side 1's counters.
            balance = pos.blackAttacks[index] - pos.whiteAttacks[index];

            if (0 == (bitMask[sq] & ChessSearch.attackMap) && (file == 0 || 0 == (pos.blackPawns & fileMask[file - 1]))
                    && (file == 7 || 0 == (pos.blackPawns & fileMask[file + 1]))) {

                isolated = true;
                move -= 18;

            } else if (0 != (diagonalNeighbours[sq] & pos.blackPawns)) {
                // Ranks are flipped (7 - rank) so both sides read rookMobility from their own
                // perspective.
                move = rookMobility[7 - (sq >>> 3)];
            }

            if (0 != (pos.blackPawns & fileAboveMask[sq])) {

                int penalty = kingDistanceTable[BoardMoves.counter];
                if (file > 0 && 0 != (fileAboveMask[sq - 1] & pos.whitePawns)) penalty >>= 1;
                if (file < 7 && 0 != (fileAboveMask[sq + 1] & pos.whitePawns)) penalty >>= 1;
                move -= penalty;

                if (isolated) move -= 10;
                if (0 != (pos.whitePawns & fileAboveMask[sq])) move -= 12;
            }

            if (0 != (bitMask[sq] & ChessSearch.attackMap)) {

                final int factor = (pos.blackAttacks[index] != 0) ? 1 : 4;

                if (pos.phase >= 3) {
                    move += (squareDistance[sq][pos.whiteKingSquare] - squareDistance[sq][pos.blackKingSquare]) * factor;
                }

                if (0 == (pos.whiteQueens | pos.whiteRooks)) {
                    move += (squareDistance[sq][pos.whiteKingSquare] - squareDistance[sq][pos.blackKingSquare]) * factor;
                }

                if (0 != (fileMask[file] & (pos.whiteRooks | pos.whiteQueens))) {
                    move -= 5;
                    weak = true;
                } else if (0 != (fileAboveMask[sq] & pos.whitePieces)) {
                    move -= 4;
                    weak = true;
                }
                passed = true;

            } else if (sq > 15 && balance < 2) {
                switch (balance) {
                    case 1:
                        if (0 == (antiDiagonalRays[sq] & pos.blackPawns)) {
                            move -= pieceSquareHalf[pos.phase][flipRankIndex[sq]];
                        }
                        break;
                    default:
                        if (0 == (antiDiagonalRays[sq] & pos.blackPawns)) {
                            move -= pieceSquareOpening[pos.phase][flipRankIndex[sq]];
                        }
                        break;
                }
            }

            // The stop square is sq + 8 here and the ray roles swap. This needs sq <= 55 for side
            // 1.
            if (pos.board[sq + 8] == 1
                    || BitUtil.bitCount(diagonalRays[sq + 8] & pos.whitePawns) > BitUtil.bitCount(antiDiagonalRays[sq + 8] & pos.blackPawns)) {

                weak = true;
                move -= 4;
            }
        }

        // The backward-pawn test covers only pawns that are neither isolated nor passed. Every
        // break out of the labelled block sets penalty to 0 and skips the table. Otherwise shape
        // starts at 6, loses points per condition, and a positive result indexes
        // passedPawnBonus[shape][file]. Example: a side 0 pawn on square 40 that is not weak and
        // meets no other condition reaches shape 6 - 4 = 2 and reads passedPawnBonus[2][0].
        if (!isolated && !passed) {
            int shape = 6;
            boolean blocker = false;
            int penalty;

            backward: {
                if (side == 0) {

                    // Side 0 pawns on indices below 32 and pawns with an own pawn in diagonalRays
                    // are never backward.
                    if (sq < 32) {
                        penalty = 0;
                        break backward;
                    }
                    if (0 != (diagonalRays[sq] & pos.whitePawns)) {
                        penalty = 0;
                        break backward;
                    }
                    // Shifting the ray mask left by 8 moves it one rank toward higher indices. If
                    // the diagonal squares are empty and own pawns stand on that shifted pattern,
                    // shape drops by 4.
                    if (0 == (diagonalRays[sq] & pos.occupied) && 0 != ((diagonalRays[sq] << 8) & pos.whitePawns)) {
                        shape -= 4;
                    }
                    if (0 != (fileBelowMask[sq] & pos.blackPawns)) shape -= 2;

                    if (0 != (sideNeighbours[sq] & pos.whitePawns)) {
                        shape--;
                        blocker = true;
                    }

                    // A pawn that is not weak but has an own pawn beside it is exempt. A non-weak
                    // pawn without one loses 4 from shape.
                    if (!weak) {
                        if (blocker) {
                            penalty = 0;
                            break backward;
                        }
                        shape -= 4;
                    }

                    // Only for indices 48 and up: shape drops by 3 when neither of the two squares
                    // ahead has Move.fromCost equal to 1 and an own pawn lies in antiDiagonalRays.
                    if (sq >= 48 && Move.fromCost(pos.board[sq - 8]) != 1
                            && Move.fromCost(pos.board[sq - 16]) != 1 && 0 != (antiDiagonalRays[sq] & pos.whitePawns)) {
                        shape -= 3;
                    }
                } else {

                    // Mirror tests for side 1: indices above 31 and pawns with an own pawn in
                    // antiDiagonalRays are exempt, and the shifted mask moves toward lower
                    // indices.
                    if (sq > 31) {
                        penalty = 0;
                        break backward;
                    }
                    if (0 != (antiDiagonalRays[sq] & pos.blackPawns)) {
                        penalty = 0;
                        break backward;
                    }
                    if (0 == (antiDiagonalRays[sq] & pos.occupied) && 0 != ((antiDiagonalRays[sq] >>> 8) & pos.blackPawns)) {
                        shape -= 4;
                    }
                    if (0 != (fileAboveMask[sq] & pos.whitePawns)) shape -= 2;

                    if (0 != (sideNeighbours[sq] & pos.blackPawns)) {
                        shape--;
                        blocker = true;
                    }

                    if (!weak) {
                        if (blocker) {
                            penalty = 0;
                            break backward;
                        }
                        shape -= 4;
                    }

                    // Side 1 counterpart of the last shape step, limited to indices 15 and below.
                    if (sq <= 15 && Move.fromCost(pos.board[sq + 8]) != 1
                            && Move.fromCost(pos.board[sq + 16]) != 1 && 0 != (diagonalRays[sq] & pos.blackPawns)) {
                        shape -= 3;
                    }
                }

                // Shape can fall below 0 after several deductions. Any value of 0 or less means no
                // penalty, so only rows 1 to 6 of passedPawnBonus are ever read.
                if (shape <= 0) {
                    penalty = 0;
                } else {
                    penalty = passedPawnBonus[shape][sq & 7];
                }
            }

            if (penalty != 0) {
                move -= penalty;
            }
        }

        return move + 5 * Penalty.min(balance, 2);
    }

    /**
     * Adds rook terms: a rank bonus before phase 5, open and half-open files, nearness to the
     * enemy king's file, being shut in by its own king, rank mobility, doubled rooks, line pins
     * against the own king or queen, adjacent-pawn threats, a phase 0 rank penalty, and a penalty
     * when no useful square can be reached.
     */
    public static int scoreRook(final int sq, final Position pos, final int side) {

        int relative = sq;
        final int file = sq & 7;
        final int rank = sq >>> 3;

        int move = 0;

        if (side == 1) {
            // relative maps side 1 squares onto side 0 orientation, so relative >>> 3 == 1 means
            // the same rank for both sides.
            relative = flipRankIndex[sq];
        }

        if ((relative >>> 3 == 1) && (pos.phase < 5)) move += 16;

        // pawnShieldBonus is indexed by the global BoardMoves.counter, not by the square, so every
        // rook gets the same amount.
        move += pawnShieldBonus[BoardMoves.counter];

        // Extracts the 8 occupancy bits of the rook's rank (bits rank*8 to rank*8+7) to index
        // rankAttacks. The file uses occupiedR90 in the same way, which only works if that
        // bitboard keeps each file in one byte. For rank 7 this reads bits 56..63.
        final long rankBits = pos.occupied >>> (rank << 3) & 0xffL;
        final long rankMoves = rankAttacks[sq][(int) rankBits];
        final long fileBits = pos.occupiedR90 >>> (file << 3) & 0xffL;
        final long fileMoves = fileAttacks[sq][(int) fileBits];

        if (side == 0) {

            // An own pawn that is in attackMap, ahead on the file and reached by the rook's file
            // attacks gives 14.
            if (0 != (pos.whitePawns & ChessSearch.attackMap & fileBelowMask[sq] & fileMoves)) {

                move += 14;

            } else if (0 == (pos.whitePawns & fileBelowMask[sq])) {
                // With no own pawn ahead, the rook earns 4, plus 6 if the file has no enemy pieces
                // at all or 4 if it has no enemy rook or queen. Standing on the enemy king's file
                // adds 4 and being within one file adds 4 more, so the king's own file gets 8.
                move += 4;
                if (0 == (fileMask[file] & pos.blackPieces)) {
                    move += 6;
                } else if (0 == (fileMask[file] & (pos.blackQueens | pos.blackRooks))) {
                    move += 4;
                }
                if (file == (pos.blackKingSquare & 7)) move += 4;
                if (MathUtil.abs(file - (pos.blackKingSquare & 7)) < 2) move += 4;
            } else if (rank == 7 && pos.board[sq - 8] == 1) {
                // On rank 7 with board value 1 directly ahead, the rook loses 3.
                move -= 3;
            }

            if (pos.phase <= 3 && rank == 7 && pos.whiteKingSquare >= 56
                    && ((file > 5 && pos.whiteKingSquare > 60 && (pos.whiteKingSquare & 7) < file)
                    || (file < 2 && pos.whiteKingSquare < 59 && (pos.whiteKingSquare & 7) > file))) {

                // The rook is shut in by its own king on rank 7 before phase 4: either on files
                // 6–7 with the king on 61–63 to its left, or on files 0–1 with the king on 56–58
                // to its right. This costs 8, and 8 more when the square in front of the rook is
                // occupied.
                move -= 8;
                if (pos.board[sq - 8] != 0) move -= 8;
            }
        } else {

            if (0 != (pos.blackPawns & ChessSearch.attackMap & fileAboveMask[sq] & fileMoves)) {

                move += 14;

            } else if (0 == (pos.blackPawns & fileAboveMask[sq])) {
                move += 4;
                if (0 == (fileMask[file] & pos.whitePieces)) {
                    move += 6;
                } else if (0 == (fileMask[file] & (pos.whiteQueens | pos.whiteRooks))) {
                    move += 4;
                }
                if (file == (pos.whiteKingSquare & 7)) move += 4;
                if (MathUtil.abs(file - (pos.whiteKingSquare & 7)) < 2) move += 4;
            } else if (rank == 0 && pos.board[sq + 8] == -1) {
                move -= 3;
            }

            if (pos.phase <= 3 && rank == 0 && pos.blackKingSquare <= 7
                    && ((file > 5 && pos.blackKingSquare > 4 && (pos.blackKingSquare & 7) < file)
                    || (file < 2 && pos.blackKingSquare < 3 && (pos.blackKingSquare & 7) > file))) {

                move -= 8;
                if (pos.board[sq + 8] != 0) move -= 8;
            }
        }

        // Rank mobility counts reachable rank squares other than both kings' squares. Fewer than 3
        // adds a further -3, so 2 free squares give a net -1.
        final int freeSquares = BitUtil.bitCount(rankMoves & (notBitMask[pos.whiteKingSquare] & notBitMask[pos.blackKingSquare]));

        move += freeSquares;

        if (freeSquares < 3) move -= 3;

        // Another own rook seen along the rank gives 5. Along the file it gives 8, plus 8 more
        // when no enemy pawn stands ahead on the file.
        if (side == 0 && 0 != (rankMoves & pos.whiteRooks)) {
            move += 5;
        }
        if (side == 1 && 0 != (rankMoves & pos.blackRooks)) {
            move += 5;
        }

        if (side == 0 && 0 != (fileMoves & pos.whiteRooks)) {

            move += 8;
            if (0 == (fileBelowMask[sq] & pos.blackPawns)) move += 8;
        }
        if (side == 1 && 0 != (fileMoves & pos.blackRooks)) {

            move += 8;
            if (0 == (fileAboveMask[sq] & pos.whitePawns)) move += 8;
        }

        // Only the diagonal and anti-diagonal parts of this lookup are used, through the masks
        // below.
        final long diagonals = AttackGen.computeLookupAttacks(pos, sq);

        if (side == 0) {

            // own king or queen and an enemy piece on the same line

            if (0 != (rankMoves & (bitMask[pos.whiteKingSquare] | pos.whiteQueens)) && 0 != (rankMoves & pos.blackRooks)) {
                // Each line that holds both the own king or queen and an enemy slider costs 12, up
                // to 48 in total. The rank and file checks consider enemy rooks only; the diagonal
                // checks consider bishops and queens.
                move -= 12;
            }
            if (0 != (fileMoves & (bitMask[pos.whiteKingSquare] | pos.whiteQueens)) && 0 != (fileMoves & pos.blackRooks)) {
                move -= 12;
            }
            if (0 != (diagonals & diagonalMask[sq] & (bitMask[pos.whiteKingSquare] | pos.whiteQueens))
                    && 0 != (diagonals & diagonalMask[sq] & (pos.blackBishops | pos.blackQueens))) {
                move -= 12;
            }
            if (0 != (diagonals & antiDiagonalMask[sq] & (bitMask[pos.whiteKingSquare] | pos.whiteQueens))
                    && 0 != (diagonals & antiDiagonalMask[sq] & (pos.blackBishops | pos.blackQueens))) {
                move -= 12;
            }

        } else {
            if (0 != (rankMoves & (bitMask[pos.blackKingSquare] | pos.blackQueens)) && 0 != (rankMoves & pos.whiteRooks)) {
                move -= 12;
            }
            if (0 != (fileMoves & (bitMask[pos.blackKingSquare] | pos.blackQueens)) && 0 != (fileMoves & pos.whiteRooks)) {
                move -= 12;
            }
            if (0 != (diagonals & diagonalMask[sq] & (bitMask[pos.blackKingSquare] | pos.blackQueens))
                    && 0 != (diagonals & diagonalMask[sq] & (pos.whiteBishops | pos.whiteQueens))) {
                move -= 12;
            }
            if (0 != (diagonals & antiDiagonalMask[sq] & (bitMask[pos.blackKingSquare] | pos.blackQueens))
                    && 0 != (diagonals & antiDiagonalMask[sq] & (pos.whiteBishops | pos.whiteQueens))) {
                move -= 12;
            }
        }

        // Subtracts the threat of enemy pawns that can reach a square attacking the rook, taken
        // from scoreAdjacentPawns.
        move -= scoreAdjacentPawns(sq, pos, side);

        // Only in phase 0, a rook off relative rank 7 loses 4 per rank. At relative rank 5 this is
        // (7 - 5) << 2 = 8.
        if (pos.phase == 0 && (relative >>> 3) != 7) move -= ((7 - (relative >>> 3)) << 2);

        long reach;
        // The trapped test runs only when the rook reaches no own non-pawn piece. Otherwise reach
        // stays non-zero and no penalty applies.
        final long moves = reach = rankMoves | fileMoves;

        if (side == 0) {

            if (0 == (reach & pos.whitePieces & ~pos.whitePawns)) {

                reach &= ~pos.whitePieces;
                // Scans the reachable non-own squares lowest first and stops at the first one that
                // is either unattacked by the enemy or has a non-negative exchange, and from which
                // rookAttacks and kingAttackMask still meet a square that is not an own pawn, not
                // already reached and not the rook's own square. When no square passes, the loop
                // clears reach to 0.
                for (; reach != 0; reach &= (reach - 1)) {
                    final int target = BitUtil.lowestBitIndex(reach);

                    if ((pos.blackAttacks[pawnStructure[target]] == 0
                            || BoardMoves.exchangeValue(pos, sq, target, 0) >= 0)
                            && 0 != (rookAttacks[target] & kingAttackMask[target] & ~pos.whitePawns & ~moves & notBitMask[sq])) {
                        break;
                    }
                }
            }

        } else if (0 == (reach & pos.blackPieces & ~pos.blackPawns)) {

            reach &= ~pos.blackPieces;
            for (; reach != 0; reach &= (reach - 1)) {
                final int target = BitUtil.lowestBitIndex(reach);

                if ((pos.whiteAttacks[pawnStructure[target]] == 0
                        || BoardMoves.exchangeValue(pos, sq, target, 0) >= 0)
                        && 0 != (rookAttacks[target] & kingAttackMask[target] & ~pos.blackPawns & ~moves & notBitMask[sq])) {
                    break;
                }
            }
        }

        // no useful square left to go to
        if (reach == 0) {
            // A rook that reaches nothing at all also ends with reach 0 and pays this phase-based
            // amount.
            move -= materialThreshold[pos.phase];
        }

        return move;
    }

    /**
     * Knight terms: low total material, distance to the enemy king, two blocking-square checks,
     * early-phase rank penalties, line pins, the lack of a safe move square, adjacent pawn
     * threats, and an outpost bonus for squares covered by own pawns.
     */
    public static int scoreKnight(final int sq, final Position pos, final int side) {

        int relative = sq;
        final int file = sq & 7;
        final int rank = sq >>> 3;

        int pawnAttackers = 0;
        int safe = 0;
        boolean bishopGap = false;

        if (side == 1) {
            relative = flipRankIndex[sq];
        }

        // Combined material below 30 is subtracted: 22 gives -8.
        final int material = pos.whiteMaterial + pos.blackMaterial;

        if (material < 30) safe -= (30 - material);

        int score;

        if (side == 0) {

            // Each square of distance to the enemy king costs 1.
            score = safe - squareDistance[sq][pos.blackKingSquare];

            // On squares 43 or 44 with board value 1 eight squares higher, the knight loses 3.
            if ((sq == 43 || sq == 44) && pos.board[sq + 8] == 1) score -= 3;

            // Up to phase 2, rank 7 costs 10, and ranks 0–2 cost (12 * (4 - phase)) / 2, which is
            // 24 in phase 0, 18 in phase 1 and 12 in phase 2.
            if (pos.phase <= 2) {

                if (rank == 7) score -= 10;
                if (rank < 3) score -= ((12 * (4 - pos.phase)) / 2);
            }

            final long lines = AttackGen.computeAttacks(pos, sq);

            // Each of the four lines through the knight's square that holds both the own king or
            // queen and a matching enemy slider within lines costs 10.
            if (0 != (lines & rankMask[rank] & (bitMask[pos.whiteKingSquare] | pos.whiteQueens))
                    && 0 != (lines & rankMask[rank] & (pos.blackRooks | pos.blackQueens))) {
                score -= 10;
            }
            if (0 != (lines & fileMask[file] & (bitMask[pos.whiteKingSquare] | pos.whiteQueens))
                    && 0 != (lines & fileMask[file] & (pos.blackRooks | pos.blackQueens))) {
                score -= 10;
            }
            if (0 != (lines & diagonalMask[sq] & (bitMask[pos.whiteKingSquare] | pos.whiteQueens))
                    && 0 != (lines & diagonalMask[sq] & (pos.blackBishops | pos.blackQueens))) {
                score -= 10;
            }
            if (0 != (lines & antiDiagonalMask[sq] & (bitMask[pos.whiteKingSquare] | pos.whiteQueens))
                    && 0 != (lines & antiDiagonalMask[sq] & (pos.blackBishops | pos.blackQueens))) {
                score -= 10;
            }

            // at least one escape square must be safe
            long escape;
            // Stops at the first knight target square that is not own-occupied and is either
            // unattacked by the enemy or has a non-negative exchange. escape is zero only when no
            // such square exists, including when every target is own-occupied, and that costs 20.
            for (escape = knightAttackMask[sq] & ~pos.whitePieces; escape != 0; escape &= (escape - 1)) {
                final int target = BitUtil.lowestBitIndex(escape);
                if (pos.blackAttacks[pawnStructure[target]] == 0 || BoardMoves.exchangeValue(pos, sq, target, 0) >= 0) {
                    break;
                }
            }
            if (escape == 0) score -= 20;

        } else {

            // Side 1 mirror: the distance is to the side 0 king, the blocking squares are 19 and
            // 20 with value -1 below, and the rank penalties apply to rank 0 and ranks 5–7.
            score = safe - squareDistance[sq][pos.whiteKingSquare];

            if ((sq == 19 || sq == 20) && pos.board[sq - 8] == -1) score -= 3;

            if (pos.phase <= 2) {

                if (rank == 0) score -= 10;
                if (rank > 4) score -= ((12 * (4 - pos.phase)) / 2);
            }

            final long lines = AttackGen.computeAttacks(pos, sq);

            if (0 != (lines & rankMask[rank] & (bitMask[pos.blackKingSquare] | pos.blackQueens))
                    && 0 != (lines & rankMask[rank] & (pos.whiteRooks | pos.whiteQueens))) {
                score -= 10;
            }
            if (0 != (lines & fileMask[file] & (bitMask[pos.blackKingSquare] | pos.blackQueens))
                    && 0 != (lines & fileMask[file] & (pos.whiteRooks | pos.whiteQueens))) {
                score -= 10;
            }
            if (0 != (lines & diagonalMask[sq] & (bitMask[pos.blackKingSquare] | pos.blackQueens))
                    && 0 != (lines & diagonalMask[sq] & (pos.whiteBishops | pos.whiteQueens))) {
                score -= 10;
            }
            if (0 != (lines & antiDiagonalMask[sq] & (bitMask[pos.blackKingSquare] | pos.blackQueens))
                    && 0 != (lines & antiDiagonalMask[sq] & (pos.whiteBishops | pos.whiteQueens))) {
                score -= 10;
            }

            long escape;
            for (escape = knightAttackMask[sq] & ~pos.blackPieces; escape != 0; escape &= (escape - 1)) {
                final int target = BitUtil.lowestBitIndex(escape);
                if (pos.whiteAttacks[pawnStructure[target]] == 0 || BoardMoves.exchangeValue(pos, sq, target, 0) >= 0) {
                    break;
                }
            }
            if (escape == 0) score -= 20;
        }

        // The adjacent-pawn score is computed once. It is subtracted, and it also gates the
        // outpost bonus, which is only possible when it is 0.
        final int adjacent = scoreAdjacentPawns(sq, pos, side);

        int result = score - adjacent;

        if (adjacent == 0) {
            if (side == 0) {

                // For side 0, pawnAttackers is only counted once no enemy pawn lies in
                // antiDiagonalRays, and the enemy must have no knights. bishopGap is set when the
                // enemy has no bishop on the colour of the knight's square.
                if (0 == (antiDiagonalRays[sq] & pos.blackPawns)
                        && (pawnAttackers = BitUtil.bitCount(pos.whitePawns & diagonalRays[sq])) > 0
                        && pos.blackKnights == 0) {

                    if (Position.isLightSquare(sq) && 0 == (pos.blackBishops & whiteSquares)) bishopGap = true;
                    if (!Position.isLightSquare(sq) && 0 == (pos.blackBishops & blackSquares)) bishopGap = true;
                }
            } else {

                // For side 1, pawnAttackers is counted whenever no side 0 pawn is in diagonalRays.
                // Enemy knights here only block bishopGap, not the bonus itself.
                if (0 == (diagonalRays[sq] & pos.whitePawns)) {
                    pawnAttackers = BitUtil.bitCount(pos.blackPawns & antiDiagonalRays[sq]);
                }

                if (pawnAttackers > 0 && pos.whiteKnights == 0) {
                    if (Position.isLightSquare(sq) && 0 == (pos.whiteBishops & whiteSquares)) bishopGap = true;
                    if (!Position.isLightSquare(sq) && 0 == (pos.whiteBishops & blackSquares)) bishopGap = true;
                }
            }

            if (pawnAttackers > 0) {
                // The outpost bonus starts at pawnAdvanceBonus[relative] and adds half of it for
                // bishopGap and another half for two supporting pawns. A base of 10 with both
                // becomes 10 + 5 + 5 = 20.
                int shield = pawnAdvanceBonus[relative];

                if (bishopGap) shield += (pawnAdvanceBonus[relative] >> 1);
                if (pawnAttackers == 2) shield += (pawnAdvanceBonus[relative] >> 1);

                result += shield;
            }
        }

        return result;
    }

    /**
     * Bishop terms: the same blocking-square, early-phase and line-pin checks as the knight, a
     * bonus as material drops, and a mobility penalty when few non-own squares are reachable. On
     * the diagonals, only enemy bishops count as pinning pieces, not queens.
     */
    public static int scoreBishop(final int sq, final Position pos, final int side) {

        final int rank = sq >>> 3;
        final int file = sq & 7;

        int safe = 0;

        final int material = pos.whiteMaterial + pos.blackMaterial;

        // Unlike scoreKnight, low material is added here, not subtracted. With combined
        // material 22 the result rises by 8.
        if (material < 30) safe += (30 - material);

        if (side == 0) {
            if ((sq == 43 || sq == 44) && pos.board[sq + 8] == 1) safe -= 3;

            if (pos.phase <= 2) {

                if (rank == 7) safe -= 10;
                if (rank < 3) safe -= ((12 * (4 - pos.phase)) / 2);
            }

            final long lines = AttackGen.computeAttacks(pos, sq);

            if (0 != (lines & rankMask[rank] & (bitMask[pos.whiteKingSquare] | pos.whiteQueens))
                    && 0 != (lines & rankMask[rank] & (pos.blackRooks | pos.blackQueens))) {
                safe -= 10;
            }
            if (0 != (lines & fileMask[file] & (bitMask[pos.whiteKingSquare] | pos.whiteQueens))
                    && 0 != (lines & fileMask[file] & (pos.blackRooks | pos.blackQueens))) {
                safe -= 10;
            }
            if (0 != (lines & diagonalMask[sq] & (bitMask[pos.whiteKingSquare] | pos.whiteQueens))
                    && 0 != (lines & diagonalMask[sq] & pos.blackBishops)) {
                safe -= 10;
            }
            if (0 != (lines & antiDiagonalMask[sq] & (bitMask[pos.whiteKingSquare] | pos.whiteQueens))
                    && 0 != (lines & antiDiagonalMask[sq] & pos.blackBishops)) {
                safe -= 10;
            }

        } else {

            if ((sq == 19 || sq == 20) && pos.board[sq - 8] == -1) safe -= 3;

            if (pos.phase <= 2) {

                if (rank == 0) safe -= 10;
                if (rank > 4) safe -= ((12 * (4 - pos.phase)) / 2);
            }

            final long lines = AttackGen.computeAttacks(pos, sq);

            if (0 != (lines & rankMask[rank] & (bitMask[pos.blackKingSquare] | pos.blackQueens))
                    && 0 != (lines & rankMask[rank] & (pos.whiteRooks | pos.whiteQueens))) {
                safe -= 10;
            }
            if (0 != (lines & fileMask[file] & (bitMask[pos.blackKingSquare] | pos.blackQueens))
                    && 0 != (lines & fileMask[file] & (pos.whiteRooks | pos.whiteQueens))) {
                safe -= 10;
            }
            if (0 != (lines & diagonalMask[sq] & (bitMask[pos.blackKingSquare] | pos.blackQueens))
                    && 0 != (lines & diagonalMask[sq] & pos.whiteBishops)) {
                safe -= 10;
            }
            if (0 != (lines & antiDiagonalMask[sq] & (bitMask[pos.blackKingSquare] | pos.blackQueens))
                    && 0 != (lines & antiDiagonalMask[sq] & pos.whiteBishops)) {
                safe -= 10;
            }
        }

        // Mobility uses the lookup attacks minus own pieces. A side other than 0 or 1 would leave
        // own pieces in the count.
        long attack = AttackGen.computeLookupAttacks(pos, sq);
        switch (side) {
            case 0 -> attack &= ~pos.whitePieces;
            case 1 -> attack &= ~pos.blackPieces;
            default -> { }
        }

        // 0, 1 and 2 reachable squares cost 12, 8 and 4. Three or more cost nothing.
        switch (BitUtil.bitCount(attack)) {
            case 0 -> safe -= 12;
            case 1 -> safe -= 8;
            case 2 -> safe -= 4;
            default -> { }
        }

        return safe;
    }

    /**
     * Queen terms: a rank bonus, files with marked or missing pawns, a bonus when the enemy has no
     * queen, lines shared with the enemy king and a rook or bishop, a penalty for early
     * development at high material, pins against the own king, safe mobility, and how many centre
     * regions the queen reaches.
     */
    public static int scoreQueen(final int sq, final Position pos, final int side) {

        int relative = sq;
        final int file = sq & 7;
        final int rank = sq >>> 3;

        final int material = pos.whiteMaterial + pos.blackMaterial;

        int move = 0;

        if (side == 1) relative = flipRankIndex[sq];

        final long lines = AttackGen.computeAttacks(pos, sq);

        // Relative rank 1 before phase 5 gives 14, the same rank and phase condition as the rook
        // bonus.
        if ((relative >>> 3) == 1 && pos.phase < 5) move += 14;

        if (side == 0) {
            // An own attackMap pawn ahead that the queen reaches gives 14. Otherwise, with no
            // enemy pawn ahead, it gives 3, plus 4 when the file also lacks own pawns and enemy
            // rooks and queens.
            if (0 != (pos.whitePawns & ChessSearch.attackMap & fileBelowMask[sq] & lines)) {

                move += 14;

            } else if (0 == (pos.blackPawns & fileBelowMask[sq])) {

                move += 3;
                if (0 == (fileMask[file] & (pos.whitePawns | pos.blackQueens | pos.blackRooks))) {
                    move += 4;
                }
            }
            if ((sq == 43 || sq == 44) && pos.board[sq + 8] == 1) move -= 3;

            // The side whose opponent has no queen left gains 40.
            if (pos.blackQueens == 0) move += 40;

            // lines towards the enemy king

            if (MathUtil.abs(file - (pos.blackKingSquare & 7)) < 2) {

                // Within one file of the enemy king gives 3. An own rook on the file within lines
                // adds 10, and 10 more when lines also reach the enemy king's neighbourhood. The
                // rank and diagonal blocks below follow the same 3/10/10 pattern.
                move += 3;
                if (0 != (lines & fileMask[file] & pos.whiteRooks)) {
                    move += 10;
                    if (0 != (lines & kingAttackMask[pos.blackKingSquare])) move += 10;
                }
            }

            if (MathUtil.abs(rank - (pos.blackKingSquare >>> 3)) < 2) {

                move += 3;
                if (0 != (lines & rankMask[rank] & pos.whiteRooks)) {
                    move += 10;

                    if (0 != (lines & kingAttackMask[pos.blackKingSquare])) move += 10;
                }
            }

            // Equal file and rank distances mean the queen and the enemy king share a diagonal.
            // The supporting piece must be an own bishop on both squares' bishop lines.
            if (MathUtil.abs(file - (pos.blackKingSquare & 7)) == MathUtil.abs(rank - (pos.blackKingSquare >>> 3))) {

                move += 3;
                if (0 != (lines & bishopAttacks[pos.blackKingSquare] & bishopAttacks[sq] & pos.whiteBishops)) {
                    move += 10;
                    if (0 != (lines & kingAttackMask[pos.blackKingSquare])) move += 10;
                }
            }

        } else {

            if (0 != (pos.blackPawns & ChessSearch.attackMap & fileAboveMask[sq] & lines)) {

                move += 14;

            } else if (0 == (pos.whitePawns & fileAboveMask[sq])) {

                move += 3;
                if (0 == (fileMask[file] & (pos.blackPawns | pos.whiteQueens | pos.whiteRooks))) {
                    move += 4;
                }
            }
            if ((sq == 19 || sq == 20) && pos.board[sq - 8] == -1) move -= 3;
            if (pos.whiteQueens == 0) move += 40;

            if (MathUtil.abs(file - (pos.whiteKingSquare & 7)) < 2) {

                move += 3;
                if (0 != (lines & fileMask[file] & pos.blackRooks)) {
                    move += 10;
                    if (0 != (lines & kingAttackMask[pos.whiteKingSquare])) move += 10;
                }
            }

            if (MathUtil.abs(rank - (pos.whiteKingSquare >>> 3)) < 2) {

                move += 3;
                if (0 != (lines & rankMask[rank] & pos.blackRooks)) {
                    move += 10;

                    if (0 != (lines & kingAttackMask[pos.whiteKingSquare])) move += 10;
                }
            }

            if (MathUtil.abs(file - (pos.whiteKingSquare & 7)) == MathUtil.abs(rank - (pos.whiteKingSquare >>> 3))) {

                move += 3;
                if (0 != (lines & bishopAttacks[pos.whiteKingSquare] & bishopAttacks[sq] & pos.blackBishops)) {
                    move += 10;
                    if (0 != (lines & kingAttackMask[pos.whiteKingSquare])) move += 10;
                }
            }
        }

        // Only half the adjacent-pawn threat is charged, rounded down: 7 becomes 3.
        int score = move - (scoreAdjacentPawns(sq, pos, side) >> 1);

        if (material > 74 && (relative >>> 3) != 7) {
            // Above 74 combined material, a queen off relative rank 7 pays min(7 - r, 2) * 2 per
            // point above 74. At material 78 this is 16 on relative rank 5 or lower and 8 on
            // relative rank 6.
            score -= (Penalty.min(7 - (relative >>> 3), 2) << 1) * (material - 74);
        }

        if (side == 0) {

            // Own king and an enemy rook or bishop on a shared line through the queen cost 24
            // each. An enemy queen costs 12. The checks are independent, so a line holding both an
            // enemy rook and an enemy queen costs 36.
            if (0 != (lines & rankMask[rank] & bitMask[pos.whiteKingSquare]) && 0 != (lines & rankMask[rank] & pos.blackRooks)) score -= 24;
            if (0 != (lines & fileMask[file] & bitMask[pos.whiteKingSquare]) && 0 != (lines & fileMask[file] & pos.blackRooks)) score -= 24;
            if (0 != (lines & diagonalMask[sq] & bitMask[pos.whiteKingSquare]) && 0 != (lines & diagonalMask[sq] & pos.blackBishops)) score -= 24;
            if (0 != (lines & antiDiagonalMask[sq] & bitMask[pos.whiteKingSquare]) && 0 != (lines & antiDiagonalMask[sq] & pos.blackBishops)) score -= 24;
            if (0 != (lines & rankMask[rank] & bitMask[pos.whiteKingSquare]) && 0 != (lines & rankMask[rank] & pos.blackQueens)) score -= 12;
            if (0 != (lines & fileMask[file] & bitMask[pos.whiteKingSquare]) && 0 != (lines & fileMask[file] & pos.blackQueens)) score -= 12;
            if (0 != (lines & diagonalMask[sq] & bitMask[pos.whiteKingSquare]) && 0 != (lines & diagonalMask[sq] & pos.blackQueens)) score -= 12;
            if (0 != (lines & antiDiagonalMask[sq] & bitMask[pos.whiteKingSquare]) && 0 != (lines & antiDiagonalMask[sq] & pos.blackQueens)) score -= 12;
        } else {

            if (0 != (lines & rankMask[rank] & bitMask[pos.blackKingSquare]) && 0 != (lines & rankMask[rank] & pos.whiteRooks)) score -= 24;
            if (0 != (lines & fileMask[file] & bitMask[pos.blackKingSquare]) && 0 != (lines & fileMask[file] & pos.whiteRooks)) score -= 24;
            if (0 != (lines & diagonalMask[sq] & bitMask[pos.blackKingSquare]) && 0 != (lines & diagonalMask[sq] & pos.whiteBishops)) score -= 24;
            if (0 != (lines & antiDiagonalMask[sq] & bitMask[pos.blackKingSquare]) && 0 != (lines & antiDiagonalMask[sq] & pos.whiteBishops)) score -= 24;
            if (0 != (lines & rankMask[rank] & bitMask[pos.blackKingSquare]) && 0 != (lines & rankMask[rank] & pos.whiteQueens)) score -= 12;
            if (0 != (lines & fileMask[file] & bitMask[pos.blackKingSquare]) && 0 != (lines & fileMask[file] & pos.whiteQueens)) score -= 12;
            if (0 != (lines & diagonalMask[sq] & bitMask[pos.blackKingSquare]) && 0 != (lines & diagonalMask[sq] & pos.whiteQueens)) score -= 12;
            if (0 != (lines & antiDiagonalMask[sq] & bitMask[pos.blackKingSquare]) && 0 != (lines & antiDiagonalMask[sq] & pos.whiteQueens)) score -= 12;
        }

        final long targets;
        if (side == 0) targets = lines & ~pos.whitePieces;
        else targets = lines & ~pos.blackPieces;

        // mobility: count squares the enemy does not attack

        int safeSquares = 0;
        // Counts target squares the enemy does not attack, with a second count when the own side
        // attacks the square at least twice. The exit test is for exactly 5, so a count that jumps
        // from 4 to 6 keeps scanning.
        for (long rest = targets; rest != 0; rest &= (rest - 1)) {

            final int target = BitUtil.lowestBitIndex(rest);

            if (side == 0 && pos.blackAttacks[pawnStructure[target]] == 0) {
                ++safeSquares;

                if (pos.whiteAttacks[pawnStructure[target]] > 1) ++safeSquares;
            }
            if (side == 1 && pos.whiteAttacks[pawnStructure[target]] == 0) {
                ++safeSquares;

                if (pos.blackAttacks[pawnStructure[target]] > 1) ++safeSquares;
            }

            if (safeSquares == 5) break;
        }

        // One extra point when the queen's own square is defended.
        if (side == 0 && pos.whiteAttacks[pawnStructure[sq]] > 0) safeSquares++;
        if (side == 1 && pos.blackAttacks[pawnStructure[sq]] > 0) safeSquares++;

        // A shortfall below 5 costs 4 per missing square: half in phase 0, full in phase 1, double
        // from phase 2 on. With 2 safe squares the cost is 6, 12 or 24.
        if (safeSquares < 5) {
            switch (pos.phase) {

                case 0:
                    score -= ((4 * (5 - safeSquares)) / 2);
                    break;

                case 1:
                    score -= (4 * (5 - safeSquares));
                    break;

                default:
                    score -= ((4 * (5 - safeSquares)) << 1);
                    break;
            }
        }

        int regions = 0;
        if ((targets & centerMaskNW) != 0) regions++;
        if ((targets & centerMaskNE) != 0) regions++;
        if ((targets & centerMaskSW) != 0) regions++;
        if ((targets & centerMaskSE) != 0) regions++;

        // the fewer regions reached, the more penalties fall through
        switch (regions) {
            // The fall-through gives 0 regions -15, 1 region -10, 2 regions -5, 3 regions nothing,
            // and all 4 regions +5.
            case 0:
                score -= 5;
            case 1:
                score -= 5;
            case 2:
                score -= 5;
                break;
            case 4:
                score += 5;
                break;
            default:
                break;
        }

        return score;
    }

    /**
     * Endgame king placement. With little own material, the king gains for nearness to the enemy
     * king. With the enemy low on material but still holding a major piece,
     * kingEndgamePlacement[sq] is added up to three times. The table is indexed by the raw square
     * for both sides.
     */
    public static int scoreKing(final int sq, final Position pos, final int side) {

        int safe = 0;

        if (side == 0) {

            if (pos.whiteMaterial < 5) {

                // Gives 16 - 4 * distance: distance 2 gives 8, doubled to 16 with no own material.
                // Distance 6 gives -8, which doubling makes -16.
                safe = ((4 << 2) - 4 * squareDistance[pos.blackKingSquare][pos.whiteKingSquare]);
                if (pos.whiteMaterial == 0) safe <<= 1;
            }

            if (pos.blackMaterial < 5 && pos.blackMajorCount > 0) {

                // The placement value is added once below 5 enemy material, twice below 3 and
                // three times at 0.
                safe += kingEndgamePlacement[sq];
                if (pos.blackMaterial < 3) safe += kingEndgamePlacement[sq];
                if (pos.blackMaterial == 0) safe += kingEndgamePlacement[sq];
            }

        } else {

            if (pos.blackMaterial < 5) {

                safe = ((4 << 2) - 4 * squareDistance[pos.blackKingSquare][pos.whiteKingSquare]);
                if (pos.blackMaterial == 0) safe <<= 1;
            }

            if (pos.whiteMaterial < 5 && pos.whiteMajorCount != 0) {

                safe += kingEndgamePlacement[sq];
                if (pos.whiteMaterial < 3) safe += kingEndgamePlacement[sq];
                if (pos.whiteMaterial == 0) safe += kingEndgamePlacement[sq];
            }
        }

        return safe;
    }

    /**
     * King danger score. Its parameter order (pos, sq, side) differs from the other scorers. It
     * collects danger from pieces around the king, attacker majorities on the king's squares, open
     * files, fianchetto holes, pawn storms and queen pressure, subtracts a pawn-cover penalty,
     * weights the result by the enemy's pieces, and scales it by total material.
     */
    public static int scoreKingShelter(final Position pos, final int sq, final int side) {

        final int file = sq & 7;
        final int rank = sq >>> 3;
        // nearbySquares[sq] is read until the first negative entry, so each row has to end with
        // one.
        final int[] zone = nearbySquares[sq];

        int shelter = 0;
        int danger = 0;
        int openPenalty = 0;
        int kingSideShield = 0;
        int queenSideShield = 0;
        boolean queenPressure = false;

        final long ownPawns;
        if (side == 0) {
            ownPawns = pos.whitePawns;
        } else {
            ownPawns = pos.blackPawns;
        }

        // pieces on the squares around the king, seen from the king's side
        int target;
        for (int n = 0; (target = zone[n]) >= 0; n++) {
            int piece = pos.board[target];
            // Negating for side 1 lets one switch handle both sides: own pieces appear positive
            // and enemy pieces negative.
            if (side == 1) {
                piece = -piece;
            }
            switch (piece) {
                case -5:
                    danger -= 6;
                    break;
                case -4:
                    danger--;
                    break;
                case -3:
                    danger -= 2;
                    break;
                case -2:
                    danger -= 4;
                    break;
                case -1:
                    danger--;
                    break;
                case 1:
                    danger++;
                    // An own value 1 on a nearby square is worth 2 when an own pawn lies in
                    // diagonalNeighboursAll of that square.
                    if (0 != (diagonalNeighboursAll[target] & ownPawns)) {
                        danger++;
                    }
                    break;
                case 5:
                    danger++;
                    break;
                default:
                    break;
            }
            // For squares the king attacks, the attacker count difference is taken. When the enemy
            // has more, danger drops by twice the excess: 1 own against 3 enemy attackers costs 4.
            if (0 != (bitMask[target] & kingAttackMask[sq])) {
                final long attackers = BoardMoves.attackMask(pos, target);
                final int balance = BitUtil.bitCount(attackers & pos.whitePieces) - BitUtil.bitCount(attackers & pos.blackPieces);
                if (side == 0 && balance < 0) {
                    danger += balance << 1;
                }
                if (side == 1 && balance > 0) {
                    danger -= balance << 1;
                }
            }
        }

        final int weight;
        int score;

        if (side == 0) {
            // Weight is twice the enemy major count plus its minor count plus 1. Two majors and
            // two minors give 7; a bare enemy gives 1.
            weight = (pos.blackMajorCount << 1) + pos.blackMinorCount + 1;
            // Before phase 4, with enemy majors and no own pawn ahead of the king, danger drops by
            // 4, and by 2 more when no enemy pawn is ahead either.
            if (pos.phase < 4 && pos.blackMajorCount != 0 && 0 == (pos.whitePawns & fileBelowMask[sq])) {
                danger -= 4;
                if (0 == (pos.blackPawns & fileBelowMask[sq])) {
                    danger -= 2;
                }
            }
            // On rank 7 without board value 1 on square 54 (rank 6, file 6) or square 49 (rank 6,
            // file 1), each wing checks for a missing own bishop of one colour and for enemy
            // queens, bishops or pawns on the two squares beside that square.
            if (rank == 7) {
                if (file > 4) {
                    if (pos.board[54] != 1) {
                        if (0 == (pos.whiteBishops & whiteSquares)) {
                            danger--;
                        }
                        if (0 != ((bitMask[45] | bitMask[47]) & (pos.blackQueens | pos.blackBishops | pos.blackPawns))) {
                            danger--;
                        }
                    }
                } else if (file < 3 && pos.board[49] != 1) {
                    if (0 == (pos.whiteBishops & blackSquares)) {
                        danger--;
                    }
                    if (0 != ((bitMask[40] | bitMask[42]) & (pos.blackQueens | pos.blackBishops | pos.blackPawns))) {
                        danger--;
                    }
                }
            }

            // pawn cover on the side the king may still castle to
            final int rights = pos.castlingRights & 3;
            if (rights != 0) {
                if ((rights & 1) != 0) {
                    if (0 != (pos.whitePawns & fileMask[5])) kingSideShield++;
                    if (0 != (pos.whitePawns & fileMask[6])) kingSideShield++;
                    if (0 != (pos.whitePawns & fileMask[7])) kingSideShield++;
                }
                if ((rights & 2) != 0) {
                    if (0 != (pos.whitePawns & fileMask[0])) queenSideShield++;
                    if (0 != (pos.whitePawns & fileMask[1])) queenSideShield++;
                    if (0 != (pos.whitePawns & fileMask[2])) queenSideShield++;
                }
                shelter = Penalty.max(kingSideShield, queenSideShield);
            } else {
                // Without rights, the three files centred on the king are counted, with the centre
                // clamped to 1..6: file 0 uses files 0–2 and file 7 uses files 5–7. A pawn
                // anywhere on a file counts.
                final int center;
                if (file == 7) {
                    center = 6;
                } else {
                    center = Penalty.max(file, 1);
                }
                if (0 != (pos.whitePawns & fileMask[center - 1])) shelter++;
                if (0 != (pos.whitePawns & fileMask[center])) shelter++;
                if (0 != (pos.whitePawns & fileMask[center + 1])) shelter++;
            }

            // Each of the king's file and its neighbours with no own pawn ahead loses 2 per enemy
            // queen ahead plus 1 per enemy rook ahead.
            if (file > 0 && 0 == (pos.whitePawns & fileBelowMask[sq - 1])) {
                danger -= 2 * BitUtil.bitCount(fileBelowMask[sq - 1] & pos.blackQueens) + BitUtil.bitCount(fileBelowMask[sq - 1] & pos.blackRooks);
            }
            if (file < 7 && 0 == (pos.whitePawns & fileBelowMask[sq + 1])) {
                danger -= 2 * BitUtil.bitCount(fileBelowMask[sq + 1] & pos.blackQueens) + BitUtil.bitCount(fileBelowMask[sq + 1] & pos.blackRooks);
            }
            if (0 == (pos.whitePawns & fileBelowMask[sq])) {
                danger -= 2 * BitUtil.bitCount(fileBelowMask[sq] & pos.blackQueens) + BitUtil.bitCount(fileBelowMask[sq] & pos.blackRooks);
            }

            final long pawns = passedMaskNorth[sq] & pos.whitePawns;
            // Takes the squares the own pawns in passedMaskNorth[sq] attack, with the file masks
            // removing edge wrap-around, plus the squares one step further when empty. Each enemy
            // pawn standing on one of them lowers the score by 1.
            final long attacked = pawns >>> 7 & ~fileMask[0] | pawns >>> 9 & ~fileMask[7];
            score = danger - BitUtil.bitCount((attacked | (attacked & ~pos.occupied) >>> 8) & pos.blackPawns);

            // Both sides apply the open-edge terms when the other side has queens or rooks.
            // openPenalty is 0 before this, so = and -= start it the same way.
            if (pos.blackQueens != 0 || pos.blackRooks != 0) {
                if (file >= 4 && 0 == ((pos.whitePawns | pos.blackPawns) & fileMask[7])) {
                    // Each open edge file on the king's half costs phaseWeight once, or twice when
                    // an enemy queen or rook is on it.
                    openPenalty = -phaseWeight[pos.phase];
                    if (0 != (fileMask[7] & (pos.blackQueens | pos.blackRooks))) {
                        openPenalty -= phaseWeight[pos.phase];
                    }
                }
                if (file <= 3 && 0 == ((pos.whitePawns | pos.blackPawns) & fileMask[0])) {
                    openPenalty -= phaseWeight[pos.phase];
                    if (0 != (fileMask[0] & (pos.blackQueens | pos.blackRooks))) {
                        openPenalty -= phaseWeight[pos.phase];
                    }
                }
            }

            // For every enemy queen and every king-neighbourhood square it attacks, the queen's
            // own square is checked. With exactly one own attacker and more than one enemy
            // defender, the first hit sets score to min(score - 4, -4) and each later hit
            // subtracts 1. A score of 2 becomes -4; a score of -6 becomes -10.
            for (long queens = pos.blackQueens; queens != 0; queens &= (queens - 1)) {
                final int queen = BitUtil.lowestBitIndex(queens);
                for (long near = AttackGen.computeAttacks(pos, queen) & kingAttackMask[sq]; near != 0; near &= (near - 1)) {
                    final long attackers = BoardMoves.attackMask(pos, queen);
                    if (BitUtil.bitCount(attackers & pos.whitePieces) == 1 && BitUtil.bitCount(attackers & pos.blackPieces) > 1) {
                        if (queenPressure) {
                            score--;
                        } else {
                            score = Penalty.min(score - 4, -4);
                        }
                        queenPressure = true;
                    }
                }
            }
        } else {
            weight = (pos.whiteMajorCount << 1) + pos.whiteMinorCount + 1;
            if (pos.phase < 4 && pos.whiteMajorCount != 0 && 0 == (pos.blackPawns & fileAboveMask[sq])) {
                danger -= 4;
                if (0 == (pos.whitePawns & fileAboveMask[sq])) {
                    danger -= 2;
                }
            }
            if (rank == 0) {
                if (file > 4) {
                    if (pos.board[14] != -1) {
                        if (0 == (pos.blackBishops & blackSquares)) {
                            danger--;
                        }
                        if (0 != ((bitMask[21] | bitMask[23]) & (pos.whiteQueens | pos.whiteBishops | pos.whitePawns))) {
                            danger--;
                        }
                    }
                } else if (file < 3 && pos.board[9] != -1) {
                    if (0 == (pos.blackBishops & whiteSquares)) {
                        danger--;
                    }
                    if (0 != ((bitMask[16] | bitMask[18]) & (pos.whiteQueens | pos.whiteBishops | pos.whitePawns))) {
                        danger--;
                    }
                }
            }

            final int rights = pos.castlingRights & 0xc;
            if (rights != 0) {
                if ((rights & 4) != 0) {
                    if (0 != (pos.blackPawns & fileMask[5])) kingSideShield++;
                    if (0 != (pos.blackPawns & fileMask[6])) kingSideShield++;
                    if (0 != (pos.blackPawns & fileMask[7])) kingSideShield++;
                }
                if ((rights & 8) != 0) {
                    if (0 != (pos.blackPawns & fileMask[0])) queenSideShield++;
                    if (0 != (pos.blackPawns & fileMask[1])) queenSideShield++;
                    if (0 != (pos.blackPawns & fileMask[2])) queenSideShield++;
                }
                shelter = Penalty.max(kingSideShield, queenSideShield);
            } else {
                final int center;
                if (file == 7) {
                    center = 6;
                } else {
                    center = Penalty.max(file, 1);
                }
                if (0 != (pos.blackPawns & fileMask[center - 1])) shelter++;
                if (0 != (pos.blackPawns & fileMask[center])) shelter++;
                if (0 != (pos.blackPawns & fileMask[center + 1])) shelter++;
            }

            if (file > 0 && 0 == (pos.blackPawns & fileAboveMask[sq - 1])) {
                danger -= 2 * BitUtil.bitCount(fileAboveMask[sq - 1] & pos.whiteQueens) + BitUtil.bitCount(fileAboveMask[sq - 1] & pos.whiteRooks);
            }
            if (file < 7 && 0 == (pos.blackPawns & fileAboveMask[sq + 1])) {
                danger -= 2 * BitUtil.bitCount(fileAboveMask[sq + 1] & pos.whiteQueens) + BitUtil.bitCount(fileAboveMask[sq + 1] & pos.whiteRooks);
            }
            if (0 == (pos.blackPawns & fileAboveMask[sq])) {
                danger -= 2 * BitUtil.bitCount(fileAboveMask[sq] & pos.whiteQueens) + BitUtil.bitCount(fileAboveMask[sq] & pos.whiteRooks);
            }

            final long pawns = passedMaskSouth[sq] & pos.blackPawns;
            final long attacked = pawns << 7 & ~fileMask[7] | pawns << 9 & ~fileMask[0];
            score = danger - BitUtil.bitCount((attacked | (attacked & ~pos.occupied) << 8) & pos.whitePawns);

            // For side 1 the open-edge terms are gated on whiteMajorCount instead of testing the
            // queen and rook bitboards.
            if (pos.whiteMajorCount != 0) {
                if (file >= 4 && 0 == ((pos.whitePawns | pos.blackPawns) & fileMask[7])) {
                    openPenalty = -phaseWeight[pos.phase];
                    if (0 != (fileMask[7] & (pos.whiteQueens | pos.whiteRooks))) {
                        openPenalty -= phaseWeight[pos.phase];
                    }
                }
                if (file <= 3 && 0 == ((pos.whitePawns | pos.blackPawns) & fileMask[0])) {
                    openPenalty -= phaseWeight[pos.phase];
                    if (0 != (fileMask[0] & (pos.whiteQueens | pos.whiteRooks))) {
                        openPenalty -= phaseWeight[pos.phase];
                    }
                }
            }

            for (long queens = pos.whiteQueens; queens != 0; queens &= (queens - 1)) {
                final int queen = BitUtil.lowestBitIndex(queens);
                for (long near = AttackGen.computeAttacks(pos, queen) & kingAttackMask[sq]; near != 0; near &= (near - 1)) {
                    final long attackers = BoardMoves.attackMask(pos, queen);
                    if (BitUtil.bitCount(attackers & pos.blackPieces) == 1 && BitUtil.bitCount(attackers & pos.whitePieces) > 1) {
                        if (queenPressure) {
                            score--;
                        } else {
                            score = Penalty.min(score - 4, -4);
                        }
                        queenPressure = true;
                    }
                }
            }
        }

        // Against a bare enemy (weight 1) the shelter count gets one extra point. Shelters of 0, 1
        // and 2 then cost 8, 5 and 2.
        if (weight < 2) {
            shelter++;
        }
        switch (shelter) {
            case 0:
                score -= 8;
                break;
            case 1:
                score -= 5;
                break;
            case 2:
                score -= 2;
                break;
            default:
                break;
        }

        // Negative scores are multiplied by the full weight and positive ones by half: -5 with
        // weight 7 gives -35, and 5 gives 17. The sum with openPenalty is then multiplied by total
        // material capped at 78 and shifted right by 6, so -35 at material 64 stays -35 and at
        // material 32 becomes -18.
        final int scaled;
        if (score < 0) {
            scaled = score * weight;
        } else {
            scaled = score * weight >> 1;
        }

        // scaled down as material leaves the board
        return (openPenalty + scaled) * Penalty.min(pos.blackMaterial + pos.whiteMaterial, 78) >> 6;
    }

    /**
     * Passed-pawn value. The side comes from the sign of board[sq], not from a parameter. The
     * method sets flag[0] to 0 or 1, marks unstoppable pawns in ChessSearch.excludedMask, and
     * briefly overrides pos.sideToMove, restoring it before it returns. flag needs at least one
     * element.
     */
    public static int scoreCandidate(final int sq, final Position pos, final int[] flag) {

        final int rank = sq >>> 3;
        final int file = sq & 7;

        boolean unstoppable = false;
        boolean resolved = false;
        boolean clearPath = false;
        boolean pawnEnding = false;
        // Side 0 promotes at rank 0, so its distance is the rank itself; side 1 uses 7 - rank.
        int distanceToGo = rank;
        int color = 0;
        int step = 30;
        int relative = sq;

        if (pos.board[sq] < 0) {
            distanceToGo = 7 - rank;
            color = 1;
            relative = flipRankIndex[sq];
        }
        // The race range is the distance capped at 5, plus 1 when the other side is to move. A
        // side 0 pawn on rank 3 with side 1 to move gets range 4.
        int range = distanceToGo;
        if (distanceToGo > 5) {
            range = 5;
        }
        if (pos.sideToMove != color) ++range;

        // flag is reset first so every path ends with a defined value.
        flag[0] = 0;
        final int pawnCount = BitUtil.bitCount(pos.blackPawns | pos.whitePawns);
        int input = rankFileScore[relative];

        if (color == 0) {
            if (0 == (fileBelowMask[sq] & pos.occupied)) {

                clearPath = true;

                // can the enemy king still catch the pawn
                if (pos.phase >= 3) {

                    // In phase 3 and later, with a clear path, the pawn is unstoppable when the
                    // enemy king's rank is beyond range or its file gap exceeds range. When the
                    // gap equals range, it also counts if the king's diagonal toward the pawn's
                    // file holds an occupied square inside rankMasksAbove. Example: range 4, king
                    // on rank 2, gap 5 gives unstoppable.
                    if ((pos.blackKingSquare >>> 3) <= range) {

                        final int gap = MathUtil.abs((pos.blackKingSquare & 7) - file);
                        if (gap > range) unstoppable = true;
                        if (gap == range && ((file < (pos.blackKingSquare & 7))
                                ? (0 != (antiDiagonalMask[pos.blackKingSquare] & pos.occupied & rankMasksAbove[pos.blackKingSquare >>> 3]))
                                : (0 != (diagonalMask[pos.blackKingSquare] & pos.occupied & rankMasksAbove[pos.blackKingSquare >>> 3])))) {
                            unstoppable = true;
                        }
                    } else {
                        unstoppable = true;
                    }
                }
            }

            if (rank == 1 && pos.board[sq - 8] < 0) {
                // A side 0 pawn on rank 1 with an enemy piece directly ahead adds that piece's
                // pieceOpeningValue through Move.fromCost. The side 1 branch indexes the table
                // with the board value directly.
                input += pieceOpeningValue[Move.fromCost(pos.board[sq - 8])];
            }
        } else {

            if (0 == (fileAboveMask[sq] & pos.occupied)) {

                clearPath = true;

                if (pos.phase >= 3) {

                    if ((pos.whiteKingSquare >>> 3) >= 7 - range) {

                        final int gap = MathUtil.abs((pos.whiteKingSquare & 7) - file);
                        if (gap > range) unstoppable = true;
                        if (gap == range && ((file < (pos.whiteKingSquare & 7))
                                ? (0 != (diagonalMask[pos.whiteKingSquare] & pos.occupied & rankMasksBelow[pos.whiteKingSquare >>> 3]))
                                : (0 != (antiDiagonalMask[pos.whiteKingSquare] & pos.occupied & rankMasksBelow[pos.whiteKingSquare >>> 3])))) {
                            unstoppable = true;
                        }
                    } else {
                        unstoppable = true;
                    }
                }
            }

            if (rank == 6 && pos.board[sq + 8] > 0) {
                input += pieceOpeningValue[pos.board[sq + 8]];
            }
        }

        if (unstoppable) {
            // An unstoppable pawn reads reductionTable by total pawn count and range, and its bit
            // stays set in the shared excludedMask after this call.
            input += reductionTable[pawnCount][range];

            ChessSearch.excludedMask |= bitMask[sq];

        } else {
            // Otherwise the step used for the minor-piece terms drops from 30 to 15 when an enemy
            // piece or own pawn stands ahead.
            if (color == 0 && 0 != (fileBelowMask[sq] & (pos.blackPieces | pos.whitePawns))) {
                step = 15;
            }
            if (color == 1 && 0 != (fileAboveMask[sq] & (pos.whitePieces | pos.blackPawns))) {
                step >>= 1;
            }
        }

        if (color == 0) {
            if (0 != (fileAboveMask[sq] & pos.whiteRooks)) {
                // An own rook behind the pawn adds attackWeight[rank]. For side 0 the rank equals
                // distanceToGo, which the side 1 branch uses.
                input += attackWeight[rank];
            }

            if (pos.blackRooks == 0 && pos.blackQueens == 0) {

                // Without enemy rooks and queens, the pawn adds (2 + max(0, 1 + enemy king
                // distance - own king distance)) * 4. Distances 5 and 2 give (2 + 4) * 4 = 24; an
                // enemy king three squares nearer gives 8.
                input += (2 + clampToZero(1 + squareDistance[sq][pos.blackKingSquare] - squareDistance[sq][pos.whiteKingSquare])) << 2;

                if (pos.blackKnights == 0 && pos.blackBishops == 0) {
                    pawnEnding = true;
                    input += attackWeight[distanceToGo];

                    // In a pure pawn ending, a pawn that is neither unstoppable nor escorted by
                    // its adjacent king on a clear path earns 30, and 30 more when own pieces
                    // attack its square. The other cases are treated as decided by flag[0] = 1.
                    if (!unstoppable && (0 == (kingAttackMask[sq] & bitMask[pos.whiteKingSquare]) || !clearPath)) {
                        input += 30;
                        if (0 != (BoardMoves.attackMask(pos, sq) & pos.whitePieces)) input += 30;
                    } else {
                        resolved = true;
                        flag[0] = 1;
                    }
                } else {
                    // pin starts at 1, or 0 when unstoppable, and rises for an enemy knight in
                    // knightGuardBelow and for an enemy bishop matching the file parity. The
                    // fall-through adds three steps at 0, two at 1, one at 2 and none from 3 up,
                    // so pin 1 with step 30 adds 60.
                    int pin = unstoppable ? 0 : 1;
                    if (0 != (pos.blackKnights & knightGuardBelow[sq])) ++pin;
                    if (pos.blackBishops != 0) {
                        if ((sq & 7 & 1) == 0 && 0 != (pos.blackBishops & whiteSquares)) ++pin;
                        if ((sq & 7 & 1) != 0 && 0 != (pos.blackBishops & blackSquares)) ++pin;
                    }

                    switch (pin) {

                        case 0:
                            input += step;
                        case 1:
                            input += step;
                            input += step;
                            break;
                        case 2:
                            input += step;
                            break;
                        default:
                            break;
                    }
                }
            }

        } else {
            if (0 != (fileBelowMask[sq] & pos.blackRooks)) input += attackWeight[distanceToGo];

            if (pos.whiteRooks == 0 && pos.whiteQueens == 0) {

                input += (2 + clampToZero(1 + squareDistance[sq][pos.whiteKingSquare] - squareDistance[sq][pos.blackKingSquare])) << 2;

                if (pos.whiteKnights == 0 && pos.whiteBishops == 0) {
                    pawnEnding = true;
                    input += attackWeight[distanceToGo];

                    if (!unstoppable && (0 == (kingAttackMask[sq] & bitMask[pos.blackKingSquare]) || !clearPath)) {
                        input += 30;
                        if (0 != (BoardMoves.attackMask(pos, sq) & pos.blackPieces)) input += 30;
                    } else {
                        resolved = true;
                        flag[0] = 1;
                    }
                } else {
                    int pin = unstoppable ? 0 : 1;
                    if (0 != (pos.whiteKnights & knightGuardAbove[sq])) ++pin;
                    if (pos.whiteBishops != 0) {
                        if ((sq & 7 & 1) != 0 && 0 != (pos.whiteBishops & whiteSquares)) ++pin;
                        if ((sq & 7 & 1) == 0 && 0 != (pos.whiteBishops & blackSquares)) ++pin;
                    }

                    switch (pin) {

                        case 0:
                            input += step;
                        case 1:
                            input += step;
                            input += step;
                            break;
                        case 2:
                            input += step;
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // one step from promotion
        if (!resolved && distanceToGo == 1 && clearPath) {
            if (color == 0) {
                // The pawn's side is made to move so the attack and exchange queries below see
                // that side to move. The saved value is restored at the end of this block.
                final int savedSide = pos.sideToMove;
                pos.sideToMove = color;
                // If no enemy piece attacks the promotion square, even after the pawn moves off
                // sq, the pawn counts as decided: flag is set when its side is to move, and 150 is
                // added otherwise.
                if (0 == (BoardMoves.attackMask(pos, sq - 8) & pos.blackPieces)
                        && 0 == (BoardMoves.revealAttackers(pos, 0L, sq, sq - 8) & pos.blackPieces)) {
                    if (savedSide == 0) {
                        flag[0] = 1;
                    } else {
                        input += 150;
                    }
                    resolved = true;
                }
                int gain;
                // Failing that, a positive exchange on the promotion square either sets flag in a
                // pawn ending with no adjacent enemy king or a defended pawn, or adds gain * 80
                // when the pawn's side is to move and gain * 50 when it is not.
                if (!resolved && (gain = BoardMoves.exchangeValue(pos, sq, sq - 8, 5)) > 0) {
                    if (pawnEnding && (0 == (kingAttackMask[sq] & bitMask[pos.blackKingSquare]) || 0 != (BoardMoves.attackMask(pos, sq) & pos.whitePieces))) {
                        flag[0] = 1;
                    } else if (savedSide == 0) {
                        input += ((gain * 100) << 2) / 5;
                    } else {
                        input += gain * 100 / 2;
                    }
                }
                pos.sideToMove = savedSide;
            }
            if (color == 1) {
                final int savedSide = pos.sideToMove;
                pos.sideToMove = color;
                if (0 == (BoardMoves.attackMask(pos, sq + 8) & pos.whitePieces)
                        && 0 == (BoardMoves.revealAttackers(pos, 0L, sq, sq + 8) & pos.whitePieces)) {
                    if (savedSide == 1) {
                        flag[0] = 1;
                    } else {
                        input += 150;
                    }
                    resolved = true;
                }
                int gain;
                if (!resolved && (gain = BoardMoves.exchangeValue(pos, sq, sq + 8, 5)) > 0) {
                    if (pawnEnding && (0 == (kingAttackMask[sq] & bitMask[pos.whiteKingSquare]) || 0 != (BoardMoves.attackMask(pos, sq) & pos.blackPieces))) {
                        flag[0] = 1;
                    } else if (savedSide == 1) {
                        input += ((gain * 100) << 2) / 5;
                    } else {
                        input += gain * 100 / 2;
                    }
                }
                pos.sideToMove = savedSide;
            }
        }

        return input;
    }

    /**
     * Scores enemy pawns one push away from attacking sq from the diagonal square in front. Each
     * side gains 7 when the enemy value stands two ranks ahead with the square between empty and
     * not covered by own pawns, or 4 for the two-push case on rank 4 (rank 3 for side 1). The
     * result is at most 14.
     */
    private static int scoreAdjacentPawns(final int sq, final Position pos, final int side) {

        final int y = sq >>> 3;
        final int x = sq & 7;
        int safe = 0;

        if (side == 0) {

            // Returning early for ranks 0–2 keeps sq - 17 and sq - 15 on the board. The two-push
            // reads happen only on rank 4, where sq - 25 stays non-negative.
            if (y < 3) return 0;

            if (x > 0) {
                if (pos.board[sq - 9] == 0 && 0 == (pos.whitePawns & diagonalRays[sq - 9])) {
                    if (pos.board[sq - 17] == -1) {
                        safe += 7;
                    } else {

                        if (y == 4 && pos.board[sq - 25] == -1) {
                            if (pos.board[sq - 17] == 0) safe += 4;
                        }
                    }
                }
            }
            if (x < 7) {
                if (pos.board[sq - 7] == 0 && 0 == (pos.whitePawns & diagonalRays[sq - 7])) {
                    if (pos.board[sq - 15] == -1) {
                        safe += 7;
                    } else {

                        if (y == 4 && pos.board[sq - 23] == -1) {
                            if (pos.board[sq - 15] == 0) safe += 4;
                        }
                    }
                }
            }

        } else {

            // Side 1 returns early above rank 4, so sq + 17 and sq + 25 stay within the board.
            if (y > 4) return 0;

            if (x > 0) {
                if (pos.board[sq + 7] == 0 && 0 == (pos.blackPawns & antiDiagonalRays[sq + 7])) {
                    if (pos.board[sq + 15] == 1) {
                        safe += 7;
                    } else {

                        if (y == 3 && pos.board[sq + 23] == 1) {
                            if (pos.board[sq + 15] == 0) safe += 4;
                        }
                    }
                }
            }

            if (x < 7) {
                if (pos.board[sq + 9] == 0 && 0 == (pos.blackPawns & antiDiagonalRays[sq + 9])) {
                    if (pos.board[sq + 17] == 1) {
                        safe += 7;
                    } else {

                        if (y == 3 && pos.board[sq + 25] == 1) {
                            if (pos.board[sq + 17] == 0) safe += 4;
                        }
                    }
                }
            }
        }

        return safe;
    }
}
