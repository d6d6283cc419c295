package unnamed;

/**
 * Bit helpers over the 64-square longs. lowestBitIndex and the rotations read AttackTables, so
 * AttackTables.initTables must have run first.
 */
public final class BitUtil
{
	/** Index of the lowest set bit; b must not be 0. */
	public static int lowestBitIndex(long b)
	{
		int part = (int) b & 0xFFFF;
		if (part != 0)
			return AttackTables.lowestBitIndex[part];
		part = (int) (b >>> 16) & 0xFFFF;
		if (part != 0)
			return 16 + AttackTables.lowestBitIndex[part];
		part = (int) (b >>> 32) & 0xFFFF;
		if (part != 0)
			return 32 + AttackTables.lowestBitIndex[part];
		return 48 + AttackTables.lowestBitIndex[(int) (b >>> 48)];
	}

	public static int bitCount(long b)
	{
		int n = 0;
		while (b != 0) {
			b &= b - 1;
			n++;
		}
		return n;
	}

	/** occupied in the rank-by-file layout of occupiedR90. */
	public static long rotate90(long b)
	{
		return rotate(b, AttackTables.bitAtRotated);
	}

	/** occupied in the diagonal layout of occupiedR45. */
	public static long rotate45(long b)
	{
		return rotate(b, AttackTables.bitAtFlipped);
	}

	/** occupied in the anti-diagonal layout of occupiedR315. */
	public static long rotate315(long b)
	{
		return rotate(b, AttackTables.bitAtMirrored);
	}

	private static long rotate(long b, long[] bitAt)
	{
		long r = 0;
		while (b != 0) {
			r |= bitAt[lowestBitIndex(b)];
			b &= b - 1;
		}
		return r;
	}
}
