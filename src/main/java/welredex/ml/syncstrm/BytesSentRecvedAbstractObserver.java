/*
 * Keeps a list of byte-count listeners and passes each sent or received count to every one of
 * them, in registration order.
 */
package welredex.ml.syncstrm;

import java.io.IOException;
import java.util.Vector;

public abstract class BytesSentRecvedAbstractObserver implements IBytesSentRecvedObserver
{
	//
	//	Manages listeners for
	//	notifying when bytes have been sent
	//	or recved.
	//
	public void registerBytesSentRecvedListener(IBytesSentRecvedListener l)
	{
		_listeners.addElement(l);
	}

	public void notifyBytesSentListeners(int nBytes) throws IOException
	{
		for(int i = 0; i < _listeners.size(); i++)
		{
			IBytesSentRecvedListener l = 
				(IBytesSentRecvedListener) _listeners.elementAt(i);
			l.incrementSentCount(nBytes);
		}
	}

	public void notifyBytesRecvedListeners(int nBytes) throws IOException
	{
		for(int i = 0; i < _listeners.size(); i++)
		{
			IBytesSentRecvedListener l = 
				(IBytesSentRecvedListener) _listeners.elementAt(i);
			l.incrementRecvedCount(nBytes);
		}
	}


	/**
	 * Raw Vector of listeners that keeps duplicates, so a listener added twice is notified twice;
	 * an IOException from one listener skips the rest for that count.
	 */
	Vector _listeners = new Vector();
}
