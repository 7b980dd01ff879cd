package welredex.ml.syncstrm;

import java.io.IOException;
import java.io.InputStream;

/**
 * Serves reads from a 4096-byte buffer refilled from the current chunk. getMoreData must set _in
 * and _chunkRemaining for the next chunk.
 */
abstract public class ReceivingStreamBase extends java.io.InputStream
{
	// Where the actual data comes from
	protected java.io.InputStream 		_in;

	// We buffer our data, to avoid hitting the data source with tiny reads.
	private static final int				BUFFER_SIZE = 4096;
	private byte[]							_buffer = new byte[BUFFER_SIZE];
	private int								_bufferRemaining = 0;
	private int								_bufferOffset = 0;

	// Number of bytes left in this chunk
	protected int							_chunkRemaining;

	/**
	 * Counts every byte taken from _in. It is passed to getMoreData on each request, including
	 * restarts.
	 */
	protected long 						_bytesRead = 0;
        
	private boolean						_isRestartable = false;

	public ReceivingStreamBase(boolean restartable)
	{
	    _isRestartable = restartable;
	}
	
	// Closes the underlying stream and discards the rest of the current chunk
	protected void cleanup()
	{
	    if (_in != null)
	    {
			try
			{
			    _in.close();
			}
			catch (java.io.IOException e)
			{ }
	    }
	    
	    _in = null;
	    _chunkRemaining = 0;
	}


	//
	// InputStream implementation
	//

	public void close()
	{   cleanup(); }

	/**
	 * Single-byte reads are unsupported; only the array forms work.
	 */
	public final int read()
	throws java.io.IOException
	{ 
	    throw new RuntimeException("ReceivingStreamBase.read() not implemented");
	}

	public final int read(byte[] buffer)
	throws java.io.IOException
	{
	    return read(buffer, 0, buffer.length);
	}

	/**
	 * Returns only what is already buffered, so it may return fewer bytes than asked. At end of
	 * data it returns 0, not -1.
	 */
	public final int read(byte[] buffer, int offset, int length)
	throws java.io.IOException
	{
	    int totalBytes = 0;

	    // No data available (or end of data): nothing is copied
	    if (checkBuffer(false) <= 0)
		return totalBytes;

	    while (length > 0 && _bufferRemaining > 0)
	    {
		// Most of the time, we will copy more data into the user's buffer
		// than just the bytes they asked for, we have a little extra waiting around
		// in our own buffer
		int bytesToCopy = Math.min(length, _bufferRemaining);

		// Give them what they asked for
		System.arraycopy(_buffer, _bufferOffset, buffer, offset, bytesToCopy);
		offset += bytesToCopy;
		length -= bytesToCopy;

		if (_bufferRemaining < bytesToCopy)
		    throw new RuntimeException();
		// Remove this data from our buffer						
		_bufferRemaining -= bytesToCopy;
		_bufferOffset += bytesToCopy;
		totalBytes += bytesToCopy;
	    }
		
	    return totalBytes;
	}
	
	private int checkBuffer(boolean isRestartAttempt) throws java.io.IOException
	{
	    int failedReadsCounter = 0;
	    int readNumBytes = 0;
	    	
    	// Loops until the buffer holds data, or returns early when no more data is available.
    	while (_bufferRemaining <= 0)
		{
		    try
		    {
				// If brand new call, get more data
				if (_chunkRemaining <= 0)
					getMoreData(isRestartAttempt, _bytesRead);
						
				// getMoreData supplied no chunk, which is treated as end of data.
				if (_chunkRemaining <= 0)
					return _chunkRemaining;

				// Only read as much as will fit in our buffer
				int maxBytesToRead = Math.min(_chunkRemaining, BUFFER_SIZE);
				readNumBytes = _in.read(_buffer, 0, maxBytesToRead);

				// A zero-byte read is passed up as "nothing now" and leaves the chunk count
				// unchanged.
				if(readNumBytes == 0)
				{
					return 0;
				}
				else if(readNumBytes < 0)
				{
					// End of stream in the middle of a chunk is an error. It goes to the restart
					// handling below.
					throw new java.io.IOException();
				}
				
			    _bytesRead += readNumBytes;
				_bufferRemaining = readNumBytes;
				_bufferOffset = 0;

				// Fewer bytes are left in this chunk
				_chunkRemaining -= readNumBytes;
		    }
		    catch(welredex.ml.syncstrm.SyncStreamException sse)
		    {
				// Rethrows the wrapped cause so callers see the underlying error.
				if(sse.getCause() != null)
				{
				    throw sse.getCause();
				}
				else
				{
				    throw sse;
				}
		    }
		    catch(java.io.IOException e)
		    {
				// A restartable stream drops the current chunk and buffer. The next pass then
				// calls getMoreData with isRestartAttempt true and the bytes read so far. The
				// third IOException in one call is rethrown.
				if(_isRestartable)
				{
				    _chunkRemaining = 0;
				    _bufferRemaining = 0;
			            isRestartAttempt = true;
				
				    if(++failedReadsCounter == 3)
				    {
				        throw e;
				    }
				}
				else
				{
				  throw e;
				}
		    }
		}

    	return _bufferRemaining;
	} // end checkBuffer()


	protected abstract void getMoreData(boolean isRestartAttempt, long bytesReceived) throws java.io.IOException;

}
