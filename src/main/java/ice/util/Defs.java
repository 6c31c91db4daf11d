package ice.util;

/**
 * Access to system properties and to classes loaded by name.
 */
public class Defs {

    /**
     * @param key the name of the system property
     * @param defaultValue the value given when the property is not set or can not be read
     * @return the value of the system property
     */
    public static String sysProperty(String key, String defaultValue) {
        try {
            return System.getProperty(key, defaultValue);
        } catch (SecurityException e) {
            return defaultValue;
        }
    }

    /**
     * @param key the name of the system property
     * @return <code>true</code> when the property is "true", ignoring case
     */
    public static boolean sysPropertyBoolean(String key) {
        return sysPropertyBoolean(key, false);
    }

    /**
     * @param key the name of the system property
     * @param defaultValue the value given when the property is not set
     * @return <code>true</code> when the property is "true", ignoring case
     */
    public static boolean sysPropertyBoolean(String key, boolean defaultValue) {
        String _value = sysProperty(key, null);
        return _value == null ? defaultValue : Boolean.valueOf(_value.trim()).booleanValue();
    }

    /**
     * @param key the name of the system property
     * @param defaultValue the value given when the property is not set or not a number
     * @return the property as an int
     */
    public static int sysPropertyInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(sysProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Sets a system property.
     * @param key the name of the system property
     * @param value its new value
     */
    public static void setSystemProperty(String key, String value) {
        System.setProperty(key, value);
    }

    /**
     * @param className the fully qualified name of a class with a public no-argument constructor
     * @return a new instance of the class, or <code>null</code> when it can not be loaded or made
     */
    public static Object newClassInstance(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (Throwable e) {
            return null;
        }
    }
}
