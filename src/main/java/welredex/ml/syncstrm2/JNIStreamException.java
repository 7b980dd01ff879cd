package welredex.ml.syncstrm2;

import java.io.IOException;

/**
 * A failure of a JNIStream's connection, read or write.
 */
public class JNIStreamException extends IOException
{
}
