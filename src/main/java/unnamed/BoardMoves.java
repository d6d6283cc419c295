/*
 * Static exchange evaluation over bitboards: attackMask gathers every piece of both colours that
 * attacks a square, exchangeValue repeatedly takes the least valuable attacker of the side to move
 * from that set to play out the captures on one square, and revealAttackers adds a slider that
 * starts attacking once the piece in front of it on the line has captured. The three methods only
 * read the Position and AttackTables, so no call changes state seen by the next.
 */
package unnamed;

import com.omnigsoft.minifc.miniawt.IntMath;

public final class BoardMoves
{


	public static int counter;

	// attack mask used for (static) exchange evaluation
	public static long attackMask(final Position position, final int target)
	{
		// Bits 0-2 of a square give its file and bits 3-5 its rank; square 27 gives file 3, rank
		// 3.
		final int file = (target & 0x007) >>> 0;
		final int rank = (target & 0x038) >>> 3;

		// single bit attacks
		long bitmask = (position.blackPawns & AttackTables.antiDiagonalRays[target]) | (position.whitePawns & AttackTables.diagonalRays[target]) | ((position.blackKnights | position.whiteKnights) & AttackTables.knightAttackMask[target]);
			 // Kings are held as squares rather than bitboards, so their bits are looked up first.
			 bitmask|= (AttackTables.bitMask[position.blackKingSquare] | AttackTables.bitMask[position.whiteKingSquare]) & AttackTables.kingAttackMask[target];
		// slider1 holds rook-type movers and slider2 bishop-type movers of both colours; queens
		// are in both.
		long slider1 = position.blackRooks | position.blackQueens | position.whiteRooks | position.whiteQueens;
		long slider2 = position.blackBishops | position.blackQueens | position.whiteBishops | position.whiteQueens;

		// file/rank sliding attacks (rotated byte)
		if ((AttackTables.rankMask[rank] & slider1) != 0L) {
			// The rank's occupancy byte indexes a precomputed attack set: for rank 3 bits 24-31 of
			// occupied become the index. Each lookup is skipped when no slider of the right kind
			// stands on that line.
			final long mask = position.occupied >>> (rank << 3) & 0xFF;
			bitmask |= slider1 & AttackTables.rankAttacks[target][(int) mask & 0xFFFF];
		}

		// file/rank sliding attacks (rotated byte)
		if ((AttackTables.fileMask[file] & slider1) != 0L) {
			// occupiedR90 keeps each file as one byte, so the same shift by file times 8 yields
			// the file's occupancy.
			final long mask = position.occupiedR90 >>> (file << 3) & 0xFF;
			bitmask |= slider1 & AttackTables.fileAttacks[target][(int) mask & 0xFFFF];
		}

		// diagonal sliding attacks (shifted halfword)
		if ((AttackTables.antiDiagonalMask[target] & slider2) != 0L) {
			// Diagonals differ in length, so the shift and the width mask come per square from the
			// tables rather than from file or rank.
			final long mask = position.occupiedR45 >>> AttackTables.triangularNumbers[target] & AttackTables.rankBitsMask[target];
			bitmask |= slider2 & AttackTables.diagonalAttacks[target][(int) mask & 0xFFFF];
		}

		// diagonal sliding attacks (shifted halfword)
		if ((AttackTables.diagonalMask[target] & slider2) != 0L) {
			final long mask = position.occupiedR315 >>> AttackTables.invTriangularNumbers[target] & AttackTables.fileBitsMask[target];
			bitmask |= slider2 & AttackTables.antiDiagonalAttacks[target][(int) mask & 0xFFFF];
		}
		// Both colours are mixed here; exchangeValue separates them by intersecting with
		// per-colour bitboards.
		return bitmask;
	}

