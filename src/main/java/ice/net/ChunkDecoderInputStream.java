package ice.net;

import ice.debug.Debug;
import ice.util.Defs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Decodes a chunked stream. It is instantiated with a buffer of bytes, which will include
 * the beginning of an InputStream that is chunked, plus an InputStream to finish reading the
 * data with.
 *
 */

class ChunkDecoderInputStream {

    /**
     * buf[startindex..lastreadindex) holds received bytes not yet parsed. startindex may sit two
     * past lastreadindex while the CRLF after a chunk is still unread.
     */
    private int startindex;
    private int lastreadindex;

    private boolean error;
    private boolean chunkFinished = false;
    private boolean streamFinished = false;

    private byte[] buf = null;

    private InputStream in;

    private Object bufferSynch = new Object();

    /**
     * Part of a chunk that did not fit the caller's buffer. It is null, with offset and length -1,
     * when nothing is pending.
     */
    private byte[] leftoverArray = null;
    private int leftoverLength = -1;
    private int leftoverOffset = -1;

    private boolean dumpChunkedDataToFile = Defs.sysPropertyBoolean("ice.net.debug.dumpchunked", false);

    /**
     * Size in bytes of the last chunk handed to read. In this class it only appears in chunk-error
     * traces.
     */
    int lastReadChunkSize = -1;


    FileOutputStream fos = null;

    /**
     * Element 0 of the vector becomes the working buffer itself. Decoding starts at
     * firstUnprocessed and covers unprocessedLength bytes.
     */
    public ChunkDecoderInputStream(Vector refByteArray, int firstUnprocessed, int unprocessedLength, InputStream is){
        buf = (byte[])refByteArray.elementAt(0);
        startindex = firstUnprocessed; //the first unprocessed byte
        lastreadindex = startindex + unprocessedLength;
        in = is;
        if(dumpChunkedDataToFile){
            try{
                System.out.println("Trying to log to " + this.toString());
                // The dump file is named by this object's toString and receives the raw chunked
                // bytes, size lines included.
                fos = new FileOutputStream(this.toString());
                if(unprocessedLength != 0){
                    fos.write(buf, firstUnprocessed, unprocessedLength);
                }
            } catch(Throwable t){
                System.out.println("Error during logging: " + t);
                // With fos null, later dump writes throw inside their catch-all handlers and are
                // dropped.
                fos = null;
            }
        }
    }

    /**
     * Unsupported
     */
    public int read(){
        // Single-byte reads are not decoded, and callers see the -1 as end of stream.
        System.out.println("CDIP: AIEE!");
        return -1;
    }

    /**
     * Copies decoded data into the given buffer.
     *
     * @return the number of bytes copied, or -1 at the end of the stream.
     */
    public int read(byte[] buffer, int offset, int requestLength)
            throws IOException {
        // Pending leftover is served before any new chunk is parsed and is never joined with it,
        // so a call may return fewer bytes than requested.
        if(leftoverArray != null){
            if(leftoverLength <= requestLength){
                System.arraycopy(leftoverArray, leftoverOffset, buffer, offset, leftoverLength);
                int tmp = leftoverLength;
                leftoverArray = null;
                leftoverOffset = -1;
                leftoverLength = -1;
                return tmp;
            } else {
                System.arraycopy(leftoverArray, leftoverOffset, buffer, offset, requestLength);
                leftoverOffset += requestLength;
                leftoverLength -= requestLength;
                return requestLength;
            }
        }
        // At most one chunk's data is returned per call.
        byte[] tmp = getChunk();
        //if return the sentinel, then return -1 to indicate EOF.
        if(tmp == null) return -1;

        //now since tmp is a full byte array, check to see if it
        //is as big as (or smaller) than the input array buffer.
        //If it is, just copy everything.  If it isn't, store the data,
        //and copy the amount that WILL fit.
        lastReadChunkSize = tmp.length;
        if(tmp.length <= requestLength){
            System.arraycopy(tmp, 0, buffer, offset, tmp.length);
            return tmp.length;
        } else {
            // Example: a 10-byte chunk with requestLength 4 returns 4 bytes and keeps offset 4 and
            // length 6 for the next calls.
            System.arraycopy(tmp, 0, buffer, offset, requestLength);
            leftoverArray = tmp;
            leftoverOffset = requestLength;
            leftoverLength = tmp.length - requestLength;
            return requestLength;
        }
    }

    /**
     * getChunk
     * This method gets the next complete chunk, by parsing the first bit
     * of the buffer, and moving on if a chunksize starts there.  If not,
     * then it branches and does the same thing in a loop until the next
     * chunk is detected, whereupon it loops back through the beginning of the
     * loop again.
     *
     * Returns the data of the chunk, or null at the end of the stream
     * or if no chunk could be read.
     */

