package welredex.ml.syncstrm;

import java.util.Hashtable;

/**
  * Parameters for managing HTTP streaming including
  * the MobiLink (or HTTP) host and port as well as the MobiLink URL suffix
  * and the size of the HTTP transport buffer
  *
  */


/**
 * @brief This interface defines a set of parameter to be used with a 
 *        stream connection that uses HTTP protocol.
 *
 */

public interface IStreamHTTPParms
{

    /** property sybase.mobilink.user_agent value for MobiLink client applications **/
    /** The sybase.mobilink.user_agent property allows servers to choose the
     * appropriate compatibility level of the protocol for different client
     * applications. The syntax is "product-name[/product-version]".
     **/

    public static final String 
        MLC_USER_AGENT_DBLSN = "dblsn/";
    /**
     * Every user-agent prefix ends in '/' so the product version can follow directly, giving the
     * "product-name/product-version" form.
     */
    public static final String 
        MLC_USER_AGENT_DBMLSYNC = "DBMLSync/";
    public static final String 
        MLC_USER_AGENT_GENERIC = "MLClient/";
    public static final String 
        MLC_USER_AGENT_MLXFER = "MLFileTransfer/";
    public static final String 
        MLC_USER_AGENT_MLLP = "MLLightPoll/";
    public static final String 
        MLC_USER_AGENT_MLMON = "MLMonitor/";
    public static final String 
        MLC_USER_AGENT_ULTRALITE = "UltraLite/";
    public static final String 
        MLC_USER_AGENT_ULTRALITEJ = "UltraLiteJ/";
    public static final String 
        MLC_USER_AGENT_QANYWHERE = "QAnywhere/";

    public static final String 
        MLC_USER_AGENT_QANYWHEREUL = "QAnywhereUL/";
    public static final String 
        MLC_USER_AGENT_QANYWHERESYNC = "QAnywhereSync/";
    public static final String 
        MLC_USER_AGENT_QANYWHEREULSYNC = "QAnywhereULSync/";
    public static final String 
        MLC_USER_AGENT_QANYWHERELSN = "QAnywhereLsn/";
    public static final String 
        MLC_USER_AGENT_QANYWHEREULLSN = "QAnywhereULLsn/";

    public static final String 
        MLC_USER_AGENT_MLAGENT = "MLAgent/";

    /*  The following are END-TO-END Encryption type definitions */

    public static final short E2EE_RSA = 0;
    /**
     * End-to-end encryption types are identified by these short codes, so any new type needs a
     * code not already used.
     */
    public static final short E2EE_ECC = 1;

    /**
     * Size of the HTTP buffer (in bytes) if one not specified.
     */
    public static final int DEFAULT_BUFFER_SIZE = 4096;

    /**
     * The minimum allowed size of the HTTP buffer (in bytes).
     */
    public static final int MIN_BUFFER_SIZE = 512;

    /**
     * The maximum allowed size of the HTTP buffer (in bytes).
     */
    public static final int MAX_BUFFER_SIZE = 32 * 1024;

    /**
     * The current MobiLink port. '80' indicates the "well-known" port for HTTP.
     *
     * @return The MobiLink port used by this stream.
     */
    public int getPort();

    /**
     * The current MobiLink host machine. 
     *
     * @return The MobiLink host machine used by this stream.
     */
    public String getHost();


    /**
     * The current MobiLink URL Suffix. Typical MobiLink URL suffixes 
     * are:
     * <ul>
     * <li> /mobilink
     * <li> /mobilink/iasasp
     * </ul>
     *
     * @return The MobiLink URL Suffix used by this stream.
     */
    public String getURLSuffix();

    /**
     * The size of this HTTP streams output buffer (in bytes).
     *
     * @return The size of this HTTP streams output buffer in bytes.
     */
    public int getOutputBufferSize();

    /**
     * The sybase.mobilink.user_agent used to communicate MobiLink clients' information to
     * servers.
     *
     * @return The sybase.mobilink.user_agent for the MobiLink client application.
     *
     **/

    public String getUserAgent();

    /**
     * The isRestartable attribute.
     *
     * @return The restartable boolean.
     *
     **/

    public boolean isRestartable();

    /**
     * Is zlib compression enabled.
     *
     * @return Boolean for zlib compression.
     *
     */
    public boolean zlibCompressionEnabled();

    /**
     * Returns the download window size.
     *
     * @return The sybase.mobilink.download_compression_border for the MobiLink
     * client application.
     *
     */
    public int getZlibDownloadWindowSize();

    /**
     * Returns the upload window size.
     *
     * @return The sybase.mobilink.upload_compression_border for the MobiLink
     * client application.
     *
     */
    public int getZlibUploadWindowSize();
    
    /**
     * Hashtable accepts neither null keys nor null values, so every custom header needs both a
     * name and a value.
     */
    public Hashtable getCustomHTTPHeaders();

    /**
      * Returns HTTP authentication user id
      *
      * @return The HTTP user id
      *
      */

     public String getHTTPUserID();
 
     /**
      * Returns HTTP authentication password
      *
      * @return The HTTP user password
      *
      */

     public String getHTTPPassword();
}
