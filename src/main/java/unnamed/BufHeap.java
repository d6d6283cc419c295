/*
 * Suballocates ArrayBuffer regions from one shared backing array of a chosen element type, and
 * falls back to a private array when no room is found. Free regions are kept in freeList as packed
 * longs, and buffers that currently sit in the shared array are kept in usedBlocks. freeSize
 * tracks the total free length. reallocate searches freeList, compacts when the total free space
 * is enough, and may move small buffers out to their own arrays before trying again. For object
 * arrays, vacated slots are filled with null.
 */
package unnamed;

import com.omnigsoft.minifc.miniawt.Application;
import com.omnigsoft.minifc.miniawt.MathUtil;

public final class BufHeap {

    /**
     * Indexed by the same type codes 0-5 that newArray switches on.
     */
    public static final String[] typeNames = {
        "Obj",
        "Long",
        "Int",
        "Short",
        "Char",
        "Byte"
    };

    public static final int[] typeSizes = {
        2,
        3,
        2,
        1,
        1,
        0
    };

    public int elementType;
    public int length;
    public Object data;

    /**
     * Total length of all blocks in freeList; addFreeBlock and clearFreeList maintain it, and it
     * drops when reallocate takes a block.
     */
    private int freeSize;
    private int largestFree;
    private AttackGen freeList;
    private ObjectList usedBlocks;
    private long reserved = 0L;

    public BufHeap(Application app, int elementType, int length) {
        this(elementType, length, 0);
    }

    /**
     * The whole array starts as one free block at offset 0 that spans length elements.
     */
    private BufHeap(int elementType, int length, int usedCapacity) {
        this.elementType = elementType;
        this.length = length;
        largestFree = 0;
        data = newArray(this.elementType, this.length);

        freeList = new AttackGen(64, 50);
        usedBlocks = new ObjectList(64, 50, "XBufHeap.usedBlocks");
        addFreeBlock(0, this.length);
    }

    /**
     * Any type other than 0-5 yields null.
     */
    public static Object newArray(int type, int length) {
        Object array = null;

        switch (type) {
            case 0:
                array = new Object[length];
                break;
            case 1:
                array = new long[length];
                break;
            case 2:
                array = new int[length];
                break;
            case 3:
                array = new short[length];
                break;
            case 4:
                array = new char[length];
                break;
            case 5:
                array = new byte[length];
                break;
        }
        return array;
    }

