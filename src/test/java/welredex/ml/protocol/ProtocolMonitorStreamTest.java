/*
 * Runs ProtocolMonitorStream entirely in memory. Commands land in sent, and each test appends
 * response bytes to script, which a ReceivingStreamBase feeds back to the client. respond takes
 * the handle from the last frame in sent, so a test must script its answer after the send.
 * readResponse then hands the answer to a Recorder, which turns each handler call into a string in
 * calls so a whole exchange can be compared as one list.
 */
package welredex.ml.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import welredex.ml.syncstrm.BytesSentRecvedAbstractObserver;
import welredex.ml.syncstrm.ISyncStream;
import welredex.ml.syncstrm.ReceivingStreamBase;

/**
 * Drives ProtocolMonitorStream over a stream that keeps what is sent and answers with the
 * responses each test scripts, through a ReceivingStreamBase as a transport would.
 */
public class ProtocolMonitorStreamTest {

    /**
     * Never reset, so handle() walks every frame sent during the test.
     */
    private ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private ByteArrayOutputStream script = new ByteArrayOutputStream();
    /**
     * When set, getOutputStream throws it before any byte is written, which makes the next send
     * fail.
     */
    private IOException writeFailure;
    private List<String> calls = new ArrayList<String>();
    /**
     * JUnit builds a new instance for each test, so each test starts with an empty stream and an
     * empty script. The info "test" is the prefix of the server-error messages.
     */
    private ProtocolMonitorStream monitor = new ProtocolMonitorStream(new ScriptedStream(), null, "test");

    private class ScriptedStream extends BytesSentRecvedAbstractObserver implements ISyncStream {
        private InputStream in = new ReceivingStreamBase(false) {
            // Serves the script from the bytes already received up to its current end. For
            // example, with 20 scripted bytes and 12 received, the chunk is the 8 bytes from
            // offset 12.
            protected void getMoreData(boolean isRestartAttempt, long bytesReceived) {
                _chunkRemaining = script.size() - (int) bytesReceived;
                _in = new ByteArrayInputStream(script.toByteArray(), (int) bytesReceived, _chunkRemaining);
            }
        };
        public OutputStream getOutputStream() throws IOException {
            if (writeFailure != null) {
                throw writeFailure;
            }
            return sent;
        }
        public InputStream getInputStream(ProtocolStream ps) { return in; }
        public void flush() {}
        public void closeConnection() {}
        public Object readLock() { return this; }
        public Object writeLock() { return this; }
    }

    private class Recorder implements ProtocolResponseHandler {
        public boolean processesError() { return true; }
        public void processError(long handle, int code, String message) { calls.add("error " + handle + " " + code + " " + message); }
        public boolean processesOK() { return true; }
        public void processOK(long handle) { calls.add("ok " + handle); }
        public boolean processesBlackboardVal() { return true; }
        public void processBlackboardVal(long handle, long timeStamp, long flags, long[] items) {
            calls.add("values " + handle + " " + timeStamp + " " + flags + " " + Arrays.toString(items));
        }
        public boolean processesBlackboardStr() { return true; }
        public void processBlackboardStr(long handle, long timeStamp, long flags, String[] strings) {
            calls.add("strings " + handle + " " + timeStamp + " " + flags + " " + Arrays.toString(strings));
        }
        public boolean processesMonitorEvents() { return true; }
        public void processMonitorEvents(long handle, long start, long end, int numEvents, ProtocolEvent[] events) {
            String text = "events " + handle + " " + start + " " + end + " " + numEvents;
            for (ProtocolEvent event : events) {
                text += " " + Arrays.toString(event.getValues());
            }
            calls.add(text);
        }
    }

    /** The handle of the last command sent. */
    private long handle() {
        byte[] wire = sent.toByteArray();
        int last = 0;
        // Each frame is its two length bytes plus the length they give. A length of 9 at offset 0
        // puts the next frame at 11, and at stops on the start of the last frame.
        for (int at = 0; at < wire.length; at += 2 + ((wire[at] & 0xFF) << 8 | (wire[at + 1] & 0xFF))) {
            last = at;
        }
        // Bytes 2 and 3 of a frame are its handle, as the ProtocolStream framing reads them.
        return (wire[last + 2] & 0xFF) << 8 | (wire[last + 3] & 0xFF);
    }

