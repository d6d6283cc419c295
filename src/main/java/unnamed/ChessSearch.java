/*
 * Scores chess positions from white's point of view, with positive values favouring white, and
 * turns them into a bounded search value. searchRoot flips the sign by side to move and calls
 * searchNode. searchNode returns early on a material draw, on a decisive bare-king result, or when
 * evaluate's estimate falls well outside the alpha-beta window. Otherwise it adds square control,
 * king placement, centre pawns and bishop terms on top of evaluate's bonus. evaluate writes
 * board.phase, the piece counts and the static fields that searchNode and isKingOpposition read
 * afterwards, so it must run first on the same board; because that state is static, each call
 * overwrites the previous one's.
 */
package unnamed;

import com.omnigsoft.minifc.miniawt.IntMath;
import com.omnigsoft.minifc.miniawt.MathUtil;

public final class ChessSearch {

   /**
    * Bitboard of passed pawns of both colours, rebuilt by each evaluate call that is not in phase
    * 0. isKingOpposition counts its bits, so its answer follows the last evaluated board.
    */
   public static long attackMap;
   /**
    * Bitboard of candidate pawns: pawns blocked by one enemy pawn but backed by a pawn of their
    * own on a neighbouring file. evaluate scores them as if the blocker were gone.
    */
   private static long threatMap;
   /**
    * Cleared to 0 by every evaluate call, then tested against each side's pawns in the edge-pawn
    * draw rule.
    */
   public static long excludedMask;

   /**
    * When evaluate sets this to false, white cannot be shown as better: both evaluate and
    * searchNode clamp the score to at most 0.
    */
   private static boolean leftEdgeOk;
   /**
    * The black counterpart of leftEdgeOk: when false, the score is clamped to at least 0.
    */
   private static boolean rightEdgeOk;
   /**
    * evaluate's score before the draw clamps and the opposition scaling. searchNode adds it to its
    * own terms when it evaluates fully.
    */
   private static int positionalBonus;

   /**
    * Returns the score from the mover's point of view. With sideToMove 0 it passes white's bound
    * straight through. For side 1 it negates both the window and the result, so a white-positive
    * score of 120 comes back as -120 for black.
    */
   public static int searchRoot(Position board, int alpha, int beta){
      SearchEngine.qNodeCount++;
      if (board.sideToMove == 0)
         return searchNode(board, -32767, beta);
      else
         return -searchNode(board, -beta, 32767);
   }

