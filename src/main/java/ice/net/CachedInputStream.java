package ice.net;

import ice.util.ICEException;
import ice.util.memory.MemoryManager;

import java.io.IOException;
import java.io.InputStream;

/** Internal InputStream wrapper that get data and does the caching of what is
 * read.
 */
public class CachedInputStream extends InputStream{

    private int contentLength;
    private CacheManager cacheHook;

    private Connection connectionHook;

    private byte[] buf;

    private int bufOffset;
    private int bufLength;

    protected byte[] cache;
    private int cacheOffset;
    private int cachedLength;

    private java.net.HttpURLConnection httpUrlConnection;
    private boolean dataDone = false;

    private boolean doCaching;

    /**
     * Caching stops for good once cachedLength reaches this limit; the bytes gathered so far are
     * not discarded.
     */
    private int maxCachedSize;

    private int initialCacheSize = 4096;

    private Object readlock = new Object();
    private Object cachelock = new Object();
    private Object cleanUpLock = new Object();

    private int BUFFERSIZE = 4096;

    /**
     * Counts calls to available() that found nothing buffered; only from the fifth such call on
     * does available() read from the connection itself.
     */
    private int requestCounter = 0;

    /**
     * Guards submitToCache so that the finished body is submitted at most once, even though end of
     * data, close() and a full content length can each trigger it.
     */
    private boolean hasBeenCached = false;


    public CachedInputStream(java.net.HttpURLConnection httpUrlConnection,
                             CacheManager cacheManager,
                             Connection connection,
                             byte[] buffer,
                             int offset,
                             int length) {
        this(httpUrlConnection, cacheManager,
             connection,buffer,offset,length,-1);
    }

    CachedInputStream(java.net.HttpURLConnection httpUrlConnection,
                      CacheManager cacheManager,
                      Connection connection,
                      byte[] buffer,
                      int offset,
                      int length,
                      int contentLength) {
      this.httpUrlConnection = httpUrlConnection;
      cacheHook = cacheManager;
      connectionHook = connection;
      // A non-positive length still gets a BUFFERSIZE array so that later reads have room to fill.
      if(length > 0){
        buf = new byte[length];
      }
      else{
        buf = new byte[BUFFERSIZE];
      }
      if(buffer != null){
        System.arraycopy(buffer,offset,buf,0,length);
      }
      bufOffset = 0;
      bufLength = length;

      this.contentLength = contentLength;

      // Without a CacheManager, doCaching keeps its default of false, so every addCache call
      // returns at once.
      if(cacheHook != null){
        doCaching = cacheHook.isCacheOn();
        maxCachedSize =
            cacheHook.getMaxCacheable(httpUrlConnection);
      }

    }

    public CachedInputStream(HttpURLConnection httpUrlConnection,
                             CacheManager cacheManager,
                             Connection connection,
                             byte[] buffer,
                             int offset,
                             int length) {
        this((java.net.HttpURLConnection)httpUrlConnection, cacheManager,
             connection,buffer,offset,length,-1);
    }

    /**
     * @param httpUrlConnection the underlying URLConnection
     * @param cacheManager the currently used Cache
     * @param connection the current Connection
     * @param buffer the data that is already read from the inputstream
     * @param offset the offset in the buffer
     * @param length the length of the read data from the offset
     */
    CachedInputStream(HttpURLConnection httpUrlConnection,
                      CacheManager cacheManager,
                      Connection connection,
                      byte[] buffer,
                      int offset,
                      int length,
                      int contentLength) {
        this((java.net.HttpURLConnection)httpUrlConnection,
             cacheManager,
             connection,
             buffer,
             offset,
             length,
             contentLength);
    }


    /** Sets flag that stream have all data.
     */
    void markDone(){
      dataDone = true;
    }//markDone()


    /**
     * Submits all the data that is currently in the cache,
     * to the CacheManager, if its willing.
     * @throw ICEException if the data was to big for the memory
     */
    protected void submitToCache() throws ICEException{
      // Copies exactly cachedLength bytes into a fresh array, so the spare capacity at the end of
      // the cache array never reaches the CacheManager.
      if(!doCaching){
        return;
      }
      byte[] finishedArray;

      synchronized(cachelock){
        if(!hasBeenCached && cacheHook != null){
          MemoryManager memoryManager = MemoryManager.getInstance();
          // If memory is refused, the partial cache is dropped, so a later call finds cache null
          // and submits nothing.
          if(!memoryManager.canAllocate(cachedLength)){
            cache = null;
            throw new ICEException(2, 3, 2);
          }
          finishedArray = null;
          try
          {
              finishedArray = new byte[cachedLength];
          }
          catch(OutOfMemoryError e)
          {
              cache = null;
              throw new ICEException(2, 3, 2);
          }
          if(cache != null){
            System.arraycopy(cache,0,finishedArray,0,cachedLength);
            if(httpUrlConnection instanceof HttpURLConnection){
              cacheHook.submit(finishedArray,(HttpURLConnection)httpUrlConnection);
            }
            else{
              cacheHook.submit(finishedArray,httpUrlConnection);
            }
            hasBeenCached = true;
          }
        }
      }
    }

