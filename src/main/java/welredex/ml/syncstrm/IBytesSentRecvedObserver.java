package welredex.ml.syncstrm;

import java.io.IOException;

/**
 * Passes sent and received byte counts to the listeners registered with it.
 */
public interface IBytesSentRecvedObserver
{
	public void registerBytesSentRecvedListener(IBytesSentRecvedListener l);

	public void notifyBytesSentListeners(int nBytes) throws IOException;

	public void notifyBytesRecvedListeners(int nBytes) throws IOException;
}
