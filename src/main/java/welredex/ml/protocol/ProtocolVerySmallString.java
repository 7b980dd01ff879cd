package welredex.ml.protocol;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A string as UTF-8 bytes behind a UInt8 length.
 */
public class ProtocolVerySmallString extends ProtocolRawBinary {

    public ProtocolVerySmallString(String st) {
        super(st.getBytes(StandardCharsets.UTF_8));
    }

    public void serialize(OutputStream os) throws IOException {
        serialize(os, 1);
    }
}
