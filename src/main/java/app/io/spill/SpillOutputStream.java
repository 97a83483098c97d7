/*
 * Keeps written bytes in a byte array until a write would push the running total past the
 * threshold. It then copies them to a randomly named file in the spill folder and sends later
 * writes straight there. toInputStream ends writing and reads back from whichever store holds the
 * data, while reset and renewFile prepare another round.
 */
package app.io.spill;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Buffers written bytes in memory and moves them to a temporary file once the threshold is exceeded.
public class SpillOutputStream extends OutputStream {
	protected int					threshold;
	protected File					dir;
	protected File					file;
	protected FileOutputStream		fileOut		= null;
	protected ByteArrayOutputStream	memBuffer	= null;
	protected FileInputStream		fileIn		= null;
	protected OutputStream			current		= null;

	/**
	 * Counts every byte accepted since the last reset, whether held in memory or on disk.
	 */
	protected int					written		= 0;

	public SpillOutputStream(File spillOverFolder, String spillOverFile, int threshold) {
		spillOverFolder.mkdirs();
		dir = spillOverFolder;
		file = newTempFile();
		this.threshold = threshold;
	}

	private boolean exceedsThreshold(int bytes) {
		// Stays false once spilling clears memBuffer, so a round spills at most once. With
		// threshold 10 and 8 bytes written, a 3-byte write gives 11 and spills, while a 2-byte
		// write stays in memory.
		return (written + bytes > threshold) && (memBuffer != null);
	}

	private void useMemoryBuffer() {
		if (current != null) return;
		current = memBuffer = new ByteArrayOutputStream();
	}

	public void reset() {
		memBuffer = null;
		current = null;
		if (fileIn != null) try {
			fileIn.close();
		} catch (IOException e) {
		}
		fileIn = null;
		if (fileOut != null) try {
			fileOut.close();
		} catch (IOException e) {
		}
		fileOut = null;
		written = 0;
	}

	public InputStream toInputStream() throws IOException {
		// Needs at least one write first, because only a write sets current.
		current.close();
		if (memBuffer != null) { return new ByteArrayInputStream(memBuffer.toByteArray()); }
		fileIn = new FileInputStream(file);
		return fileIn;
	}

	public int getWritten() {
		return written;
	}

	protected File newTempFile() {
		return new File(dir, (Math.random() * Long.MAX_VALUE) + ".tft");
	}

	public void renewFile() {
		reset();
		if (file.isFile()) file.delete();
		file = newTempFile();
	}

	protected void spillToFile() throws IOException {
		fileOut = new FileOutputStream(file);
		memBuffer.writeTo(fileOut);
		memBuffer = null;
		current = fileOut;
	}

	@Override
	public void write(int b) throws IOException {
		useMemoryBuffer();
		if (exceedsThreshold(1)) spillToFile();
		current.write(b);
		written++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		useMemoryBuffer();
		if (exceedsThreshold(len)) spillToFile();
		current.write(b, off, len);
		written += len;
	}
}
