package weldalio.tk.io;

import java.io.IOException;

/**
 * Signals an error of an NFile or Backend operation.
 */
public class NFileException extends IOException {

	/**
	 * As an IOException it can be caught together with the errors of the java.io streams NFile
	 * returns.
	 */
	public NFileException(String message) {
		super(message);
	}
}
