package ice.util.alg;

/**
 * Keeps a set of listeners in one field: <code>null</code> when empty, the
 * listener itself when there is one, an <code>Object[]</code> for two or more.
 */
public class Listeners {

    /**
     * @param set the current set
     * @param listener the listener to add
     * @return the new set
     */
    public static Object add(Object set, Object listener) {
        if (set == null) {
            return listener;
        }
        Object[] _old = set instanceof Object[] ? (Object[])set : new Object[] {set};
        Object[] _new = new Object[_old.length + 1];
        System.arraycopy(_old, 0, _new, 0, _old.length);
        _new[_old.length] = listener;
        return _new;
    }

    /**
     * @param set the current set
     * @param listener the listener to remove
     * @return the new set
     */
    public static Object remove(Object set, Object listener) {
        if (!(set instanceof Object[])) {
            return set == listener ? null : set;
        }
        Object[] _old = (Object[])set;
        for (int i = 0; i < _old.length; i++) {
            if (_old[i] == listener) {
                if (_old.length == 2) {
                    return _old[1 - i];
                }
                Object[] _new = new Object[_old.length - 1];
                System.arraycopy(_old, 0, _new, 0, i);
                System.arraycopy(_old, i + 1, _new, i, _new.length - i);
                return _new;
            }
        }
        return set;
    }
}
