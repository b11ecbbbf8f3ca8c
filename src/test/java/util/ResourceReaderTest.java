/*
 * Tests ResourceReader against small resource files on the classpath: a file gives its total size
 * and each entry's bytes by id, a read into too small a buffer fails, a private chunked read keeps
 * going past a stream that reports one byte available, and failures come back as ResourceException
 * codes.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/** The resource reader on util/sample.res: "abc" under id 7 and "hello" under id 9. */
public class ResourceReaderTest {
    @Test
    public void aFileGivesItsSizeAndEachEntrysBytes() {
        ResourceReader file = ResourceReader.open("util/sample");
        assertEquals(44, file.getSize());
        // The buffer is sized from getSize so the whole file fits.
        byte[] all = new byte[file.getSize()];
        assertTrue(file.readInto(all));
        // getResource picks an entry out of bytes already read, so readInto must come first.
        assertEquals("abc", new String(file.getResource(7, all)));
        assertEquals("hello", new String(file.getResource(9, all)));
    }

    @Test
    public void aReadIsWholeEvenWhenTheStreamHasLessReadyAndAShortBufferFails() throws Exception {
        ResourceReader file = ResourceReader.open("util/sample");
        // A 10-byte buffer cannot take the 44-byte file, so the read reports false.
        assertFalse(file.readInto(new byte[10]));
        // A stream from a jar may report fewer bytes as available than it holds.
        byte[] data = new byte[44];
        InputStream slow = new ByteArrayInputStream(new byte[44]) {
            @Override
            public synchronized int available() {
                return 1;
            }
        };
        Method read = ResourceReader.class.getDeclaredMethod("readChunk", InputStream.class, int.class, byte[].class, int.class);
        read.setAccessible(true);
        // readChunk is private static, hence the null target; getting all 44 bytes shows it loops
        // past available() returning 1.
        assertEquals(44, read.invoke(null, slow, 0, data, 44));
    }

    @Test
    public void aMissingFileAWrongSignatureAndAnUnknownIdAreReported() {
        assertEquals(ResourceException.NO_RESOURCES_FOR_BASE_NAME,
                     assertThrows(ResourceException.class, () -> ResourceReader.open("util/none")).code);
        assertEquals(ResourceException.DATA_ERROR,
                     assertThrows(ResourceException.class, () -> ResourceReader.open("util/unsigned")).code);
        ResourceReader file = ResourceReader.open("util/sample");
        // Id 8 lies between the file's ids 7 and 9 but is not one of them.
        assertEquals(ResourceException.RESOURCE_NOT_FOUND,
                     assertThrows(ResourceException.class, () -> file.getResource(8, new byte[44])).code);
    }
}