	// static exchange evaluation
	public static int exchangeValue(final Position position, final int target, final int source, final int prompiece)
	{
		long mask = 0L;
		long lo = 0L;
		long lx = 0L;
		long bb = 0L;
		long mi = 0L;
		int selector;
		int x = 0;
		// Swap list: value[i] is the material balance after the i-th capture, from the view of the
		// side making the first capture.
		int[] value = new int[0x20];
		int  color = 0;
		int d = -1, j;
		// A negative code on target gives colour 1; after the flip below the loop starts with the
		// other colour.
		if (position.board[target] < 0) {
			color = 1;
		}
		// The piece on target is the capturer and source holds the piece being won: attackers are
		// gathered on source, value[0] is the piece on source, selector the piece on target, and
		// target is dropped from the attacker set.
		mask = BoardMoves.attackMask(position, source);
		value[x++] = AttackTables.pieceValue[IntMath.abs(position.board[source])];
		selector = AttackTables.pieceValue[IntMath.abs(position.board[target])];
		if ((mask & AttackTables.bitMask[target]) != 0L) {
			mask ^= 1L << target;
		}
		// After a promotion the piece standing on source is the promoted one, so it is what the
		// first recapture wins.
		if (prompiece != 0) {
			selector = AttackTables.pieceValue[prompiece];
		}
		// Only when the two squares share a line can a slider behind the capturer join in.
		if ((AttackTables.queenAttacks[source] & AttackTables.bitMask[target]) != 0L) {
			mask = BoardMoves.revealAttackers(position, mask, target, source);
		}
		color = (1 - color);
		// Each round takes the lowest bit from the first non-empty bitboard in the order pawns,
		// knights, bishops, rooks, queens, then the king; the loop ends when the side to move has
		// none.
		while (mask != 0L) {
			if (color == 0) {
				if ((bb = (position.whitePawns & mask)) != 0L) {
					j = BitUtil.lowestBitIndex(bb);
				} else if ((lo = (position.whiteKnights & mask)) != 0L) {
					j = BitUtil.lowestBitIndex(lo);
				} else if ((lx = (position.whiteBishops & mask)) != 0L) {
					j = BitUtil.lowestBitIndex(lx);
				} else if ((mi = (position.whiteRooks & mask)) != 0L) {
					j = BitUtil.lowestBitIndex(mi);
				} else if ((mi = (position.whiteQueens & mask)) != 0L) {
					j = BitUtil.lowestBitIndex(mi);
				} else if ((AttackTables.bitMask[position.whiteKingSquare] & mask) != 0L) {
					j = position.whiteKingSquare;
				} else {
					break;
				}
			} else {
				if ((bb = (position.blackPawns & mask)) != 0L) {
					j = BitUtil.lowestBitIndex(bb);
				} else if ((lo = (position.blackKnights & mask)) != 0L) {
					j = BitUtil.lowestBitIndex(lo);
				} else if ((lx = (position.blackBishops & mask)) != 0L) {
					j = BitUtil.lowestBitIndex(lx);
				} else if ((mi = (position.blackRooks & mask)) != 0L) {
					j = BitUtil.lowestBitIndex(mi);
				} else if ((mi = (position.blackQueens & mask)) != 0L) {
					j = BitUtil.lowestBitIndex(mi);
				} else if ((AttackTables.bitMask[position.blackKingSquare] & mask) != 0L) {
					j = position.blackKingSquare;
				} else {
					break;
				}
			}
			// d alternates sign so each gain or loss is counted for the first mover.
			value[x] = value[x - 1] + (selector * d);
			selector = AttackTables.pieceValue[IntMath.abs(position.board[j])];
			mask ^= 1L << j;
			if ((AttackTables.queenAttacks[source] & AttackTables.bitMask[j]) != 0L) {
				mask = BoardMoves.revealAttackers(position, mask, j, source);
			}
			color = (1 - color);
			x++;
			d = -d;
		}
		// Either side may stop capturing, so walking back each value[x-1] becomes the min or max
		// of itself and value[x]. With values 3, 1, 1: value[0]=3, value[1]=2, x ends at 2, d=-1
		// and value[0]=min(3,2)=2.
		if ((x & 1) != 0) {
			d =  1;
		} else {
			d = -1;
		}
		x--;
		while (x != 0) {
			if (d == -1 && value[x] < value[x - 1]) {
				value[x - 1] = value[x];
			} else if (d == 1 && value[x] > value[x - 1]) {
				value[x - 1] = value[x];
			}
			d = -d;
			x--;
		}
		if (prompiece != 0) {
			// The promotion adds the promoted piece's value minus that of type 1.
			return (value[0] + AttackTables.pieceValue[prompiece]) - AttackTables.pieceValue[1];
		}
		return value[0];
	}

