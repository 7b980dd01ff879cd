/*
 * Checks the packet output stream, the chunked receiving stream and the byte-count observer
 * through fakes that append to one shared log, then compares the log with the expected sequence.
 * The anonymous output stream, Chunks and Listener all write to that log. JUnit makes a new
 * instance for each test method, so each test starts with an empty log. Chunks fakes the data
 * source behind ReceivingStreamBase and can break some chunks, so tests can see when the base asks
 * again and when it gives up.
 */
package welredex.ml.syncstrm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TransportTest {

    /**
     * Written by the fakes in every test and compared whole, so its order is part of each
     * assertion.
     */
    private List<String> log = new ArrayList<String>();

    @Test
    public void packetsGoOutFullAndTheRestOnFlushOrClose() throws IOException {
        OutputStream wrapped = new OutputStream() {
            public void write(int b) { log.add("byte"); }
            public void write(byte[] b, int off, int len) { log.add(new String(b, off, len)); }
            public void flush() { log.add("flush"); }
            public void close() { log.add("close"); }
        };
        PacketOutputStream out = new PacketOutputStream(wrapped, 4);
        out.write("abcdefghij".getBytes());
        out.write('k');
        // Eleven bytes with packets of 4 give two full packets, each followed by a flush, while
        // "ijk" stays held back.
        assertEquals(Arrays.asList("abcd", "flush", "efgh", "flush"), log);
        out.flush();
        out.write('l');
        out.close();
        // The explicit flush sends the held "ijk"; on close the lone "l" goes out and is flushed
        // before the wrapped stream is closed.
        assertEquals(Arrays.asList("abcd", "flush", "efgh", "flush", "ijk", "flush", "l", "flush", "close"), log);
    }

    /**
     * Serves data in chunks from the bytes received so far; the first failures chunks after the
     * first break on their first read.
     */
    private class Chunks extends ReceivingStreamBase {
        private byte[] _data;
        private int _chunkSize;
        int failures;
        IOException thrown;

        Chunks(boolean restartable, byte[] data, int chunkSize) {
            super(restartable);
            _data = data;
            _chunkSize = chunkSize;
        }

        protected void getMoreData(boolean isRestartAttempt, long bytesReceived) throws IOException {
            // Logs the restart flag and offset of each request, so tests can assert the exact
            // sequence of requests.
            log.add(isRestartAttempt + " " + bytesReceived);
            if (thrown != null) {
                throw thrown;
            }
            int from = (int) bytesReceived;
            // The check on from means the first chunk never breaks; each later request uses up one
            // failure until none are left.
            if (from > 0 && failures > 0) {
                failures--;
                _in = new InputStream() {
                    public int read() throws IOException { throw new IOException("broken"); }
                };
            } else {
                _in = new ByteArrayInputStream(_data, from, _data.length - from);
            }
            // Sets the inherited chunk length; at the end of the data this is 0, e.g. from 10000
            // of 10000.
            _chunkRemaining = Math.min(_chunkSize, _data.length - from);
        }
    }

    private static byte[] data(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; ++i) {
            // The values change with position, so a skipped, repeated or shifted byte fails the
            // array comparison.
            data[i] = (byte) (i * 7 % 251);
        }
        return data;
    }

    /** Reads in pieces of 3000 bytes until a read gives nothing. */
    private static byte[] readAll(InputStream in, int size) throws IOException {
        byte[] got = new byte[size];
        int off = 0;
        // Stops when a read returns 0 or -1; once the buffer is full the requested length is 0, so
        // the loop also ends then.
        for (int n; (n = in.read(got, off, Math.min(3000, size - off))) > 0; ) {
            off += n;
        }
        return Arrays.copyOf(got, off);
    }

    @Test
    public void readsCrossChunkAndBufferBorders() throws IOException {
        byte[] data = data(10000);
        assertArrayEquals(data, readAll(new Chunks(false, data, 5000), 20000));
        // Two chunks of 5000, then a third request at offset 10000 that finds no data left and
        // ends the stream.
        assertEquals(Arrays.asList("false 0", "false 5000", "false 10000"), log);
    }

    @Test
    public void aRestartableStreamAsksAgainFromTheBytesRead() throws IOException {
        byte[] data = data(300);
        Chunks in = new Chunks(true, data, 100);
        in.failures = 1;
        assertArrayEquals(data, readAll(in, 1000));
        // The request at 100 gets a broken stream, so the base asks again at the same offset with
        // the restart flag set and then gets real data.
        assertEquals(Arrays.asList("false 0", "false 100", "true 100", "false 200", "false 300"), log);
    }

    @Test
    public void aStreamGivesUpAtTheThirdErrorOrAtOnceWhenNotRestartable() throws IOException {
        Chunks in = new Chunks(true, data(300), 100);
        in.failures = 3;
        // The first chunk has no failure, so its 100 bytes are read whole.
        assertEquals(100, in.read(new byte[100]));
        try {
            readAll(in, 100);
            fail();
        } catch (IOException e) {
            assertEquals("broken", e.getMessage());
        }
        // The first request at 100 and both retries break; after the third failure the error
        // reaches the caller.
        assertEquals(Arrays.asList("false 0", "false 100", "true 100", "true 100"), log);

        log.clear();
        in = new Chunks(false, data(300), 100);
        in.failures = 1;
        assertEquals(100, in.read(new byte[100]));
        try {
            readAll(in, 100);
            fail();
        } catch (IOException e) {
            assertEquals("broken", e.getMessage());
        }
        // Without restart the first broken chunk's error goes straight to the caller, and no retry
        // is logged.
        assertEquals(Arrays.asList("false 0", "false 100"), log);
    }

    @Test
    public void aSyncStreamExceptionsCauseIsWhatTheCallerSees() throws IOException {
        Chunks in = new Chunks(true, data(10), 10);
        IOException cause = new IOException("cause");
        in.thrown = new SyncStreamException(cause);
        try {
            readAll(in, 10);
            fail();
        } catch (IOException e) {
            // The caller gets the wrapped cause itself, not the wrapper, and the log shows no
            // retry even though the stream is restartable.
            assertSame(cause, e);
        }
        assertEquals(Arrays.asList("false 0"), log);
    }

    private class Listener implements IBytesSentRecvedListener {
        private String _name;
        Listener(String name) { _name = name; }
        public void incrementSentCount(int nBytes) { log.add(_name + " sent " + nBytes); }
        public void incrementRecvedCount(int nBytes) { log.add(_name + " recved " + nBytes); }
    }

    @Test
    public void everyListenerGetsEveryCountInOrder() throws IOException {
        // An anonymous subclass with no overrides, so only the inherited registration and
        // notification code runs.
        IBytesSentRecvedObserver observer = new BytesSentRecvedAbstractObserver() {};
        observer.registerBytesSentRecvedListener(new Listener("a"));
        observer.registerBytesSentRecvedListener(new Listener("b"));
        observer.notifyBytesSentListeners(5);
        observer.notifyBytesRecvedListeners(7);
        // Each notification reaches every listener in the order they were registered.
        assertEquals(Arrays.asList("a sent 5", "b sent 5", "a recved 7", "b recved 7"), log);
    }
}
