package ice.net;

import ice.util.Defs;
import ice.util.Settings;

import java.io.Serializable;

/**
 * Communication settings for connections managed by ConnectionManager.
 *
 */
public class ConnectionManagerSettings implements Serializable , Settings{

  /**
   * Set by initialize and compared in equals like the other settings.
   */
  private boolean persistentConnectionsEnabled;
  
  public boolean arePersistentConnectionsEnabled() {
      return persistentConnectionsEnabled;
  }
    
    /** Key for default value for system property that sets the persistent connection timeout. */
    private static final String PERSISTENT_CONNECTION_TIMEOUT_KEY =
        "ice.net.persistentConnectionTimeout";
    
    /**
     * Key for the system property that holds the default for persistent connections enabled.
     */
    private static final String PERSISTENT_CONNECTIONS_ENABLED_KEY =
    "ice.net.persistentConnectionsEnabled";

    /** Key for default value for system property that sets the maximum number of persistent connections. */
    private static final String MAX_PERSISTENT_CONNECTIONS_KEY =
        "ice.net.maxPersistentConnections";

    /** Key for default value for system property that determines whether Nagle is enabled. */
    private static final String NAGLE_ENABLED_KEY =
        "ice.net.nagleEnabled";

    /** Key for default value for system property that sets the read buffer size. */
    private static final String READ_BUFFER_SIZE_KEY =
        "ice.net.readBufferSize";

    /** Key for default value for system property that sets the SO timeout. */
    private static final String SO_TIMEOUT_KEY =
        "ice.net.soTimeout";

    
    /** Default value for max persistent connections. */
    private static final int MAX_PERSISTENT_CONNECTIONS_DEFAULT = 4;

    /** Default value for persistent connections enabled. */
    private static final boolean PERSISTENT_CONNECTIONS_ENABLED_DEFAULT = true;

    /** Default value for Nagle enabled. */
    private static final boolean NAGLE_ENABLED_DEFAULT = true;

    /** Default value for persistent connection timeout. */
    private static final int PERSISTENT_CONNECTION_TIMEOUT_DEFAULT = 15;

    /** Default value for read buffer size. */
    private static final int READ_BUFFER_SIZE_DEFAULT = 4096;

    /** Default value for SO timeout. */
    private static final int SO_TIMEOUT_DEFAULT = 0;

    //Settings.
    private int  maxPersistentConnections;
    private boolean nagleEnabled;
    private int persistentConnectionTimeout;
    private int readBufferSize;
    private int soTimeout;
    // an array, since a plain Object would stop the settings from being serialized
    Object instancesLock = new Object[0];
    int instancesInUse = 0;

    
    /**
     * Create an instance initialized to default values.
     */
    public ConnectionManagerSettings() {
        // Every value comes from the current system properties, so defaults changed through the
        // static setters apply only to instances created or reset afterwards.
        initialize();
    }

    /**
     * Get the default persistent connection enabled.
     *
     * @return the default persistentConnectionsEnabled.
     */
    public static boolean areDefaultPersistentConnectionsEnabled() {
        // Read from the system property on every call, with true as the fallback.
        return Defs.sysPropertyBoolean(PERSISTENT_CONNECTIONS_ENABLED_KEY,
            PERSISTENT_CONNECTIONS_ENABLED_DEFAULT);
    }
  
     /**
     * Compare this object with another instance.
     *
     * @return <code>true</code> if <code>Object</code> is a
     * ConnectionManagerSettings with the same settings as this one.
     */
    public boolean equals(Object object) {
        // All six settings take part. instancesLock and instancesInUse do not.
        return (object instanceof ConnectionManagerSettings)
            && (((ConnectionManagerSettings) object).maxPersistentConnections == maxPersistentConnections)
            && (((ConnectionManagerSettings) object).nagleEnabled == nagleEnabled)
            && (((ConnectionManagerSettings) object).persistentConnectionsEnabled == persistentConnectionsEnabled)
            && (((ConnectionManagerSettings) object).persistentConnectionTimeout == persistentConnectionTimeout)
            && (((ConnectionManagerSettings) object).readBufferSize == readBufferSize)
            && (((ConnectionManagerSettings) object).soTimeout == soTimeout);
    }

    /**
     * @return a hash code that equal settings share.
     */
    public int hashCode() {
        // Uses three of the fields that equals compares, so equal settings hash alike. Example:
        // defaults 4, 15 and 0 give (4*31+15)*31+0 = 4309.
        return (maxPersistentConnections * 31 + persistentConnectionTimeout) * 31 + soTimeout;
    }

