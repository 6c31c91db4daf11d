package ice.net;

import java.security.MessageDigest;

class MyMessageDigest implements MyDigest {
    MessageDigest theDigest = null;
    public MyDigest getInstance(String name) throws Throwable{
	try{
	    // If the algorithm name is unknown, the exception is thrown and theDigest keeps its
	    // previous value.
	    theDigest = MessageDigest.getInstance(name);
	    return this;
	}catch(Throwable e) {throw e;}
    }
    public void update(byte in[]) {
	if (theDigest != null) {
	    theDigest.update(in);
	}
    }    
    public byte[] digest() {			
	if (theDigest != null) {
	    return theDigest.digest();
	}
	// Before getInstance succeeds, update does nothing, digest returns null and toString returns
	// an empty string.
	return null;
    }    
    public String toString() {
	if (theDigest != null) {
	    return theDigest.toString();
	}
	return ("");
    }
}
