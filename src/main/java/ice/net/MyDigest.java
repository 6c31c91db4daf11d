package ice.net;

/**
 * An interface wrapping a message digest
 */
public interface MyDigest {
    /**
     * Get an instance of the underlying digest
     */
    public MyDigest getInstance(String name) throws Throwable;
    
    /**
     * Update the digest with some bytes
     */
    public void update(byte in[]);
    
    /**
     * Get the hashed digest
     */
    public byte[] digest();    
    
    /**
     * Get a description of the underlying digest
     */    
    public String toString();
}
