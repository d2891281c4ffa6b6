package unnamed;

/**
 * A checked exception with a message.
 */
public class PatchFormatException extends Exception {
	public PatchFormatException(String message) {
		super(message);
	}
}
