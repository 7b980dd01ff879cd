package welredex.ml.protocol;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A one byte unsigned integer; only the low 8 bits of the value are written.
 */
public class ProtocolUInt8 implements IProtocolItem {

    public ProtocolUInt8(short value) {
        _value = value;
    }

    public void serialize(OutputStream os) throws IOException {
        new DataOutputStream(os).writeByte(_value);
    }

    private short _value;
}