    /**
     * Gives buffer a region of length elements and prefers the shared array. The rounded size is
     * used only for the search; for example, a request of 20 searches for 32, but the capacity is
     * set to 20. The buffer's old region is freed only after the search, so the search never
     * reuses it.
     */
    public final void reallocate(ArrayBuffer buffer, int length, boolean keepData) {
        // Round the requested length up to a multiple of 16.
        int totalLength = length + 15 >> 4 << 4;
        long block;
        search:
        {
            if (freeList.size != 0) {
                block = findFreeBlock(totalLength);
                if (block != 0) {
                    break search;
                }
                if (freeSize >= totalLength) {
                    compact();
                    block = findFreeBlock(totalLength);
                    if (block != 0L) {
                        break search;
                    }
                }

                // Eviction pass. It sums the capacities of used buffers shorter than half the
                // request until the sum reaches missing, which is the request minus the length of
                // the first free block. For example, totalLength 64 with a first block of 16 gives
                // missing 48 and threshold 32. If the sum is enough, every used buffer from index
                // move down to 0 is copied into its own new array, its region is freed and it
                // leaves usedBlocks, then compact merges the space.
                if (largestFree > 0 && totalLength >= largestFree) {
                    int freeLength = 0;
                    int move = 0;
                    int missing = totalLength - (freeList.size == 0 ? 0 : (int) freeList.values[0]);
                    int usedCount = usedBlocks.size;
                    Object[] usedDataArray = usedBlocks.values;
                    int accumulatedLength = 0;
                    int threshold = totalLength >> 1;

                    for (int i = 0; i < usedCount; i++) {
                        int blockLength;
                        move = i;
                        blockLength = ((ArrayBuffer) usedDataArray[i]).getCapacity();
                        if (blockLength >= threshold) {
                            continue;
                        }

                        accumulatedLength += blockLength;
                        if (accumulatedLength >= missing) {
                            freeLength = 1;
                            break;
                        }
                    }

                    if (freeLength != 0) {
                        for (int i = move; i >= 0; i--) {
                            ArrayBuffer src = (ArrayBuffer) usedDataArray[i];
                            int srcOffset = src.getOffset();
                            int srcLength = src.getCapacity();
                            src.setOffset(0);
                            src.setArray(newArray(elementType, srcLength));
                            System.arraycopy(data, srcOffset, src.getArray(), 0, srcLength);
                            addFreeBlock(src.getOffset(), src.getCapacity());
                            removeUsed(src, true);
                        }
                        compact();
                    }
                    block = findFreeBlock(totalLength);
                    break search;
                }
            }
            block = 0L;
        }

        // These values are read after the search because compact() may have moved this buffer
        // within data and updated its offset.
        Object oldData = buffer.getArray();
        int oldOffset = buffer.getOffset();
        int oldLength = buffer.getCapacity();
        // ownsBuffer means buffer points into the shared array. The new block was picked before
        // this region joined freeList, so the copy below reads from a region that does not overlap
        // the destination.
        boolean ownsBuffer = oldData != null && oldData == data;
        if (ownsBuffer) {
            addFreeBlock(oldOffset, oldLength);
        }

        if (block != 0) {
            if (!ownsBuffer) {
                usedBlocks.add(buffer);
            }
            // The chosen block is removed by matching its packed value, and its full length is
            // subtracted from freeSize; any tail beyond length is re-added below.
            long availableBlock = block;
            int freeBlockCount = freeList.size;
            long[] freeBlocks = freeList.values;
            int freeBlockOffset = freeList.offset;
            for (int i = 0; i < freeBlockCount; i++) {
                if (freeBlocks[freeBlockOffset++] == availableBlock) {
                    freeList.removeAt(i);
                    freeSize -= (int) availableBlock;
                    break;
                }
            }

            // For example, a block at offset 96 with length 40 and a request of 20 places the
            // buffer at 96 and re-adds a free block at 116 of length 20.
            int offset = (int) (block >> 32);
            int remaining = (int) block - length;
            if (remaining > 0) {
                addFreeBlock(offset + length, remaining);
            }
            buffer.setArray(data);
            buffer.setOffset(offset);
        } else {
            // With no block available, buffer gets a private array of exactly length elements and
            // leaves usedBlocks if it had been in the shared array.
            if (ownsBuffer) {
                removeUsed(buffer, false);
            }
            buffer.setArray(newArray(elementType, length));
            buffer.setOffset(0);
        }

        buffer.setCapacity(length);
        if (oldData != null) {
            if (keepData) {
                System.arraycopy(oldData, oldOffset, buffer.getArray(), buffer.getOffset(), Math.min(oldLength, length));
            }
            // Object slots in the old region are nulled so that it keeps no references.
            if (elementType == 0) {
                MathUtil.fill((Object[]) oldData, oldOffset, oldLength, null);
            }
        }
    }

    /**
     * Frees buffer's region only if buffer is found in usedBlocks by identity; a buffer holding a
     * private array is left untouched.
     */
    public final void release(ArrayBuffer buffer) {
        int usedCount = usedBlocks.size;
        Object[] usedDataArray = usedBlocks.values;

        for (int i = 0; i < usedCount; i++) {
            ArrayBuffer src = (ArrayBuffer) usedDataArray[i];
            if (src == buffer) {
                addFreeBlock(src.getOffset(), src.getCapacity());
                removeUsed(src, true);
                break;
            }
        }
    }

