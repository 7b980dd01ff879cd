package welredex.ml.syncstrm;

import welredex.ml.protocol.ProtocolStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ISyncStream extends IBytesSentRecvedObserver
{
	//
	//	Method for obtaining an outputstream
	//
	public OutputStream getOutputStream() throws IOException;

    //
    //  Method for obtaining an inputstream
    //
    public InputStream getInputStream(ProtocolStream ps) throws IOException;
	
	//
	//	Method to force the stream to send it's buffer to MobiLink
	//
 	public void flush() throws IOException;

	//
	//	Method to poke any waiting threads when Connection 
	//	is explicitly closed by user
	//
	public void closeConnection() throws IOException;

	//
	//	Methods for optional synchronized methods
	//	per-stream if necessary 
	//
	public Object readLock();	
	/**
	 * Callers synchronize on the returned objects, so each implementation decides whether reads
	 * and writes share one lock.
	 */
	public Object writeLock();	
}
