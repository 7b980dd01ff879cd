package welredex.ml.protocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One argument of a protocol command, written in its own wire encoding.
 */
public interface IProtocolItem {

    /**
     * Writes the item to the stream; integers go in network byte order.
     */
    public void serialize(OutputStream os) throws IOException;
}