   /**
    * Takes the board and a white-oriented window and returns a white-oriented score. The work is
    * staged so that the cheap checks (material draw, decisive result, window cutoff) come before
    * the per-square attack counting and scoring.
    */
   private static int searchNode(Position board, int alpha, int beta){
      int playerFlag = 0;
      // Used only for the opposition scaling near the end, where a small total pulls the score
      // toward 0.
      int totalPower = board.whiteMaterial + board.blackMaterial;
      long blockersMask = board.occupied;
      int playerScore;
      int f;
      int i;
      int k;
      long tempMap;

      // Checked before anything else, so positions with insufficient material return 0 without
      // running evaluate.
      if(isInsufficientMaterial(board)) {
         int sideToMove = GameState.state.sideToMove;
         return 0;
      } else {
         playerScore = immediateResult(board);
         // A decisive result is returned only when the window could not already contain it. For
         // example, immediateResult gives 10000 and beta is 100, so 10000 is returned. With beta
         // 6000 the code falls through, and the 10000 is carried inside playerScore into the full
         // evaluation.
         if(playerScore != 0 && (playerScore > 0 && beta < 5000 || playerScore < 0 && alpha > -5000)) {
            SearchEngine.historyCount++;
            return playerScore;
         } else {
            // This evaluate call also sets board.phase, the major and minor counts, attackMap,
            // positionalBonus and both edge flags. Every later step in this method reads those, so
            // the call has to stay ahead of them.
            int standPat = evaluate(board) + playerScore;
            // Only positions within 150 of the window get the costly terms. For example, with
            // alpha -50 and beta 50, a standPat of 180 continues, while 250 is returned as it is.
            if(standPat <= beta + 150 && standPat >= alpha - 150) {
               // playerScore holds the immediateResult value (0 or ±10000) here, and adding
               // positionalBonus makes it the base to which every term below is added.
               playerScore += positionalBonus;

               // Both counters are cleared with whiteAttacks' length, so blackAttacks must be at
               // least as long. Stale counts from the previous call would otherwise inflate the
               // square-control test.
               for (i = 0; i < board.whiteAttacks.length; i++) {
                  board.blackAttacks[i] = 0;
                  board.whiteAttacks[i] = 0;
               }
               // Publishes the total number of pawns on the board in BoardMoves.counter; nothing
               // in this method reads it back.
               BoardMoves.counter = BitUtil.bitCount(board.blackPawns | board.whitePawns);

               // count how often each square is attacked by either side (12-wide mailbox indices)
               for(tempMap = blockersMask; tempMap != 0L; tempMap &= tempMap - 1L) {
                  f = BitUtil.lowestBitIndex(tempMap);
                  // position is square f's cell in a 12-wide mailbox, where moving one rank is
                  // ±12. King steps are ±1, ±11, ±12 and ±13, and knight jumps are ±10, ±14, ±23
                  // and ±25. The mapping has to leave a two-cell margin so that these offsets stay
                  // inside the arrays without bounds checks.
                  int position = AttackTables.pawnStructure[f];
                  switch (board.board[f]) {
                     // A king adds one attack to each of its eight neighbouring cells, whatever
                     // stands there.
                     case -6:
                        board.blackAttacks[position - 11]++;
                        board.blackAttacks[position + 13]++;
                        board.blackAttacks[position - 13]++;
                        board.blackAttacks[position + 11]++;
                        board.blackAttacks[position + 1]++;
                        board.blackAttacks[position - 1]++;
                        board.blackAttacks[position - 12]++;
                        board.blackAttacks[position + 12]++;
                        break;
                     case -5: {
                        // The queen's orthogonal rays walk file (own1) and row (row1) one step at
                        // a time. Each step counts the square, then stops if it is occupied. The
                        // first blocker of either colour is therefore counted, which records
                        // defence as well as attack.
                        int own1 = f & 7;
                        int row1 = f >>> 3;
                        for (k = 1; own1 + k < 8; k++) {
                           board.blackAttacks[position + k]++;
                           if (board.board[f + k] != 0)
                              break;
                        }
                        for (k = 1; own1 - k >= 0; k++) {
                           board.blackAttacks[position - k]++;
                           if (board.board[f - k] != 0)
                              break;
                        }
                        for (k = 1; row1 + k < 8; k++) {
                           board.blackAttacks[position + k * 12]++;
                           if (board.board[f + (k << 3)] != 0)
                              break;
                        }
                        for (k = 1; row1 - k >= 0; k++) {
                           board.blackAttacks[position - k * 12]++;
                           if (board.board[f - (k << 3)] != 0)
                              break;
                        }
                        // The diagonal rays use 64-square indices and stop before wrapping around
                        // the board edge. For example, from f=16 (row 2, file 0), the step -9
                        // reaches 7, which lies on file 7, so (7+1)&7 is 0 and the loop ends. The
                        // steps -7 and +9 stop when they reach file 0, and -9 and +7 when they
                        // reach file 7.
                        for (i = f - 9; i >= 0 && (i + 1 & 7) != 0; i -= 9) {
                           board.blackAttacks[AttackTables.pawnStructure[i]]++;
                           if (board.board[i] != 0)
                              break;
                        }
                        for (i = f - 7; i >= 0 && (i & 7) != 0; i -= 7) {
                           board.blackAttacks[AttackTables.pawnStructure[i]]++;
                           if (board.board[i] != 0)
                              break;
                        }
                        for (i = f + 9; i < 64 && (i & 7) != 0; i += 9) {
                           board.blackAttacks[AttackTables.pawnStructure[i]]++;
                           if (board.board[i] != 0)
                              break;
                        }
                        for (i = f + 7; i < 64 && (i + 1 & 7) != 0; i += 7) {
                           board.blackAttacks[AttackTables.pawnStructure[i]]++;
                           if (board.board[i] != 0)
                              break;
                        }
                        break;
                     }
                     // A bishop uses the same four diagonal rays as the queen, with the same wrap
                     // guards and the same rule of counting the blocker.
                     case -4:
                        for (i = f - 9; i >= 0 && (i + 1 & 7) != 0; i -= 9) {
                           board.blackAttacks[AttackTables.pawnStructure[i]]++;
                           if (board.board[i] != 0)
                              break;
                        }
                        for (i = f - 7; i >= 0 && (i & 7) != 0; i -= 7) {
                           board.blackAttacks[AttackTables.pawnStructure[i]]++;
                           if (board.board[i] != 0)
                              break;
                        }
                        for (i = f + 9; i < 64 && (i & 7) != 0; i += 9) {
                           board.blackAttacks[AttackTables.pawnStructure[i]]++;
                           if (board.board[i] != 0)
                              break;
                        }
                        for (i = f + 7; i < 64 && (i + 1 & 7) != 0; i += 7) {
                           board.blackAttacks[AttackTables.pawnStructure[i]]++;
                           if (board.board[i] != 0)
                              break;
                        }
                        break;
                     // A knight adds its eight jumps unconditionally; off-board targets fall into
                     // the mailbox margin.
                     case -3:
                        board.blackAttacks[position - 23]++;
                        board.blackAttacks[position - 10]++;
                        board.blackAttacks[position + 14]++;
                        board.blackAttacks[position + 25]++;
                        board.blackAttacks[position + 23]++;
                        board.blackAttacks[position + 10]++;
                        board.blackAttacks[position - 14]++;
                        board.blackAttacks[position - 25]++;
                        break;
                     // A rook uses the queen's four orthogonal rays only.
                     case -2: {
                        int own1 = f & 7;
                        int row1 = f >>> 3;
                        for (k = 1; own1 + k < 8; k++) {
                           board.blackAttacks[position + k]++;
                           if (board.board[f + k] != 0)
                              break;
                        }
                        for (k = 1; own1 - k >= 0; k++) {
                           board.blackAttacks[position - k]++;
                           if (board.board[f - k] != 0)
                              break;
                        }
                        for (k = 1; row1 + k < 8; k++) {
                           board.blackAttacks[position + k * 12]++;
                           if (board.board[f + (k << 3)] != 0)
                              break;
                        }
                        for (k = 1; row1 - k >= 0; k++) {
                           board.blackAttacks[position - k * 12]++;
                           if (board.board[f - (k << 3)] != 0)
                              break;
                        }
                        break;
                     }
                     // Black pawns attack toward higher rows (mailbox +11 and +13), and white
                     // pawns toward lower rows (-13 and -11). This matches white advancing toward
                     // row 0.
                     case -1:
                        board.blackAttacks[position + 11]++;
                        board.blackAttacks[position + 13]++;
                        break;
                     case 1:
                        board.whiteAttacks[position - 13]++;
                        board.whiteAttacks[position - 11]++;
                        break;
                     // Each white piece repeats the matching black case exactly, but updates
                     // whiteAttacks.
                     case 2: {
                        int own1 = f & 7;
                        int row1 = f >>> 3;
                        for (k = 1; own1 + k < 8; k++) {
                           board.whiteAttacks[position + k]++;
                           if (board.board[f + k] != 0)
                              break;
                        }
                        for (k = 1; own1 - k >= 0; k++) {
                           board.whiteAttacks[position - k]++;
                           if (board.board[f - k] != 0)
                              break;
                        }
                        for (k = 1; row1 + k < 8; k++) {
                           board.whiteAttacks[position + k * 12]++;
                           if (board.board[f + (k << 3)] != 0)
                              break;
                        }
                        for (k = 1; row1 - k >= 0; k++) {
                           board.whiteAttacks[position - k * 12]++;
                           if (board.board[f - (k << 3)] != 0)
                              break;
                        }
                        break;
                     }
                     case 3:
                        board.whiteAttacks[position - 23]++;
                        board.whiteAttacks[position - 10]++;
                        board.whiteAttacks[position + 14]++;
                        board.whiteAttacks[position + 25]++;
                        board.whiteAttacks[position + 23]++;
                        board.whiteAttacks[position + 10]++;
                        board.whiteAttacks[position - 14]++;
                        board.whiteAttacks[position - 25]++;
                        break;
                     case 4:
                        for (i = f - 9; i >= 0 && (i + 1 & 7) != 0; i -= 9) {
                           board.whiteAttacks[AttackTables.pawnStructure[i]]++;
                           if (board.board[i] != 0)
                              break;
                        }
                        for (i = f - 7; i >= 0 && (i & 7) != 0; i -= 7) {
                           board.whiteAttacks[AttackTables.pawnStructure[i]]++;
                           if (board.board[i] != 0)
                              break;
                        }
                        for (i = f + 9; i < 64 && (i & 7) != 0; i += 9) {
                           board.whiteAttacks[AttackTables.pawnStructure[i]]++;
                           if (board.board[i] != 0)
                              break;
                        }
                        for (i = f + 7; i < 64 && (i + 1 & 7) != 0; i += 7) {
                           board.whiteAttacks[AttackTables.pawnStructure[i]]++;
                           if (board.board[i] != 0)
                              break;
                        }
                        break;
                     case 5: {
                        int own1 = f & 7;
                        int row1 = f >>> 3;
                        for (k = 1; own1 + k < 8; k++) {
                           board.whiteAttacks[position + k]++;
                           if (board.board[f + k] != 0)
                              break;
                        }
                        for (k = 1; own1 - k >= 0; k++) {
                           board.whiteAttacks[position - k]++;
                           if (board.board[f - k] != 0)
                              break;
                        }
                        for (k = 1; row1 + k < 8; k++) {
                           board.whiteAttacks[position + k * 12]++;
                           if (board.board[f + (k << 3)] != 0)
                              break;
                        }
                        for (k = 1; row1 - k >= 0; k++) {
                           board.whiteAttacks[position - k * 12]++;
                           if (board.board[f - (k << 3)] != 0)
                              break;
                        }
                        for (i = f - 9; i >= 0 && (i + 1 & 7) != 0; i -= 9) {
                           board.whiteAttacks[AttackTables.pawnStructure[i]]++;
                           if (board.board[i] != 0)
                              break;
                        }
                        for (i = f - 7; i >= 0 && (i & 7) != 0; i -= 7) {
                           board.whiteAttacks[AttackTables.pawnStructure[i]]++;
                           if (board.board[i] != 0)
                              break;
                        }
                        for (i = f + 9; i < 64 && (i & 7) != 0; i += 9) {
                           board.whiteAttacks[AttackTables.pawnStructure[i]]++;
                           if (board.board[i] != 0)
                              break;
                        }
                        for (i = f + 7; i < 64 && (i + 1 & 7) != 0; i += 7) {
                           board.whiteAttacks[AttackTables.pawnStructure[i]]++;
                           if (board.board[i] != 0)
                              break;
                        }
                        break;
                     }
                     case 6:
                        board.whiteAttacks[position - 11]++;
                        board.whiteAttacks[position + 13]++;
                        board.whiteAttacks[position - 13]++;
                        board.whiteAttacks[position + 11]++;
                        board.whiteAttacks[position + 1]++;
                        board.whiteAttacks[position - 1]++;
                        board.whiteAttacks[position - 12]++;
                        board.whiteAttacks[position + 12]++;
                        break;
                     default:
                        break;
                  }
               }

               // Phases 0 to 3 visit all 64 squares, because empty squares earn square-control
               // points. Phases 4 and above visit only the occupied squares.
               if (board.phase < 4) {
                  // t scores empty squares held by one side only. t2 scores empty squares that
                  // both sides attack. Black's credit is read at the rank-mirrored square, so the
                  // same table serves both colours.
                  int[] t = AttackTables.scoreMidgame[board.phase];
                  int[] t2 = AttackTables.scoreEndgame[board.phase];
                  for (i = 0; i < 64; ++i) {
                     switch (board.board[i]) {
                        case -6:
                           playerScore -= MoveScorer.scoreKing(i, board, 1);
                           break;
                        case -5:
                           playerScore -= MoveScorer.scoreQueen(i, board, 1);
                           break;
                        case -4:
                           playerScore -= MoveScorer.scoreBishop(i, board, 1);
                           break;
                        case -3:
                           playerScore -= MoveScorer.scoreKnight(i, board, 1);
                           break;
                        case -2:
                           playerScore -= MoveScorer.scoreRook(i, board, 1);
                           break;
                        case -1:
                           playerScore -= MoveScorer.scorePawn(i, board, 1);
                           // playerFlag sums pawnSquareWeight for pawns of both colours and scales
                           // the bishop terms further down.
                           playerFlag += AttackTables.squareColorSign[i];
                           break;
                        case 0: {
                           // empty square: reward the side that controls it
                           int position = AttackTables.pawnStructure[i];
                           // If both counts are 0, balance is 0 and neither side scores. For
                           // example, two white attacks and no black attack add t[i]; no white
                           // attack and one black attack subtract t[flipRankIndex[i]].
                           boolean uncontested = board.whiteAttacks[position] == 0 || board.blackAttacks[position] == 0;
                           int balance = board.whiteAttacks[position] - board.blackAttacks[position];
                           if (uncontested) {
                              if (balance > 0)
                                 playerScore += t[i];
                              else if (balance < 0)
                                 playerScore -= t[AttackTables.flipRankIndex[i]];
                              break;
                           }
                           // contested: the side with more of the cheapest attackers wins it
                           long attacksMap = BoardMoves.attackMask(board, i);
                           int attackerBalance;
                           // Only the cheapest class of attacker present decides the square. For
                           // example, one white pawn and two black knights attack it, so pawns are
                           // compared (1 - 0 = 1) and white gets t2[i], even though black has more
                           // attackers. A pawn on each side gives 0, and neither side scores.
                           if ((attacksMap & (board.whitePawns | board.blackPawns)) != 0)
                              attackerBalance = BitUtil.bitCount(attacksMap & board.whitePawns) - BitUtil.bitCount(attacksMap & board.blackPawns);
                           else if ((attacksMap & (board.whiteBishops | board.whiteKnights | board.blackBishops | board.blackKnights)) != 0)
                              attackerBalance = BitUtil.bitCount(attacksMap & (board.whiteBishops | board.whiteKnights)) - BitUtil.bitCount(attacksMap & (board.blackBishops | board.blackKnights));
                           else if ((attacksMap & (board.whiteRooks | board.blackRooks)) != 0)
                              attackerBalance = BitUtil.bitCount(attacksMap & board.whiteRooks) - BitUtil.bitCount(attacksMap & board.blackRooks);
                           else if ((attacksMap & (board.whiteQueens | board.blackQueens)) != 0)
                              attackerBalance = BitUtil.bitCount(attacksMap & board.whiteQueens) - BitUtil.bitCount(attacksMap & board.blackQueens);
                           else
                              attackerBalance = 2;
                           if (attackerBalance > 0)
                              playerScore += t2[i];
                           else if (attackerBalance < 0)
                              playerScore -= t2[AttackTables.flipRankIndex[i]];
                           break;
                        }
                        case 1:
                           // White pawns add to playerFlag the same way black pawns do, so the
                           // bishop terms below see the pawns of both colours together.
                           playerScore += MoveScorer.scorePawn(i, board, 0);
                           playerFlag += AttackTables.squareColorSign[i];
                           break;
                        case 2:
                           playerScore += MoveScorer.scoreRook(i, board, 0);
                           break;
                        case 3:
                           playerScore += MoveScorer.scoreKnight(i, board, 0);
                           break;
                        case 4:
                           playerScore += MoveScorer.scoreBishop(i, board, 0);
                           break;
                        case 5:
                           playerScore += MoveScorer.scoreQueen(i, board, 0);
                           break;
                        case 6:
                           playerScore += MoveScorer.scoreKing(i, board, 0);
                           break;
                        default:
                           break;
                     }
                  }
               } else {
                  // From phase 4 on there is no square-control term, and playerFlag stays 0, so
                  // the bishop adjustments below can only add or subtract the flat 15.
                  for(tempMap = blockersMask; tempMap != 0L; tempMap &= tempMap - 1L) {
                     f = BitUtil.lowestBitIndex(tempMap);
                     switch (board.board[f]) {
                        case -6:
                           playerScore -= MoveScorer.scoreKing(f, board, 1);
                           break;
                        case -5:
                           playerScore -= MoveScorer.scoreQueen(f, board, 1);
                           break;
                        case -4:
                           playerScore -= MoveScorer.scoreBishop(f, board, 1);
                           break;
                        case -3:
                           playerScore -= MoveScorer.scoreKnight(f, board, 1);
                           break;
                        case -2:
                           playerScore -= MoveScorer.scoreRook(f, board, 1);
                           break;
                        case -1:
                           playerScore -= MoveScorer.scorePawn(f, board, 1);
                           break;
                        case 1:
                           playerScore += MoveScorer.scorePawn(f, board, 0);
                           break;
                        case 2:
                           playerScore += MoveScorer.scoreRook(f, board, 0);
                           break;
                        case 3:
                           playerScore += MoveScorer.scoreKnight(f, board, 0);
                           break;
                        case 4:
                           playerScore += MoveScorer.scoreBishop(f, board, 0);
                           break;
                        case 5:
                           playerScore += MoveScorer.scoreQueen(f, board, 0);
                           break;
                        case 6:
                           playerScore += MoveScorer.scoreKing(f, board, 0);
                           break;
                        default:
                           break;
                     }
                  }
               }

               // King safety and centre pawns are scored only in phases 0 to 2. epSquare gathers
               // the net adjustment, and the two flags start at 1 and are cleared by the
               // conditions below.
               if (board.phase <= 2) {
                  int epSquare = 0;
                  int hasCenterPawn = 1;
                  int hasQueenSidePawn = 1;
                  // k is the white king's square and kingRank the black king's square; their files
                  // come from &7.
                  k = board.whiteKingSquare;
                  int kingRank = board.blackKingSquare;

                  int wKingFile = k & 7;
                  // These tests apply only to a white king on row 7 (squares 56 to 63), and each
                  // compares a king file with a white rook mask.
                  if (k >= 56) {
                     if (board.phase <= 1 && wKingFile > 2 && wKingFile < 5)
                        hasCenterPawn = 0;
                     else if (((wKingFile == 2) || (wKingFile == 3) || (wKingFile == 4)) && ((AttackTables.kingSideFileBlock & board.whiteRooks) != 0))
                        hasCenterPawn = 0;
                     else if (((wKingFile == 4) || (wKingFile == 5)) && ((AttackTables.queenSideFileBlock & board.whiteRooks) != 0))
                        hasCenterPawn = 0;
                  }
                  // A white rook in rankEastMask of the king's square, or of the square one row
                  // ahead (k-8), clears the flag; k >= 8 keeps k-8 on the board.
                  if ((wKingFile > 3) && k >= 8 && (((AttackTables.rankEastMask[k] | AttackTables.rankEastMask[k - 8]) & board.whiteRooks) != 0))
                     hasCenterPawn = 0;
                  if ((wKingFile < 4) && k >= 8 && (((AttackTables.rankWestMask[k] | AttackTables.rankWestMask[k - 8]) & board.whiteRooks) != 0))
                     hasCenterPawn = 0;
                  // A white king on file 3, 4 or 5 clears the flag whatever the tests above found.
                  if ((wKingFile > 2) && (wKingFile < 6))
                     hasCenterPawn = 0;

                  // The black side mirrors these tests, with row 0 in place of row 7 and
                  // kingRank+8 as the square ahead.
                  int xKingFile = kingRank & 7;
                  if (kingRank <= 7) {
                     if (board.phase <= 1 && xKingFile > 2 && xKingFile < 5)
                        hasQueenSidePawn = 0;
                     else if (((xKingFile == 2) || (xKingFile == 3) || (xKingFile == 4)) && ((AttackTables.kingSideFileMask & board.blackRooks) != 0))
                        hasQueenSidePawn = 0;
                     else if (((xKingFile == 4) || (xKingFile == 5)) && ((AttackTables.queenSideFileMask & board.blackRooks) != 0))
                        hasQueenSidePawn = 0;
                  }
                  if ((xKingFile > 3) && kingRank < 56 && (((AttackTables.rankEastMask[kingRank] | AttackTables.rankEastMask[kingRank + 8]) & board.blackRooks) != 0))
                     hasQueenSidePawn = 0;
                  if ((xKingFile < 4) && kingRank < 56 && (((AttackTables.rankWestMask[kingRank] | AttackTables.rankWestMask[kingRank + 8]) & board.blackRooks) != 0))
                     hasQueenSidePawn = 0;
                  if ((xKingFile > 2) && (xKingFile < 6))
                     hasQueenSidePawn = 0;

                  // uncastled king penalty, larger as castling rights are lost
                  if (hasCenterPawn == 0) {
                     epSquare -= 8;
                     // The penalty grows with each lost low-bit castling right. For example,
                     // castlingRights&3 of 3 gives -8, 1 gives -16 and 0 gives -24.
                     if ((board.castlingRights & 3) < 3) {
                        epSquare -= 8;
                        if ((board.castlingRights & 3) == 0)
                           epSquare -= 8;
                     }
                  }

                  if (hasQueenSidePawn == 0) {
                     // The black mirror reads the high bits. For example, castlingRights 15 gives
                     // +8, 8 gives +16 and 2 gives +24.
                     epSquare += 8;
                     if (board.castlingRights < 12) {
                        epSquare += 8;
                        if (board.castlingRights < 4)
                           epSquare += 8;
                     }
                  }

                  boolean whiteCenterPawn = false;
                  // Each white pawn presence on file 3 or 4 is worth 3, and having neither costs
                  // 6. For example, white pawns on file 3 only, with no black pawn on either file,
                  // make +3 for white and +6 against black, a net +9.
                  if ((board.whitePawns & AttackTables.fileMask[3]) != 0) {
                     epSquare += 3;
                     whiteCenterPawn = true;
                  }
                  if ((board.whitePawns & AttackTables.fileMask[4]) != 0) {
                     epSquare += 3;
                     whiteCenterPawn = true;
                  }
                  if (!whiteCenterPawn)
                     epSquare -= 6;

                  boolean blackCenterPawn = false;
                  if ((board.blackPawns & AttackTables.fileMask[3]) != 0) {
                     epSquare -= 3;
                     blackCenterPawn = true;
                  }
                  if ((board.blackPawns & AttackTables.fileMask[4]) != 0) {
                     epSquare -= 3;
                     blackCenterPawn = true;
                  }
                  if (!blackCenterPawn)
                     epSquare += 6;

                  playerScore += epSquare;
               }

               // If all white bishops are outside whiteSideMask, add 2 × playerFlag; if all are
               // outside blackSideMask, subtract it; bishops on both masks add a flat 15. Mirrored
               // for black.
               if (board.whiteBishops != 0) {
                  // playerFlag is shifted left by 1. For example, a playerFlag of 3 with every
                  // white bishop outside whiteSquares adds 6.
                  if ((board.whiteBishops & AttackTables.whiteSquares) == 0)
                     playerScore += playerFlag << 1;
                  else if ((board.whiteBishops & AttackTables.blackSquares) == 0)
                     playerScore -= playerFlag << 1;
                  else
                     playerScore += 15;
               }

               if (board.blackBishops != 0) {
                  if ((board.blackBishops & AttackTables.whiteSquares) == 0)
                     playerScore -= playerFlag << 1;
                  else if ((board.blackBishops & AttackTables.blackSquares) == 0)
                     playerScore += playerFlag << 1;
                  else
                     playerScore -= 15;
               }

               // A side with no pawns left loses 5, as seen from its own side.
               if (board.whitePawns == 0)
                  playerScore -= 5;
               if(board.blackPawns == 0)
                  playerScore += 5;

               // The flags come from the evaluate call above, so the clamp always reflects this
               // same board.
               if(!leftEdgeOk)
                  playerScore = IntMath.min(0, playerScore);
               if(!rightEdgeOk)
                  playerScore = IntMath.max(0, playerScore);
               // A true opposition result scales the score by (totalPower + 50)/100. For example,
               // a total of 10 keeps 60%, so 200 becomes 120.
               if (isKingOpposition(board))
                  playerScore = playerScore * (totalPower + 50) / 100;

               // A startDepth of 10 gives a repeatable score; any other depth adds noise.
               if (Search.startDepth == 10)
                  return playerScore;
               // The shift binds after the subtraction, so the bound is ((10 - startDepth) << 2) +
               // 1. For example, a startDepth of 6 calls randomInRange(0, 17) and adds a fixed
               // offset of 12 - 20 = -8.
               return playerScore + MathUtil.randomInRange(0, (10 - Search.startDepth << 2) + 1) + 2 * Search.startDepth - 20;

            } else {
               // Positions outside the widened window return evaluate's clamped estimate without
               // the square-control and king terms.
               SearchEngine.historyCount++;
               return standPat;
            }
         }
      }
   }


