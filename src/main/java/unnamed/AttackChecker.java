/*
 * Uses precomputed bitboard tables from AttackTables to test whether a king square in a Position
 * is hit by the other side's pieces, and returns a small code for the first kind of hit found.
 * attackLevel scans every line from the king square. attackLevelAt handles a single move: it tests
 * the piece on the move's origin square, then only the king line that passes through the
 * destination. isKingSafe tries candidate moves with AttackGen.makeMove and calls attackLevel
 * after each one. Every makeMove is paired with unmakeMove before the next, and all of them share
 * one Node for undo data.
 */
package unnamed;

import com.omnigsoft.minifc.miniawt.Pieces;

public class AttackChecker {
	public Label board;
	public boolean checked;
	public int width;
	public int height;
	public int x;
	public int y;

	/**
	 * Returns the code of the first hit, tested in this order. 6 means the king squares overlap in
	 * kingAttackMask/bitMask, 1 a pawn-mask hit and 3 a knight-mask hit. 2 means a rank or file hit from
	 * pieces, 4 a diagonal hit from diagBishops, and 5 any line hit from kingBits. 0 means none.
	 */
	public static int attackLevel(Position pos, int side) {
		// Both kings are tested whatever side is given: the white king's kingAttackMask is ANDed
		// with the black king's single bit, and the result is nonzero when the two squares lie in
		// each other's mask.
		long kingPair = AttackTables.kingAttackMask[pos.whiteKingSquare] & AttackTables.bitMask[pos.blackKingSquare];
		if (kingPair != 0) {
			return 6;
		}

		// Squares are 0-63, with the file in the low three bits and the rank in the next three;
		// for example, square 27 is file 3, rank 3.
		int kingSq = side == 0 ? pos.whiteKingSquare : pos.blackKingSquare;
		int file = kingSq & 7;
		int rank = kingSq >>> 3;

		// For side 0 the pawn test uses antiDiagonalRays and is skipped on ranks 0 and 1; for side
		// 1 it uses diagonalRays and is skipped on ranks 6 and 7.
		if (side == 0) {
			if (rank > 1 && (AttackTables.antiDiagonalRays[kingSq] & pos.blackPawns) != 0) {
				return 1;
			}
			if ((pos.blackKnights & AttackTables.knightAttackMask[kingSq]) != 0) {
				return 3;
			}
		}
		if (side == 1) {
			if (rank < 6 && (AttackTables.diagonalRays[kingSq] & pos.whitePawns) != 0) {
				return 1;
			}
			if ((pos.whiteKnights & AttackTables.knightAttackMask[kingSq]) != 0) {
				return 3;
			}
		}

		// pieces holds the opposing rooks, kingBits the opposing queens and diagBishops the
		// opposing bishops. Queens are tested on both kinds of line and give code 5. On the same
		// line, a rook or bishop hit is checked first, so it takes precedence over a queen hit.
		long pieces;
		long kingBits;
		long diagBishops;
		if (side == 0) {
			pieces = pos.blackRooks;
			kingBits = pos.blackQueens;
			diagBishops = pos.blackBishops;
		} else {
			pieces = pos.whiteRooks;
			kingBits = pos.whiteQueens;
			diagBishops = pos.whiteBishops;
		}

		long lineMask = pieces | kingBits;
		long hits;
		long mask;
		// rankMask acts as a cheap prefilter: the occupancy lookup runs only if some rook or queen
		// stands anywhere on the king's rank.
		if ((AttackTables.rankMask[rank] & lineMask) != 0) {
			// Occupancy byte of that rank, for example rank 3 is bits 24-31 of occupied.
			mask = pos.occupied >>> rank * 8 & 255;
			hits = AttackTables.rankAttacks[kingSq][(int) (mask & 65535)];
			if ((hits & pieces) != 0) {
				return 2;
			}
			if ((hits & kingBits) != 0) {
				return 5;
			}
		}

		if ((AttackTables.fileMask[file] & lineMask) != 0) {
			// The file's occupancy is read as byte number file of occupiedR90; for example, file 2
			// is bits 16-23, and it is used as a 0-255 index in the same way as the rank byte.
			mask = pos.occupiedR90 >>> file * 8 & 255;
			hits = AttackTables.fileAttacks[kingSq][(int) (mask & 65535)];
			if ((hits & pieces) != 0) {
				return 2;
			}
			if ((hits & kingBits) != 0) {
				return 5;
			}
		}

		// The diagonal tests use bishops plus queens. Each rotated board needs a per-square shift
		// (triangularNumbers, invTriangularNumbers) and a per-square mask (rankBitsMask,
		// fileBitsMask) to extract that square's line occupancy.
		long diagMask = diagBishops | kingBits;
		if ((AttackTables.antiDiagonalMask[kingSq] & diagMask) != 0) {
			mask = pos.occupiedR45 >>> AttackTables.triangularNumbers[kingSq] & AttackTables.rankBitsMask[kingSq];
			hits = AttackTables.diagonalAttacks[kingSq][(int) (mask & 65535)];
			if ((hits & diagBishops) != 0) {
				return 4;
			}
			if ((hits & kingBits) != 0) {
				return 5;
			}
		}

		if ((AttackTables.diagonalMask[kingSq] & diagMask) != 0) {
			mask = pos.occupiedR315 >>> AttackTables.invTriangularNumbers[kingSq] & AttackTables.fileBitsMask[kingSq];
			hits = AttackTables.antiDiagonalAttacks[kingSq][(int) (mask & 65535)];
			if ((hits & diagBishops) != 0) {
				return 4;
			}
			if ((hits & kingBits) != 0) {
				return 5;
			}
		}

		// 0 means no table lookup found an opposing piece on a square it reaches.
		return 0;
	}