    private byte[] getChunk() throws IOException {
        // Once the zero-size last chunk has been seen, every later call reports end of stream.
        if(streamFinished) return null;
        error = false;
        chunkFinished = false;
        int val = -3;

        //here is various info about the chunk status.  The numbers
        //are returned and indeces are placed into them.
        int[] results = new int[2];

        // Loops until detectChunk finds a whole chunk. A set error flag ends the loop with null.
        while(!chunkFinished && !error){
            val = detectChunk(startindex, lastreadindex, results);
            if(streamFinished) return null; //since it's the end, try
                                            //to match against 0/-1, match
                                            //will fail only with -1
            if(val > 0 || (val == 0 && chunkFinished)){
                // results holds the data start, just after the size line's CRLF, and the exclusive
                // data end.
                byte[] ret = new byte[results[1]-results[0]];
                System.arraycopy(buf, results[0], ret, 0, results[1]-results[0]);
                startindex = results[1];
                int resultFromRead = 0;
                // With fewer than 100 buffered bytes left, a non-blocking read tops up the buffer.
                // Its -2 or -1 result is not checked here, and the next call deals with the state
                // it leaves.
                if(lastreadindex - startindex < 100){
                    resultFromRead = readMore(16000, false);
                }
                // Skips the CRLF that ends the chunk data, even if those two bytes have not
                // arrived yet.
                startindex+=2;
                return ret;
            } else if(val == 0 && !error && !chunkFinished){
                if(startindex == lastreadindex){
                    // Every buffered byte is used, so a fresh 4096-byte buffer replaces the old
                    // one instead of growing it.
                    buf = new byte[4096];
                    int byteCount = in.read(buf, 0, 4096);
                    lastreadindex = byteCount;
                    startindex = 0;
                    if(byteCount != -1 && dumpChunkedDataToFile){
                        try{fos.write(buf, 0, byteCount);}catch(Throwable t){}
                    }
                    if(byteCount == -1) return null; //do not return 0;
                } else if(startindex-2 == lastreadindex){
                    //the CRLF after the previous chunk has not been read yet
                    int b = in.read(buf, 0, buf.length);
                    if(dumpChunkedDataToFile && (b != -1)){
                        try{fos.write(buf, 0, b);}catch(Throwable t){}
                    }
                    if(b == -1) return null;//don't return 0
                    lastreadindex = b;
                    // The first two bytes of this read are taken to be that CRLF and skipped.
                    startindex = 2;
                } else {
                    // No CRLF yet ends the size line, so the buffer is compacted and doubled, then
                    // a blocking read asks for up to 500 more bytes.
                    try{
                        increaseBuffer();
                    } catch (ArrayIndexOutOfBoundsException AIOB){
                        Debug.trace("Warning! Chunk error found!(A)");
                        Debug.trace("\tCE: startindex is " + startindex + " lastreadindex is " + lastreadindex);
                        Debug.trace("\tCE: val is " + val +" last parsed chunksize is " + lastReadChunkSize);
                    }
                    int bt = readMore(500);
                    if(bt == -1) return null;
                }
            }
            // A negative val is minus the number of chunk-data bytes still missing.
            if(val < 0){
                // Doubling also moves the unparsed bytes to index 0. readMore grows the buffer
                // further if the room is still short.
                if(lastreadindex - val > buf.length){
                    try{
                        increaseBuffer();
                    } catch (ArrayIndexOutOfBoundsException AIOB){
                        Debug.trace("Warning! Chunk error found!(A)");
                        Debug.trace("\tCE: startindex is " + startindex + " lastreadindex is " + lastreadindex);
                        Debug.trace("\tCE: val is " + val +" last parsed chunksize is " + lastReadChunkSize);
                    }
                }
                // The blocking read may return fewer bytes than asked for. The loop then parses
                // the size line again from startindex.
                int byteCount = readMore(-val);
                if(byteCount == -1) return null;
            }
        }// end while loop
        return null;
    }

    /**
     * detectChunk
     *
     * This function does several things.
     * 1.  It returns 0 if only one byte is available, or if the end
     *     index lies beyond the buffer (which flags an error).
     * 2.  It parses the chunksize, which is a hexadecimal number placed
     *     at the beginning of the data stream, followed by a \r\n.
     * 3.  It places index values into the
     *     chstend array.  The first place is the beginning index (after
     *     the \r\n) and the second place is the end index (excludes
     *     the first character of the \r\n).
     * 4.  If there aren't enough bytes remaining to read the next chunk,
     *     it tells us how many extra bytes it needs.  If this was read,
     *     then a chunk would be able to be gotten.
     *
     * ASSUMPTION:  That the chunks will not start with \r, since this
     * looks for the first instance of \r\n, and then parses a hex number
     * up to the \r.
     */

