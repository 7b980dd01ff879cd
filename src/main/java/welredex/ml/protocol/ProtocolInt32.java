package welredex.ml.protocol;

/**
 * A four byte signed integer; its encoding is that of {@link ProtocolUInt32}.
 */
public class ProtocolInt32 extends ProtocolUInt32 {

    public ProtocolInt32(int value) {
        super(value);
    }
}
