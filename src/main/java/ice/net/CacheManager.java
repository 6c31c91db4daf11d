package ice.net;

import ice.debug.Debug;
import ice.util.Defs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// The manager of the caches

public class CacheManager {
	Hashtable theCaches = new Hashtable();
	// for faster access we have to cache off list of all caches
	// for that cache in proper order of access
	Vector theCachesByPriority = new Vector();
	boolean useCache = false;
	long clockskew = -1l; // clock skew not ready yet.
	private boolean alwaysRevalidate;
	private int cacheExpirationBuffer;
	private HttpSession httpSession;
	private boolean logEnabled = false;
	private boolean persistPrivateResponses;

	public CacheManager() {
		this(new CacheManagerSettings());
	}

	public CacheManager(final CacheManagerSettings pCacheManagerSettings) {
		alwaysRevalidate = pCacheManagerSettings.shouldAlwaysRevalidate();
		cacheExpirationBuffer = pCacheManagerSettings.getCacheExpirationBuffer();
		persistPrivateResponses = pCacheManagerSettings.shouldPersistPrivateResponses();
		if (Defs.sysPropertyBoolean("ice.net.debug.cache", false) || Defs.sysPropertyBoolean("ice.net.debug.all", false)) {
			logEnabled = true;
		}
	}

	/**
	 * Settings are not read here: alwaysRevalidate comes from the session, the expiration buffer
	 * stays 0 and logging stays off.
	 */
	public CacheManager(final HttpSession pHttpSession) {
		httpSession = pHttpSession;
	}

	public int getCacheExpirationBuffer() {
		return cacheExpirationBuffer;
	}

	public boolean shouldAlwaysRevalidate() {
		// A session, when present, overrides the configured revalidation flag.
		if (httpSession == null) {
			return alwaysRevalidate;
		}
		else {
			return httpSession.alwaysRevalidate;
		}
	}

	public boolean shouldPersistPrivateResponses() {
		return persistPrivateResponses;
	}

	HttpSession getSession() {
		return httpSession;
	}

	int getMaxCacheable(java.net.HttpURLConnection requestedUrl) {
		// returns maximum size object which should be cacheable.  Actually it 
		// doesn't determine if it should be cached, but only if it is 
		// cacheable.
		// note:  currently we return maximum size of the first cache.
		// Empty cache list returns zero.

		if (theCachesByPriority.size() > 0) {
			// special case for flash content type which can
			// make unpredictable requests
			String contentType = requestedUrl.getContentType();
			// Flash content is reported as not cacheable at all; otherwise the limit is the first
			// cache's maximum size, cast to int.
			if (contentType != null && contentType.equalsIgnoreCase("application/x-shockwave-flash")) {
				return 0;
			}
			else {
				return (int)((Cache)theCachesByPriority.elementAt(0)).getMaxSize();
			}
		}
		else {
			return 0;
		}
	}

	int getMaxCacheable(final HttpURLConnection pHttpURLConnection) {
		return getMaxCacheable((java.net.HttpURLConnection)pHttpURLConnection);
	}

	public Cache getCache(int n) {
		// Returns Cache from set of caches selected by priority
		// Meaning most searched cache has highest priority
		if (n >= 0 && n < theCachesByPriority.size())
			return (Cache)theCachesByPriority.elementAt(n);
		else
			return null;
	}

	// manager gives itself to the cache
	public void addCache(Cache aCache) {
		// The manager is set before registration; the order of adding sets the search priority,
		// and the first cache added is searched first.
		aCache.setManager(this);
		theCaches.put(aCache.getName(), aCache);
		theCachesByPriority.addElement(aCache);
	}

	public Cache removeCache(String name) {
		// For an unknown name aCache is null, getPriority returns -1 and the priority list is left
		// untouched.
		Cache aCache = (Cache)theCaches.get(name);
		theCaches.remove(name);
		int priority = getPriority(aCache);
		if (priority != -1)
			theCachesByPriority.removeElementAt(priority);
		return aCache;

	}

