/*
 * Holds three cache settings (always revalidate, an expiration buffer, and whether private
 * responses may be kept), each loaded from a system property through Defs, which falls back to the
 * default constant when the property is absent. Instance setters change only this object. The
 * static setDefault methods write the system properties, which reach an object only when it is
 * constructed or reset, since initialize reads them then. equals and hashCode both use all three
 * fields.
 */
package ice.net;

import ice.util.Defs;
import ice.util.Settings;

import java.io.Serializable;

public class CacheManagerSettings implements Serializable, Settings {

	private boolean alwaysRevalidate;
	private int cacheExpirationBuffer;
	private boolean persistPrivateResponses;

	private static final String ALWAYS_REVALIDATE_KEY = "ice.net.alwaysRevalidate";
	private static final boolean ALWAYS_REVALIDATE_DEFAULT = false;
	private static final String CACHE_EXPIRATION_BUFFER_KEY = "ice.net.cacheExpirationBuffer";
	private static final int CACHE_EXPIRATION_BUFFER_DEFAULT = 0;
	private static final String PERSIST_PRIVATE_RESPONSES_KEY = "ice.net.persistPrivateResponses";
	/**
	 * Private responses are persisted unless the property turns this off.
	 */
	private static final boolean PERSIST_PRIVATE_RESPONSES_DEFAULT = true;

	public CacheManagerSettings() {
		initialize();
	}

	/**
	 * Field-by-field comparison, so two objects built from the same properties are equal.
	 */
	public boolean equals(Object pObject) {
		return   (pObject instanceof CacheManagerSettings)
		      && (((CacheManagerSettings)pObject).alwaysRevalidate == alwaysRevalidate)
		      && (((CacheManagerSettings)pObject).cacheExpirationBuffer == cacheExpirationBuffer)
		      && (((CacheManagerSettings)pObject).persistPrivateResponses == persistPrivateResponses);
	}

	/**
	 * @return a hash code that equal settings share.
	 */
	public int hashCode() {
		// Packs persist into bit 0 and revalidate into bit 1, and shifts the buffer above them;
		// e.g. buffer 3, revalidate true, persist false gives 12 | 2 | 0 = 14. Equal settings have
		// equal fields and so equal hashes.
		return (cacheExpirationBuffer << 2) | (alwaysRevalidate ? 2 : 0) | (persistPrivateResponses ? 1 : 0);
	}

	public int getCacheExpirationBuffer() {
		return cacheExpirationBuffer;
	}

	public static int getDefaultCacheExpirationBuffer() {
		// The property is read on every call, so a prior setDefaultCacheExpirationBuffer changes
		// the result.
		return Defs.sysPropertyInt(CACHE_EXPIRATION_BUFFER_KEY, CACHE_EXPIRATION_BUFFER_DEFAULT);
	}

	/**
	 * Discards values set on this instance and reloads all three fields from the current
	 * properties.
	 */
	public void resetToDefault() {
		initialize();
	}

	public void setAlwaysRevalidate(boolean pAlwaysRevalidate) {
		alwaysRevalidate = pAlwaysRevalidate;
	}

	public void setCacheExpirationBuffer(int pCacheExpirationBuffer) {
		cacheExpirationBuffer = pCacheExpirationBuffer;
	}

	public static void setDefaultAlwaysRevalidate(boolean pAlwaysRevalidate) {
		Defs.setSystemProperty(ALWAYS_REVALIDATE_KEY, Boolean.toString(pAlwaysRevalidate));
	}

	public static void setDefaultCacheExpirationBuffer(int pCacheExpirationBuffer) {
		Defs.setSystemProperty(CACHE_EXPIRATION_BUFFER_KEY, Integer.toString(pCacheExpirationBuffer));
	}

	public static void setDefaultPersistPrivateResponses(boolean pPersistPrivateResponses) {
		Defs.setSystemProperty(PERSIST_PRIVATE_RESPONSES_KEY, Boolean.toString(pPersistPrivateResponses));
	}

	public void setPersistPrivateResponses(boolean pPersistPrivateResponses) {
		persistPrivateResponses = pPersistPrivateResponses;
	}

	public boolean shouldAlwaysRevalidate() {
		return alwaysRevalidate;
	}

	public static boolean shouldDefaultAlwaysRevalidate() {
		return Defs.sysPropertyBoolean(ALWAYS_REVALIDATE_KEY, ALWAYS_REVALIDATE_DEFAULT);
	}

	public static boolean shouldDefaultPersistPrivateResponses() {
		return Defs.sysPropertyBoolean(PERSIST_PRIVATE_RESPONSES_KEY, PERSIST_PRIVATE_RESPONSES_DEFAULT);
	}

	public boolean shouldPersistPrivateResponses() {
		return persistPrivateResponses;
	}

	public String toString() {
		return new StringBuffer().append("CacheManagerSettings [")
				.append("alwaysRevalidate: ").append(alwaysRevalidate).append(", ")
				.append("cacheExpirationBuffer: ").append(cacheExpirationBuffer).append(", ")
				.append("persistPrivateResponses: ").append(persistPrivateResponses)
				.append("]").toString();
	}

	/**
	 * Shared by the constructor and resetToDefault so both load the defaults the same way.
	 */
	private void initialize() {
		alwaysRevalidate = shouldDefaultAlwaysRevalidate();
		cacheExpirationBuffer = getDefaultCacheExpirationBuffer();
		persistPrivateResponses = shouldDefaultPersistPrivateResponses();
	}
}
