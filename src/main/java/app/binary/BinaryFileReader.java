package app.binary;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Wraps a RandomAccessFile opened read-only. Multi-byte reads are big-endian unless swapByteOrder
 * is set, in which case they are little-endian.
 */
public class BinaryFileReader implements Closeable {
    private final File file;

    private final RandomAccessFile randomAccessFile;

    private final byte[] buffer = new byte[8];

    /** Swap byte order when reading multi-byte values */
    private boolean swapByteOrder;

    public BinaryFileReader(File file) throws FileNotFoundException {
        this.file = file;

        this.randomAccessFile = new RandomAccessFile(file, "r");
    }

    public BinaryFileReader(String filename) throws FileNotFoundException {
        this(new File(filename));

    }

    /**
     * Reads a 4 byte signed integer from this file starting at the current file pointer.
     * If swapByteOrder is true, then swaps the byte order of the read int before returning it.
     * @return the int read
     * @throws IOException See RandomAccessFile for more details
     */
    public final int readInt() throws IOException {
        int i = this.randomAccessFile.readInt();
        if(this.swapByteOrder) {
            // Reverses the four bytes, e.g. 0x12345678 becomes 0x78563412. The unsigned shift
            // stops the sign bit spreading into the low byte.
            i = ((i & 0xFF) << 24) |
                    ((i & 0xFF00) << 8) |
                    ((i & 0xFF0000) >>> 8) |
                    ((i & 0xFF000000) >>> 24);
        }
        return i;
    }

    /**
     * Reads up to chars.length bytes and stores each byte as a char.
     * @param chars the array to fill
     * @return the number of bytes read
     * @throws IOException See RandomAccessFile for more details
     */
    public final int readChars(char[] chars) throws IOException {
        byte[] bytes = new byte[chars.length];

        // Returns -1 at end of file; that value is passed back as the count.
        int bytesRead = this.randomAccessFile.read(bytes);

        int i = 0;
        // Fills the whole array; entries past the bytes actually read get '\0' from the fresh byte
        // array.
        while(i < chars.length) {
            chars[i] = (char)(bytes[i] & 0xFF);
            i++;
        }

        return bytesRead;
    }

    /**
     * Sets the file-pointer offset, measured from the beginning of this
     * file, at which the next read occurs.  The offset must be greater than or equal to 0
     * @param offset the offset position, measured in bytes from the beginning of the file, at which to set the file pointer.
     * @throws IOException See RandomAccessFile for more details
     */
    public void seek(long offset) throws IOException {
        this.randomAccessFile.seek(offset);
    }

    /**
     * Reads up to bytes.length bytes from this file into the byte array, starting at the current file pointer.
     * @param bytes The buffer into which the data is read.
     * @return the number of bytes read
     * @throws IOException See RandomAccessFile for more details
     */
    public final int readBytes(byte[] bytes) throws IOException {
        return this.randomAccessFile.read(bytes);
    }

    @Override
    public void close() {
        // Close errors are printed, not thrown, so callers need not catch them.
        try {
            this.randomAccessFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setSwapByteOrder(boolean swapByteOrder) {
        this.swapByteOrder = swapByteOrder;
    }

    public final short readShort() throws IOException {
        short s = this.randomAccessFile.readShort();
        if(this.swapByteOrder) {
            // Masking after the short is widened to int keeps only the wanted byte, e.g. 0x1234
            // becomes 0x3412.
            s = (short) (((s & 0xFF00) >>> 8) |
                        ((s & 0x00FF) << 8));
        }
        return s;
    }

    /**
     * If swapByteOrder is false: It just calls RandomAccessFile.readLong()
     *
     * If swapByteOrder is true: Because RandomAccessFile does not have a method to read a 64-bit (8-byte) long that
     * swaps the byte order, a long is read as 8 separate bytes and combined in a byte swapped fashion into a 64-bit
     * (8-byte) long.
     *
     * @return the long read
     * @throws IOException See RandomAccessFile for more details
     */
    public final long readLong() throws IOException {
        long value;

        if(this.swapByteOrder) {
            // Read 8 bytes
            this.randomAccessFile.readFully(buffer, 0, buffer.length);

            // Only the top byte is left unmasked, so its sign sets the long's sign. The other
            // bytes are masked with 255 to stop sign extension.
            value = ((long) buffer[7] << 56) +
                    ((long) (buffer[6] & 255) << 48) +
                    ((long) (buffer[5] & 255) << 40) +
                    ((long) (buffer[4] & 255) << 32) +
                    ((long) (buffer[3] & 255) << 24) +
                    ((buffer[2] & 255) << 16) +
                    ((buffer[1] & 255) << 8) +
                    ((buffer[0] & 255));

        } else {
            value = this.randomAccessFile.readLong();
        }
        return value;
    }

}
