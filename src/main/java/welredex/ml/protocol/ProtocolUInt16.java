package welredex.ml.protocol;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A two byte unsigned integer; only the low 16 bits of the value are written.
 */
public class ProtocolUInt16 implements IProtocolItem {

    public ProtocolUInt16(int value) {
        _value = value;
    }

    public void serialize(OutputStream os) throws IOException {
        new DataOutputStream(os).writeShort(_value);
    }

    private int _value;
}
