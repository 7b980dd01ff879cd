/*
 * Adds the monitor commands to the base protocol stream: reading blackboard values, reading
 * blackboard strings and reading a range of monitor events. Each send method first calls
 * checkSentException, then builds and sends a ProtocolCommand. The blackboard sends also store the
 * request's bitset in _bitsets under the command's handle. When a reply arrives, processResponse
 * picks a dispatcher by command id, and the dispatcher switches on the response id. For blackboard
 * data, the stored bitset's count of set bits tells the decoder how many values to read. The entry
 * is removed when an error, OK or data reply for that handle is handled.
 */
package welredex.ml.protocol;

import welredex.ml.syncstrm.ISyncStream;

import java.io.IOException;
import java.util.ArrayList;

public class ProtocolMonitorStream extends ProtocolStream {

    public ProtocolMonitorStream(ISyncStream stream, LivenessTaskFactory transportLivenessTaskFactory, String info) {
        super(stream, transportLivenessTaskFactory, info);
    }

    /**
     * Overridden to use the protocol version accepted by MONITOR.
     */
    @Override
    public void sendHello () throws IOException {
        // Uses the 1100ga version flag with "UTF8" and true, through the base class's
        // three-argument overload.
        sendHello (ProtocolCommand.MLCMDFLAG_HELLO_1100ga_VERSION, "UTF8", true);
    }

    /**
     * Send monitor command to read blackboard value(s)
     * @param selected - specifies which counter values should
     * be read
     * @throws IOException 
     */
    public void sendReadBlackboardVal (ProtocolBitset selected) throws IOException {
        checkSentException();
        ProtocolCommand cmd = new ProtocolCommand(ProtocolCommand.MLCMD_READ_BLACKBOARD_VAL);
        // The bitset is stored before the command is sent, so it is already there when the reply
        // for this handle is decoded.
        rememberBitset (cmd.getHandle(), selected);
        cmd.appendBitSet(selected);
        sendCommand (cmd);
    }
    
    /**
     * Send monitor command to read blackboard string(s)
     * @param selected - specifies which counter values should be read
     * @throws IOException 
     */
    public void sendReadBlackboardStr (ProtocolBitset selected) throws IOException {
        checkSentException();
        ProtocolCommand cmd = new ProtocolCommand (ProtocolCommand.MLCMD_READ_BLACKBOARD_STR);
        rememberBitset (cmd.getHandle(), selected);
        cmd.appendBitSet(selected);
        sendCommand (cmd);
    }
    
    /**
     * Monitor command to read monitor events between startIdx and (but not including) endIdx
     * @throws IOException 
     */
    public void sendReadMonitorEvents (long startIdx, long endIdx, ProtocolBitset fields) throws IOException {
        checkSentException();
        ProtocolCommand cmd = new ProtocolCommand(ProtocolCommand.MLCMD_READ_MONITOR_EVENTS);
        // Both indices go through the single-long UInt64 overload, so a negative long is sent as a
        // value above 2^63.
        cmd.appendUInt64(startIdx);
        cmd.appendUInt64(endIdx);
        cmd.appendBitSet(fields);
        sendCommand (cmd);
    }
    
    /**
     * Process response to blackboard value request
     * @param response
     * @param rhandler
     * @throws IOException
     */
    private void getBlackboardValResponse (ProtocolResponse response, ProtocolResponseHandler rhandler) throws IOException {
        int i;
        // Get original command
        ProtocolBitset selected = getBitset (response.getHandle());
        // The entry is removed before decoding, so it is gone even if one of the reads below
        // throws.
        forgetBitset (response.getHandle());
        long timeStamp = response.readUInt32();
        long flags = response.readUInt32();
        // One UInt64 is read per set bit. For example, a bitset with bits 0, 3 and 5 set gives
        // three values.
        int numItems = selected.getNumSet();
        long[] items = new long [numItems];
        
        for (i = 0; i < numItems; ++i) {
            items[i] = response.readUInt64();
        }
        
        if (rhandler != null && rhandler.processesBlackboardVal())
            rhandler.processBlackboardVal(response.getHandle(), timeStamp, flags, items);
    }
    

    /**
     * Process response to blackboard string request
     * @param response
     * @param rhandler
     * @throws IOException
     */
    private void getBlackboardStrResponse (ProtocolResponse response, ProtocolResponseHandler rhandler) throws IOException {
        int i;
        // Get original command
        ProtocolBitset selected = getBitset (response.getHandle());
        forgetBitset (response.getHandle());
        long timeStamp = response.readUInt32();
        long flags = response.readUInt32();
        int numStrings = selected.getNumSet();
        String[] strings = new String[numStrings];
        
        for (i = 0; i < numStrings; ++i) {
            // Each string arrives as a small binary and is decoded as UTF-8.
            byte[] src = response.readSmallBinary();
            strings[i] = new String(src, "UTF-8");
        }
        
        if (rhandler != null && rhandler.processesBlackboardStr())
            rhandler.processBlackboardStr(response.getHandle(), timeStamp, flags, strings);
    }

