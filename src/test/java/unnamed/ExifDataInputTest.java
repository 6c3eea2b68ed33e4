/*
 * Checks that ExifDataInput reads ints, signed shorts and unsigned shorts from a byte array, most
 * significant byte first unless byteOrder is set to little-endian. It also checks that a read
 * needing more bytes than remain throws EOFException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteOrder;

import org.junit.Test;

public class ExifDataInputTest {
    @Test
    public void readsInEitherByteOrder() throws IOException {
        byte[] bytes = {1, 2, 3, 4, -1, -2, -1, -2};
        ExifDataInput big = new ExifDataInput(bytes);
        assertEquals(0x01020304, big.readInt());
        // Bytes -1, -2 are 0xFF, 0xFE; read big-endian that is 0xFFFE, which is -2 as a signed
        // short.
        assertEquals(-2, big.readShort());
        // The last two bytes read the same bits unsigned: 0xFFFE, which is 65534.
        assertEquals(0xFFFE, big.readUnsignedShort());
        ExifDataInput little = new ExifDataInput(bytes);
        little.byteOrder = ByteOrder.LITTLE_ENDIAN;
        assertEquals(0x04030201, little.readInt());
        // Little-endian reads 0xFF, 0xFE as 0xFEFF, which is -257 as a signed short.
        assertEquals(-257, little.readShort());
        assertEquals(0xFEFF, little.readUnsignedShort());
    }

    @Test
    public void throwsAtEndOfStream() {
        // Three bytes are one short of an int, so readInt throws EOFException.
        assertThrows(EOFException.class, new ExifDataInput(new byte[3])::readInt);
        assertThrows(EOFException.class, new ExifDataInput(new byte[1])::readShort);
        assertThrows(EOFException.class, new ExifDataInput(new byte[1])::readUnsignedShort);
    }
}