    /**
     * Scans from the last free block backwards and returns the first packed entry whose low 32
     * bits are at least length, so it takes the first fit rather than the best fit; 0 marks not
     * found.
     */
    private long findFreeBlock(int length) {
        int freeBlockCount = freeList.size;
        long[] freeBlocks = freeList.values;

        for (int i = freeBlockCount - 1; i >= 0; i--) {
            long freeBlock = freeBlocks[i];
            if ((int) freeBlock >= length) {
                return freeBlock;
            }
        }
        return 0L;
    }

    /**
     * Slides every used buffer down to the start of data in offset order, then replaces freeList
     * with one block covering the tail. For example, buffers at offset 32 (length 16) and 80
     * (length 8) move to 0 and 16, leaving a free block at 24. With fewer than two free blocks it
     * does nothing.
     */
    public final void compact() {
        if (freeList.size < 2) {
            return;
        }

        int usedCount;
        if ((usedCount = usedBlocks.size) == 0) {
            clearFreeList();
            addFreeBlock(0, length);
            return;
        }

        Object[] usedDataArray = usedBlocks.values;
        // Sorting by offset makes each copy move data only toward lower offsets into space already
        // passed, so no buffer overwrites one that has not yet moved.
        quickSort((Object[]) usedDataArray, usedBlocks.offset, usedBlocks.offset + usedCount - 1);
        int freeOffset = 0;
        for (int i = 0; i < usedCount; i++) {
            ArrayBuffer buffer = (ArrayBuffer) usedDataArray[i];
            int offset = buffer.getOffset();
            int bufferLength = buffer.getCapacity();
            if (offset != freeOffset) {
                System.arraycopy(data, offset, data, freeOffset, bufferLength);
                buffer.setOffset(freeOffset);
            }
            freeOffset += bufferLength;
        }

        clearFreeList();
        addFreeBlock(freeOffset, length - freeOffset);
    }

    /**
     * Removes usedItem from usedBlocks by identity; when compactOnly is true and the elements are
     * objects, it also nulls the slots its buffer's current array holds.
     */
    private void removeUsed(Object usedItem, boolean compactOnly) {
        int usedCount = usedBlocks.size;
        Object[] usedDataArray = usedBlocks.values;
        for (int offset = usedBlocks.offset, i = 0; i < usedCount; i++) {
            if (usedDataArray[offset++] == usedItem) {
                usedBlocks.removeAt(i);
                if (compactOnly && elementType == 0) {
                    ArrayBuffer buffer = (ArrayBuffer) usedItem;
                    MathUtil.fill((Object[]) buffer.getArray(), buffer.getOffset(), buffer.getCapacity(), null);
                }
                return;
            }
        }
    }

    // Free blocks are packed as (offset << 32) | length.
    private void addFreeBlock(int offset, int length) {
        freeList.add((long) offset << 32 | length);
        freeSize += length;
    }

    private void clearFreeList() {
        freeList.reset();
        freeSize = 0;
    }

    /**
     * Sorts ArrayBuffers by offset, recursing on the left part and looping on the right. The pivot
     * is the mean of the two end offsets rather than an element; for example, offsets 10 and 50
     * give 30. It needs low <= high.
     */
    private void quickSort(Object[] array, int low, int high) {
        int mid;
        do {
            int first = low;
            int last = high;
            int pivot = ((ArrayBuffer) array[low]).getOffset() + ((ArrayBuffer) array[high]).getOffset() >> 1;
            do {
                while (((ArrayBuffer) array[first]).getOffset() < pivot) {
                    first++;
                }
                while (((ArrayBuffer) array[last]).getOffset() > pivot) {
                    last--;
                }

                if (first <= last) {
                    Object swap = array[first];
                    array[first] = array[last];
                    array[last] = swap;
                    first++;
                    last--;
                }
            } while (last >= first);

            if (low < last) {
                quickSort(array, low, last);
            }
            mid = first;
            if (high <= first) {
                return;
            }
            low = mid;
        } while (true);
    }
}
