/*
 * Writes a UInt32 byte count and then the bytes, by passing a length width of 4 to
 * ProtocolRawBinary.
 */
package welredex.ml.protocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Bytes behind a UInt32 length.
 */
public class ProtocolBinary extends ProtocolRawBinary {

    public ProtocolBinary(byte[] bytes) {
        super(bytes);
    }

    public void serialize(OutputStream os) throws IOException {
        serialize(os, 4);
    }
}
