package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * A byte array output stream whose buffer callers may read and write in place.
 */
public class BitOutputStream extends ByteArrayOutputStream {
	public BitOutputStream() {
	}

	public BitOutputStream(int size) {
		super(size);
	}

	/** The internal buffer: at least size() bytes. */
	public byte[] getBuffer() {
		return buf;
	}

	/** Sets the count of valid bytes, growing the buffer with zeros as needed. */
	public void setSize(int size) {
		if (size > buf.length) {
			byte[] b = new byte[Math.max(size, buf.length * 2)];
			System.arraycopy(buf, 0, b, 0, count);
			buf = b;
		}
		count = size;
	}

	public void setCount(int size) {
		setSize(size);
	}
}
