package welredex.ml.protocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Bytes written as they are, with no length in front. The length-prefixed binaries and strings
 * build on it.
 */
public class ProtocolRawBinary implements IProtocolItem {

    public ProtocolRawBinary(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    public ProtocolRawBinary(byte[] bytes, int offset, int count) {
        _bytes = bytes;
        _offset = offset;
        _count = count;
    }

    public void serialize(OutputStream os) throws IOException {
        os.write(_bytes, _offset, _count);
    }

    /**
     * Writes the byte count as an unsigned integer of lengthWidth bytes, then the bytes.
     * 
     * @throws IOException when the count does not fit in lengthWidth bytes
     */
    protected void serialize(OutputStream os, int lengthWidth) throws IOException {
        if (((long) _count >>> (8 * lengthWidth)) != 0) {
            throw new IOException(_count + " bytes do not fit a " + lengthWidth + "-byte length");
        }
        for (int shift = 8 * (lengthWidth - 1); shift >= 0; shift -= 8) {
            os.write(_count >>> shift);
        }
        os.write(_bytes, _offset, _count);
    }

    private byte[] _bytes;
    private int _offset;
    private int _count;
}
