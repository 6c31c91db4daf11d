package ice.net;

/**
 * A store of CachedObjects, keyed by URL, that a CacheManager searches in
 * order of priority.
 */
public interface Cache {

    /**
     * @param cacheManager the manager that holds this cache
     */
    void setManager(CacheManager cacheManager);

    /** @return the name of the cache */
    String getName();

    /** @return the largest number of bytes the cache holds */
    long getMaxSize();

    /**
     * Stores an object, if the cache takes it.
     * @param cachedObject the object to store
     */
    void submit(CachedObject cachedObject);

    /**
     * @param urlString a URL
     * @return <code>true</code> if an object is stored for the URL
     */
    boolean has(String urlString);

    /**
     * @param urlString a URL
     * @return the object stored for the URL, or <code>null</code>
     */
    CachedObject get(String urlString);

    /**
     * Deletes the object stored for a URL.
     * @param urlString a URL
     * @param fromManager <code>true</code> to tell the manager, which hands the object on
     */
    void delete(String urlString, boolean fromManager);

    /** Deletes every object. */
    void clear();

    /** Deletes every object that is no longer fresh. */
    void clearExpired();
}
