package unnamed;

/**
 * The chess position. Square = rank * 8 + file with square 0 = a8; white (side 0) starts on
 * 48..63. board holds signed piece codes (+ white, - black: 1 P, 2 R, 3 N, 4 B, 5 Q, 6 K, 0 empty).
 * The occupied boards in the three rotated layouts follow BitUtil.rotate90/45/315.
 */
public final class Position
{
	public int[] board;

	public long whitePawns;
	public long whiteRooks;
	public long whiteKnights;
	public long whiteBishops;
	public long whiteQueens;
	public long blackPawns;
	public long blackRooks;
	public long blackKnights;
	public long blackBishops;
	public long blackQueens;

	public long whitePieces;
	public long blackPieces;
	public long occupied;
	public long occupiedR90;
	public long occupiedR45;
	public long occupiedR315;

	public int whiteKingSquare;
	public int blackKingSquare;

	/** 0 = white to move. */
	public int sideToMove;
	/** 1 = white short, 2 = white long, 4 = black short, 8 = black long. */
	public int castlingRights;
	/** -1 = none. */
	public int enPassantSquare;
	public long hashKey;

	/** P 1, R 5, N 3, B 3, Q 9, king not counted. */
	public int whiteMaterial;
	public int blackMaterial;
	public int phase;

	/** Attack counters on the 12 x 12 mailbox. */
	public int[] whiteAttacks;
	public int[] blackAttacks;

	public int whiteMajorCount;
	public int whiteMinorCount;
	public int blackMajorCount;
	public int blackMinorCount;

	public Position()
	{
		board = new int[64];
		whiteAttacks = new int[144];
		blackAttacks = new int[144];
	}

	public Position(Position p)
	{
		this();
		System.arraycopy(p.board, 0, board, 0, 64);
		whitePawns = p.whitePawns;
		whiteRooks = p.whiteRooks;
		whiteKnights = p.whiteKnights;
		whiteBishops = p.whiteBishops;
		whiteQueens = p.whiteQueens;
		blackPawns = p.blackPawns;
		blackRooks = p.blackRooks;
		blackKnights = p.blackKnights;
		blackBishops = p.blackBishops;
		blackQueens = p.blackQueens;
		whitePieces = p.whitePieces;
		blackPieces = p.blackPieces;
		occupied = p.occupied;
		occupiedR90 = p.occupiedR90;
		occupiedR45 = p.occupiedR45;
		occupiedR315 = p.occupiedR315;
		whiteKingSquare = p.whiteKingSquare;
		blackKingSquare = p.blackKingSquare;
		sideToMove = p.sideToMove;
		castlingRights = p.castlingRights;
		enPassantSquare = p.enPassantSquare;
		hashKey = p.hashKey;
		whiteMaterial = p.whiteMaterial;
		blackMaterial = p.blackMaterial;
		phase = p.phase;
		System.arraycopy(p.whiteAttacks, 0, whiteAttacks, 0, 144);
		System.arraycopy(p.blackAttacks, 0, blackAttacks, 0, 144);
		whiteMajorCount = p.whiteMajorCount;
		whiteMinorCount = p.whiteMinorCount;
		blackMajorCount = p.blackMajorCount;
		blackMinorCount = p.blackMinorCount;
	}

	/** a8 (square 0) is light. */
	public static boolean isLightSquare(int sq)
	{
		return ((sq >>> 3) + (sq & 7) & 1) == 0;
	}
}