	/**
	 * Returns false as soon as one tried move leaves attackLevel at 0 for side 1 - pos.sideToMove
	 * after makeMove, and true when none does. Moves are tried in three passes. First come king
	 * steps to empty squares in kingAttackMask. Next come the moves from AttackGen.appendMoves.
	 * Last, unless Pieces.typeOf(kingType) is 3, 1 or 6, come the moves from
	 * generateMovesFromSquare at the king square. The moves array has 128 slots, which bounds what
	 * both generators may write.
	 */
	public static boolean isKingSafe(Position pos, int kingType) {
		int[] moves = new int[128];
		int side = pos.sideToMove;
		Node undo = new Node();
		int kingSq = side == 0 ? pos.whiteKingSquare : pos.blackKingSquare;

		for (long kingMoves = AttackTables.kingAttackMask[kingSq] & ~pos.occupied; kingMoves != 0;
			 kingMoves &= kingMoves - 1) {
			// The move value is kingSq in the low six bits plus the destination index shifted left
			// by six; for example, kingSq 4 and destination 12 give 4 + 768 = 772.
			int toSq = kingSq + (BitUtil.lowestBitIndex(kingMoves) << 6);
			AttackGen.makeMove(pos, toSq, undo);
			int level = attackLevel(pos, 1 - pos.sideToMove);
			// Each move is undone before level is tested, so pos is restored on every return path.
			AttackGen.unmakeMove(pos, toSq, undo);
			if (level == 0) {
				return false;
			}
		}

		// appendMoves fills moves from index 0 and returns the count; the king steps above were
		// never stored in this array.
		int moveCount = AttackGen.appendMoves(pos, side, moves, 0);
		for (int i = 0; i < moveCount; i++) {
			AttackGen.makeMove(pos, moves[i], undo);
			int level = attackLevel(pos, 1 - pos.sideToMove);
			AttackGen.unmakeMove(pos, moves[i], undo);
			if (level == 0) {
				return false;
			}
		}

		int pieceType = Pieces.typeOf(kingType);
		boolean capturable = pieceType == 3 | pieceType == 1 | pieceType == 6;
		if (capturable) {
			return true;
		}

		// moves is reused from index 0, which overwrites the previous list.
		int kingCount = AttackGen.generateMovesFromSquare(pos, side, kingSq, moves, 0);
		for (int i = 0; i < kingCount; i++) {
			AttackGen.makeMove(pos, moves[i], undo);
			int level = attackLevel(pos, 1 - pos.sideToMove);
			AttackGen.unmakeMove(pos, moves[i], undo);
			if (level == 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Decodes the move with the destination in bits 0-5 and the origin in bits 6-11; for example,
	 * 772 gives toSq 4 and fromSq 12. Moves flagged by isEdgeSquareMove or isInnerSquareMove fall
	 * back to the full attackLevel scan. Otherwise the piece type is read from pos.board[fromSq],
	 * and its attacks are computed from fromSq against the king of pos.sideToMove.
	 */
	public static int attackLevelAt(Position pos, int move) {
		int toSq = move & 63;
		int fromSq = move >>> 6 & 63;
		int pieceType = Pieces.typeOf(pos.board[fromSq]);
		if (AttackGen.isEdgeSquareMove(move) || AttackGen.isInnerSquareMove(move)) {
			return attackLevel(pos, pos.sideToMove);
		}

		int kingSq = pos.sideToMove == 0 ? pos.whiteKingSquare : pos.blackKingSquare;
		long kingBit = AttackTables.bitMask[kingSq];
		int fromFile = fromSq & 7;
		int fromRank = fromSq >>> 3;
		long mask;
		long hits;
		// Each case recomputes the piece's attacks from fromSq with the current occupancy and
		// returns its code if they include the king's bit. Type 1 uses single rays, type 3 the
		// knight mask, type 2 the rank and file lookups, type 4 the two diagonal lookups, and type
		// 5 all four. Any other type, or no hit, falls through to the king-line test below.
		switch (pieceType) {
			case 1: // '\001'
				if (pos.sideToMove == 0 && (AttackTables.diagonalRays[fromSq] & kingBit) != 0) {
					return 1;
				}
				if (pos.sideToMove == 1 && (AttackTables.antiDiagonalRays[fromSq] & kingBit) != 0) {
					return 1;
				}
				break;

			case 2: // '\002'
				mask = pos.occupied >>> fromRank * 8 & 255;
				hits = AttackTables.rankAttacks[fromSq][(int) (mask & 65535)];
				if ((hits & kingBit) != 0) {
					return 2;
				}
				mask = pos.occupiedR90 >>> fromFile * 8 & 255;
				hits = AttackTables.fileAttacks[fromSq][(int) (mask & 65535)];
				if ((hits & kingBit) != 0) {
					return 2;
				}
				break;

			case 3: // '\003'
				if ((AttackTables.knightAttackMask[fromSq] & kingBit) != 0) {
					return 3;
				}
				break;

			case 4: // '\004'
				mask = pos.occupiedR45 >>> AttackTables.triangularNumbers[fromSq] & AttackTables.rankBitsMask[fromSq];
				hits = AttackTables.diagonalAttacks[fromSq][(int) (mask & 65535)];
				if ((hits & kingBit) != 0) {
					return 4;
				}
				mask = pos.occupiedR315 >>> AttackTables.invTriangularNumbers[fromSq] & AttackTables.fileBitsMask[fromSq];
				hits = AttackTables.antiDiagonalAttacks[fromSq][(int) (mask & 65535)];
				if ((hits & kingBit) != 0) {
					return 4;
				}
				break;

			case 5: // '\005'
				mask = pos.occupied >>> fromRank * 8 & 255;
				hits = AttackTables.rankAttacks[fromSq][(int) (mask & 65535)];
				if ((hits & kingBit) != 0) {
					return 5;
				}
				mask = pos.occupiedR90 >>> fromFile * 8 & 255;
				hits = AttackTables.fileAttacks[fromSq][(int) (mask & 65535)];
				if ((hits & kingBit) != 0) {
					return 5;
				}
				mask = pos.occupiedR45 >>> AttackTables.triangularNumbers[fromSq] & AttackTables.rankBitsMask[fromSq];
				hits = AttackTables.diagonalAttacks[fromSq][(int) (mask & 65535)];
				if ((hits & kingBit) != 0) {
					return 5;
				}
				mask = pos.occupiedR315 >>> AttackTables.invTriangularNumbers[fromSq] & AttackTables.fileBitsMask[fromSq];
				hits = AttackTables.antiDiagonalAttacks[fromSq][(int) (mask & 65535)];
				if ((hits & kingBit) != 0) {
					return 5;
				}
				break;
		}

		// If toSq is outside the king's queenAttacks, no line hit through it is possible.
		if ((AttackTables.queenAttacks[kingSq] & AttackTables.bitMask[toSq]) == 0) {
			return 0;
		}

		long pieces;
		long kingBits;
		long diagBishops;
		if (pos.sideToMove == 0) {
			pieces = pos.blackRooks;
			kingBits = pos.blackQueens;
			diagBishops = pos.blackBishops;
		} else {
			pieces = pos.whiteRooks;
			kingBits = pos.whiteQueens;
			diagBishops = pos.whiteBishops;
		}

		long lineMask = pieces | kingBits;
		int toRank = toSq >>> 3;
		int kingFile = kingSq & 7;
		int kingRank = kingSq >>> 3;

		// When toSq shares a rank or file with the king, only that line is scanned and the result
		// is final: the diagonal tests below are never reached.
		if ((AttackTables.rookAttacks[kingSq] & AttackTables.bitMask[toSq]) != 0) {
			if ((lineMask & AttackTables.rookAttacks[kingSq]) == 0) {
				return 0;
			}
			// A shared rank uses the king's rank byte of occupied; otherwise the king's file byte
			// of occupiedR90 is used.
			if (kingRank == toRank) {
				if ((AttackTables.rankMask[kingRank] & lineMask) == 0) {
					return 0;
				}
				mask = pos.occupied >>> kingRank * 8 & 255;
				hits = AttackTables.rankAttacks[kingSq][(int) (mask & 65535)];
				if ((hits & pieces) != 0) {
					return 2;
				}
				if ((hits & kingBits) != 0) {
					return 5;
				}
			} else {
				mask = pos.occupiedR90 >>> kingFile * 8 & 255;
				hits = AttackTables.fileAttacks[kingSq][(int) (mask & 65535)];
				if ((hits & pieces) != 0) {
					return 2;
				}
				if ((hits & kingBits) != 0) {
					return 5;
				}
			}
			return 0;
		}

		// Reaching here means toSq lies on one of the king's diagonals; these lookups mirror the
		// diagonal part of attackLevel.
		long diagMask = diagBishops | kingBits;
		if ((diagMask & AttackTables.bishopAttacks[kingSq]) == 0) {
			return 0;
		}

		if ((AttackTables.antiDiagonalMask[kingSq] & diagMask) != 0) {
			mask = pos.occupiedR45 >>> AttackTables.triangularNumbers[kingSq] & AttackTables.rankBitsMask[kingSq];
			hits = AttackTables.diagonalAttacks[kingSq][(int) (mask & 65535)];
			if ((hits & diagBishops) != 0) {
				return 4;
			}
			if ((hits & kingBits) != 0) {
				return 5;
			}
		}

		if ((AttackTables.diagonalMask[kingSq] & diagMask) != 0) {
			mask = pos.occupiedR315 >>> AttackTables.invTriangularNumbers[kingSq] & AttackTables.fileBitsMask[kingSq];
			hits = AttackTables.antiDiagonalAttacks[kingSq][(int) (mask & 65535)];
			if ((hits & diagBishops) != 0) {
				return 4;
			}
			if ((hits & kingBits) != 0) {
				return 5;
			}
		}

		return 0;
	}

	public AttackChecker() {
		checked = false;
	}

	/**
	 * The width and height fields copy board's size, while x and y take the width and height
	 * arguments, so board must be non-null.
	 */
	public AttackChecker(Label board, int width, int height) {
		checked = false;
		this.board = board;
		this.width = board.width;
		this.height = board.height;
		x = width;
		y = height;
	}
}
