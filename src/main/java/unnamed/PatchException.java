package unnamed;

/**
 * A checked exception with a message.
 */
public class PatchException extends Exception {
	public PatchException(String message) {
		super(message);
	}
}
