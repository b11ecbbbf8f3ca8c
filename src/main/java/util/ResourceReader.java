/*
 * Reads an indexed resource bundle from the classpath file named after a base name plus ".res".
 * open parses the file's header into a table of id, type, offset and length rows. readInto then
 * loads the whole file, whose byte count the header gives, into a caller buffer, and getResource
 * cuts one entry out of that buffer by id. Offsets are positions in the full file, so getResource
 * needs the buffer that readInto filled. Each read opens the resource stream anew.
 */
package util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {
    protected String baseName;
    protected int size;
    /**
     * One row per table entry: [0] id, [1] type byte, [2] 24-bit start offset, [3] byte length
     * derived in load.
     */
    protected int[][] entries;

    public final int getSize() {
        return this.size;
    }

    /**
     * Private, so instances come only from open, which runs load before returning the reader.
     */
    private ResourceReader(String name) {
        this.baseName = name;
    }

    public static ResourceReader open(String baseName)
            throws ResourceException {
        ResourceReader reader = new ResourceReader(baseName);
        reader.load();
        return reader;
    }

    /**
     * resrc must hold the file's bytes as filled by readInto. A result of the entry's full length
     * is always allocated; bytes past the end of resrc stay zero, so a short buffer gives a
     * zero-padded copy rather than an exception.
     */
    public final byte[] getResource(int uid, byte[] resrc) {
        byte[] result = null;

        if (!hasEntry(uid))
            throw new ResourceException(ResourceException.RESOURCE_NOT_FOUND, "RESOURCE_NOT_FOUND");

        // findIndex cannot fail here because hasEntry has just found the id; the first row with a
        // matching id wins.
        int index = findIndex(uid);
        int offset = this.entries[index][2];
        int length = this.entries[index][3];

        result = new byte[length];

        for (int j = 0; j < length && (j + offset) < resrc.length; j++) {
            result[j] = resrc[j + offset];
        }

        return result;
    }

    private boolean hasEntry(int uid) {
        // Negative ids are rejected before any search, even when the table is empty.
        if (uid < 0)
            throw new IllegalArgumentException();

        if (this.entries == null)
            return false;

        for (int i = 0, len = this.entries.length; i < len; i++) {
            if (this.entries[i][0] == uid)
                return true;
        }

        return false;
    }

    private int findIndex(int uid) {
        for (int i = 0, len = this.entries.length; i < len; i++) {
            if (this.entries[i][0] == uid)
                return i;
        }

        throw new IllegalArgumentException();
    }

    private static void throwDataError()
            throws ResourceException {
        throw new ResourceException(ResourceException.DATA_ERROR, "DATA_ERROR");
    }

    private void load()
            throws ResourceException {

        // The leading slash makes the name absolute on the classpath, so it is not resolved
        // against the util package.
        String resFileName = "/" + this.baseName + ".res";
        InputStream resFile = ResourceReader.openStream(resFileName);
        if (resFile == null) {
            throw new ResourceException(ResourceException.NO_RESOURCES_FOR_BASE_NAME, "NO_RESOURCES_FOR_BASE_NAME");
        } else {
            DataInputStream dataInput = new DataInputStream(resFile);

            try {
                // file signature
                if (238 != dataInput.readUnsignedByte()) {
                    throwDataError();
                }
                if (77 != dataInput.readUnsignedByte()) {
                    throwDataError();
                }
                if (73 != dataInput.readUnsignedByte()) {
                    throwDataError();
                }
                if (16 != dataInput.readUnsignedByte()) {
                    throwDataError();
                }
                // Total file size, later used by readInto as the byte count to read.
                this.size = dataInput.readInt();

                // each table record is 8 bytes: id, type byte, 24-bit offset
                int tableLength = dataInput.readInt() / 8;
                // The last table record is not an entry; it only marks where the final entry ends,
                // so there is one row fewer than records.
                this.entries = new int[tableLength - 1][4];

                int[] temp = new int[3];

                for (int i = 0; i < tableLength - 1; i++) {

                    this.entries[i][0] = dataInput.readInt();
                    this.entries[i][1] = dataInput.readUnsignedByte();

                    temp[0] = dataInput.readUnsignedByte();
                    temp[1] = dataInput.readUnsignedByte();
                    temp[2] = dataInput.readUnsignedByte();

                    // Three big-endian bytes form the offset; for example 0x01, 0x02, 0x03 give
                    // 0x010203 = 66051.
                    this.entries[i][2] = (temp[0] << 16) | (temp[1] << 8) | temp[2];
                }

                // The closing record's id is read and discarded; its type byte must be zero.
                dataInput.readInt();

                if (0 != dataInput.readUnsignedByte()) {
                    throwDataError();
                }

                temp[0] = dataInput.readUnsignedByte();
                temp[1] = dataInput.readUnsignedByte();
                temp[2] = dataInput.readUnsignedByte();

                // Example: offsets 10 and 30 with an end address of 50 give lengths 20 and 20.
                int lastEndAddress = (temp[0] << 16) | (temp[1] << 8) | temp[2];

                // lengths come from the distance to the next entry's offset
                for (int i = 0; i < tableLength - 2; i++)
                    this.entries[i][3] = this.entries[i + 1][2] - this.entries[i][2];

                // A header count below 2 leaves no entry, and so an empty table.
                if (tableLength > 1)
                    this.entries[tableLength - 2][3] = lastEndAddress - this.entries[tableLength - 2][2];

                // Closing here and nulling the reference keeps the finally block from closing the
                // stream a second time.
                dataInput.close();
                dataInput = null;

            } catch (IOException e) {
                // Any I/O failure, including a file that ends early, is reported as DATA_ERROR.
                throwDataError();

                return;
            } finally {
                try {
                    if (dataInput != null) {
                        dataInput.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    private static InputStream openStream(String resourceName) {
        InputStream resourceStream = null;
        try {
            // Looks this class up by name to reach getResourceAsStream; a failed lookup yields
            // null, which callers report as NO_RESOURCES_FOR_BASE_NAME.
            resourceStream = Class.forName("util.ResourceReader").getResourceAsStream(resourceName);
        } catch (ClassNotFoundException e) {
        }
        return resourceStream;
    }

    private static int readChunk(InputStream resFile, int offset, byte[] resrc, int length) {
        try {
            DataInputStream dataInput = new DataInputStream(resFile);

            // Bytes before offset are skipped, not stored, so resrc[0] holds the file byte at
            // offset.
            dataInput.skip(offset);

            // The requested length is read whatever available() reports, as that only counts what
            // reads without blocking.
            if (length > resrc.length) {
                throw new IndexOutOfBoundsException();
            }
            int readBytes = 0;
            // Reads repeat because a single read may return fewer bytes than asked; the loop stops
            // once length bytes are in or resrc is full.
            while (readBytes < resrc.length && length - readBytes > 0) {
                readBytes = readBytes + dataInput.read(resrc, readBytes, length - readBytes);
            }
            dataInput.close();

            return readBytes;
        } catch (Exception e) {
            // Any exception, including a length larger than resrc, closes the stream and leads to
            // a result of -1.
            try {
                resFile.close();
            } catch (IOException e2) {
            }
        }
        return -1;
    }

    /**
     * resrc must be at least getSize() bytes long; a shorter buffer makes the read fail, and false
     * is returned.
     */
    public final boolean readInto(byte[] resrc) {
        String resFileName = "/" + this.baseName + ".res";
        InputStream resFile = ResourceReader.openStream(resFileName);
        if (resFile == null) {
            throw new ResourceException(ResourceException.NO_RESOURCES_FOR_BASE_NAME, "NO_RESOURCES_FOR_BASE_NAME");
        }

        // True only when the whole file was read; the stream is opened anew, so offset 0 is the
        // start of the file.
        return readChunk(resFile, 0, resrc, getSize()) == getSize();
    }
}
