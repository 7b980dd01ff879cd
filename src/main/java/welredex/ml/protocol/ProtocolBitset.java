package welredex.ml.protocol;

import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;

/**
 * A set of numbered bits, such as the values a monitor request selects. On the wire: a UInt16
 * bit count, then the bits eight to a byte, bit 0 the lowest bit of the first byte.
 */
public class ProtocolBitset implements IProtocolItem {

    /**
     * Sets the numbered bit.
     */
    public void set(int bit) {
        _bits.set(bit);
    }

    /**
     * Returns the number of bits set.
     */
    public int getNumSet() {
        return _bits.cardinality();
    }

    public void serialize(OutputStream os) throws IOException {
        // The bit count ends at the highest bit set, so toByteArray gives exactly its bytes.
        new ProtocolUInt16(_bits.length()).serialize(os);
        os.write(_bits.toByteArray());
    }

    private BitSet _bits = new BitSet();
}
