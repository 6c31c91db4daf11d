package ice.net;

import java.security.MessageDigest;

public class MyMessageDigest implements MyDigest {
    MessageDigest theDigest = null;
    byte[] lastDigest = new byte[0];
    public MyDigest getInstance(String name) throws Throwable{
	// If the algorithm name is unknown, the exception is thrown and theDigest keeps its
	// previous value.
	theDigest = MessageDigest.getInstance(name);
	return this;
    }
    public void update(byte in[]) {
	if (theDigest != null) {
	    theDigest.update(in);
	}
    }    
    public byte[] digest() {			
	if (theDigest != null) {
	    return lastDigest = theDigest.digest();
	}
	// Before getInstance succeeds, update does nothing, digest returns null and toString returns
	// an empty string. After it, toString gives the hex of the last digest inside <...>.
	return null;
    }    
    public String toString() {
	if (theDigest != null) {
	    StringBuffer description = new StringBuffer(theDigest.getAlgorithm()).append(" <");
	    for (int i = 0; i < lastDigest.length; i++) {
		description.append(Integer.toHexString((lastDigest[i] & 0xff) | 0x100).substring(1));
	    }
	    return description.append(">").toString();
	}
	return ("");
    }
}
