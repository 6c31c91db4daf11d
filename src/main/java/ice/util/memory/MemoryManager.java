package ice.util.memory;

/**
 * Tells whether the heap has room for an allocation.
 */
public class MemoryManager {

    private static MemoryManager instance = new MemoryManager();

    /**
     * @return the memory manager of this VM
     */
    public static MemoryManager getInstance() {
        return instance;
    }

    /**
     * @param size a number of bytes
     * @return <code>true</code> when the heap has more than <code>size</code> bytes left
     */
    public boolean canAllocate(int size) {
        Runtime _runtime = Runtime.getRuntime();
        return _runtime.maxMemory() - (_runtime.totalMemory() - _runtime.freeMemory()) > size;
    }
}
