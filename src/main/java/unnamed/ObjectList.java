/*
 * A growable list of Object references in values[0..size): add grows the array by growthPercent,
 * and removal shifts the later elements down. get(int) adds offset to its index, while add,
 * get(String), indexOf, removeAt and clear work from index 0.
 */
package unnamed;

/**
 * A growable Object array. It owns a plain array starting at offset 0 (it is never placed in a
 * BufHeap, whose own lists are ObjectLists).
 */
public class ObjectList implements ArrayBuffer
{
    public Object values[];
    public int    size;
    public int    offset;
    private int   growthPercent;

    public ObjectList(int capacity, String name)
    {
        this(capacity, 50, name);
    }

    public ObjectList(int capacity, int growthPercent, String name)
    {
        // Holds at least one slot, so growth in add always adds room.
        this.values = new Object[Math.max(capacity, 1)];
        this.growthPercent = growthPercent;
    }

    public int getElementSize()
    {
        return 0;
    }

    public Object getArray()
    {
        return values;
    }

    public void setArray(Object array)
    {
        values = (Object[])array;
    }

    public int getOffset()
    {
        return offset;
    }

    public void setOffset(int value)
    {
        offset = value;
    }

    public int getCapacity()
    {
        return values.length;
    }

    public void setCapacity(int value)
    {
    }

    public void add(Object o)
    {
        if (size >= values.length) {
            // Grows by growthPercent of the length, with at least one slot: at 50, 4 slots become
            // 6, and 1 slot becomes 2 because 1 * 50 / 100 is 0.
            Object grown[] = new Object[values.length + Math.max(1, values.length * growthPercent / 100)];
            System.arraycopy(values, 0, grown, 0, size);
            values = grown;
        }
        values[size++] = o;
    }

    public Object get(int index)
    {
        return values[offset + index];
    }

    /** The first element that equals name (Components compare their name with a String). */
    public Object get(String name)
    {
        for (int i = 0; i < size; i++) {
            if (values[i] != null && values[i].equals(name)) {
                return values[i];
            }
        }
        return null;
    }

    public int indexOf(Object o)
    {
        for (int i = 0; i < size; i++) {
            // Compares by identity, unlike get(String), which uses equals.
            if (values[i] == o) {
                return i;
            }
        }
        return -1;
    }

    public void remove(Object o)
    {
        int i = indexOf(o);
        if (i >= 0) {
            removeAt(i);
        }
    }

    public void removeAt(int index)
    {
        // Shifts the later elements down and nulls the freed last slot so it holds no reference.
        System.arraycopy(values, index + 1, values, index, size - (index + 1));
        values[--size] = null;
    }

    public void clear()
    {
        // Nulls the used slots but keeps the array, so the capacity stays the same.
        for (int i = 0; i < size; i++) {
            values[i] = null;
        }
        size = 0;
    }
}