    /**
     * Process response to monitor events request
     * @param response
     * @param rhandler
     * @throws IOException
     */
    private void getMonitorEventsResponse (ProtocolResponse response, ProtocolResponseHandler rhandler) throws IOException {
        long start = response.readUInt64();
        long end = response.readUInt64();
        long range = end - start;
        // start below zero means a UInt64 above 2^63 was read. range must fit an int so it can
        // bound the list. For example, start 10 and end 15 give range 5, so at most five events
        // are accepted.
        if (start < 0 || end < start || range < 0 || range > Integer.MAX_VALUE) {
            throw new IOException("Invalid monitor event range");
        }
        ArrayList<ProtocolEvent> eventList = new ArrayList<ProtocolEvent>();
        
        // events are read until a -1 marker
        for(;;) {
            // Each event is preceded by a UInt64 code, and all bits set (-1) ends the list. Any
            // other code is read but not kept.
            long code = response.readUInt64();
            if (code == -1)
                break;
            // Checking before add caps the list at range entries, so a reply that never sends the
            // -1 marker cannot grow the list past the span it claims.
            if (eventList.size() >= range) {
                throw new IOException("Too many monitor events in response");
            }
            eventList.add(ProtocolEvent.readEvent(response));
        }
        int numEvents = eventList.size();
        ProtocolEvent[] events = eventList.toArray(new ProtocolEvent[numEvents]);
        
        if (rhandler != null && rhandler.processesMonitorEvents())
            rhandler.processMonitorEvents(response.getHandle(), start, end, numEvents, events);
    }
    
    private void processBlackboardValResponse (ProtocolResponse response, ProtocolResponseHandler rhandler) throws IOException {
        checkSentException();
        // Response ids other than those listed are ignored, and nothing more is read from the
        // response.
        switch (response.getId()) {
        case 1: // error
            // An error or OK reply ends the request, so the stored bitset is dropped here. The
            // data case drops it inside its decoder.
            forgetBitset (response.getHandle());
            getErrorResponse(response, rhandler);
            break;
        case 2: // OK
            forgetBitset (response.getHandle());
            getOKResponse(response, rhandler);
            break;
        case 21: // blackboard values
            getBlackboardValResponse (response, rhandler);
            break;
        }
    }

    private void processBlackboardStrResponse (ProtocolResponse response, ProtocolResponseHandler rhandler) throws IOException {
        checkSentException();
        switch (response.getId()) {
        case 1: // error
            forgetBitset (response.getHandle());
            getErrorResponse(response, rhandler);
            break;
        case 2: // OK
            forgetBitset (response.getHandle());
            getOKResponse(response, rhandler);
            break;
        case 22: // blackboard strings
            getBlackboardStrResponse (response, rhandler);
            break;
        }
    }

    private void processMonitorEventResponse (ProtocolResponse response, ProtocolResponseHandler rhandler) throws IOException {
        checkSentException();
        // Event requests store no bitset, so nothing is removed here, and no OK case is handled.
        switch (response.getId()) {
        case 1: // error
            getErrorResponse(response, rhandler);
            break;
        case 23: // monitor events
            getMonitorEventsResponse (response, rhandler);
            break;
        }
    }

    
    /**
     * Override base method to handle monitor specific processing and responses
     */
    @Override
    protected ProtocolResponse processResponse (long handle, int id, ProtocolResponseHandler rhandler) throws IOException {
        ProtocolResponse response;
        switch (id) {
        case ProtocolCommand.MLCMD_READ_BLACKBOARD_VAL:
            // Each monitor case builds the response on the stream's input stream with the frame's
            // handle and id, processes it, then returns it. Other command ids go to the base
            // class.
            response = new ProtocolResponse(this, _stream.getInputStream(this), handle, id);
            processBlackboardValResponse(response, rhandler);
            return response;
        case ProtocolCommand.MLCMD_READ_BLACKBOARD_STR:
            response = new ProtocolResponse(this, _stream.getInputStream(this), handle, id);
            processBlackboardStrResponse(response, rhandler);
            return response;
        case ProtocolCommand.MLCMD_READ_MONITOR_EVENTS:
            response = new ProtocolResponse(this, _stream.getInputStream(this), handle, id);
            processMonitorEventResponse(response, rhandler);
            return response;
        default:
            return super.processResponse(handle, id, rhandler);
        }
    }

    /**
     * Remember the input parameters of the given command. Used to interpret the response.
     */

    private ArrayList _bitsets = new ArrayList();

    /**
     * Links a command handle to the bitset that was sent with it. Handles repeat once the counter
     * in ProtocolCommand wraps past 0x8000.
     */
    private static class IntBitsetPair {
        public long _handle;
        public ProtocolBitset _bits;

        IntBitsetPair (long handle, ProtocolBitset bitset) {
            _handle = handle;
            _bits = bitset;
        }
    }

    private void rememberBitset (long handle, ProtocolBitset bitset) {
        _bitsets.add(new IntBitsetPair(handle, bitset));
    }

    private void forgetBitset (long handle) {
        // This is a linear search that removes only the first entry with the handle. The break is
        // needed because remove shifts the later entries down.
        for (int i = 0; i < _bitsets.size(); ++i) {
            IntBitsetPair p = (IntBitsetPair) _bitsets.get(i);
            if (p._handle == handle) {
                _bitsets.remove(i);
                break;
            }
        }
    }

    /**
     * Returns the first bitset stored under the handle, or null if none is stored.
     */
    private ProtocolBitset getBitset (long handle) {
        for (int i = 0; i < _bitsets.size(); ++i) {
            IntBitsetPair p = (IntBitsetPair)_bitsets.get(i);
            if (p._handle == handle) {
                return p._bits;
            }
        }
        return null;
    }
}
