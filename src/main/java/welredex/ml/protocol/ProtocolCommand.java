package welredex.ml.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds one protocol command: arguments are serialized into a buffer as they are appended, and the
 * header is built only when the command is serialized.
 */
public class ProtocolCommand {

	// protocol command ID's
    public static final int UNICONV_CID_UTF8          = -4;
    /**
     * Command IDs go on the wire as a UInt16 in the header, so each must lie in 0..65535.
     */
    public static final int MLCMD_NULL                = 0;
	public static final int MLCMD_HELLO               = 1;
	public static final int MLCMD_SUBS                = 2;
	public static final int MLCMD_SUBS_PROGRESS       = 3;
	public static final int MLCMD_RECONNECT_ID        = 4;
	public static final int MLCMD_RECONNECT           = 5;
	public static final int MLCMD_USER_AND_PASS       = 6;
	public static final int MLCMD_CHANGE_PASS         = 7;
    public static final int MLCMD_SET_DATA_BLOCK_MD5  = 8;
    public static final int MLCMD_SET_SYNC_PARMS      = 9;
    public static final int MLCMD_UPLOAD_ERROR_LOG    = 10;
    public static final int MLCMD_RESTART_CONNECTION  = 11;
    public static final int MLCMD_FLUSH               = 12;
    public static final int MLCMD_EXPLICIT_SUBS_LDT   = 13;
    public static final int MLCMD_CHECK_SUB_OFFSETS   = 14;	
    public static final int MLCMD_TABLES              = 15;
    public static final int MLCMD_START_TRANSACTION   = 16;
    public static final int MLCMD_END_TRANSACTION     = 17;
    public static final int MLCMD_ROWPACK_FORMAT      = 18;
    public static final int MLCMD_ROWPACK_TABLE_DATA  = 19;
    public static final int MLCMD_DO_APPLY_UPLOAD     = 20;
    public static final int MLCMD_DO_GENERATE_DOWNLOAD= 21;
    public static final int MLCMD_ACK_DOWNLOAD        = 22;
    public static final int MLCMD_NACK_DOWNLOAD       = 23;
    public static final int MLCMD_GOODBYE             = 24;
    public static final int MLCMD_SET_TIMEOUT         = 25;
	public static final int MLCMD_START_COMPRESS      = 26;
	public static final int MLCMD_START_ACTIONS       = 27;
	public static final int MLCMD_END_ACTIONS         = 28;
	public static final int MLCMD_ECHO                = 29;
    public static final int MLCMD_USER                = 30;
    public static final int MLCMD_SIS_IN_ORDER        = 31;
    public static final int MLCMD_SUBS_MAX_PROGRESS   = 32;
    public static final int MLCMD_DO_GET_DOWNLOAD_FILE_INFO = 33;
    public static final int MLCMD_USER_INFO           = 34;
    public static final int MLCMD_XFER                = 35;
    public static final int MLCMD_MONITOR_POLL        = 36;
    public static final int MLCMD_XFER_AUTH           = 37;
    public static final int MLCMD_SET_AUTH_PARMS      = 38;
    public static final int MLCMD_QANY_IN_ORDER       = 39;
    public static final int MLCMD_E2EE                = 40;
    public static final int MLCMD_READ_BLACKBOARD_VAL = 41;
    public static final int MLCMD_READ_BLACKBOARD_STR = 42;
    public static final int MLCMD_READ_MONITOR_EVENTS = 43;
    public static final int MLCMD_SERVER_SERVER_AUTH  = 45;
	public static final int MLCMD_USER_DEFINED        = 46;
	public static final int MLCMD_POLL_NO_AUTH        = 47;
    public static final int MLCMD_SCHEMA_DIGEST       = 48;
    public static final int MLCMD_CACHED_TABLE_DATA   = 49;
    public static final int MLCMD_XFER_UPLOAD_AUTH    = 50;
	public static final int MLCMD_XFER_UPLOAD         = 51;
	public static final int MLCMD_XFER_CHECK_UPLOAD_STATE     = 52;
	public static final int MLCMD_XFER_UPLOAD_COMPLETE        = 53;

    public static final int MLCMD_NOOP                = 30001;
    public static final int MLCMD_SIS_ANY_ORDER       = 30003;

