/*
 * Checks a stream that keeps bytes in memory up to a threshold and then writes them to a file in a
 * given folder. Reading the stream back must return every byte in write order. It also checks that
 * writes fail once the spill file is closed.
 */
package app.io.spill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpillOutputStreamTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keepsBytesInMemoryUpToTheThresholdThenSpillsToAFileInOrder() throws Exception {
        File dir = folder.newFolder("spill");
        // The threshold is four bytes, and the folder is counted to see when the spill file
        // appears.
        SpillOutputStream out = new SpillOutputStream(dir, null, 4);

        out.write(new byte[] {1, 2, 3}, 0, 3);
        out.write(4);
        // Four bytes equal the threshold and still fit in memory, so no file exists yet.
        assertEquals(0, dir.listFiles().length);

        out.write(new byte[] {5, 6}, 0, 2);
        // Six bytes now exceed four, so exactly one spill file has been made.
        assertEquals(1, dir.listFiles().length);

        try (InputStream in = out.toInputStream()) {
            byte[] all = new byte[6];
            assertEquals(6, in.read(all));
            assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, all);
            assertEquals(-1, in.read());
        }
        // The file holds all six bytes, so the four buffered ones were written to it ahead of the
        // last two.
        assertTrue(Files.size(dir.listFiles()[0].toPath()) == 6);
    }

    @Test
    public void aWriteToTheClosedSpillFileFailsAndIsNotCounted() throws Exception {
        SpillOutputStream spill = new SpillOutputStream(folder.newFolder("spill"), null, 2);
        spill.write(new byte[] {1, 2, 3}, 0, 3);
        // Three bytes past a two-byte threshold put the data in a file, and closing the reader is
        // expected to close that file for writing too.
        spill.toInputStream().close();
        OutputStream out = spill;
        try {
            out.write(4);
            fail("write(int) after the spill file was closed");
        } catch (IOException expected) {
        }
        try {
            out.write(new byte[] {5, 6}, 0, 2);
            fail("write(byte[]) after the spill file was closed");
        } catch (IOException expected) {
        }
        // Both failed writes leave the count at the three bytes written before them.
        assertEquals(3, spill.getWritten());
    }
}
