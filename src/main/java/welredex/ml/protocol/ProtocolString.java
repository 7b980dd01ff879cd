package welredex.ml.protocol;

import java.nio.charset.StandardCharsets;

/**
 * A string as UTF-8 bytes behind a UInt32 length.
 */
public class ProtocolString extends ProtocolBinary {

    public ProtocolString(String st) {
        super(st.getBytes(StandardCharsets.UTF_8));
    }
}
