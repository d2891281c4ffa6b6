package unnamed;

import java.io.IOException;

/**
 * Something that can be closed.
 */
public interface StreamCloser {
	/**
	 * Closes the stream
	 *
	 * @throws IOException when stream closing failed
	 */
	public void close() throws IOException;
}
