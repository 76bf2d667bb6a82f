package weldalio.metaconf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
* CIBoolean contains a boolean value and may be rendered as
* a labelled checkbox.
*/

public final class CIBoolean extends ConfigItem {
	
	private boolean checked;

	CIBoolean() {}

	/**
	* Creates a new CIBoolean with a name, a description and the
	* current value.
	*/
	public CIBoolean(String name, String description, boolean checked) {
		super(name, description);
		this.checked = checked;
	}

	/**
	 * One boolean on the wire, and skip must consume exactly the same amount.
	 */
	public void writeTo(DataOutputStream out) throws IOException {
		out.writeBoolean(checked);
	}

	public void readFrom(DataInputStream in) throws IOException {
		checked = in.readBoolean();
	}

	public void skip(DataInputStream in) throws IOException {
		in.readBoolean();
	}

	/**
	* Returns true because there is a default implementation
	* for remote updates.
	*/
	public boolean needsDefaultActions() {
		return true;
	}
	
	/**
	* Returns the value of this CIBoolean.
	*/
	public boolean isChecked() {
		return checked;
	}
	
	/**
	* Sets the value of this CIBoolean.
	*/
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
