/*
 * Mutable settings read by Search through Search.context; tick checks speed before stopping on
 * time.
 */
package unnamed;

public final class SearchSettings {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public float speed;
    public int frameIndex;
    public int frameCount;
    public int delay;
    public int loops;
    public boolean looping;
}