   //evaluates the board
   public static int evaluate(Position board){
      // pieceMap gathers the pawn squares, first white then black, for the passed-pawn pass. It is
      // sized 16 to hold both sides' pawns.
      int[] pieceMap = new int[16];
      int pieceCount = 0;
      int mobility = 0;
      int endType = 0;
      // indexes keeps the lowest-index black pawn on each file, with 64 meaning none. indexes2
      // keeps the highest-index white pawn on each file, with -1 meaning none. Both rely on the
      // bit loops visiting squares in ascending order.
      int[] indexes = {64, 64, 64, 64, 64, 64, 64, 64};
      int[] indexes2 = {-1, -1, -1, -1, -1, -1, -1, -1};
      int tempScore = 0;
      int totalPower = board.blackMaterial + board.whiteMaterial;
      int whiteMiddleCount = 0;
      int whiteRookCount = 0;
      int blackMiddleCount = 0;
      int blackRookCount = 0;
      int epSquare;
      long wCurPower;

      // The phase is looked up from the summed material and written into board; searchNode and the
      // tables below index by it.
      board.phase = AttackTables.kingZoneBucket[board.whiteMaterial + board.blackMaterial];

      // Both flags start true on every call, and only the pawnless, rookless checks near the end
      // can clear them.
      rightEdgeOk = true;
      leftEdgeOk = true;

      // endType grades white's material (2 with a queen, 1 with rooks and bishops together, else
      // 0), and mobility grades black's the same way. Each picks the table for the other side's
      // passed pawns and king-file pawns.
      if(board.whiteQueens != 0)
         endType = 2;
      else if(board.whiteRooks != 0 && board.whiteBishops != 0)
         endType = 1;

      if(board.blackQueens != 0)
         mobility = 2;
      else if(board.blackRooks != 0 && board.blackBishops != 0)
         mobility = 1;

      for(wCurPower = board.whitePawns; wCurPower != 0; wCurPower &= wCurPower - 1) {
         epSquare = BitUtil.lowestBitIndex(wCurPower);
         tempScore += 100 + AttackTables.pieceSquareOpening[board.phase][epSquare];
         // This is overwritten on each visit, so the last white pawn seen on a file, which has the
         // highest index, is kept.
         indexes2[epSquare & 7] = epSquare;
         pieceMap[pieceCount++] = epSquare;
      }

      for(wCurPower = board.whiteRooks; wCurPower != 0; wCurPower &= wCurPower - 1) {
         epSquare = BitUtil.lowestBitIndex(wCurPower);
         // whiteRookCount counts major units: each rook adds 1, and each queen adds 2 in its own
         // loop.
         tempScore += 500 + AttackTables.rookPlacement[epSquare];
         ++whiteRookCount;
      }

      for(wCurPower = board.whiteKnights; wCurPower != 0; wCurPower &= wCurPower - 1) {
         epSquare = BitUtil.lowestBitIndex(wCurPower);
         tempScore += 320 + AttackTables.kingPlacement[epSquare];
         ++whiteMiddleCount;
      }

      for(wCurPower = board.whiteBishops; wCurPower != 0; wCurPower &= wCurPower - 1) {
         epSquare = BitUtil.lowestBitIndex(wCurPower);
         // Bishops count toward whiteMiddleCount together with knights, which gives the
         // minor-piece count.
         tempScore += 325 + AttackTables.bishopPlacement[epSquare];
         // A white bishop on 8 with a black pawn on 17, or on 15 with a black pawn on 22, loses
         // 100. Black has the mirrored rule for 48/41 and 55/46.
         if (epSquare == 8 && board.board[17] == -1)
            tempScore -= 100;
         if (epSquare == 15 && board.board[22] == -1)
            tempScore -= 100;
         ++whiteMiddleCount;
      }

      for(wCurPower = board.whiteQueens; wCurPower != 0; wCurPower &= wCurPower - 1) {
         epSquare = BitUtil.lowestBitIndex(wCurPower);
         tempScore += 930 + AttackTables.pawnEndgamePlacement[epSquare];
         // An early queen on rows 0 to 2 costs 12 per phase below 3: 36 in phase 0 and 24 in phase
         // 1. In phase 0, each white minor still on row 7 also costs 8, unless the queen itself is
         // on row 7.
         if (board.phase <= 2 && epSquare >>> 3 < 3)
            tempScore -= 12 * (3 - board.phase);
         if (board.phase == 0 && epSquare >>> 3 != 7)
            tempScore -= 8 * BitUtil.bitCount((board.whiteBishops | board.whiteKnights) & AttackTables.rankMask[7]);
         // When little material is left, the queen gains weight. For example, a totalPower of 30
         // adds 30.
         if (totalPower < 40)
            tempScore += (40 - totalPower) * 3;

         whiteRookCount += 2;
      }

      for(wCurPower = board.blackPawns; wCurPower != 0; wCurPower &= wCurPower - 1) {
         epSquare = BitUtil.lowestBitIndex(wCurPower);
         // Black pieces read the same tables through flipRankIndex, so a black piece gets the
         // score its white mirror would get.
         tempScore -= 100 + AttackTables.pieceSquareOpening[board.phase][AttackTables.flipRankIndex[epSquare]];
         // Only the first black pawn seen on a file is stored, which keeps the lowest index.
         if (indexes[epSquare & 7] == 64)
            indexes[epSquare & 7] = epSquare;
         pieceMap[pieceCount++] = epSquare;
      }

      for(wCurPower = board.blackRooks; wCurPower != 0; wCurPower &= wCurPower - 1) {
         epSquare = BitUtil.lowestBitIndex(wCurPower);
         tempScore -= 500 + AttackTables.rookPlacement[AttackTables.flipRankIndex[epSquare]];
         ++blackRookCount;
      }

      for(wCurPower = board.blackKnights; wCurPower != 0; wCurPower &= wCurPower - 1) {
         epSquare = BitUtil.lowestBitIndex(wCurPower);
         tempScore -= 320 + AttackTables.kingPlacement[AttackTables.flipRankIndex[epSquare]];
         ++blackMiddleCount;
      }

      for(wCurPower = board.blackBishops; wCurPower != 0; wCurPower &= wCurPower - 1) {
         epSquare = BitUtil.lowestBitIndex(wCurPower);
         tempScore -= 325 + AttackTables.bishopPlacement[AttackTables.flipRankIndex[epSquare]];
         if (epSquare == 48 && board.board[41] == 1)
            tempScore += 100;
         if (epSquare == 55 && board.board[46] == 1)
            tempScore += 100;
         ++blackMiddleCount;
      }

      for(wCurPower = board.blackQueens; wCurPower != 0; wCurPower &= wCurPower - 1) {
         epSquare = BitUtil.lowestBitIndex(wCurPower);
         tempScore -= 930 + AttackTables.pawnEndgamePlacement[AttackTables.flipRankIndex[epSquare]];
         if (board.phase <= 2 && epSquare >>> 3 > 4)
            tempScore += 12 * (3 - board.phase);
         if (board.phase == 0 && epSquare >>> 3 != 0)
            tempScore += 8 * BitUtil.bitCount((board.blackKnights | board.blackBishops) & AttackTables.rankMask[0]);
         if (totalPower < 40)
            tempScore -= (40 - totalPower) * 3;

         blackRookCount += 2;
      }

      //King weight based on game phase
      switch(board.phase){
         case 0:
            // Phases 1 and 2 share one table. Phase values outside 0 to 5 add no king term.
            tempScore += AttackTables.knightScoreTriple[board.whiteKingSquare] - AttackTables.knightScoreTriple[board.blackKingSquare];
            break;
         case 1:
            tempScore += AttackTables.knightScoreTwice[board.whiteKingSquare] - AttackTables.knightScoreTwice[board.blackKingSquare];
            break;
         case 2:
            tempScore += AttackTables.knightScoreTwice[board.whiteKingSquare] - AttackTables.knightScoreTwice[board.blackKingSquare];
            break;
         case 3:
            tempScore += AttackTables.knightPlacement[board.whiteKingSquare] - AttackTables.knightPlacement[board.blackKingSquare];
            break;
         case 4:
            tempScore += AttackTables.centreScore[board.whiteKingSquare] - AttackTables.centreScore[board.blackKingSquare];
            break;
         case 5:
            tempScore += AttackTables.centreScoreTwice[board.whiteKingSquare] - AttackTables.centreScoreTwice[board.blackKingSquare];
            break;
         default:
            break;
      }

      int v1 = board.whiteKingSquare & 7;
      int v2 = board.blackKingSquare & 7;

      // The counts are stored on board, and isKingOpposition compares them later.
      board.whiteMajorCount = whiteRookCount;
      board.whiteMinorCount = whiteMiddleCount;
      board.blackMajorCount = blackRookCount;
      board.blackMinorCount = blackMiddleCount;

      // The white king shelter is scored only when black has more than 3 units, where a queen or
      // rook counts double. For example, a black queen alone gives 4 and qualifies, while a rook
      // plus a knight gives 3 and does not.
      if((blackRookCount << 1) + blackMiddleCount > 3)
         tempScore += MoveScorer.scoreKingShelter(board, board.whiteKingSquare, 0);

      if((whiteRookCount << 1) + whiteMiddleCount > 3)
         tempScore -= MoveScorer.scoreKingShelter(board, board.blackKingSquare, 1);

      // Passed-pawn state is reset on every call. In phase 0 the loop below is skipped, so both
      // bitboards stay empty.
      threatMap = 0;
      attackMap = 0;
      excludedMask = 0;

      // sort pawns into passed pawns (attackMap) and candidate pawns (threatMap)
      if(board.phase != 0)
         for(int i = 0; i < pieceCount; ++i) {
            int start = pieceMap[i];
            int file = start & 7;

            if (board.board[start] == 1) {
               // A white pawn is passed when no black pawn is at a lower index on its file, and
               // none is ahead of it on the neighbouring files. A black pawn level with it on
               // file-1 or file+1 does not count. For example, a white pawn at 35 passes if
               // black's lowest pawn is above 35 on file 3, at least 34 on file 2, and above 35 on
               // file 4.
               if (indexes[file] > start && (file == 0 || indexes[file - 1] >= start - 1) && (file == 7 || indexes[file + 1] > start)) {
                  attackMap |= AttackTables.bitMask[start];
                  // A white rook found in fileAboveMask of the pawn's square adds 14.
                  if ((AttackTables.fileAboveMask[start] & board.whiteRooks) != 0)
                     tempScore += 14;
               } else if (start >>> 3 < 4 && (AttackTables.bitMask[start - 8] & board.blackPawns) != 0
                     && (AttackTables.fileBelowMask[start - 8] & board.blackPawns) == 0
                     && (file > 0 && board.board[start + 7] == 1 && (AttackTables.fileBelowMask[start + 7] & board.blackPawns) == 0
                        && (file == 1 || (AttackTables.fileBelowMask[start + 6] & board.blackPawns) == 0)
                     || file < 7 && board.board[start + 9] == 1 && (AttackTables.fileBelowMask[start + 9] & board.blackPawns) == 0
                        && (file == 6 || (AttackTables.fileBelowMask[start + 10] & board.blackPawns) == 0))) {
                  // A white candidate lies in rows 0 to 3 with a black pawn directly in front
                  // (start-8) and no further black pawn in fileBelowMask of that square. It also
                  // needs a white pawn at start+7 or start+9 whose files show no black pawn in the
                  // matching fileBelowMask masks.
                  threatMap |= AttackTables.bitMask[start];
               }
            } else if (indexes2[file] < start && (file == 0 || indexes2[file - 1] < start) && (file == 7 || indexes2[file + 1] <= start + 1)) {
               // Black's passed test mirrors white's: a white pawn level with it on file+1 still
               // allows the pawn, but on file-1 only squares below it do.
               attackMap |= AttackTables.bitMask[start];
               if ((AttackTables.fileBelowMask[start] & board.blackRooks) != 0)
                  tempScore -= 14;
            } else if (start >>> 3 > 3 && (AttackTables.bitMask[start + 8] & board.whitePawns) != 0
                  && (AttackTables.fileAboveMask[start + 8] & board.whitePawns) == 0
                  && (file > 0 && board.board[start - 9] == -1 && (AttackTables.fileAboveMask[start - 9] & board.whitePawns) == 0
                     && (file == 1 || (AttackTables.fileAboveMask[start - 10] & board.whitePawns) == 0)
                  || file < 7 && board.board[start - 7] == -1 && (AttackTables.fileAboveMask[start - 7] & board.whitePawns) == 0
                     && (file == 6 || (AttackTables.fileAboveMask[start - 6] & board.whitePawns) == 0))) {
               // A black candidate lies in rows 4 to 7, mirroring the white test with the white
               // pawn at start+8 and supporters at start-9 or start-7.
               threatMap |= AttackTables.bitMask[start];
            }
         }

      if ((attackMap | threatMap) != 0) {
         // The score from before this block is saved, and the block's net score is added to it
         // once at the end.
         int a_score = tempScore;
         int a_md = endType;
         int b_md = mobility;
         Position a_bd = board;
         // stop_a and stop_aa track the row and file of the most advanced white runner; 8 means
         // none yet. stop_b and stop_bb track black's most advanced runner; -1 in the file
         // variables means no runner.
         int stop_a = 8;
         int stop_b = 0;
         int stop_aa = -1;
         int stop_bb = -1;
         // The one-element array lets scoreCandidate pass a second result back. A nonzero entry
         // afterwards counts the pawn as a runner.
         int[] passedPawn = {0};
         int cur_score = 0;
         int playerCandi = 0;
         int opponentCandi = 0;
         // These accumulate half of each side's passed-pawn credit, together with the support
         // surplus. The race and runner logic below adds or subtracts them again to shrink or
         // cancel a side's pawn credit.
         int playerRaw = 0;
         int opponentRaw = 0;
         int score = 0;
         int rawDiff;
         int t;
         int rowA;
         int rowB;

         for (long aa_temp = attackMap; aa_temp != 0; aa_temp &= aa_temp - 1) {
            t = BitUtil.lowestBitIndex(aa_temp);
            rowB = t & 7;
            rowA = t >>> 3;

            switch (a_bd.board[t]) {
               case -1: {
                  rawDiff = MoveScorer.scoreCandidate(t, a_bd, passedPawn);
                  score -= rawDiff;
                  opponentRaw += rawDiff / 2;
                  if (passedPawn[0] != 0) {
                     ++opponentCandi;
                     // Black advances toward row 7, so the highest row marks the most advanced
                     // runner.
                     if (rowA > stop_b) {
                        stop_b = rowA;
                        stop_bb = rowB;
                     }
                  }
                  // A pawn with a pawn of its own colour in sideFiles gets a support bonus when
                  // sideNeighbours also holds one. It gets a flat 5 when only sideFiles does. The
                  // break inside the inner branch skips that flat 5.
                  if ((AttackTables.sideFiles[t] & a_bd.blackPawns) != 0) {
                     if ((AttackTables.sideNeighbours[t] & a_bd.blackPawns) != 0) {
                        int support = 0;
                        // The table is chosen by the opponent's material grade (a_md is white's
                        // grade here) and indexed by 7-rowA. Each black row therefore reads the
                        // entry a white pawn would read at the mirrored row.
                        switch (a_md) {
                           case 0:
                              cur_score = AttackTables.queenMobility[7 - rowA];
                              break;
                           case 1:
                              cur_score = AttackTables.knightMobility[7 - rowA];
                              break;
                           case 2:
                              cur_score = AttackTables.bishopMobility[7 - rowA];
                              break;
                           default:
                              break;
                        }
                        if ((AttackTables.fileAboveMask[t] & a_bd.whitePawns) == 0) {
                           ++support;
                           if ((AttackTables.upperSideFiles[t] & a_bd.whitePawns) == 0)
                              ++support;
                        }
                        if ((AttackTables.sideNeighbours[t] & a_bd.blackPawns & attackMap) != 0)
                           ++support;
                        // Support grows the bonus by a quarter per point. For example, a cur_score
                        // of 40 with support 2 becomes 40 * 6 / 4 = 60.
                        cur_score = cur_score * (support + 4) / 4;
                        score -= cur_score;
                        // Only the surplus over the bishopMobility entry for this row is added to
                        // opponentRaw.
                        opponentRaw += cur_score - AttackTables.bishopMobility[7 - rowA];
                        break;
                     }
                     score -= 5;
                  }
                  break;
               }
               case 1: {
                  rawDiff = MoveScorer.scoreCandidate(t, a_bd, passedPawn);
                  score += rawDiff;
                  playerRaw += rawDiff / 2;
                  if (passedPawn[0] != 0) {
                     ++playerCandi;
                     // White advances toward row 0, so the lowest row marks the most advanced
                     // runner.
                     if (rowA < stop_a) {
                        stop_a = rowA;
                        stop_aa = rowB;
                     }
                  }
                  if ((AttackTables.sideFiles[t] & a_bd.whitePawns) != 0) {
                     if ((AttackTables.sideNeighbours[t] & a_bd.whitePawns) != 0) {
                        int support = 0;
                        switch (b_md) {
                           case 0:
                              cur_score = AttackTables.queenMobility[rowA];
                              break;
                           case 1:
                              cur_score = AttackTables.knightMobility[rowA];
                              break;
                           case 2:
                              cur_score = AttackTables.bishopMobility[rowA];
                              break;
                           default:
                              break;
                        }
                        if ((AttackTables.fileBelowMask[t] & a_bd.blackPawns) == 0) {
                           ++support;
                           if ((AttackTables.lowerSideFiles[t] & a_bd.blackPawns) == 0)
                              ++support;
                        }
                        if ((AttackTables.sideNeighbours[t] & a_bd.whitePawns & attackMap) != 0)
                           ++support;
                        cur_score = cur_score * (support + 4) / 4;
                        score += cur_score;
                        playerRaw += cur_score - AttackTables.bishopMobility[rowA];
                        break;
                     }
                     score += 5;
                  }
                  break;
               }
               default:
                  break;
            }
         }

         // candidate pawns are scored as if the blocking pawn were gone, at reduced weight
         for (long aa_temp = threatMap; aa_temp != 0; aa_temp &= aa_temp - 1) {
            t = BitUtil.lowestBitIndex(aa_temp);
            rowB = t & 7;
            rowA = t >>> 3;

            switch (a_bd.board[t]) {
               case -1: {
                  // The white blocker is removed from occupied and whitePieces for the
                  // scoreCandidate call and put back straight afterward. The toggle pair must stay
                  // balanced, or the board stays corrupted for later code. board.board and
                  // whitePawns are not touched.
                  a_bd.occupied ^= AttackTables.bitMask[t + 8];
                  a_bd.whitePieces ^= AttackTables.bitMask[t + 8];
                  rawDiff = MoveScorer.scoreCandidate(t, a_bd, passedPawn);
                  // Each kind of enemy piece halves the credit. For example, a rawDiff of 80
                  // against a rook and a knight becomes 20.
                  if ((a_bd.whiteRooks != 0) || (a_bd.whiteQueens != 0))
                     rawDiff >>= 1;
                  if ((a_bd.whiteBishops != 0) || (a_bd.whiteKnights != 0))
                     rawDiff >>= 1;
                  score -= rawDiff;
                  a_bd.occupied ^= AttackTables.bitMask[t + 8];
                  a_bd.whitePieces ^= AttackTables.bitMask[t + 8];

                  if (passedPawn[0] != 0) {
                     ++opponentCandi;
                     if (rowA > stop_b) {
                        stop_b = rowA;
                        stop_bb = rowB;
                     }
                  }
                  break;
               }
               case 1: {
                  a_bd.occupied ^= AttackTables.bitMask[t - 8];
                  a_bd.blackPieces ^= AttackTables.bitMask[t - 8];
                  rawDiff = MoveScorer.scoreCandidate(t, a_bd, passedPawn);
                  if ((a_bd.blackRooks != 0) || (a_bd.blackQueens != 0))
                     rawDiff >>= 1;
                  if ((a_bd.blackBishops != 0) || (a_bd.blackKnights != 0))
                     rawDiff >>= 1;
                  score += rawDiff;
                  a_bd.occupied ^= AttackTables.bitMask[t - 8];
                  a_bd.blackPieces ^= AttackTables.bitMask[t - 8];

                  if (passedPawn[0] != 0) {
                     ++playerCandi;
                     if (rowA < stop_a) {
                        stop_a = rowA;
                        stop_aa = rowB;
                     }
                  }
                  break;
               }
               default:
                  break;
            }
         }

         // both sides have a runner: decide the promotion race
         if (stop_bb >= 0 && stop_aa >= 0) {
            // blackStop is the number of rows black still needs, and stop_a is white's. A pawn on
            // its starting row is treated as one row closer.
            int blackStop = 7 - stop_b;
            if (blackStop == 6)
               blackStop = 5;
            if (stop_a == 6)
               stop_a = 5;
            // A positive raceLead means white is ahead. For example, a white runner on row 2 and a
            // black runner on row 4 give blackStop 3 and raceLead 1. With white to move, the outer
            // else drops black's runner; with black to move, the close-race analysis runs.
            int raceLead = blackStop - stop_a;
            if (raceLead <= 1 && (raceLead != 1 || a_bd.sideToMove != 0)) {
               if (raceLead >= -1 && (raceLead != -1 || a_bd.sideToMove != 1)) {
                  // racer is the side that queens first: the mover when raceLead is 0, otherwise
                  // the side that is not to move.
                  int racer = a_bd.sideToMove;
                  if (raceLead != 0)
                     racer = 1 - racer;
                  int promoFile;
                  int promoSquare;
                  int otherPromoSquare;
                  int otherPromoFile;
                  int defenderKing;
                  int ownKing;
                  int promoRank;
                  int otherPromoRank;
                  // White queens on row 0 at its file, and black on row 7 at its file plus 56. The
                  // variables pair the first queen's square and file with those of the second.
                  if (racer == 0) {
                     promoFile = stop_aa;
                     promoSquare = stop_aa;
                     otherPromoSquare = stop_bb + 56;
                     otherPromoFile = stop_bb;
                     defenderKing = a_bd.blackKingSquare;
                     ownKing = a_bd.whiteKingSquare;
                     promoRank = 0;
                     otherPromoRank = 7;
                  } else {
                     promoSquare = stop_bb + 56;
                     promoFile = stop_bb;
                     otherPromoFile = stop_aa;
                     otherPromoSquare = stop_aa;
                     defenderKing = a_bd.whiteKingSquare;
                     ownKing = a_bd.blackKingSquare;
                     promoRank = 7;
                     otherPromoRank = 0;
                  }

                  // does the first new queen give check?
                  long kingBit = AttackTables.bitMask[defenderKing];
                  long checks = 0;
                  // The queen-move mask is only a quick filter. The exact test then looks up the
                  // rank, file, diagonal and anti-diagonal attacks from the rotated occupancy
                  // bitboards at the promotion square. Those bitboards show the current position,
                  // not the one after promotion.
                  if ((kingBit & AttackTables.queenAttacks[promoSquare]) != 0) {
                     long rankOcc = a_bd.occupied >>> (promoRank << 3) & 0xffL;
                     long attacks = AttackTables.rankAttacks[promoSquare][(int) (rankOcc & 0xffffL)];
                     long fileOcc = a_bd.occupiedR90 >>> (promoFile << 3) & 0xffL;
                     attacks |= AttackTables.fileAttacks[promoSquare][(int) (fileOcc & 0xffffL)];
                     long diagOcc = a_bd.occupiedR45 >>> AttackTables.triangularNumbers[promoSquare] & AttackTables.rankBitsMask[promoSquare];
                     attacks |= AttackTables.diagonalAttacks[promoSquare][(int) (diagOcc & 0xffffL)];
                     long antiDiagOcc = a_bd.occupiedR315 >>> AttackTables.invTriangularNumbers[promoSquare] & AttackTables.fileBitsMask[promoSquare];
                     attacks |= AttackTables.antiDiagonalAttacks[promoSquare][(int) (antiDiagOcc & 0xffffL)];
                     // A check from the first new queen discounts the other side's runner count
                     // only, not its raw score.
                     if ((checks = attacks & kingBit) != 0) {
                        if (racer == 0)
                           opponentCandi = 0;
                        else
                           playerCandi = 0;
                     }
                  }

                  if (checks == 0) {
                     // can the first new queen stop the other pawn?
                     int pathClear = 0;
                     // The first queen can stop the other pawn only when it promotes on the same
                     // file, or when both promote in opposite corners joined by a long diagonal
                     // (squares summing to 63). For example, white promoting on 0 against black on
                     // 63 uses diagonalMask, while 7 against 56 uses antiDiagonalMask.
                     if (promoFile == otherPromoFile || promoSquare + otherPromoSquare == 63 && (promoFile == 0 || promoFile == 7)) {
                        if (promoFile == otherPromoFile) {
                           if ((AttackTables.fileMask[promoFile] & a_bd.occupied & AttackTables.rankMasksBelow[stop_a] & AttackTables.rankMasksBelow[blackStop]) == 0)
                              pathClear = 1;
                        } else if (promoSquare != 56 && promoSquare != 7) {
                           if ((AttackTables.diagonalMask[promoSquare] & a_bd.occupied) == 0)
                              pathClear = 1;
                        } else if ((AttackTables.antiDiagonalMask[promoSquare] & a_bd.occupied) == 0) {
                           pathClear = 1;
                        }
                        if (pathClear == 1) {
                           if (racer == 0) {
                              // Even with a clear line, the other runner is discounted only if no
                              // piece of its own colour attacks its promotion square.
                              if ((BoardMoves.attackMask(a_bd, otherPromoSquare) & a_bd.blackPieces) == 0) {
                                 opponentCandi = 0;
                                 score += opponentRaw;
                              }
                           } else if ((BoardMoves.attackMask(a_bd, otherPromoSquare) & a_bd.whitePieces) == 0) {
                              playerCandi = 0;
                              score -= playerRaw;
                           }
                        }
                     }
                     // does the second new queen give check?
                     long ownKingBit;
                     // This test runs only when the first queen could not stop the other pawn. A
                     // check from the second new queen on the racer's king then costs the racer
                     // 30.
                     if (pathClear == 0 && ((ownKingBit = AttackTables.bitMask[ownKing]) & AttackTables.queenAttacks[otherPromoSquare]) != 0) {
                        long rankOcc = a_bd.occupied >>> (otherPromoRank << 3) & 0xffL;
                        long attacks = AttackTables.rankAttacks[otherPromoSquare][(int) (rankOcc & 0xffffL)];
                        long fileOcc = a_bd.occupiedR90 >>> (otherPromoFile << 3) & 0xffL;
                        attacks |= AttackTables.fileAttacks[otherPromoSquare][(int) (fileOcc & 0xffffL)];
                        long diagOcc = a_bd.occupiedR45 >>> AttackTables.triangularNumbers[otherPromoSquare] & AttackTables.rankBitsMask[otherPromoSquare];
                        attacks |= AttackTables.diagonalAttacks[otherPromoSquare][(int) (diagOcc & 0xffffL)];
                        long antiDiagOcc = a_bd.occupiedR315 >>> AttackTables.invTriangularNumbers[otherPromoSquare] & AttackTables.fileBitsMask[otherPromoSquare];
                        attacks |= AttackTables.antiDiagonalAttacks[otherPromoSquare][(int) (antiDiagOcc & 0xffffL)];
                        if ((attacks & ownKingBit) != 0) {
                           if (racer == 0)
                              score -= 30;
                           else
                              score += 30;
                        }
                     }
                  }
               } else {
                  // Black is ahead by two or more rows, or by one row with black to move, so
                  // white's runner no longer counts as one and its raw credit is taken back.
                  playerCandi = 0;
                  score -= playerRaw;
               }
            } else {
               // White is ahead by two or more rows, or by one row with white to move, so black's
               // runner is dropped and its credit reversed.
               opponentCandi = 0;
               score += opponentRaw;
            }
         }

         if (playerCandi != opponentCandi) {
            // Each unmatched runner is worth 400. For example, white 1 and black 0 with a black
            // passed pawn whose rawDiff is 60: score holds -60, opponentRaw is 30, and the result
            // is +400 + 30. If black has no pieces, another +30 cancels the pawn completely.
            score += (playerCandi - opponentCandi) * 400;
            if (opponentCandi == 0) {
               score += opponentRaw;
               if (a_bd.blackQueens == 0 && a_bd.blackRooks == 0 && a_bd.blackBishops == 0 && a_bd.blackKnights == 0)
                  score += opponentRaw;
            }
            if (playerCandi == 0) {
               score -= playerRaw;
               if (a_bd.whiteQueens == 0 && a_bd.whiteRooks == 0 && a_bd.whiteBishops == 0 && a_bd.whiteKnights == 0)
                  score -= playerRaw;
            }
         }
         tempScore = a_score + score;
      }

      // minor piece imbalance, weighed against the major piece balance
      if(board.phase < 5 && whiteMiddleCount != blackMiddleCount){
         // Rook counts include 2 per queen. For example, white has 2 units and 3 minors while
         // black has 3 units and 1 minor. The difference is 1, and black is the side ahead by one
         // unit, so white needs more than 2 extra minors; with 3 against 1, white gains 150.
         switch(MathUtil.abs(whiteRookCount - blackRookCount)) {
            case 0:
               if(whiteMiddleCount > blackMiddleCount)
                  tempScore += 150;
               else
                  tempScore -= 150;
               break;
            case 1:
               if(blackRookCount == whiteRookCount + 1 && whiteMiddleCount > blackMiddleCount + 1)
                  tempScore += 150;
               else if(whiteRookCount == blackRookCount + 1 && blackMiddleCount > whiteMiddleCount + 1)
                  tempScore -= 150;
               break;
            case 2:
               if(blackRookCount == whiteRookCount + 2 && whiteMiddleCount > blackMiddleCount + 2)
                  tempScore += 150;
               else if(whiteRookCount == blackRookCount + 2 && blackMiddleCount > whiteMiddleCount + 2)
                  tempScore -= 150;
               break;
            default:
               break;
         }
      }

      // penalty when the enemy has more pawns than we do around our king's file
      int pawnDiff = BitUtil.bitCount(board.whitePawns & AttackTables.distantFileMask[v1]) - BitUtil.bitCount(board.blackPawns & AttackTables.distantFileMask[v1]);
      // The table follows black's grade. For example, one white pawn against three black pawns in
      // distantFileMask of the white king's file gives -2, and passedRankBonus...[2] is
      // subtracted.
      if(pawnDiff < 0)
         switch(mobility) {
            case 0:
               tempScore -= AttackTables.passedRankBonusOpening[-pawnDiff];
               break;
            case 1:
               tempScore -= AttackTables.passedRankBonusMiddle[-pawnDiff];
               break;
            case 2:
               tempScore -= AttackTables.passedRankBonusEnding[-pawnDiff];
               break;
            default:
               break;
         }

      pawnDiff = BitUtil.bitCount(board.blackPawns & AttackTables.distantFileMask[v2]) - BitUtil.bitCount(board.whitePawns & AttackTables.distantFileMask[v2]);
      if(pawnDiff < 0)
         switch(endType) {
            case 0:
               tempScore += AttackTables.passedRankBonusOpening[-pawnDiff];
               break;
            case 1:
               tempScore += AttackTables.passedRankBonusMiddle[-pawnDiff];
               break;
            case 2:
               tempScore += AttackTables.passedRankBonusEnding[-pawnDiff];
               break;
            default:
               break;
         }

      // Stored before the draw clamps and the opposition scaling; searchNode applies those again
      // after adding its own terms.
      positionalBonus = tempScore;

      // without rooks or queens, flag a side that cannot win
      if(blackRookCount == 0 && whiteRookCount == 0) {
         // Material minus the pawn count leaves the non-pawn share, since each pawn counts 1 here.
         // Queens make the rook counts nonzero, so this block sees no queens.
         int whitePieces = board.whiteMaterial - BitUtil.bitCount(board.whitePawns);
         int blackPieces = board.blackMaterial - BitUtil.bitCount(board.blackPawns);

         // Reached only with no rooks or queens on either side. White cannot win when whiteCount
         // is 0, when whitePieces is 3 with no pawns, or when it is 6 with no pawns and no
         // bishops.
         if (board.whiteMaterial == 0)
            leftEdgeOk = false;
         else if (whitePieces < 7) {
            if (whitePieces == 3 && board.whitePawns == 0)
               leftEdgeOk = false;
            else if (whitePieces == 6 && board.whitePawns == 0 && board.whiteBishops == 0)
               leftEdgeOk = false;
            else if (whitePieces <= 3 && board.whiteKnights == 0 && (board.whitePawns & AttackTables.edgeFilesMask) != 0 && (board.whitePawns & AttackTables.innerFilesMask) == 0
                  && ((board.whitePawns & AttackTables.fileMask[0]) == 0 || (board.whitePawns & AttackTables.fileMask[7]) == 0) && (board.whitePawns & excludedMask) == 0) {
               // For a white pawn on file 0, with no bishop on whiteSideMask, white cannot win if
               // the black king is nearer square 0 than the white king. White gains one step when
               // it is to move. Example: white king 4 away with white to move clears the flag if
               // the black king is 2 or less away.
               if ((board.whitePawns & AttackTables.fileMask[0]) != 0 && (board.whiteBishops & AttackTables.whiteSquares) == 0) {
                  int whiteDistance = AttackTables.squareDistance[board.whiteKingSquare][0];
                  int tempo = board.sideToMove == 0 ? 1 : 0;
                  if (AttackTables.squareDistance[board.blackKingSquare][0] < whiteDistance - tempo)
                     leftEdgeOk = false;
               }
               // The file-7 mirror uses square 7, and it requires that no white bishop stands on
               // blackSquares.
               if ((board.whitePawns & AttackTables.fileMask[7]) != 0 && (board.whiteBishops & AttackTables.blackSquares) == 0) {
                  int whiteDistance = AttackTables.squareDistance[board.whiteKingSquare][7];
                  int tempo = board.sideToMove == 0 ? 1 : 0;
                  if (AttackTables.squareDistance[board.blackKingSquare][7] < whiteDistance - tempo)
                     leftEdgeOk = false;
               }
            }
         }
         if (board.blackMaterial == 0)
            rightEdgeOk = false;
         else if (blackPieces < 7) {
            if (blackPieces == 3 && board.blackPawns == 0)
               rightEdgeOk = false;
            else if (blackPieces == 6 && board.blackPawns == 0 && board.blackBishops == 0)
               rightEdgeOk = false;
            else if (blackPieces <= 3 && board.blackKnights == 0 &&
               (board.blackPawns & AttackTables.edgeFilesMask) != 0 &&
               (board.blackPawns & AttackTables.innerFilesMask) == 0 &&
               ((board.blackPawns & AttackTables.fileMask[0]) == 0 || (board.blackPawns & AttackTables.fileMask[7]) == 0) &&
               (board.blackPawns & excludedMask) == 0) {
               // The black rule measures the kings' distance to square 56 or 63, with white's step
               // gained when white is to move. For example, the white king is 3 away with white to
               // move, so the distance counts as 2; black's king 3 away then clears rightEdgeOk.
               if ((board.blackPawns & AttackTables.fileMask[0]) != 0 && (board.blackBishops & AttackTables.blackSquares) == 0 &&
                  AttackTables.squareDistance[board.whiteKingSquare][56] - (board.sideToMove == 0 ? 1 : 0) < AttackTables.squareDistance[board.blackKingSquare][56])
                  rightEdgeOk = false;
               if ((board.blackPawns & AttackTables.fileMask[7]) != 0 && (board.blackBishops & AttackTables.whiteSquares) == 0 &&
                  AttackTables.squareDistance[board.whiteKingSquare][63] - (board.sideToMove == 0 ? 1 : 0) < AttackTables.squareDistance[board.blackKingSquare][63])
                  rightEdgeOk = false;
            }
         }
      }

      // The flags only cap the sign, so a drawn side's advantage never shows. For example, a white
      // score of 140 with leftEdgeOk false returns 0.
      if(!leftEdgeOk)
         tempScore = IntMath.min(0, tempScore);
      if(!rightEdgeOk)
         tempScore = IntMath.max(0, tempScore);
      // Scaled like searchNode's scaling. For example, a total of 20 keeps 70%.
      if(isKingOpposition(board))
         tempScore = tempScore * (50 + board.whiteMaterial + board.blackMaterial) / 100;

      return tempScore;
   }

