package weldalio.metaconf;

import java.io.Writer;

/**
* CIHTMLCanvas is a ConfigItem that can output HTML text for renderers
* that know how to handle it (e.g. a Java renderer that contains an
* AppletViewer canvas).<BR>
* When CIHTMLCanvas is serialized, only its name, description (and top
* attributes) are stored.
*/
public abstract class CIHTMLCanvas extends ConfigItem {

	/**
	 * Package constructor for instances created without arguments.
	 */
	CIHTMLCanvas() {}

	/**
	* Constructs a new CIHTMLCanvas with a given name and description.
	*/
	public CIHTMLCanvas(String name, String desc) {
		super(name, desc);
	}
	
	/**
	* The implementation of this method has to write valid HTML code
	* to the specified Writer. Obtaining the data may happen remotely
	* without destroying the original stream contents.
	*/
	public abstract void writeText(Writer out);
}