	/**
	 * Returns the index in the priority list, or -1 if absent; the caller's name must not be null.
	 */
	public int getPriority(Cache aCache) {
		// figure out the priority; we compare by name as the object is not unique
		// as it may represent different cache located on different parts
		//
		// note: due to faster execution we do not check that the
		// set is unchanged.

		if (aCache == null)
			return -1;
		String aName = aCache.getName();
		int size = theCachesByPriority.size();
		for (int n = 0; n < size; n++) {
			if (aName.equals(((Cache)theCachesByPriority.elementAt(n)).getName()))
				return n;
		}
		return -1;
	}

	public Cache getCache(String name) {
		return (Cache)theCaches.get(name);
	}

	public void useCache(boolean choice) {
		useCache = choice;
	}

	public boolean isCacheOn() {
		return useCache;
	}

	public boolean clearCache(String name) {
		if (!theCaches.containsKey(name))
			return false;
		Cache aCache = (Cache)theCaches.get(name);
		aCache.clear();
		return true;
	}

	public void clearAllCaches() {
		Enumeration e = theCaches.elements();
		while (e.hasMoreElements()) {
			((Cache)e.nextElement()).clear();
		}
	}

	public boolean clearExpired(String name) {
		if (!theCaches.containsKey(name))
			return false;
		Cache aCache = (Cache)theCaches.get(name);
		aCache.clearExpired();
		return true;
	}

	public void clearAllExpired() {
		Enumeration e = theCaches.elements();
		while (e.hasMoreElements()) {
			((Cache)e.nextElement()).clearExpired();
		}
	}

	protected void removeURL(URL urlToRemove) {
		Enumeration e = theCaches.elements();
		while (e.hasMoreElements()) {
			((Cache)e.nextElement()).delete(urlToRemove.toString(), false);
		}
	}

	CachedObject getCachedObject(URL url, CacheCallback requester) {
		// loop through Caches and get object is present
		String anUrl = url.toString();

		String cacheControl = requester.getRequestProperty( "Cache-Control" );
		if( cacheControl == null )
			cacheControl = requester.getRequestProperty( "Pragma" );
		if( cacheControl != null && "no-cache".equalsIgnoreCase(cacheControl) ) {
			removeURL( url );
			return null;
		}

		boolean found = false;
		Cache cache = null;
		CachedObject cachedObject = null;
		// we don't care about referral. even if we have the whole page in cache
		// all the reference part will be left
		if (anUrl.indexOf('#') != -1) {
			int place = anUrl.indexOf('#');
			anUrl = anUrl.substring(0, place); // up to the sharp character
		}
		int length = theCachesByPriority.size();
		int foundAt = -1;
		for (int i = 0; i < length; i++) {
			cache = (Cache)theCachesByPriority.elementAt(i);
			if (cache.has(anUrl)) { // precheck
				cachedObject = cache.get(anUrl);
				if (cachedObject != null) {
					foundAt = i;
					found = true;
					break;
				}

			}
		}
		// resubmit if not at highest priority (first cache)
		if (foundAt > 0) {
			Cache target = (Cache)theCachesByPriority.elementAt(0); // first
			target.submit(cachedObject);
		}

		if (!found) {
			return null;
		}
		else {
			cachedObject.setCacheManager(this);
			return cachedObject;
		}
	}

	public InputStream getCachedContent(URL url, CacheCallback cacheCallback) {
		CachedObject cachedObject = getCachedObject(url, cacheCallback);
		if (cachedObject == null) {
			return null;
		}
		
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(cachedObject.getResponse().getEntityBody().getBytes());

		// pass the cached header lines back to the requester
		String[] fieldNames = cachedObject.getHeaderKeys();
		String[] fieldValues = cachedObject.getHeaders();

		// fieldNames and fieldValues are parallel arrays, so each header is replayed to the
		// requester as "Name: value" before the body stream is returned.
		for (int i = 0; i < fieldNames.length; i++) {
			cacheCallback.parseHeaderLine(fieldNames[i] + ": " + fieldValues[i]);
		}

		return byteArrayInputStream;
	}

