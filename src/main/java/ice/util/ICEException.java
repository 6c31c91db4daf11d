package ice.util;

import java.io.IOException;

/**
 * An error of the library, identified by three numbers: area, kind and detail.
 */
public class ICEException extends IOException {

    /**
     * @param area the part of the library
     * @param kind the kind of error
     * @param detail the detail of the error
     */
    public ICEException(int area, int kind, int detail) {
        super("ICEException " + area + "." + kind + "." + detail);
    }
}