	// adds the slider uncovered behind 'source' on the line from 'target'
	public static long revealAttackers(final Position position, final long mhid, final int source, final int target)
	{
		int square;
		long mask = mhid;

		// source is the square just vacated and target the contested square; the scan runs from
		// source away from target and stops at the first occupied square.
		square = source;
		final int  ox = (square & 0x007) >>> 0;
		final int  rx = (square & 0x038) >>> 3;
		square = target;
		final int  oy = (square & 0x007) >>> 0;
		final int  ry = (square & 0x038) >>> 3;
		// piece types 2 and 5 slide along ranks and files, 4 and 5 along diagonals
		if (ry == rx) {
			// Scanning right, a wrap into file 0 of the next rank fails the file test, since 0 is
			// never greater than ox.
			if (oy < ox) {
				for (int u = (source + 1); (u & 0x007) > ox; u++) {
					final int  f = IntMath.abs(position.board[u]);
					if (f == 2 || f == 5) {
						mask = mask | AttackTables.bitMask[u]; break;
					} else if (f != 0) {
						break;
					}
				}
			}
			if (oy > ox) {
				// Scanning left, a wrap to file 7, or to -1 whose low bits are 7, fails the file
				// test.
				for (int u = (source - 1); (u & 0x007) < ox; u--) {
					final int  f = IntMath.abs(position.board[u]);
					if (f == 2 || f == 5) {
						mask = mask | AttackTables.bitMask[u]; break;
					} else if (f != 0) {
						break;
					}
				}
			}
		} else if (ox == oy) {
			if (rx < ry) {
				for (int u = (source - 8); u >= 0; u = (u - 8)) {
					final int  f = IntMath.abs(position.board[u]);
					if (f == 2 || f == 5) {
						mask = mask | AttackTables.bitMask[u]; break;
					} else if (f != 0) {
						break;
					}
				}
			}
			if (rx > ry) {
				for (int u = (source + 8); u < 64; u = (u + 8)) {
					final int  f = IntMath.abs(position.board[u]);
					if (f == 2 || f == 5) {
						mask = mask | AttackTables.bitMask[u]; break;
					} else if (f != 0) {
						break;
					}
				}
			}
		} else {
			// cx and cy are target minus source in files and ranks; equal magnitudes mean a
			// diagonal and the signs pick the opposite direction. For source 27 and target 45,
			// cx=cy=2, so the scan visits 18, 9, 0.
			final int  cx =  oy  - ox;
			final int  cy =  ry  - rx;
			if (IntMath.abs(cx) == IntMath.abs(cy)) {
				if (cx > 0 && cy > 0) {
					for (int u = (source - 9); u >= 0 && (u & 0x007) < ox; u = (u - 9)) {
						final int  f = IntMath.abs(position.board[u]);
						if (f == 4 || f == 5) {
							mask = mask | AttackTables.bitMask[u]; break;
						} else if (f != 0) {
							break;
						}
					}
				}
				if (cx > 0 && cy < 0) {
					for (int u = (source + 7); u < 64 && (u & 0x007) < ox; u = (u + 7)) {
						final int  f = IntMath.abs(position.board[u]);
						if (f == 4 || f == 5) {
							mask = mask | AttackTables.bitMask[u]; break;
						} else if (f != 0) {
							break;
						}
					}
				}
				if (cx < 0 && cy > 0) {
					for (int u = (source - 7); u >= 0 && (u & 0x007) > ox; u = (u - 7)) {
						final int  f = IntMath.abs(position.board[u]);
						if (f == 4 || f == 5) {
							mask = mask | AttackTables.bitMask[u]; break;
						} else if (f != 0) {
							break;
						}
					}
				}
				if (cx < 0 && cy < 0) {
					for (int u = (source + 9); u < 64 && (u & 0x007) > ox; u = (u + 9)) {
						final int  f = IntMath.abs(position.board[u]);
						if (f == 4 || f == 5) {
							mask = mask | AttackTables.bitMask[u]; break;
						} else if (f != 0) {
							break;
						}
					}
				}
			}
		}
		// Pieces of either colour are added; the caller filters them by colour.
		return mask;
	}
}
