package unnamed;

import java.util.Hashtable;

/** A hash table of the toolkit; put on an existing key keeps the old key object. */
public class ObjectTable extends Hashtable
{
    public ObjectTable()
    {
    }

    public ObjectTable(int capacity)
    {
        super(capacity);
    }

    public void clearAll()
    {
        clear();
    }
}
