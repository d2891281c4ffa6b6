package unnamed;

/**
 * A checked exception with a message.
 */
public class ScriptException extends Exception {
	public ScriptException(String message) {
		super(message);
	}
}
