package ice.net;

import ice.debug.Debug;
import ice.util.Defs;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class MemoryCache is used to cache URLs in memory.
 */
public class MemoryCache implements Cache {
    /** The cache name. */
    private static final String CACHE_NAME = "Memory Cache";

    /** Maximum number of bytes to use. */
    private long maxBytes;

    /** Current number of bytes in the cache. */
    private long currentBytes;

    /** Hashtable for binding URLs to CachedObjects. */
    private Hashtable theData;

    /** Cache manager for this cache. */
    private CacheManager theManager;

    /** Whether or not to do extra debugging. */
    private boolean verboseDebug = false;

    /**
     * Creates a MemoryCache object.
     */
    public MemoryCache () {
	// Entries are limited to 1,000,000 bytes until setMaxSize changes the limit; verbose tracing
	// is controlled by a system property that defaults to off.
	verboseDebug = Defs.sysPropertyBoolean("ice.net.debug.memorycache",false);
	maxBytes = 1000000;
	theData = new Hashtable();
    }

    /**
     * Set the CacheManager for this cache.
     *
     * @param cm CacheManager for this cache.
     */
    public void setManager(CacheManager cm) {
	theManager = cm;
    }

    /**
     * Set the expiration date for the CachedObject associated with
     * the supplied URL.
     *
     * @param urlString URL string to change expiration date for.
     * @param date The java.util.Date date to set the expiration to.
     */
    public void setExpires(String urlString, Date date) {
	if (date == null) return;
	CachedObject co = (CachedObject)theData.get(urlString);
	if (co != null) {
	    co.setExpires(date.getTime());
	}
    }

    /**
     * Submit the CachedObject to the cache.
     *
     * @param co CachedObject to submit.
     */
    public void submit(CachedObject co) {
	// An object must be strictly smaller than the whole limit to be stored. Larger objects and
	// null are ignored without any message.
	if ((co != null) && (co.size() < maxBytes)) {
	    String theURL = co.getURL();
	    // An existing entry is replaced only when it has expired or the new copy has a later
	    // last-modified time. Otherwise the cached copy stays and the submitted one is dropped.
	    if (has(theURL)) {
		if (isExpired(get(theURL))) {
		    removeEntry(theURL);
		    addEntry(co);
		    if (verboseDebug) {
			Debug.trace(co.getURL() + " was expired and has been replaced.");
		    }
		} else if (suppliedIsNewer(co)) {
		    removeEntry(theURL);
		    addEntry(co);
		    if (verboseDebug) {
			Debug.trace(co.getURL() + " was refreshed.");
		    }
		}
	    } else {
		addEntry(co);
	    }
	}
    }

    /**
     * Delete the CachedObject associated with the supplied URL.
     *
     * @param urlString URL string of the CachedObject to delete.
     */
    public void delete(String urlString, boolean fromManager) {
	if (has(urlString)) {
	    CachedObject co = get(urlString);
	    removeEntry(urlString);
	    // The manager is told about the removal only when fromManager is true.
	    if ((theManager != null) && (fromManager)) {
		theManager.wasDeleted(co,this);
	    }
	}
    }

    /**
     * Is it true that the supplied CachedObject is moe recent than
     * the CachedObject we already have from the same source?
     */
    private boolean suppliedIsNewer(CachedObject suppliedCO) {
	CachedObject ours = (CachedObject)theData.get(suppliedCO.getURL());
	long lastModifiedOurs = ours.getLastModified();
	long lastModifiedSupplied = suppliedCO.getLastModified();
	// A last-modified value of -1 on either side means neither copy is treated as newer. A refresh
	// then happens only through expiry.
	if (lastModifiedOurs == -1) return false;
	if (lastModifiedSupplied == -1) return false;
	return (lastModifiedOurs < lastModifiedSupplied);
    }

    /**
     * Does this cache have a CachedObject that matches the supplied URL?
     *
     * @param urlString URL to check.
     */
    public boolean has(String urlString) {
	if (theData.containsKey(urlString)) {
	    return true;
	}
	return false;
    }

    /**
     * Remove the CacheEntry that matches the supplied URL.
     *
     * @param urlString URL to remove.
     */
    private void removeEntry(String urlString) {
	CachedObject co = (CachedObject)theData.get(urlString);
	if (co != null) {
	    theData.remove(urlString);
	    // currentBytes has to stay equal to the sum of the sizes of the stored entries. Every
	    // removal goes through here to keep that true.
	    currentBytes -= co.size();
	    if (verboseDebug) {
		Debug.trace(
		    "Removed " + urlString + " from the memory cache. Currently using " +
		    currentBytes + " out of " + maxBytes + " bytes(" + this.getUsedPercentage() + "%)"
		);
	    }
	}
    }

