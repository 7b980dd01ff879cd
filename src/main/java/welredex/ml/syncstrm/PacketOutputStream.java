/*
 * Collects written bytes in a fixed-size array and hands them to the wrapped stream in packets no
 * larger than that array, flushing the wrapped stream after each packet. Writes fill the array and
 * call flush() when it is full. close() sends any leftover bytes, ignores errors from that, then
 * closes the wrapped stream.
 */
package welredex.ml.syncstrm;

import java.io.IOException;
import java.io.OutputStream;

public class PacketOutputStream
extends java.io.OutputStream
{
    
    public static final int DEFAULT_PACKET_SIZE = 512;
    
    private OutputStream _out;
    private byte[] _buf;
    private int _offset;
    
    //
    // Constructor(s)
    //
    public PacketOutputStream(OutputStream out)
    {
        this(out, DEFAULT_PACKET_SIZE);
    }
    
    
    public PacketOutputStream(OutputStream out, int dataSize)
    {
        // Sizes run from 1 to 65535 bytes, so 0 or 70000 is rejected before any array is
        // allocated.
        if((dataSize < 1) || (dataSize > 65535))
        {
            throw new IllegalArgumentException("Bad packet size " + dataSize);
        }
        
        _out = out;
        _buf = new byte[dataSize];
    }
    
    
    //
    // This handles closing the stream
    //
    public void close() throws IOException
    {
        // Throw any Exception away
        try
        {
            if(_offset > 0)
            {
                flush();
            }
        } 
        catch(IOException e)
        {
        }


        if(_out != null)
        {
            _out.close();
        }
    }

    public synchronized void flush() throws IOException
    {
        try
        {
            flushPacket(_buf, 0, _offset);
        }
        finally
        {
            // The offset is reset even when the write throws, so the buffered bytes are dropped
            // rather than kept for a retry.
            _offset = 0;
        }
    }
    
    protected void flushPacket(byte[] buf, int offset, int length)
    throws IOException
    {
        if(_out != null)
        {
            if(length > 0)
            {
                _out.write(buf, offset, length);
            }
            
            // The wrapped stream is flushed even for an empty packet, so flush() with nothing
            // buffered still pushes it.
            _out.flush();
        }
    }
    
    public synchronized void write(int b) throws IOException
    {
        _buf[_offset++] = (byte) b;
        
        if(_offset >= _buf.length)
        {
            flush();
        }
    }
    
    public synchronized void write(byte[] b, int offset, int length) throws IOException
    {
        while(length > 0)
        {
            // Example: a 512-byte array holding 500 bytes, given 30, copies 12, flushes, then
            // copies the other 18 on the next pass.
            int nBytes = _buf.length - _offset;
            
            if((length > 0) && (nBytes > 0))
            {
                nBytes = Math.min(nBytes, length);
                System.arraycopy(b, offset, _buf, _offset, nBytes);
                offset += nBytes;
                length -= nBytes;
                _offset += nBytes;
            }
            
            if(_offset >= _buf.length)
            {
                flush();
            }
        }
    }
}
