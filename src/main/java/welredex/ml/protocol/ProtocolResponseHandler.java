package welredex.ml.protocol;

/**
 * Implemented by the caller to receive responses. Each processX method is called only when
 * its processesX method returns true.
 */
public interface ProtocolResponseHandler {

    public boolean processesError();

    /**
     * The server refused the command with this handle.
     */
    public void processError(long handle, int code, String message);

    public boolean processesOK();

    public void processOK(long handle);

    public boolean processesBlackboardVal();

    /**
     * One value per bit selected in the request, in bit order.
     */
    public void processBlackboardVal(long handle, long timeStamp, long flags, long[] items);

    public boolean processesBlackboardStr();

    /**
     * One string per bit selected in the request, in bit order.
     */
    public void processBlackboardStr(long handle, long timeStamp, long flags, String[] strings);

    public boolean processesMonitorEvents();

    public void processMonitorEvents(long handle, long start, long end, int numEvents, ProtocolEvent[] events);
}
