package weldalio.tk.io;

/**
 * Thrown when an NFile that is opened does not exist.
 */
public class NFileNotFoundException extends NFileException {

	/**
	 * Being a subclass, it is also caught by a handler for NFileException.
	 */
	public NFileNotFoundException(String message) {
		super(message);
	}
}