   /**
    * Decisive result when one side's count is 0. The other side wins with ±10000 if it has a queen
    * or rook, or bishops on both side masks. Otherwise, and whenever both sides have material, it
    * returns 0.
    */
   public static int immediateResult(Position board){

      if(board.whiteMaterial > 0 && board.blackMaterial > 0)
         return 0;

      // Only one side can be bare here. A lone bishop, or bishops all on one mask, fall through to
      // 0.
      if(board.whiteMaterial == 0){
         if(board.blackQueens != 0 || board.blackRooks != 0)
            return -10000;

         if((board.blackBishops & AttackTables.blackSquares) != 0 && (board.blackBishops & AttackTables.whiteSquares) != 0)
            return -10000;

      }else if(board.blackMaterial == 0){
         if(board.whiteQueens != 0 || board.whiteRooks != 0)
            return 10000;

         if((board.whiteBishops & AttackTables.whiteSquares) != 0 && (board.whiteBishops & AttackTables.blackSquares) != 0)
            return 10000;
      }
      return 0;
   }

   /**
    * Material draw, pawnless positions only, with totals up to 13. It applies when both counts are
    * below 4, when a total of 6 is held by one side without bishops, at total 9 with knights on
    * both sides, or at total 13 with rooks on both sides.
    */
   public static boolean isInsufficientMaterial(Position board){

      int totalPower = board.whiteMaterial + board.blackMaterial;

      if(totalPower > 13)
         return false;

      if (board.whitePawns != 0 || board.blackPawns != 0)
         return false;

      // Both sides below 4 is a draw at any total up to 13. For example, 3 against 3 returns true
      // before the special totals are checked.
      if (board.whiteMaterial < 4 && board.blackMaterial < 4)
         return true;
      else{
         if (totalPower == 6) {
            if (board.whiteMaterial == 6 && board.whiteBishops == 0)
               return true;
            else if (board.blackMaterial == 6 && board.blackBishops == 0)
               return true;
         }

         if(totalPower == 9)
            if(board.blackKnights != 0 && board.whiteKnights != 0)
               return true;

         if(totalPower == 13)
            if(board.blackRooks != 0 && board.whiteRooks != 0)
               return true;
      }

      return false;
   }

   /**
    * A true result makes both evaluate and searchNode scale their score by (50 + total
    * material)/100.
    */
   private static boolean isKingOpposition(Position board) {
      boolean checker = false;

      // True when both counts are at most 15 and at most one passed pawn is in attackMap. Both
      // sides must have bishops confined to opposite masks, with equal major and minor counts and
      // counts within 1. attackMap and the counts come from the last evaluate call.
      if((((((board.whiteMaterial <= 15) && (board.blackMaterial <= 15)) && (BitUtil.bitCount(attackMap) <= 1)) && ((board.whiteBishops != 0 &&  board.blackBishops != 0))) &&
                      ((((board.blackBishops & AttackTables.whiteSquares) == 0 && ((board.whiteBishops & AttackTables.blackSquares) == 0))) ||
                              (((board.blackBishops & AttackTables.blackSquares) == 0 && ((board.whiteBishops & AttackTables.whiteSquares) == 0)))) &&
                      board.whiteMajorCount == board.blackMajorCount && board.whiteMinorCount == board.blackMinorCount && MathUtil.abs(board.whiteMaterial - board.blackMaterial) < 2))
         checker = true;
      return checker;
   }

}
