package unnamed;

/**
 * The clipboard as the program sees it.
 */
public interface ClipboardListener {
	public String getText();

	public void placeText(String text);

	public boolean hasText();
}
