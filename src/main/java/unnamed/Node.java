/*
 * Plain data holder with three int and four long public fields and no behavior.
 */
package unnamed;

public final class Node {
    public int index;
    public int next;
    public int count;
    public long low;
    public long high;
    public long mask;
    public long value;
}
