package welredex.ml.syncstrm2;

import welredex.ml.protocol.ProtocolStream;
import welredex.ml.syncstrm.ISyncStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A sync stream carried over a native library. Its connection, read and write operations report
 * failures as JNIStreamException.
 */
public interface JNIStream extends ISyncStream
{
    //
    //  Option ids to be used in subclasses with the setOption() method.
    //
    static public final int TRUSTED_CERTS_OPT           = 0;
    /**
     * These ids select which option setOption receives, with the value as raw bytes. Each id must
     * stay distinct.
     */
    static public final int IDENTITY_OPT                = 1;
    static public final int IDENTITY_PASSWORD_OPT       = 2;
    static public final int ENABLE_ENCRYPTION_OPT       = 3;

    //
    //  Stream id strings used for uniquely identifying different stream types
    //
    static public final String  INVALID_STREAM_ID   = "";
    /**
     * Stream types are identified by these strings, so each must be unique.
     */
    static public final String  TCPIP_STREAM_ID     = "tcpip";
    static public final String  HTTP_STREAM_ID      = "http";
    static public final String  HTTPS_STREAM_ID     = "https";
    static public final String  TLS_STREAM_ID       = "tls";
    /**
     * HTTPS and RSA TLS use the same native library names, so both load the same library.
     */
    static public final String  HTTPS_STREAM_DLL     = "mlcrsatls";
    static public final String  HTTPS_FIPS_STREAM_DLL = "mlcrsatlsfips";
    static public final String  RSA_TLS_STREAM_DLL     = "mlcrsatls";
    static public final String  RSA_TLS_FIPS_STREAM_DLL = "mlcrsatlsfips";
    /**
     * ECC TLS has only one library name here, with no separate FIPS name.
     */
    static public final String  ECC_TLS_STREAM_DLL      = "mlcecctls";

    //
    //  Open the underlying connection.
    //
    public void openConnection()
    throws JNIStreamException;

    //
    //  Close the underlying connection.
    //
    public void closeConnection()
    throws JNIStreamException;

    //
    //  Send an outgoing message.
    //
    public void write( byte[] buffer  )
    throws JNIStreamException;

    //
    //  Send an outgoing message.
    //
    public void writeImmediate( byte[] buffer  )
    throws JNIStreamException;

    //
    //  Read an incoming message.
    //
    public int read( byte []buffer )
    throws JNIStreamException;

    //
    //  Read an incoming message.
    //
    public int readImmediate( byte []buffer )
    throws JNIStreamException;

    //
    // Get an input stream
    //
    public InputStream getInputStream(ProtocolStream ps);

    //
    // Get an output stream
    //
    public OutputStream getOutputStream();

    //
    // Force a write to happen
    //
    public void flush() throws JNIStreamException;

    //
    //  Set the callbackHandler
    //
    void setCallbackHandler( JNIStreamCallback cbh )
     throws JNIStreamException;

    //
    //  Add an option to the stream.
    //
    void setOption( int opt, byte[] optionValue )
     throws JNIStreamException;
}
