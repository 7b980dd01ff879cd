package welredex.ml.protocol;

import java.io.IOException;

/**
 * One monitor event: its field values, in the bit order of the fields the request selected.
 */
public class ProtocolEvent {

    /**
     * Reads a UInt32 count, then that many UInt64 field values.
     */
    public static ProtocolEvent readEvent(ProtocolResponse response) throws IOException {
        long[] values = new long[(int) response.readUInt32()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = response.readUInt64();
        }
        return new ProtocolEvent(values);
    }

    private ProtocolEvent(long[] values) {
        _values = values;
    }

    public long[] getValues() {
        return _values;
    }

    private long[] _values;
}
