package weldalio.metaconf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
* CIInt contains an int value and may be rendered as
* a labelled input field.
*/

public class CIInt extends ConfigItem {
	
	/**
	 * Protected, so subclasses can read and write the value directly.
	 */
	protected int data;

	CIInt() {}

	/**
	* Creates a new CIInt with a name, a description and the current data.
	*/
	public CIInt(String name, String description, int data) {
		super(name, description);
		this.data = data;
	}

	/**
	 * Final, so the wire format stays one int. Subclasses may still override readFrom.
	 */
	public final void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(data);
	}

	public void readFrom(DataInputStream in) throws IOException {
		data = in.readInt();
	}

	public void skip(DataInputStream in) throws IOException {
		in.readInt();
	}

	/**
	* Returns true because there is a default implementation
	* for remote updates.
	*/
	public boolean needsDefaultActions() {
		return true;
	}
	
	/**
	* Returns the data value.
	*/
	public int getInt() {
		return data;
	}
	
	/**
	* Sets the data value.
	*/
	public void setInt(int data) {
		this.data = data;
	}
}
