package ice.util;

/**
 * Marks a class that holds settings of the library.
 */
public interface Settings {
}
