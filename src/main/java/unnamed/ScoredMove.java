package unnamed;

/**
 * A move and its ordering score, for SearchEngine.sortMovesByScore.
 */
public final class ScoredMove {
    public int move;
    public int score;
}
