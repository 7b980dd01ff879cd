package welredex.ml.protocol;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The body of one response, read from the stream as the caller asks for its items. The
 * constructor reads the UInt16 response id that follows the frame header.
 */
public class ProtocolResponse {

    public ProtocolResponse(ProtocolStream ps, InputStream in, long handle, int commandId) throws IOException {
        _ps = ps;
        _in = in;
        _handle = handle;
        _id = (int) readUnsigned(2);
    }

    /**
     * Returns the response id: 1 error, 2 OK, or the id of a command-specific answer.
     */
    public int getId() {
        return _id;
    }

    /**
     * Returns the handle of the command answered.
     */
    public long getHandle() {
        return _handle;
    }

    public int readInt32() throws IOException {
        return (int) readUnsigned(4);
    }

    public long readUInt32() throws IOException {
        return readUnsigned(4);
    }

    /**
     * Values at or above 2^63 come back negative.
     */
    public long readUInt64() throws IOException {
        return readUnsigned(8);
    }

    /**
     * Reads a UInt16 length, then that many bytes.
     */
    public byte[] readSmallBinary() throws IOException {
        return readBytes(_ps, _in, (int) readUnsigned(2));
    }

    private long readUnsigned(int width) throws IOException {
        return readUnsigned(_ps, _in, width);
    }

    /**
     * Reads an unsigned integer of width bytes in network byte order.
     */
    static long readUnsigned(ProtocolStream ps, InputStream in, int width) throws IOException {
        long value = 0;
        byte[] bytes = readBytes(ps, in, width);
        for (int i = 0; i < width; ++i) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /**
     * A read that gets no bytes (0 or -1) means the data ended inside the response.
     */
    private static byte[] readBytes(ProtocolStream ps, InputStream in, int count) throws IOException {
        byte[] bytes = new byte[count];
        for (int done = 0; done < count; ) {
            int n = in.read(bytes, done, count - done);
            if (n <= 0) {
                throw new EOFException(ps._info + ": data ended inside a response");
            }
            done += n;
        }
        return bytes;
    }

    private ProtocolStream _ps;
    private InputStream _in;
    private long _handle;
    private int _id;
}
