/*
 * Checks ProtocolCommand's wire output by serializing commands into memory and comparing the bytes
 * as hex. It covers the header, the order and encoding of arguments, the handle sequence, the
 * splitting of a payload too large for one frame, and the rejection of overlong arguments.
 */
package welredex.ml.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ProtocolCommandTest {

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] serialize(ProtocolCommand cmd) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cmd.serialize(out);
        return out.toByteArray();
    }

    /**
     * The arguments total 59 bytes and the header 7, so 66 bytes in all. The length field 0x0040 =
     * 64 counts every byte after itself.
     */
    @Test
    public void argumentsFollowTheHeaderInCallOrder() throws IOException {
        ProtocolCommand cmd = new ProtocolCommand(ProtocolCommand.MLCMD_ECHO);
        cmd.appendUInt8((short) 0xFE);
        cmd.appendUInt16(0xBEEF);
        cmd.appendInt32(-2);
        cmd.appendUInt32(0xFFFFFFFFL);
        cmd.appendUInt64(1, 2);
        cmd.appendUInt64(-1L);
        cmd.appendFlags8((short) 0x41);
        // Bits 0 and 9 give a count of 10 (0x000a), then 0x01 for bit 0 and 0x02 for bit 9 in the
        // second byte.
        ProtocolBitset bits = new ProtocolBitset();
        bits.set(0);
        bits.set(9);
        cmd.appendBitSet(bits);
        cmd.appendString("\u00e9");
        cmd.appendSmallString("ab");
        cmd.appendVerySmallString("c");
        cmd.appendPassword("pw");
        cmd.appendSmallBinary(new byte[] {7});
        cmd.appendBinary(new byte[] {8});
        cmd.appendRawBinary(new byte[] {9});
        cmd.appendRawBinary(new byte[] {1, 2, 3, 4}, 1, 2);

        // The handle is read back from the command, because the counter is shared and earlier
        // commands have moved it on.
        String header = "0040" + String.format("%04x", cmd.getHandle()) + "03" + "001d";
        assertEquals(header
            + "fe" + "beef" + "fffffffe" + "ffffffff" + "0000000100000002" + "ffffffffffffffff" + "41"
            + "000a0102" + "00000002c3a9" + "00026162" + "0163" + "00027077"
            + "000107" + "0000000108" + "09" + "0203",
            hex(serialize(cmd)));
    }

    /**
     * The counter is shared, so the start is unknown; the loop counts up by one from wherever it
     * is to 0x8000, and the next handle must be 1.
     */
    @Test
    public void handlesRunFromOneTo0x8000AndStartAgain() throws IOException {
        long handle = new ProtocolCommand(ProtocolCommand.MLCMD_NOOP).getHandle();
        while (handle != 0x8000) {
            long next = new ProtocolCommand(ProtocolCommand.MLCMD_NOOP).getHandle();
            assertEquals(handle + 1, next);
            handle = next;
        }
        assertEquals(1, new ProtocolCommand(ProtocolCommand.MLCMD_NOOP).getHandle());
    }

    @Test
    public void aPayloadBeyondOneFrameGoesOnInAnIndexedChunk() throws IOException {
        ProtocolCommand fits = new ProtocolCommand(ProtocolCommand.MLCMD_XFER);
        // 65530 payload bytes plus the 7-byte header make 65537 bytes, whose length field is
        // exactly 0xffff, and the frame carries flags 03.
        fits.appendRawBinary(new byte[65530]);
        assertEquals("ffff", hex(serialize(fits)).substring(0, 4));
        assertEquals("03", hex(serialize(fits)).substring(8, 10));

        ProtocolCommand big = new ProtocolCommand(ProtocolCommand.MLCMD_XFER);
        big.appendRawBinary(new byte[65531]);
        byte[] wire = serialize(big);
        // One more payload byte overflows the first frame, which then carries flags 01. The last
        // byte goes in a second frame with a 9-byte header.
        assertEquals(7 + 65530 + 9 + 1, wire.length);
        assertEquals("ffff", hex(wire).substring(0, 4));
        assertEquals("01", hex(wire).substring(8, 10));
        String handle = String.format("%04x", big.getHandle());
        // The second frame begins at byte 65537, hex offset 2 * 65537. Its length 8 covers the 10
        // bytes after the length field, including the two-byte chunk index 0001 and the one data
        // byte 00.
        assertEquals("0008" + handle + "03" + "0023" + "0001" + "00", hex(wire).substring(2 * 65537));
    }

    @Test
    public void anArgumentLongerThanItsLengthFieldFails() throws IOException {
        ProtocolCommand cmd = new ProtocolCommand(ProtocolCommand.MLCMD_ECHO);
        cmd.appendVerySmallString(new String(new char[255]).replace('\0', 'a'));
        cmd.appendSmallBinary(new byte[65535]);
        try {
            cmd.appendVerySmallString(new String(new char[256]).replace('\0', 'a'));
            fail();
        } catch (IOException expected) {
        }
        try {
            cmd.appendSmallBinary(new byte[65536]);
            fail();
        } catch (IOException expected) {
        }
        // Only the two appends that fit are counted: 255 string bytes behind a one-byte length and
        // 65535 bytes behind a two-byte length.
        assertEquals(1 + 255 + 2 + 65535, cmd.getTotalSize());
    }
}
