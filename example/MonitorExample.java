/*
 * Connects to the host and port from the arguments and runs five requests through a
 * ProtocolMonitorStream over a SocketStream. Each send is followed by its readResponse before the
 * next send, so the answers are read in request order. Every answer goes to Printer, which prints
 * it.
 */
import welredex.ml.protocol.ProtocolBitset;
import welredex.ml.protocol.ProtocolEvent;
import welredex.ml.protocol.ProtocolMonitorStream;
import welredex.ml.protocol.ProtocolResponseHandler;
import welredex.ml.protocol.ProtocolStream;
import welredex.ml.syncstrm.BytesSentRecvedAbstractObserver;
import welredex.ml.syncstrm.ISyncStream;
import welredex.ml.syncstrm.PacketOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * Says hello to a server, reads blackboard values and strings and a range of monitor events, and
 * asks once for a value the server lacks. Arguments: host port.
 */
public class MonitorExample {

    public static void main(String[] args) throws IOException {
        // args[0] is the host and args[1] the port; with fewer than two arguments this throws
        // ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
        Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
        ProtocolMonitorStream monitor = new ProtocolMonitorStream(new SocketStream(socket), null, args[0] + ":" + args[1]);
        ProtocolResponseHandler printer = new Printer();

        monitor.sendHello();
        monitor.readResponse(printer);
        // Four bits are selected, so Printer should get four values, one per bit, in bit order.
        monitor.sendReadBlackboardVal(bits(0, 1, 2, 3));
        monitor.readResponse(printer);
        monitor.sendReadBlackboardStr(bits(0, 1));
        monitor.readResponse(printer);
        monitor.sendReadMonitorEvents(0, 10, bits(0, 1, 2));
        monitor.readResponse(printer);
        // Bit 9 is the value the server lacks, so an error answer is expected; because Printer
        // takes errors, it is printed instead of thrown.
        monitor.sendReadBlackboardVal(bits(9));
        monitor.readResponse(printer);
        socket.close();
    }

    /**
     * Sets each listed bit, and a repeated number changes nothing. For bits(0, 1, 2, 3) the wire
     * form is a UInt16 count of 4 followed by the single byte 0x0F.
     */
    private static ProtocolBitset bits(int... numbers) {
        ProtocolBitset bitset = new ProtocolBitset();
        for (int n : numbers) {
            bitset.set(n);
        }
        return bitset;
    }

    /** The transport: the socket's streams, sent in packets. */
    static class SocketStream extends BytesSentRecvedAbstractObserver implements ISyncStream {
        private Socket _socket;
        private OutputStream _out;

        SocketStream(Socket socket) throws IOException {
            _socket = socket;
            // Only the output goes through a PacketOutputStream; responses are read straight from
            // the socket's input.
            _out = new PacketOutputStream(socket.getOutputStream());
        }

        public OutputStream getOutputStream() { return _out; }
        public InputStream getInputStream(ProtocolStream ps) throws IOException { return _socket.getInputStream(); }
        public void flush() throws IOException { _out.flush(); }
        public void closeConnection() throws IOException { _socket.close(); }
        /**
         * Both locks are this object, so code holding either one excludes code holding the other.
         */
        public Object readLock() { return this; }
        public Object writeLock() { return this; }
    }

    /**
     * Every processesX returns true, so each kind of response reaches its method and a server
     * error is printed rather than thrown.
     */
    static class Printer implements ProtocolResponseHandler {
        public boolean processesError() { return true; }
        public void processError(long handle, int code, String message) {
            System.out.println("#" + handle + " server error " + code + ": " + message);
        }
        public boolean processesOK() { return true; }
        public void processOK(long handle) {
            System.out.println("#" + handle + " OK");
        }
        public boolean processesBlackboardVal() { return true; }
        public void processBlackboardVal(long handle, long timeStamp, long flags, long[] items) {
            System.out.println("#" + handle + " values at " + timeStamp + ", flags " + flags + ": " + Arrays.toString(items));
        }
        public boolean processesBlackboardStr() { return true; }
        public void processBlackboardStr(long handle, long timeStamp, long flags, String[] strings) {
            System.out.println("#" + handle + " strings at " + timeStamp + ", flags " + flags + ": " + Arrays.toString(strings));
        }
        public boolean processesMonitorEvents() { return true; }
        public void processMonitorEvents(long handle, long start, long end, int numEvents, ProtocolEvent[] events) {
            System.out.println("#" + handle + " " + numEvents + " events in [" + start + ", " + end + "):");
            for (ProtocolEvent event : events) {
                System.out.println("  " + Arrays.toString(event.getValues()));
            }
        }
    }
}
