package welredex.ml.protocol;

import welredex.ml.syncstrm.ISyncStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sends protocol commands over an ISyncStream and reads their responses. A response is framed
 * like a command: UInt16 length, UInt16 handle and UInt8 flags, then the UInt16 id of the
 * command answered, followed by the response id and body that ProtocolResponse reads.
 */
public class ProtocolStream {

    /**
     * @param stream the transport
     * @param transportLivenessTaskFactory the caller's, may be null
     * @param info names the connection in the messages of the exceptions thrown
     */
    public ProtocolStream(ISyncStream stream, LivenessTaskFactory transportLivenessTaskFactory, String info) {
        _stream = stream;
        _info = info;
    }

    /**
     * Sends the hello with the current protocol version.
     */
    public void sendHello() throws IOException {
        sendHello(ProtocolCommand.MLCMDFLAG_HELLO_CURRENT_VERSION, "UTF8", true);
    }

    /**
     * Sends the hello: the version flag byte and the charset name.
     * 
     * @param flush whether to flush the stream at once
     */
    public void sendHello(byte version, String charset, boolean flush) throws IOException {
        checkSentException();
        ProtocolCommand cmd = new ProtocolCommand(ProtocolCommand.MLCMD_HELLO);
        cmd.appendFlags8(version);
        cmd.appendVerySmallString(charset);
        sendCommand(cmd);
        if (flush) {
            _stream.flush();
        }
    }

    /**
     * Serializes the command onto the stream. A failure is kept and thrown again by every later
     * send and response.
     */
    public void sendCommand(ProtocolCommand cmd) throws IOException {
        checkSentException();
        try {
            cmd.serialize(_stream.getOutputStream());
        } catch (IOException e) {
            _sentException = e;
            throw e;
        }
    }

    /**
     * Throws the failure of an earlier send, if there was one.
     */
    protected void checkSentException() throws IOException {
        if (_sentException != null) {
            throw _sentException;
        }
    }

    /**
     * Flushes what was sent, then reads the next response and hands it to the handler.
     * 
     * @param rhandler may be null; then a server error is thrown as an IOException
     */
    public ProtocolResponse readResponse(ProtocolResponseHandler rhandler) throws IOException {
        checkSentException();
        _stream.flush();
        InputStream in = _stream.getInputStream(this);
        ProtocolResponse.readUnsigned(this, in, 2); // length
        long handle = ProtocolResponse.readUnsigned(this, in, 2);
        ProtocolResponse.readUnsigned(this, in, 1); // flags
        int id = (int) ProtocolResponse.readUnsigned(this, in, 2);
        return processResponse(handle, id, rhandler);
    }

    /**
     * Reads the answers that any command can get: error and OK. Another response id leaves the
     * body unread.
     */
    protected ProtocolResponse processResponse(long handle, int id, ProtocolResponseHandler rhandler) throws IOException {
        checkSentException();
        ProtocolResponse response = new ProtocolResponse(this, _stream.getInputStream(this), handle, id);
        switch (response.getId()) {
        case 1: // error
            getErrorResponse(response, rhandler);
            break;
        case 2: // OK
            getOKResponse(response, rhandler);
            break;
        }
        return response;
    }

    /**
     * Reads an Int32 code and a UTF-8 message; where the handler takes no errors they are thrown.
     */
    protected void getErrorResponse(ProtocolResponse response, ProtocolResponseHandler rhandler) throws IOException {
        int code = response.readInt32();
        String message = new String(response.readSmallBinary(), "UTF-8");
        if (rhandler != null && rhandler.processesError()) {
            rhandler.processError(response.getHandle(), code, message);
        } else {
            throw new IOException(_info + ": server error " + code + ": " + message);
        }
    }

    protected void getOKResponse(ProtocolResponse response, ProtocolResponseHandler rhandler) throws IOException {
        if (rhandler != null && rhandler.processesOK()) {
            rhandler.processOK(response.getHandle());
        }
    }

    protected ISyncStream _stream;
    String _info;
    private IOException _sentException;
}
