/*
 * Stand-in for the data-sync server, which can't be had here. It answers the hello and the
 * monitor requests from its own state, over loopback, so that the monitor requests run as a
 * caller runs them. Start it with the port to listen on: java -cp target/classes SyncServerStandIn 4711
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads command frames (UInt16 length, UInt16 handle, UInt8 flags, UInt16 command id, payload)
 * and answers each with a frame of the same handle and id, holding a UInt16 response id and its
 * body. Connections are served one after another.
 */
public class SyncServerStandIn {

    /** Blackboard values by bit: 0 commands received, 1 bytes received, 2 bytes sent, 3 connections accepted. */
    private long[] counters = new long[4];
    /** One event per command received: its fields 0 command id, 1 handle, 2 payload length. */
    private List<long[]> events = new ArrayList<long[]>();
    /** Blackboard strings by bit, for the current connection: 0 the hello's charset, 1 the hello version accepted. */
    private String[] strings = new String[2];

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("Stand-in sync server listening on " + server.getLocalSocketAddress());
        SyncServerStandIn state = new SyncServerStandIn();
        for (;;) {
            Socket socket = server.accept();
            try {
                state.serve(socket);
            } catch (IOException e) {
                System.out.println("Connection ended: " + e);
            } finally {
                socket.close();
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        counters[3]++;
        strings[0] = "";
        strings[1] = "";
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        for (;;) {
            int length;
            try {
                length = in.readUnsignedShort();
            } catch (EOFException e) {
                return;
            }
            int handle = in.readUnsignedShort();
            in.readUnsignedByte(); // flags
            int id = in.readUnsignedShort();
            byte[] payload = new byte[length - 5];
            in.readFully(payload);
            counters[0]++;
            counters[1] += 2 + length;
            events.add(new long[] {id, handle, payload.length});

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            answer(id, new DataInputStream(new ByteArrayInputStream(payload)), new DataOutputStream(body));
            int frameLength = 5 + body.size();
            out.writeShort(Math.min(frameLength, 65535));
            out.writeShort(handle);
            out.writeByte(frameLength > 65535 ? 0x01 : 0x03);
            out.writeShort(id);
            body.writeTo(out);
            out.flush();
            counters[2] += 2 + frameLength;
        }
    }

    private void answer(int id, DataInputStream args, DataOutputStream body) throws IOException {
        switch (id) {
        case 1: // hello: version flag byte, charset as a UInt8-length string
            int version = args.readUnsignedByte();
            byte[] charset = new byte[args.readUnsignedByte()];
            args.readFully(charset);
            if (version != 0x21 && version != 0x22 && version != 0x31 && version != 0x41) {
                error(body, 1, "Hello version 0x" + Integer.toHexString(version) + " is not supported");
                return;
            }
            strings[0] = new String(charset, "UTF-8");
            strings[1] = "0x" + Integer.toHexString(version);
            body.writeShort(2);
            return;
        case 41: // read blackboard values
        case 42: // read blackboard strings
            List<Integer> bits = readBitset(args);
            int known = (id == 41) ? counters.length : strings.length;
            for (int bit : bits) {
                if (bit >= known) {
                    error(body, 2, "No blackboard " + (id == 41 ? "value" : "string") + " for bit " + bit);
                    return;
                }
            }
            body.writeShort(id - 20);
            body.writeInt((int) (System.currentTimeMillis() / 1000));
            body.writeInt(strings[1].length() > 0 ? 1 : 0); // flag 1: a hello was accepted
            for (int bit : bits) {
                if (id == 41) {
                    body.writeLong(counters[bit]);
                } else {
                    byte[] st = strings[bit].getBytes("UTF-8");
                    body.writeShort(st.length);
                    body.write(st);
                }
            }
            return;
        case 43: // read monitor events: UInt64 start, UInt64 end (exclusive), fields bitset
            long start = args.readLong();
            long end = args.readLong();
            List<Integer> fields = readBitset(args);
            for (int field : fields) {
                if (field >= 3) {
                    error(body, 2, "No event field for bit " + field);
                    return;
                }
            }
            body.writeShort(23);
            body.writeLong(start);
            body.writeLong(end);
            for (long i = start; i >= 0 && i < end && i < events.size(); ++i) {
                long[] event = events.get((int) i);
                body.writeLong(i); // event code
                body.writeInt(fields.size());
                for (int field : fields) {
                    body.writeLong(event[field]);
                }
            }
            body.writeLong(-1);
            return;
        default:
            error(body, 3, "Command " + id + " is not supported");
        }
    }

    private static void error(DataOutputStream body, int code, String message) throws IOException {
        byte[] text = message.getBytes("UTF-8");
        body.writeShort(1);
        body.writeInt(code);
        body.writeShort(text.length);
        body.write(text);
    }

    /** Reads a UInt16 bit count and the bits, eight to a byte, lowest first; returns the set bits in order. */
    private static List<Integer> readBitset(DataInputStream args) throws IOException {
        int numBits = args.readUnsignedShort();
        byte[] bytes = new byte[(numBits + 7) / 8];
        args.readFully(bytes);
        List<Integer> set = new ArrayList<Integer>();
        for (int bit = 0; bit < numBits; ++bit) {
            if ((bytes[bit / 8] & (1 << (bit % 8))) != 0) {
                set.add(bit);
            }
        }
        return set;
    }
}
