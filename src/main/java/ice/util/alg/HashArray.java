package ice.util.alg;

import java.util.Comparator;
import java.util.Vector;

/**
 * Key and value pairs kept in the order they were put; keys that are equal
 * by the comparator replace each other.
 */
public class HashArray {

    private Vector keys = new Vector();
    private Vector values = new Vector();
    private Comparator comparator;

    /**
     * @param comparator decides which keys are equal; <code>null</code> uses equals
     */
    public void setComparator(Comparator comparator) {
        this.comparator = comparator;
    }

    /**
     * Puts a value under a key, replacing the value of an equal key.
     * @param key the key
     * @param value the value
     */
    public void put(Object key, Object value) {
        for (int i = 0; i < keys.size(); i++) {
            Object _key = keys.elementAt(i);
            if (comparator == null ? _key.equals(key) : comparator.compare(_key, key) == 0) {
                values.setElementAt(value, i);
                return;
            }
        }
        keys.addElement(key);
        values.addElement(value);
    }
}