	/**
	 * Synchronized so concurrent responses do not interleave their submissions across the caches.
	 */
	public synchronized void submit(byte[] objectBytes, java.net.HttpURLConnection httpUrlConnection) {
		// regardless if this is page or not the subsystem can make
		// the appropriate decisions if to or not to cache
		if (useCache) {
			CachedObject cachedObject = null;
			if (httpUrlConnection instanceof HttpURLConnection) {
				cachedObject = createCachedObject((HttpURLConnection)httpUrlConnection);
			}
			else {
				cachedObject = createCachedObject(httpUrlConnection);
			}
			if (cachedObject == null) {
				// the response could not be read, so there is nothing to keep
				return;
			}
			
			cachedObject.getResponse().setEntityBody(new HttpMessage.EntityBody(objectBytes));
			
			int statusCode = cachedObject.getResponse().getStatusCode();

			/** If: 
				 * - it is a HTTP POST or a status code 401 response, 
				 * - there is a query string starting with ? and not an Expires header or a Cache-Control: max-age field, 
				 * don't cache content.
				 */
			boolean cache = true;
			if ("POST".equalsIgnoreCase(httpUrlConnection.getRequestMethod())) {
				cache = false;
			}
			else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				cache = false;
			}
			else if (httpUrlConnection.getURL().getFile().indexOf('?') != -1) {
				String[] expiresFieldValues = cachedObject.getResponse().getFieldValues("Expires");
				String[] cacheControlFieldValues = cachedObject.getResponse().getFieldValues("Cache-Control");
				if (expiresFieldValues.length == 0 && (cacheControlFieldValues.length == 0 || cacheControlFieldValues[0].indexOf("max-age") == -1)) {
					cache = false;
				}
			}

			if (cache) {
				String[] pragmaFieldValues = cachedObject.getResponse().getFieldValues("Pragma");
				for (int i = 0; i < pragmaFieldValues.length; i++) {
					if (pragmaFieldValues[i].equalsIgnoreCase("no-cache")) {
						// response object is not cacheable in any subsequent requests, 
						// exit submit.
						cache = false;
						break;
					}
					else if (pragmaFieldValues[i].equalsIgnoreCase("private") && shouldPersistPrivateResponses() == false) {
						// response object is not allowed to be persisted,
						// exit submit.
						cache = false;
						break;
					}
				}
			}

			/* Don't cache if the resource is already expired */
			boolean isFresh = CachedObject.isFresh(
				cachedObject.getAge(), cachedObject.getDate(),
				cachedObject.getRequestTime(),
				cachedObject.getRequestTime(), cachedObject.getMaxAge(),
				cachedObject.getExpires(), cachedObject.getLastModified(),
				getCacheExpirationBuffer() * 1000);

			if (isFresh == false) {
				if (logEnabled) {
					Debug.trace("CacheManager NOT caching: " + cachedObject.getURL() + ", resource already expired");
				}
				cache = false;
			}

			if (cache) {
				String[] cacheControlFieldValues = String.join(",", cachedObject.getResponse().getFieldValues("Cache-Control")).trim().split("\\s*,\\s*");
				for (int i = 0; i < cacheControlFieldValues.length; i++) {
					// Each comma-separated directive of the Cache-Control values is compared, ignoring case;
					// must-revalidate also blocks storing here.
					if (cacheControlFieldValues[i].equalsIgnoreCase("no-cache") || cacheControlFieldValues[i].equalsIgnoreCase("no-store") || cacheControlFieldValues[i].equalsIgnoreCase("must-revalidate")) {
						// response object is not cacheable in any subsequent requests, 
						// exit submit.
						cache = false;
						break;
					}
					else if (cacheControlFieldValues[i].equalsIgnoreCase("private") && shouldPersistPrivateResponses() == false) {
						// response object is not allowed to be persisted,
						// exit submit.
						cache = false;
						break;
					}
				}
			}

			/* Add to caches if caching allowed. */
			if (cache) {
				int objectSize = cachedObject.size();
				int length = theCachesByPriority.size();
				for (int i = 0; i < length; i++) {
					Cache aCache = (Cache)theCachesByPriority.elementAt(i);
					if (aCache.getMaxSize() > objectSize) {
						aCache.submit(cachedObject);
						if (logEnabled) {
							Debug.trace("Added to the " + aCache.getName() + ": " + cachedObject.getURL());
						}
					}
				}
			}
		}
	}

	public synchronized void submit(byte[] objectBytes, HttpURLConnection httpUrlConnection) {
		submit(objectBytes, (java.net.HttpURLConnection)httpUrlConnection);
	}

	public void status() {
		Cache c;
		Enumeration e = theCaches.elements();
		while (e.hasMoreElements()) {
			c = (Cache)e.nextElement();
		}
	}
	
	public boolean isExpired(CachedObject co) {
		return ! co.isFresh();
	}

	public boolean isExpired(long expires, long received, long lastModified, long maxAge) {
		return testExpired(expires, received, lastModified, maxAge);
	}
	

	private boolean testExpired(long expires, long received, long lastModified, long maxAge) {
		// A resource received before its last-modified time is never treated as expired.
		if (received < lastModified)
			return false;

		if (expires != -1) {
			if (expires > System.currentTimeMillis())
				return false; //not expired
			else
				return true; //expired

		}

		if (maxAge != -1) {
			// expired once the age passes max-age
			return System.currentTimeMillis()-received>maxAge;
		}

		// use the last modified date

		long baseTime = received - lastModified;
		long timeIncache = System.currentTimeMillis() - received;

		if (timeIncache > baseTime)
			return true; //expired

		return false; //not expired
	}

	private CachedObject createCachedObject(java.net.HttpURLConnection httpUrlConnection) {
		CachedObject cachedObject = null;
		try {
			// Both response and request times are stamped with the current time; if the response
			// cannot be read this returns null.
			HttpResponse httpResponse = HttpResponse.createHttpResponse(httpUrlConnection);
			httpResponse.setResponseTime(System.currentTimeMillis());
			
			if(httpSession == null) {
				cachedObject = new CachedObject(httpResponse, this);
			}
			else {
				cachedObject = new CachedObject(httpResponse, httpSession);
			}
			
			cachedObject.setURL(httpUrlConnection.getURL().toString());
			cachedObject.setRequestTime(System.currentTimeMillis());
		}
		catch (ProtocolException protocolException) {
		}
		return cachedObject;
	}

	private CachedObject createCachedObject(HttpURLConnection httpUrlConnection) {
		CachedObject cachedObject;

		if (httpSession == null) {
			cachedObject = new CachedObject(httpUrlConnection.getResponse(), this);
		}
		else {
			cachedObject = new CachedObject(httpUrlConnection.getResponse(), httpSession);
		}

		cachedObject.setURL(httpUrlConnection.getURL().toString());
		// Unlike the java.net variant, the request time comes from the recorded request, not from
		// now.
		cachedObject.setRequestTime(httpUrlConnection.getRequest().getRequestTime());
		return cachedObject;
	}

	//This is for when an object is dropped form
	// one cache and needs to get add to the one
	// lower.
	public void wasDeleted(CachedObject o, Cache c) {
		// An object evicted from one cache moves to the next lower-priority cache; the last cache
		// just drops it.
		int destindex = getPriority(c) + 1;
		if (destindex < theCachesByPriority.size()) {
			// For a cache not in the list pri is -1, so the object goes to the first cache.
			int pri = getPriority(c);
			if (pri < theCachesByPriority.size() - 1) {
				((Cache)theCachesByPriority.elementAt(pri + 1)).submit(o);
			}
		}
	}
}
