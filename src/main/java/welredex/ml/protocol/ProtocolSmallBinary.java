/*
 * Writes a UInt16 byte count and then the bytes; more than 65535 bytes makes serialize throw an
 * IOException.
 */
package welredex.ml.protocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Bytes behind a UInt16 length.
 */
public class ProtocolSmallBinary extends ProtocolRawBinary {

    public ProtocolSmallBinary(byte[] bytes) {
        super(bytes);
    }

    public void serialize(OutputStream os) throws IOException {
        serialize(os, 2);
    }
}