    /**
     * Adds stuff to the cache.
     * @param dataIn data in
     * @param dataOffset at what offset it should start reading in dataIn
     * @param dataLength how much data it should read
     * @throw ICEException if to big to allocate larger buffer for the cache.
     */
    protected void addCache(byte[] dataIn,int dataOffset, int dataLength) throws ICEException{
      if(!doCaching){
        return;
      }
      // The limit is checked before the data is added, so one chunk may carry cachedLength past
      // maxCachedSize; the next call then turns caching off.
      if(cachedLength >= maxCachedSize){
        doCaching = false;
        return;
      }
      if(cache == null){
        MemoryManager memoryManager = MemoryManager.getInstance();
        if(!memoryManager.canAllocate(initialCacheSize)){
          throw new ICEException(2, 3, 2);
        }
        cache = new byte[initialCacheSize];
        cacheOffset = 0;
        cachedLength = 0;
      }

      // Grows the cache when the chunk might not fit. The array doubles, or grows by the chunk
      // length when that chunk is larger than the current length plus the free space. Example:
      // with 4096 bytes and cacheOffset 4000, a 300 byte chunk gives 8192 bytes, and a 9000 byte
      // chunk gives 13096 bytes.
      if((cache.length - (cacheOffset + 1)) < (dataLength)){
        byte[] tmpArray = null;
        int freeCacheSpace = cache.length - cacheOffset;
        MemoryManager memoryManager = MemoryManager.getInstance();
        if(dataLength > (cache.length + freeCacheSpace)){
          if(!memoryManager.canAllocate(cache.length + dataLength)){
            cache = null;
            throw new ICEException(2, 3, 2);
          }
          tmpArray = new byte[(cache.length) + dataLength];
        }
        else{
          if(!memoryManager.canAllocate(cache.length*2)){
            cache = null;
            throw new ICEException(2, 3, 2);
          }
          try
          {
              tmpArray = new byte[(cache.length)*2];
          }
          catch(OutOfMemoryError exception)
          {
              cache = null;
              throw new ICEException(2, 3, 2);
          }
        }
        // Only the cacheOffset bytes already filled are copied over; the rest of the new array is
        // spare capacity.
        System.arraycopy(cache,0,tmpArray,0,cacheOffset);
        cache = tmpArray;
      }
      System.arraycopy(dataIn,dataOffset,cache,cacheOffset,dataLength);
      cacheOffset += dataLength;
      cachedLength += dataLength;

      // With a known content length, the body is submitted as soon as the last expected byte
      // arrives, without waiting for end of stream or close().
      if(contentLength != -1 && cachedLength == contentLength){
        submitToCache();
      }

    }//addCache(byte[],int)

    /**
     * adds one byte to the cache.
     * @param theData data to add
     */
    protected void addCache(byte theData) throws ICEException{
      if(!doCaching){
        return;
      }

      if(cachedLength >= maxCachedSize){
        doCaching = false;
        return;
      }
      try{
        if(cache == null){
          MemoryManager memoryManager = MemoryManager.getInstance();
          if(!memoryManager.canAllocate(4000)){
            throw new ICEException(2, 3, 2);
          }
          cache = new byte[4000];
          cacheOffset = 0;
          cachedLength = 0;
        }

        if((cache.length - cacheOffset) > 0){
          cache[cacheOffset] = theData;
          cacheOffset++;
          cachedLength++;
        }
        else{
          byte[] newCache;
          MemoryManager memoryManager = MemoryManager.getInstance();
          if(!memoryManager.canAllocate(cache.length*2)){
            cache = null;
            throw new ICEException(2, 3, 2);
          }
          newCache = new byte[cache.length*2];
          System.arraycopy(cache,0,newCache,0,cacheOffset);
          cache = newCache;
          cache[cacheOffset] = theData;
          cacheOffset++;
          cachedLength++;
        }
      }
      catch(OutOfMemoryError exception){
       cache = null;
       // Drops the cache before rethrowing, so a retry does not keep the old array reachable.
       throw new OutOfMemoryError();
      }

      if(contentLength != -1 && cachedLength == contentLength){
        submitToCache();
      }
    }//addCache(byte)