    private synchronized int detectChunk(int startIndex, int endindex, int[] chstend){
        // Once the size line is complete, the result is the buffered data bytes minus the chunk
        // size: positive for a surplus, 0 for an exact fit, negative for a shortfall. Example:
        // "a\r\n" at 0 with endindex 15 gives chunkSize 10, chstend {3, 13} and a result of 2.
        int i = startIndex;
        boolean found = false;
        // A single byte cannot hold a CRLF.
        if(startIndex == endindex - 1) return 0;
        if(endindex > buf.length) {
            // Setting error makes getChunk stop and return null.
            error = true;
            return 0;
        }
        while(!found && i < buf.length - 1 && i < endindex-1){
            if(buf[i] == '\r' && buf[i+1] == '\n'){ found = true; }
            else{ i++; }
        }
        if(!found){
            // Eight or more bytes without a CRLF count as a malformed size line. Fewer bytes mean
            // more data is needed.
            if((endindex - startIndex) >= 8) error = true;
            return 0;
        }
        //else parse the chunksize
        int bytesInNumber = (i+2)-startIndex;
        chstend[0] = (i+2);
        // Uses the platform default charset.
        String theNumber = new String(buf, startIndex, i-startIndex);
        //a chunk extension (";name=value") follows the size
        if(theNumber.indexOf(';') != -1) theNumber = theNumber.substring(0, theNumber.indexOf(';'));
        theNumber = theNumber.trim();
        int chunkSize = 0;
        try{
            // An unparsable size leaves chunkSize at 0, which is then treated as the last chunk.
            chunkSize = Integer.valueOf(theNumber, 16).intValue();
        } catch(Exception e){
            Debug.trace(e.toString());
        }
        if(chunkSize == 0){
            // Trailer lines after the zero-size chunk are not read.
            streamFinished = true;
        }
        chstend[1] = ((i+2)+chunkSize);
        int retur = (chunkSize-(endindex-(startIndex+bytesInNumber)))*-1;
        // Exact fit: the data ends at endindex, so getChunk accepts a result of 0 as a whole
        // chunk.
        if(retur == 0) chunkFinished = true;

        if((chunkSize + i) > (startindex - endindex)){
            return retur;
        } else {
            return (startIndex + chunkSize + bytesInNumber);
        }
    }

    /**
     * increaseBuffer
     *
     * This method doubles the buffer, shifts down the leftover bytes to
     * the beginning, and sets lastreadindex properly.
     */

    private void increaseBuffer(){
        // Only the unparsed bytes are kept, so indices computed before this call no longer apply.
        // Example: length 4096, startindex 1000 and lastreadindex 4096 give length 8192, with 3096
        // bytes at 0 and lastreadindex 3096.
        byte[] tmp = new byte[buf.length*2];
        System.arraycopy(buf, startindex, tmp, 0, lastreadindex-startindex);
        buf = tmp;
        lastreadindex -= startindex;
        startindex = 0;
    }

    /**
     * readMore
     *
     * This method tries to read the needed number of bytes out of the
     * source of data into the buffer.  It returns the number of bytes
     * read, -1 at the end of the stream, or -2 if a non-blocking read
     * finds no data available.
     *
     * Also, if it doesn't have enough buffer space, it performs a buffer
     * expansion operation.
     */

    private int readMore(int howMany) throws IOException {
        return readMore(howMany, true);
    }

    private int readMore(int howMany, boolean blocking) throws IOException {
        synchronized(bufferSynch){
            int byteCount = -1;
            // Doubles until howMany bytes fit after lastreadindex. Each doubling also compacts.
            while(howMany > buf.length - lastreadindex){
                increaseBuffer();
            }
            if(blocking){
                // InputStream.read can return fewer than howMany bytes. Only the count actually
                // read advances lastreadindex.
                byteCount = in.read(buf, lastreadindex, howMany);
                if(byteCount != -1){
                    lastreadindex += byteCount;
                    if(dumpChunkedDataToFile){
                        try{fos.write(buf, lastreadindex - byteCount, byteCount);}catch(Throwable t){}
                    }
                }
            } else{
                //do a non-blocking version
                if(in.available() == 0){
                    return -2;
                }
                // Capped at available() so that the read does not have to wait for more data.
                if(howMany > in.available()) howMany = in.available();
                byteCount = in.read(buf, lastreadindex, howMany);
                if(byteCount != -1){
                    lastreadindex += byteCount;
                    if(dumpChunkedDataToFile){
                        try{fos.write(buf, lastreadindex - byteCount, byteCount);}catch(Throwable t){}
                    }
                }
            }
            return byteCount;
        }
    }
}