    // protocol command frame flag bits
    protected static final byte CCF_CMD = 0x01;
    protected static final byte CCF_LST = 0x02;
    protected static final byte CCF_BLK = 0x04;

    // known flags used in certain commands
    public static final byte MLCMDFLAG_HELLO_1100ga_VERSION  =  0x21;
    public static final byte MLCMDFLAG_HELLO_1101ga_VERSION  =  0x22;
    public static final byte MLCMDFLAG_HELLO_1200ga_VERSION  =  0x31;
    public static final byte MLCMDFLAG_HELLO_1201ga_VERSION  =  0x41;
    /**
     * Same value as the 1201ga flag; moving to a newer version means changing this constant.
     */
    public static final byte MLCMDFLAG_HELLO_CURRENT_VERSION =  0x41;
    public static final byte MLCMDFLAG_HELLO_VER1_LIC        =  0x01;
    public static final byte MLCMDFLAG_HELLO_IMPL_ID         =  0x00;
    public static final byte MLCMDFLAG_HELLO_VER1_BIG_AUTH   =  0x10;
    public static final byte MLCMDFLAG_RPFORMAT_PK_COL_ORDER =  0x02;
    public static final byte MLCMDFLAG_RPFORMAT_BIN_GEOM_WITH_SRID = 0x20;

    /**
     * Compression selector values, distinct from the flag bytes above.
     */
    public static final int MLCMDENUM_COMPRESS_NONE = 1;
    public static final int MLCMDENUM_COMPRESS_ZLIB = 2;

    public static final short MLCMDENUM_E2EE_ASYMMETRIC_TYPE_RSA = 1;
    public static final short MLCMDENUM_E2EE_ASYMMETRIC_TYPE_ECC = 2;
    
    public static final short MLCMDENUM_E2EE_SYMMETRIC_TYPE_RC4 = 1;
    public static final short MLCMDENUM_E2EE_SYMMETRIC_TYPE_AES128 = 2;
    public static final short MLCMDENUM_E2EE_SYMMETRIC_TYPE_AES256 = 3;
    