    /** Returns the number of data bytes it has in its buffer or waiting
     *  to be read
     */
    public int available() throws IOException {
      // Only bytes already buffered are reported at first. A connection read is attempted only
      // after four calls that found nothing buffered.
      if(buf != null && (bufLength > 0)){
        return bufLength;
      }
      else{
        if(requestCounter >= 4){
          int tmp = 0;
          if(buf == null){
            buf = new byte[8192];
          }
          // Any bytes read here stay in buf, starting at bufOffset, for the next read call.
          tmp = connectionHook.read(buf,0,buf.length);
          if(tmp > 0){
            bufLength = tmp;
            return tmp;
          }
        }
        else{
          requestCounter++;
        }
        return 0;
      }
    }//available()

    /** If data is cached, it will be submitted to the cache.
     *  All internal buffers and resources get set to null and the connection is closed.
     */
    public void close()throws IOException{
      // Submits before the references are cleared, because submitToCache needs cacheHook and
      // httpUrlConnection; the connection is closed even when the submission fails.
      try{
        submitToCache();
      }
      finally{
        synchronized(cleanUpLock){
          buf = null;
          connectionHook.close();
          httpUrlConnection = null;
          cacheHook = null;
        }
      }
    }//close

    public int read() throws IOException{
      synchronized(readlock){
        if(bufLength > 0){

          int tmp = bufOffset;
          // The byte is cached before the offsets move, so the cache keeps the same order as the
          // bytes returned.
          addCache(buf[bufOffset]);
          // Resets the offset once the buffer empties, so the next fill starts at index 0.
          if(--bufLength == 0){
            bufOffset = 0;
          }
          else{
            bufOffset++;
          }
          return (buf[tmp] & 0xff);
        }
        else{
          bufOffset = 0;
          bufLength = 0;
          // After markDone, an empty buffer means end of stream; no further connection read is
          // made.
          if(dataDone){
            submitToCache();
            return -1;
          }
          if(buf == null){
            buf = new byte[BUFFERSIZE];
          }

          if(buf.length == 0){
            buf = new byte[BUFFERSIZE];
          }
          int bytesRead = connectionHook.read(buf,0,buf.length);
          if(bytesRead > 0){
            // The first byte of the new fill is returned at once, so the offset and length are
            // advanced by one before the byte is cached; an emptied buffer starts at index 0 again.
            bufLength = bytesRead - 1;
            bufOffset = bufLength == 0 ? 0 : 1;
            addCache(buf[0]);
            return (buf[0] & 0xff);
          }
          else{
            submitToCache();
            return -1;
          }
        }
      }//sync
    }//read

    public int read(byte[] b, int off, int len) throws IOException{
      // After markDone with buf released, this returns -1 without taking readlock or calling the
      // connection.
      if(dataDone && buf == null){
        return -1;
      }
      synchronized(readlock){
        int bytescopied = 0;
        // The request is served entirely from the buffer. When the buffer is drained exactly, buf
        // is released and a later read allocates a new one.
        if(bufLength >= len){
          boolean doclear = bufLength == len;
          System.arraycopy(buf,bufOffset,b,off,len);
          addCache(buf,bufOffset,len);
          bufOffset += len;
          bufLength -= len;
          if(doclear){
            bufOffset = 0;
            bufLength = 0;
            buf = null;
          }
          return len;
        }
        else if(buf != null && bufLength > 0){
          int datasize = bufLength;
          System.arraycopy(buf,bufOffset,b,off,bufLength);
          addCache(buf,bufOffset, bufLength);

          off += bufLength;
          bytescopied += bufLength;
          len -= bufLength;
          bufOffset = 0;
          bufLength = 0;
          buf = null;
          return datasize;
        }
        else{
          if(buf == null){
            buf = new byte[BUFFERSIZE];
          }

          if(buf.length == 0){
            buf = new byte[BUFFERSIZE];
          }
          int bytesRead = connectionHook.read(buf,0,buf.length);
          // Zero or negative from the connection counts as end of data; whatever is cached is
          // submitted.
          if(bytesRead <= 0){
            submitToCache();
            return -1;
          }
          else{
            bufLength += bytesRead;
            // The excess stays buffered, starting at bufOffset, for the next call.
            if(bufLength > len){
              System.arraycopy(buf,bufOffset,b,off,len);
              addCache(buf,bufOffset,len);
              bufOffset += len;
              bufLength -= len;
              return len;
            }
            else{
              int datasize = bufLength;

              System.arraycopy(buf,bufOffset,b,off,bufLength);
              addCache(buf,bufOffset,bufLength);
              off += bufLength;
              bytescopied += bufLength;
              len -= bufLength;
              bufOffset = 0;
              bufLength = 0;
              buf = null;
              return datasize;
            }
          }
        }
      }//sync(readlock)
    }//read
}//CachedInputStream
