package unnamed;

/**
 * A slice of a backing array that BufHeap hands out: getArray()[getOffset()] up to
 * getOffset() + getCapacity() - 1. getElementSize() is the element type, an index into
 * BufHeap.typeNames.
 */
public interface ArrayBuffer
{
    int getElementSize();

    Object getArray();

    void setArray(Object array);

    int getOffset();

    void setOffset(int value);

    int getCapacity();

    void setCapacity(int value);
}
