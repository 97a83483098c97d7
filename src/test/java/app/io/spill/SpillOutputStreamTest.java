package app.io.spill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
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
        SpillOutputStream out = new SpillOutputStream(dir, null, 4);

        out.write(new byte[] {1, 2, 3}, 0, 3);
        out.write(4);
        assertEquals(0, dir.listFiles().length);

        out.write(new byte[] {5, 6}, 0, 2);
        assertEquals(1, dir.listFiles().length);

        try (InputStream in = out.toInputStream()) {
            byte[] all = new byte[6];
            assertEquals(6, in.read(all));
            assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, all);
            assertEquals(-1, in.read());
        }
        assertTrue(Files.size(dir.listFiles()[0].toPath()) == 6);
    }
}
