package unnamed;

/** An object that ObjPool hands out and takes back once it reports itself free. */
public interface Poolable
{
    boolean isFree();

    void reset();
}