    public static final byte MLCMD_E2EE_KNOWN_STRING[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    /**
     * Maximum size of a protocol command frame
     */
	static final int MAX_CHUNK_SIZE      = (1<<16)-1;

	/**
	 * Size of a command header.
	 */
	static final int COMMAND_HEADER_LEN  = 7;

	/**
	 * Size of a chunk header.
	 */
	static final int CHUNK_HEADER_SIZE   = 9;

	
	/**
	 * Application must specify the protocol command ID when constructing a command
	 * object.
	 * 
	 * @param commandId unique ID for the command
	 * @throws IOException
	 */
	public ProtocolCommand(int commandId) throws IOException {
		// Handles come from a shared counter, so two commands built at the same time still get
		// different handles until the counter wraps.
		_handle = nextHandle();
		_id = commandId;
	}
	
	/**
	 * Convenience method: append a one byte unsigned integer argument to the command.
	 * <p>
	 * WARNING: because Java does not have unsigned types, this version opts to accept
	 * shorts for the incoming values of the types indicated.  If the byte being appended
	 * is greater than 127, it is necessary to add 256 to the value being passed in.
	 * 
	 * @param uint8Value byte unsigned value, really.
	 * @throws IOException
	 */
	public void appendUInt8(short uint8Value) throws IOException {
	    appendItem(new ProtocolUInt8(uint8Value));
	}
	
	/**
	 * Convenience method: append a two byte unsigned integer argument to the command.
	 * <p>
	 * WARNING: because Java does not have unsigned types, this version opts to accept
	 * ints for the incoming values of the types indicated.  If the value being appended
	 * is greater than 32767, it is necessary to add 65536 to the value being passed in.
	 * 
	 * @param uint16Value word unsigned value, really
	 * @throws IOException
	 */
	public void appendUInt16(int uint16Value) throws IOException {
	    appendItem(new ProtocolUInt16(uint16Value));
	}

    /**
     * Convenience method: append a four byte signed integer argument to the command.
     * 
     * @param int32Value quad word signed value
     * @throws IOException
     */
    public void appendInt32(int int32Value) throws IOException {
        appendItem(new ProtocolInt32(int32Value));
    }
	
	/**
	 * Convenience method: append a four byte unsigned integer argument to the command.
	 * <p>
	 * <i>WARNING:</i> because Java does not have unsigned types, this version opts to accept
	 * longs for the incoming values of the types indicated.  If the value being 
	 * appended is greater than 2^31, it is necessary to add 2^32 to the value being
	 * passed in.
	 * 
	 * @param uint32Value quad word unsigned value, really
	 * @throws IOException
	 */
	public void appendUInt32(long uint32Value) throws IOException {
	    appendItem(new ProtocolUInt32(uint32Value));
	}

    /**
     * Convenience method: append an eight byte unsigned integer argument to the command.
     * <p>
     * WARNING: because Java does not have an unsigned types, this version opts to accept
     * a pair of longs for the incoming values instead. The first value is the most significant
     * four bytes, and the second value is the least significant four bytes. For example, 2^32 is
     * represented by sending 1 as the first value and 0 as the second value. Alternatively,
     * see {@link #appendUInt64(long)}
     * 
     * @param mostSignificant four word unsigned value
     * @param leastSignificant four word unsigned value
     * @throws IOException
     */
    public void appendUInt64(long mostSignificant, long leastSignificant) throws IOException {
        appendItem(new ProtocolUInt64(mostSignificant, leastSignificant));
    }
    
    /**
     * Convenience method: append an eight byte unsigned integer argument to the command.
     * <p>
     * IMPORTANT: because Java has only signed types, this version opts to accept
     * a single long value for the incoming value instead. This long still represents a
     * single uint64 value as opposed to two values; smaller values (i.e. those that fit
     * in an int) can be encoded directly. If the value being appended is greater than 2^63, 
     * it is necessary to add 2^64 to the value being passed in. This is to say that
     * an eight byte integer greater than 2^63 will appear as a negative number when passed in.
     * Alternatively, see {@link #appendUInt64(long, long)}.
     * <p>
     * Example:
     * (byte)'\xFF' ... (byte)'\xFF' = -1 as a signed long.
     * 
     * @param uint64Value four word unsigned value
     * @throws IOException
     */
    public void appendUInt64(long uint64Value) throws IOException {
        // Example: a uint64 of 2^64-1 is passed as -1L, and 2^63 as Long.MIN_VALUE.
        appendItem(new ProtocolUInt64(uint64Value));
    }
	
    /**
     * Append an 8-bit flag field
     * 
     * @param val
     * @throws IOException
     */
    public void appendFlags8(short val) throws IOException {
        appendItem(new ProtocolFlags8(val));
    }
    
	/**
	 * Convenience method: append a bitset field.
	 * 
	 * @param val ProtocolBitset instance.
	 * @throws IOException
	 */
	public void appendBitSet(ProtocolBitset val) throws IOException {
	    appendItem(val);
	}
	

	/**
	 * Convenience method: append a string
	 * 
     * @param st string to append
     * @throws IOException
	 */
	public void appendString(String st) throws IOException {
        appendItem(new ProtocolString(st));
	}
    
    /**
     * Append a small string
     * @param st
     * @throws IOException
     */
    public void appendSmallString(String st) throws IOException {
        appendItem(new ProtocolSmallString(st));
    }
    
    /**
     * Append a password string
     * @param st
     * @throws IOException
     */
    public void appendPassword(String st) throws IOException {
        appendItem(new ProtocolPassword(st));
    }

    
    /**
	 * Convenience method: append a very small string
	 * 
     * @param st string to append
     * @throws IOException
	 */
    public void appendVerySmallString(String st) throws IOException {
        appendItem(new ProtocolVerySmallString(st));
    }
    
    /**
	 * Convenience method: append a small binary
	 * 
     * @param binary bytes to append
     * @throws IOException
	 */
    public void appendSmallBinary(byte[] binary) throws IOException {
        appendItem(new ProtocolSmallBinary(binary));
    }
	
 	/**
	 * Convenience method: append a binary
	 * 
	 * @param binary bytes to append
	 */
	public void appendBinary(byte[] binary) throws IOException {
	    appendItem(new ProtocolBinary(binary));
	}
	
	/**
	 * Appends a representation of bytes without length prefixing
	 * 
	 * @param bytes
	 * @throws IOException
	 */
	public void appendRawBinary(byte[] bytes) throws IOException {
	    appendItem(new ProtocolRawBinary(bytes));
	}
	
    /**
     * Appends a representation of bytes without length prefixing
     * 
     * @param binary
     * @param offset
     * @param count
     * @throws IOException
     */
    public void appendRawBinary(byte[] binary, int offset, int count) throws IOException {
        appendItem(new ProtocolRawBinary (binary, offset, count));
    }
    
    /**
     * Appends a generic protocol item to the command
     * @param item
     * @throws IOException
     */
	public void appendItem(IProtocolItem item) throws IOException {
	    // The item is written to the buffer at once, so argument order on the wire is call order,
	    // and changes to the item after this call are not sent.
	    item.serialize(serialized);
	}
	
	/**
	 * Returns the unique command id that identifies this command.
	 * 
	 * @return the unique command id that identifies this command.
	 */
	public int getId() {
		return _id;
	}
	
	/**
	 * Returns the unique handle that identifies the command.
	 * 
	 * @return the unique handle that identifies the command.
	 */
	public long getHandle() {
		return _handle;
	}
	
	/**
	 * Returns true if the command contents are in more than one chunk
	 */
	protected final boolean isChunk() {
		return _chunkIndex != 0;
	}
	
	/**
	 * Returns the size of the command header.
	 * 
	 * @return the size of the command header.
	 */
	protected int headerSize() {
		// Gives 5, or 7 when _chunkIndex is non-zero.
		return 5 + (( isChunk() ) ? 2 : 0 );
	}
	
	protected void writeHeader( OutputStream os, int remaining ) throws IOException {
		// build the flags field
		int length = 0;
		// Validate chunking
		int flags = 0;
		// The length field counts everything after itself: handle (2) + flags (1) + id (2) = 5,
		// plus the payload. Example: a 10-byte payload gives length 15 and 17 bytes on the wire.
		// A chunk after the first also counts its UInt16 chunk index: 7.
		int hdSize = headerSize();
		// 65535 is the largest value a UInt16 length can hold, so the length is capped there and
		// the rest of the payload goes in further chunks.
		if( hdSize + remaining > MAX_CHUNK_SIZE ) {
			length = MAX_CHUNK_SIZE;
		} else {
			length = hdSize + remaining;
			// CCF_LST is set only on the frame that holds the end of the command.
			flags |= CCF_LST;
		}
		// CCF_CMD is set on every header written here.
		flags |= CCF_CMD;
        (new ProtocolUInt16(length))
            .serialize(os);
        (new ProtocolUInt16((int)_handle))
            .serialize(os);
        (new ProtocolUInt8((short)flags))
            .serialize(os);
        (new ProtocolUInt16(_id))
            .serialize(os);
        if( isChunk() ) {
            (new ProtocolUInt16(_chunkIndex))
                .serialize(os);
        }
	}
	
	/**
	 * Returns the total size of this command, in bytes.
	 * 
	 * @return the total size of this command, in bytes.
	 * @throws IOException
	 */
	public int getTotalSize() throws IOException {
		// Payload bytes only; the header is not included.
		return serialized.size();
	}
		
    public void serialize(OutputStream outputStream) throws IOException {
        // Each frame's header comes first and takes its length from the payload left to send.
        byte[] payload = serialized.toByteArray();
        int offset = 0;
        for (_chunkIndex = 0; _chunkIndex == 0 || offset < payload.length; ++_chunkIndex) {
            int size = Math.min(payload.length - offset, MAX_CHUNK_SIZE - headerSize());
            writeHeader(outputStream, payload.length - offset);
            outputStream.write(payload, offset, size);
            offset += size;
        }
        _chunkIndex = 0;
    }

    // Methods, static
    
    private static synchronized long nextHandle() {
	    // Handles cycle through 1..0x8000 and never 0: at 0x8000 the counter resets, so the next
	    // handle is 1 and handles repeat after 32768 commands. The method is synchronized because
	    // the counter is static and shared across threads.
	    if (_handle_gen >= 0x8000L) {
	        _handle_gen = 0L;
	    }
	    return ++_handle_gen;
	}
	
    // Variables, static
    
    private static long _handle_gen = 0;
	
    // Variables, instance
    
	protected ByteArrayOutputStream serialized = new ByteArrayOutputStream();
	protected int _id;
	protected long _handle;
	/**
	 * The index of the frame that serialize is writing; non-zero switches headerSize to 7.
	 */
	protected int _chunkIndex = 0;
}