    /** Scripts a response header answering the last command; the caller writes the body. */
    private DataOutputStream respond(int commandId, int responseId) throws IOException {
        DataOutputStream out = new DataOutputStream(script);
        out.writeShort(0); // length: the client reads the body by its layout
        out.writeShort((int) handle());
        // 3 is the flags byte that a command fitting one frame carries.
        out.writeByte(3);
        out.writeShort(commandId);
        // Response ids: 1 is an error, 2 is OK, and 21, 22 and 23 are the answers these tests
        // script for values, strings and events.
        out.writeShort(responseId);
        return out;
    }

    private static ProtocolBitset bits(int... numbers) {
        ProtocolBitset bitset = new ProtocolBitset();
        for (int n : numbers) {
            bitset.set(n);
        }
        return bitset;
    }

    @Test
    public void helloIsAnsweredOK() throws IOException {
        monitor.sendHello();
        byte[] wire = sent.toByteArray();
        // The command id fills bytes 5 and 6, so wire[6] is its low byte and the arguments start
        // at byte 7.
        assertEquals(ProtocolCommand.MLCMD_HELLO, wire[6]);
        // The version flag byte comes first, then a one-byte length of 4 and the bytes of "UTF8".
        assertEquals("[33, 4, 85, 84, 70, 56]", Arrays.toString(Arrays.copyOfRange(wire, 7, wire.length)));
        respond(ProtocolCommand.MLCMD_HELLO, 2);
        monitor.readResponse(new Recorder());
        assertEquals(Arrays.asList("ok " + handle()), calls);
    }

    @Test
    public void blackboardValuesComeOnePerSelectedBit() throws IOException {
        monitor.sendReadBlackboardVal(bits(1, 3));
        DataOutputStream body = respond(ProtocolCommand.MLCMD_READ_BLACKBOARD_VAL, 21);
        // The body is a UInt32 timestamp, UInt32 flags, then one UInt64 for each of the two
        // selected bits.
        body.writeInt(1000);
        body.writeInt(5);
        body.writeLong(7);
        body.writeLong(9);
        monitor.readResponse(new Recorder());
        assertEquals(Arrays.asList("values " + handle() + " 1000 5 [7, 9]"), calls);
    }

    @Test
    public void blackboardStringsComeOnePerSelectedBit() throws IOException {
        monitor.sendReadBlackboardStr(bits(0, 2));
        DataOutputStream body = respond(ProtocolCommand.MLCMD_READ_BLACKBOARD_STR, 22);
        body.writeInt(1000);
        body.writeInt(0);
        // Each string is a UInt16 length and UTF-8 bytes; C3 A9 decodes to é.
        body.writeShort(2);
        body.writeBytes("ab");
        body.writeShort(2);
        body.write(new byte[] {(byte) 0xC3, (byte) 0xA9});
        monitor.readResponse(new Recorder());
        assertEquals(Arrays.asList("strings " + handle() + " 1000 0 [ab, \u00e9]"), calls);
    }

    /**
     * Requests fields 0 and 2, then scripts the range as two UInt64s. Each event is a UInt64 equal
     * to start + i, a UInt32 count of 2 and two UInt64 values, and an all-ones UInt64 follows the
     * last event.
     */
    private void readEvents(long start, long end, int numEvents) throws IOException {
        monitor.sendReadMonitorEvents(start, end, bits(0, 2));
        DataOutputStream body = respond(ProtocolCommand.MLCMD_READ_MONITOR_EVENTS, 23);
        body.writeLong(start);
        body.writeLong(end);
        for (int i = 0; i < numEvents; ++i) {
            body.writeLong(start + i);
            body.writeInt(2);
            body.writeLong(41 + i);
            body.writeLong(3 + i);
        }
        body.writeLong(-1);
        monitor.readResponse(new Recorder());
    }

