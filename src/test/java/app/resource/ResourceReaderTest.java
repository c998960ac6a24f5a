/*
 * ResourceReader is checked on two data files, on its unsigned big-endian accessors, and on the
 * RuntimeException a missing resource raises. format2.dat loads without error but leaves data
 * null.
 */
package app.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResourceReaderTest {

    @Test
    public void readsTheBytesAfterTheLengthAndFormatHeader() {
        ResourceReader reader = new ResourceReader("/data/sound_data.dat");
        assertEquals(25, reader.data.length);
        assertEquals(6, reader.data[0]);
        assertEquals(13, reader.unsignedShortAt(1));
    }

    @Test
    public void unsignedReadsAreBigEndianAndPositive() {
        ResourceReader reader = new ResourceReader("/data/sound_data.dat");
        // Replacing data lets the accessors be checked on known bytes: 0xff alone is 255, 0xff
        // 0x01 is 255*256+1 = 65281, and 0x01 0x80 is 256+128 = 384.
        reader.data = new byte[] {(byte) 0xff, 0x01, (byte) 0x80};
        assertEquals(255, reader.unsignedAt(0));
        assertEquals(65281, reader.unsignedShortAt(0));
        assertEquals(384, reader.unsignedShortAt(1));
    }

    @Test
    public void otherFormatsLeaveNoData() {
        assertNull(new ResourceReader("/data/format2.dat").data);
    }

    @Test(expected = RuntimeException.class)
    public void aMissingResourceFailsToLoad() {
        new ResourceReader("/data/missing.dat");
    }
}
