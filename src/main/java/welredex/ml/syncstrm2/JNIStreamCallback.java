package welredex.ml.syncstrm2;

/**
 * The handler a JNIStream is given with setCallbackHandler.
 */
public interface JNIStreamCallback
{
}
