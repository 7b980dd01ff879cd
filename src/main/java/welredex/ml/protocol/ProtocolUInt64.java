package welredex.ml.protocol;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An eight byte unsigned integer. Values at or above 2^63 are passed as negative longs.
 */
public class ProtocolUInt64 implements IProtocolItem {

    public ProtocolUInt64(long value) {
        _value = value;
    }

    /**
     * Builds the value from its most and least significant four bytes: (1, 0) is 2^32.
     */
    public ProtocolUInt64(long mostSignificant, long leastSignificant) {
        this((mostSignificant << 32) | (leastSignificant & 0xFFFFFFFFL));
    }

    public void serialize(OutputStream os) throws IOException {
        new DataOutputStream(os).writeLong(_value);
    }

    private long _value;
}
