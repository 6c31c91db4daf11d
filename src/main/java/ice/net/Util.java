/*
 * Parses date strings by trying a fixed series of SimpleDateFormat patterns, all in US locale and
 * GMT, and returns the first result that parses, or null for null input or when no pattern
 * matches. Each formatter is built on first use and kept in a static field shared by all callers.
 */
package ice.net;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility functions.
 *
 */
public class Util {
    static SimpleDateFormat dateA = null;
    static SimpleDateFormat dateB = null;
    static SimpleDateFormat dateC = null;
    static SimpleDateFormat dateD = null;
    static SimpleDateFormat dateE = null;
    static SimpleDateFormat dateF = null;

    /**
     * Parse one of a variety of date formats.
     *
     * @param dateString The date String to parse.
     * @return The java.util.Date object
     */

    public static Date parseDate(String dateString) {
	Date d = null;
	if (dateString == null) return null;

	if (d == null) {
	    if (dateE == null) {
		dateE = new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss zzzz", Locale.US);
		dateE.setTimeZone(TimeZone.getTimeZone("GMT"));
	    }
	    // A ParseException only leaves d null so the next pattern is tried; the order decides
	    // which pattern wins when several accept the text.
	    try { d = dateE.parse(dateString); } catch(Exception exception) {}
	}

	if (d == null) {
	    if (dateF == null) {
		// Has no zone field, so the text is read as GMT.
		dateF = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss", Locale.US);
		dateF.setTimeZone(TimeZone.getTimeZone("GMT"));
	    }
	    try { d = dateF.parse(dateString); } catch(Exception exception) {}
	}

	if (d == null) {
	    if (dateA == null) {
		dateA = new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss", Locale.US);
		dateA.setTimeZone(TimeZone.getTimeZone("GMT"));
	    }
	    try { d = dateA.parse(dateString); } catch(Exception exception) {}
	}

	if (d == null) {
	    if (dateB == null) {
		dateB = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss", Locale.US);
		dateB.setTimeZone(TimeZone.getTimeZone("GMT"));
	    }
	    try { d = dateB.parse(dateString); } catch(Exception exception) {}
	}

	if (d == null) {
	    if (dateC == null) {
		// Parsing stops after the seconds, so a trailing zone such as in "Sun, 06 Nov 1994
		// 08:49:37 GMT" is ignored and GMT assumed.
		dateC = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
		dateC.setTimeZone(TimeZone.getTimeZone("GMT"));
	    }
	    try { d = dateC.parse(dateString); } catch(Exception exception) {}
	}

	if (d == null) {
	    if (dateD == null) {
		dateD = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z", Locale.US);
		dateD.setTimeZone(TimeZone.getTimeZone("GMT"));
	    }
	    // Skips the first five characters, such as "Sun, "; a shorter string throws, is caught and
	    // leaves d null.
	    try { d = dateD.parse(dateString.substring(5,dateString.length())); }
	    catch(Exception exception) {}
	}
	return d;
    }
}
