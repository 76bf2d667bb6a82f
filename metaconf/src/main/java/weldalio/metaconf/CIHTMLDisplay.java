package weldalio.metaconf;

import java.io.IOException;
import java.io.Writer;

/**
* CIHTMLDisplay is a simple derivative of CIHTMLCanvas that does
* nothing but displaying some fixed text data.
*/
public class CIHTMLDisplay extends CIHTMLCanvas {

	/**
	 * Set only where the object was built with data; the two-argument constructor leaves it null.
	 */
	private String data; // only used locally

	CIHTMLDisplay() {}

	/**
	* Constructs a new CIHTMLDisplay with a given name, description
	* and data.
	*/
	public CIHTMLDisplay(String name, String desc, String data) {
		super(name, desc);
		this.data = data;
	}

	/**
	* Constructs a new CIHTMLDisplay with a given name and description,
	* ignoring the data. Useful for remote access (the data will be
	* instantiated remotely an accessed via getString()).
	*/
	public CIHTMLDisplay(String name, String desc) {
		super(name, desc);
	}
	
	/**
	* Handles display locally or remotely.
	*/
	public final void writeText(Writer out) {
		// Always fetches the text through remote call 0, whose local handler returns getString().
		// A null string throws when its length is taken, and write errors are ignored.
		String s = (String)remoteFuncCall(0, null);
		try {
			out.write(s, 0, s.length());
		} catch(IOException e) {}
	}

	/**
	 * Answers every code with getString(), whatever the argument.
	 */
	public final Object funcCall(int code, Object arg) {
		return getString();
	}

	public String getString() {
		return data;
	}
	
	public final void setString(String s) {
		data = s;
	}
}
