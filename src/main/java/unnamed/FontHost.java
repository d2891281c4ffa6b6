package unnamed;

/**
 * The host that starts the program and hears of the view's size changes.
 */
public interface FontHost {
	/** Runs once, when the view first has a size. */
	public void init();

	public void sizeChanged() throws Throwable;
}
