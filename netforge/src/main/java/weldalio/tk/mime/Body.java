package weldalio.tk.mime;

import java.io.InputStream;

/**
* The body of a MIME entity. A simple body holds its decoded
* content in full, so the available() of its stream tells its
* length.
*/
public class Body {

	private InputStream in;

	/**
	 * Package-private, so bodies are made by classes of this package such as Entity.
	 */
	Body(InputStream in) {
		this.in = in;
	}

	public InputStream getInputStream() {
		return in;
	}
}
