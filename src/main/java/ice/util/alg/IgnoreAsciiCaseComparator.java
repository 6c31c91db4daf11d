package ice.util.alg;

import java.util.Comparator;

/**
 * Compares Strings, taking the ASCII letters A to Z as a to z.
 */
public class IgnoreAsciiCaseComparator implements Comparator {

    /** The shared instance. */
    public static final IgnoreAsciiCaseComparator instance = new IgnoreAsciiCaseComparator();

    /**
     * @return a negative number, zero or a positive number as the first String sorts before,
     * with or after the second
     */
    public int compare(Object first, Object second) {
        String _first = (String)first;
        String _second = (String)second;
        int _length = Math.min(_first.length(), _second.length());
        for (int i = 0; i < _length; i++) {
            int _difference = lower(_first.charAt(i)) - lower(_second.charAt(i));
            if (_difference != 0) {
                return _difference;
            }
        }
        return _first.length() - _second.length();
    }

    private static char lower(char c) {
        return (c >= 'A' && c <= 'Z') ? (char)(c + ('a' - 'A')) : c;
    }
}
