package weldalio.metaconf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import weldalio.tk.net.InetAddressPattern;

/**
* CIInetAddressPattern displays the string representation of an
* InetAddressPattern upon serialization.
*/
public final class CIInetAddressPattern extends ConfigItem {
	
	/**
	 * Only the pattern's string form goes on the wire, and readFrom builds a new pattern from that
	 * string.
	 */
	private InetAddressPattern pat;

	CIInetAddressPattern() {}

	/**
	* Creates a new CIInetAddressPattern with a name, a description, 
	* the current value and an option to suppress the description field.
	*/
	public CIInetAddressPattern(String name, String description, InetAddressPattern pat, boolean showDesc) {
		super(name, description);
		this.pat = pat;
		this.showDesc = showDesc;
	}

	/**
	* Creates a new CIInetAddressPattern with a name, a description and 
	* the current value. The description is shown.
	*/
	public CIInetAddressPattern(String name, String description, InetAddressPattern pat) {
		this(name, description, pat, true);
	}

	public void writeTo(DataOutputStream out) throws IOException {
		// Throws if pat is null.
		out.writeUTF(pat.toString());
	}

	public void readFrom(DataInputStream in) throws IOException {
		// Replaces the pattern object instead of changing it, so references held elsewhere keep
		// the old value.
		pat = new InetAddressPattern(in.readUTF());
	}

	public void skip(DataInputStream in) throws IOException {
		in.readUTF();
	}

	/**
	* Returns true because there is a default implementation
	* for remote updates.
	*/
	public boolean needsDefaultActions() {
		return true;
	}
	
	/**
	* Gets the value of this CIInetAddressPattern.
	*/
	public InetAddressPattern getPattern() {
		return pat;
	}
	
	/**
	* Sets the value of this CIInetAddressPattern.
	*/
	public void setPattern(InetAddressPattern pat) {
		this.pat = pat;
	}
}
