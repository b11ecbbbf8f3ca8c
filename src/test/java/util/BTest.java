package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The resource reader on util/sample.res: "abc" under id 7 and "hello" under id 9. */
public class BTest {
    @Test
    public void aFileGivesItsSizeAndEachEntrysBytes() {
        b file = b.open("util/sample");
        assertEquals(44, file.getSize());
        byte[] all = new byte[file.getSize()];
        assertTrue(file.readInto(all));
        assertEquals("abc", new String(file.getResource(7, all)));
        assertEquals("hello", new String(file.getResource(9, all)));
    }

    @Test
    public void aMissingFileAWrongSignatureAndAnUnknownIdAreReported() {
        assertEquals(ResourceException.NO_RESOURCES_FOR_BASE_NAME,
                     assertThrows(ResourceException.class, () -> b.open("util/none")).code);
        assertEquals(ResourceException.DATA_ERROR,
                     assertThrows(ResourceException.class, () -> b.open("util/unsigned")).code);
        b file = b.open("util/sample");
        assertEquals(ResourceException.RESOURCE_NOT_FOUND,
                     assertThrows(ResourceException.class, () -> file.getResource(8, new byte[44])).code);
    }
}
