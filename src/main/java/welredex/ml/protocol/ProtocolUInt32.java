package welredex.ml.protocol;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A four byte unsigned integer; only the low 32 bits of the value are written.
 */
public class ProtocolUInt32 implements IProtocolItem {

    public ProtocolUInt32(long value) {
        _value = value;
    }

    public void serialize(OutputStream os) throws IOException {
        new DataOutputStream(os).writeInt((int) _value);
    }

    private long _value;
}
