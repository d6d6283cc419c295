package unnamed;

/**
 * One transposition table slot. depth 0 marks an empty slot. bound keeps the age in its low 6 bits
 * and the bound type in bits 6-7 (1 upper bound, 2 lower bound, 3 exact).
 */
public final class HashEntry {
    public long key;
    public int move = -1;
    public int score;
    public int depth;
    public int bound;
}
