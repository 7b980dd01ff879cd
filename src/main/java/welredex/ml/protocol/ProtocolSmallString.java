package welredex.ml.protocol;

import java.nio.charset.StandardCharsets;

/**
 * A string as UTF-8 bytes behind a UInt16 length.
 */
public class ProtocolSmallString extends ProtocolSmallBinary {

    public ProtocolSmallString(String st) {
        super(st.getBytes(StandardCharsets.UTF_8));
    }
}
