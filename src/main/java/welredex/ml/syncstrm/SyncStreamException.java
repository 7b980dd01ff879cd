package welredex.ml.syncstrm;

import java.io.IOException;

/**
 * Wraps the IOException of a transport; ReceivingStreamBase throws the wrapped one to its caller.
 */
public class SyncStreamException extends IOException
{
	public SyncStreamException(IOException cause)
	{
		super(cause);
	}

	public IOException getCause()
	{
		return (IOException) super.getCause();
	}
}
