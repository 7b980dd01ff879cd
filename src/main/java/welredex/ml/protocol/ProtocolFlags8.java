package welredex.ml.protocol;

/**
 * An 8-bit flag field; its encoding is that of {@link ProtocolUInt8}.
 */
public class ProtocolFlags8 extends ProtocolUInt8 {

    public ProtocolFlags8(short value) {
        super(value);
    }
}
