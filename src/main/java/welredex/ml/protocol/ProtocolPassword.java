package welredex.ml.protocol;

/**
 * A password; its encoding is that of {@link ProtocolSmallString}.
 */
public class ProtocolPassword extends ProtocolSmallString {

    public ProtocolPassword(String st) {
        super(st);
    }
}
