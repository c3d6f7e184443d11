/*
 * Tests that BinaryFileReader reads big-endian values, switches byte order and seeks, and that
 * SnapshotComparator tells whether a folder changed between two snapshots.
 */
package app.binary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BinaryFileReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsBothByteOrders() throws Exception {
        File file = tmp.newFile("data.bin");
        // The 22 bytes are laid out as an int at 0, a short at 4, a long at 6, an int at 14 and
        // four bytes at 18. ByteBuffer writes big-endian, so the first reads return the values
        // exactly as written.
        Files.write(file.toPath(), ByteBuffer.allocate(22).putInt(0x01020304).putShort((short) 0x0506)
                .putLong(0x0102030405060708L).putInt(0x0A0B0C0D).put(new byte[] {7, 8, 9, 10}).array());
        BinaryFileReader reader = new BinaryFileReader(file);
        assertEquals(0x01020304, reader.readInt());
        assertEquals((short) 0x0506, reader.readShort());
        reader.setSwapByteOrder(true);
        // With swapping on, the long stored as 0x0102030405060708 reads back byte-reversed as
        // 0x0807060504030201.
        assertEquals(0x0807060504030201L, reader.readLong());
        assertEquals(0x0D0C0B0A, reader.readInt());
        // Seeking back to offset 4 and re-reading the short 0x0506 gives 0x0605, which shows the
        // swap flag stays on across seek.
        reader.seek(4);
        assertEquals((short) 0x0605, reader.readShort());
        byte[] tail = new byte[4];
        reader.seek(18);
        // The last four bytes start at 18 and hold 7, 8, 9, 10, so readBytes fills all four and
        // tail[3] is 10.
        assertEquals(4, reader.readBytes(tail));
        assertEquals(10, tail[3]);
        reader.close();
    }

    @Test
    public void snapshotsTellChangedFolders() throws Exception {
        File dir = tmp.newFolder("cache");
        File a = new File(dir, "a.txt");
        Files.write(a.toPath(), "one".getBytes());
        SnapshotComparator comparator = new SnapshotComparator();
        comparator.setOldSnapshot(dir);
        comparator.setNewSnapshot(dir);
        assertTrue(comparator.isUnchanged());

        Files.write(a.toPath(), "one more".getBytes());
        comparator.setNewSnapshot(dir);
        assertFalse(comparator.isUnchanged());

        // Rebasing the old snapshot after the edit and then adding b.txt shows that a new file
        // also counts as a change.
        comparator.setOldSnapshot(dir);
        Files.write(new File(dir, "b.txt").toPath(), "two".getBytes());
        comparator.setNewSnapshot(dir);
        assertFalse(comparator.isUnchanged());
    }
}