    /**
     * Get the default maximum number of persistent connections.
     *
     * @return the default maximum number of persistent connections.
     */
    public static int getDefaultMaxPersistentConnections() {
        // Read on every call, with 4 as the fallback.
        return Defs.sysPropertyInt(MAX_PERSISTENT_CONNECTIONS_KEY,
            MAX_PERSISTENT_CONNECTIONS_DEFAULT);
    }

    /**
     * Get the default time to wait before closing the socket.
     *
     * @return the default connection timeout.
     */
    public static int getDefaultPersistentConnectionTimeout() {
        // Read on every call, with 15 as the fallback.
        return Defs.sysPropertyInt(PERSISTENT_CONNECTION_TIMEOUT_KEY,
            PERSISTENT_CONNECTION_TIMEOUT_DEFAULT);
    }

    /**
     * Get the default size of the read buffer.
     *
     * @return the default size of the read buffer.
     */
    public static int getDefaultReadBufferSize() {
        return Defs.sysPropertyInt(READ_BUFFER_SIZE_KEY,
            READ_BUFFER_SIZE_DEFAULT);
    }

    /**
     * Get the SO timeout.
     *
     * @return the default SO timeout.
     */
    public static int getDefaultSoTimeout() {
        // Read on every call, with 0 as the fallback.
        return Defs.sysPropertyInt(SO_TIMEOUT_KEY, SO_TIMEOUT_DEFAULT);
    }

    /**
     * Get the maximum number of persistent connections.
     *
     * @return the maximum number of persistent connections.
     */
    public int getMaxPersistentConnections() {
        return maxPersistentConnections;
    }

    /**
     * Get the time to wait before closing the socket.
     *
     * @return the connection timeout.
     */
    public int getPersistentConnectionTimeout() {
        return persistentConnectionTimeout;
    }

    /**
     * Get the size of the read buffer.
     *
     * @return size of the read buffer.
     */
    public int getReadBufferSize() {
        return readBufferSize;
    }

    /**
     * Get the SO timeout.
     *
     * @return the SO timeout.
     */
    public int getSoTimeout() {
        return soTimeout;
    }

    /**
     * Determine whether Nagle is enabled by default.
     *
     * @return the Nagle enabled flag.
     */
    public static boolean isDefaultNagleEnabled() {
        return Defs.sysPropertyBoolean(NAGLE_ENABLED_KEY,
            NAGLE_ENABLED_DEFAULT);
    }

    /**
     * Determine whether Nagle is enabled.
     *
     * @return the Nagle enabled flag.
     */
    public boolean isNagleEnabled() {
        return nagleEnabled;
    }

    /**
     * Reinitialize to default values.
     */
    public void resetToDefault() {
        // Rereads the system properties. Defaults changed since construction take effect, and
        // values set through the instance setters are lost.
        initialize();
    }

    /**
     * Set the default maximum number of persistent connections.
     *
     * @param maxPersistentConnections the maximum number of persistent
     * connections.
     *
     * @throws IllegalArgumentException if
     * <code>maxPersistentConnections</code> is invalid.
     */
    public static void setDefaultMaxPersistentConnections(
        int maxPersistentConnections)
        throws IllegalArgumentException {
        // Validation runs first, so an invalid value throws and the property keeps its old value.
        ConnectionManager.checkMaxPersistentConnections(maxPersistentConnections);
        Defs.setSystemProperty(MAX_PERSISTENT_CONNECTIONS_KEY, Integer.toString(maxPersistentConnections));
    }

    /**
     * Set whether to enable Nagle by default.
     *
     * @param nagleEnabled Nagle enabled flag.
     */
    public static void setDefaultNagleEnabled(boolean nagleEnabled) {
        // Boolean defaults accept either value and need no check.
        Defs.setSystemProperty(NAGLE_ENABLED_KEY, Boolean.toString(nagleEnabled));
    }

    /**
     * Set whether to use persistent connections by default.
     *
     * @param persistentConnectionsEnabled the enabled flag.
     */
    public static void setDefaultPersistentConnectionsEnabled(
        boolean persistentConnectionsEnabled) {
        Defs.setSystemProperty(PERSISTENT_CONNECTIONS_ENABLED_KEY, Boolean.toString(persistentConnectionsEnabled));
    }

    /**
     * Set the default connection timeout.
     *
     * @param persistentConnectionTimeout the default connection timeout.
     *
     * @throws IllegalArgumentException if
     * <code>persistentConnectionTimeout</code> is invalid.
     */
    public static void setDefaultPersistentConnectionTimeout(
        int persistentConnectionTimeout)
        throws IllegalArgumentException {
        // Checked before storing, like the other numeric defaults.
        ConnectionManager.checkPersistentConnectionTimeout(persistentConnectionTimeout);
        Defs.setSystemProperty(PERSISTENT_CONNECTION_TIMEOUT_KEY, Integer.toString(persistentConnectionTimeout));
    }

