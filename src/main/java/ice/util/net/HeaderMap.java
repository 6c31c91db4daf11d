package ice.util.net;

import java.io.Serializable;
import java.util.Vector;

/**
 * HTTP header fields in the order they were put. Field names are matched
 * ignoring case; a name may stand more than once.
 */
public class HeaderMap implements Serializable {

    /**
     * One header field.
     */
    public static class Header implements Serializable {
        private String fieldName;
        private String fieldValue;

        /**
         * @param fieldName the name of the field
         * @param fieldValue the value of the field
         */
        public Header(String fieldName, String fieldValue) {
            this.fieldName = fieldName;
            this.fieldValue = fieldValue;
        }

        /** @return the name of the field */
        public String getFieldName() {
            return fieldName;
        }

        /** @return the value of the field */
        public String getFieldValue() {
            return fieldValue;
        }

        public boolean equals(Object object) {
            return object instanceof Header
                && ((Header)object).fieldName.equalsIgnoreCase(fieldName)
                && ((Header)object).fieldValue.equals(fieldValue);
        }

        public int hashCode() {
            return fieldName.toLowerCase().hashCode() ^ fieldValue.hashCode();
        }
    }

    private Vector headers = new Vector();

    /**
     * Adds a field; fields of the same name already there stay.
     * @param fieldName the name of the field
     * @param fieldValue the value of the field
     */
    public void putHeader(String fieldName, String fieldValue) {
        headers.addElement(new Header(fieldName, fieldValue));
    }

    /** Removes all fields. */
    public void clear() {
        headers.removeAllElements();
    }

    /**
     * @param fieldName the name of a field
     * @return <code>true</code> when a field of that name is there
     */
    public boolean containsHeader(String fieldName) {
        return getFieldValues(fieldName).length != 0;
    }

    /**
     * Removes every field of a name.
     * @param fieldName the name of the fields to remove
     */
    public void removeHeaders(String fieldName) {
        for (int i = headers.size() - 1; i >= 0; i--) {
            if (getFieldName(i).equalsIgnoreCase(fieldName)) {
                headers.removeElementAt(i);
            }
        }
    }

    /**
     * @param fieldName the name of the fields
     * @return the values of the fields of that name, in order; empty when there is none
     */
    public String[] getFieldValues(String fieldName) {
        Vector _values = new Vector();
        for (int i = 0; i < headers.size(); i++) {
            if (getFieldName(i).equalsIgnoreCase(fieldName)) {
                _values.addElement(getFieldValue(i));
            }
        }
        String[] _result = new String[_values.size()];
        _values.copyInto(_result);
        return _result;
    }

    /** @return the number of fields */
    public int getHeaderCount() {
        return headers.size();
    }

    /**
     * @param index the position of a field, from 0
     * @return the name of the field
     */
    public String getFieldName(int index) {
        return ((Header)headers.elementAt(index)).getFieldName();
    }

    /**
     * @param index the position of a field, from 0
     * @return the value of the field
     */
    public String getFieldValue(int index) {
        return ((Header)headers.elementAt(index)).getFieldValue();
    }

    /** @return <code>true</code> when the object is a HeaderMap with the same fields in the same order */
    public boolean equals(Object object) {
        return object instanceof HeaderMap && ((HeaderMap)object).headers.equals(headers);
    }

    public int hashCode() {
        return headers.hashCode();
    }
}