    /**
     * Add the supplied CachedObject to the cache.
     *
     * @param co CachedObject to add.
     */
    private void addEntry(CachedObject co) {
	// The new entry gets the newest access time. It is also not in the table yet, so cull below
	// can never pick it as the oldest.
	co.setLastAccessed(System.currentTimeMillis());
	currentBytes += co.size();
	// The size is counted before the put, so cull evicts enough older entries to make room for it.
	// Example: with 900 of 1000 bytes used, adding 300 gives 1200, and entries are evicted until
	// the total is at most 1000.
	if (currentBytes > maxBytes) {
	    cull();
	}
	theData.put(co.getURL(),co);
	if (verboseDebug) {
	    Debug.trace(
		co.getURL() + " added to the memory cache. Currently using " +
		currentBytes + " out of " + maxBytes + " bytes(" + this.getUsedPercentage() + "%)"
	    );
	}
    }

    /**
     * Returns the usage percentage as a String.
     */
    private String getUsedPercentage() {
	// The percentage is cut down to its whole part, not rounded. For example, 750000 of 1000000
	// gives "75.0", which becomes "75".
	String perc = String.valueOf((double)currentBytes / (double)maxBytes * 100);
	int loc = perc.indexOf('.');
	if (loc != -1) {
	    perc = perc.substring(0,loc);
	}
	return perc;
    }

    /**
     * Get the amount of space in use in this cache.
     */
    public long getCurrentSize() {
	return currentBytes;
    }

    /**Clear the cache.
     */
    public void clear() {
	theData.clear();
	currentBytes = 0;
    }

    /**
     * Remove entries from the cache when we detect it is too full.
     */
    private void cull() {
	// Each pass evicts the least recently accessed entry. Because submit only admits objects
	// smaller than maxBytes, the loop reaches the limit before the table is empty.
	while (currentBytes > maxBytes) {
	    String theOldest = getOldest();
	    CachedObject oldestObject = (CachedObject)theData.get(theOldest);
	    if (verboseDebug) {
		Debug.trace("Cache full - culling entry: " + theOldest);
	    }
	    removeEntry(theOldest);
	    // Unlike delete, eviction always notifies the manager when one is set.
	    if (theManager != null) {
		theManager.wasDeleted(oldestObject,this);
	    }
	}
    }

    /**
     * Set the maximum size for this cache.
     *
     * @param sizeInBytes Size in bytes to set the maximum for the cache.
     */
    public void setMaxSize(long sizeInBytes) {
	// Lowering the limit evicts entries right away until usage fits.
	maxBytes = sizeInBytes;
	if (currentBytes > maxBytes) {
	    cull();
	}
    }

    /**
     * Get the max size specified for this cache in bytes.
     */
    public long getMaxSize() {
	return (maxBytes);
    }

    /**
     * Remove expired cache entries.
     */
    public void clearExpired() {
	Enumeration entries = theData.elements();
	CachedObject co;
	// Entries are removed from the Hashtable while its elements enumeration is still being read.
	for ( ;entries.hasMoreElements() == true ; ) {
	    co = (CachedObject)entries.nextElement();
	    if (isExpired(co)) {
		removeEntry(co.getURL());
	    }
	}
    }

    /**
     * Get the CachedObject associated with the supplied URL.
     *
     * @param urlString URL to retrieve object for.
     * @return A CachedObject that correlates to the supplied URL.
     */
    public CachedObject get(String urlString) {
	CachedObject retVal = (CachedObject)theData.get(urlString);
	if (verboseDebug && (retVal != null)) {
	    Debug.trace("Retrieved "+urlString+" from memory cache.");
	}
	if (retVal != null) {
	    // Reading an entry counts as an access and refreshes its place for eviction.
	    retVal.setLastAccessed(System.currentTimeMillis());
	}
	return retVal;
    }

    /**
     * Get the name of this cache.
     * @return The cache name.
     */
    public String getName() {
	return CACHE_NAME;
    }

    boolean isExpired(CachedObject co) {
	// This needs the manager to be set; the call fails when theManager is null.
	return theManager.isExpired(co);
    }

    String getOldest() {
	Enumeration entries = theData.elements();
	CachedObject co;
	String oldestName = null;
	long oldesttime = Long.MAX_VALUE;
	for ( ;entries.hasMoreElements() == true ; ) {
	    co = (CachedObject)entries.nextElement();
	    // The comparison is strict, so when access times tie, the first entry enumerated wins. The
	    // result is null when the table is empty.
	    if (co.getLastAccessed() < oldesttime) {
		oldesttime = co.getLastAccessed();
		oldestName = co.getURL();
	    }
	}
	return oldestName;
    }

}