    /**
     * Set the default size of the read buffer.
     *
     * @param readBufferSize the default size of the read buffer.
     *
     * @throws IllegalArgumentException if <code>readBufferSize</code> is
     * invalid.
     */
    public static void setDefaultReadBufferSize(int readBufferSize)
        throws IllegalArgumentException {
        ConnectionManager.checkReadBufferSize(readBufferSize);
        Defs.setSystemProperty(READ_BUFFER_SIZE_KEY, Integer.toString(readBufferSize));
    }

    /**
     * Set the SO timeout.
     *
     * @param soTimeout the default SO timeout.
     *
     * @throws IllegalArgumentException if <code>soTimeout</code> is
     * invalid.
     */
    public static void setDefaultSoTimeout(int soTimeout)
        throws IllegalArgumentException {
        ConnectionManager.checkSoTimeout(soTimeout);
        Defs.setSystemProperty(SO_TIMEOUT_KEY, Integer.toString(soTimeout));
    }

    /**
     * Set the maximum number of persistent connections.
     *
     * @param maxPersistentConnections the maximum number of persistent
     * connections.
     *
     * @throws IllegalArgumentException if
     * <code>maxPersistentConnections</code> is invalid.
     */
    public void setMaxPersistentConnections(int maxPersistentConnections)
        throws IllegalArgumentException {
        // Checked by the same rule as the default setter, so an instance value and a default share
        // one valid range.
        ConnectionManager.checkMaxPersistentConnections(maxPersistentConnections);
        this.maxPersistentConnections = maxPersistentConnections;
    }

    /**
     * Set whether to enable Nagle.
     *
     * @param nagleEnabled the Nagle enabled flag.
     */
    public void setNagleEnabled(boolean nagleEnabled) {
        this.nagleEnabled = nagleEnabled;
    }

    /**
     * Set whether to use persistent connections.
     *
     * @param persistentConnectionsEnabled the enabled flag.
     */
    public void setPersistentConnectionsEnabled(
        boolean persistentConnectionsEnabled) {
        this.persistentConnectionsEnabled = persistentConnectionsEnabled;
    }

    /**
     * Set the connection timeout.
     *
     * @param persistentConnectionTimeout the connection timeout.
     *
     * @throws IllegalArgumentException if <code>persistentConnectionTimeout</code>
     * is invalid.
     */
    public void setPersistentConnectionTimeout(int persistentConnectionTimeout)
        throws IllegalArgumentException {
        ConnectionManager.checkPersistentConnectionTimeout(persistentConnectionTimeout);
        this.persistentConnectionTimeout = persistentConnectionTimeout;
    }

    /**
     * Set the size of the read buffer.
     *
     * @param readBufferSize size of the read buffer.
     *
     * @throws IllegalArgumentException if <code>readBufferSize</code> is
     * invalid.
     */
    public void setReadBufferSize(int readBufferSize)
        throws IllegalArgumentException {
        ConnectionManager.checkReadBufferSize(readBufferSize);
        this.readBufferSize = readBufferSize;
    }

    /**
     * Set the SO timeout.
     *
     * @param soTimeout the SO timeout.
     *
     * @throws IllegalArgumentException if <code>soTimeout</code> is
     * invalid.
     */
    public void setSoTimeout(int soTimeout)
        throws IllegalArgumentException {
        ConnectionManager.checkSoTimeout(soTimeout);
        this.soTimeout = soTimeout;
    }

    /**
     * Return a String representation of the object.
     *
     * @return the String representation of this instance.
     */
    public String toString() {
        // Lists the same six settings that equals compares.
        return "ConnectionManagerSettings " + "["
            + "maxPersistentConnections: " + maxPersistentConnections
            + ", " + "nagleEnabled: " + nagleEnabled
            + ", " + "persistentConnectionsEnabled: "
            + persistentConnectionsEnabled
            + ", " + "persistentConnectionTimeout: "
            + persistentConnectionTimeout
            + ", " + "readBufferSize: " + readBufferSize
            + ", " + "soTimeout: " + soTimeout + "]";
    }

    /**
     * Initialize the settings to default values.
     */
    private void initialize() {
        // Each default getter reads its system property anew. The order of these assignments does
        // not matter.
        maxPersistentConnections = getDefaultMaxPersistentConnections();
        nagleEnabled = isDefaultNagleEnabled();
        persistentConnectionsEnabled =
            areDefaultPersistentConnectionsEnabled();
        persistentConnectionTimeout = getDefaultPersistentConnectionTimeout();
        readBufferSize = getDefaultReadBufferSize();
        soTimeout = getDefaultSoTimeout();
    }

}
