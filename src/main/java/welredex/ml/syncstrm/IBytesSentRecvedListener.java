package welredex.ml.syncstrm;

import java.io.IOException;

/**
 * Told of every count of bytes sent or received by the stream it is registered with.
 */
public interface IBytesSentRecvedListener
{
	public void incrementSentCount(int nBytes) throws IOException;

	public void incrementRecvedCount(int nBytes) throws IOException;
}