    @Test
    public void monitorEventsComeWithTheSelectedFields() throws IOException {
        readEvents(10, 12, 2);
        byte[] wire = sent.toByteArray();
        // Start 10 and end 12 take eight bytes each. The bitset follows: count 3, because the
        // highest bit set is 2, and the byte 5, holding bits 0 and 2.
        assertEquals("[0, 0, 0, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 12, 0, 3, 5]",
            Arrays.toString(Arrays.copyOfRange(wire, 7, wire.length)));
        assertEquals(Arrays.asList("events " + handle() + " 10 12 2 [41, 3] [42, 4]"), calls);
    }

    @Test
    public void aBadEventRangeOrTooManyEventsFail() throws IOException {
        try {
            // The start lies after the end, so the request must fail.
            readEvents(12, 10, 0);
            fail();
        } catch (IOException e) {
            assertEquals("Invalid monitor event range", e.getMessage());
        }
        // A fresh monitor over a fresh ScriptedStream, with an emptied script, lets the second
        // case read only its own response.
        monitor = new ProtocolMonitorStream(new ScriptedStream(), null, "test");
        script.reset();
        try {
            // A range of 10 to 11 is given two events, and the test expects that to fail.
            readEvents(10, 11, 2);
            fail();
        } catch (IOException e) {
            assertEquals("Too many monitor events in response", e.getMessage());
        }
        // Neither failure may reach the handler.
        assertEquals(0, calls.size());
    }

    @Test
    public void serverErrorsReachTheHandlerOrAreThrown() throws IOException {
        monitor.sendReadBlackboardVal(bits(9));
        DataOutputStream body = respond(ProtocolCommand.MLCMD_READ_BLACKBOARD_VAL, 1);
        // Error body: Int32 code 2, then a UInt16 length of 6 and the message.
        body.writeInt(2);
        body.writeShort(6);
        body.writeBytes("No bit");
        monitor.readResponse(new Recorder());
        assertEquals(Arrays.asList("error " + handle() + " 2 No bit"), calls);

        // The answered request's bitset is gone when its handle comes round again.
        long errored = handle();
        // Uses up handles until the last one is errored - 1 modulo 0x8000, so the next command
        // reuses errored. If errored is 1, the loop stops at 0x8000 and the counter wraps to 1.
        while (new ProtocolCommand(ProtocolCommand.MLCMD_NOOP).getHandle() % 0x8000 != errored - 1) {
        }
        monitor.sendReadBlackboardVal(bits(0, 1));
        body = respond(ProtocolCommand.MLCMD_READ_BLACKBOARD_VAL, 21);
        body.writeInt(1000);
        body.writeInt(0);
        body.writeLong(7);
        body.writeLong(9);
        monitor.readResponse(new Recorder());
        // Two values are read because the new request selects two bits, not the one bit of the
        // earlier request with this handle.
        assertEquals("values " + errored + " 1000 0 [7, 9]", calls.get(1));

        monitor.sendHello((byte) 0x7F, "UTF8", false);
        body = respond(ProtocolCommand.MLCMD_HELLO, 1);
        body.writeInt(-5);
        body.writeShort(7);
        body.writeBytes("Refused");
        try {
            // With no handler, the error comes back as an IOException whose message is info, code
            // and message.
            monitor.readResponse(null);
            fail();
        } catch (IOException e) {
            assertEquals("test: server error -5: Refused", e.getMessage());
        }
    }

    @Test(timeout = 10000)
    public void aResponseCutShortEndsInEOF() throws IOException {
        monitor.sendReadBlackboardVal(bits(0));
        // The body stops after the timestamp, so the client runs out of data; the timeout bounds
        // the test if the read blocks instead.
        respond(ProtocolCommand.MLCMD_READ_BLACKBOARD_VAL, 21).writeInt(1000);
        try {
            monitor.readResponse(new Recorder());
            fail();
        } catch (EOFException expected) {
        }
    }

    @Test
    public void aFailedSendIsThrownAgainByLaterCalls() throws IOException {
        writeFailure = new IOException("broken pipe");
        try {
            monitor.sendHello();
            fail();
        } catch (IOException e) {
            // The very exception object from the transport is thrown.
            assertSame(writeFailure, e);
        }
        writeFailure = null;
        try {
            // The write succeeds again now, but the stored send failure is still thrown before
            // anything is read.
            monitor.readResponse(new Recorder());
            fail();
        } catch (IOException e) {
            assertEquals("broken pipe", e.getMessage());
        }
    }
}
